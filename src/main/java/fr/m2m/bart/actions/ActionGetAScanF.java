package fr.m2m.bart.actions;

/**
 * Courbe A-Scan d'une voie, en float.
 */
public class ActionGetAScanF extends ActionBaseChannelGet<Void, float[]>
{
	public ActionGetAScanF(int channelIndex)
	{
		super(channelIndex);
	}
}
