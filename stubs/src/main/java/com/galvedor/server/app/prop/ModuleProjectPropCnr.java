// Stand-in for the application platform: one module project of an application, with its settings.
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ModuleProjectPropCnr extends PropCnr
{
	private final ModuleProjectSettings settings = new ModuleProjectSettings(this);

	public ModuleProjectPropCnr(String name)
	{
		super(Atom.get(name));
	}

	public ModuleProjectSettings getSettings()
	{
		return settings;
	}
}
