package fr.m2m.bart.actions;

/**
 * Gain numérique (dB).
 */
public class ActionGetNumericGain extends ActionBaseGet<Void, Double>
{
}
