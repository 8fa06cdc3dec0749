package fr.m2m.bart.interfaces;

/**
 * Serveur du protocole client/serveur, piloté par le programme hôte.
 */
public interface IBartProtocolServer
{
	/** Décide si le client accepté est gardé */
	interface IConnectionFinalizer
	{
		boolean run();
	}

	boolean connect(int port, IConnectionFinalizer cf);

	boolean isConnected();

	void disconnect();
}
