// Stand-in for the application platform: a VS table with rows and a row selection; a changed selection tells the listeners.
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class VSTable extends VSComponent
{
	final List<String> columns;
	private final List<VSRow> rows = new ArrayList<>();
	private TreeSet<Integer> selection = new TreeSet<>();
	private final List<IVSTableRowSelectionListener> listeners = new ArrayList<>();
	/** The field of a choice box whose rows this table holds, or null. */
	VSField choice;

	public VSTable(Atom name, List<String> columns)
	{
		super(name);
		this.columns = List.copyOf(columns);
	}

	public void clear()
	{
		rows.clear();
		select(new TreeSet<>());
	}

	/** Adds a row with a copy of the values. */
	public void addRow(Value[] values)
	{
		rows.add(new VSRow(this, values));
	}

	public void removeRow(int index)
	{
		rows.remove(index);
		TreeSet<Integer> s = new TreeSet<>();
		for (int i : selection)
			if (i != index)
				s.add(i > index ? i - 1 : i);
		select(s);
	}

	public void clearSelection()
	{
		select(new TreeSet<>());
	}

	/** Selects the row; -1 clears the selection. */
	public void setSelection(int index)
	{
		setSelection(index < 0 ? new int[0] : new int[] { index });
	}

	public void setSelection(int[] indices)
	{
		TreeSet<Integer> s = new TreeSet<>();
		for (int i : indices)
		{
			if (i < 0 || i >= rows.size())
				throw new IndexOutOfBoundsException("Row " + i + " of " + getReferencePropName() + " with " + rows.size() + " rows");
			s.add(i);
		}
		select(s);
	}

	private void select(TreeSet<Integer> s)
	{
		if (s.equals(selection))
			return;
		selection = s;
		VSTableRowSelection event = new VSTableRowSelection(this);
		for (IVSTableRowSelectionListener l : List.copyOf(listeners))
			l.onRowSelection(event);
		VirtualSpace vs = getVirtualSpace();
		if (vs != null)
			vs.fireState(this, s.isEmpty() ? IVSComponentState.State.UNSELECTED : IVSComponentState.State.SELECTED);
		if (choice != null && !s.isEmpty())
			choice.chosen(rows.get(s.first()).getValue(0));
	}

	/** Selects the first row whose first cell is the text, or none. */
	void choose(String text)
	{
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).getValue(0).toString().equals(text))
			{
				setSelection(i);
				return;
			}
		clearSelection();
	}

	public int getSelectedIndex()
	{
		return selection.isEmpty() ? -1 : selection.first();
	}

	public int[] getSelectedIndicies()
	{
		return selection.stream().mapToInt(Integer::intValue).toArray();
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public VSRow getFirstSelectedRow()
	{
		return selection.isEmpty() ? null : rows.get(selection.first());
	}

	public VSRow[] getSelectedRows()
	{
		return selection.stream().map(rows::get).toArray(VSRow[]::new);
	}

	public VSRow[] getRows()
	{
		return rows.toArray(new VSRow[0]);
	}

	/** A copy of the values of the row. */
	public Value[] getRowValues(int index)
	{
		return rows.get(index).values();
	}

	public VSColumnHeader getColumnHeader(String name)
	{
		int i = columns.indexOf(name);
		return i < 0 ? null : new VSColumnHeader(this, i);
	}

	public VSColumnHeader getColumnHeader(int index)
	{
		return index < 0 || index >= columns.size() ? null : new VSColumnHeader(this, index);
	}

	public void addListener(IVSTableRowSelectionListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public String toString()
	{
		return getReferencePropName() + " " + rows.size() + " rows, selected " + Arrays.toString(getSelectedIndicies());
	}
}
