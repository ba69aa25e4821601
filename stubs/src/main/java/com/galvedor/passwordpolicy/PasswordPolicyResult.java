// Stand-in for the application platform: the verdict of the password policy on one password.
package com.galvedor.passwordpolicy;

import com.galvedor.SessionInfo;
import com.galvedor.text.IKStringInfoProvider;

public class PasswordPolicyResult
{
	/** The order is the one the sign-in screens switch on. */
	public enum ReturnCode
	{
		VALID, TOO_SHORT, TOO_LONG, USER_NAME, EMAIL_ADDRESS, IN_HISTORY, COMMON, SEQUENCE, REPEATED
	}

	public final ReturnCode returnCode;
	/** The length limit for TOO_SHORT and TOO_LONG, else 0. */
	public final int value;

	public PasswordPolicyResult(ReturnCode returnCode, int value)
	{
		this.returnCode = returnCode;
		this.value = value;
	}

	/** The text of the verdict; the stand-in has English texts only. */
	public String getLocalizedText(SessionInfo session, IKStringInfoProvider provider)
	{
		return switch (returnCode)
		{
			case VALID -> "The password is valid.";
			case TOO_SHORT -> "The password must have at least " + value + " characters.";
			case TOO_LONG -> "The password must have at most " + value + " characters.";
			case USER_NAME -> "The password must not be the user name.";
			case EMAIL_ADDRESS -> "The password must not be the e-mail address.";
			case IN_HISTORY -> "The password must differ from the recent passwords of the account.";
			case COMMON -> "The password is too common.";
			case SEQUENCE -> "The password must not be a run of consecutive characters.";
			case REPEATED -> "The password needs at least three different characters.";
		};
	}
}
