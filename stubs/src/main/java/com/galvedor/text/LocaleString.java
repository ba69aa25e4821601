// Stand-in for the application platform: the platform's own short texts (English only).
package com.galvedor.text;

import com.galvedor.SessionInfo;

public enum LocaleString
{
	Action_Yes("Yes"), Action_No("No");

	private final String english;

	LocaleString(String english)
	{
		this.english = english;
	}

	public KString asKString(SessionInfo session)
	{
		return KString.newPlainKString(english);
	}
}
