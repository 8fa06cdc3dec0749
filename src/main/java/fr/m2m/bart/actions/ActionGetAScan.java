package fr.m2m.bart.actions;

/**
 * Courbe A-Scan d'une voie.
 */
public class ActionGetAScan extends ActionBaseChannelGet<Void, Double[]>
{
	public ActionGetAScan(int channelIndex)
	{
		super(channelIndex);
	}
}
