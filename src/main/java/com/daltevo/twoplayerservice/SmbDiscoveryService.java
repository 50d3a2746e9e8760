/*
 * Keeps a list of SMB servers, each either announced by NetBIOS name through the current
 * SmbProvider or configured as a static entry, and tells observers when servers are added or
 * removed. An announced file-server name starts a GetServerGuidTask, which fetches the server GUID
 * in the background and then adds a device keyed by that GUID. A static server is added only when
 * the probe reads back the GUID stored for it. A handler timer reruns listServers, and
 * changedLockCount lets several changes produce one onDevicesChanged.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.os.Handler;

import com.solmezo.nbns.NetbiosName;
import com.solmezo.nbns.NetbiosNameType;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.media.NetworkIdDatabase;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SmbDiscoveryService implements Closeable {
	private static final long POLL_INTERVAL = 1000 * 60 * 5; 	   // 5 minutes
	private static final long FIRST_POLL_INTERVAL = 1000 * 5; // 5 seconds;

	/**
	 * The handler is bound to the looper of the thread that constructs this service, and timer
	 * ticks and posted device notices run on that thread.
	 */
	private Handler handler = new Handler();
	private SmbProvider provider;
	private List<SmbDeviceInfo> deviceInfos = new ArrayList<>();
	private final Context context;
	private final Object LOCK = new Object();

	private final NetworkIdDatabase networkIdDatabase;

	/**
	 * Only FileServer names start a lookup, while both FileServer and Workstation names remove a
	 * device whose path matches the name.
	 */
	private SmbProvider.DeviceObserver deviceObserver = new SmbProvider.DeviceObserver() {
		@Override
		public void onNameAdded(NetbiosName name, InetAddress address) {
			if (name.getType() == NetbiosNameType.FileServer) {
				SmbDiscoveryService.this.onNameAdded(name, address);
			}
		}

		@Override
		public void onNameRemoved(NetbiosName name) {
			if (name.getType() == NetbiosNameType.FileServer || name.getType() == NetbiosNameType.Workstation) {
				SmbDiscoveryService.this.onNameRemoved(name);
			}
		}
	};

	/**
	 * Success and failure both reschedule, so a failed listServers call does not end polling. The
	 * chain stops only once destroyed is set or the provider is null. The first delay is five
	 * seconds and every later one is five minutes.
	 */
	private Runnable refreshTimerRunnable = new Runnable() {
		@Override
		public void run() {
			new AsyncIoTask() {
				@Override
				protected void doInBackground() throws Exception {
					provider.listServers();
				}

				@Override
				protected void onPostExecute() {
					reschedule();
				}

				@Override
				protected void onPostExecuteException(Exception exception) {
					reschedule();
				}

				private void reschedule() {
					if (!destroyed && provider != null) {
						handler.postDelayed(refreshTimerRunnable, firstPoll ? FIRST_POLL_INTERVAL : POLL_INTERVAL);
						firstPoll = false;
					}
				}

			}.execute();
		}
	};
	private boolean firstPoll = true;

	/**
	 * Removing pending callbacks first keeps repeated calls from starting a second timer chain.
	 * The static list is copied to an array so the background probe does not walk the live list.
	 */
	public void startDiscovery() {
		setProvider(SmbProvider.getCurrentInstance(context));
		handler.removeCallbacks(refreshTimerRunnable);
		handler.post(refreshTimerRunnable);

		StaticSmbServer[] staticServerArray = new StaticSmbServer[staticServers.size()];
		staticServerArray = staticServers.toArray(staticServerArray);
		pollForStaticServers(staticServerArray);

	}

	public void stopDiscovery() {
		cancelPendingTasks();
		handler.removeCallbacks(refreshTimerRunnable);
		setProvider(null);
		clearDevices();
	}

	private void setProvider(SmbProvider provider) {
		if (this.provider != null) {
			this.provider.removeDeviceObserver(deviceObserver);
		}
		this.provider = provider;
		if (this.provider != null) {
			// Registering inside a changed lock means any notices fired on this thread during
			// addDeviceObserver produce a single onDevicesChanged per observer when the lock ends.
			synchronized (LOCK) {
				startChangedLock();
				provider.addDeviceObserver(deviceObserver);
				stopChangedLock();
			}
		}
	}

	private int changedLockCount = 0;
	private boolean changed = false;

	private void startChangedLock() {
		++changedLockCount;
	}

	// Sends a deferred onDevicesChanged once the outermost lock is released.
	private void stopChangedLock() {
		--changedLockCount;
		// Example: start (count 1), start (count 2), fireDeviceAdded sets changed, stop (count 1)
		// does nothing, stop (count 0) clears changed and calls onDevicesChanged once per
		// observer.
		if (changedLockCount == 0 && changed) {
			changed = false;
			for (Observer observer : observers) {
				observer.onDevicesChanged();
			}
		}
	}

	public void onDestroy() {
		// destroyed is set first so that an in-flight listServers task posts no further tick.
		// Unlike stopDiscovery, this leaves the devices in place and reports nothing.
		destroyed = true;
		cancelPendingTasks();
		handler.removeCallbacks(refreshTimerRunnable);
		setProvider(null);
	}

	private boolean destroyed;

	private void cancelPendingTasks() {
		synchronized (LOCK) {
			// The list is copied and cleared first. Cancelled lookups and probes drop their result
			// because they check isCancelled before adding a device.
			AsyncIoTask[] pendingTasksArray = new AsyncIoTask[pendingTasks.size()];
			pendingTasksArray = pendingTasks.toArray(pendingTasksArray);
			pendingTasks.clear();
			for (AsyncIoTask pendingTask : pendingTasksArray) {
				pendingTask.cancel(false);
			}
		}
	}

	private void onStaticDeviceRemoved(UUID uuid) {
		String deviceId = SmbMediaItemProvider.deviceIdFromUuid(uuid);
		for (int i = 0; i < deviceInfos.size(); ++i) {
			SmbDeviceInfo deviceInfo = deviceInfos.get(i);
			if (deviceInfo.getDeviceId().equals(deviceId)) {
				deviceInfos.remove(i);
				Runnable task = () -> {
					fireDeviceRemoved(deviceInfo);
				};
				handler.post(task);
				break;
			}
		}
	}

	private void onNameRemoved(NetbiosName name) {
		synchronized (LOCK) {
			// Names are trimmed of padding spaces to build the path, while pending lookups are
			// matched on the untrimmed name they were created with. At most one lookup and one
			// device are removed per call.
			String deviceName = name.getName().trim();
			for (AsyncIoTask pendingTask : pendingTasks) {
				if (pendingTask instanceof GetServerGuidTask) {
					GetServerGuidTask getServerGuidTask = (GetServerGuidTask) pendingTask;
					if (getServerGuidTask.getName().equals(name.getName())) {
						getServerGuidTask.cancel(false);
						pendingTasks.remove(getServerGuidTask);
						break;
					}
				}
			}

			SmbPath smbPath = new SmbPath(deviceName);
			for (int i = 0; i < deviceInfos.size(); ++i) {
				SmbDeviceInfo deviceInfo = deviceInfos.get(i);
				if (smbPath.toString().equals(deviceInfo.getSmbPath().toString())) {
					deviceInfos.remove(i);
					Runnable task = () -> {
						fireDeviceRemoved(deviceInfo);
					};

					handler.post(task);
					break;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (LOCK) {
			for (int i = 0; i < pendingTasks.size(); ++i) {
				pendingTasks.get(i).cancel(false);
			}
			pendingTasks.clear();
			stopDiscovery();
		}
	}

	public SmbDeviceInfo[] getDevices() {
		synchronized (LOCK) {

			SmbDeviceInfo[] result = new SmbDeviceInfo[deviceInfos.size()];
			return deviceInfos.toArray(result);
		}
	}

	private void clearDevices() {
		synchronized (LOCK) {
			// Observers are called directly here, not through the handler. Static servers are
			// marked disconnected so that removeSmbServer posts no removal for a device that is no
			// longer listed.
			for (int i = 0; i < deviceInfos.size(); ++i) {
				SmbDeviceInfo deviceInfo = deviceInfos.get(i);
				for (int j = 0; j < observers.size(); ++j) {
					observers.get(j).onDeviceRemoved(deviceInfo.getDeviceId());
				}
			}
			for (int i = 0; i < observers.size(); ++i) {
				observers.get(i).onDevicesChanged();
			}
			deviceInfos.clear();
			for (int i = 0; i < staticServers.size(); ++i) {
				staticServers.get(i).setConnected(false);
			}
		}
	}

	private List<StaticSmbServer> staticServers = new ArrayList<>();

	public void removeSmbServer(String serverName, String serverUuid) {
		// Only the UUID is used. An unparseable UUID throws IllegalArgumentException, which the
		// empty catch swallows, so nothing changes. The database entry is removed first, and a
		// removal notice is posted only if the last probe had connected.
		synchronized (LOCK) {
			try {
				UUID uuid = UUID.fromString(serverUuid);
				networkIdDatabase.removeStaticSmbServer(uuid);

				for (StaticSmbServer staticSmbServer : staticServers) {
					if (staticSmbServer.getLocalUuid().equals(uuid)) {
						staticServers.remove(staticSmbServer);
						if (staticSmbServer.isConnected()) {
							onStaticDeviceRemoved(uuid);
						}
						break;
					}
				}
			} catch (Exception ignored) {

			}
		}
	}

	public void addSmbServer(String serverName, String serverUuid) {
		// A bad UUID string throws out of this method before anything is stored. The new entry
		// gets a fresh local UUID, which becomes its device id.
		SmbPath smbPath = SmbPath.parse(serverName);
		UUID uuid = java.util.UUID.fromString(serverUuid);
		StaticSmbServer newFile = new StaticSmbServer(smbPath, uuid);
		synchronized (LOCK) {
			staticServers.add(newFile);
			networkIdDatabase.addStaticSmbServer(newFile);
			pollForStaticServers(newFile);
		}
	}


	private void pollForStaticServers(StaticSmbServer... staticServers) {
		// A server counts only when its fetched GUID equals the stored serverUuid; the device is
		// then keyed by the local UUID and posted to the handler. A failure on one server is
		// swallowed and the loop moves on to the next.
		AsyncIoTask task = new AsyncIoTask() {
			@Override
			protected void doInBackground() throws Exception {
				for (int j = 0; j < staticServers.length; ++j) {
					if (isCancelled()) {
						return;
					}
					StaticSmbServer staticServer = staticServers[j];
					String deviceName = staticServer.getPath().getServerName();
					try {
						InetAddress inetAddress = provider.getInetAddress(deviceName);
						java.util.UUID uuid = provider.getServerGuid(staticServer.getPath());
						if (uuid.equals(staticServer.getServerUuid())) {
							staticServer.setConnected(true);
							SmbDeviceInfo deviceInfo = new SmbDeviceInfo(staticServer.getPath(), inetAddress, staticServer.getLocalUuid(), true);
							handler.post(() -> {
								if (!isCancelled()) {
									if (deviceInfo != null) {
										onDeviceAdded(deviceInfo);
									}
								}
							});
						}
					} catch (Exception ignored) {

					}
				}
			}

			@Override
			protected void onPostExecute() {
			}

			@Override
			protected void onPostExecuteException(Exception exception) {

			}
		};
		pendingTasks.add(task);
		task.execute();
	}

	private SmbDeviceInfo getDeviceInfo(String guid) {
		// Java monitors are reentrant, so onDeviceAdded can call this while already holding LOCK.
		synchronized (LOCK) {
			for (int i = 0; i < deviceInfos.size(); ++i) {
				if (deviceInfos.get(i).getDeviceId().equals(guid)) {
					return deviceInfos.get(i);
				}
			}
			return null;
		}
	}

	private void onDeviceAdded(SmbDeviceInfo deviceInfo) {
		synchronized (LOCK) {
			// Devices are deduplicated by id. A static entry is keyed by its local UUID and a
			// discovered one by the server GUID, so the same server can appear once as each.
			if (getDeviceInfo(deviceInfo.getDeviceId()) == null) {
				deviceInfos.add(deviceInfo);
				fireDeviceAdded(deviceInfo);
			}
		}
	}

	private final List<AsyncIoTask> pendingTasks = new ArrayList<>();

	private void onNameAdded(NetbiosName name, InetAddress address) {
		synchronized (LOCK) {
			GetServerGuidTask task = new GetServerGuidTask(name.getName(), address);
			pendingTasks.add(task);
			task.execute();
		}
	}

	/**
	 * Keeps the raw NetBIOS name so that onNameRemoved can find and cancel the lookup.
	 */
	private class GetServerGuidTask extends AsyncIoTask {
		private final String serverName;

		public GetServerGuidTask(String serverName, InetAddress address) {
			this.serverName = serverName;
			this.address = address;
		}

		private final InetAddress address;

		private java.util.UUID uuid;

		@Override
		protected void doInBackground() throws Exception {
				uuid = provider.getServerGuid(address);
		}

		@Override
		protected void onPostExecute() {
				SmbPath smbPath = new SmbPath(serverName.trim());
				SmbDeviceInfo deviceInfo = new SmbDeviceInfo(smbPath, address, uuid, false);
				synchronized (LOCK) {
					if (!isCancelled()) {
						pendingTasks.remove(this);
						onDeviceAdded(deviceInfo);
					}
				}
		}

		/**
		 * A failed lookup just drops the task, and no device is added for that name.
		 */
		@Override
		protected void onPostExecuteException(Exception exception) {
			synchronized (LOCK) {
				pendingTasks.remove(this);
			}
		}

		public String getName() {
			return serverName;
		}
	}

	private void fireDeviceRemoved(SmbDeviceInfo deviceInfo) {
		// Outside a changed lock, each observer gets onDevicesChanged at once. Inside one, that
		// notice is deferred to stopChangedLock.
		synchronized (LOCK) {
			for (int i = 0; i < observers.size(); ++i) {
				observers.get(i).onDeviceRemoved(deviceInfo.getDeviceId());
				if (changedLockCount == 0) {
					observers.get(i).onDevicesChanged();
				}
				else {
					changed = true;
				}
			}
		}
	}

	private void fireDeviceAdded(SmbDeviceInfo deviceInfo) {
		synchronized (LOCK) {
			for (int i = 0; i < observers.size(); ++i) {
				observers.get(i).onDeviceAdded(deviceInfo);
				if (changedLockCount == 0) {
					observers.get(i).onDevicesChanged();
				}
				else {
					changed = true;
				}
			}
		}
	}

	public interface Observer {
		void onDeviceAdded(SmbDeviceInfo deviceInfo);

		void onDeviceRemoved(String guid);

		void onDevicesChanged();
	}

	private List<Observer> observers = new ArrayList<>();

	public void addObserver(Observer observer) {
		// A new observer gets onDeviceAdded for each current device, with no onDevicesChanged
		// afterwards.
		synchronized (LOCK) {
			observers.add(observer);
			for (int i = 0; i < deviceInfos.size(); ++i) {
				observer.onDeviceAdded(deviceInfos.get(i));
			}
		}
	}

	public void removeObserver(Observer observer) {

	}

	public SmbDiscoveryService(Context context) {
		// Persisted static servers replace the empty initial list. An IOException from the
		// database becomes a RuntimeException without its cause.
		this.context = context.getApplicationContext();
		try {
			this.networkIdDatabase = new NetworkIdDatabase(context);
			this.staticServers = networkIdDatabase.getStaticSmbServers();
		} catch (IOException e) {
			throw new RuntimeException("Failed to create NetworkIdDatabase");
		}
	}
}
