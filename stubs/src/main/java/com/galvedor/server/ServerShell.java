// Stand-in for the application platform: the server, its settings file, applications, ports and mail; it never exits the process.
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.MailProps;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.webengine.WebEngineStats;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The server of a directory: boot copies the seed settings into the directory when it has none,
 * loads them, starts and opens the ports and loads the configured applications.
 */
public class ServerShell implements IServer
{
	/** Who started the server and can start it again after it exits. */
	public enum Supervisor
	{
		NONE("none"), SCRIPT("start script"), SERVICE("service");

		public final String option;

		Supervisor(String option)
		{
			this.option = option;
		}
	}

	/** Why the server refuses to exit. */
	public enum ExitRefusal
	{
		UNSUPERVISED, DEVELOPMENT_SERVER, NO_UPDATE_PENDING, UPDATE_REQUEST_FAILED, ALREADY_EXITING
	}

	/** The exit kinds of getExitRefusal. */
	private static final int STOP = 0, RESTART = 100, UPDATE = 101;
	private static final String SEED = "galvedor/seed/";

	private static volatile ServerShell instance;
	private static volatile File pendingUpdate;
	/** The stand-in server is run by its start, which stands for the start script. */
	private static final Supervisor SUPERVISOR = Supervisor.SCRIPT;

	private final File directory;
	private final File configFile;
	private final ServerProperties properties;
	private final long startTime = System.currentTimeMillis();
	private final WebEngineStats webEngineStats = new WebEngineStats(Instant.ofEpochMilli(startTime));
	private final List<AppFactory> applications = new ArrayList<>();
	private volatile State state = State.STARTING;

	private ServerShell(File directory) throws IOException
	{
		this.directory = directory.getAbsoluteFile();
		configFile = new File(this.directory, "server-config.properties");
		properties = new ServerProperties(ServerSettings.read(configFile));
	}

	/** The server of the directory, with the seed settings when the directory has none. */
	public static synchronized ServerShell boot(File serverDirectory)
	{
		try
		{
			if (instance != null)
				instance.stopPorts();
			Files.createDirectories(serverDirectory.toPath());
			if (!new File(serverDirectory, "server-config.properties").exists())
			{
				copySeed("server-config.properties", new File(serverDirectory, "server-config.properties"));
				copySeed("demo.app", new File(serverDirectory, "apps/demo.app"));
				// The seed's application file is named by its place in the new directory, wherever the start runs.
				Path config = new File(serverDirectory, "server-config.properties").toPath();
				Files.writeString(config, Files.readString(config).replace("=apps/demo.app",
						"=" + new File(serverDirectory, "apps/demo.app").getAbsolutePath()));
			}
			ServerShell shell = new ServerShell(serverDirectory);
			instance = shell;
			shell.start();
			return shell;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("The server cannot start in " + serverDirectory + ": " + e.getMessage(), e);
		}
	}

	private static void copySeed(String name, File to) throws IOException
	{
		if (to.exists())
			return;
		Files.createDirectories(to.getParentFile().toPath());
		try (InputStream in = ServerShell.class.getClassLoader().getResourceAsStream(SEED + name))
		{
			if (in == null)
				throw new IOException("The seed " + SEED + name + " is missing");
			Files.copy(in, to.toPath());
		}
	}

	private void start() throws IOException
	{
		Files.createDirectories(getUpdatesDirectory().toPath());
		for (WebServerPortConfig c : getServerSettings().getPortConfigurations())
		{
			String err = c.getController().start(true);
			if (err == null)
				err = c.getController().open(true);
			if (err != null)
				System.out.println("server: " + err);
		}
		for (ServerAppConfig ac : getServerSettings().getAllServerAppConfigs())
			if (ac.getFileName() != null)
				try
				{
					new AppDefinition(ac.getAppID(), new LinkedHashSet<>(Arrays.asList(ac.getAliasNames())),
							ac.getServerConfigEnvironment().getPropName(), new File(ac.getFileName()), true).loadApplication(this);
				}
				catch (Exception e)
				{
					System.out.println("server: the application " + ac.getAppID() + " is not loaded: " + e.getMessage());
				}
		state = State.STARTED;
	}

	private void stopPorts()
	{
		for (WebServerPortConfig c : getServerSettings().getPortConfigurations())
			if (c.getController() != null)
				c.getController().dispose();
	}

	public static ServerShell getInstance()
	{
		return instance;
	}

	@Override
	public State getState()
	{
		return state;
	}

	public File getCurrentDirectory()
	{
		return directory;
	}

	public File getServerConfigFile()
	{
		return configFile;
	}

	public ServerProperties getServerProperties()
	{
		return properties;
	}

	public ServerSettings getServerSettings()
	{
		return properties.getServerSettings();
	}

	public void saveServerConfig() throws IOException
	{
		getServerSettings().write(configFile);
	}

	public long getStartTime()
	{
		return startTime;
	}

	public ActiveUserSessions getActiveUserSessions()
	{
		return ActiveUserSessions.getInstance();
	}

	public WebEngineStats getWebEngineStats()
	{
		return webEngineStats;
	}

	// ---- applications ----

	public synchronized Collection<AppFactory> getApplications()
	{
		return List.copyOf(applications);
	}

	/** The loaded application of the ID or alias, or null. */
	public synchronized AppFactory getApplication(String id)
	{
		for (AppFactory f : applications)
			if (f.getAppID().equals(id) || f.getAppDefinition() != null && f.getAppDefinition().getAppAliases().contains(id))
				return f;
		return null;
	}

	/** Adds a loaded application to the server. */
	public synchronized void registerApplication(AppFactory factory)
	{
		applications.add(factory);
	}

	public synchronized void unregisterApplication(AppDefinition definition)
	{
		applications.removeIf(f -> f.getAppDefinition() == definition);
	}

	/** The external sign-in providers named in the setting signin.providers, a comma list. */
	public Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> externalProviders()
	{
		Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> map = new EnumMap<>(AuthenticationProvider.class);
		String list = getServerSettings().getString("signin.providers");
		for (String name : list == null ? new String[0] : list.split(","))
			if (!name.isBlank())
				map.put(AuthenticationProvider.valueOf(name.trim()), new IServiceCreator<AbstractOAuthService>() { });
		return map;
	}

	// ---- ports ----

	/** The configuration of the first open port, the one a client of the server comes through; null when none is open. */
	public PortConfig getClientPortConfig()
	{
		for (WebServerPortConfig c : getServerSettings().getPortConfigurations())
			if (c.getController() != null && c.getController().getState() == IPortController.State.OPEN)
				return c.getController().getConfiguration();
		return null;
	}

	// ---- mail ----

	/** The default mail sender, or null when no sender is the default. */
	public MailSender getDefaultMailSender() throws AddressException, NoSuchProviderException, IOException
	{
		MailProps mp = MailProps.findDefaultSender(getServerSettings().getProps(MailProps.class));
		return mp == null ? null : mp.getMailSender(directory);
	}

	public MailSender getMailSender(String name) throws AddressException, IOException
	{
		MailProps mp = getServerSettings().getProp(name, MailProps.class);
		if (mp == null)
			throw new NotFoundException("There is no mail sender \"" + name + "\"");
		return mp.getMailSender(directory);
	}

	/** The link that verifies the address, with a new token of the user. */
	public String getEmailVerificationURL(BasicUserInfo user, String address, String base)
	{
		return base + "?verify=" + AccountEmailChange.newVerificationToken(user, address);
	}

	// ---- updates, restart and stop ----

	public File getUpdatesDirectory()
	{
		return new File(directory, "updates");
	}

	public static File getPendingUpdate()
	{
		return pendingUpdate;
	}

	public static void setPendingUpdate(File update)
	{
		pendingUpdate = update;
	}

	public static Supervisor getSupervisor()
	{
		return SUPERVISOR;
	}

	/** Null when the server may exit: 0 to stop, 100 to restart, 101 to restart with the pending update. */
	public ExitRefusal getExitRefusal(int kind)
	{
		if (state == State.STOPPING || state == State.STOPPED)
			return ExitRefusal.ALREADY_EXITING;
		if (kind != STOP && SUPERVISOR == Supervisor.NONE)
			return ExitRefusal.UNSUPERVISED;
		if (kind == UPDATE && pendingUpdate == null)
			return ExitRefusal.NO_UPDATE_PENDING;
		return null;
	}

	/**
	 * The update is asked for in the file update.request of the updates directory. The stand-in
	 * then says what it would do; the process goes on.
	 */
	public synchronized ExitRefusal restart(boolean withUpdate, String who)
	{
		ExitRefusal refusal = getExitRefusal(withUpdate ? UPDATE : RESTART);
		if (refusal != null)
			return refusal;
		if (withUpdate)
			try
			{
				Files.writeString(new File(getUpdatesDirectory(), "update.request").toPath(),
						pendingUpdate.getName() + "\n", StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				ILog.SEVERE(getClass(), "The update request cannot be written", e);
				return ExitRefusal.UPDATE_REQUEST_FAILED;
			}
		exiting("restart" + (withUpdate ? " with the update " + pendingUpdate.getName() : ""), who);
		return null;
	}

	public synchronized ExitRefusal stop(String who)
	{
		ExitRefusal refusal = getExitRefusal(STOP);
		if (refusal != null)
			return refusal;
		exiting("stop", who);
		return null;
	}

	private void exiting(String what, String who)
	{
		state = State.STOPPING;
		System.out.println("server: " + who + " asked the server to " + what + "; the stand-in would exit now, it keeps running");
	}
}
