// Stand-in for the application platform: what a client session knows of where it was opened.
package com.galvedor;

import com.galvedor.gyro.IClientSessionGyro;

public class SessionInfo
{
	private final String externalBaseURL;
	private final String domain;
	private final String languageCode;

	public SessionInfo(String externalBaseURL, String domain, String languageCode)
	{
		this.externalBaseURL = externalBaseURL;
		this.domain = domain;
		this.languageCode = languageCode;
	}

	/** The session info of the client session of the current command, or null. */
	public static SessionInfo getSessionInfo()
	{
		IClientSessionGyro c = IClientSessionGyro.getSessionInstance();
		return c == null ? null : c.getClientSessionInfo();
	}

	public String getExternalBaseURL()
	{
		return externalBaseURL;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}
}
