package fr.m2m.bart.actions;

/**
 * Retard en réception : Double d'une voie, ou Double[] de toutes les voies (index -1).
 */
public class ActionGetReceptionDelay extends ActionBaseChannelGet<Void, Object>
{
	public ActionGetReceptionDelay(int channelIndex)
	{
		super(channelIndex);
	}
}
