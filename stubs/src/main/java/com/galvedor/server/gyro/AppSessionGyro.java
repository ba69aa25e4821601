// Stand-in for the application platform: one app session; it prints what a user would see and runs the handlers.
package com.galvedor.server.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthenticationUI;
import com.galvedor.text.KString;
import com.galvedor.user.SessionUserIdentifier;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class AppSessionGyro implements IAppSessionGyro, IToaster
{
	private record Box(IMessageBox.Callback callback, int buttons)
	{
	}

	private final AppFactory factory;
	private final PrintStream out;
	private final List<ClientSessionGyro> clients = new ArrayList<>();
	private final Map<String, VirtualSpace> spaces = new LinkedHashMap<>();
	private final Map<String, UIPanelBase> panels = new LinkedHashMap<>();
	private final Map<String, TextTable> texts = new LinkedHashMap<>();
	private final Map<Class<?>, Object> handlers = new LinkedHashMap<>();
	private final Deque<Box> boxes = new ArrayDeque<>();
	private final Deque<Runnable> posted = new ArrayDeque<>();
	private final List<Consumer<IAppSessionGyro>> disposeListeners = new ArrayList<>();
	private final List<IAppSessionFocusProvider> focusProviders = new ArrayList<>();
	private IVSComponent focus;
	private AuthenticatedUser user;
	private UserAuthenticationUI authUI;
	private boolean disposed;

	public AppSessionGyro(AppFactory factory, PrintStream out)
	{
		this.factory = factory;
		this.out = out;
		ActiveUserSessions.sessionStarted(this);
	}

	/** Shows a line to the user: one transaction sent to the client. */
	public void print(String line)
	{
		out.println(line);
		SessionConnectionStatistics.getGlobalInstance().sent(line.getBytes(StandardCharsets.UTF_8).length);
	}

	public AppFactory getAppFactory()
	{
		return factory;
	}

	public String getAppID()
	{
		return factory.getAppID();
	}

	void addClient(ClientSessionGyro client)
	{
		clients.add(client);
	}

	@Override
	public ClientSessionGyro[] getClientSessionGyros()
	{
		return clients.toArray(new ClientSessionGyro[0]);
	}

	/** The client of the command being run: the stand-in has one. */
	public ClientSessionGyro getCurrentClient()
	{
		return clients.isEmpty() ? null : clients.get(0);
	}

	public void addVirtualSpace(VirtualSpace vs)
	{
		spaces.put(vs.getReferencePropName(), vs);
	}

	public void addPanel(UIPanelBase panel)
	{
		panels.put(panel.getReferencePropName(), panel);
	}

	/** Makes the one instance of the handler class of this session. */
	public Object addHandler(Class<?> type) throws ReflectiveOperationException
	{
		Object h = type.getConstructor().newInstance();
		handlers.put(type, h);
		return h;
	}

	/** The handler instance of the class (or of a subclass), or null. */
	public Object getHandler(Class<?> type)
	{
		Object h = handlers.get(type);
		if (h == null)
			for (Object o : handlers.values())
				if (type.isInstance(o))
					return o;
		return h;
	}

	public void addFocusProvider(IAppSessionFocusProvider provider)
	{
		focusProviders.add(provider);
		provider.onInitialized(this);
		IVSComponent initial = provider.getInitialVSFocus(this, getCurrentClient());
		if (initial != null)
			setFocus(initial);
	}

	/** Runs a handler method with the event; what it throws is printed. */
	public void invoke(Object handler, Method m, Object event)
	{
		try
		{
			if (m.getParameterCount() == 1)
				m.invoke(handler, event);
			else
				m.invoke(handler);
		}
		catch (InvocationTargetException e)
		{
			print("error: " + e.getCause());
			e.getCause().printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			print("error: " + e);
		}
	}

	/** Runs the @OnUICreate methods of the panel handler in the panel's order, parents first, the events carrying the VS. */
	public void fireUICreates(Object handler, UIPanelBase panel, VirtualSpace vs)
	{
		List<GProp<?>> order = new ArrayList<>();
		inPanelOrder(panel, order);
		List<Method> methods = new ArrayList<>(List.of(handler.getClass().getMethods()));
		methods.removeIf(m -> m.getAnnotation(OnUICreate.class) == null);
		methods.sort(Comparator.comparingInt(m -> order.indexOf(createSource(panel, m))));
		for (Method m : methods)
		{
			OnUICreate a = m.getAnnotation(OnUICreate.class);
			PropCnr source = createSource(panel, m);
			if (source instanceof UIComp comp)
				invoke(handler, m, new UICreateEvent(vs, comp));
			else
				print("error: no component " + panel.getReferencePropName() + "/" + a.name() + " for " + m.getName());
		}
	}

	private static PropCnr createSource(UIPanelBase panel, Method m)
	{
		String name = m.getAnnotation(OnUICreate.class).name();
		return name.isEmpty() ? panel : panel.find(name);
	}

	private static void inPanelOrder(PropCnr p, List<GProp<?>> order)
	{
		order.add(p);
		for (GProp<?> c : p.getProps())
			if (c instanceof PropCnr cnr)
				inPanelOrder(cnr, order);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends GProp<?>> T getRuntimePropFromReference(String ref, boolean mustExist)
	{
		int colon = ref.indexOf(":/");
		if (colon < 0)
			return null;
		String module = ref.substring(0, colon);
		String[] w = ref.substring(colon + 2).split("/", 3);
		if (w.length < 2)
			return null;
		String rest = w.length > 2 ? w[2] : "";
		switch (w[0])
		{
			case "vs":
				VirtualSpace vs = spaces.get(module + ":/vs/" + w[1]);
				return vs == null ? null : rest.isEmpty() ? (T) vs : (T) vs.getComponent(rest);
			case "text":
				TextTable t = texts.computeIfAbsent(module + "/" + w[1], k -> new TextTable(module, w[1]));
				return t.exists() && rest.isEmpty() ? (T) t : null;
			case "panel":
				for (UIPanelBase p : panels.values())
				{
					String pref = p.getReferencePropName();
					if (ref.equals(pref))
						return (T) p;
					if (ref.startsWith(pref + "/"))
						return (T) p.find(ref.substring(pref.length() + 1));
				}
				return null;
			default:
				return null;
		}
	}

	/** The component itself: the stand-in has one client. */
	@Override
	public IVSComponent getVirtualizedVSComponent(IVSComponent component)
	{
		return component;
	}

	@Override
	public void messageBox(IMessageBox.Callback callback, int icon, String title, String text)
	{
		messageBox(callback, icon, title, text, new String[] { "OK" });
	}

	@Override
	public void messageBox(IMessageBox.Callback callback, int icon, String title, String text, String[] buttons)
	{
		StringBuilder b = new StringBuilder("message: ").append(title).append(": ").append(text);
		for (int i = 0; i < buttons.length; i++)
			b.append(" [").append(i).append("] ").append(buttons[i]);
		print(b.toString());
		boxes.add(new Box(callback, buttons.length));
	}

	@Override
	public void messageBox(IMessageBox.Callback callback, IMessageBox.Icon icon, KString title, KString text, KString[] buttons)
	{
		String[] b = new String[buttons.length];
		for (int i = 0; i < b.length; i++)
			b[i] = buttons[i].getPLAINString(null);
		messageBox(callback, icon.ordinal() + 1, resolved(title), resolved(text), b);
	}

	/** The plain text with each text table reference {tt="Module:/text/table/id"} replaced by its text. */
	private String resolved(KString k)
	{
		return java.util.regex.Pattern.compile("\\{tt=\"([^\"]+)/([^/\"]+)\"}").matcher(k.getPLAINString(null)).replaceAll(m -> {
			TextTable t = getRuntimePropFromReference(m.group(1), false);
			String s = t == null ? null : t.getPlainTextID(m.group(2), null, null, null);
			return java.util.regex.Matcher.quoteReplacement(s == null ? m.group(2) : s);
		});
	}

	/** Answers the oldest open message box with the button index. */
	public void answer(int button)
	{
		Box box = boxes.poll();
		if (box == null)
			print("no message box is open");
		else if (button < 0 || button >= box.buttons())
		{
			boxes.addFirst(box);
			print("no button " + button);
		}
		else if (box.callback() != null)
			box.callback().onChoice(button);
	}

	@Override
	public void toast(String text)
	{
		print("toast: " + text);
	}

	@Override
	public void toast(String text, IToaster.Type type)
	{
		print("toast " + type + ": " + text);
	}

	@Override
	public void post(Runnable work)
	{
		posted.add(work);
	}

	/** Runs the posted work, including what it posts in turn. */
	public void runPosted()
	{
		for (Runnable r; (r = posted.poll()) != null;)
		{
			try
			{
				r.run();
			}
			catch (RuntimeException e)
			{
				print("error: " + e);
				e.printStackTrace();
			}
		}
	}

	public void setFocus(IVSComponent component)
	{
		pressed(component);
		print("focus: " + component.getReferencePropName());
	}

	/** A pressed button takes the focus; the user sees no change. */
	public void pressed(IVSComponent component)
	{
		focus = component;
	}

	public IVSComponent getCurrentFocus()
	{
		return focus;
	}

	@Override
	public IUserAuthenticationUI getUserAuthenticationUI()
	{
		if (authUI == null)
			authUI = new UserAuthenticationUI(this);
		return authUI;
	}

	/** The signed-in user; null signs out. */
	public void setAuthenticatedUser(AuthenticatedUser user)
	{
		this.user = user;
	}

	@Override
	public AuthenticatedUser getAuthenticatedUser()
	{
		return user;
	}

	@Override
	public SessionUserIdentifier getSessionUserIdentifier()
	{
		return user == null ? null : new SessionUserIdentifier(user.userName);
	}

	public LocaleInfo getLocale()
	{
		ClientSessionGyro c = getCurrentClient();
		return LocaleInfo.getLocaleInfo(c == null ? "en" : c.getLanguageCode());
	}

	public String getLanguageCode()
	{
		return getLocale().getLanguageCode();
	}

	/** The stand-in keeps no navigation history, so there is none to clear. */
	public void clearAppHistory()
	{
	}

	public void addDisposeListener(Consumer<IAppSessionGyro> listener)
	{
		disposeListeners.add(listener);
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	/** Ends the session: the dispose listeners and focus providers are told. */
	public void dispose()
	{
		if (disposed)
			return;
		disposed = true;
		for (Consumer<IAppSessionGyro> l : List.copyOf(disposeListeners))
			l.accept(this);
		for (IAppSessionFocusProvider p : focusProviders)
			p.onDisposed(this);
	}
}
