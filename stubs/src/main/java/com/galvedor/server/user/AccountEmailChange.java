// Stand-in for the application platform: verification of e-mail addresses by a token mailed in a link.
package com.galvedor.server.user;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;

import java.sql.Connection;
import java.sql.SQLException;

public class AccountEmailChange
{
	/** How long a verification link works. */
	static final long TTL = 48L * 3600_000;

	public static boolean isVerified(BasicUserInfo user)
	{
		return user.email != null && !user.email.isBlank() && user.isEmailVerified();
	}

	/** A new token that verifies the address for the user when confirmed. */
	public static String newVerificationToken(BasicUserInfo user, String address)
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			String token = Store.newToken(c, "verify", user.id, address, TTL);
			c.commit();
			return token;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The verification token could not be stored: " + e.getMessage(), e);
		}
	}

	/**
	 * Uses up the token: the address becomes the account's verified address. False when the token is unknown, used or
	 * expired, or when another account has the address meanwhile.
	 */
	public static boolean confirm(String token)
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			Store.Token t = Store.take(c, "verify", token);
			BasicUserInfo user = t == null ? null : BasicUserInfo.load(c, t.userID());
			BasicUserInfo other = t == null ? null : BasicUserInfo.find(c, t.address());
			c.commit();
			if (user == null || (other != null && other.id != user.id))
				return false;
			user.update(c, "EMAIL", t.address());
			user.update(c, "EMAIL_VERIFIED", true);
			Store.dropTokens(c, "verify", user.id);
			c.commit();
			UserAuthentication.getInstance().changed(c, user.id);
			return true;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The verification failed: " + e.getMessage(), e);
		}
	}
}
