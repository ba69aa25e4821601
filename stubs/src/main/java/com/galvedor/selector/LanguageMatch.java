// Stand-in for the application platform: language names.
package com.galvedor.selector;

import java.util.Locale;

public final class LanguageMatch
{
	private LanguageMatch()
	{
	}

	/** The English name of the language of the code, or null when the code names none. */
	public static String getDescription(String lc)
	{
		if (lc == null || lc.isEmpty())
			return null;
		String name = Locale.forLanguageTag(lc.replace('_', '-')).getDisplayLanguage(Locale.ENGLISH);
		return name.isEmpty() || name.equalsIgnoreCase(lc) ? null : name;
	}
}
