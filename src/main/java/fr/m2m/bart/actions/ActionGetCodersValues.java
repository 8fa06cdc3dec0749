package fr.m2m.bart.actions;

/**
 * Valeurs des codeurs, une par codeur.
 */
public class ActionGetCodersValues extends ActionBaseGet<Void, Integer[]>
{
}
