// Stand-in for the application platform: a table row, one cell field per column.
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;

public class VSRow
{
	private final VSTable table;
	final VSField[] cells;

	VSRow(VSTable table, Value[] values)
	{
		this.table = table;
		cells = new VSField[table.columns.size()];
		for (int i = 0; i < cells.length; i++)
		{
			cells[i] = new VSField(Atom.get(table.columns.get(i)), null);
			cells[i].setCell(i < values.length && values[i] != null ? values[i].value : null);
		}
	}

	public Value getValue(int column)
	{
		return cells[column].getRawValue();
	}

	/** The cell of the column name, or null. */
	public VSField getFieldOfColumn(String name)
	{
		int i = table.columns.indexOf(name);
		return i < 0 ? null : cells[i];
	}

	Value[] values()
	{
		Value[] v = new Value[cells.length];
		for (int i = 0; i < v.length; i++)
			v[i] = cells[i].getRawValue();
		return v;
	}
}
