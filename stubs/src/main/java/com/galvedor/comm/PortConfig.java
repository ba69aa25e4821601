// Stand-in for the application platform: the configuration a started port runs with.
package com.galvedor.comm;

public class PortConfig
{
	/** The port number in use. */
	public int port;

	/** The address the port is bound to. */
	public String bindAddress;

	public PortConfig(int port, String bindAddress)
	{
		this.port = port;
		this.bindAddress = bindAddress;
	}
}
