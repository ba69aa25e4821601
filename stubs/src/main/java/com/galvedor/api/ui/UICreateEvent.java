// Stand-in for the application platform: a panel component was created; its VS is the first VS of the panel's module.
package com.galvedor.api.ui;

import com.galvedor.api.vs.VSBaseEvent;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VirtualSpace;

public class UICreateEvent extends VSBaseEvent<UIComp>
{
	public UICreateEvent(VirtualSpace vs, UIComp source)
	{
		super(vs, source);
	}
}
