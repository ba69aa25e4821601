// Stand-in for the application platform: short notices shown to the user.
package com.galvedor.gyro;

public interface IToaster
{
	enum Type
	{
		INFO, WARNING, ERROR
	}

	void toast(String text);

	void toast(String text, Type type);
}
