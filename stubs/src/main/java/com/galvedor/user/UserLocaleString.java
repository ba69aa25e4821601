// Stand-in for the application platform: a user-facing text; the stand-in keeps the English one.
package com.galvedor.user;

public class UserLocaleString
{
	public final String english;

	public UserLocaleString(String english)
	{
		this.english = english;
	}

	@Override
	public String toString()
	{
		return english;
	}
}
