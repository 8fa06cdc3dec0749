package fr.m2m.bart.actions;

/**
 * Etat du système : vrai pendant l'acquisition.
 */
public class ActionGetSystemStatus extends ActionBaseGet<Void, Boolean>
{
}
