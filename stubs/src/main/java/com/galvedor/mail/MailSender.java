// Stand-in for the application platform: a mail sender that writes its mail into its queue directory; nothing is sent on the network.
package com.galvedor.mail;

import com.galvedor.prop.MailProps;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class MailSender
{
	final Session session;
	final File queueDirectory;
	private final InternetAddress sender;
	private final InternetAddress[] replyTo;
	private final InternetAddress[] bccs;
	private volatile boolean disposed;

	/** The sender of the settings; its queue directory is created with the first mail. */
	public MailSender(MailProps props, File queueDirectory) throws AddressException, IOException
	{
		if (queueDirectory == null)
			throw new IOException("A queue directory is required: the sender cannot be built without one");
		this.queueDirectory = queueDirectory;
		Properties p = new Properties();
		if (props.getString("host") != null)
			p.setProperty("mail.smtp.host", props.getString("host"));
		p.setProperty("mail.smtp.port", Integer.toString(props.getInt("port", 25)));
		p.setProperty("mail.smtp.starttls.enable", Boolean.toString(props.getBool("STARTTLS")));
		session = Session.getInstance(p);
		String from = props.getString("defaultSender");
		sender = from == null ? null : new InternetAddress(from, true);
		replyTo = parse(props.getString("defaultReplyTo"));
		bccs = parse(props.getString("defaultBCCs"));
	}

	private static InternetAddress[] parse(String list) throws AddressException
	{
		return list == null ? new InternetAddress[0] : InternetAddress.parse(list, true);
	}

	/** A new mail from the sender's address, with its reply-to and BCC addresses. */
	public Mail createMailWithDefaults() throws MessagingException
	{
		Mail mail = new Mail(this);
		if (sender != null)
			mail.message.setFrom(sender);
		if (replyTo.length > 0)
			mail.message.setReplyTo(replyTo);
		for (InternetAddress bcc : bccs)
			mail.message.addRecipient(jakarta.mail.Message.RecipientType.BCC, bcc);
		return mail;
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	public void dispose()
	{
		disposed = true;
	}
}
