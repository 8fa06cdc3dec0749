/*
 * Holds one parameter, set once at construction, for a setting request whose result type is Void.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Réglage d'un paramètre du système.
 */
public abstract class ActionBaseSet<P> implements IAction<P, Void>
{
	private final P parameter;

	protected ActionBaseSet(P parameter)
	{
		this.parameter = parameter;
	}

	public P getParameter()
	{
		return parameter;
	}
}
