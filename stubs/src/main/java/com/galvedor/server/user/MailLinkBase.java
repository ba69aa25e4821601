// Stand-in for the application platform: the base of links mailed to users, from the client's external base URL.
package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;

public class MailLinkBase
{
	/** "<external base URL>/app/<app id>/", or null when the client has no external base URL. */
	public static String of(IClientSessionGyro client)
	{
		SessionInfo info = client == null ? null : client.getClientSessionInfo();
		String base = info == null ? null : info.getExternalBaseURL();
		if (base == null)
			return null;
		return client instanceof ClientSessionGyro c ? base + "/app/" + c.getAppSessionGyro().getAppID() + "/" : base + "/";
	}
}
