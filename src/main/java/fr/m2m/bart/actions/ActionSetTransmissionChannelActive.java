package fr.m2m.bart.actions;

/**
 * Voie d'émission active (index 0-based).
 */
public class ActionSetTransmissionChannelActive extends ActionBaseSet<Integer>
{
	public ActionSetTransmissionChannelActive(Integer value)
	{
		super(value);
	}
}
