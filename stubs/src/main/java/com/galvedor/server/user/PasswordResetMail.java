// Stand-in for the application platform: resets a password to a random one and mails it to the account.
package com.galvedor.server.user;

import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;

import java.sql.Connection;

public class PasswordResetMail
{
	/** Writes the new password of the account. */
	public interface PasswordWriter
	{
		void write(String newPassword) throws Exception;
	}

	/**
	 * Writes a random password through the writer, mails it and commits; nothing is kept when the mail does not go
	 * out. Returns null when done, else why not.
	 */
	public static String resetAndMail(Connection c, String userName, String email, MailSender sender, PasswordWriter writer,
			AccountNotices.Dispatch dispatch) throws Exception
	{
		if (email == null || email.isBlank())
			return "User " + userName + " has no email address; the password was not reset.";
		if (sender == null)
			return "No mail sender is set up; the password of " + userName + " was not reset.";
		String pw = BasicUserInfo.randomPassword();
		writer.write(pw);
		String why = AccountNotices.mail(email, "Your new password", "Hello " + userName + ",\n\nThe password of your account "
				+ userName + " was reset by an administrator. The new password is:\n\n" + pw
				+ "\n\nYou must change it when you sign in next.\n", sender, dispatch);
		if (why != null)
		{
			c.rollback();
			return "The password of " + userName + " was not reset: " + why + ".";
		}
		c.commit();
		return null;
	}
}
