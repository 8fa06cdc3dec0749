package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Lecture d'une valeur du système : l'hôte y dépose le résultat.
 */
public abstract class ActionBaseGet<P, R> implements IAction<P, R>
{
	private R result;

	public R getResult()
	{
		return result;
	}

	public void setResult(R result)
	{
		this.result = result;
	}
}
