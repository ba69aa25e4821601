// Stand-in for the application platform: who is signed in on an app session.
package com.galvedor.user;

public class SessionUserIdentifier
{
	private final String userID;

	public SessionUserIdentifier(String userID)
	{
		this.userID = userID;
	}

	public String getUserID()
	{
		return userID;
	}
}
