// Stand-in for the application platform: a registered passkey, and the sign-in it completed when one was pending.
package com.galvedor.user;

public class PasskeyRegistration
{
	public final String id;
	public final IUserAuthenticationInfo signedIn;

	public PasskeyRegistration(String id, IUserAuthenticationInfo signedIn)
	{
		this.id = id;
		this.signedIn = signedIn;
	}
}
