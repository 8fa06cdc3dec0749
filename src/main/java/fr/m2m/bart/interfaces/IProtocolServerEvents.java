package fr.m2m.bart.interfaces;

import fr.m2m.bart.actions.EnumActionErrCode;

/**
 * L'abonné aux évènements du serveur : il exécute chaque action reçue.
 */
public interface IProtocolServerEvents
{
	EnumActionErrCode processAction(IAction<?, ?> action);
}
