// Stand-in for the application platform: a value does not fit the type of a field.
package com.galvedor.prop;

public class ValueConversionException extends PropException
{
	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message)
	{
		super(message);
	}
}
