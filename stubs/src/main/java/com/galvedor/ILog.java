// Stand-in for the application platform: the log, written through java.util.logging.
package com.galvedor;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ILog
{
	private ILog()
	{
	}

	private static void log(Level level, Class<?> c, String text, Object extra)
	{
		Logger logger = Logger.getLogger(c.getName());
		if (extra instanceof Throwable t)
			logger.log(level, text, t);
		else
			logger.log(level, extra == null ? text : text + ": " + extra);
	}

	public static void SEVERE(Class<?> c, String text)
	{
		log(Level.SEVERE, c, text, null);
	}

	public static void SEVERE(Class<?> c, String text, Object extra)
	{
		log(Level.SEVERE, c, text, extra);
	}

	public static void WARNING(Class<?> c, String text)
	{
		log(Level.WARNING, c, text, null);
	}

	public static void WARNING(Class<?> c, String text, Throwable t)
	{
		log(Level.WARNING, c, text, t);
	}

	public static void INFO(Class<?> c, String text)
	{
		log(Level.INFO, c, text, null);
	}

	public static void FINE(Class<?> c, String text)
	{
		log(Level.FINE, c, text, null);
	}

	public static void FINE(Class<?> c, String text, Throwable t)
	{
		log(Level.FINE, c, text, t);
	}
}
