// Stand-in for the application platform: ends the open sessions of a user.
package com.galvedor.server.user;

public class UserSessionEnder
{
	/** Signs the user out of every app session where it is signed in; returns how many. */
	public static int endAll(long id, String userName, String why)
	{
		return UserAuthenticationUI.endSessions(id, null, null, why);
	}
}
