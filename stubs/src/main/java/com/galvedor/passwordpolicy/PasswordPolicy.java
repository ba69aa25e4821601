// Stand-in for the application platform: a plain password policy (length, not the name or address, not recent, not weak).
package com.galvedor.passwordpolicy;

import com.galvedor.SessionInfo;
import com.galvedor.passwordpolicy.PasswordPolicyResult.ReturnCode;
import com.galvedor.server.user.UserAuthentication;

import java.util.List;
import java.util.Set;

public class PasswordPolicy
{
	public static final int MAX_LENGTH = 256;

	/** Passwords that lists of leaked passwords put at the top. */
	private static final Set<String> COMMON = Set.of("password", "password1", "password123", "passw0rd", "qwertyuiop",
			"qwerty123", "iloveyou", "letmein1", "welcome1", "welcome123", "admin123", "administrator", "changeme",
			"football", "baseball", "sunshine", "princess", "trustno1", "1q2w3e4r", "zaq12wsx", "monkey123", "dragon123",
			"superman", "starwars", "whatever", "master123", "p@ssw0rd", "secret123");

	private final int minLength;
	private final String userName;
	private final String email;
	private final List<String> recentHashes;

	/** userName, email and recentHashes (the hashes of the account's last passwords) may be null. */
	public PasswordPolicy(int minLength, String userName, String email, List<String> recentHashes)
	{
		this.minLength = minLength;
		this.userName = userName;
		this.email = email;
		this.recentHashes = recentHashes == null ? List.of() : recentHashes;
	}

	public PasswordPolicyResult check(SessionInfo session, String password)
	{
		String pw = password == null ? "" : password;
		if (pw.length() < minLength)
			return new PasswordPolicyResult(ReturnCode.TOO_SHORT, minLength);
		if (pw.length() > MAX_LENGTH)
			return new PasswordPolicyResult(ReturnCode.TOO_LONG, MAX_LENGTH);
		if (userName != null && pw.equalsIgnoreCase(userName))
			return new PasswordPolicyResult(ReturnCode.USER_NAME, 0);
		if (email != null && pw.equalsIgnoreCase(email))
			return new PasswordPolicyResult(ReturnCode.EMAIL_ADDRESS, 0);
		for (String hash : recentHashes)
			if (UserAuthentication.matches(hash, pw))
				return new PasswordPolicyResult(ReturnCode.IN_HISTORY, 0);
		if (COMMON.contains(pw.toLowerCase()))
			return new PasswordPolicyResult(ReturnCode.COMMON, 0);
		if (isRun(pw, 1) || isRun(pw, -1))
			return new PasswordPolicyResult(ReturnCode.SEQUENCE, 0);
		if (pw.chars().distinct().count() < 3)
			return new PasswordPolicyResult(ReturnCode.REPEATED, 0);
		return new PasswordPolicyResult(ReturnCode.VALID, 0);
	}

	/** Whether each character is the one before plus step, e.g. "12345678" or "hgfedcba". */
	private static boolean isRun(String pw, int step)
	{
		for (int i = 1; i < pw.length(); i++)
			if (pw.charAt(i) != pw.charAt(i - 1) + step)
				return false;
		return true;
	}
}
