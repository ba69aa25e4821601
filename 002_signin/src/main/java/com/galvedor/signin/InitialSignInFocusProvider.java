/*
 * Implements the session focus-provider callbacks. The lifecycle hooks do nothing, and
 * getInitialVSFocus always returns null, so no initial component is supplied.
 */
package com.galvedor.signin;

import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.vs.IVSComponent;

/**
 * Initial focus to fields in sign in screen.
 *
 */
public class InitialSignInFocusProvider implements IAppSessionFocusProvider {
	
	private boolean hasClientSettings;
	

	@Override
	public void onInitialized(IAppSessionGyro appSessionGyro) {
	}

	@Override
	public void onDisposed(IAppSessionGyro appSessionGyro) {
	}

	@Override
	public IVSComponent getInitialVSFocus(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro) {
		// The flag is set on the first call for this instance, so later calls skip this block.
		if (!hasClientSettings) {
			hasClientSettings = true;
			
		}
		return null;
	}
	
}
