package fr.m2m.bart.actions;

/**
 * Voie de réception active (index 0-based).
 */
public class ActionSetReceptionChannelActive extends ActionBaseSet<Integer>
{
	public ActionSetReceptionChannelActive(Integer value)
	{
		super(value);
	}
}
