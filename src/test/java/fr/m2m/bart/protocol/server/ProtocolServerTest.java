/*
 * Runs AcquisitionHost.main on a free loopback port in a daemon thread before each test, connects
 * a TCP client and checks the text replies to line requests. ask writes one request ending in LF
 * and reads bytes up to LF, requiring the reply to end in CRLF. readFloats then reads the binary
 * little-endian float block that follows some curve replies. Each test gets a fresh port and host,
 * and the client socket is closed after it. Tests that reconnect call open again, which retries
 * until a server accepts.
 */
package fr.m2m.bart.protocol.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.bart.actions.EnumActionErrCode;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.AcquisitionHost;

/**
 * Drives the server started as the program starts it (the host stand-in's main) through a TCP
 * client on a free loopback port.
 */
class ProtocolServerTest
{
	private int port;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 makes the system pick a free port; closing it at once frees the port for the host
		// to bind.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Thread host = new Thread(() ->
		{
			try
			{
				AcquisitionHost.main(new String[] { "" + port });
			}
			catch (InterruptedException e)
			{
				// fin du test
			}
		});
		// main keeps serving one client after another until connect fails, so a non-daemon thread
		// would keep the JVM alive.
		host.setDaemon(true);
		host.start();
		// open retries because the host thread may not be listening yet.
		open();
	}

	@AfterEach
	void close() throws IOException
	{
		socket.close();
	}

	private void open() throws Exception
	{
		// Loops until a socket is open, making up to 52 attempts 100 ms apart and then rethrowing
		// the last IOException; a socket closed by a test also triggers a reconnect.
		for (int tries = 0; socket == null || socket.isClosed(); tries++)
		{
			try
			{
				socket = new Socket("127.0.0.1", port);
			}
			catch (IOException e)
			{
				if (tries > 50)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// A 5 s read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** Sends one request and returns the answer line without its CRLF, or null at the stream's end */
	private String ask(String request) throws IOException
	{
		out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		// Reads byte by byte, casting each byte to char, so only single-byte characters come back
		// intact; -1 before LF means the server closed the stream.
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c == -1)
			{
				return null;
			}
			sb.append((char) c);
		}
		// Every reply line must end in CRLF; the CR is then cut off.
		assertTrue(sb.toString().endsWith("\r"));
		return sb.substring(0, sb.length() - 1);
	}

	private float[] readFloats(int count) throws IOException
	{
		// The float block has no line end, so exactly count × 4 bytes are read; for example, 1024
		// floats take 4096 bytes.
		byte[] raw = new byte[count * Float.BYTES];
		in.readFully(raw);
		float[] floats = new float[count];
		ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats);
		return floats;
	}

	@Test
	void connectAndProtocol() throws Exception
	{
		// A second server on the same port is expected to fail to connect while the host holds it.
		assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
		ProtocolServer second = new ProtocolServer(action -> EnumActionErrCode.SUCCESS);
		assertFalse(second.connect(port, () -> true));
	}

	@Test
	void scalarSettingIsReadBack() throws Exception
	{
		// Numbers come back with three decimals whatever the request's form: 120 answers as
		// 120.000.
		assertEquals("ANS_SET_VOLTAGE[OK] : 120.000", ask("REQ_SET_VOLTAGE(120)"));
		assertEquals("ANS_GET_VOLTAGE[OK] : 120.000", ask("REQ_GET_VOLTAGE()"));
		assertEquals("ANS_SET_PULSE_REPETITION_FREQUENCY[OK] : 2000.000", ask("REQ_SET_PULSE_REPETITION_FREQUENCY(2000)"));
		assertEquals("ANS_GET_PULSE_REPETITION_FREQUENCY[OK] : 2000.000", ask("REQ_GET_PULSE_REPETITION_FREQUENCY()"));
	}

	@Test
	void channelDelays() throws Exception
	{
		// Channel replies put the index before the value; unset channel 2 reads 0.000 because the
		// host starts every delay at zero.
		assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 3 1.500", ask("REQ_SET_TRANSMISSION_DELAY(3;1.5)"));
		assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 3 1.500", ask("REQ_GET_TRANSMISSION_DELAY(3)"));
		assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 2 0.000", ask("REQ_GET_TRANSMISSION_DELAY(2)"));
		// Index -1 sets all eight channels; reading -1 gives the count, 8, then every value.
		assertEquals("ANS_SET_RECEPTION_DELAY[OK] : -1 2.000", ask("REQ_SET_RECEPTION_DELAY(-1;2)"));
		assertEquals("ANS_GET_RECEPTION_DELAY[OK] : -1 8 {2.0;2.0;2.0;2.0;2.0;2.0;2.0;2.0}", ask("REQ_GET_RECEPTION_DELAY(-1)"));
	}

	@Test
	void activeChannels() throws Exception
	{
		assertEquals("ANS_SET_RECEPTION_CHANNEL_ACTIVE[OK] : 4", ask("REQ_SET_RECEPTION_CHANNEL_ACTIVE(4)"));
		assertEquals("ANS_GET_RECEPTION_CHANNEL_ACTIVE[OK] : 4", ask("REQ_GET_RECEPTION_CHANNEL_ACTIVE()"));
		assertEquals("ANS_SET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 6", ask("REQ_SET_TRANSMISSION_CHANNEL_ACTIVE(6)"));
		assertEquals("ANS_GET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 6", ask("REQ_GET_TRANSMISSION_CHANNEL_ACTIVE()"));
	}

	@Test
	void testModeAndFir() throws Exception
	{
		assertEquals("ANS_SET_TEST_MODE[OK] : PA_TX_ALL_RX_NO", ask("REQ_SET_TEST_MODE(PA_TX_ALL_RX_NO)"));
		// An unknown mode is refused with code 3, and the reply echoes the raw argument.
		assertEquals("ANS_SET_TEST_MODE[KO 3 Bad data format] : FOO", ask("REQ_SET_TEST_MODE(FOO)"));
		assertEquals("ANS_SET_FIR_ENABLE[OK] : yes", ask("REQ_SET_FIR_ENABLE(yes)"));
		// FIR enable accepts yes or no in any case and answers in lower case.
		assertEquals("ANS_SET_FIR_ENABLE[OK] : no", ask("REQ_SET_FIR_ENABLE(NO)"));
		assertEquals("ANS_SET_FIR_ENABLE[KO 3 Bad data format] : maybe", ask("REQ_SET_FIR_ENABLE(maybe)"));
		assertEquals("ANS_SET_FIR_FREQUENCY[OK] : 5.000", ask("REQ_SET_FIR_FREQUENCY(5)"));
	}

	@Test
	void customScan() throws Exception
	{
		// Brace groups followed by a ';' part and a bare comma list are both accepted; three brace
		// groups in a row are refused as a bad T/R description.
		assertEquals("ANS_SET_CUSTOM_SCAN[OK]", ask("REQ_SET_CUSTOM_SCAN({1,2}{3};4)"));
		assertEquals("ANS_SET_CUSTOM_SCAN[OK]", ask("REQ_SET_CUSTOM_SCAN(1,2)"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO 3 Bad data format] : channel index list is empty", ask("REQ_SET_CUSTOM_SCAN()"));
		assertEquals("ANS_SET_CUSTOM_SCAN[KO 1 Bad request] : Bad description of T/R channel", ask("REQ_SET_CUSTOM_SCAN({1}{2}{3})"));
	}

	@Test
	void startAndStopTest() throws Exception
	{
		// Status follows the host's running flag: KO before START_TEST and after STOP_TEST, OK in
		// between.
		assertEquals("ANS_GET_SYSTEM_STATUS[OK] : KO", ask("REQ_GET_SYSTEM_STATUS()"));
		assertEquals("ANS_START_TEST[OK]", ask("REQ_START_TEST()"));
		assertEquals("ANS_GET_SYSTEM_STATUS[OK] : OK", ask("REQ_GET_SYSTEM_STATUS()"));
		assertEquals("ANS_STOP_TEST[OK]", ask("REQ_STOP_TEST()"));
		assertEquals("ANS_GET_SYSTEM_STATUS[OK] : KO", ask("REQ_GET_SYSTEM_STATUS()"));
	}

	@Test
	void curves() throws Exception
	{
		// Defaults: 100 MHz over 10.24 µs, one echo of 100 at 5 µs
		ask("REQ_START_TEST()");
		// 10.24 µs × 100 MHz gives 1024 samples, so the text list holds 1023 ';' separators.
		String ascan = ask("REQ_GET_ASCAN(1)");
		assertTrue(ascan.startsWith("ANS_GET_ASCAN[OK] : 1 1024 {"), ascan);
		assertEquals(1023, ascan.chars().filter(c -> c == ';').count());

		// The _F reply line gives only the index and the count, and 1024 floats follow it. Sample
		// 500 lies at 500 / 100 MHz = 5 µs, the echo's peak, where 100 V at 0 dB gives exactly
		// 100.
		assertEquals("ANS_GET_ASCAN_F[OK] : 2 1024", ask("REQ_GET_ASCAN_F(2)"));
		assertEquals(100f, readFloats(1024)[500]);
		assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 8 1024", ask("REQ_GET_ALL_ASCAN_F()"));
		// All curves come as 8 × 1024 floats, channel by channel, so channel 7's peak is at 7 ×
		// 1024 + 500 = 7668.
		assertEquals(100f, readFloats(8 * 1024)[7 * 1024 + 500]);

		// The 2–8 µs gate contains the peak, so the amplitude is 100 and the time of flight is 5
		// µs.
		assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 1 100.000", ask("REQ_GET_CURRENT_GATE_AMPLITUDE(1)"));
		assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 1 5.000", ask("REQ_GET_CURRENT_GATE_TOF(1)"));
		assertEquals("ANS_GET_MAX_PEAK[OK] : 1 100.000", ask("REQ_GET_MAX_PEAK(1)"));
		String coders = ask("REQ_GET_CODERS_VALUES()");
		// There is one coder value, and it depends on elapsed time, so only its form is checked.
		assertTrue(coders.matches("ANS_GET_CODERS_VALUES\\[OK\\] : 1 \\{\\d+\\}"), coders);
	}

	@Test
	void allCurvesWithoutResult() throws Exception
	{
		// A host that fails the acquisition leaves no result: the header alone, then the next request
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// This server answers UNSUPPORTED to every action, so no result is ever set.
		ProtocolServer failing = new ProtocolServer(action -> EnumActionErrCode.UNSUPPORTED);
		Thread host = new Thread(() -> failing.connect(port, () -> true));
		host.setDaemon(true);
		host.start();
		// Reopening uses the new port, so the client reaches the failing server; the host started
		// by start() stays on its own port.
		socket.close();
		open();
		// Without a result the reply gives 0 curves of 0 samples and no float block, so the next
		// reply can be read at once.
		assertEquals("ANS_GET_ALL_ASCAN_F[KO 2 Unsupported] : 0 0", ask("REQ_GET_ALL_ASCAN_F()"));
		assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
	}

	@Test
	void nextClientIsServed() throws Exception
	{
		// After DISCONNECT the server closes the stream, and the host's loop then accepts each new
		// client in turn.
		assertEquals("ANS_DISCONNECT[OK]", ask("REQ_DISCONNECT()"));
		assertEquals(-1, in.read());
		socket.close();
		open();
		assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
		socket.close();
		open();
		assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
	}

	@Test
	void errorPaths() throws Exception
	{
		// A line without REQ_ or without parentheses gets code 1 under REQ_???. An unknown name
		// gets 2. An empty or non-numeric value, or channel 9 of 8, gets 3, and for a missing
		// value or an out-of-range channel the whole request is echoed.
		assertEquals("ANS_REQ_???[KO 1 Bad request] : HELLO", ask("HELLO"));
		assertEquals("ANS_REQ_???[KO 1 Bad request] : REQ_PROTOCOL", ask("REQ_PROTOCOL"));
		assertEquals("ANS_FOO[KO 2 Unsupported]", ask("REQ_FOO()"));
		assertEquals("ANS_SET_VOLTAGE[KO 3 Bad data format] : abc", ask("REQ_SET_VOLTAGE(abc)"));
		assertEquals("ANS_SET_VOLTAGE[KO 3 Bad data format] : REQ_SET_VOLTAGE()", ask("REQ_SET_VOLTAGE()"));
		assertEquals("ANS_GET_ASCAN[KO 3 Bad data format] : REQ_GET_ASCAN(9)", ask("REQ_GET_ASCAN(9)"));
	}
}
