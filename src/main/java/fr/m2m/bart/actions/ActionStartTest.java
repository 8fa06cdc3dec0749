package fr.m2m.bart.actions;

/**
 * Lancement du test.
 */
public class ActionStartTest extends ActionBaseVoid
{
}
