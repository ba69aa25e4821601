// Stand-in for the application platform: rules for administrators (a real e-mail address) and the password policy of an account.
package com.galvedor.server.user;

import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.EmailAddressForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class AdministratorAccess
{
	/** The order is the one the sign-in screens switch on. */
	public enum EmailOutcome
	{
		SAVED, INVALID, NOT_NEEDED, FAILED
	}

	public static final String ADMINISTRATORS = "administrators";

	/** A member of the administrators group whose address is no real mailbox (see EmailAddressForm.isRealEmail). */
	public static boolean needsRealEmail(AuthenticatedUser user)
	{
		BasicUserInfo info = user == null ? null : user.getBasicUserInfo();
		return info != null && info.isInGroup(ADMINISTRATORS) && !EmailAddressForm.isRealEmail(info.email);
	}

	/** Saves a real address, not verified yet, for an administrator that needs one. */
	public static EmailOutcome setRealEmail(AuthenticatedUser user, String address)
	{
		if (!needsRealEmail(user))
			return EmailOutcome.NOT_NEEDED;
		if (!EmailAddressForm.isRealEmail(address))
			return EmailOutcome.INVALID;
		try (Connection c = DBUtilities.getPooledConnection())
		{
			BasicUserInfo other = BasicUserInfo.find(c, address);
			if (other != null && other.id != user.getBasicUserInfo().id)
				return EmailOutcome.INVALID;
			BasicUserInfo info = BasicUserInfo.load(c, user.getBasicUserInfo().id);
			info.update(c, "EMAIL", address);
			info.update(c, "EMAIL_VERIFIED", false);
			c.commit();
			UserAuthentication.getInstance().changed(c, info.id);
			return EmailOutcome.SAVED;
		}
		catch (SQLException | RuntimeException e)
		{
			return EmailOutcome.FAILED;
		}
	}

	/** The policy for the account's passwords: settings key signin.passwordMinLength (8 when unset), name, address, history. */
	public static PasswordPolicy passwordPolicyFor(ServerSettings settings, BasicUserInfo user)
	{
		if (user == null)
			return new PasswordPolicy(minLength(settings), null, null, null);
		try (Connection c = DBUtilities.getPooledConnection())
		{
			List<String> history = user.getRecentPasswordHashes(c, BasicUserInfo.HISTORY);
			return new PasswordPolicy(minLength(settings), user.userName, user.email, history);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The password history could not be read: " + e.getMessage(), e);
		}
	}

	static int minLength(PropCnr settings)
	{
		String s = settings == null ? null : settings.getString("signin.passwordMinLength");
		return s == null || s.isBlank() ? 8 : Integer.parseInt(s.trim());
	}
}
