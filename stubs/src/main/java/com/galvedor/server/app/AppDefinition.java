// Stand-in for the application platform: the definition of an application to load from its file.
package com.galvedor.server.app;

import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.prop.ServerApplicationSetupException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An application file is a properties file; its key "modules" lists the module projects, e.g.
 * modules=Demo. A relative file is found in the server's current directory.
 */
public class AppDefinition
{
	private final String id;
	private final Set<String> aliases;
	private final File file;
	private boolean disposed;

	/**
	 * @param envName the environment the application is configured in.
	 * @param configured whether the application is in the server configuration.
	 */
	public AppDefinition(String id, Set<String> aliases, String envName, File file, boolean configured)
	{
		this.id = id;
		this.aliases = Set.copyOf(aliases);
		this.file = file;
	}

	/** Reads the application file and registers the application in the server. */
	public AppFactory loadApplication(ServerShell shell) throws ServerApplicationSetupException, IOException
	{
		// A relative path is taken from the working directory, where the Applications page checks it.
		File f = file.getAbsoluteFile();
		if (!f.isFile())
			throw new ServerApplicationSetupException("The application file " + f + " does not exist");
		for (String name : names())
			if (shell.getApplication(name) != null)
				throw new ServerApplicationSetupException("The application ID or alias \"" + name + "\" is loaded already");
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
		{
			p.load(r);
		}
		ModuleProjectPropCnr[] projects = Arrays.stream(p.getProperty("modules", "").split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).map(ModuleProjectPropCnr::new)
				.toArray(ModuleProjectPropCnr[]::new);
		AppFactory factory = new AppFactory(id, projects, Map.of(), this);
		shell.registerApplication(factory);
		return factory;
	}

	/** The ID and the aliases. */
	Collection<String> names()
	{
		List<String> names = new ArrayList<>(aliases);
		names.add(0, id);
		return names;
	}

	public Collection<String> getAppAliases()
	{
		return aliases;
	}

	public void dispose()
	{
		disposed = true;
	}
}
