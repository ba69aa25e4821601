// Stand-in for the application platform: a password prop, kept as typed and marked secret.
package com.galvedor.prop;

public class PasswordProp extends GProp<String>
{
	private boolean secret;

	public PasswordProp(Atom name)
	{
		super(name);
	}

	public void setPropValue(String value)
	{
		this.value = value;
	}

	public String getPropValue()
	{
		return value;
	}

	public void setPropSecret(boolean secret)
	{
		this.secret = secret;
	}
}
