// Stand-in for the application platform: a component of a VS.
package com.galvedor.prop.vs;

public interface IVSComponent
{
	boolean isPropVirtualized();

	void setVisible(boolean visible);

	String getReferencePropName();
}
