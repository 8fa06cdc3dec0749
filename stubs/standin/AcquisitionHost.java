/*
 * Stand-in for the host program (the acquisition software) and its multi-channel ultrasonic
 * electronics, which cannot be had here. It is the start of the project: it creates the real
 * ProtocolServer, serves one client after another, and answers each action from a plain
 * simulated device. Units: V, MHz, ns (pulse width), kHz (pulse repetition), µs, dB.
 */
package standin;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IProtocolServerEvents;
import fr.m2m.bart.protocol.server.ProtocolServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AcquisitionHost implements IProtocolServerEvents
{
	private static final int CHANNELS = 8;

	/** Temps de vol de l'écho sans retard (µs) */
	private static final double ECHO_TIME = 5.0;

	/** Porte du stand-in (µs) */
	private static final double GATE_START = 2.0;
	private static final double GATE_END = 8.0;

	/** Réglages scalaires, sous le nom de l'action sans "ActionSet" / "ActionGet" */
	private final Map<String, Object> settings = new HashMap<>();

	private final double[] transmissionDelays = new double[CHANNELS];
	private final double[] receptionDelays = new double[CHANNELS];

	private boolean running = false;
	private long startMillis;
	private long stopMillis;

	public AcquisitionHost()
	{
		settings.put("Voltage", 100.0);
		settings.put("SamplingFrequency", 100.0);
		settings.put("PulseWidth", 100.0);
		settings.put("PulseRepetitionFrequency", 1.0);
		settings.put("DigitalizingDelay", 0.0);
		settings.put("DigitalizingLength", 10.24);
		settings.put("GainGeneral", 0.0);
		settings.put("AnalogicGain", 0.0);
		settings.put("NumericGain", 0.0);
		settings.put("ReceptionChannelActive", 0);
		settings.put("TransmissionChannelActive", 0);
		settings.put("FIREnable", false);
		settings.put("FIRCenterFrequency", 5.0);
		settings.put("TestMode", EnumTestMode.CONV_TX_ALL_RX_ALL);
		settings.put("CustomScan", new ArrayList<>());
	}

	public static void main(String[] args) throws InterruptedException
	{
		int port = Integer.parseInt(args[0]);
		ProtocolServer server = new ProtocolServer(new AcquisitionHost());

		// Un client après l'autre, comme l'hôte
		while (server.connect(port, () -> true))
		{
			while (server.isConnected())
			{
				Thread.sleep(100);
			}
		}
		System.err.println("Port " + port + " is taken: the server is not started.");
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized EnumActionErrCode processAction(IAction<?, ?> action)
	{
		String name = action.getClass().getSimpleName().substring("ActionSet".length());

		if (action instanceof ActionStartTest)
		{
			running = true;
			startMillis = System.currentTimeMillis();
		}
		else if (action instanceof ActionBaseSet)
		{
			settings.put(name, ((ActionBaseSet<?>) action).getParameter());
		}
		else if (action instanceof ActionBaseChannelSet)
		{
			ActionBaseChannelSet acs = (ActionBaseChannelSet) action;
			double[] delays = action instanceof ActionSetTransmissionDelay ? transmissionDelays : receptionDelays;
			if (acs.getChannelIndex() == -1)
			{
				Arrays.fill(delays, acs.getParameter());
			}
			else
			{
				delays[acs.getChannelIndex()] = acs.getParameter();
			}
		}
		else if (action instanceof ActionBaseGet)
		{
			((ActionBaseGet<?, Object>) action).setResult(get(action, name));
		}
		else if (action instanceof ActionBaseChannelGet)
		{
			ActionBaseChannelGet<?, Object> acg = (ActionBaseChannelGet<?, Object>) action;
			acg.setResult(getChannel(acg, acg.getChannelIndex()));
		}
		else if (running)
		{
			// Arrêt du test ou déconnexion
			running = false;
			stopMillis = System.currentTimeMillis();
		}
		return EnumActionErrCode.SUCCESS;
	}

	private Object get(IAction<?, ?> action, String name)
	{
		if (action instanceof ActionGetSystemStatus)
		{
			return running;
		}
		if (action instanceof ActionGetCodersValues)
		{
			// Un seul codeur : les tirs depuis START_TEST (ms x kHz)
			long millis = (running ? System.currentTimeMillis() : stopMillis) - startMillis;
			return new Integer[] { (int) (millis * number("PulseRepetitionFrequency")) };
		}
		if (action instanceof ActionGetAllAScanF)
		{
			float[][] curves = new float[CHANNELS][];
			for (int c = 0; c < CHANNELS; c++)
			{
				curves[c] = toFloats(curve(c));
			}
			return curves;
		}
		return settings.get(name);
	}

	private Object getChannel(IAction<?, ?> action, int c)
	{
		if (action instanceof ActionGetAScan)
		{
			return Arrays.stream(curve(c)).boxed().toArray(Double[]::new);
		}
		if (action instanceof ActionGetAScanF)
		{
			return toFloats(curve(c));
		}
		if (action instanceof ActionGetMaxPeak)
		{
			return Arrays.stream(curve(c)).max().orElse(0);
		}
		if (action instanceof ActionGetCurrentGateAmplitude || action instanceof ActionGetCurrentGateTOF)
		{
			double[] curve = curve(c);
			double amplitude = 0;
			double tof = 0;
			for (int k = 0; k < curve.length; k++)
			{
				double t = time(k);
				if (t >= GATE_START && t <= GATE_END && Math.abs(curve[k]) > amplitude)
				{
					amplitude = Math.abs(curve[k]);
					tof = t;
				}
			}
			return action instanceof ActionGetCurrentGateTOF ? tof : amplitude;
		}
		// Retards en émission ou en réception
		double[] delays = action instanceof ActionGetTransmissionDelay ? transmissionDelays : receptionDelays;
		return c == -1 ? Arrays.stream(delays).boxed().toArray(Double[]::new) : delays[c];
	}

	private double number(String name)
	{
		return (Double) settings.get(name);
	}

	/** Temps de l'échantillon k (µs) */
	private double time(int k)
	{
		return number("DigitalizingDelay") + k / number("SamplingFrequency");
	}

	/** A-Scan de la voie c : un écho, nul hors acquisition */
	private double[] curve(int c)
	{
		double echo = ECHO_TIME + transmissionDelays[c] + receptionDelays[c];
		double width = number("PulseWidth") * 1e-3;
		double carrier = (Boolean) settings.get("FIREnable") ? number("FIRCenterFrequency") : 1 / (2 * width);
		double gain = number("GainGeneral") + number("AnalogicGain") + number("NumericGain");
		double amplitude = number("Voltage") * Math.pow(10, gain / 20);

		double[] curve = new double[(int) Math.round(number("DigitalizingLength") * number("SamplingFrequency"))];
		for (int k = 0; running && k < curve.length; k++)
		{
			double t = time(k) - echo;
			curve[k] = amplitude * Math.exp(-t * t / (width * width)) * Math.cos(2 * Math.PI * carrier * t);
		}
		return curve;
	}

	private static float[] toFloats(double[] curve)
	{
		float[] floats = new float[curve.length];
		for (int k = 0; k < curve.length; k++)
		{
			floats[k] = (float) curve[k];
		}
		return floats;
	}
}
