// Stand-in for the application platform: what every VS event carries.
package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.VirtualSpace;

public abstract class VSBaseEvent<S>
{
	private final VirtualSpace vs;
	private final S source;

	protected VSBaseEvent(VirtualSpace vs, S source)
	{
		this.vs = vs;
		this.source = source;
	}

	public IAppSessionGyro getAppSessionGyro()
	{
		return vs.getAppSessionGyro();
	}

	public VirtualSpace getVirtualSpace()
	{
		return vs;
	}

	public S getSource()
	{
		return source;
	}
}
