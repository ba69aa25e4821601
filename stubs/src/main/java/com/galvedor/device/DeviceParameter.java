// Stand-in for the application platform: a named parameter kept on the client's device.
package com.galvedor.device;

public class DeviceParameter
{
	public enum State
	{
		UNKNOWN, SUCCESS, NOT_FOUND
	}

	private final String name;
	private String value;
	private State state = State.UNKNOWN;

	public DeviceParameter(String name)
	{
		this(name, null);
	}

	public DeviceParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public State getState()
	{
		return state;
	}

	/** Filled by the client session when the parameter is read. */
	public void setResult(State state, String value)
	{
		this.state = state;
		this.value = value;
	}
}
