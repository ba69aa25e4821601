// Stand-in for the application platform: device selectors over the client environment (dev-isPhone, dev-isTablet, dev-isDesktop).
package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

public final class DeviceMatch
{
	private DeviceMatch()
	{
	}

	public static boolean match(EnvProps env, String selector)
	{
		String type = env.getClientEnv().getValue("deviceType");
		return switch (selector)
		{
			case "dev-isPhone" -> "phone".equals(type);
			case "dev-isTablet" -> "tablet".equals(type);
			case "dev-isDesktop" -> type == null || "desktop".equals(type);
			default -> throw new IllegalArgumentException("Unknown selector " + selector);
		};
	}
}
