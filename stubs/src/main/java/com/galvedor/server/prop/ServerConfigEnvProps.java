// Stand-in for the application platform: a server configuration environment and its applications.
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ServerConfigEnvProps extends PropCnr
{
	public ServerConfigEnvProps(Atom name)
	{
		super(name);
		addProp2(new ServerAppConfigs());
	}

	public ServerAppConfigs getServerAppConfigs()
	{
		return getProp("applications", ServerAppConfigs.class);
	}

	/** Null when the key is empty or has the form of a Google Maps API key, else why not. */
	public static String checkKeyGoogleMaps(String key)
	{
		if (key == null || key.isEmpty() || key.matches("AIza[0-9A-Za-z_-]{35}"))
			return null;
		return "The Google Maps key is not an API key: it has 39 letters, digits, '-' or '_', and starts with \"AIza\"";
	}
}
