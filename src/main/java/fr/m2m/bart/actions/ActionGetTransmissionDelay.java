package fr.m2m.bart.actions;

/**
 * Retard en émission : Double d'une voie, ou Double[] de toutes les voies (index -1).
 */
public class ActionGetTransmissionDelay extends ActionBaseChannelGet<Void, Object>
{
	public ActionGetTransmissionDelay(int channelIndex)
	{
		super(channelIndex);
	}
}
