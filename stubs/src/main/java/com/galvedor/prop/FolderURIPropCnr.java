// Stand-in for the application platform: a module folder; any file name in it is a prop with its reference.
package com.galvedor.prop;

public class FolderURIPropCnr extends PropCnr
{
	private final String ref;

	public FolderURIPropCnr(String ref)
	{
		super(Atom.get(ref.substring(ref.lastIndexOf('/') + 1)));
		this.ref = ref;
	}

	@Override
	public GProp<?> getProp(String name)
	{
		GProp<?> p = super.getProp(name);
		if (p == null)
		{
			p = new GProp<Object>(Atom.get(name));
			addProp2(p);
		}
		return p;
	}

	@Override
	public String getReferencePropName()
	{
		return ref;
	}
}
