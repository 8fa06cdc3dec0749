/*
 * Carries the requested general gain, in dB, as its parameter.
 */
package fr.m2m.bart.actions;

/**
 * Gain général (dB).
 */
public class ActionSetGainGeneral extends ActionBaseSet<Double>
{
	public ActionSetGainGeneral(Double value)
	{
		super(value);
	}
}
