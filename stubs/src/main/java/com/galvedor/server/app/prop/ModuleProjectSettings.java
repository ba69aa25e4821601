// Stand-in for the application platform: the settings of a module project.
package com.galvedor.server.app.prop;

public class ModuleProjectSettings
{
	private final ModuleApp app;

	ModuleProjectSettings(ModuleProjectPropCnr project)
	{
		app = new ModuleApp(project);
	}

	public ModuleApp getModuleApp()
	{
		return app;
	}
}
