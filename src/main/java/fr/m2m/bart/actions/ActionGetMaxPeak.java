package fr.m2m.bart.actions;

/**
 * Pic maximal de la courbe d'une voie.
 */
public class ActionGetMaxPeak extends ActionBaseChannelGet<Void, Double>
{
	public ActionGetMaxPeak(int channelIndex)
	{
		super(channelIndex);
	}
}
