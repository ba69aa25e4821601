// Stand-in for the application platform: the CSS custom property of a named skin colour.
package com.galvedor.prop;

public final class ColorSlug
{
	private ColorSlug()
	{
	}

	/** E.g. "ErrorText" gives "--color-error-text". */
	public static String property(String name)
	{
		return "--color" + name.replaceAll("([A-Z])", "-$1").toLowerCase();
	}
}
