// Stand-in for the application platform: a radio button.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

public class UIRadioButton extends UIComp
{
	public UIRadioButton(Atom name)
	{
		super(name);
	}

	@Override
	public UIRadioButton clone()
	{
		return (UIRadioButton) copy();
	}
}
