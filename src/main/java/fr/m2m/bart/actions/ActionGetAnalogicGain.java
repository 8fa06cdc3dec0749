package fr.m2m.bart.actions;

/**
 * Gain analogique (dB).
 */
public class ActionGetAnalogicGain extends ActionBaseGet<Void, Double>
{
}
