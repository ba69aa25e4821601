// Stand-in for the application platform: a panel component was created.
package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

public class UICreateEvent
{
	private final VirtualSpace vs;
	private final UIComp source;

	public UICreateEvent(VirtualSpace vs, UIComp source)
	{
		this.vs = vs;
		this.source = source;
	}

	public IAppSessionGyro getAppSessionGyro()
	{
		return vs.getAppSessionGyro();
	}

	/** The first VS of the panel's module. */
	public VirtualSpace getVirtualSpace()
	{
		return vs;
	}

	public UIComp getSource()
	{
		return source;
	}
}
