// Stand-in for the application platform: changes an administrator makes to another account, each told to its owner by mail.
package com.galvedor.server.user;

import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

public class AdminAccountChanges
{
	public record Outcome(boolean isDone, String refusal, String notice)
	{
	}

	/** What a reset or sign-out did. */
	public record Done(boolean secondFactor, int recoveryCodes, int passkeys, int devices, int sessions)
	{
	}

	public record DevicesOutcome(boolean isDone, String refusal, String notice, Done done)
	{
	}

	/** Ends the open sessions of the user; returns how many. */
	public interface ISessionEnder
	{
		int end(BasicUserInfo user, String why);
	}

	public static boolean isOwnAccount(IAuthenticatedUser admin, BasicUserInfo user)
	{
		return admin instanceof AuthenticatedUser a && a.getBasicUserInfo() != null && user != null
				&& a.getBasicUserInfo().id == user.id;
	}

	/** Why the administrator may not change the account, or null. */
	private static String refusal(IAuthenticatedUser admin, BasicUserInfo user)
	{
		if (!(admin instanceof AuthenticatedUser a) || a.getBasicUserInfo() == null)
			return "you are not signed in";
		if (user == null)
			return "no user is selected";
		if (isOwnAccount(admin, user))
			return "your own account is changed in Sign-in & security";
		return null;
	}

	/** Sets the address, not verified, and mails the verification link (url gives it for an address) to it. */
	public static Outcome setEmail(IAuthenticatedUser admin, BasicUserInfo user, String email, MailSender sender,
			AccountNotices.Dispatch dispatch, Function<String, String> url, AccountNotices.Context ctx)
	{
		String no = refusal(admin, user);
		if (no == null && !EmailAddressForm.isWellFormed(email))
			no = "\"" + email + "\" is not a valid email address";
		String old = user == null ? null : user.email;
		try (Connection c = DBUtilities.getPooledConnection())
		{
			BasicUserInfo other = no == null ? BasicUserInfo.find(c, email) : null;
			if (other != null && other.id != user.id)
				no = "another account has that address";
			if (no != null)
				return new Outcome(false, no, null);
			BasicUserInfo info = BasicUserInfo.load(c, user.id);
			info.update(c, "EMAIL", email);
			info.update(c, "EMAIL_VERIFIED", false);
			Store.dropTokens(c, "verify", user.id);
			c.commit();
			UserAuthentication.getInstance().changed(c, user.id);
		}
		catch (SQLException e)
		{
			return new Outcome(false, "the users database failed: " + e.getMessage(), null);
		}
		String link = url.apply(email);
		String why = link == null ? "there is no link to this server" : AccountNotices.mail(email, "Confirm your email address",
				"Hello " + user.userName + ",\n\nAn administrator set this address for your account " + user.userName
						+ ". Open this link to confirm that it is yours:\n\n" + link + "\n", sender, dispatch);
		String notice = why == null ? "The verification link was mailed to it." : "No verification link was mailed: " + why + ".";
		if (EmailAddressForm.isRealEmail(old) && !old.equalsIgnoreCase(email))
			notice += " " + AccountNotices.notify(user, old, "The email address of your account was changed to " + email + ".", sender,
					dispatch, ctx);
		return new Outcome(true, null, notice);
	}

	public static Outcome setPassword(IAuthenticatedUser admin, BasicUserInfo user, String password, boolean mustChange,
			PasswordPolicy policy, MailSender sender, AccountNotices.Dispatch dispatch, AccountNotices.Context ctx)
	{
		String no = refusal(admin, user);
		PasswordPolicyResult r = no == null ? policy.check(null, password) : null;
		if (r != null && r.returnCode != PasswordPolicyResult.ReturnCode.VALID)
			no = r.getLocalizedText(null, null);
		if (no != null)
			return new Outcome(false, no, null);
		try (Connection c = DBUtilities.getPooledConnection())
		{
			BasicUserInfo.load(c, user.id).setPassword(c, UserAuthentication.hash(password), mustChange);
			c.commit();
			UserAuthentication.getInstance().changed(c, user.id);
		}
		catch (SQLException e)
		{
			return new Outcome(false, "the users database failed: " + e.getMessage(), null);
		}
		return new Outcome(true, null, AccountNotices.notify(user, user.email, "The password of your account was changed.", sender,
				dispatch, ctx));
	}

	/** Deletes the authenticator app, recovery codes and passkeys, and signs the account out everywhere. */
	public static DevicesOutcome resetSignInMethods(IAuthenticatedUser admin, BasicUserInfo user, ISessionEnder ender,
			MailSender sender, AccountNotices.Dispatch dispatch, AccountNotices.Context ctx)
	{
		return devices(admin, user, true, ender, sender, dispatch, ctx);
	}

	/** Signs the account out of every device (also those kept signed in or trusted for the second step). */
	public static DevicesOutcome signOutEverywhere(IAuthenticatedUser admin, BasicUserInfo user, ISessionEnder ender,
			MailSender sender, AccountNotices.Dispatch dispatch, AccountNotices.Context ctx)
	{
		return devices(admin, user, false, ender, sender, dispatch, ctx);
	}

	private static DevicesOutcome devices(IAuthenticatedUser admin, BasicUserInfo user, boolean methods, ISessionEnder ender,
			MailSender sender, AccountNotices.Dispatch dispatch, AccountNotices.Context ctx)
	{
		String no = refusal(admin, user);
		if (no != null)
			return new DevicesOutcome(false, no, null, null);
		boolean totp = false;
		int codes = 0, keys = 0, devices;
		try (Connection c = DBUtilities.getPooledConnection())
		{
			BasicUserInfo info = BasicUserInfo.load(c, user.id);
			if (methods)
			{
				totp = info.getTotpSecret() != null;
				codes = Store.dropRecoveryCodes(c, user.id);
				keys = Store.removePasskeys(c, user.id, null);
				info.update(c, "TOTP_SECRET", null);
				info.update(c, "TOTP_LABEL", null);
				info.update(c, "PASSKEY_FACTOR", false);
				info.update(c, "FIRST_FACTOR", null);
			}
			devices = Store.endDevices(c, user.id, null, null);
			c.commit();
			UserAuthentication.getInstance().changed(c, user.id);
		}
		catch (SQLException e)
		{
			return new DevicesOutcome(false, "the users database failed: " + e.getMessage(), null, null);
		}
		int sessions = ender.end(user, methods ? "the sign-in methods were reset" : "an administrator signed the account out");
		String notice = AccountNotices.notify(user, user.email, methods
				? "Your account was signed out of every device, and its passkeys, authenticator app and recovery codes were deleted."
				: "Your account was signed out of every device.", sender, dispatch, ctx);
		return new DevicesOutcome(true, null, notice, new Done(totp, codes, keys, devices, sessions));
	}
}
