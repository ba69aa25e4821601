// Stand-in for the application platform: a text cannot be made.
package com.galvedor.text;

public class KStringException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KStringException(String message)
	{
		super(message);
	}
}
