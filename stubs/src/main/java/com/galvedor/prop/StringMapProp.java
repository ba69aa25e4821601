// Stand-in for the application platform: a prop holding a map of strings.
package com.galvedor.prop;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringMapProp extends GProp<Map<String, String>>
{
	public StringMapProp(Atom name)
	{
		super(name);
		this.value = new LinkedHashMap<>();
	}

	public String getValue(String key)
	{
		return value.get(key);
	}

	public void setValue(String key, String v)
	{
		value.put(key, v);
	}
}
