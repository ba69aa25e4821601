// Stand-in for the application platform: a module folder, galvedor/<folder>/<Module>/; each file in it is a prop with its reference.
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
		int colon = ref.indexOf(":/");
		if (p == null && getClass().getClassLoader().getResource("galvedor/" + ref.substring(colon + 2) + "/" + ref.substring(0, colon) + "/" + name) != null)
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
