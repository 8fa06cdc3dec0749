package fr.m2m.bart.actions;

/**
 * Amplitude dans la porte courante d'une voie.
 */
public class ActionGetCurrentGateAmplitude extends ActionBaseChannelGet<Void, Double>
{
	public ActionGetCurrentGateAmplitude(int channelIndex)
	{
		super(channelIndex);
	}
}
