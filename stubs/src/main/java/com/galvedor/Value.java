// Stand-in for the application platform: one value of a field or a table cell.
package com.galvedor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class Value
{
	public Object value;

	public Value(Object value)
	{
		this.value = value;
	}

	/** A date and time from epoch milliseconds. */
	public static Value fromLocalDateTime(long millis)
	{
		return new Value(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
	}

	public LocalDateTime toLocalDateTime()
	{
		return value instanceof LocalDateTime t ? t : null;
	}

	public boolean isNull()
	{
		return value == null;
	}

	@Override
	public String toString()
	{
		return value == null ? "" : value.toString();
	}
}
