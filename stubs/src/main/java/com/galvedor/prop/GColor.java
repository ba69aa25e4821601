// Stand-in for the application platform: a colour with alpha.
package com.galvedor.prop;

public class GColor
{
	private final int argb;
	private final boolean hasAlpha;

	public GColor(int argb, boolean hasAlpha)
	{
		this.argb = argb;
		this.hasAlpha = hasAlpha;
	}

	@Override
	public String toString()
	{
		return hasAlpha ? String.format("#%08X", argb) : String.format("#%06X", argb & 0xFFFFFF);
	}
}
