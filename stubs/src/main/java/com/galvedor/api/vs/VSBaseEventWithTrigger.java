// Stand-in for the application platform: a VS event started by a client session.
package com.galvedor.api.vs;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

public abstract class VSBaseEventWithTrigger<S> extends VSBaseEvent<S>
{
	private final IClientSessionGyro client;
	private final UIComp trigger;

	protected VSBaseEventWithTrigger(VirtualSpace vs, S source, IClientSessionGyro client, UIComp trigger)
	{
		super(vs, source);
		this.client = client;
		this.trigger = trigger;
	}

	public IClientSessionGyro getTriggerClientSessionGyro()
	{
		return client;
	}

	/** The panel component that started the event; null when the event came from code or from a VS action alone. */
	public UIComp getTriggerUIComp()
	{
		return trigger;
	}
}
