// Stand-in for the application platform: small helpers.
package com.galvedor;

public final class Utilities
{
	private Utilities()
	{
	}

	/** A byte count in English, e.g. "1.5 MB". */
	public static String getEnglishSize(long bytes)
	{
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " bytes" : String.format("%.1f %s", size, units[unit]);
	}

	public static void fullGC()
	{
		System.gc();
		System.runFinalization();
	}
}
