// Stand-in for the application platform: the web engine advisor; the stand-in loads no support table.
package com.galvedor.server.webengine;

public class WebEngineAdvisor
{
	private static WebEngineSupportTable table;

	/** The loaded support table, or null when none is loaded. */
	public static WebEngineSupportTable getTable()
	{
		return table;
	}
}
