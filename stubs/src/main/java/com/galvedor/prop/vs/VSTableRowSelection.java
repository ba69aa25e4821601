// Stand-in for the application platform: a changed row selection of a table.
package com.galvedor.prop.vs;

public class VSTableRowSelection
{
	private final VSTable table;

	VSTableRowSelection(VSTable table)
	{
		this.table = table;
	}

	public VSTable getTable()
	{
		return table;
	}
}
