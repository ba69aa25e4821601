// Stand-in for the application platform: a mail written as the next <n>.eml of its sender's queue directory; nothing is sent on the network.
package com.galvedor.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class Mail
{
	final MimeMessage message;
	private final MailSender sender;

	Mail(MailSender sender)
	{
		this.sender = sender;
		message = new MimeMessage(sender.session);
	}

	public void setSubject(String subject) throws MessagingException
	{
		message.setSubject(subject, "UTF-8");
	}

	public void addDestination(String address) throws MessagingException
	{
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(address, true));
	}

	public void setText(String text) throws MessagingException
	{
		message.setText(text, "UTF-8");
	}

	/** The mail goes into the queue at once. */
	public void send() throws MessagingException
	{
		queue();
	}

	/** Writes the mail as the next numbered .eml file of the sender's queue directory. */
	public void queue() throws MessagingException
	{
		if (sender.isDisposed())
			throw new MessagingException("The mail sender is disposed");
		message.setSentDate(new Date());
		message.saveChanges();
		synchronized (MailSender.class)
		{
			File file = new File(sender.queueDirectory, (maxIndex(sender.queueDirectory) + 1) + ".eml");
			try
			{
				Files.createDirectories(sender.queueDirectory.toPath());
				try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW))
				{
					message.writeTo(out);
				}
			}
			catch (IOException e)
			{
				throw new MessagingException("The mail could not be written to " + file + ": " + e.getMessage(), e);
			}
		}
	}

	/** The largest index of the N.eml files and attachments-N directories, 0 for none. */
	private static long maxIndex(File dir)
	{
		long max = 0;
		String[] names = dir.list();
		for (String name : names == null ? new String[0] : names)
		{
			String base = name.toLowerCase().endsWith(".eml") ? name.substring(0, name.length() - 4)
					: name.startsWith("attachments-") ? name.substring(12) : null;
			try
			{
				if (base != null)
					max = Math.max(max, Long.parseLong(base));
			}
			catch (NumberFormatException e)
			{
				// not a queue entry
			}
		}
		return max;
	}
}
