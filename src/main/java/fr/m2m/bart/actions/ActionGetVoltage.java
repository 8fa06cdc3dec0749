package fr.m2m.bart.actions;

/**
 * Tension d'émission.
 */
public class ActionGetVoltage extends ActionBaseGet<Void, Double>
{
}
