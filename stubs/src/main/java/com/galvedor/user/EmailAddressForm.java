// Stand-in for the application platform: the form of e-mail addresses.
package com.galvedor.user;

import java.util.Set;
import java.util.regex.Pattern;

public class EmailAddressForm
{
	private static final Pattern FORM = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]{1,64}@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

	/** Top-level names that no real mailbox has (reserved for examples, tests and the local host). */
	private static final Set<String> NOT_REAL = Set.of("example", "invalid", "test", "localhost", "local", "localdomain");

	public static boolean isWellFormed(String address)
	{
		return address != null && address.length() <= 254 && FORM.matcher(address).matches()
				&& !address.startsWith(".") && !address.contains("..") && !address.contains(".@");
	}

	/** Well formed, with a domain of two labels or more that is not reserved for examples, tests or the local host. */
	public static boolean isRealEmail(String address)
	{
		if (!isWellFormed(address))
			return false;
		String domain = address.substring(address.indexOf('@') + 1).toLowerCase();
		int dot = domain.lastIndexOf('.');
		return dot > 0 && !NOT_REAL.contains(domain.substring(dot + 1))
				&& !domain.matches("example\\.(com|net|org)");
	}

	/** The address with the local part hidden after its first character, e.g. "a***@example.org". */
	public static String masked(String address)
	{
		if (address == null)
			return null;
		int at = address.indexOf('@');
		return at <= 0 ? "***" : address.charAt(0) + "***" + address.substring(at);
	}
}
