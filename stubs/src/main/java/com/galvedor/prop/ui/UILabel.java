// Stand-in for the application platform: a text label, possibly for another component.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

public class UILabel extends UIComp
{
	private UIComp labelFor;

	public UILabel(Atom name)
	{
		super(name);
	}

	public void setLabelReference(UIComp comp)
	{
		labelFor = comp;
	}

	public UIComp getLabelReference()
	{
		return labelFor;
	}

	@Override
	public UILabel clone()
	{
		return (UILabel) copy();
	}
}
