// Stand-in for the application platform: a password the policy refused.
package com.galvedor.passwordpolicy;

public class PasswordPolicyException extends Exception
{
	private final PasswordPolicyResult result;

	public PasswordPolicyException(PasswordPolicyResult result)
	{
		super(result.getLocalizedText(null, null));
		this.result = result;
	}

	public PasswordPolicyResult getResult()
	{
		return result;
	}
}
