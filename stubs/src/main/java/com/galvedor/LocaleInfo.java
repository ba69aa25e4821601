// Stand-in for the application platform: a language code and its java.util.Locale.
package com.galvedor;

import java.util.Locale;

public class LocaleInfo
{
	private final Locale locale;

	private LocaleInfo(Locale locale)
	{
		this.locale = locale;
	}

	public static LocaleInfo getLocaleInfo(String lc)
	{
		return new LocaleInfo(lc == null || lc.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(lc.replace('_', '-')));
	}

	public Locale getLocale()
	{
		return locale;
	}

	/** The language code, e.g. "en". */
	public String getLanguageCode()
	{
		return locale.getLanguage();
	}
}
