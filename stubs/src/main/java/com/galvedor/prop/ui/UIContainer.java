// Stand-in for the application platform: a panel component holding other components.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

public class UIContainer extends UIComp
{
	public UIContainer(Atom name)
	{
		super(name);
	}

	public UIComps getCompsCnr()
	{
		UIComps comps = getProp("$components", UIComps.class);
		if (comps == null)
		{
			comps = new UIComps(Atom.get("$components"));
			addProp2(comps);
		}
		return comps;
	}
}
