// Stand-in for the application platform: the application a module project defines, with its names per language.
package com.galvedor.server.app.prop;

public class ModuleApp
{
	private final ModuleProjectPropCnr project;

	ModuleApp(ModuleProjectPropCnr project)
	{
		this.project = project;
	}

	/** The project's value "name.&lt;lc&gt;", else "name", else null. */
	public String getName(String lc)
	{
		String name = project.getString("name." + lc);
		return name != null ? name : project.getString("name");
	}
}
