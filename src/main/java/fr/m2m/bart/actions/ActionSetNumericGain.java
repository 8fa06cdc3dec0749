/*
 * Carries the requested numeric gain, in dB, as its parameter.
 */
package fr.m2m.bart.actions;

/**
 * Gain numérique (dB).
 */
public class ActionSetNumericGain extends ActionBaseSet<Double>
{
	public ActionSetNumericGain(Double value)
	{
		super(value);
	}
}
