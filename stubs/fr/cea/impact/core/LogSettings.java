/*
 * Stand-in for the host program's logging helper, which cannot be had here: it only prints the
 * line on the standard error.
 */
package fr.cea.impact.core;

public class LogSettings
{
	public static void printLn(String line)
	{
		System.err.println(line);
	}
}
