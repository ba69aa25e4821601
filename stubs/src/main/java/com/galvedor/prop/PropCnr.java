// Stand-in for the application platform: a prop container with ordered child props and named values.
package com.galvedor.prop;

import com.galvedor.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropCnr extends GProp<Object>
{
	List<GProp<?>> children = new ArrayList<>();
	Map<String, Object> values = new LinkedHashMap<>();

	public PropCnr(Atom atom)
	{
		super(atom);
	}

	public GProp<?> getProp(String name)
	{
		for (GProp<?> p : children)
			if (name.equals(p.getPropName()))
				return p;
		return null;
	}

	public GProp<?> getProp(int index)
	{
		return children.get(index);
	}

	/** The child of the name when it is of the type, else null. */
	public <C> C getProp(String name, Class<C> type)
	{
		GProp<?> p = getProp(name);
		return type.isInstance(p) ? type.cast(p) : null;
	}

	/** The child props, in order. */
	public List<GProp<?>> getProps()
	{
		return List.copyOf(children);
	}

	/** The names of the named values, in order. */
	public List<String> getValueNames()
	{
		return List.copyOf(values.keySet());
	}

	public void addProp2(GProp<?> prop)
	{
		insert(prop, children.size());
	}

	public void addProp(GProp<?> prop) throws PropException
	{
		insertProp(prop, children.size());
	}

	public void insertProp(GProp<?> prop, int index) throws PropException
	{
		if (getProp(prop.getPropName()) != null)
			throw new PropException("'" + prop.getPropName() + "' is already in " + getReferencePropName());
		insert(prop, index);
	}

	private void insert(GProp<?> prop, int index)
	{
		if (prop.parent != null)
			prop.parent.children.remove(prop);
		prop.parent = this;
		children.add(index, prop);
	}

	public void removeProp2(int index)
	{
		children.remove(index).parent = null;
	}

	public void removeProp2(GProp<?> prop)
	{
		if (children.remove(prop))
			prop.parent = null;
	}

	public boolean removeProp(GProp<?> prop) throws PropException
	{
		if (!children.remove(prop))
			return false;
		prop.parent = null;
		return true;
	}

	/** Removes the named value and the child prop of the name. */
	public boolean removeProp(String name)
	{
		boolean removed = values.remove(name) != null;
		GProp<?> p = getProp(name);
		if (p != null)
		{
			removeProp2(p);
			removed = true;
		}
		return removed;
	}

	public boolean removeProp(Atom name)
	{
		return removeProp(name.getAtomName());
	}

	/** The named value, or null. */
	public Object getValue(String name)
	{
		return values.get(name);
	}

	public String getString(String name)
	{
		Object v = values.get(name);
		return v == null ? null : v.toString();
	}

	public boolean getBool(String name)
	{
		return getBool(name, false);
	}

	public boolean getBool(String name, boolean dflt)
	{
		Object v = values.get(name);
		return v == null ? dflt : v instanceof Boolean b ? b : Boolean.parseBoolean(v.toString().trim());
	}

	/** The named value as an int, or the default when it is missing or no number. */
	public int getInt(String name, int dflt)
	{
		Object v = values.get(name);
		if (v instanceof Number n)
			return n.intValue();
		try
		{
			return v == null ? dflt : Integer.parseInt(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	/** Sets a named value; null removes it. */
	public void setValue(String name, Object value)
	{
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}

	public void setString(String name, String value)
	{
		setValue(name, value);
	}

	public void setString(Atom name, String value)
	{
		setValue(name.getAtomName(), value);
	}

	public void setInt(String name, int value)
	{
		setValue(name, value);
	}

	public void setBool(String name, boolean value)
	{
		setValue(name, value);
	}

	public void setPropValue(String name, Value value)
	{
		setValue(name, value == null ? null : value.value);
	}

	/** A deep copy with no parent. */
	@Override
	protected PropCnr copy()
	{
		PropCnr c = (PropCnr) super.copy();
		c.values = new LinkedHashMap<>(values);
		c.children = new ArrayList<>();
		for (GProp<?> p : children)
			c.insert(p.copy(), c.children.size());
		return c;
	}
}
