// Stand-in for the application platform: the applications configured in an environment.
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

public class ServerAppConfigs extends PropCnr
{
	public ServerAppConfigs()
	{
		super(Atom.get("applications"));
	}

	public ServerAppConfig[] getServerAppConfigs()
	{
		List<ServerAppConfig> list = new ArrayList<>();
		for (GProp<?> p : getProps())
			if (p instanceof ServerAppConfig ac)
				list.add(ac);
		return list.toArray(new ServerAppConfig[0]);
	}

	public ServerAppConfig getServerAppConfig(String id)
	{
		return getProp(id, ServerAppConfig.class);
	}
}
