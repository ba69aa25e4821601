// Stand-in for the application platform: the module folders a reference can name.
package com.galvedor;

public enum BaseModules
{
	TEXT("text"), IMAGE("images"), VS("vs"), PANEL("panel");

	private final String directory;

	BaseModules(String directory)
	{
		this.directory = directory;
	}

	public String getModuleDirectory()
	{
		return directory;
	}
}
