// Stand-in for the application platform: a barcode could not be made.
package com.galvedor.barcode;

public class BarcodeException extends Exception
{
	public BarcodeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
