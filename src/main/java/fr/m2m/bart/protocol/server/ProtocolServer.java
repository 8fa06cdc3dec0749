/*
 * Runs a line-based TCP command server. connect accepts one client on a ServerSocket that is kept
 * open between clients, then one RX thread reads lines of the form REQ_NAME(arg;arg...), maps NAME
 * to an action type, builds an action object and hands it to the event subscriber. Each reply is
 * "ANS_" followed by the echoed name, a header ([OK] or [KO code description]) and a formatted
 * content. Channel indices are 1-based on the wire and 0-based inside actions. Float A-scan
 * replies add raw little-endian bytes after the text. The volatile bStop flag is shared between
 * the caller's thread (connect, isConnected, disconnect) and the RX thread, so a new connect is
 * needed after each disconnect.
 */
package fr.m2m.bart.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionBaseVoid;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetAnalogicGain;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetDigitalizingDelay;
import fr.m2m.bart.actions.ActionGetDigitalizingLength;
import fr.m2m.bart.actions.ActionGetGainGeneral;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetNumericGain;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetPulseWidth;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetReceptionDelay;
import fr.m2m.bart.actions.ActionGetSamplingFrequency;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetAnalogicGain;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetDigitalizingDelay;
import fr.m2m.bart.actions.ActionSetDigitalizingLength;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionSetFIREnable;
import fr.m2m.bart.actions.ActionSetGainGeneral;
import fr.m2m.bart.actions.ActionSetNumericGain;
import fr.m2m.bart.actions.ActionSetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionSetPulseWidth;
import fr.m2m.bart.actions.ActionSetReceptionChannelActive;
import fr.m2m.bart.actions.ActionSetReceptionDelay;
import fr.m2m.bart.actions.ActionSetSamplingFrequency;
import fr.m2m.bart.actions.ActionSetTestMode;
import fr.m2m.bart.actions.ActionSetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetVoltage;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IAction.EActionType;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves one client at a time over TCP and turns its text commands into IAction objects for the
 * IProtocolServerEvents subscriber.
 */
public class ProtocolServer implements IBartProtocolServer
{
	/**
	 * Bound by the first connect and then reused, so later connects only wait in accept.
	 */
	private ServerSocket serverSocket;
	/**
	 * The current client; reset to null when the finalizer refuses a client.
	 */
	private Socket socket;

	private BufferedReader in; // Fourni la chaine envoyée par le client
	private PrintWriter out; // Fourni le réponse au client

	/**
	 * Raw stream beneath out. Text replies go through out, and binary A-scan replies are written
	 * here directly. Each writeAnswer flushes before it returns, so out never holds pending text
	 * when bytes are written here.
	 */
	private OutputStream os;

	/**
	 * Executes every action; processCommand waits for its processAction result before it builds
	 * the reply.
	 */
	private final IProtocolServerEvents pse;

	/**
	 * RX thread running ThRxRunnable; connect starts a new one only when none is alive.
	 */
	private Thread thRx;

	/** Flag d'arrêt */
	private volatile boolean bStop = false;

	/**
	 * Maps a wire command name (the text between REQ_ and the first bracket) to its action type.
	 * It is filled once in the constructor and only read afterwards.
	 */
	private final Map<String, EActionType> stringToActionTypeMap = new HashMap<>();

	/**
	 * Maps each test-mode wire name, as produced by enumToString, back to its constant;
	 * SET_TEST_MODE looks its argument up here, case-sensitively.
	 */
	private final Map<String, EnumTestMode> mapTestMode = new HashMap<>();

	/**
	 * Every received request and every text reply is logged here at INFO level.
	 */
	private final Logger logger;



	/**
	 * Constructeur
	 *
	 * @param pse
	 *            l'abonné aux évennements
	 */
	public ProtocolServer(IProtocolServerEvents pse)
	{
		this.pse = pse;
		// Both maps are complete before connect can start the RX thread that reads them.
		this.initializeMapActionType();
		this.initializeMapTestMode();

		this.logger = Logger.getLogger("BART");


	}

	private void log(String text)
	{
		logger.log(Level.INFO, text);
	}

	/**
	 * Builds the reverse lookup by calling enumToString on every constant. A constant with no case
	 * there throws RuntimeException, so adding a test mode needs a matching case or the
	 * constructor fails.
	 */
	private void initializeMapTestMode()
	{
		for (EnumTestMode etm : EnumTestMode.values())
		{
			this.mapTestMode.put(enumToString(etm), etm);
		}
	}

	/**
	 * A second registration of the same string replaces the first, so each wire name maps to one
	 * type.
	 */
	private void addActionType(EActionType at, String s)
	{
		stringToActionTypeMap.put(s, at);
	}

	/**
	 * Returns null for an unknown name, which the RX loop answers with the UNSUPPORTED header.
	 */
	private EActionType getActionType(String s)
	{
		return stringToActionTypeMap.get(s);
	}

	/**
	 * A type with no entry here can never be dispatched, even if the RX switch has a case for it.
	 */
	private void initializeMapActionType()
	{
		addActionType(EActionType.DISCONNECT, "DISCONNECT");
		addActionType(EActionType.PROTOCOL, "PROTOCOL");

		addActionType(EActionType.SET_TEST_MODE, "SET_TEST_MODE");

		addActionType(EActionType.START_TEST, "START_TEST");
		addActionType(EActionType.STOP_TEST, "STOP_TEST");

		addActionType(EActionType.SET_VOLTAGE, "SET_VOLTAGE");
		addActionType(EActionType.SET_SAMPLING_FREQUENCY, "SET_SAMPLING_FREQUENCY");
		addActionType(EActionType.SET_PULSE_WIDTH, "SET_PULSE_WIDTH");
		addActionType(EActionType.SET_TRANSMISSION_DELAY, "SET_TRANSMISSION_DELAY");
		addActionType(EActionType.SET_RECEPTION_DELAY, "SET_RECEPTION_DELAY");
		addActionType(EActionType.SET_PULSE_REPETITION_FREQUENCY, "SET_PULSE_REPETITION_FREQUENCY");
		addActionType(EActionType.SET_DIGITALIZING_DELAY, "SET_DIGITALIZING_DELAY");
		addActionType(EActionType.SET_DIGITALIZING_LENGTH, "SET_DIGITALIZING_LENGTH");
		addActionType(EActionType.SET_GAIN_GENERAL, "SET_GAIN_GENERAL");
		addActionType(EActionType.SET_ANALOGIC_GAIN, "SET_ANALOGIC_GAIN");
		addActionType(EActionType.SET_NUMERIC_GAIN, "SET_NUMERIC_GAIN");
		addActionType(EActionType.SET_RECEPTION_CHANNEL_ACTIVE, "SET_RECEPTION_CHANNEL_ACTIVE");
		addActionType(EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, "SET_TRANSMISSION_CHANNEL_ACTIVE");
		addActionType(EActionType.SET_FIR_ENABLE, "SET_FIR_ENABLE");
		// The wire name is SET_FIR_FREQUENCY, while the action type is SET_FIR_CENTER_FREQUENCY.
		addActionType(EActionType.SET_FIR_CENTER_FREQUENCY, "SET_FIR_FREQUENCY");
		addActionType(EActionType.SET_CUSTOM_SCAN, "SET_CUSTOM_SCAN");

		addActionType(EActionType.GET_VOLTAGE, "GET_VOLTAGE");
		addActionType(EActionType.GET_SAMPLING_FREQUENCY, "GET_SAMPLING_FREQUENCY");
		addActionType(EActionType.GET_PULSE_WIDTH, "GET_PULSE_WIDTH");
		addActionType(EActionType.GET_TRANSMISSION_DELAY, "GET_TRANSMISSION_DELAY");
		addActionType(EActionType.GET_RECEPTION_DELAY, "GET_RECEPTION_DELAY");
		addActionType(EActionType.GET_PULSE_REPETITION_FREQUENCY, "GET_PULSE_REPETITION_FREQUENCY");
		addActionType(EActionType.GET_DIGITALIZING_DELAY, "GET_DIGITALIZING_DELAY");
		addActionType(EActionType.GET_DIGITALIZING_LENGTH, "GET_DIGITALIZING_LENGTH");
		addActionType(EActionType.GET_GAIN_GENERAL, "GET_GAIN_GENERAL");
		addActionType(EActionType.GET_ANALOGIC_GAIN, "GET_ANALOGIC_GAIN");
		addActionType(EActionType.GET_NUMERIC_GAIN, "GET_NUMERIC_GAIN");
		addActionType(EActionType.GET_RECEPTION_CHANNEL_ACTIVE, "GET_RECEPTION_CHANNEL_ACTIVE");
		addActionType(EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE, "GET_TRANSMISSION_CHANNEL_ACTIVE");
		addActionType(EActionType.GET_ASCAN, "GET_ASCAN");
		addActionType(EActionType.GET_ASCAN_F, "GET_ASCAN_F");
		addActionType(EActionType.GET_ALL_ASCAN_F, "GET_ALL_ASCAN_F");
		addActionType(EActionType.GET_CURRENT_GATE_AMPLITUDE, "GET_CURRENT_GATE_AMPLITUDE");
		addActionType(EActionType.GET_CURRENT_GATE_TOF, "GET_CURRENT_GATE_TOF");
		addActionType(EActionType.GET_CODERS_VALUES, "GET_CODERS_VALUES");
		addActionType(EActionType.GET_MAX_PEAK, "GET_MAX_PEAK") ;
		addActionType(EActionType.GET_SYSTEM_STATUS, "GET_SYSTEM_STATUS");

	}

	/**
	 * Connection et initialisation du protocole client/serveur.
	 *
	 */
	@Override
	public boolean connect(int port, IBartProtocolServer.IConnectionFinalizer cf)
	{
		// Blocks in accept until a client arrives. Returns true when the client is kept, and false
		// when the finalizer refuses it or the port is already bound. Other I/O failures set bStop
		// and are rethrown unchecked.
		try
		{

			// Only the first call binds, so the port passed to later calls is not used.
			if(serverSocket == null)
			{
				serverSocket = new ServerSocket(port);
			}

			// The RX thread of the last client ends once bStop is set. It is awaited, so that it
			// neither closes the new streams nor keeps its disconnect flag for the new client.
			if (bStop && thRx != null)
			{
				// Blocks the caller until the previous RX loop has seen bStop and returned. An
				// interrupt while waiting is rethrown as RuntimeException.
				thRx.join();
			}

			log("[INFO]: Waiting connection...");
			// Blocks the calling thread, not the RX thread.
			socket = serverSocket.accept();
			log("[INFO]: Client connected.");

			// The finalizer decides whether this client is kept. On false, the accepted socket is
			// closed and connect returns false.
			if (cf.run())
			{
				// nodelay = actif
				// délai réduit + vitesse augmentée
				socket.setTcpNoDelay(true);

				// Préparation des flux d'entrées/sorties
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// in decodes UTF-8. out and os both write to the same socket output stream.
				os = socket.getOutputStream();
				out = new PrintWriter(os);


				// bStop is cleared only after in, out and os point at the new client, so the RX
				// loop never reads from a previous client's streams.
				bStop = false;
				// If the RX thread is still running, no second thread is started; the running loop
				// reads the in, out and os fields again on each pass.
				if (thRx != null && thRx.isAlive())
				{
					return true;
				}

				// The RX loop runs until bStop is set by disconnect or by a failed connect.
				thRx = new Thread(new ThRxRunnable());
				thRx.setName("Bart protocol RX");
				thRx.start();


			}
			else
			{
				// A refused client gets no streams and no RX thread.
				socket.close();
				socket = null;
				return false;
			}

			return true;
		}
		catch (BindException e)
		{
			// The port is already in use. serverSocket stays null, so a later connect tries to
			// bind again.
			LogSettings.printLn("Fail to start Bart server: Another instance of Capture may be running! ");
			e.printStackTrace();
			return false;
		}

		catch (IOException e)
		{
			// isConnected reports false before the exception leaves connect.
			bStop = true;
			throw new RuntimeException(e);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isConnected()
	{
		// Returns the inverse of bStop. bStop starts false, is cleared by a kept connect, and is
		// set by disconnect or by an I/O failure in connect.
		return !bStop;
	}


	/**
	 * Récupère une chaine de caractère sur un EnumTestMode.
	 */
	private static String enumToString(EnumTestMode value)
	{
		// Gives the wire name of each test mode, which here is the constant's own name. The
		// reverse map is built from these strings.
		switch (value)
		{
		case CONV_TX_ALL_RX_ALL:
			return "CONV_TX_ALL_RX_ALL";
		case NO_DISPLAY_CONV_TX_ALL_RX_ALL:
			return "NO_DISPLAY_CONV_TX_ALL_RX_ALL";

		case CONV_TX_ALL_RX_NO:
			return "CONV_TX_ALL_RX_NO";
		case NO_DISPLAY_CONV_TX_ALL_RX_NO:
			return "NO_DISPLAY_CONV_TX_ALL_RX_NO";

		case CONV_TX_NO_RX_ALL:
			return "CONV_TX_NO_RX_ALL";
		case NO_DISPLAY_CONV_TX_NO_RX_ALL:
			return "NO_DISPLAY_CONV_TX_NO_RX_ALL";

		case PA_TX_1_CH_RX_1_CH:
			return "PA_TX_1_CH_RX_1_CH";
		case NO_DISPLAY_PA_TX_1_CH_RX_1_CH:
			return "NO_DISPLAY_PA_TX_1_CH_RX_1_CH";

		case PA_TX_1_CH_RX_NO:
			return "PA_TX_1_CH_RX_NO";
		case NO_DISPLAY_PA_TX_1_CH_RX_NO:
			return "NO_DISPLAY_PA_TX_1_CH_RX_NO";

		case PA_TX_ALL_RX_NO:
			return "PA_TX_ALL_RX_NO";
		case NO_DISPLAY_PA_TX_ALL_RX_NO:
			return "NO_DISPLAY_PA_TX_ALL_RX_NO";

		case PA_TX_ALL_RX_SCAN_ELTS:
			return "PA_TX_ALL_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS";

		case PA_TX_NO_RX_1_CH:
			return "PA_TX_NO_RX_1_CH";
		case NO_DISPLAY_PA_TX_NO_RX_1_CH:
			return "NO_DISPLAY_PA_TX_NO_RX_1_CH";

		case PA_TX_NO_RX_ALL:
			return "PA_TX_NO_RX_ALL";
		case NO_DISPLAY_PA_TX_NO_RX_ALL:
			return "NO_DISPLAY_PA_TX_NO_RX_ALL";

		case PA_TX_NO_RX_SCAN_ELTS:
			return "PA_TX_NO_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS";

		case PA_TX_SCAN_ELTS_RX_NO:
			return "PA_TX_SCAN_ELTS_RX_NO";
		case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO:
			return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO";

		case PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
			return "PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
		case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
			return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS";

		default:
			// Reached by a constant with no case above; during construction this aborts the
			// constructor.
			throw new RuntimeException();
		}

	}


	/**
	 * Thread de réception de trames du programme client.
	 *
	 */
	public class ThRxRunnable implements Runnable
	{
		/**
		 * Each pass reads one request line. Unless the client has gone, it writes exactly one
		 * reply line, with raw bytes for float A-scans. The loop ends once bStop is set.
		 */
		@Override
		public void run()
		{
			// Set only by a DISCONNECT request, so the reply is written first and disconnect runs
			// at the end of the same pass.
			boolean bDisconnect = false;
			while (!bStop)
			{
				IAction<?, ?> action = null;
				String request;

				StringBuilder sb;

				List<String> asRequest;

				// These three are reset on every pass. When hasRawResults is set, the reply text
				// is customAnswer rather than sb, followed by the rawResults bytes.
				boolean hasRawResults = false;
				String customAnswer = "";
				ByteBuffer rawResults = null;

				try
				{
					// Blocks until a full line arrives; null means the client closed its end.
					request = in.readLine();

					if(request == null) {
						//problem with socket
						log("Tcp socket has been closed by client.");
						// The subscriber gets a DISCONNECT action as if the client had sent one.
						// disconnect then sets bStop, so continue leaves the loop without writing
						// any reply.
						processCommand(new ActionDisconnect());
						disconnect();
						continue;
					}
					log(request);

					// parsing de la requête
					asRequest = parseRequest(request);

				}
				catch (SocketException e) {
					// A reset or closed socket is handled like an end of stream: DISCONNECT is
					// sent to the subscriber, the streams are closed and the loop ends.
					log("Tcp socket has been closed by client.");
					//shut down bart
					processCommand(new ActionDisconnect());
					disconnect();
					continue;
				}
				catch (IOException e)
				{
					// Any other read failure ends the RX thread with an unchecked exception.
					throw new RuntimeException(e);
				}


				sb = new StringBuilder();
				// parseRequest returns null when the line lacks the REQ_ prefix or an opening
				// bracket. For example, "HELLO" is answered "ANS_REQ_???[KO <code> <description>]
				// : HELLO".
				if (asRequest == null || asRequest.isEmpty())
				{
					sb.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), request));
				}
				else
				{
					/* construction de la réponse */
					String req = asRequest.get(0);

					// Every reply starts with the command name. For example, REQ_SET_VOLTAGE(12.5)
					// is answered with a line starting ANS_SET_VOLTAGE followed by the header.
					sb.append(req);

					EActionType eat = getActionType(req);

					if (eat == null)
					{
						// L'action n'est pas connue
						sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
					}
					else
					{
						String s;

						try
						{
						// The label lets SET_CUSTOM_SCAN leave the whole switch from inside its
						// loop. Each case appends either processCommand's header and content, or a
						// BAD_DATA_FORMAT header with the offending argument.
						command: switch (eat)
						{
						/*
						 *
						 * Gestion du test
						 *
						 */

						// Deconnexion
						case DISCONNECT:
							action = new ActionDisconnect();
							sb.append(processCommand(action));
							// The flag defers disconnect until after the reply is written, so the
							// client still receives its answer.
							bDisconnect = true;
							break;


						// Protocol
						case PROTOCOL:
							// Answered directly with the protocol version string "0.6", without
							// calling the subscriber.
							sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.SUCCESS), "0.6"));
							break;


						//Lancement du test
						case START_TEST:
							action = new ActionStartTest();
							sb.append(processCommand(action));
							break;

						//Arrêt du test
						case STOP_TEST:
							action = new ActionStopTest();
							sb.append(processCommand(action));
							break;

						/*
						 *
						 * Setters
						 *
						 */

						// Mode du test
						case SET_TEST_MODE:
							// get(1) throws IndexOutOfBoundsException when no argument was sent;
							// the outer catch answers that with BAD_DATA_FORMAT.
							s = asRequest.get(1);
							EnumTestMode etm = mapTestMode.get(s);
							if (etm == null)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							else
							{
								action = new ActionSetTestMode(etm);
								sb.append(processCommand(action));
							}
							break;

						// Voltage
						case SET_VOLTAGE:
							s = asRequest.get(1);
							try
							{
								// The parse error is caught locally, so only this argument is
								// echoed. A missing argument throws from get(1) before this point
								// and is handled by the outer catch instead.
								Double d = Double.parseDouble(s);
								action = new ActionSetVoltage(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						// Fréquence de numérisation
						case SET_SAMPLING_FREQUENCY:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetSamplingFrequency(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						// Largeur d'impulsion
						case SET_PULSE_WIDTH:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetPulseWidth(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						// Retard en émission
						case SET_TRANSMISSION_DELAY:
							// Takes a channel index, then a value. -1 is passed through unchanged
							// as a special index; other indices go from 1-based to 0-based. For
							// example, (3;1.5) becomes index 2 with value 1.5.
							String index = asRequest.get(1);
							s = asRequest.get(2);
							// value and i are declared in this case but used by later cases too,
							// since all cases share one switch scope; each case assigns them
							// before use.
							Double value;
							int i;
							try
							{
								i = Integer.parseInt(index);
								if (i != -1)
								{
									i--;
								}
								value = Double.parseDouble(s);

								action = new ActionSetTransmissionDelay(i, value);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), index, s));
							}
							break;

						// Retard en réception
						case SET_RECEPTION_DELAY:
							// Same argument layout and -1 rule as SET_TRANSMISSION_DELAY.
							index = asRequest.get(1);
							s = asRequest.get(2);
							try
							{
								i = Integer.parseInt(index);
								if (i != -1)
								{
									i--;
								}
								value = Double.parseDouble(s);

								action = new ActionSetReceptionDelay(i, value);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), index, s));
							}
							break;

						//Fréquence de répétition des impulsions
						case SET_PULSE_REPETITION_FREQUENCY:
							s = asRequest.get(1);
							try
							{
								double valeur = Double.parseDouble(s);
								// The value is scaled by 1e-3 before it reaches the action. The
								// content builder scales by 1e3 for this action type, so 2000 is
								// sent, 2.0 is stored and 2000.000 is echoed.
								valeur = valeur * 1e-3;
								action = new ActionSetPulseRepetitionFrequency(valeur);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Temps de délai de numérisation
						case SET_DIGITALIZING_DELAY:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetDigitalizingDelay(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Durée totale de numérisation
						case SET_DIGITALIZING_LENGTH:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetDigitalizingLength(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Gain général
						case SET_GAIN_GENERAL:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetGainGeneral(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Gain analogique
						case SET_ANALOGIC_GAIN:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetAnalogicGain(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Gain numérique
						case SET_NUMERIC_GAIN:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetNumericGain(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Gestion des voies de reception actives
						case SET_RECEPTION_CHANNEL_ACTIVE:
							s = asRequest.get(1);
							try
							{
								// There is no -1 exception here: 1 becomes 0, and 0 becomes -1.
								i = Integer.parseInt(s);
								i--;
								action = new ActionSetReceptionChannelActive(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Voies d'émission actives
						case SET_TRANSMISSION_CHANNEL_ACTIVE:
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								action = new ActionSetTransmissionChannelActive(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Activation Filtre numérique (FIR)
						case SET_FIR_ENABLE:
							s = asRequest.get(1);
							// Accepts yes or no in any letter case; any other word gets
							// BAD_DATA_FORMAT.
							if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("no"))
							{
								boolean isEnabled = s.equalsIgnoreCase("yes");

								action = new ActionSetFIREnable(isEnabled);
								sb.append(processCommand(action));
							}
							else
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						//Fréquence FIR
						case SET_FIR_CENTER_FREQUENCY:
							s = asRequest.get(1);
							try
							{
								Double d = Double.parseDouble(s);
								action = new ActionSetFIRCenterFrequency(d);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						// Each argument after the name describes one scan step, either as "{rx
						// list}{tx list}" or as one "{list}" used for both, with 1-based
						// comma-separated indices. For example, REQ_SET_CUSTOM_SCAN({1,2}{3};{4})
						// gives steps [{0,1},{2}] and [{3},{3}].
						case SET_CUSTOM_SCAN:
							// Message used only when no step follows the name.
							s = "channel index list is empty";

							// A copy is made so that removing the name does not alter asRequest,
							// which the outer catch still uses to build its reply.
							List<String> asRxTx = new ArrayList<>(asRequest);
							asRxTx.remove(0);

							if (asRxTx.isEmpty())
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							else
							{
								List<List<Set<Integer>>> lastRequestChannels = new ArrayList<>();
								for (String str : asRxTx)
								{
									List<Set<Integer>> currentChannel = new ArrayList<>();

									List<String> asRxTxString;

									String strSeparator = "[\\{\\}]";
									// For example, "{1,2}{3}" splits into "", "1,2", "", "3", and
									// removeEmpty keeps "1,2" and "3".
									asRxTxString = removeEmpty(str.split(strSeparator));

									Set<Integer> rx;
									Set<Integer> tx;

									if (asRxTxString.size() == 2)
									{
										// Two distinct channel groups
										strSeparator = ",";
										List<String> asRxTxValues = removeEmpty(asRxTxString.get(0).split(strSeparator));
										// A non-numeric index throws NumberFormatException from
										// string1IndexedToInteger0Indexed. The outer catch then
										// discards the whole reply built so far.
										rx = string1IndexedToInteger0Indexed(asRxTxValues);
										asRxTxValues = removeEmpty(asRxTxString.get(1).split(strSeparator));
										tx = string1IndexedToInteger0Indexed(asRxTxValues);

									}
									else if (asRxTxString.size() == 1)
									{
										// A single group is used for both
										strSeparator = ",";
										List<String> asRx = removeEmpty(asRxTxString.get(0).split(strSeparator));
										rx = string1IndexedToInteger0Indexed(asRx);
										// One Set object serves as both the receive and the
										// transmit group.
										tx = rx;
									}
									else
									{
										// Reached for three or more groups, or for none, as with
										// "{}".
										sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), "Bad description of T/R channel"));
										// The whole request is refused: no action reaches the host
										break command;
									}

									currentChannel.add(rx);
									currentChannel.add(tx);

									// Each step is stored as a two-element list: receive set
									// first, then transmit set.
									lastRequestChannels.add(currentChannel);
								}


								action = new ActionSetCustomScan(lastRequestChannels);
								// processCommand gives no content for this action, so the reply is
								// the name plus the header.
								sb.append(processCommand(action));
							}


							break;

						/*
						 *
						 * Getters
						 *
						 */

						//Tension
						case GET_VOLTAGE:
							action = new ActionGetVoltage();
							sb.append(processCommand(action));
							break;

						//Fréquence de numérisation
						case GET_SAMPLING_FREQUENCY:
							action = new ActionGetSamplingFrequency();
							sb.append(processCommand(action));
							break;

						//Largeur d'impulsion
						case GET_PULSE_WIDTH:
							action = new ActionGetPulseWidth();
							sb.append(processCommand(action));
							break;

						//Retard en émission pour chaque voie
						case GET_TRANSMISSION_DELAY:
							// Same -1 rule as the transmission-delay setter.
							index = asRequest.get(1);
							try
							{
								i = Integer.parseInt(index);
								if (i != -1)
								{
									i--;
								}
								action = new ActionGetTransmissionDelay(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), index));
							}
							break;

						//Retard en réception pour chaque voie
						case GET_RECEPTION_DELAY:
							// Same -1 rule as the transmission-delay setter.
							index = asRequest.get(1);
							try
							{
								i = Integer.parseInt(index);
								if (i != -1)
								{
									i--;
								}
								action = new ActionGetReceptionDelay(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), index));
							}
							break;

						//Fréquence de répétition des impulsions
						case GET_PULSE_REPETITION_FREQUENCY:
							action = new ActionGetPulseRepetitionFrequency();
							sb.append(processCommand(action));
							break;

						//Temps de délai de numérisation
						case GET_DIGITALIZING_DELAY:
							action = new ActionGetDigitalizingDelay();
							sb.append(processCommand(action));
							break;

						//Durée totale de numérisation
						case GET_DIGITALIZING_LENGTH:
							action = new ActionGetDigitalizingLength();
							sb.append(processCommand(action));
							break;

						//Gain général
						case GET_GAIN_GENERAL:
							action = new ActionGetGainGeneral();
							sb.append(processCommand(action));
							break;

						//Gain analogique
						case GET_ANALOGIC_GAIN:
							action = new ActionGetAnalogicGain();
							sb.append(processCommand(action));
							break;

						//Gain numérique
						case GET_NUMERIC_GAIN:
							action = new ActionGetNumericGain();
							sb.append(processCommand(action));
							break;

						//Gestion des voies de reception actives
						case GET_RECEPTION_CHANNEL_ACTIVE:
							action = new ActionGetReceptionChannelActive();
							sb.append(processCommand(action));
							break;

						//Voies d'émission actives
						case GET_TRANSMISSION_CHANNEL_ACTIVE:
							action = new ActionGetTransmissionChannelActive();
							sb.append(processCommand(action));
							break;

						// Courbe A-Scan d'une voie
						case GET_ASCAN:
							// The 1-based channel from the client becomes 0-based for the action.
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								action = new ActionGetAScan(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;


						case GET_ASCAN_F:
							// The text header, with the 1-based channel and the sample count, is
							// kept in customAnswer, and the samples are kept in rawResults. If the
							// subscriber stored no curve, the header reports 0 samples and no
							// bytes follow.
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								ActionGetAScanF actionGetAScanF = new ActionGetAScanF(i);
								// customAnswer holds sb's content at this point; sb itself is not
								// sent when hasRawResults is set.
								customAnswer = sb.append(processCommand(actionGetAScanF)).toString();
								rawResults = getRawResult(actionGetAScanF);
								hasRawResults = true;
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						case GET_ALL_ASCAN_F:
							// The header gives the curve count and the first curve's length; the
							// bytes hold all curves one after another.
							ActionGetAllAScanF actionGetAllAScanF = new ActionGetAllAScanF();
							customAnswer = sb.append(processCommand(actionGetAllAScanF)).toString();
							rawResults = getRawResult(actionGetAllAScanF);
							hasRawResults = true;
							break;

						case GET_CURRENT_GATE_AMPLITUDE:
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								action = new ActionGetCurrentGateAmplitude(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						case GET_CURRENT_GATE_TOF:
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								action = new ActionGetCurrentGateTOF(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						case GET_CODERS_VALUES:
							action = new ActionGetCodersValues();
							sb.append(processCommand(action));
							break;

						case GET_MAX_PEAK:
							s = asRequest.get(1);
							try
							{
								i = Integer.parseInt(s);
								i--;
								action = new ActionGetMaxPeak(i);
								sb.append(processCommand(action));
							}
							catch (NumberFormatException e)
							{
								sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));
							}
							break;

						case GET_SYSTEM_STATUS:
							action = new ActionGetSystemStatus();
							sb.append(processCommand(action));
							break;

						// Reached by types that have a wire name but no case above.
						default:
							// L'action n'est pas connue / gérée
							sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
							break;
						}
						}
						catch (IndexOutOfBoundsException | NumberFormatException e)
						{
							// Arguments manquants ou mal formés
							sb.setLength(0);
							// The partial reply is discarded and rebuilt as name + BAD_DATA_FORMAT
							// + whole request line. For example, REQ_SET_VOLTAGE() parses to just
							// the name, get(1) throws, and the answer is "ANS_SET_VOLTAGE[KO
							// <code> <description>] : REQ_SET_VOLTAGE()".
							sb.append(req);
							sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), request));
							// Cleared so that the text path below sends the error line, not an
							// earlier customAnswer.
							hasRawResults = false;
						}
					}
				}

				// The raw path writes header text and float bytes to os; every other reply goes
				// through out.
				if(hasRawResults) {
					writeAnswer(formatAnswerString(customAnswer), rawResults);
				} else {
					writeAnswer(formatAnswerString(sb.toString()));
				}

				if (bDisconnect)
				{

					// Runs after the reply has been written, so the client receives the DISCONNECT
					// answer before the streams close.
					disconnect();

				}

			}

		}
	}



	/**
	 * Traite l'envoi de l'objet
	 * {@link fr.m2m.bart.interfaces.IAction} du client au serveur.
	 */
	private String processCommand(IAction<?, ?> action)
	{
		// The subscriber runs the action and returns its code. The content is built from the
		// action afterwards, so any result stored on it during processAction is what gets
		// reported.
		EnumActionErrCode eaec = pse.processAction(action);
		String messageContent;

		// Explicit casts are needed because Java picks an overload by static type. The float
		// A-scan actions report only channel and sample counts, a custom scan reports nothing, and
		// all other actions use the generic builder.
		if (action instanceof ActionGetAScanF) {
			messageContent = buildMessageContent((ActionGetAScanF) action);
		} else if(action instanceof ActionGetAllAScanF) {
			messageContent = buildMessageContent((ActionGetAllAScanF) action);
		} else if(action instanceof ActionSetCustomScan) {
			messageContent = "";
		}else {
			messageContent = buildMessageContent(action);
		}

		// The content already starts with " : " when it is not empty, so no separator is added
		// here.
		return String.format("%s%s", buildMessageHeader(eaec), messageContent);
	}

	/**
	 * Rédige un en-tête spécial résumant le résultat de l'opération.
	 */
	private String buildMessageHeader(EnumActionErrCode eaec)
	{
		// Anything other than SUCCESS yields "[KO <code> <description>]" from the code's own
		// fields.
		if (eaec == EnumActionErrCode.SUCCESS)
		{
			return "[OK]";
		}

		return String.format("[KO %d %s]", eaec.getErrCode(), eaec.getDescription());
	}

	/**
	 * Rédige le corps
	 */
	private String buildMessageContent(IAction<?, ?> iAction)
	{

		// A format is chosen by the action's base class, then by the runtime class of its
		// parameter or result. A combination not listed throws UnsupportedOperationException, so a
		// new action or parameter type needs a branch here.
		if (iAction instanceof ActionBaseVoid)
		{
			ActionBaseVoid ab = (ActionBaseVoid) iAction;

			if (ab.getParameter() == null)
			{
				return "";
			}
			else
			{
				return String.format(" : %s", ab.getParameter());
			}
		}

		if (iAction instanceof ActionBaseSet)
		{
			ActionBaseSet abs = (ActionBaseSet) iAction;

			if (abs.getParameter().getClass() == Integer.class)
			{
				Integer i = (Integer) abs.getParameter();
				// Integer parameters are stored 0-based and echoed 1-based, so a stored 0 is sent
				// as " : 1".
				i++;

				return String.format(" : %d", i);

			}

			if (abs.getParameter().getClass() == Double.class)
			{

				if (abs instanceof ActionSetPulseRepetitionFrequency)
				{
					// This reverses the 1e-3 scaling applied when the request was parsed.
					return String.format(" : %.3f", (double)  abs.getParameter() * 1e3);
				} else {
					return String.format(" : %.3f", abs.getParameter());
				}



			}

			if (abs.getParameter().getClass() == EnumTestMode.class)
			{
				// The cast is valid because only a test-mode setter carries an EnumTestMode
				// parameter.
				return " : " + ProtocolServer.enumToString(((ActionSetTestMode) iAction).getParameter());
			}

			if (abs.getParameter().getClass() == Boolean.class)
			{

				boolean b = (boolean) abs.getParameter();
				String s = b ? "yes" : "no";

				return String.format(" : %s", s);

			}

			if (abs.getParameter().getClass() == ArrayList.class)
			{
				ArrayList<?> al = (ArrayList<?>) abs.getParameter();

				// Only the list size is echoed, for example " : 3" for three elements.
				return String.format(" : %s", al.size());

			}

			throw new UnsupportedOperationException();
		}

		if (iAction instanceof ActionBaseGet)
		{
			ActionBaseGet<?, ?> abg = (ActionBaseGet<?, ?>) iAction;

			// Array results must be Integer[] or Double[] for resultArrayToString to format them.
			if (abg.getResult().getClass().isArray())
			{
				Number[] values = (Number[]) abg.getResult();
				return String.format(" : %s", resultArrayToString(values));
			}

			if (abg.getResult().getClass() == Integer.class)
			{
				Integer i = (Integer) abg.getResult();

				// -1 is echoed as it is; any other value is shifted to 1-based, so 0 becomes 1.
				if (i == -1)
				{
					return String.format(" : %d", i);
				}

				return String.format(" : %d", ++i);
			}

			if (abg.getResult().getClass() == Double.class)
			{
				Double d = (Double) abg.getResult();

				if (abg instanceof ActionGetPulseRepetitionFrequency) {

					return String.format(" : %.3f", d*1e3);

				} else {

					return String.format(" : %.3f", d);
				}


			}

			if (abg.getResult().getClass() == Boolean.class)
			{
				Boolean b = (Boolean) abg.getResult();

				// Boolean results are shown as OK or KO, while Boolean setter parameters are shown
				// as yes or no.
				return String.format(" : %s", b ? "OK" : "KO");
			}

			throw new UnsupportedOperationException();
		}

		if (iAction instanceof ActionBaseChannelSet)
		{
			ActionBaseChannelSet abcs = (ActionBaseChannelSet) iAction;

			// The channel follows the same -1 rule as the request parser. For example, a stored
			// channel 2 with value 1.5 is echoed as " : 3 1.500".
			int channel = abcs.getChannelIndex();
			if (channel != -1)
			{
				channel++;
			}

			return String.format(" : %d %.3f", channel, abcs.getParameter());
		}

		if (iAction instanceof ActionBaseChannelGet)
		{
			ActionBaseChannelGet<?, ?> abcg = (ActionBaseChannelGet<?, ?>) iAction;

			int channel = abcg.getChannelIndex();
			if (channel != -1)
			{
				channel++;
			}

			// Without a result, only the channel is echoed.
			if (abcg.getResult() == null)
			{
				return String.format(" : %d", channel);
			}
			else
			{
				if (abcg.getResult().getClass().isArray())
				{
					Number[] values = (Number[]) abcg.getResult();
					return String.format(" : %d %s", channel, resultArrayToString(values));
				}
				else
				{
					return String.format(" : %d %.3f", channel, abcg.getResult());
				}
			}
		}

		throw new UnsupportedOperationException();
	}

	private ByteBuffer getRawResult(ActionGetAScanF actionGetAScanF) {

		// Each float takes 4 little-endian bytes, so 1000 samples give 4000 bytes. writeAnswer
		// sends array(), the whole backing array, so the buffer position after the puts does not
		// matter.
		float[] floatCurve = actionGetAScanF.getResult();

		if(floatCurve == null) {
			return null;
		}

		ByteBuffer asByteBuffer = ByteBuffer.allocate(floatCurve.length * Float.BYTES);
		asByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		for (float v : floatCurve) {
			asByteBuffer.putFloat(v);
		}

		return asByteBuffer;
	}

	private ByteBuffer getRawResult(ActionGetAllAScanF actionGetAllAScanF) {

		float[][] allFloatCurves = actionGetAllAScanF.getResult();

		if(allFloatCurves == null) {
			return null;
		}

		// The size comes from the first curve, so every curve must be as long as the first for the
		// puts to fit. For example, 8 curves of 500 samples give 16000 bytes.
		ByteBuffer asByteBuffer = ByteBuffer.allocate(allFloatCurves.length * allFloatCurves[0].length * Float.BYTES);
		asByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		for (float[] floatCurve : allFloatCurves) {
			for (float v : floatCurve) {
				asByteBuffer.putFloat(v);
			}
		}

		return asByteBuffer;
	}

	private String buildMessageContent(ActionGetAScanF action) {
		float[] curve = action.getResult();
		int sampleCount = curve == null ? 0 : curve.length;

		// Channel shown 1-based, then the sample count; for example, channel 0 with 1024 samples
		// gives " : 1 1024".
		return String.format(" : %d %d", action.getChannelIndex()+1, sampleCount);
	}

	private String buildMessageContent(ActionGetAllAScanF action) {
		float[][] curves = action.getResult();
		// The header for all curves is the curve count, then the length of the first curve. A null
		// result reports 0 0, and no bytes follow.
		int sampleCount = curves == null ? 0 : curves[0].length;

		return String.format(" : %d %d", curves == null ? 0 : curves.length, sampleCount);
	}

	private String resultArrayToString(Number[] values)
	{

		// The output is "count {v1;v2;...}". Integer[]{4,7} gives "2 {4;7}"; Double values use one
		// decimal, so {1.24} gives "1 {1.2}". An empty array gives "0}".
		StringBuilder sb = new StringBuilder(String.format("%d", values.length));

		String format;
		if (values instanceof Integer[])
		{
			format = "%d";
		}
		else if (values instanceof Double[])
		{
			format = "%.1f";
		}
		else
		{
			throw new UnsupportedOperationException();
		}
		
		// The first value opens the brace; each later value is preceded by a semicolon.
		String separator = " {";

		for (Number value : values)
		{
			sb.append(separator).append(String.format(format, value));
			separator = ";";
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Transforme la requête en eleménts nécessaires pour l'interprétation.
	 *
	 * @param s
	 *            la requête
	 * @return un tableau contenant les sous requêtes de la requête
	 */
	private List<String> parseRequest(String s)
	{

		// The text after REQ_ is split on brackets and semicolons, and split drops trailing empty
		// pieces. So "REQ_SET_RECEPTION_DELAY(2;0.5)" becomes ["SET_RECEPTION_DELAY", "2", "0.5"],
		// with no piece left for the closing bracket.
		if (s != null && s.startsWith("REQ_") && s.indexOf("(", 0) != -1)
		{
			String reg = String.format("(%s){1}", "REQ_");

			String separator = "[();]";

			return new ArrayList<>(Arrays.asList(s.split(reg)[1].split(separator)));

		}
		else
		{
			return null;
		}

	}

	private String formatAnswerString(String s) {
		// Every reply is prefixed "ANS_" and ends with CRLF, so the client can read it as one
		// line.
		return String.format("%s%s\r\n", "ANS_", s);
	}

	private void writeAnswer(String body)
	{
		out.write(body); // Envoi la réponse au client
		// Flushing sends each reply at once, before the next request is read.
		out.flush(); // Vide le flux
		log(body);
	}

	private void writeAnswer(String body, ByteBuffer bodyRaw)
	{

		try {

			// The header's counts tell how many bytes follow: samples × 4 for one curve, or curves
			// × samples × 4 for all curves.
			os.write(body.getBytes());
			if(bodyRaw!=null) {
				os.write(bodyRaw.array());
			}
			os.flush(); // Vide le flux
			log(body);

		} catch (SocketException e) {

			// A closed socket during a binary write is handled like one during a read: the
			// subscriber gets DISCONNECT and the RX loop stops.
			log("Tcp socket has been closed by client.");
			//shut down bart
			processCommand(new ActionDisconnect());
			disconnect();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Déconnexion.
	 *
	 */
	@Override
	public void disconnect()
	{
		try
		{
			// bStop is set first, so the RX loop ends after its current pass. Closing out also
			// closes the socket stream it wraps, which closes the socket.
			bStop = true;

			// Le ServerSocket reste ouvert pour une nouvelle connexion : seuls les flux sont fermés
			out.close();
			in.close();

		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private List<String> removeEmpty(String[] strings) {
		// Drops the empty pieces that String.split leaves for leading or adjacent delimiters, so
		// "{1,2}{3}" yields "1,2" and "3".
		List<String> result = new ArrayList<>();

		for (String s : strings) {
			if(!s.isEmpty() && s!=null){
				result.add(s);
			}
		}

		return result;
	}

	private Set<Integer> string1IndexedToInteger0Indexed(List<String> asValues) {

		// Converts each 1-based text index to 0-based. The Set collapses duplicates and keeps no
		// order, so "2,2,5" gives {1,4}. A non-numeric piece throws NumberFormatException to the
		// caller.
		Set<Integer> result = new HashSet<>();

		for (String s  : asValues) {
			int i = Integer.valueOf(s)-1;
			result.add(i);
		}

		return result;

	}

}
