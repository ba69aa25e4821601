// Stand-in for the application platform: the server's properties, which hold its settings.
package com.galvedor.server;

import com.galvedor.server.prop.ServerSettings;

public class ServerProperties
{
	private final ServerSettings settings;

	ServerProperties(ServerSettings settings)
	{
		this.settings = settings;
	}

	public ServerSettings getServerSettings()
	{
		return settings;
	}
}
