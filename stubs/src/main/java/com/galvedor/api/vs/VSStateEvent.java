// Stand-in for the application platform: the state (e.g. the selection) of a component changed.
package com.galvedor.api.vs;

import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VirtualSpace;

public class VSStateEvent extends VSBaseEvent<IVSComponent>
{
	private final IVSComponentState.State state;

	public VSStateEvent(VirtualSpace vs, IVSComponent source, IVSComponentState.State state)
	{
		super(vs, source);
		this.state = state;
	}

	public IVSComponentState.State getState()
	{
		return state;
	}
}
