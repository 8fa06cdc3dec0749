package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Lecture d'une voie (index 0-based, -1 pour toutes les voies) : l'hôte y dépose le résultat.
 */
public abstract class ActionBaseChannelGet<P, R> implements IAction<P, R>
{
	private final int channelIndex;
	private R result;

	protected ActionBaseChannelGet(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public R getResult()
	{
		return result;
	}

	public void setResult(R result)
	{
		this.result = result;
	}
}
