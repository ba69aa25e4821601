// Stand-in for the application platform: an action was executed.
package com.galvedor.api.vs;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;

public class VSActionEvent extends VSBaseEventWithTrigger<VSAction>
{
	public VSActionEvent(VirtualSpace vs, VSAction source, IClientSessionGyro client, UIComp trigger)
	{
		super(vs, source, client, trigger);
	}
}
