package fr.m2m.bart.actions;

/**
 * Voie de réception active (index 0-based).
 */
public class ActionGetReceptionChannelActive extends ActionBaseGet<Void, Integer>
{
}
