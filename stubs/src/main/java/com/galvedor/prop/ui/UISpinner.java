// Stand-in for the application platform: a number spinner that listens to its field.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.IVSFieldListener;

public class UISpinner extends UIComp implements IVSFieldListener
{
	public UISpinner(Atom name)
	{
		super(name);
	}
}
