// Stand-in for the application platform: a QR code of a text, drawn as SVG squares with zxing.
package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class BarcodeURN
{
	private final String svg;

	public BarcodeURN(String text, ErrorCorrectionLevel level) throws BarcodeException
	{
		BitMatrix m;
		try
		{
			m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
					Map.of(EncodeHintType.ERROR_CORRECTION, level, EncodeHintType.MARGIN, 4));
		}
		catch (WriterException | IllegalArgumentException e)
		{
			throw new BarcodeException("No QR code for the text: " + e.getMessage(), e);
		}
		StringBuilder sb = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
				.append(m.getWidth()).append(' ').append(m.getHeight())
				.append("\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/>");
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					sb.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"1\" height=\"1\"/>");
		svg = sb.append("</svg>").toString();
	}

	/** The SVG as a data URL ("data:image/svg+xml;base64,..."), ready for an image source. */
	public String getSVG()
	{
		return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
	}
}
