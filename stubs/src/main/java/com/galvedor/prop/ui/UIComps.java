// Stand-in for the application platform: the ordered components of a container.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class UIComps extends PropCnr
{
	public UIComps(Atom name)
	{
		super(name);
	}
}
