// Stand-in for the application platform: a prop operation failed.
package com.galvedor.prop;

public class PropException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PropException(String message)
	{
		super(message);
	}
}
