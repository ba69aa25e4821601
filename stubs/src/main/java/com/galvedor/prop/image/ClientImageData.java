// Stand-in for the application platform: image data sent to a client.
package com.galvedor.prop.image;

public class ClientImageData
{
	private final SVGInfo svg;

	public ClientImageData(SVGInfo svg)
	{
		this.svg = svg;
	}
}
