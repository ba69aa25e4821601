// Stand-in for the application platform: the states a component reports.
package com.galvedor.prop.vs;

public interface IVSComponentState
{
	enum State
	{
		SELECTED, UNSELECTED
	}
}
