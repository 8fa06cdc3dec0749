package fr.m2m.bart.actions;

/**
 * Fréquence centrale du filtre numérique (FIR).
 */
public class ActionSetFIRCenterFrequency extends ActionBaseSet<Double>
{
	public ActionSetFIRCenterFrequency(Double value)
	{
		super(value);
	}
}
