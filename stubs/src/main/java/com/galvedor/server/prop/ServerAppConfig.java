// Stand-in for the application platform: one configured application (file, description, aliases, groups, ports, key).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.Arrays;

public class ServerAppConfig extends PropCnr
{
	public ServerAppConfig(Atom id)
	{
		super(id);
	}

	public String getAppID()
	{
		return getPropName();
	}

	public ServerConfigEnvProps getServerConfigEnvironment()
	{
		return getParent() != null && getParent().getParent() instanceof ServerConfigEnvProps env ? env : null;
	}

	public ServerConfigEnvProps getEnvironment()
	{
		return getServerConfigEnvironment();
	}

	/** An entry taken out of the configuration is disposed. */
	public boolean isDisposed()
	{
		ServerConfigEnvProps env = getServerConfigEnvironment();
		return env == null || env.getParent() == null;
	}

	public String getFileName()
	{
		return getString("fileName");
	}

	public String getDescription()
	{
		return getString(Atom.DESCR.getAtomName());
	}

	public String getKeyGoogleMaps()
	{
		return getString("keyGoogleMaps");
	}

	public String getAliasesString()
	{
		return getString("aliases");
	}

	public String getGroupsString()
	{
		return getString("groups");
	}

	public String getPortsString()
	{
		return getString("ports");
	}

	public String[] getAliasNames()
	{
		return split(getAliasesString());
	}

	public String[] getGroupNames()
	{
		return split(getGroupsString());
	}

	public String[] getPortNames()
	{
		return split(getPortsString());
	}

	/** The trimmed, non-empty names of a comma list; none for null. */
	static String[] split(String list)
	{
		return list == null ? new String[0]
				: Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}
}
