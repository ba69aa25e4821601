// Stand-in for the application platform: a device and application the account is signed in on.
package com.galvedor.user;

public record SignedInDevice(String deviceID, String deviceName, String appID, boolean current, long lastUsed, long mfaTrustedUntil)
{
	/** Whether the device skips the second step at the time given. */
	public boolean isMfaTrusted(long nowMillis)
	{
		return mfaTrustedUntil > nowMillis;
	}
}
