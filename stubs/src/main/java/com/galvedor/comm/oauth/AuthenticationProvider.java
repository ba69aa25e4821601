// Stand-in for the application platform: the sign-in providers; the server's own accounts, and two plain external ones to list.
package com.galvedor.comm.oauth;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

public enum AuthenticationProvider
{
	Internal("Internal"), Alpha("Alpha"), Beta("Beta");

	public final String providerName;

	AuthenticationProvider(String providerName)
	{
		this.providerName = providerName;
	}

	/** The stand-in has no translations of provider names. */
	public String getLocalizedName(IClientSessionGyro client)
	{
		return providerName;
	}

	public String getLocalizedName(IAppSessionGyro app)
	{
		return providerName;
	}
}
