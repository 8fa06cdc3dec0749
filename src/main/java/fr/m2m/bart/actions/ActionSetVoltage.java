/*
 * Carries the requested transmission voltage as its parameter, unchecked here.
 */
package fr.m2m.bart.actions;

/**
 * Tension d'émission.
 */
public class ActionSetVoltage extends ActionBaseSet<Double>
{
	public ActionSetVoltage(Double value)
	{
		super(value);
	}
}
