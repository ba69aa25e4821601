// Stand-in for the application platform: an interned prop name.
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

public final class Atom
{
	private static final ConcurrentHashMap<String, Atom> ATOMS = new ConcurrentHashMap<>();

	public static final Atom DESCR = get("descr");
	public static final Atom TEXT = get("text");

	private final String name;

	private Atom(String name)
	{
		this.name = name;
	}

	public static Atom get(String name)
	{
		return ATOMS.computeIfAbsent(name, Atom::new);
	}

	/** Null when the name is valid, else why not. */
	public static String validateName(String name, boolean allowDollar)
	{
		if (name == null || name.isEmpty())
			return "is empty";
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || (allowDollar && c == '$');
			if (!ok)
				return "'" + name + "' has the character '" + c + "' that a name cannot have";
		}
		if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_' && name.charAt(0) != '$')
			return "'" + name + "' must start with a letter";
		return null;
	}

	public static boolean isValidName(String name)
	{
		return validateName(name, false) == null;
	}

	public String getAtomName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
