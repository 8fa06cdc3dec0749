package fr.m2m.bart.actions;

/**
 * Gain général (dB).
 */
public class ActionGetGainGeneral extends ActionBaseGet<Void, Double>
{
}
