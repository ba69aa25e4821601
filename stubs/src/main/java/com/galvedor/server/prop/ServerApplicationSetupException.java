// Stand-in for the application platform: an application that cannot be set up in the server.
package com.galvedor.server.prop;

public class ServerApplicationSetupException extends Exception
{
	public ServerApplicationSetupException(String message)
	{
		super(message);
	}
}
