// Stand-in for the application platform: told when the row selection of a table changes.
package com.galvedor.prop.vs;

@FunctionalInterface
public interface IVSTableRowSelectionListener
{
	void onRowSelection(VSTableRowSelection selection);
}
