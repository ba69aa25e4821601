// Stand-in for the application platform: a user as the sign-in service hands it out (one object per account while it lives).
package com.galvedor.server.user;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.user.IAuthenticatedUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthenticatedUser implements IAuthenticatedUser
{
	public final String userName;
	private volatile BasicUserInfo info;
	private volatile boolean removed;
	private final List<Runnable> infoListeners = new CopyOnWriteArrayList<>();

	AuthenticatedUser(BasicUserInfo info)
	{
		this.userName = info.userName;
		this.info = info;
	}

	/** The account as read last; null once the account is removed. */
	public BasicUserInfo getBasicUserInfo()
	{
		return removed ? null : info;
	}

	/** Whether the account no longer exists. */
	public boolean isUndefined()
	{
		return removed;
	}

	/** The listener runs each time the account changes. */
	public void addInfoListener(Runnable listener)
	{
		infoListeners.add(listener);
	}

	public void removeInfoListener(Runnable listener)
	{
		infoListeners.remove(listener);
	}

	/** Takes the account as read again. */
	void take(BasicUserInfo fresh)
	{
		info = fresh;
	}

	/** Takes the account as changed and tells the listeners. */
	void changed(BasicUserInfo fresh)
	{
		info = fresh;
		for (Runnable r : infoListeners)
			r.run();
	}

	/** Deletes the account, signs it out everywhere and commits. */
	public void removeAccount(Connection c) throws SQLException
	{
		info.delete(c);
		c.commit();
		removed = true;
		UserSessionEnder.endAll(info.id, userName, "the account was deleted");
		UserAuthentication.getInstance().forget(info.id);
	}
}
