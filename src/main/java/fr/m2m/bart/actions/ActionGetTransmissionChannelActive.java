package fr.m2m.bart.actions;

/**
 * Voie d'émission active (index 0-based).
 */
public class ActionGetTransmissionChannelActive extends ActionBaseGet<Void, Integer>
{
}
