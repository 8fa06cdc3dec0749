package fr.m2m.bart.actions;

/**
 * Retard en réception d'une voie.
 */
public class ActionSetReceptionDelay extends ActionBaseChannelSet
{
	public ActionSetReceptionDelay(int channelIndex, Double value)
	{
		super(channelIndex, value);
	}
}
