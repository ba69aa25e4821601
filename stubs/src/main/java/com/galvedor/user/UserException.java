// Stand-in for the application platform: a refusal of the sign-in service, with its result.
package com.galvedor.user;

public class UserException extends Exception
{
	private final SigninResult result;

	public UserException(SigninResult result)
	{
		super(String.valueOf(result));
		this.result = result;
	}

	public SigninResult getAuthenticationResult()
	{
		return result;
	}
}
