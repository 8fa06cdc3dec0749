package fr.m2m.bart.actions;

/**
 * Temps de délai de numérisation.
 */
public class ActionGetDigitalizingDelay extends ActionBaseGet<Void, Double>
{
}
