// Stand-in for the application platform: counts of the live app sessions, their client sessions and their users.
package com.galvedor.server.user;

import com.galvedor.server.gyro.AppSessionGyro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The platform tells it of every app session that starts and ends. */
public class ActiveUserSessions
{
	static final ActiveUserSessions INSTANCE = new ActiveUserSessions();

	private final List<AppSessionGyro> sessions = new ArrayList<>();
	private final LicenseCounter licenseCounter = new LicenseCounter(this);
	private int peakAppSessions, peakUsers, peakSessions;

	public static ActiveUserSessions getInstance()
	{
		return INSTANCE;
	}

	public static void sessionStarted(AppSessionGyro session)
	{
		synchronized (INSTANCE)
		{
			INSTANCE.sessions.add(session);
			INSTANCE.peaks();
		}
	}

	/** The live sessions; disposed ones are dropped. */
	private List<AppSessionGyro> live()
	{
		sessions.removeIf(AppSessionGyro::isDisposed);
		return sessions;
	}

	private void peaks()
	{
		peakAppSessions = Math.max(peakAppSessions, getCurrentAppSessionCount());
		peakUsers = Math.max(peakUsers, getCurrentUserCount());
		peakSessions = Math.max(peakSessions, getCurrentSessionCount());
	}

	public synchronized int getCurrentAppSessionCount()
	{
		return live().size();
	}

	/** The client sessions of all live app sessions. */
	public synchronized int getCurrentSessionCount()
	{
		int n = 0;
		for (AppSessionGyro s : live())
			n += s.getClientSessionGyros().length;
		return n;
	}

	/** The distinct users signed in to the live app sessions. */
	public synchronized int getCurrentUserCount()
	{
		Set<String> users = new HashSet<>();
		for (AppSessionGyro s : live())
			if (s.getAuthenticatedUser() != null)
				users.add(s.getAuthenticatedUser().userName);
		return users.size();
	}

	public synchronized int getPeakAppSessionCount()
	{
		peaks();
		return peakAppSessions;
	}

	public synchronized int getPeakUserCount()
	{
		peaks();
		return peakUsers;
	}

	public synchronized int getPeakSessionCount()
	{
		peaks();
		return peakSessions;
	}

	public LicenseCounter getLicenseCounter()
	{
		return licenseCounter;
	}
}
