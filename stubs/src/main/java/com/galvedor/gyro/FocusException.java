// Stand-in for the application platform: a component cannot take the focus.
package com.galvedor.gyro;

import com.galvedor.prop.PropException;

public class FocusException extends PropException
{
	private static final long serialVersionUID = 1L;

	public FocusException(String message)
	{
		super(message);
	}
}
