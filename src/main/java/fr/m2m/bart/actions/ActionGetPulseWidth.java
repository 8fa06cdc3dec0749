package fr.m2m.bart.actions;

/**
 * Largeur d'impulsion.
 */
public class ActionGetPulseWidth extends ActionBaseGet<Void, Double>
{
}
