// Stand-in for the application platform: a plain or HTML text.
package com.galvedor.text;

public class KString
{
	public enum Type
	{
		PLAIN, HTML
	}

	public static final KString EMPTY = newPlainKString("");

	private final Type type;
	private final String raw;

	public KString(Type type, String raw) throws KStringException
	{
		if (type == null || raw == null)
			throw new KStringException("A text needs a type and a string");
		this.type = type;
		this.raw = raw;
	}

	private KString(String plain, Type type)
	{
		this.type = type;
		this.raw = plain;
	}

	public static KString newPlainKString(String text)
	{
		return new KString(text == null ? "" : text, Type.PLAIN);
	}

	public boolean isPLAIN()
	{
		return type == Type.PLAIN;
	}

	public String getRawString()
	{
		return raw;
	}

	/** The text without HTML tags. */
	public String getPLAINString(IKStringInfoProvider provider)
	{
		if (isPLAIN())
			return raw;
		return raw.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	public KString toPlainKString()
	{
		return isPLAIN() ? this : newPlainKString(getPLAINString(null));
	}

	@Override
	public String toString()
	{
		return getPLAINString(null);
	}
}
