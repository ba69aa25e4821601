// Stand-in for the application platform: operating system figures read from the JVM's management beans.
package com.galvedor.os;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class OSSystemInfo
{
	public static class Basic
	{
		public String osName, osVersion, osArchitecture;
	}

	public static class Details
	{
		public long totalPhysicalMemorySize, freePhysicalMemorySize, committedVirtualMemorySize,
				totalSwapSpaceSize, freeSwapSpaceSize, processCPUTime;
		public double systemCPULoad, processCPULoad;
	}

	private static OperatingSystemMXBean bean()
	{
		return ManagementFactory.getOperatingSystemMXBean();
	}

	public static Basic getBasic()
	{
		OperatingSystemMXBean os = bean();
		Basic b = new Basic();
		b.osName = os.getName();
		b.osVersion = os.getVersion();
		b.osArchitecture = os.getArch();
		return b;
	}

	public static int getAvailableProcessors()
	{
		return bean().getAvailableProcessors();
	}

	public static double getSystemLoadAverage()
	{
		return bean().getSystemLoadAverage();
	}

	/** The memory and CPU figures, or null when the JVM does not give them. */
	public static Details getDetails()
	{
		if (!(bean() instanceof com.sun.management.OperatingSystemMXBean os))
			return null;
		Details d = new Details();
		d.totalPhysicalMemorySize = os.getTotalMemorySize();
		d.freePhysicalMemorySize = os.getFreeMemorySize();
		d.committedVirtualMemorySize = os.getCommittedVirtualMemorySize();
		d.totalSwapSpaceSize = os.getTotalSwapSpaceSize();
		d.freeSwapSpaceSize = os.getFreeSwapSpaceSize();
		d.processCPUTime = os.getProcessCpuTime();
		d.systemCPULoad = os.getCpuLoad();
		d.processCPULoad = os.getProcessCpuLoad();
		return d;
	}
}
