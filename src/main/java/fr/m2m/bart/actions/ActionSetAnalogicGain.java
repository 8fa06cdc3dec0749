/*
 * Carries the requested analogic gain, in dB, as its parameter.
 */
package fr.m2m.bart.actions;

/**
 * Gain analogique (dB).
 */
public class ActionSetAnalogicGain extends ActionBaseSet<Double>
{
	public ActionSetAnalogicGain(Double value)
	{
		super(value);
	}
}
