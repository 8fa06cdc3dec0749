package fr.m2m.bart.actions;

/**
 * Fréquence de numérisation.
 */
public class ActionGetSamplingFrequency extends ActionBaseGet<Void, Double>
{
}
