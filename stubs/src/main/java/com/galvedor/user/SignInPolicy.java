// Stand-in for the application platform: the sign-in policy read from the server settings (keys signin.*).
package com.galvedor.user;

import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/** passkeys: OFF, ON or REQUIRED (a password sign-in then also needs a passkey). */
public record SignInPolicy(boolean selfSignUp, SecondFactor secondFactor, int trustDeviceDays, String support, Passkeys passkeys)
{
	public enum SecondFactor
	{
		OFF, OPTIONAL, REQUIRED
	}

	public enum Passkeys
	{
		OFF, ON, REQUIRED
	}

	/** The policy of settings that set nothing. */
	public static final SignInPolicy DEFAULT = new SignInPolicy(false, SecondFactor.OPTIONAL, 30, "", Passkeys.ON);

	/** The policy of the settings: signin.selfSignUp, signin.secondFactor, signin.trustDeviceDays, signin.support, signin.passkeys. */
	public static SignInPolicy of(PropCnr settings)
	{
		if (settings == null)
			return DEFAULT;
		String days = settings.getString("signin.trustDeviceDays");
		String second = settings.getString("signin.secondFactor");
		String passkeys = settings.getString("signin.passkeys");
		String support = settings.getString("signin.support");
		return new SignInPolicy("true".equalsIgnoreCase(settings.getString("signin.selfSignUp")),
				second == null ? DEFAULT.secondFactor : SecondFactor.valueOf(second.trim().toUpperCase()),
				days == null || days.isBlank() ? DEFAULT.trustDeviceDays : Integer.parseInt(days.trim()),
				support == null ? DEFAULT.support : support,
				passkeys == null ? DEFAULT.passkeys : "false".equalsIgnoreCase(passkeys.trim()) ? Passkeys.OFF
						: "true".equalsIgnoreCase(passkeys.trim()) ? Passkeys.ON : Passkeys.valueOf(passkeys.trim().toUpperCase()));
	}

	/** Whether a second factor of the kind ("totp", "passkey", "recovery") may be used. */
	public boolean allows(String kind)
	{
		if (secondFactor == SecondFactor.OFF)
			return false;
		return switch (kind)
		{
			case "totp", "recovery" -> true;
			case "passkey" -> passkeys != Passkeys.OFF;
			default -> false;
		};
	}

	/** The second factors that can be enrolled, the passkey first. */
	public List<String> enrolmentChoices(boolean passkeyUsable)
	{
		List<String> list = new ArrayList<>();
		if (passkeyUsable && allows("passkey"))
			list.add("passkey");
		if (allows("totp"))
			list.add("totp");
		return list;
	}
}
