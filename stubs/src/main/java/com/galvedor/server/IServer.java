// Stand-in for the application platform: the server's state and its rule for application IDs.
package com.galvedor.server;

public interface IServer
{
	enum State
	{
		STARTING, STARTED, STOPPING, STOPPED
	}

	/** Why a text is not a valid application ID. */
	enum InvalidAppID
	{
		EMPTY("it is empty"),
		TOO_LONG("it is longer than 64 characters"),
		BAD_START("it must start with a letter"),
		BAD_CHARACTER("it may hold only letters, digits, '-' and '_'");

		public final String englishText;

		InvalidAppID(String englishText)
		{
			this.englishText = englishText;
		}
	}

	State getState();

	/** Null when the ID is valid, else why not. */
	static InvalidAppID validateAppID(String id)
	{
		if (id == null || id.isEmpty())
			return InvalidAppID.EMPTY;
		if (id.length() > 64)
			return InvalidAppID.TOO_LONG;
		if (!Character.isLetter(id.charAt(0)))
			return InvalidAppID.BAD_START;
		for (int i = 1; i < id.length(); i++)
		{
			char c = id.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_')
				return InvalidAppID.BAD_CHARACTER;
		}
		return null;
	}
}
