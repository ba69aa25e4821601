// Stand-in for the application platform: a module's provider of the initial focus of an app session.
package com.galvedor.gyro;

import com.galvedor.prop.vs.IVSComponent;

public interface IAppSessionFocusProvider
{
	void onInitialized(IAppSessionGyro appSessionGyro);

	void onDisposed(IAppSessionGyro appSessionGyro);

	IVSComponent getInitialVSFocus(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro);
}
