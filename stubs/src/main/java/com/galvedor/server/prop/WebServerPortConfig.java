// Stand-in for the application platform: one port configuration (name, protocol 0 HTTP / 1 HTTPS, port, bind address, domains).
package com.galvedor.server.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class WebServerPortConfig extends PropCnr
{
	private IPortController controller;

	public WebServerPortConfig(Atom name)
	{
		super(name);
	}

	/** The name given to the configuration, else its prop name. */
	public String getName()
	{
		return isNamed() ? getString("name").trim() : getPropName();
	}

	public boolean isNamed()
	{
		String name = getString("name");
		return name != null && !name.isBlank();
	}

	public String getPortDescription()
	{
		String bind = getBindAddress();
		return getName() + ": " + (getProtocol() == 1 ? "HTTPS" : "HTTP") + " port " + getPort() + " on "
				+ (bind == null || bind.isEmpty() ? PortController.DEFAULT_BIND : bind);
	}

	public int getProtocol()
	{
		return getInt("protocol", -1);
	}

	public int getPort()
	{
		return getInt("port", 0);
	}

	public String getBindAddress()
	{
		return getString("bindAddress");
	}

	public String getDomainNames()
	{
		return getString("domainNames");
	}

	public Set<String> getDomainNamesSet()
	{
		return new LinkedHashSet<>(Arrays.asList(ServerAppConfig.split(getDomainNames())));
	}

	public String getDescription()
	{
		return getString(Atom.DESCR.getAtomName());
	}

	public IPortController getController()
	{
		return controller;
	}

	/** Attaches the controller that runs this configuration; null detaches it. */
	public void setConfig(IPortController controller)
	{
		this.controller = controller;
	}
}
