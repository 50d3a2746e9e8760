package com.solmezo.nbns;

import com.solmezo.nbns.io.AsyncIoResult;
import com.solmezo.nbns.io.Cache;
import com.solmezo.nbns.io.NameReleaseRequestPacket;
import com.solmezo.nbns.io.NetbiosNameQueryPacket;
import com.solmezo.nbns.io.NetbiosPacket;
import com.solmezo.nbns.io.NetbiosQueryResponsePacket;
import com.solmezo.nbns.io.NetbiosStatusPacket;
import com.solmezo.nbns.io.NetbiosStatusResponsePacket;
import com.solmezo.nbns.io.NetbiosWaitAckPacket;
import com.solmezo.nbns.io.OsDependencies;
import com.solmezo.nbns.io.RuntimeInterruptedException;
import com.solmezo.nbns.io.SearchSource;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * NetBIOS name service client (RFC 1001/1002) of one NetbiosContext: name queries by broadcast,
 * to WINS servers and from the lmhosts table, node status browsing, and a cache of the names
 * learned, whose additions and removals (expiry or a name release heard on the network) are
 * reported to NamesChangedListeners.
 *
 * Requests share one UDP socket; a receiver running on the configuration's thread pool hands each
 * response to the pending request with the same transaction id.
 */
public class NetBiosClient implements Closeable {
	/**
	 * Comma-separated addresses that broadcast requests go to instead of the broadcast addresses of
	 * the local interfaces. Unset by default; runs and tests point it at a local address.
	 */
	public static final String BROADCAST_ADDRESSES_PROPERTY = "com.solmezo.nbns.broadcastAddresses";

	private static final int NAME_SERVICE_PORT = 137;
	private static final int RECEIVE_BUFFER_SIZE = 65536;

	public interface NamesChangedListener {
		void onNameAdded(NetbiosName name, InetAddress address);
		void onNameRemoved(NetbiosName name);
	}

	private final NetbiosContext context;
	private final NetbiosContext.Configuration configuration;
	private final Object LOCK = new Object();
	private final Cache<NetbiosName, NetbiosAddress[]> nameCache = new Cache<>();
	private final Cache<NetbiosNameType, NetbiosAddress[]> browseCache = new Cache<>();
	private final List<NamesChangedListener> listeners = new ArrayList<>();
	private final Map<Integer, PendingRequest<?>> pendingRequests = new HashMap<>();
	private DatagramSocket socket;
	private Timer timer;
	private boolean closed;

	public NetBiosClient(NetbiosContext context) {
		this.context = context;
		this.configuration = context.getConfiguration();
		nameCache.addObserver(new Cache.Observer<NetbiosName, NetbiosAddress[]>() {
			@Override
			public void onCacheEntryAdded(NetbiosName key, NetbiosAddress[] item) {
				if (item.length != 0) {
					for (NamesChangedListener listener : getListeners()) {
						listener.onNameAdded(key, item[0].getInetAddress());
					}
				}
			}

			@Override
			public void onCacheEntryRemoved(NetbiosName key) {
				for (NamesChangedListener listener : getListeners()) {
					listener.onNameRemoved(key);
				}
			}
		});
	}

	public void addNamesChangedListener(NamesChangedListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeNamesChangedListener(NamesChangedListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private NamesChangedListener[] getListeners() {
		synchronized (listeners) {
			return listeners.toArray(new NamesChangedListener[listeners.size()]);
		}
	}

	/**
	 * The first address of the name. See getAllAddresses.
	 */
	public InetAddress getAddress(String name) throws UnknownHostException {
		return getAllAddresses(name)[0];
	}

	/**
	 * An IP address literal is returned as it is, and a name that cannot be a NetBIOS name (longer
	 * than 15 characters, or holding a dot) goes to the system resolver. Otherwise the workstation
	 * name is looked up in the cache, then through the configured search order.
	 */
	public InetAddress[] getAllAddresses(String name) throws UnknownHostException {
		InetAddress literal = parseAddressLiteral(name);
		if (literal != null) {
			return new InetAddress[]{literal};
		}
		if (name.length() > NetbiosName.NAME_LENGTH || name.indexOf('.') != -1) {
			return InetAddress.getAllByName(name);
		}
		NetbiosName netbiosName = new NetbiosName(name.toUpperCase(Locale.ROOT), NetbiosNameType.Workstation);
		NetbiosAddress[] cached = nameCache.get(netbiosName);
		if (cached != null && cached.length != 0) {
			return toInetAddresses(cached);
		}
		IOException lastError = null;
		for (SearchSource source : configuration.getSearchOrder()) {
			try {
				List<NetbiosAddress> addresses;
				switch (source) {
					case LmHosts:
						addresses = lookupLmHosts(netbiosName);
						break;
					case Unicast:
						addresses = queryWinsServers(netbiosName);
						break;
					case Broadcast:
					default:
						addresses = queryBroadcast(netbiosName);
						break;
				}
				if (addresses != null && addresses.size() != 0) {
					NetbiosAddress[] result = addresses.toArray(new NetbiosAddress[addresses.size()]);
					if (source != SearchSource.LmHosts) {
						nameCache.put(netbiosName, result, getLatestExpiry(result));
					}
					return toInetAddresses(result);
				}
			} catch (IOException error) {
				context.logInfo("Lookup of " + name + " through " + source + " failed.", error);
				lastError = error;
			}
		}
		UnknownHostException error = new UnknownHostException(name);
		if (lastError != null) {
			error.initCause(lastError);
		}
		throw error;
	}

	/**
	 * Asks every node for its name table (node status to the broadcast addresses, and to the
	 * lmhosts addresses) and returns the unique names of the given type, one per node. Every name
	 * heard goes to the name cache. Unless forceRefresh is set, a browse younger than the
	 * configured browse cache timeout is answered from the last result.
	 */
	public NetbiosAddress[] browseByType(NetbiosNameType type, boolean forceRefresh) throws IOException {
		if (!forceRefresh) {
			NetbiosAddress[] cached = browseCache.get(type);
			if (cached != null) {
				return cached;
			}
		}
		List<PendingRequest<List<NetbiosAddress>>> requests = new ArrayList<>();
		IOException sendError = null;
		for (SearchSource source : configuration.getSearchOrder()) {
			List<InetAddress> targets;
			boolean broadcast = source == SearchSource.Broadcast;
			if (broadcast) {
				targets = getBroadcastAddresses();
			} else if (source == SearchSource.LmHosts) {
				targets = new ArrayList<>(new HashSet<>(configuration.getLmHosts().values()));
			} else {
				continue; // a name server answers for names, not for name types.
			}
			for (InetAddress target : targets) {
				NetbiosStatusPacket packet = new NetbiosStatusPacket(context);
				packet.setIsBroadcast(broadcast);
				StatusRequest request = new StatusRequest(broadcast);
				try {
					startRequest(request, packet, target, broadcast);
					requests.add(request);
				} catch (IOException error) {
					sendError = error;
				}
			}
		}
		if (requests.isEmpty() && sendError != null) {
			throw sendError;
		}
		List<NetbiosAddress> heard = new ArrayList<>();
		for (PendingRequest<List<NetbiosAddress>> request : AsyncIoResult.iterateAsReady(requests.toArray(new PendingRequest[requests.size()]))) {
			if (request == null) {
				throw new RuntimeInterruptedException(new InterruptedException());
			}
			if (!request.hasException()) {
				try {
					heard = NetbiosAddress.mergeLists(heard, request.getResult());
				} catch (InterruptedException error) {
					throw new RuntimeInterruptedException(error);
				}
			}
		}
		List<NetbiosAddress> result = new ArrayList<>();
		Set<NetbiosName> seen = new HashSet<>();
		for (NetbiosAddress address : heard) {
			if (address.isGroupName()) {
				continue;
			}
			nameCache.put(address.getName(), new NetbiosAddress[]{address}, address.getExpiryTime());
			if (address.getName().getType() == type && seen.add(address.getName())) {
				result.add(address);
			}
		}
		nameCache.scavengeEntries();
		NetbiosAddress[] resultArray = result.toArray(new NetbiosAddress[result.size()]);
		browseCache.put(type, resultArray, OsDependencies.currentTimeMillis() + configuration.getMaximumNetbiosBrowseCacheTimeout());
		return resultArray;
	}

	@Override
	public void close() {
		PendingRequest<?>[] pending;
		synchronized (LOCK) {
			if (closed) {
				return;
			}
			closed = true;
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			synchronized (pendingRequests) {
				pending = pendingRequests.values().toArray(new PendingRequest<?>[pendingRequests.size()]);
				pendingRequests.clear();
			}
		}
		for (PendingRequest<?> request : pending) {
			request.cancel();
		}
		synchronized (listeners) {
			listeners.clear();
		}
	}

	// ---------------------------------------------------------------- lookups

	private List<NetbiosAddress> lookupLmHosts(NetbiosName name) {
		HashMap<NetbiosName, InetAddress> lmHosts = configuration.getLmHosts();
		InetAddress address = lmHosts == null ? null : lmHosts.get(name);
		if (address == null) {
			return null;
		}
		return Collections.singletonList(new NetbiosAddress(name, address, false, configuration.getNodeType(), Long.MAX_VALUE));
	}

	/**
	 * Asks each WINS server in turn. A server's negative answer is final; a server that does not
	 * answer passes the question to the next one.
	 */
	private List<NetbiosAddress> queryWinsServers(NetbiosName name) throws IOException {
		IOException lastError = null;
		for (InetAddress server : configuration.getWinsServers()) {
			NetbiosNameQueryPacket packet = new NetbiosNameQueryPacket(context, name, false);
			packet.setIsRecursionDesired(true);
			NameQueryRequest request = new NameQueryRequest(false);
			try {
				startRequest(request, packet, server, false);
				return waitFor(request);
			} catch (NoResponseException error) {
				lastError = error;
			}
		}
		if (lastError != null) {
			throw lastError;
		}
		return null;
	}

	/**
	 * Broadcasts the query on every broadcast address at once. The first unique answer wins; group
	 * answers are gathered until the retries run out.
	 */
	private List<NetbiosAddress> queryBroadcast(NetbiosName name) throws IOException {
		List<NameQueryRequest> requests = new ArrayList<>();
		IOException sendError = null;
		for (InetAddress target : getBroadcastAddresses()) {
			NetbiosNameQueryPacket packet = new NetbiosNameQueryPacket(context, name, false);
			packet.setIsBroadcast(true);
			NameQueryRequest request = new NameQueryRequest(true);
			try {
				startRequest(request, packet, target, true);
				requests.add(request);
			} catch (IOException error) {
				sendError = error;
			}
		}
		if (requests.isEmpty()) {
			if (sendError != null) {
				throw sendError;
			}
			return null;
		}
		NameQueryRequest first = AsyncIoResult.waitForFirst(requests.toArray(new NameQueryRequest[requests.size()]));
		if (first == null) {
			throw new RuntimeInterruptedException(new InterruptedException());
		}
		return waitFor(first);
	}

	private static <T> T waitFor(AsyncIoResult<T> request) throws IOException {
		try {
			return request.getResult();
		} catch (InterruptedException error) {
			request.cancel();
			throw new RuntimeInterruptedException(error);
		}
	}

	/**
	 * The interfaces' broadcast addresses (the configured local interfaces, or every interface that
	 * is up and not loopback), unless BROADCAST_ADDRESSES_PROPERTY names others.
	 */
	private List<InetAddress> getBroadcastAddresses() throws IOException {
		List<InetAddress> result = new ArrayList<>();
		String setting = System.getProperty(BROADCAST_ADDRESSES_PROPERTY);
		if (setting != null && setting.trim().length() != 0) {
			for (String item : setting.split(",")) {
				if (item.trim().length() != 0) {
					result.add(InetAddress.getByName(item.trim()));
				}
			}
			return result;
		}
		InterfaceAddress[] interfaces = configuration.getLocalInterfaces();
		if (interfaces != null) {
			for (InterfaceAddress interfaceAddress : interfaces) {
				if (interfaceAddress.getBroadcast() != null && !result.contains(interfaceAddress.getBroadcast())) {
					result.add(interfaceAddress.getBroadcast());
				}
			}
			return result;
		}
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp() || networkInterface.isLoopback()) {
				continue;
			}
			for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
				if (interfaceAddress.getBroadcast() != null && !result.contains(interfaceAddress.getBroadcast())) {
					result.add(interfaceAddress.getBroadcast());
				}
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- transport

	private DatagramSocket getSocket() throws IOException {
		synchronized (LOCK) {
			if (closed) {
				throw new NetbiosApiException("Closed.", NetbiosApiException.ErrorCode.Cancelled);
			}
			if (socket == null) {
				DatagramSocket newSocket = new DatagramSocket(null);
				try {
					newSocket.setBroadcast(true);
					newSocket.bind(new InetSocketAddress(configuration.getListenerPort()));
				} catch (IOException error) {
					newSocket.close();
					throw error;
				}
				socket = newSocket;
				timer = new Timer("NetBiosClient", true);
				configuration.getThreadPoolExecutor().executeOnWorkerThread(() -> receive(newSocket));
			}
			return socket;
		}
	}

	private void startRequest(PendingRequest<?> request, NetbiosPacket packet, InetAddress target, boolean broadcast) throws IOException {
		DatagramSocket socket = getSocket();
		packet.nextTransactionId();
		byte[] bytes = packet.getPacket();
		request.transactionId = packet.getTransactionId();
		request.datagram = new DatagramPacket(bytes, bytes.length, target, NAME_SERVICE_PORT);
		request.retriesLeft = configuration.getNetbiosRetryCount() - 1;
		request.retryTimeout = broadcast ? configuration.getNetbiosBroadcastRetryTimeout() : configuration.getNetbiosUnicastRetryTimeout();
		synchronized (pendingRequests) {
			pendingRequests.put(request.transactionId, request);
		}
		request.addReadyHandler(result -> {
			synchronized (pendingRequests) {
				if (pendingRequests.get(request.transactionId) == request) {
					pendingRequests.remove(request.transactionId);
				}
			}
		});
		try {
			socket.send(request.datagram);
		} catch (IOException error) {
			request.setError(error);
			throw error;
		}
		schedule(request, request.retryTimeout);
	}

	private void schedule(PendingRequest<?> request, long delay) {
		synchronized (LOCK) {
			if (timer == null) {
				return;
			}
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					onRetryTimer(request);
				}
			};
			if (request.retryTask != null) {
				request.retryTask.cancel();
			}
			request.retryTask = task;
			timer.schedule(task, delay);
		}
	}

	private void onRetryTimer(PendingRequest<?> request) {
		if (request.isReady()) {
			return;
		}
		if (request.retriesLeft > 0) {
			--request.retriesLeft;
			try {
				DatagramSocket socket = getSocket();
				socket.send(request.datagram);
			} catch (IOException error) {
				request.setError(error);
				return;
			}
			schedule(request, request.retryTimeout);
		} else {
			request.onTimeout();
		}
	}

	private void receive(DatagramSocket socket) {
		byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
		while (true) {
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(datagram);
			} catch (IOException error) {
				if (socket.isClosed()) {
					return;
				}
				context.logWarning("NetBIOS receive failed.", error);
				continue;
			}
			NetbiosPacket packet;
			try {
				packet = NetbiosPacket.parsePacket(context, datagram);
			} catch (IOException | RuntimeException error) {
				context.logWarning("Invalid NetBIOS packet from " + datagram.getAddress(), error instanceof Exception ? error : null);
				continue;
			}
			if (packet == null) {
				continue;
			}
			packet.getHeader().setReceived(true);
			if (packet.getHeader().isResponse()) {
				PendingRequest<?> request;
				synchronized (pendingRequests) {
					request = pendingRequests.get(packet.getTransactionId());
				}
				if (request != null) {
					try {
						request.onPacketReceived(datagram.getAddress(), packet);
					} catch (InterruptedException error) {
						return;
					}
				}
			} else if (packet instanceof NameReleaseRequestPacket) {
				onNameReleased((NameReleaseRequestPacket) packet);
			}
		}
	}

	/**
	 * A node gave up a name: the name is dropped from the cache, which tells the listeners.
	 */
	private void onNameReleased(NameReleaseRequestPacket packet) {
		NetbiosName name = packet.getReleaseName();
		NetbiosAddress[] cached = nameCache.get(name);
		if (cached == null) {
			return;
		}
		for (NetbiosAddress released : packet.getAddresses()) {
			for (NetbiosAddress address : cached) {
				if (address.getInetAddress().equals(released.getInetAddress())) {
					nameCache.invalidate(name);
					return;
				}
			}
		}
	}

	private static InetAddress[] toInetAddresses(NetbiosAddress[] addresses) {
		InetAddress[] result = new InetAddress[addresses.length];
		for (int i = 0; i < addresses.length; ++i) {
			result[i] = addresses[i].getInetAddress();
		}
		return result;
	}

	private static long getLatestExpiry(NetbiosAddress[] addresses) {
		long result = 0;
		for (NetbiosAddress address : addresses) {
			result = Math.max(result, address.getExpiryTime());
		}
		return result;
	}

	/**
	 * A dotted IPv4 or a colon-holding IPv6 literal; null for anything else (no resolver call).
	 */
	private static InetAddress parseAddressLiteral(String name) throws UnknownHostException {
		if (name.matches("\\d{1,3}(\\.\\d{1,3}){3}") || name.indexOf(':') != -1) {
			return InetAddress.getByName(name);
		}
		return null;
	}

	// ---------------------------------------------------------------- requests

	private abstract static class PendingRequest<T> extends AsyncIoResult<T> {
		int transactionId;
		DatagramPacket datagram;
		volatile int retriesLeft;
		long retryTimeout;
		TimerTask retryTask;
	}

	/**
	 * A name query. A unique name's first answer completes it; group answers are merged until the
	 * retries run out. A negative answer from a name server (not from a broadcast) means not found.
	 * A WINS "wait for acknowledgement" stretches the wait to the time it names.
	 */
	private class NameQueryRequest extends PendingRequest<List<NetbiosAddress>> {
		private final boolean broadcast;
		private List<NetbiosAddress> collected = new ArrayList<>();

		NameQueryRequest(boolean broadcast) {
			this.broadcast = broadcast;
		}

		@Override
		public boolean onPacketReceived(InetAddress address, NetbiosPacket packet) {
			if (packet instanceof NetbiosWaitAckPacket) {
				retriesLeft = 0;
				schedule(this, Math.max(retryTimeout, OsDependencies.ttlToMilliseconds(((NetbiosWaitAckPacket) packet).getTtl())));
				return false;
			}
			if (!(packet instanceof NetbiosQueryResponsePacket)) {
				return false;
			}
			NetbiosQueryResponsePacket response = (NetbiosQueryResponsePacket) packet;
			if (response.isError()) {
				if (broadcast) {
					return false;
				}
				if (response.getError() == NetbiosNameQueryPacket.ResultCode.NotFoundError) {
					setError(new NetbiosNotFoundException("Name not found."));
				} else {
					setError(new NetbiosApiException("Name server error " + response.getError(), NetbiosApiException.ErrorCode.ServerError));
				}
				return true;
			}
			synchronized (this) {
				collected = NetbiosAddress.mergeLists(collected, response.getAddresses());
			}
			if (!response.isGroupResponse()) {
				setResult(collected);
				return true;
			}
			return false;
		}

		@Override
		public void onTimeout() {
			synchronized (this) {
				if (!collected.isEmpty()) {
					setResult(collected);
					return;
				}
			}
			super.onTimeout();
		}
	}

	/**
	 * A node status request. Sent to one node it completes with that node's names; broadcast, it
	 * gathers the names of every node that answers until the retries run out.
	 */
	private class StatusRequest extends PendingRequest<List<NetbiosAddress>> {
		private final boolean broadcast;
		private List<NetbiosAddress> collected = new ArrayList<>();

		StatusRequest(boolean broadcast) {
			this.broadcast = broadcast;
		}

		@Override
		public boolean onPacketReceived(InetAddress address, NetbiosPacket packet) {
			if (!(packet instanceof NetbiosStatusResponsePacket)) {
				return false;
			}
			NetbiosStatusResponsePacket response = (NetbiosStatusResponsePacket) packet;
			if (response.isError()) {
				return false;
			}
			synchronized (this) {
				collected = NetbiosAddress.mergeLists(collected, java.util.Arrays.asList(response.getValidStatusNodes(address)));
			}
			if (!broadcast) {
				setResult(collected);
				return true;
			}
			return false;
		}

		@Override
		public void onTimeout() {
			if (broadcast) {
				synchronized (this) {
					setResult(collected);
				}
				return;
			}
			super.onTimeout();
		}
	}
}
