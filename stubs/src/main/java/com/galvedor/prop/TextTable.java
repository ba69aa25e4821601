// Stand-in for the application platform: a module's text table, read from galvedor/text/<Module>/texts-<lc>.properties.
package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TextTable extends GProp<Properties>
{
	private final String module;
	private final Map<String, Properties> byLanguage = new HashMap<>();

	public TextTable(String module, String name)
	{
		super(Atom.get(name));
		this.module = module;
	}

	@Override
	public String getReferencePropName()
	{
		return module + ":/text/" + getPropName();
	}

	/** Whether the English table exists. */
	public boolean exists()
	{
		return !texts("en").isEmpty();
	}

	private Properties texts(String lc)
	{
		return byLanguage.computeIfAbsent(lc, l -> {
			Properties p = new Properties();
			try (InputStream in = TextTable.class.getClassLoader()
					.getResourceAsStream("galvedor/text/" + module + "/texts-" + l + ".properties"))
			{
				if (in != null)
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			return p;
		});
	}

	/** The text of the language, else the English one, else null. */
	private String find(String id, String languageCode)
	{
		String t = languageCode == null ? null : texts(languageCode).getProperty(id);
		return t != null ? t : texts("en").getProperty(id);
	}

	public String getPlainTextID(String id, String languageCode, String dflt, IKStringInfoProvider provider)
	{
		String t = find(id, languageCode);
		return t != null ? t : dflt;
	}

	public KString getTextID(String id, String languageCode, IKStringInfoProvider provider)
	{
		String t = find(id, languageCode);
		return t == null ? null : KString.newPlainKString(t);
	}
}
