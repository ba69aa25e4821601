// Stand-in for the application platform: a VS or one of its components was created.
package com.galvedor.api.vs;

import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

public class VSCreateEvent extends VSBaseEvent<IVSComponent>
{
	public VSCreateEvent(VirtualSpace vs, IVSComponent source)
	{
		super(vs, source);
	}

	public VSTable getTable(String path)
	{
		return getVirtualSpace().getTable(path);
	}

	public VSAction getAction(String path)
	{
		return getVirtualSpace().getAction(path);
	}
}
