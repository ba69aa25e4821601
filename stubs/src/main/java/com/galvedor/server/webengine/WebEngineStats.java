// Stand-in for the application platform: web engine counts per support status; no web engine connects to the stand-in, so they stay at zero.
package com.galvedor.server.webengine;

import com.galvedor.gyro.WebEngineStatus;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;

public class WebEngineStats
{
	private final Instant since;
	private final Map<WebEngineStatus.Status, Totals> totals = new EnumMap<>(WebEngineStatus.Status.class);

	public WebEngineStats(Instant since)
	{
		this.since = since;
	}

	public synchronized Snapshot snapshot()
	{
		return new Snapshot(since, new EnumMap<>(totals));
	}

	public record Totals(long activeNow, long connects)
	{
	}

	public record Snapshot(Instant since, Map<WebEngineStatus.Status, Totals> totals)
	{
		public Totals of(WebEngineStatus.Status status)
		{
			return totals.getOrDefault(status, new Totals(0, 0));
		}
	}
}
