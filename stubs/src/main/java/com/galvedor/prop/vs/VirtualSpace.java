// Stand-in for the application platform: a VS built from galvedor/vs/<Module>/<name>.vs; it runs the handlers registered for it.
package com.galvedor.prop.vs;

import com.galvedor.BaseModules;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.server.gyro.AppSessionGyro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class VirtualSpace extends PropCnr
{
	private final String module;
	private final AppSessionGyro app;
	private final PropCnr root;
	private final Map<String, VSComponent> components = new LinkedHashMap<>();
	private final List<Object> handlers = new ArrayList<>();
	private final Map<BaseModules, FolderURIPropCnr> folders = new EnumMap<>(BaseModules.class);

	/**
	 * Builds the VS from its definition resource, one member a line:
	 * field path type [default], action path, group path, table path col1,col2, row tablePath c0|c1, image path,
	 * choice fieldPath tablePath (a choice box: the field holds the first cell of the chosen row).
	 */
	public VirtualSpace(String module, String name, AppSessionGyro app, PropCnr root)
	{
		super(Atom.get(name));
		this.module = module;
		this.app = app;
		this.root = root;
		String resource = "galvedor/vs/" + module + "/" + name + ".vs";
		try (InputStream in = VirtualSpace.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
				throw new IllegalStateException("No VS definition " + resource);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;)
			{
				line = line.strip();
				if (!line.isEmpty() && !line.startsWith("#"))
					define(line);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void define(String line)
	{
		String[] w = line.split("\\s+", 4);
		String path = w.length > 1 ? w[1] : "";
		switch (w[0])
		{
			case "field" -> {
				VSField f = add(path, n -> new VSField(n, w.length > 2 ? w[2] : "string"));
				if (w.length > 3)
					try
					{
						f.set_String(w[3]);
					}
					catch (ValueConversionException e)
					{
						throw new IllegalStateException(e.getMessage());
					}
			}
			case "action" -> add(path, VSAction::new);
			case "group" -> group(path);
			case "image" -> add(path, n -> new VSField(n, "image"));
			case "table" -> add(path, n -> new VSTable(n, Arrays.asList(w[2].split(","))));
			case "row" -> {
				String[] cells = line.split("\\s+", 3)[2].split("\\|", -1);
				Value[] values = new Value[cells.length];
				for (int i = 0; i < cells.length; i++)
					values[i] = new Value(cells[i]);
				getTable(path).addRow(values);
			}
			case "choice" -> {
				VSTable t = getTable(w[2]);
				t.choice = (VSField) components.get(path);
				t.choice.choices = t;
			}
			default -> throw new IllegalStateException("Unknown VS member line: " + line);
		}
	}

	private <C extends VSComponent> C add(String path, Function<Atom, C> maker)
	{
		int slash = path.lastIndexOf('/');
		PropCnr parent = slash < 0 ? this : group(path.substring(0, slash));
		C c = maker.apply(Atom.get(path.substring(slash + 1)));
		parent.addProp2(c);
		components.put(path, c);
		return c;
	}

	/** The group of the path, made with its prefixes when missing. */
	private VSComponent group(String path)
	{
		VSComponent g = components.get(path);
		return g != null ? g : add(path, VSGroup::new);
	}

	@Override
	public String getReferencePropName()
	{
		return module + ":/vs/" + getPropName();
	}

	/** The component at the path relative to the VS, or null. */
	public VSComponent getComponent(String path)
	{
		return components.get(path);
	}

	/** Every component, in definition order. */
	public List<VSComponent> getComponents()
	{
		return List.copyOf(components.values());
	}

	private <C> C get(String path, Class<C> type)
	{
		VSComponent c = components.get(path);
		if (!type.isInstance(c))
			throw new IllegalStateException("No " + type.getSimpleName() + " " + getReferencePropName() + "/" + path);
		return type.cast(c);
	}

	public VSField getField(String path)
	{
		return get(path, VSField.class);
	}

	public VSField getFieldNull(String path)
	{
		return components.get(path) instanceof VSField f ? f : null;
	}

	public VSAction getAction(String path)
	{
		return get(path, VSAction.class);
	}

	public VSTable getTable(String path)
	{
		return get(path, VSTable.class);
	}

	public VSGroup getGroup(String path)
	{
		return get(path, VSGroup.class);
	}

	public <T extends GProp<?>> T getPropFromReference(String ref)
	{
		return app.getRuntimePropFromReference(ref, true);
	}

	public PropCnr getRootParent()
	{
		return root;
	}

	public Object getRuntimeClassInstance(Class<?> type)
	{
		return app.getHandler(type);
	}

	public FolderURIPropCnr getModuleFolder(BaseModules folder)
	{
		return folders.computeIfAbsent(folder, f -> new FolderURIPropCnr(module + ":/" + f.getModuleDirectory()));
	}

	public AppSessionGyro getAppSessionGyro()
	{
		return app;
	}

	public IClientSessionGyro getClientSessionGyro()
	{
		return app.getCurrentClient();
	}

	/** Registers a handler instance whose annotated methods get the events of this VS. */
	public void addHandler(Object handler)
	{
		handlers.add(handler);
	}

	/** Runs the @OnVSCreate methods of the handler: the VS root ("") first, then the components. */
	public void fireCreates(Object handler)
	{
		for (boolean rootPass : new boolean[] { true, false })
			for (Method m : handler.getClass().getMethods())
			{
				OnVSCreate a = m.getAnnotation(OnVSCreate.class);
				if (a == null || a.name().isEmpty() != rootPass)
					continue;
				IVSComponent source = a.name().isEmpty() ? null : components.get(a.name());
				if (!a.name().isEmpty() && source == null)
					app.print("error: no component " + getReferencePropName() + "/" + a.name() + " for " + m.getName());
				else
					app.invoke(handler, m, new VSCreateEvent(this, source));
			}
	}

	void fireAction(VSAction action, IClientSessionGyro client)
	{
		String path = action.getPath();
		for (Object h : List.copyOf(handlers))
			for (Method m : h.getClass().getMethods())
			{
				OnVSAction one = m.getAnnotation(OnVSAction.class);
				OnVSActions many = m.getAnnotation(OnVSActions.class);
				boolean match = one != null && one.name().equals(path)
						|| many != null && Arrays.stream(many.value()).anyMatch(a -> a.name().equals(path));
				if (match)
					app.invoke(h, m, new VSActionEvent(this, action, client, null));
			}
	}

	void fireChange(VSField field)
	{
		String path = field.getPath();
		for (Object h : List.copyOf(handlers))
			for (Method m : h.getClass().getMethods())
			{
				OnVSChange one = m.getAnnotation(OnVSChange.class);
				OnVSChanges many = m.getAnnotation(OnVSChanges.class);
				boolean match = one != null && one.name().equals(path)
						|| many != null && Arrays.stream(many.value()).anyMatch(a -> a.name().equals(path));
				if (match)
					app.invoke(h, m, new VSChangeEvent(this, field, app.getCurrentClient()));
			}
	}

	void fireState(VSComponent source, IVSComponentState.State state)
	{
		String path = source.getPath();
		for (Object h : List.copyOf(handlers))
			for (Method m : h.getClass().getMethods())
			{
				OnVSState a = m.getAnnotation(OnVSState.class);
				if (a != null && a.name().equals(path))
					app.invoke(h, m, new VSStateEvent(this, source, state));
			}
	}
}
