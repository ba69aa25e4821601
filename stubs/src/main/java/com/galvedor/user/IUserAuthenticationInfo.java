// Stand-in for the application platform: the outcome of a sign-in.
package com.galvedor.user;

public interface IUserAuthenticationInfo
{
	SigninResult getSigninResult();

	/** The signed-in user, or null while a step is pending. */
	IAuthenticatedUser getAuthenticatedUser();
}
