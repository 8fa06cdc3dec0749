package fr.m2m.bart.actions;

/**
 * Courbes A-Scan de toutes les voies, en float.
 */
public class ActionGetAllAScanF extends ActionBaseGet<Void, float[][]>
{
}
