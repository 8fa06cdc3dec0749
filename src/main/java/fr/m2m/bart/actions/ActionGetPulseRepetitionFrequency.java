package fr.m2m.bart.actions;

/**
 * Fréquence de répétition des impulsions (en kHz).
 */
public class ActionGetPulseRepetitionFrequency extends ActionBaseGet<Void, Double>
{
}
