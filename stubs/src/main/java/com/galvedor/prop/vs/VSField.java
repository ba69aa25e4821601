// Stand-in for the application platform: a VS field; a value that really changes fires its @OnVSChange handlers.
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.KString;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VSField extends VSComponent
{
	private final String type;
	private Object value;
	private String errorMessage;
	private KString message;
	private int messageType;
	private boolean readOnly;
	private final List<IVSFieldListener> listeners = new ArrayList<>();
	/** The rows this field is chosen from, or null. */
	VSTable choices;

	/**
	 * @param type string, boolean, integer, long, double, datetime, kstring, password or image; null takes any value as is (a table cell).
	 */
	public VSField(Atom name, String type)
	{
		super(name);
		this.type = type;
		this.value = "string".equals(type) || "password".equals(type) ? "" : "boolean".equals(type) ? Boolean.FALSE : null;
	}

	/** The value in the field's type. */
	private Object convert(Object v) throws ValueConversionException
	{
		if (v == null || type == null)
			return v;
		String s = v instanceof KString k ? k.getRawString() : v.toString().trim();
		try
		{
			switch (type)
			{
				case "string", "password":
					return v instanceof KString k ? k.getRawString() : v.toString();
				case "kstring":
					return v instanceof KString ? v : KString.newPlainKString(v.toString());
				case "boolean":
					if (v instanceof Boolean)
						return v;
					if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
						return Boolean.valueOf(s);
					break;
				case "integer":
					return v instanceof Number n ? (Object) n.intValue() : s.isEmpty() ? null : Integer.valueOf(s);
				case "long":
					return v instanceof Number n ? (Object) n.longValue() : s.isEmpty() ? null : Long.valueOf(s);
				case "double":
					return v instanceof Number n ? (Object) n.doubleValue() : s.isEmpty() ? null : Double.valueOf(s);
				case "datetime":
					return v instanceof LocalDateTime ? v : s.isEmpty() ? null : LocalDateTime.parse(s);
				default:
					return v;
			}
		}
		catch (NumberFormatException | DateTimeParseException e)
		{
			// falls through to the error below
		}
		throw new ValueConversionException("'" + v + "' is no " + type + " for " + getReferencePropName());
	}

	/** Stores the value; a real change fires the change handlers (an empty text field emptied is none). Returns whether it changed. */
	private boolean store(Object v) throws ValueConversionException
	{
		Object c = convert(v);
		if (Objects.equals(value, c))
			return false;
		boolean empty = "".equals(value) && c == null || value == null && "".equals(c);
		value = c;
		if (empty)
			return false;
		if (choices != null)
			choices.choose(get_String());
		VirtualSpace vs = getVirtualSpace();
		if (vs != null)
			vs.fireChange(this);
		return true;
	}

	public boolean set_String(String s) throws ValueConversionException
	{
		return store(s);
	}

	/** The row of a choice box was chosen: the field takes its value. */
	void chosen(Value v)
	{
		try
		{
			store(v.value);
		}
		catch (ValueConversionException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String get_String()
	{
		return value == null ? null : value instanceof KString k ? k.getRawString() : value.toString();
	}

	public void set_Boolean(boolean b) throws ValueConversionException
	{
		store(b);
	}

	public Boolean get_Boolean()
	{
		return value == null ? null : value instanceof Boolean b ? b : Boolean.valueOf(value.toString().trim());
	}

	public void set_Integer(Integer i) throws ValueConversionException
	{
		store(i);
	}

	public Integer get_Integer()
	{
		if (value instanceof Number n)
			return n.intValue();
		try
		{
			return value == null ? null : Integer.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public void set_Long(long l) throws ValueConversionException
	{
		store(l);
	}

	public void set_Double(double d) throws ValueConversionException
	{
		store(d);
	}

	public void set_KString(KString k) throws ValueConversionException
	{
		store(k);
	}

	public void set_LocalDateTime(LocalDateTime t) throws ValueConversionException
	{
		store(t);
	}

	/** The class of the values this field holds; Object for a table cell. */
	public Class<?> getValueType()
	{
		if (type == null)
			return Object.class;
		return switch (type)
		{
			case "boolean" -> Boolean.class;
			case "integer" -> Integer.class;
			case "long" -> Long.class;
			case "double" -> Double.class;
			case "datetime" -> LocalDateTime.class;
			case "kstring" -> KString.class;
			case "image" -> IImageTarget.class;
			default -> String.class;
		};
	}

	/** Shows the image in an image field; null clears it. */
	public void setImage(IImageTarget image)
	{
		value = image;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public Value getRawValue()
	{
		return new Value(value);
	}

	/** Sets the value of a table cell, which fires nothing. */
	void setCell(Object v)
	{
		value = v;
	}

	/** Sets the error message; it replaces a message of the error type (1) that setMessage gave. */
	public void setErrorMessage(String text)
	{
		errorMessage = text;
		if (messageType == 1)
			message = null;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setMessage(KString text, int type)
	{
		message = text;
		messageType = type;
	}

	public KString getMessage()
	{
		return message;
	}

	public void clearMessage()
	{
		errorMessage = null;
		message = null;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void requestFocus(IVSComponent source)
	{
		requestFocus();
	}

	public List<IVSFieldListener> getFieldListeners()
	{
		return listeners;
	}
}
