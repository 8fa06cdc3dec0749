package fr.m2m.bart.actions;

/**
 * Durée totale de numérisation.
 */
public class ActionSetDigitalizingLength extends ActionBaseSet<Double>
{
	public ActionSetDigitalizingLength(Double value)
	{
		super(value);
	}
}
