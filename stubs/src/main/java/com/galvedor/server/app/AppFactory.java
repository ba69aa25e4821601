// Stand-in for the application platform: a loaded application, its module projects and its external sign-in providers.
package com.galvedor.server.app;

import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.IServiceCreator;

import java.util.Map;

public class AppFactory
{
	private final String appID;
	private final ModuleProjectPropCnr[] projects;
	private final Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> providers;
	private final AppDefinition definition;
	private boolean disposed;

	/** An application started from the command line, with no definition; it is registered in the server. */
	public AppFactory(String appID, ModuleProjectPropCnr[] projects,
			Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> providers)
	{
		this(appID, projects, providers, null);
		if (ServerShell.getInstance() != null)
			ServerShell.getInstance().registerApplication(this);
	}

	AppFactory(String appID, ModuleProjectPropCnr[] projects,
			Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> providers, AppDefinition definition)
	{
		this.appID = appID;
		this.projects = projects;
		this.providers = providers;
		this.definition = definition;
	}

	public String getAppID()
	{
		return appID;
	}

	public ModuleProjectPropCnr[] getModuleProjects()
	{
		return projects;
	}

	public Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> getExternalAuthenticationProviderMap()
	{
		return providers;
	}

	/** The definition it was loaded from, or null for a command-line application. */
	public AppDefinition getAppDefinition()
	{
		return definition;
	}

	public void dispose()
	{
		disposed = true;
	}
}
