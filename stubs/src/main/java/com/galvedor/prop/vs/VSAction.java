// Stand-in for the application platform: a VS action (a button); executing it runs its @OnVSAction handlers.
package com.galvedor.prop.vs;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;

public class VSAction extends VSComponent
{
	public VSAction(Atom name)
	{
		super(name);
	}

	public void invokeExecute()
	{
		invokeExecute(getAppSessionGyro().getCurrentClient());
	}

	public void invokeExecute(IClientSessionGyro client)
	{
		getVirtualSpace().fireAction(this, client);
	}
}
