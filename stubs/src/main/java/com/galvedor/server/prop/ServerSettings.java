// Stand-in for the application platform: the server settings, read from and written to one properties file.
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The settings file is in java.util.Properties syntax, UTF-8. Keys without a section prefix are
 * server settings. The sections are the environments (a list, then env.&lt;name&gt;.&lt;key&gt;),
 * the applications (app.&lt;ID&gt;.env names the environment, app.&lt;ID&gt;.&lt;key&gt;), the ports
 * (a list, then port.&lt;name&gt;.&lt;key&gt;) and the mail senders (a list, then
 * mail.&lt;name&gt;.&lt;key&gt;). A whole number is read as a number, true or false as a flag, anything
 * else as text. Secret passwords are kept in the file named by $secretsContext, not in this one.
 */
public class ServerSettings extends PropCnr
{
	private static final String HEADER = """
			# Server configuration (java.util.Properties syntax, UTF-8), written back by the server.
			# Keys without a section prefix are server settings. Sections:
			#   environments=<names>        env.<name>.<key>=<value>
			#   app.<ID>.env=<environment>  app.<ID>.<key>=<value>
			#   ports=<names>               port.<name>.<key>=<value>
			#   mailSenders=<names>         mail.<name>.<key>=<value>
			# A whole number is read as a number, true or false as a flag, anything else as text.
			""";

	public ServerSettings()
	{
		super(Atom.get("settings"));
	}

	/** The child props of the type, this container's own. */
	public <T> T[] getProps(Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (GProp<?> p : getProps())
			if (type.isInstance(p))
				found.add(type.cast(p));
		return toArray(found, type);
	}

	/** The props of the type anywhere below this container. */
	public <T> T[] getAllProps(Class<T> type)
	{
		List<T> found = new ArrayList<>();
		collect(this, type, found);
		return toArray(found, type);
	}

	private static <T> void collect(PropCnr cnr, Class<T> type, List<T> found)
	{
		for (GProp<?> p : cnr.getProps())
		{
			if (type.isInstance(p))
				found.add(type.cast(p));
			if (p instanceof PropCnr c)
				collect(c, type, found);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] toArray(List<T> list, Class<T> type)
	{
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	/**
	 * The child of the name and type: an environment, a port and a mail sender may have the same
	 * name. An int setting is also a prop of its own (IntProp), as the forms read it.
	 */
	@Override
	public <C> C getProp(String name, Class<C> type)
	{
		for (GProp<?> p : getProps())
			if (type.isInstance(p) && p.getPropName().equals(name))
				return type.cast(p);
		return type == IntProp.class && getValue(name) instanceof Integer i ? type.cast(new IntProp(Atom.get(name), i)) : null;
	}

	/** Adds the child unless one of its type has its name. */
	@Override
	public void addProp(GProp<?> prop) throws PropException
	{
		if (getProp(prop.getPropName(), prop.getClass()) != null)
			throw new PropException("'" + prop.getPropName() + "' is already in " + getReferencePropName());
		addProp2(prop);
	}

	public String getDefaultServerConfigurationEnvironmentName()
	{
		return getString("$defaultConfigEnv");
	}

	public String getDescription()
	{
		return getString(Atom.DESCR.getAtomName());
	}

	public WebServerPortConfig[] getPortConfigurations()
	{
		return getProps(WebServerPortConfig.class);
	}

	/** The base name followed by the first number that no prop has, e.g. port3. */
	public Atom createUniqueAtom(String base)
	{
		int n = 1;
		while (getProp(base + n) != null)
			n++;
		return Atom.get(base + n);
	}

	/** The domains of the comma list $letsEncryptDomains. */
	public LetsEncryptDomain[] getLetsEncryptDomains()
	{
		return Arrays.stream(ServerAppConfig.split(getString("$letsEncryptDomains")))
				.map(LetsEncryptDomain::new).toArray(LetsEncryptDomain[]::new);
	}

	public ServerAppConfig[] getAllServerAppConfigs()
	{
		return getAllProps(ServerAppConfig.class);
	}

	public boolean isStaySignedInEnabled()
	{
		return getBool("signin.staySignedIn", false);
	}

	/** The configured application whose ID or alias this is, or null. */
	public ServerAppConfig findServerAppConfig(String id)
	{
		for (ServerAppConfig ac : getAllServerAppConfigs())
			if (ac.getAppID().equals(id) || Arrays.asList(ac.getAliasNames()).contains(id))
				return ac;
		return null;
	}

	/**
	 * One text for each ID or alias that more than one configured application uses, in the
	 * environment given, or in all of them when it is null.
	 */
	public List<String> checkApplicationDefinitions(ServerConfigEnvProps env)
	{
		List<String> errors = new ArrayList<>();
		Map<String, ServerAppConfig> seen = new LinkedHashMap<>();
		for (ServerAppConfig ac : getAllServerAppConfigs())
		{
			if (env != null && ac.getServerConfigEnvironment() != env)
				continue;
			Set<String> names = new HashSet<>();
			names.add(ac.getAppID());
			names.addAll(Arrays.asList(ac.getAliasNames()));
			for (String name : names)
			{
				ServerAppConfig other = seen.putIfAbsent(name, ac);
				if (other != null)
					errors.add("The application ID or alias \"" + name + "\" of \"" + ac.getAppID()
							+ "\" is already used by \"" + other.getAppID() + "\"");
			}
		}
		return errors;
	}

	/** The loaded application is no longer in the server. */
	public void onApplicationUnload(AppFactory factory)
	{
		ServerShell.getInstance().unregisterApplication(factory.getAppDefinition());
	}

	/** The name of the secrets file, or null when the configuration has none. */
	public Object getSecretsContext()
	{
		return getString("$secretsContext");
	}

	// ---- the file ----

	/** Reads a settings file, and the secrets file it names. */
	public static ServerSettings read(File file) throws IOException
	{
		ServerSettings s = new ServerSettings();
		Map<String, Map<String, String>> apps = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : load(file).entrySet())
		{
			String k = e.getKey(), v = e.getValue();
			int dot = k.lastIndexOf('.');
			String section = k.substring(0, Math.max(0, k.indexOf('.')));
			String name = dot > section.length() ? k.substring(section.length() + 1, dot) : null;
			String key = k.substring(dot + 1);
			switch (name == null ? k : section)
			{
				case "environments" -> Arrays.stream(ServerAppConfig.split(v)).forEach(s::env);
				case "ports" -> Arrays.stream(ServerAppConfig.split(v)).forEach(s::port);
				case "mailSenders" -> Arrays.stream(ServerAppConfig.split(v)).forEach(s::mail);
				case "env" -> s.env(name).setValue(key, typed(v));
				case "port" -> s.port(name).setValue(key, typed(v));
				case "mail" -> s.mail(name).setValue(key, typed(v));
				case "app" -> apps.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(key, v);
				default -> s.setValue(k, typed(v));
			}
		}
		for (Map.Entry<String, Map<String, String>> app : apps.entrySet())
		{
			ServerAppConfig ac = new ServerAppConfig(Atom.get(app.getKey()));
			app.getValue().forEach((key, v) -> ac.setValue(key, key.equals("env") ? null : typed(v)));
			s.env(app.getValue().getOrDefault("env", s.getDefaultServerConfigurationEnvironmentName()))
					.getServerAppConfigs().addProp2(ac);
		}
		File secrets = s.secretsFile(file);
		if (secrets != null && secrets.isFile())
			for (Map.Entry<String, String> e : load(secrets).entrySet())
			{
				String k = e.getKey();
				if (k.startsWith("mail.") && k.endsWith(".password"))
				{
					PasswordProp pp = new PasswordProp(Atom.get("password"));
					pp.setPropValue(e.getValue());
					pp.setPropSecret(true);
					s.mail(k.substring(5, k.length() - 9)).addProp2(pp);
				}
			}
		for (WebServerPortConfig c : s.getPortConfigurations())
			c.setConfig(new PortController(c));
		return s;
	}

	/** Writes the settings to the file, and the secret passwords to the secrets file. */
	public void write(File file) throws IOException
	{
		StringBuilder b = new StringBuilder(HEADER);
		StringBuilder secrets = new StringBuilder("# The secret passwords of the server configuration.\n");
		values(b, "", this);
		ServerConfigEnvProps[] envs = getProps(ServerConfigEnvProps.class);
		b.append("\n# Environments\n");
		line(b, "environments", names(envs));
		for (ServerConfigEnvProps env : envs)
			values(b, "env." + env.getPropName() + ".", env);
		b.append("\n# Applications\n");
		for (ServerConfigEnvProps env : envs)
			for (ServerAppConfig ac : env.getServerAppConfigs().getServerAppConfigs())
			{
				line(b, "app." + ac.getAppID() + ".env", env.getPropName());
				values(b, "app." + ac.getAppID() + ".", ac);
			}
		WebServerPortConfig[] ports = getPortConfigurations();
		b.append("\n# Ports\n");
		line(b, "ports", names(ports));
		for (WebServerPortConfig port : ports)
			values(b, "port." + port.getPropName() + ".", port);
		MailProps[] senders = getProps(MailProps.class);
		b.append("\n# Mail senders\n");
		line(b, "mailSenders", names(senders));
		for (MailProps mp : senders)
		{
			values(b, "mail." + mp.getPropName() + ".", mp);
			PasswordProp pp = mp.getProp("password", PasswordProp.class);
			if (pp != null && pp.getPropValue() != null)
				line(secrets, "mail." + mp.getPropName() + ".password", pp.getPropValue());
		}
		Files.writeString(file.toPath(), b, StandardCharsets.UTF_8);
		File secretsFile = secretsFile(file);
		if (secretsFile != null)
			Files.writeString(secretsFile.toPath(), secrets, StandardCharsets.UTF_8);
	}

	private File secretsFile(File configFile)
	{
		String name = getString("$secretsContext");
		return name == null || name.isBlank() ? null
				: configFile.getAbsoluteFile().getParentFile().toPath().resolve(name).toFile();
	}

	private ServerConfigEnvProps env(String name)
	{
		ServerConfigEnvProps env = getProp(name, ServerConfigEnvProps.class);
		if (env == null)
			addProp2(env = new ServerConfigEnvProps(Atom.get(name)));
		return env;
	}

	private WebServerPortConfig port(String name)
	{
		WebServerPortConfig port = getProp(name, WebServerPortConfig.class);
		if (port == null)
			addProp2(port = new WebServerPortConfig(Atom.get(name)));
		return port;
	}

	private MailProps mail(String name)
	{
		MailProps mp = getProp(name, MailProps.class);
		if (mp == null)
			addProp2(mp = new MailProps(Atom.get(name)));
		return mp;
	}

	/** The lines of a properties file, in their order. */
	private static Map<String, String> load(File file) throws IOException
	{
		Map<String, String> entries = new LinkedHashMap<>();
		Properties p = new Properties()
		{
			@Override
			public synchronized Object put(Object key, Object value)
			{
				entries.put((String) key, (String) value);
				return super.put(key, value);
			}
		};
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			p.load(r);
		}
		return entries;
	}

	/** A whole number is an int, true or false a flag, anything else text. */
	static Object typed(String v)
	{
		if (v.equals("true") || v.equals("false"))
			return Boolean.valueOf(v);
		if (v.matches("0|-?[1-9]\\d{0,8}"))
			return Integer.valueOf(v);
		return v;
	}

	private static String names(GProp<?>[] props)
	{
		return String.join(",", Arrays.stream(props).map(GProp::getPropName).toList());
	}

	private static void values(StringBuilder b, String prefix, PropCnr cnr)
	{
		for (String name : cnr.getValueNames())
			line(b, prefix + name, String.valueOf(cnr.getValue(name)));
	}

	private static void line(StringBuilder b, String key, String value)
	{
		b.append(escape(key, true)).append('=').append(escape(value, false)).append('\n');
	}

	private static String escape(String s, boolean key)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\' -> b.append("\\\\");
				case '\n' -> b.append("\\n");
				case '\r' -> b.append("\\r");
				case '\t' -> b.append("\\t");
				case '=', ':', '#', '!', ' ' -> b.append(key || (i == 0 && c == ' ') ? "\\" + c : String.valueOf(c));
				default -> b.append(c);
			}
		}
		return b.toString();
	}
}
