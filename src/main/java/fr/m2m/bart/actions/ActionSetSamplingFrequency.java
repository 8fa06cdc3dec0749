/*
 * Carries the requested sampling frequency as its parameter, unchecked here.
 */
package fr.m2m.bart.actions;

/**
 * Fréquence de numérisation.
 */
public class ActionSetSamplingFrequency extends ActionBaseSet<Double>
{
	public ActionSetSamplingFrequency(Double value)
	{
		super(value);
	}
}
