package fr.m2m.bart.actions;

/**
 * Arrêt du test.
 */
public class ActionStopTest extends ActionBaseVoid
{
}
