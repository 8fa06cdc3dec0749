package fr.m2m.bart.actions;

/**
 * Temps de vol dans la porte courante d'une voie.
 */
public class ActionGetCurrentGateTOF extends ActionBaseChannelGet<Void, Double>
{
	public ActionGetCurrentGateTOF(int channelIndex)
	{
		super(channelIndex);
	}
}
