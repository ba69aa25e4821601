// Stand-in for the application platform: starts the server, one app session with one client, and reads user commands a line at a time.
package com.galvedor.server;

import com.galvedor.api.ui.UI;
import com.galvedor.api.vs.VS;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.UserAuthentication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Commands: set REF TEXT, press REF, select TABLEREF [ROW...], show REF (a VS, a screen or a panel), answer N, passkey JSON|ERRORNAME,
 * open [NAME=VALUE...] (entry parameters; env.NAME=VALUE sets the client environment, env.device=ID opens it on another device;
 * verify=TOKEN confirms an e-mail), quit.
 */
public class Start
{
	private final PrintStream out;
	private final Properties app = new Properties();
	private final List<String> modules;
	private final AppFactory factory;
	private final String deviceID = UUID.randomUUID().toString();
	private AppSessionGyro session;
	private ClientSessionGyro client;

	public Start(PrintStream out, File serverDirectory, boolean signInAlone)
	{
		this.out = out;
		try (InputStream in = Start.class.getClassLoader().getResourceAsStream("galvedor/app.properties"))
		{
			if (in == null)
				throw new IllegalStateException("No galvedor/app.properties");
			app.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		ServerShell.boot(serverDirectory);
		UserAuthentication.seed();
		modules = signInAlone ? List.of("SignIn") : list("modules");
		ModuleProjectPropCnr[] projects = modules.stream().map(ModuleProjectPropCnr::new).toArray(ModuleProjectPropCnr[]::new);
		factory = new AppFactory(modules.get(0), projects, ServerShell.getInstance().externalProviders());
		open(Map.of(), Map.of());
	}

	private List<String> list(String key)
	{
		String v = app.getProperty(key, "").strip();
		return v.isEmpty() ? List.of() : Arrays.asList(v.split("\\s*,\\s*"));
	}

	/** The app session of the start. */
	public AppSessionGyro getAppSession()
	{
		return session;
	}

	/** A new app session with one client, as when a page is opened with the entry parameters. */
	private void open(Map<String, String> entry, Map<String, String> env)
	{
		if (session != null)
			session.dispose();
		session = new AppSessionGyro(factory, out);
		Map<String, String> clientEnv = new LinkedHashMap<>();
		clientEnv.put("browser", "Console");
		clientEnv.put("platform", System.getProperty("os.name"));
		clientEnv.putAll(env);
		client = new ClientSessionGyro(session, env.getOrDefault("device", deviceID), entry, clientEnv);
		client.makeCurrent();
		Map<String, VirtualSpace> firstVS = new LinkedHashMap<>();
		for (int i = 0; i < modules.size(); i++)
		{
			String module = modules.get(i);
			try
			{
				for (String name : list(module + ".vs"))
				{
					VirtualSpace vs = new VirtualSpace(module, name, session, factory.getModuleProjects()[i]);
					session.addVirtualSpace(vs);
					firstVS.putIfAbsent(module, vs);
				}
				for (String path : list(module + ".panels"))
					session.addPanel(UIPanelBase.load(module, path));
			}
			catch (IllegalStateException e)
			{
				out.println("error: " + e.getMessage());
			}
		}
		Map<Object, GProp<?>> targets = new LinkedHashMap<>();
		for (String name : list("handlers"))
		{
			try
			{
				Class<?> type = Class.forName(name);
				VS vs = type.getAnnotation(VS.class);
				UI ui = type.getAnnotation(UI.class);
				GProp<?> target = session.getRuntimePropFromReference(vs != null ? vs.ref() : ui != null ? ui.ref() : "", true);
				if (target == null)
					continue;
				Object h = session.addHandler(type);
				if (target instanceof VirtualSpace space)
					space.addHandler(h);
				targets.put(h, target);
			}
			catch (ReflectiveOperationException e)
			{
				out.println("error: handler " + name + ": " + e);
			}
		}
		targets.forEach((h, target) -> {
			if (target instanceof VirtualSpace space)
				space.fireCreates(h);
			else
			{
				String module = target.getReferencePropName().substring(0, target.getReferencePropName().indexOf(':'));
				session.fireUICreates(h, (UIPanelBase) target, firstVS.get(module));
			}
		});
		for (String module : modules)
			for (String name : list(module + ".focusProvider"))
			{
				try
				{
					session.addFocusProvider((IAppSessionFocusProvider) Class.forName(name).getConstructor().newInstance());
				}
				catch (ReflectiveOperationException e)
				{
					out.println("error: focus provider " + name + ": " + e);
				}
			}
		session.runPosted();
	}

	/** Runs one command line, then the work it posted. */
	public void command(String line)
	{
		String[] w = line.strip().split("\\s+", 3);
		client.makeCurrent();
		SessionConnectionStatistics.getGlobalInstance().received(line.getBytes(StandardCharsets.UTF_8).length);
		try
		{
			switch (w[0])
			{
				case "", "quit" -> {
				}
				case "set" -> set(w[1], w.length > 2 ? w[2] : "");
				case "press" -> press(w[1]);
				case "select" -> select(w[1], w.length > 2 ? w[2].split("\\s+") : new String[0]);
				case "show" -> show(w[1]);
				case "answer" -> session.answer(Integer.parseInt(w[1]));
				case "passkey" -> client.getEnvironment().answer(line.strip().substring("passkey".length()).strip());
				case "open" -> open(line.strip().substring("open".length()).strip());
				default -> out.println("unknown command: " + w[0]);
			}
		}
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
		{
			out.println("incomplete command: " + line);
		}
		catch (RuntimeException e)
		{
			out.println("error: " + e);
			e.printStackTrace();
		}
		session.runPosted();
	}

	private <T> T find(String ref, Class<T> type)
	{
		GProp<?> p = session.getRuntimePropFromReference(ref, true);
		if (!type.isInstance(p))
		{
			out.println("no " + type.getSimpleName() + " " + ref);
			return null;
		}
		return type.cast(p);
	}

	private static boolean shown(VSComponent c)
	{
		for (PropCnr p = c; p instanceof VSComponent v; p = p.getParent())
			if (!v.isVisible())
				return false;
		return true;
	}

	private boolean usable(VSComponent c)
	{
		if (c.isEnabled() && shown(c))
			return true;
		out.println((c.isEnabled() ? "hidden: " : "disabled: ") + c.getReferencePropName());
		return false;
	}

	private void set(String ref, String text)
	{
		VSField f = find(ref, VSField.class);
		if (f == null || !usable(f))
			return;
		try
		{
			f.set_String(text);
		}
		catch (ValueConversionException e)
		{
			out.println("error: " + e.getMessage());
		}
	}

	private void press(String ref)
	{
		VSAction a = find(ref, VSAction.class);
		if (a == null || !usable(a))
			return;
		// A pressed button takes the focus, in the panel that shows its VS.
		session.pressed(a);
		UILabel button = new UILabel(Atom.get(a.getPath()));
		new UIPanelBase(Atom.get(a.getVirtualSpace().getPropName()), a.getReferencePropName().substring(0,
				a.getReferencePropName().indexOf(":/") + 2) + "panel/" + a.getVirtualSpace().getPropName()).addProp2(button);
		client.setCurrentFocus(button);
		client.getEnvironment().pressed(a);
		a.invokeExecute(client);
	}

	private void select(String ref, String[] rows)
	{
		VSTable t = find(ref, VSTable.class);
		if (t == null)
			return;
		t.setSelection(Arrays.stream(rows).mapToInt(Integer::parseInt).toArray());
	}

	/** Prints the fields, actions and tables of a VS or of a group. */
	private void show(String ref)
	{
		GProp<?> p = session.getRuntimePropFromReference(ref, true);
		VirtualSpace vs = p instanceof VirtualSpace v ? v : p instanceof VSComponent c ? c.getVirtualSpace() : null;
		if (p instanceof UIComp panel)
		{
			showPanel(panel, "");
			return;
		}
		if (vs == null)
		{
			out.println("nothing to show at " + ref);
			return;
		}
		String prefix = p instanceof VSComponent c ? c.getPath() + "/" : "";
		for (VSComponent c : vs.getComponents())
		{
			if (!c.getPath().startsWith(prefix) && c != p)
				continue;
			StringBuilder b = new StringBuilder(c.getPath());
			if (c instanceof VSField f)
				b.append(" = ").append(f.get_String() == null ? "" : f.get_String());
			else if (c instanceof VSAction)
				b.append(" (action)");
			else if (!(c instanceof VSTable))
				continue;
			if (!c.isEnabled())
				b.append(" [disabled]");
			if (!shown(c))
				b.append(" [hidden]");
			if (c instanceof VSField f && f.getErrorMessage() != null)
				b.append(" error: ").append(f.getErrorMessage());
			if (c instanceof VSField f && f.getMessage() != null)
				b.append(" message: ").append(f.getMessage());
			out.println(b);
			if (c instanceof VSTable t)
			{
				List<Integer> selected = Arrays.stream(t.getSelectedIndicies()).boxed().toList();
				for (int i = 0; i < t.getRowCount(); i++)
				{
					List<String> cells = Arrays.stream(t.getRowValues(i)).map(Object::toString).toList();
					out.println((selected.contains(i) ? "  * " : "    ") + i + ": " + String.join(" | ", cells));
				}
			}
		}
	}

	/** Prints the components of a panel in their order: path, kind, text (HTML as written) and what a label is for. */
	private void showPanel(PropCnr cnr, String path)
	{
		for (GProp<?> g : cnr.getProps())
		{
			String p = g instanceof UIComp ? path + g.getPropName() : path;
			if (g instanceof UIComp c)
				out.println(p + " (" + c.getClass().getSimpleName() + ")" + (c.getText() == null ? "" : " " + c.getText().getRawString())
						+ (c instanceof UILabel l && l.getLabelReference() != null ? " for " + l.getLabelReference().getPropName() : ""));
			if (g instanceof PropCnr child)
				showPanel(child, g instanceof UIComp ? p + "/" : p);
		}
	}

	private void open(String args)
	{
		Map<String, String> entry = new LinkedHashMap<>();
		Map<String, String> env = new LinkedHashMap<>();
		for (String pair : args.isEmpty() ? new String[0] : args.split("\\s+"))
		{
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (name.startsWith("env."))
				env.put(name.substring(4), value);
			else
				entry.put(name, value);
		}
		String verify = entry.remove("verify");
		if (verify != null)
			out.println(AccountEmailChange.confirm(verify) ? "e-mail address verified" : "the verification link is not valid");
		if (verify == null || !entry.isEmpty() || !env.isEmpty())
			open(entry, env);
	}

	/** Args: [server directory] [--signin]; reads commands from standard input until quit. */
	public static void main(String[] args) throws IOException
	{
		File dir = new File("server");
		boolean signIn = false;
		for (String a : args)
			if (a.equals("--signin"))
				signIn = true;
			else
				dir = new File(a);
		Start start = new Start(System.out, dir, signIn);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.strip().equals("quit");)
			start.command(line);
		start.session.dispose();
	}
}
