// Stand-in for the application platform: a named prop in a tree of containers.
package com.galvedor.prop;

public class GProp<T> implements Cloneable
{
	Atom atom;
	PropCnr parent;
	protected T value;

	public GProp(Atom atom)
	{
		this.atom = atom;
	}

	public String getPropName()
	{
		return atom == null ? null : atom.getAtomName();
	}

	public Atom getPropAtom()
	{
		return atom;
	}

	public PropCnr getParent()
	{
		return parent;
	}

	public int getPropIndex()
	{
		return parent == null ? -1 : parent.children.indexOf(this);
	}

	/** The full reference, the parent's reference followed by "/" and this name. */
	public String getReferencePropName()
	{
		return parent == null ? getPropName() : parent.getReferencePropName() + "/" + getPropName();
	}

	public void renameProp(Atom name) throws PropException
	{
		if (parent != null)
		{
			GProp<?> other = parent.getProp(name.getAtomName());
			if (other != null && other != this)
				throw new PropException("'" + name + "' is already in " + parent.getReferencePropName());
		}
		atom = name;
	}

	public void renameProp2(Atom name)
	{
		atom = name;
	}

	/** A copy with no parent. */
	@SuppressWarnings("unchecked")
	protected GProp<T> copy()
	{
		try
		{
			GProp<T> c = (GProp<T>) super.clone();
			c.parent = null;
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return getReferencePropName();
	}
}
