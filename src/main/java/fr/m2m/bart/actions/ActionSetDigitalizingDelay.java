package fr.m2m.bart.actions;

/**
 * Temps de délai de numérisation.
 */
public class ActionSetDigitalizingDelay extends ActionBaseSet<Double>
{
	public ActionSetDigitalizingDelay(Double value)
	{
		super(value);
	}
}
