/*
 * Carries the requested test mode, an EnumTestMode constant, as its parameter.
 */
package fr.m2m.bart.actions;

/**
 * Mode du test.
 */
public class ActionSetTestMode extends ActionBaseSet<EnumTestMode>
{
	public ActionSetTestMode(EnumTestMode value)
	{
		super(value);
	}
}
