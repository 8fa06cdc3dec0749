package fr.m2m.bart.actions;

/**
 * Activation du filtre numérique (FIR).
 */
public class ActionSetFIREnable extends ActionBaseSet<Boolean>
{
	public ActionSetFIREnable(Boolean value)
	{
		super(value);
	}
}
