// Stand-in for the application platform: a component of a panel.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

public class UIComp extends PropCnr
{
	private KString text;

	public UIComp(Atom name)
	{
		super(name);
	}

	/** The nearest panel this component is in, itself included. */
	public UIPanelBase getUIPanel()
	{
		for (PropCnr p = this; p != null; p = p.getParent())
			if (p instanceof UIPanelBase panel)
				return panel;
		return null;
	}

	public void setText(KString text)
	{
		this.text = text;
	}

	public KString getText()
	{
		return text;
	}
}
