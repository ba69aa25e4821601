// Stand-in for the application platform: an int prop.
package com.galvedor.prop;

public class IntProp extends GProp<Integer>
{
	public IntProp(Atom name, int value)
	{
		super(name);
		this.value = value;
	}

	public int getInt()
	{
		return value;
	}

	public void setInt(int value)
	{
		this.value = value;
	}
}
