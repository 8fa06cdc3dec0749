/*
 * Carries the requested pulse width as its parameter, unchecked here.
 */
package fr.m2m.bart.actions;

/**
 * Largeur d'impulsion.
 */
public class ActionSetPulseWidth extends ActionBaseSet<Double>
{
	public ActionSetPulseWidth(Double value)
	{
		super(value);
	}
}
