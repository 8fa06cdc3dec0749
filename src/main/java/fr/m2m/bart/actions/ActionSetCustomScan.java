package fr.m2m.bart.actions;

import java.util.List;
import java.util.Set;

/**
 * Scan personnalisé : pour chaque tir, les voies de réception puis d'émission (0-based).
 */
public class ActionSetCustomScan extends ActionBaseSet<List<List<Set<Integer>>>>
{
	public ActionSetCustomScan(List<List<Set<Integer>>> value)
	{
		super(value);
	}
}
