// Stand-in for the application platform: the licence count; no licence key exists, so the validation always answers NOT_REGISTERED.
package com.galvedor.server.user;

import com.galvedor.license.ValidateReply;

public class LicenseCounter
{
	/**
	 * @param maxUsers the users the licence allows, -1 for no limit.
	 * @param ceiling the users above which sign-ins are refused.
	 */
	public record Status(int maxUsers, int ceiling, ValidateReply reply, int users, boolean isOverLimit,
			long graceUntil, boolean refusing, boolean enforcing, long refuseFrom)
	{
	}

	private final ActiveUserSessions sessions;

	LicenseCounter(ActiveUserSessions sessions)
	{
		this.sessions = sessions;
	}

	/** The server is not registered: it is licensed for no user, and every user is over the limit. */
	public Status getStatus()
	{
		int users = sessions.getCurrentUserCount();
		boolean over = users > 0;
		return new Status(0, 0, ValidateReply.NOT_REGISTERED, users, over, 0L, over, false, 0L);
	}
}
