// Stand-in for the application platform: the one client (browser page) of an app session; device parameters are kept per device in memory.
package com.galvedor.server.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.comm.PortConfig;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.server.ServerShell;
import com.galvedor.text.IKStringInfoProvider;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSessionGyro implements IClientSessionGyro
{
	/** The device parameters of every device, kept by the server. */
	private static final Map<String, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
	private static volatile ClientSessionGyro current;

	/** How the client reached the server: the stand-in client comes through the server's first open port. */
	public static class EndPoint
	{
		public TransactionProcessor getTransactionProcessor()
		{
			return new TransactionProcessor();
		}
	}

	public static class TransactionProcessor
	{
		public PortConfig getPortConfig()
		{
			return ServerShell.getInstance().getClientPortConfig();
		}
	}

	private final AppSessionGyro app;
	private final String deviceID;
	private final Map<String, String> entry;
	private final EnvProps env;
	private final IKStringInfoProvider textInfo = new IKStringInfoProvider() { };
	private LocaleInfo locale;
	private UIComp uiFocus;

	/**
	 * @param entry the entry parameters of the page's URL.
	 * @param clientEnv what the browser tells of itself (e.g. browser, platform, deviceType, conditionalMediation).
	 */
	public ClientSessionGyro(AppSessionGyro app, String deviceID, Map<String, String> entry, Map<String, String> clientEnv)
	{
		this.app = app;
		this.deviceID = deviceID;
		this.entry = new HashMap<>(entry);
		this.env = new EnvProps(this, clientEnv);
		String lc = clientEnv.get("language");
		this.locale = LocaleInfo.getLocaleInfo(lc == null ? "en" : lc);
		app.addClient(this);
	}

	/** The client of the command being run, or null. */
	public static ClientSessionGyro current()
	{
		return current;
	}

	/** Makes this the client of the commands that follow. */
	public void makeCurrent()
	{
		current = this;
	}

	public AppSessionGyro getAppSessionGyro()
	{
		return app;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	/** E.g. "Firefox on Linux", from the client environment. */
	public String getDeviceName()
	{
		String browser = env.getClientEnv().getValue("browser");
		String platform = env.getClientEnv().getValue("platform");
		return (browser == null ? "Browser" : browser) + (platform == null ? "" : " on " + platform);
	}

	public EndPoint getClientEndPoint()
	{
		return new EndPoint();
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider()
	{
		return textInfo;
	}

	@Override
	public UIComp getCurrentFocus()
	{
		return uiFocus;
	}

	/** Sets the panel component the user is in. */
	public void setCurrentFocus(UIComp comp)
	{
		uiFocus = comp;
	}

	@Override
	public EnvProps getEnvironment()
	{
		return env;
	}

	@Override
	public String getEntryParameter(String name)
	{
		return entry.get(name);
	}

	/** The external base URL is the server setting serverURL (default http://localhost:8080); the domain is its host. */
	@Override
	public SessionInfo getClientSessionInfo()
	{
		ServerShell server = ServerShell.getInstance();
		String url = server == null ? null : server.getServerSettings().getString("serverURL");
		if (url == null || url.isBlank())
			url = "http://localhost:8080";
		return new SessionInfo(url, URI.create(url).getHost(), getLanguageCode());
	}

	@Override
	public boolean triggerRemoteOpenWindow(String url, String target)
	{
		app.print("open window: " + url);
		return true;
	}

	@Override
	public void credentialsAccepted(UIContainer form)
	{
		if (form == null)
			throw new IllegalArgumentException("No form");
		app.print("credentials accepted: " + form.getReferencePropName());
	}

	@Override
	public void setLocale(LocaleInfo locale)
	{
		this.locale = locale;
	}

	@Override
	public String getLanguageCode()
	{
		return locale.getLanguageCode();
	}

	@Override
	public boolean getDeviceParameters(DeviceParameter[] parameters)
	{
		Map<String, String> stored = DEVICES.getOrDefault(deviceID, Map.of());
		for (DeviceParameter p : parameters)
		{
			String v = stored.get(p.getName());
			p.setResult(v == null ? DeviceParameter.State.NOT_FOUND : DeviceParameter.State.SUCCESS, v);
		}
		return true;
	}

	/** Stores the parameters on the device; a null value removes one. */
	@Override
	public boolean saveDeviceParameters(DeviceParameter[] parameters)
	{
		Map<String, String> stored = DEVICES.computeIfAbsent(deviceID, d -> new ConcurrentHashMap<>());
		for (DeviceParameter p : parameters)
			if (p.getValue() == null)
				stored.remove(p.getName());
			else
				stored.put(p.getName(), p.getValue());
		return true;
	}
}
