// Stand-in for the application platform: a group of VS components (a screen or a part of one).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;

public class VSGroup extends VSComponent
{
	public VSGroup(Atom name)
	{
		super(name);
	}

	/** The field of this group's VS at the path (relative to the VS, e.g. portDetails/port). */
	public VSField getField(String path)
	{
		return getVirtualSpace().getField(path);
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		AppSessionGyro app = getAppSessionGyro();
		if (visible && app != null)
			app.print("shown: " + getReferencePropName());
	}
}
