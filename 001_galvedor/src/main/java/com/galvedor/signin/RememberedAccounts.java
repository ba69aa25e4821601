package com.galvedor.signin;

import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IClientSessionGyro;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The accounts remembered on this device for the chooser, newest first, and
 * two small choices of the device: the answer to "Stay signed in?" and the
 * "Not now" of the passkey offer. All of them are kept in device parameters.
 */
public class RememberedAccounts
{

	/** The parameter that carries the remembered accounts. */
	static final String ACCOUNTS_PARAMETER = "signin-accounts";

	/** The parameter that carries the answer to staying signed in. */
	static final String STAY_PARAMETER = "signin-stay";

	/** The parameter that carries the time of the passkey offer's "Not now". */
	static final String OFFER_PARAMETER = "signin-offer";

	/** How many accounts are kept: the chooser has five rows. */
	static final int MAXIMUM_ACCOUNTS = 5;

	/** How long a "Not now" of the passkey offer holds: 30 days. */
	static final long OFFER_SNOOZE_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * A remembered account: the identifier it signs in with, the name shown
	 * for it, and the method it last signed in with ("password", "passkey" or
	 * a provider name).
	 */
	public record Account(String identifier, String displayName, String method)
	{
	}

	// The accounts, newest first.
	private final List<Account> accounts;


	private RememberedAccounts(List<Account> accounts)
	{
		this.accounts = accounts;
	}


	/**
	 * This reads the accounts remembered on the client's device. A missing or
	 * unreadable parameter, or no client, gives an empty list.
	 *
	 * @param clientGyro The client session.
	 * @return The remembered accounts, never null.
	 */
	public static RememberedAccounts load(IClientSessionGyro clientGyro)
	{
		final List<Account> list = new ArrayList<>();
		final String value = read(clientGyro, ACCOUNTS_PARAMETER);
		if (value != null && !value.isEmpty())
			try
			{
				// One account a line, its three parts encoded and separated by spaces.
				for (String line : value.split("\n"))
				{
					final String[] parts = line.split(" ", -1);
					if (parts.length == 3 && list.size() < MAXIMUM_ACCOUNTS)
						list.add(new Account(decode(parts[0]), decode(parts[1]), decode(parts[2])));
				}
			}
			catch (IllegalArgumentException iae)
			{
				// An unreadable list counts as none.
				list.clear();
			}
		return new RememberedAccounts(list);
	}


	/** The accounts, newest first; the order stays until the list is changed. */
	public List<Account> list()
	{
		return List.copyOf(accounts);
	}


	/** This tells whether no account is remembered. */
	public boolean isEmpty()
	{
		return accounts.isEmpty();
	}


	/**
	 * This remembers an account as the newest one. An account with the same
	 * identifier, ignoring case, is replaced, and only the newest five are kept.
	 *
	 * @param account The account that signed in.
	 */
	public void remember(Account account)
	{
		remove(account.identifier());
		accounts.add(0, account);
		while (accounts.size() > MAXIMUM_ACCOUNTS)
			accounts.remove(accounts.size() - 1);
	}


	/** This forgets the account with the identifier, ignoring case. */
	public void remove(String identifier)
	{
		accounts.removeIf(account -> account.identifier().equalsIgnoreCase(identifier));
	}


	/** This forgets every account. */
	public void clear()
	{
		accounts.clear();
	}


	/**
	 * This writes the accounts to the client's device; an empty list clears the
	 * parameter.
	 *
	 * @param clientGyro The client session.
	 * @return Whether the device kept them.
	 */
	public boolean save(IClientSessionGyro clientGyro)
	{
		final StringBuilder sb = new StringBuilder();
		for (Account account : accounts)
		{
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(encode(account.identifier())).append(' ').append(encode(account.displayName()))
					.append(' ').append(encode(account.method()));
		}
		return write(clientGyro, ACCOUNTS_PARAMETER, accounts.isEmpty() ? null : sb.toString());
	}


	/**
	 * This reads the answer to "Stay signed in?" kept on the device.
	 *
	 * @param clientGyro The client session.
	 * @return The answer, or null when it was never given or cannot be read.
	 */
	public static Boolean loadStayAnswer(IClientSessionGyro clientGyro)
	{
		final String value = read(clientGyro, STAY_PARAMETER);
		return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null;
	}


	/**
	 * This keeps the answer to "Stay signed in?" on the device.
	 *
	 * @return Whether the device kept it.
	 */
	public static boolean saveStayAnswer(IClientSessionGyro clientGyro, boolean yes)
	{
		return write(clientGyro, STAY_PARAMETER, Boolean.toString(yes));
	}


	/**
	 * This tells whether a "Not now" of the passkey offer still holds: it holds
	 * for 30 days from the time it was given.
	 *
	 * @param clientGyro The client session.
	 * @param now The time now, in milliseconds.
	 */
	public static boolean isOfferSnoozed(IClientSessionGyro clientGyro, long now)
	{
		final String value = read(clientGyro, OFFER_PARAMETER);
		try
		{
			return value != null && now < Long.parseLong(value) + OFFER_SNOOZE_MILLIS;
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}


	/**
	 * This keeps a "Not now" of the passkey offer on the device, given now.
	 *
	 * @return Whether the device kept it.
	 */
	public static boolean snoozeOffer(IClientSessionGyro clientGyro, long now)
	{
		return write(clientGyro, OFFER_PARAMETER, Long.toString(now));
	}


	/** The value of a device parameter, or null when it is absent or cannot be read. */
	private static String read(IClientSessionGyro clientGyro, String name)
	{
		if (clientGyro == null)
			return null;
		final DeviceParameter dp = new DeviceParameter(name);
		if (!clientGyro.getDeviceParameters(new DeviceParameter[] { dp })
				|| dp.getState() != DeviceParameter.State.SUCCESS)
			return null;
		return dp.getValue();
	}


	/** This writes a device parameter; a null value clears it. */
	private static boolean write(IClientSessionGyro clientGyro, String name, String value)
	{
		return clientGyro != null && clientGyro.saveDeviceParameters(new DeviceParameter[]
		{
				new DeviceParameter(name, value)
		});
	}


	/** A part of an account, with no space or line break left; null becomes empty. */
	private static String encode(String s)
	{
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}


	private static String decode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

}
