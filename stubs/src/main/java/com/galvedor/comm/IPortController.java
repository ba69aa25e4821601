// Stand-in for the application platform: the controller of one server port.
package com.galvedor.comm;

public interface IPortController
{
	enum State
	{
		UNINITIALIZED, STARTING, STARTED, OPEN, CLOSED, STOPPED, FAILED
	}

	PortConfig getConfiguration();

	State getState();

	/** Each of these returns an error text, or null when done. */
	String start(boolean wait);

	String open(boolean wait);

	String close(boolean wait);

	String stop(boolean wait);

	void dispose();
}
