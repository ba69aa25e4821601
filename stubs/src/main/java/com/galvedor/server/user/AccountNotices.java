// Stand-in for the application platform: the mails that tell users about changes of their account.
package com.galvedor.server.user;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.user.EmailAddressForm;

import java.time.Instant;

public class AccountNotices
{
	/** Where and when a change was made: the device and application of the client, or null when unknown. */
	public record Context(String deviceName, String appID, long time)
	{
	}

	/** Hands a mail over (Mail::send or Mail::queue). */
	public interface Dispatch
	{
		void dispatch(Mail mail) throws Exception;
	}

	public static Context contextOf(IClientSessionGyro client)
	{
		ClientSessionGyro c = client instanceof ClientSessionGyro cs ? cs : null;
		return new Context(c == null ? null : c.getDeviceName(), c == null ? null : c.getAppSessionGyro().getAppID(),
				System.currentTimeMillis());
	}

	/** Mails the text; returns null when it went out, else why not. */
	static String mail(String to, String subject, String text, MailSender sender, Dispatch dispatch)
	{
		if (to == null || to.isBlank())
			return "there is no address to mail to";
		if (sender == null)
			return "no mail sender is set up";
		try
		{
			Mail m = sender.createMailWithDefaults();
			m.setSubject(subject);
			m.addDestination(to);
			m.setText(text);
			dispatch.dispatch(m);
			return null;
		}
		catch (Exception e)
		{
			return "the mail was refused: " + e.getMessage();
		}
	}

	/** Tells the owner of the account, at the address given, of a change an administrator made; returns a line saying so. */
	static String notify(BasicUserInfo user, String address, String what, MailSender sender, Dispatch dispatch, Context ctx)
	{
		String text = "Hello " + user.userName + ",\n\n" + what + "\n\nThe change was made by an administrator at "
				+ Instant.ofEpochMilli(ctx == null ? System.currentTimeMillis() : ctx.time())
				+ (ctx != null && ctx.deviceName() != null ? " from " + ctx.deviceName() : "")
				+ ".\nIf you did not expect it, contact your administrator.\n";
		String why = mail(address, "Your account " + user.userName + " was changed", text, sender, dispatch);
		return why == null ? "A notice was mailed to " + EmailAddressForm.masked(address) + "."
				: "No notice was mailed: " + why + ".";
	}
}
