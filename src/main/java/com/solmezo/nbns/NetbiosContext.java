/*
 * Owns a configuration, a lazily created NetBiosClient and, by default, a worker pool. A caller
 * fills the nested Builder, whose build copies its settings into a Configuration and derives the
 * lookup order from the LMHOSTS entries and node type. When none were given, build also supplies a
 * silent logger and a four-thread pool. Host lookups go to the client and the log methods go to
 * the configured logger. close releases the client and shuts down the pool only when it is the
 * built-in one.
 */
package com.solmezo.nbns;

import com.solmezo.nbns.io.SearchSource;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NetbiosContext implements Closeable {
	private NetBiosClient client;

	private Object parentReference;

	public Configuration getConfiguration() {
		return configuration;
	}
	private Configuration configuration;

	public void logError(String message, Exception e) {
		configuration.logger.logError(message, e);
	}
	public void logError(String message) {
		configuration.logger.logError(message, null);
	}

	public void logWarning(String message, Exception e) {
		configuration.logger.logWarning(message, e);
	}
	public void logWarning(String message) {
		configuration.logger.logWarning(message, null);
	}

	public void logInfo(String message, Exception e) {
		configuration.logger.logInfo(message, e);
	}
	public void logInfo(String message) {
		configuration.logger.logInfo(message, null);
	}

	/**
	 * Creates the client on first use under the context's lock, so concurrent callers share one
	 * instance. After close the field is null again, and the next call builds a new client.
	 */
	public NetBiosClient getNetbiosClient()
	{
		synchronized (this) {
			if (client == null) {
				client = new NetBiosClient(this);
			}
		}
		return client;
	}

	@Override
	public void close() {
		synchronized(this) {
			if (client != null) {
				client.close();
			}
			// Only the built-in pool is shut down; an executor passed to the builder keeps
			// running.
			if (configuration.threadPoolExecutor instanceof DefaultThreadPoolExecutor) {
				((DefaultThreadPoolExecutor) configuration.threadPoolExecutor).pool.shutdown();
			}
			client = null;
			parentReference = null;
		}
	}

	public static class Builder {
		public Builder setWinsServers(InetAddress[] winsServers) {
			this.winsServers = winsServers;
			return this;
		}

		public  Builder setNodeType(NetbiosNodeType nodeType) {
			this.nodeType = nodeType;
			return this;
		}

		/**
		 * A null logger installs the built-in DefaultLogger, which discards every message, so the
		 * log methods never reach a null logger.
		 */
		public Builder setLogger(Logger logger) {
			if (logger == null) {
				this.logger = new DefaultLogger();
			} else {
				this.logger = logger;
			}
			return this;
		}

		public Builder setCharacterEncoding(String characterEncoding) {
			this.characterEncoding = characterEncoding;
			return this;
		}

		/**
		 * The first call creates the map, and an entry with the same name overwrites the earlier
		 * one. Any entry at all puts LmHosts first in the search order.
		 */
		public Builder addLmHostAddress(
				NetbiosName name,
				InetAddress address) {
			if (lmHosts == null) {
				lmHosts = new HashMap<NetbiosName, InetAddress>();
			}
			lmHosts.put(name, address);
			return this;
		}

		public Builder setLocalPort(int port) {
			this.localPort = port;
			return this;
		}

		public Builder setLocalInterfaceAddress(InterfaceAddress interfaceAddress) {
			this.localInterfaces = new InterfaceAddress[] { interfaceAddress };
			return this;
		}

		public Builder setLocalInterfaceAddresses(InterfaceAddress[] interfaceAddresses) {
			this.localInterfaces = interfaceAddresses;
			return this;

		}
		/**
		 * Sets the same field as setMaximumNetbiosBrowseCacheTimeout.
		 */
		public Builder stMaximumNetbiosBrowseCacheTimeout(long value) {
			this.maximumNetbiosBrowseCacheTimeout = value;
			return this;
		}
		public Builder setNetbiosRetryCount(int value) {
			this.netbiosRetryCount = value;
			return this;
		}
		public Builder setNetbiosBroadcastRetryTimeout(int value) {
			this.netbiosBroadcastRetryTimeout = value;
			return this;
		}

		public Builder setMaximumNetbiosBrowseCacheTimeout(long value) {
			this.maximumNetbiosBrowseCacheTimeout = value;
			return this;
		}

		public Builder setNetbiosUnicastRetryTimeout(int value) {
			this.netbiosUnicastRetryTimeout = value;
			return this;
		}

		public Builder setThreadPoolExecutor(ThreadPoolExecutor executor) {
			this.threadPoolExecutor = executor;
			return this;
		}

		/**
		 * Arrays and the LMHOSTS map are handed over by reference, so LMHOSTS entries added to
		 * this builder after build still show up in the built configuration.
		 */
		public NetbiosContext build() {
			Configuration configuration = new Configuration();

			configuration.logger = this.logger;
			configuration.nodeType = this.nodeType;
			configuration.winsServers = this.winsServers;
			configuration.lmHosts = this.lmHosts;
			configuration.listenerPort = this.localPort;
			// An empty encoding name is not a valid charset; keep the configuration's default then.
			if (this.characterEncoding != null && this.characterEncoding.length() != 0) {
				configuration.characterEncoding = this.characterEncoding;
			}
			configuration.maximumNetbiosBrowseCacheTimeout = this.maximumNetbiosBrowseCacheTimeout;
			configuration.netbiosRetryCount = this.netbiosRetryCount;
			configuration.netbiosBroadcastRetryTimeout = this.netbiosBroadcastRetryTimeout;
			configuration.netbiosUnicastRetryTimeout = this.netbiosUnicastRetryTimeout;
			configuration.localInterfaces = this.localInterfaces;
			configuration.searchOrder = buildSearchOrder();
			configuration.threadPoolExecutor = this.threadPoolExecutor;
			// Without an executor the context gets its own fixed pool, which close later shuts
			// down.
			if (threadPoolExecutor == null) {
				configuration.threadPoolExecutor = new DefaultThreadPoolExecutor();
			}
			return new NetbiosContext(configuration);
		}

		/**
		 * An H_NODE builder with one LMHOSTS entry yields [LmHosts, Unicast, Broadcast], while a
		 * plain B_NODE yields just [Broadcast]. A null node type makes the switch throw
		 * NullPointerException.
		 */
		private List<SearchSource> buildSearchOrder() {
			ArrayList<SearchSource> result = new ArrayList<SearchSource>();
			if (lmHosts != null)
			{
				result.add(SearchSource.LmHosts);
			}
			switch (nodeType)
			{
				case P_NODE: result.add(SearchSource.Unicast); break;
				case M_NODE:
					result.add(SearchSource.Broadcast);
					result.add(SearchSource.Unicast);
					break;
				case B_NODE:
					result.add(SearchSource.Broadcast);
					break;
				case H_NODE:
					result.add(SearchSource.Unicast);
					result.add(SearchSource.Broadcast);
					break;
			}

			return result;
		}

		/**
		 * These defaults apply when the matching setter is never called. The empty encoding lets
		 * Configuration keep its own "UTF8" default.
		 */
		private int netbiosBroadcastRetryTimeout = 250;
		private String characterEncoding= "";
		private Logger logger = new DefaultLogger();
		private int localPort = 0;
		private NetbiosNodeType nodeType = NetbiosNodeType.B_NODE;
		private InetAddress[] winsServers = new InetAddress[0];
		private HashMap<NetbiosName, InetAddress> lmHosts;
		private long maximumNetbiosBrowseCacheTimeout = 60000;
		private int netbiosRetryCount = 3;
		private int netbiosUnicastRetryTimeout = 500;
		private InterfaceAddress[] localInterfaces;
		private ThreadPoolExecutor threadPoolExecutor;
	}

	private static class DefaultLogger implements Logger {
		@Override
		public void logError(String error, Exception e) {
		}

		@Override
		public void logWarning(String warning, Exception e) {
		}

		@Override
		public void logInfo(String info, Exception e) {
		}
	}
	/**
	 * Runs worker tasks on a fixed pool of four threads that close shuts down. After that, the
	 * pool rejects further tasks.
	 */
	private static class DefaultThreadPoolExecutor implements ThreadPoolExecutor {
		DefaultThreadPoolExecutor() {
			pool = Executors.newFixedThreadPool(4);
		}
		ExecutorService pool;
		@Override
		public void executeOnWorkerThread(Runnable runnable) {
			pool.execute(runnable);
		}
	}

	private NetbiosContext() {
	}

	private NetbiosContext(Configuration configuration) {
		this.configuration = configuration;
	}

	public InetAddress[] getHostAddresses(String name) throws UnknownHostException {
		return getNetbiosClient().getAllAddresses(name);
	}

	public InetAddress getHostAddress(String name) throws UnknownHostException {
		return getNetbiosClient().getAddress(name);
	}


	public void setParentReference(Object parent) {
		this.parentReference = parent;
	}

	public interface ThreadPoolExecutor {
		public void executeOnWorkerThread(Runnable runnable);
	}

	/**
	 * Holds the settings read by the rest of the library; Builder.build fills its fields.
	 */
	public static class Configuration {
		public ThreadPoolExecutor getThreadPoolExecutor() {
			return threadPoolExecutor;
		}

		public NetbiosNodeType getNodeType() {
			return nodeType;
		}

		public InterfaceAddress[] getLocalInterfaces() {
			return localInterfaces;
		}

		public InetAddress[] getWinsServers() {
			return winsServers;
		}

		public HashMap<NetbiosName, InetAddress> getLmHosts() {
			return lmHosts;
		}

		public int getListenerPort() {
			return listenerPort;
		}

		public List<SearchSource> getSearchOrder() {
			return searchOrder;
		}

		public String getCharacterEncoding() { return characterEncoding; }

		public long getMaximumNetbiosBrowseCacheTimeout() { return maximumNetbiosBrowseCacheTimeout; }

		public int getNetbiosRetryCount() { return netbiosRetryCount;}

		public int getNetbiosBroadcastRetryTimeout() { return netbiosBroadcastRetryTimeout;}

		public int getNetbiosUnicastRetryTimeout() { return netbiosUnicastRetryTimeout;}

		/**
		 * Fixed at 60000 and not settable through the builder, unlike
		 * maximumNetbiosBrowseCacheTimeout.
		 */
		private static final long masterBrowserCacheTime = 60 * 1000;

		private InterfaceAddress[] localInterfaces;

		private NetbiosNodeType nodeType;
		private InetAddress[] winsServers = new InetAddress[0];
		private HashMap<NetbiosName, InetAddress> lmHosts;
		private int listenerPort = 0;
		private Logger logger;
		private List<SearchSource> searchOrder;
		/**
		 * Both OEM conversion methods use this encoding. For an unknown charset name, getOEMBytes
		 * fails with an unchecked exception from Charset.forName, while stringFromOemBytes throws
		 * UnsupportedEncodingException.
		 */
		private String characterEncoding = "UTF8";
		private long maximumNetbiosBrowseCacheTimeout;
		private int netbiosRetryCount;
		private int netbiosBroadcastRetryTimeout;
		public int netbiosUnicastRetryTimeout;

		public byte[] getOEMBytes(String string) {
			return string.getBytes(Charset.forName(getCharacterEncoding()));
		}

		public String stringFromOemBytes(byte[] bytes) throws UnsupportedEncodingException {
			return new String(bytes,characterEncoding);
		}

		/**
		 * The counter is static, so every configuration in the process shares one sequence that
		 * starts at a random value. Masking keeps the low 16 bits, so 0x12345 becomes 0x2345, and
		 * even after int overflow the result stays in 0..65535.
		 */
		public int getNextTransactionId() {
			    return nextTransactionId.incrementAndGet() & 0xFFFF;
		}

		private ThreadPoolExecutor threadPoolExecutor;

		private static AtomicInteger nextTransactionId = new AtomicInteger(new Random().nextInt());

		public long getMasterBrowserCacheTime() {
			return masterBrowserCacheTime;
		}

		public int getMaximumUdpBufferSize() {
			return 576;
		}
	}
	/**
	 * Receives every message logged through the context; the exception argument is null when the
	 * single-argument log methods are used.
	 */
	public interface Logger {
		public void logError(String error, Exception e);
		public void logWarning(String warning, Exception e);
		public void logInfo(String info, Exception e);
	}
}
