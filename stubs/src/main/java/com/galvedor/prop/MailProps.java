// Stand-in for the application platform: the settings of one mail sender (host, port, addresses, queue directory, default flag).
package com.galvedor.prop;

import com.galvedor.mail.MailSender;

import jakarta.mail.internet.AddressException;

import java.io.File;
import java.io.IOException;

public class MailProps extends PropCnr
{
	private MailSender instance;

	/** A new sender is the default one until it is told otherwise. */
	public MailProps(Atom name)
	{
		super(name);
		setBool("default", true);
	}

	/** The first sender flagged as the default, or null. */
	public static MailProps findDefaultSender(MailProps[] senders)
	{
		for (MailProps mp : senders)
			if (mp.getBool("default"))
				return mp;
		return null;
	}

	public void setDefaultSender(boolean isDefault)
	{
		setBool("default", isDefault);
	}

	/** The sender's port is also a prop of its own (IntProp), as the forms read it. */
	@Override
	public <C> C getProp(String name, Class<C> type)
	{
		C p = super.getProp(name, type);
		return p == null && type == IntProp.class && getValue(name) instanceof Integer i
				? type.cast(new IntProp(Atom.get(name), i)) : p;
	}

	/** Renames the sender unless another sender has the name. */
	@Override
	public void renameProp(Atom name) throws PropException
	{
		MailProps other = getParent() == null ? null : getParent().getProp(name.getAtomName(), MailProps.class);
		if (other != null && other != this)
			throw new PropException("'" + name + "' is already a mail sender");
		renameProp2(name);
	}

	/** The queue directory resolved against the current directory, or null when none is set. */
	public File getMailQueueDirectory(File cwd)
	{
		String dir = getString("directory");
		return dir == null || dir.isBlank() ? null : cwd.toPath().resolve(dir.trim()).toFile();
	}

	/** The sender built from these settings, or null when it is not built yet. */
	public synchronized MailSender getMailSender()
	{
		return instance;
	}

	/** The sender built from these settings, built now when needed. */
	public synchronized MailSender getMailSender(File cwd) throws AddressException, IOException
	{
		if (instance == null)
			instance = new MailSender(this, getMailQueueDirectory(cwd));
		return instance;
	}

	/** The built sender is disposed; the next use builds it from the settings again. */
	public synchronized void resetInstance()
	{
		if (instance != null)
			instance.dispose();
		instance = null;
	}
}
