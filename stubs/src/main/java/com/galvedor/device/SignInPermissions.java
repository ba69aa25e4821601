// Stand-in for the application platform: what a sign-in page may do on the device (remember the user, sign in again by itself).
package com.galvedor.device;

public class SignInPermissions
{
	public static final SignInPermissions NONE = new SignInPermissions(false, false, false, false, false);

	private final boolean allowed, rememberUser, autoSignInUserPassword, autoSignInProvider, biometricsRequired;

	private SignInPermissions(boolean allowed, boolean rememberUser, boolean autoSignInUserPassword, boolean autoSignInProvider,
			boolean biometricsRequired)
	{
		this.allowed = allowed;
		this.rememberUser = rememberUser;
		this.autoSignInUserPassword = autoSignInUserPassword;
		this.autoSignInProvider = autoSignInProvider;
		this.biometricsRequired = biometricsRequired;
	}

	/** Nothing is permitted until a with...() says so. */
	public static SignInPermissions builder()
	{
		return NONE;
	}

	public SignInPermissions withAllowed()
	{
		return new SignInPermissions(true, rememberUser, autoSignInUserPassword, autoSignInProvider, biometricsRequired);
	}

	public SignInPermissions withRememberUserAllowed()
	{
		return new SignInPermissions(allowed, true, autoSignInUserPassword, autoSignInProvider, biometricsRequired);
	}

	public SignInPermissions withAutoSignInUserPasswordAllowed()
	{
		return new SignInPermissions(allowed, rememberUser, true, autoSignInProvider, biometricsRequired);
	}

	public SignInPermissions withAutoSignInProviderAllowed()
	{
		return new SignInPermissions(allowed, rememberUser, autoSignInUserPassword, true, biometricsRequired);
	}

	public SignInPermissions withBiometricsRequired()
	{
		return new SignInPermissions(allowed, rememberUser, autoSignInUserPassword, autoSignInProvider, true);
	}

	public boolean isRememberUserAllowed()
	{
		return rememberUser;
	}

	public boolean isAutoSignInUserPasswordAllowed()
	{
		return autoSignInUserPassword;
	}

	public boolean isAutoSignInProviderAllowed()
	{
		return autoSignInProvider;
	}
}
