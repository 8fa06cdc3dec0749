package fr.m2m.bart.actions;

/**
 * Fréquence de répétition des impulsions (en kHz).
 */
public class ActionSetPulseRepetitionFrequency extends ActionBaseSet<Double>
{
	public ActionSetPulseRepetitionFrequency(Double value)
	{
		super(value);
	}
}
