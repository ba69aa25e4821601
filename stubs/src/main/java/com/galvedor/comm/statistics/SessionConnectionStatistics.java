// Stand-in for the application platform: transaction and byte counters of the client connections.
package com.galvedor.comm.statistics;

import java.util.concurrent.atomic.AtomicLong;

public class SessionConnectionStatistics
{
	private static final Global GLOBAL = new Global();

	public static Global getGlobalInstance()
	{
		return GLOBAL;
	}

	/** The counters of the whole server, from zero at the start. */
	public static class Global
	{
		private final AtomicLong transactionsReceived = new AtomicLong();
		private final AtomicLong bytesReceived = new AtomicLong();
		private final AtomicLong transactionsSent = new AtomicLong();
		private final AtomicLong bytesSent = new AtomicLong();

		/** Counts one transaction received from a client. */
		public void received(long bytes)
		{
			transactionsReceived.incrementAndGet();
			bytesReceived.addAndGet(bytes);
		}

		/** Counts one transaction sent to a client. */
		public void sent(long bytes)
		{
			transactionsSent.incrementAndGet();
			bytesSent.addAndGet(bytes);
		}

		public long getTransactionsReceived()
		{
			return transactionsReceived.get();
		}

		public long getBytesReceived()
		{
			return bytesReceived.get();
		}

		public long getTransactionsSent()
		{
			return transactionsSent.get();
		}

		public long getBytesSent()
		{
			return bytesSent.get();
		}
	}
}
