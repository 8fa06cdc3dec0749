package fr.m2m.bart.actions;

/**
 * Déconnexion du client.
 */
public class ActionDisconnect extends ActionBaseVoid
{
}
