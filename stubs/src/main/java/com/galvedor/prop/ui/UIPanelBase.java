// Stand-in for the application platform: a panel; a top panel is read from galvedor/panel/<Module>/<path>.panel and carries its reference.
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class UIPanelBase extends UIContainer
{
	private final String ref;

	public UIPanelBase(Atom name, String ref)
	{
		super(name);
		this.ref = ref;
	}

	@Override
	public String getReferencePropName()
	{
		return ref != null ? ref : super.getReferencePropName();
	}

	/**
	 * Reads the panel "Module:/panel/path", one component a line in child order:
	 * kind path [text], kind one of comps, container, label, radio, panel.
	 */
	public static UIPanelBase load(String module, String path)
	{
		UIPanelBase panel = new UIPanelBase(Atom.get(path.substring(path.lastIndexOf('/') + 1)), module + ":/panel/" + path);
		String resource = "galvedor/panel/" + module + "/" + path + ".panel";
		try (InputStream in = UIPanelBase.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
				throw new IllegalStateException("No panel definition " + resource);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;)
			{
				line = line.strip();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] w = line.split("\\s+", 3);
				PropCnr comp = panel.make(w[1], w[0]);
				if (w.length > 2 && comp instanceof UIComp c)
					c.setText(KString.newPlainKString(w[2]));
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return panel;
	}

	/** The component at the path, made (with its missing parents) when absent. */
	private PropCnr make(String path, String kind)
	{
		int slash = path.lastIndexOf('/');
		PropCnr parent = slash < 0 ? this : make(path.substring(0, slash), null);
		String name = path.substring(slash + 1);
		GProp<?> old = parent.getProp(name);
		if (old instanceof PropCnr c)
			return c;
		if (kind == null)
			kind = name.equals("$components") ? "comps" : "container";
		Atom a = Atom.get(name);
		PropCnr c = switch (kind)
		{
			case "comps" -> new UIComps(a);
			case "container" -> new UIContainer(a);
			case "label" -> new UILabel(a);
			case "radio" -> new UIRadioButton(a);
			case "panel" -> new UIPanelBase(a, null);
			default -> throw new IllegalStateException("Unknown panel component kind " + kind);
		};
		parent.addProp2(c);
		return c;
	}

	/** The component at the path relative to this panel, or null. */
	public PropCnr find(String path)
	{
		PropCnr p = this;
		for (String name : path.split("/"))
		{
			p = p == null ? null : p.getProp(name, PropCnr.class);
		}
		return p;
	}
}
