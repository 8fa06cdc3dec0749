package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Action sans paramètre ni résultat.
 */
public abstract class ActionBaseVoid implements IAction<Void, Void>
{
	public Void getParameter()
	{
		return null;
	}
}
