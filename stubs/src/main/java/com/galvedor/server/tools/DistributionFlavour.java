// Stand-in for the application platform: the flavour of the running distribution.
package com.galvedor.server.tools;

public enum DistributionFlavour
{
	STANDARD("standard");

	private final String name;

	DistributionFlavour(String name)
	{
		this.name = name;
	}

	/** The stand-in is one distribution, the standard one. */
	public static DistributionFlavour running()
	{
		return STANDARD;
	}

	public static String named(DistributionFlavour flavour)
	{
		return flavour.name;
	}
}
