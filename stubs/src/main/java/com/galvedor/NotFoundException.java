// Stand-in for the application platform: something looked up does not exist.
package com.galvedor;

public class NotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public NotFoundException(String message)
	{
		super(message);
	}
}
