// Stand-in for the application platform: the sign-in methods of the account that is signed in or whose sign-in is pending.
package com.galvedor.user;

import java.util.List;

/**
 * methods: the second factors, the one asked for first at the front, then "recovery" while the account has a
 * second factor or unused codes. mustVerifyEmail: the server asks for a verified address and this one is not.
 */
public record SignInMethods(boolean pending, List<Method> methods, TotpEntry totp, int recoveryCodesLeft,
		long lastPasswordChange, boolean mustVerifyEmail)
{
	public record Method(String kind)
	{
	}

	/** The authenticator app entry; stored tells whether its issuer and account were kept at the enrolment. */
	public record TotpEntry(boolean stored, String issuer, String account)
	{
	}

	public Method get(String kind)
	{
		for (Method m : methods)
			if (m.kind().equals(kind))
				return m;
		return null;
	}

	public boolean hasFewRecoveryCodes()
	{
		return recoveryCodesLeft <= 2;
	}

	public boolean hasSecondFactor()
	{
		return get("totp") != null || get("passkey") != null;
	}
}
