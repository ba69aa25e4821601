// Stand-in for the application platform: one client (browser page) of an app session.
package com.galvedor.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.device.DeviceParameter;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.text.IKStringInfoProvider;

public interface IClientSessionGyro
{
	/** The client session of the command being run, or null. */
	static IClientSessionGyro getSessionInstance()
	{
		return ClientSessionGyro.current();
	}

	IKStringInfoProvider getKStringInfoProvider();

	UIComp getCurrentFocus();

	EnvProps getEnvironment();

	String getEntryParameter(String name);

	SessionInfo getClientSessionInfo();

	boolean triggerRemoteOpenWindow(String url, String target);

	void credentialsAccepted(UIContainer form);

	void setLocale(LocaleInfo locale);

	boolean getDeviceParameters(DeviceParameter[] parameters);

	boolean saveDeviceParameters(DeviceParameter[] parameters);

	String getLanguageCode();
}
