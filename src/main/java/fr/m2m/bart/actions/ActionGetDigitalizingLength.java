package fr.m2m.bart.actions;

/**
 * Durée totale de numérisation.
 */
public class ActionGetDigitalizingLength extends ActionBaseGet<Void, Double>
{
}
