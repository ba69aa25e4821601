// Stand-in for the application platform: a port controller that binds a server socket on the configured address and port.
package com.galvedor.server.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Start binds the socket, stop closes it; open and close only say whether new connections are
 * taken. The stand-in takes no connections on the socket.
 */
class PortController implements IPortController
{
	/** The address a configuration without a bind address is bound to. */
	static final String DEFAULT_BIND = "127.0.0.1";

	private final WebServerPortConfig config;
	private final PortConfig running;
	private State state = State.UNINITIALIZED;
	private ServerSocket socket;

	PortController(WebServerPortConfig config)
	{
		this.config = config;
		running = new PortConfig(config.getPort(), bind());
	}

	private String bind()
	{
		String bind = config.getBindAddress();
		return bind == null || bind.isBlank() ? DEFAULT_BIND : bind.trim();
	}

	private String named()
	{
		return "Port " + config.getName() + " (" + running.port + " on " + running.bindAddress + ")";
	}

	@Override
	public PortConfig getConfiguration()
	{
		return running;
	}

	@Override
	public synchronized State getState()
	{
		return state;
	}

	@Override
	public synchronized String start(boolean wait)
	{
		if (socket != null)
			return named() + " is started already";
		state = State.STARTING;
		running.port = config.getPort();
		running.bindAddress = bind();
		try
		{
			socket = new ServerSocket();
			socket.bind(new InetSocketAddress(running.bindAddress, running.port));
			running.port = socket.getLocalPort();
			state = State.STARTED;
			return null;
		}
		catch (IOException | IllegalArgumentException e)
		{
			closeSocket();
			state = State.FAILED;
			return named() + ": " + e.getMessage();
		}
	}

	@Override
	public synchronized String open(boolean wait)
	{
		if (state != State.STARTED && state != State.CLOSED)
			return named() + " is " + state.toString().toLowerCase() + ", it cannot be opened";
		state = State.OPEN;
		return null;
	}

	@Override
	public synchronized String close(boolean wait)
	{
		if (state != State.OPEN)
			return named() + " is not open";
		state = State.CLOSED;
		return null;
	}

	@Override
	public synchronized String stop(boolean wait)
	{
		if (socket == null)
			return named() + " is not started";
		closeSocket();
		state = State.STOPPED;
		return null;
	}

	@Override
	public synchronized void dispose()
	{
		closeSocket();
		state = State.STOPPED;
	}

	private void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			// closed anyway
		}
		socket = null;
	}
}
