// Stand-in for the application platform: the value of a field changed.
package com.galvedor.api.vs;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

public class VSChangeEvent extends VSBaseEventWithTrigger<VSField>
{
	public VSChangeEvent(VirtualSpace vs, VSField source, IClientSessionGyro client)
	{
		super(vs, source, client, null);
	}
}
