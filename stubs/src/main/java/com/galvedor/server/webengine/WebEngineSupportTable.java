// Stand-in for the application platform: a table of supported web engine versions.
package com.galvedor.server.webengine;

import java.time.LocalDate;

public class WebEngineSupportTable
{
	private final LocalDate asOf;

	public WebEngineSupportTable(LocalDate asOf)
	{
		this.asOf = asOf;
	}

	public LocalDate getAsOf()
	{
		return asOf;
	}
}
