// Stand-in for the application platform: an image made at run time.
package com.galvedor.prop.image;

public class RuntimeImageDefinition implements IImageTarget
{
	private final String id;
	private final ClientImageData data;

	public RuntimeImageDefinition(String id, ClientImageData data)
	{
		this.id = id;
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "image " + id;
	}
}
