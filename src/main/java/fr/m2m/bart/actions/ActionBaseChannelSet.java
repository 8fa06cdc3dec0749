/*
 * Holds a channel index and a Double value, both fixed at construction, for one per-channel
 * setting request.
 */
package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * Réglage d'une voie (index 0-based, -1 pour toutes les voies).
 */
public abstract class ActionBaseChannelSet implements IAction<Double, Void>
{
	/**
	 * Index -1 means every channel; it is not checked against the channel count here.
	 */
	private final int channelIndex;
	private final Double parameter;

	protected ActionBaseChannelSet(int channelIndex, Double parameter)
	{
		this.channelIndex = channelIndex;
		this.parameter = parameter;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public Double getParameter()
	{
		return parameter;
	}
}
