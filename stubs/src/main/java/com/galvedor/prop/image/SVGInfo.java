// Stand-in for the application platform: an SVG image, parsed to check it is well-formed XML.
package com.galvedor.prop.image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class SVGInfo
{
	private final String svg;

	private SVGInfo(String svg)
	{
		this.svg = svg;
	}

	public static SVGInfo fromString(String svg) throws IOException, SAXException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
		return new SVGInfo(svg);
	}

	public String getSVG()
	{
		return svg;
	}
}
