package fr.m2m.bart.actions;

/**
 * Retard en émission d'une voie.
 */
public class ActionSetTransmissionDelay extends ActionBaseChannelSet
{
	public ActionSetTransmissionDelay(int channelIndex, Double value)
	{
		super(channelIndex, value);
	}
}
