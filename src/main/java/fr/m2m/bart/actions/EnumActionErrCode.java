/*
 * Lists the statuses an action can end with, each pairing a code number with a short text;
 * failures appear in replies as, for example, "KO 3 Bad data format".
 */
package fr.m2m.bart.actions;

/**
 * Statut d'une action, écrit dans l'en-tête de la réponse.
 */
public enum EnumActionErrCode
{
	SUCCESS(0, "Success"),
	BAD_REQUEST(1, "Bad request"),
	UNSUPPORTED(2, "Unsupported"),
	BAD_DATA_FORMAT(3, "Bad data format");

	private final int errCode;
	private final String description;

	EnumActionErrCode(int errCode, String description)
	{
		this.errCode = errCode;
		this.description = description;
	}

	public int getErrCode()
	{
		return errCode;
	}

	public String getDescription()
	{
		return description;
	}
}
