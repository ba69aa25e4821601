// Stand-in for the application platform: a column of a table.
package com.galvedor.prop.vs;

public class VSColumnHeader
{
	private final VSTable table;
	private final int index;

	VSColumnHeader(VSTable table, int index)
	{
		this.table = table;
		this.index = index;
	}

	public int getColumnIndex()
	{
		return index;
	}

	/** The cells of this column, one per row. */
	public VSField[] getCells()
	{
		VSRow[] rows = table.getRows();
		VSField[] cells = new VSField[rows.length];
		for (int i = 0; i < rows.length; i++)
			cells[i] = rows[i].cells[index];
		return cells;
	}
}
