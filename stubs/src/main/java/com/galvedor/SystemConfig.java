// Stand-in for the application platform: the platform version.
package com.galvedor;

public final class SystemConfig
{
	public static final String VERSION = "1.0-SNAPSHOT";

	private SystemConfig()
	{
	}
}
