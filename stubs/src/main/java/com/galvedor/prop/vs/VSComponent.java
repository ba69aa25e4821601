// Stand-in for the application platform: a VS component that can be enabled, shown and focused.
package com.galvedor.prop.vs;

import com.galvedor.gyro.FocusException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.gyro.AppSessionGyro;

public class VSComponent extends PropCnr implements IVSComponent
{
	private boolean enabled = true;
	private boolean visible = true;

	public VSComponent(Atom name)
	{
		super(name);
	}

	/** The VS this component is in, or null. */
	public VirtualSpace getVirtualSpace()
	{
		for (PropCnr p = getParent(); p != null; p = p.getParent())
			if (p instanceof VirtualSpace vs)
				return vs;
		return null;
	}

	/** The path relative to the VS, e.g. "start/identifier". */
	public String getPath()
	{
		PropCnr p = getParent();
		return p instanceof VSComponent c ? c.getPath() + "/" + getPropName() : getPropName();
	}

	public AppSessionGyro getAppSessionGyro()
	{
		VirtualSpace vs = getVirtualSpace();
		return vs == null ? null : vs.getAppSessionGyro();
	}

	/** False: the stand-in has one client, so no component is virtualized. */
	@Override
	public boolean isPropVirtualized()
	{
		return false;
	}

	@Override
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void requestFocus()
	{
		AppSessionGyro app = getAppSessionGyro();
		if (app != null)
			app.setFocus(this);
	}

	public void requestFocusEx() throws FocusException
	{
		if (getAppSessionGyro() == null)
			throw new FocusException(getReferencePropName() + " is in no app session");
		requestFocus();
	}
}
