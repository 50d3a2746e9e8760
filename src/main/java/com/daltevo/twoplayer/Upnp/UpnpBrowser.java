/*
 * Runs SSDP discovery over the IPv4 multicast group, both as a client that finds devices and as a
 * responder that announces the local UpnpServer. StartThread opens a multicast socket on port 1900
 * and a unicast socket, each read by its own thread, and a scheduler thread that runs due tasks
 * from scheduledActivities. Received packets are parsed on workerThread: search requests schedule
 * one-shot NOTIFY replies, while notifications and search responses update devicesByID and fan out
 * to Subscription observers. A Handler watchdog marks devices offline once their timeout passes,
 * and setServiceState starts and stops the threads and Wi-Fi locks.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.upnp.UpnpException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class UpnpBrowser {

	/**
	 * NOTIFY ssdp:alive template with five placeholders, filled in sendQueryResponse in this
	 * order: notification type, server base address (prefixed to /DeviceDescription.xml), device
	 * USN, notification type again, and boot ID.
	 */
	private static final String queryResponseString = "NOTIFY * HTTP/1.1\r\n" + "Host:239.255.255.250:1900\r\n"
			+ "NT:%s\r\n" + "NTS:ssdp:alive\r\n" + "Location:%s/DeviceDescription.xml\r\n" + "USN:%s::%s\r\n"
			+ "Cache-Control:max-age=1800\r\n" + "Server:Android/2.0 UPnP/1.0 DLNADOC/1.50 TwoPlayer/1.0\r\n"
			+ "OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n" + "01-NLS:%s\r\n" + "\r\n";
	private static final int SSDP_PORT = 1900;

	static final Charset UTF_8 = Charset.forName("UTF-8");

	private static String IPV4_SSDPADDRESS = "239.255.255.250";
	/**
	 * Destination for both the periodic NOTIFY announcements and every outgoing M-SEARCH query.
	 */
	private static InetSocketAddress IPV4_SSDP_SOCKETADDRESS = new InetSocketAddress(IPV4_SSDPADDRESS, SSDP_PORT);

	/**
	 * Period in milliseconds between stale-device sweeps.
	 */
	private static final int WATCHDOG_INTERVAL = 5000;
	/**
	 * Values accepted by setServiceState; only a change into one of these four values triggers any
	 * thread or lock action.
	 */
	public static final int DISCONNECTED_STATE = 0;
	public static final int SEARCHING_STATE = 2;
	public static final int READY_STATE = 3;
	public static final int IDLE_STATE = 4;
	/**
	 * Starts equal to SEARCHING_STATE, so a first setServiceState(SEARCHING_STATE) is a no-op and
	 * the threads are started by Watch instead.
	 */
	int serviceState = SEARCHING_STATE;
	final Handler mHandler = new Handler();
	Context context;

	/**
	 * Re-posts itself after each sweep, giving a repeating 5 s tick on the Looper of the thread
	 * that built this object, since Handler() binds to the current thread's Looper.
	 */
	Runnable watchdogTick = new Runnable() {
		public void run() {
			checkForStaleDevices();
			mWatchdogHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
		}
	};
	private Handler mWatchdogHandler = new Handler();

	/**
	 * Keyed by the device unique name taken from the notification, so one entry exists per
	 * announced device ID.
	 */
	HashMap<String, UpnpDevice> devicesByID = new HashMap<String, UpnpDevice>();
	private WifiManager wifiManager;
	WifiManager.WifiLock wifiLock;

	/**
	 * Creates one repeating DeviceBroadcastTask per SSDP qualifier, addressed to the multicast
	 * group; their nextQueryTime starts at 0, so the scheduler treats them as due on its first
	 * pass.
	 */
	public UpnpBrowser(Context context) {
		this.context = context;
		broadcastReceiver = null;
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		upnpServer = new UpnpServer(context);

		// schedule notifications for each of the service types..
		String[] ssdpQualifiers = upnpServer.getSsdpQualifiers();
		for (int i = 0; i < ssdpQualifiers.length; i++) {
			scheduledActivities.add(new DeviceBroadcastTask(ssdpQualifiers[i], IPV4_SSDP_SOCKETADDRESS, false));
		}
		startWatchdogTimer();
	}

	/**
	 * Acts only on a real change; task timing is reset before the switch so a fresh search
	 * restarts each task's send sequence.
	 */
	public void setServiceState(int value) {
		if (this.serviceState != value) {
			this.serviceState = value;
			synchronized (scheduledActivities) {
				long now = SystemClock.uptimeMillis();
				if (scheduledActivities.size() != 0)
					;
				for (ScheduledTask subscription : scheduledActivities) {
					subscription.setServiceState(now, this.serviceState);
				}
			}
			switch (this.serviceState) {
			case SEARCHING_STATE:
				// Stopping first tears down any sockets and threads so StartThread, which is a
				// no-op while subscriptionThread exists, builds fresh ones.
				StopThread(); // cancels the scheduler thread
				try {
					StartThread(); // will recreate the scheduler thread
				}
				catch (Exception e) {
					Log.error("Failed to start UPNP Browser socket thread.", e);
				}
				break;
			case READY_STATE:
				AquireLocks();
				break;
			// StopThread also releases the Wi-Fi and multicast locks, so IDLE leaves no locks
			// held.
			case IDLE_STATE:
				StopThread();
				break;
			case DISCONNECTED_STATE:
				ReleaseLocks();
				break;
			}
		}
	}

	WifiManager.MulticastLock multicastLock;

	/**
	 * Each lock is created only when its field is null, so repeated calls never acquire twice; the
	 * multicast lock lets the device receive packets sent to the group.
	 */
	private void AquireLocks() {
		if (this.wifiLock == null) {
			this.wifiLock = this.wifiManager.createWifiLock("twoplayer.UpnpBrowser");
			this.wifiLock.acquire();
		}
		if (this.multicastLock == null) {
			this.multicastLock = this.wifiManager.createMulticastLock("twoplayer.UpnpBrowser");
			this.multicastLock.acquire();
		}
	}

	/**
	 * Fields are cleared after release so a later AquireLocks can recreate them and a second
	 * release call does nothing.
	 */
	private void ReleaseLocks() {
		if (this.multicastLock != null) {
			this.multicastLock.release();
			this.multicastLock = null;
		}
		if (this.wifiLock != null) {
			this.wifiLock.release();
			this.wifiLock = null;
		}
	}

	/**
	 * Cleans up any devices that haven't been repsonding to quries for a while.
	 */
	private void checkForStaleDevices() {
		long threshold = SystemClock.uptimeMillis();
		Vector<UpnpDevice> deadDevices = null;
		for (UpnpDevice device : devicesByID.values()) {
			// A device is stale once its deviceTimeout has passed, except that in IDLE_STATE an
			// active device is kept. Stale devices are gathered first because OnDeviceRemoved
			// removes map entries, which would break iteration over devicesByID.values().
			if ((device.deviceTimeout < threshold) && !((this.serviceState == UpnpBrowser.IDLE_STATE) && device.getIsActive())) {
				if (deadDevices == null)
					deadDevices = new Vector<UpnpDevice>();
				deadDevices.add(device);
			}
		}
		if (deadDevices != null) {
			for (UpnpDevice device : deadDevices) {
				device.setStatus(UpnpDeviceStatus.Offline);
				OnDeviceRemoved(device);
			}
		}
	}

	private void startWatchdogTimer() {
		mWatchdogHandler.removeCallbacks(watchdogTick);
		mWatchdogHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
	}

	private void stopWatchdogTimer() {
		mWatchdogHandler.removeCallbacks(watchdogTick);
	}

	// ===================================================================
	// client related stuff.
	private void OnDeviceInitialized(UpnpDevice device) {
		// DeviceBroadcastTask ignores this call; each Subscription decides for itself whether the
		// device matches its query.
		for (ScheduledTask subscription : scheduledActivities) {
			subscription.OnDeviceAdded(device);
		}
	}

	/**
	 * Observers are told before the map entry is removed and the device is closed, so callbacks
	 * still see an open device.
	 */
	private void OnDeviceRemoved(UpnpDevice device) {
		for (ScheduledTask subscription : scheduledActivities) {
			subscription.OnDeviceRemoved(device);
		}
		String deviceID = device.getDeviceUniqueName();
		if (devicesByID.containsKey(deviceID))
			devicesByID.remove(deviceID);
		device.close();
	}

	/**
	 * Updates the device based on a device notification or device discovery reply.
	 */
	private void UpdateDevices(SsdpNotification notification) {
		// ignore notifications from loopback devices; we don't care about those.
		String location = notification.getLocation();
		// Locations pointing at 127.0.0.x are dropped; a notification with no location still
		// passes through.
		if ((location == null) || !location.contains("//127.0.0")) {
			String deviceID = notification.getDeviceUniqueName();
			try {
				// A multicast packet pushes every task's lastBroadcastTime 80 s ahead, which
				// Subscription.incrementTime uses to slow its query rate.
				if (notification.getIsBroadcastPacket()) {
					synchronized (scheduledActivities) {
						for (ScheduledTask subscription : scheduledActivities) {
							subscription.onBroadcastReceived();
						}
					}
				}
				// handled stays false only when a new device must be created below: for an unknown
				// ID, or when a known device switches to a new address.
				boolean handled = false;
				UpnpDevice device = devicesByID.get(deviceID);
				if (device != null) {

					device = devicesByID.get(deviceID);
					if (notification.isBroadcast) {
						device.onBroadcastReceived();
					}
					// notify state machine listeners that the device has checked in.
					device.onNotificationReceived(notification.getLocation());
					// getDeviceAdded false (a byebye) removes the device; it is not recreated
					// because creation below also requires getDeviceAdded.
					if (!notification.getDeviceAdded()) {
						UnpublishDevice(device);
						Log.info("Device removed: " + deviceID);
						handled = true;
						// handle notifications from duplicate IP address cases.
						// if something already has an address, keep using it.
						// but if nothing is using the address, switch to the new one.
					} else if (!notification.getLocation().equals(device.getDeviceDescriptionURL().toString())) {
						Log.debug("Duplicate IP received: " + deviceID);
						if (device.shouldSwitchAddresses(notification.getLocation())) {
							UnpublishDevice(device);
							Log.info("Device changed address: " + deviceID);
							device = null;
							handled = false;
						}
						else {
							handled = true;
						}
					} else {
						handled = true;
					}
				}
				if (!handled && notification.getDeviceAdded()) {
					// create a new device.
					device = new UpnpDevice(context, notification);
					device.onNotificationReceived(notification.getLocation());
					if (notification.isBroadcast) {
						device.onBroadcastReceived();
					}
					devicesByID.put(deviceID, device);
					Log.info("Device added: " + deviceID);
					final UpnpDevice myDevice = device;
					myDevice.setStatus(UpnpDeviceStatus.Initializing);
					// The description fetch is asynchronous; the device is published only if it is
					// still Initializing when the fetch returns, so a device removed meanwhile
					// stays unpublished.
					device.beginGetDeviceDescription(new UpnpDevice.IEndGetDeviceDescription() {
						@Override
						public void OnGetDeviceDescription(Exception e, UpnpDeviceDescription result) {
							if (e == null) {
								if (myDevice.getStatus() == UpnpDeviceStatus.Initializing)
									PublishOnlineDevice(myDevice);
							}
							else
								UnpublishDevice(myDevice);
						}
					});
				}
				// update the timeout
				if (device != null) {
					long timeoutInterval;
					// Both packet kinds currently give the same 180000 ms (3 minute) lifetime.
					timeoutInterval = notification.getIsBroadcastPacket() ? 180000 : 180000;

					long targetTime = SystemClock.uptimeMillis() + timeoutInterval;
					// The deadline only ever moves later; an older notification cannot shorten a
					// device's life.
					if (targetTime > device.deviceTimeout) {
						device.deviceTimeout = targetTime;
					}
				}
			}
			catch (Exception e) {
				// Any failure, including one from a malformed header, is logged and the packet
				// dropped; steps already taken for the device remain in effect.
				Log.error(new Exception("Invalid SSDP Packet.", e));
			}
		}
	}

	/**
	 * Status is set to Online before observers are notified, so a concurrent Watch that checks for
	 * Online devices sees it.
	 */
	protected void PublishOnlineDevice(UpnpDevice myDevice) {
		myDevice.setStatus(UpnpDeviceStatus.Online);
		OnDeviceInitialized(myDevice);
		if (myDevice.getParentDevice() != null)
			Log.debug("Sub-device initialized: " + myDevice.getDeviceUniqueName());
		else
			Log.debug("Device initialized: " + myDevice.getDeviceUniqueName());
	}

	/**
	 * Removes only the first Subscription whose callback is the same object, then reports each
	 * device that subscription held as removed so the observer gets a removal for every earlier
	 * add. The break right after remove(i) keeps the index-based loop valid.
	 */
	public void Unwatch(UpnpDeviceObserver callback) {
		Vector<Subscription> removedSubscriptions = new Vector<Subscription>();
		synchronized (scheduledActivities) {
			for (int i = 0; i < scheduledActivities.size(); i++) {
				ScheduledTask task = scheduledActivities.get(i);
				if (task instanceof Subscription) {
					Subscription subscription = (Subscription) task;
					if (subscription.Callback == callback) {
						removedSubscriptions.add(subscription);
						scheduledActivities.remove(i);
						break;
					}
				}
			}
		}
		for (Subscription subscription : removedSubscriptions) {
			for (UpnpDevice device : subscription.Devices) {
				callback.DeviceRemoved(device);
			}
		}
	}

	private MulticastSocket broadcastReceiver;
	DatagramSocket localSocket;
	Thread subscriptionThread;
	Thread schedulerThread;
	WorkerThread workerThread = new WorkerThread("UPNP Browser Worker Thread");

	/**
	 * Parsing runs in run() on workerThread; onComplete sends search requests to
	 * ProcessSearchRequest and everything else to UpdateDevices, and ignores a null result.
	 */
	private void ProcessSsdpPacket(final Boolean myIsBroadcast, final DatagramPacket myPacket) {

		workerThread.Execute(new AsyncOperation() {
			SsdpNotification result;

			@Override
			public void onComplete(Exception e) {
				if (e != null)
					Log.error(e);
				else if (result != null) {
					if (result.isSearchRequest()) {
						ProcessSearchRequest(result);
					}
					else {
						UpdateDevices(result);
					}
				}
			}

			@Override
			public void run() throws Exception {
				result = ProcessNotify(myIsBroadcast, myPacket);
			}
		});
	}

	/**
	 * Prefix match against the server's qualifiers: returns the first qualifier that starts with
	 * filter, or null if none does or the server has been closed.
	 */
	private String getMatchingNotificationType(String filter) {
		if (upnpServer != null) {
			String[] ssdpQualifiers = upnpServer.getSsdpQualifiers();
			for (int i = 0; i < ssdpQualifiers.length; i++) {
				String q = ssdpQualifiers[i];
				if (q.startsWith(filter))
					return q;
			}
			return null;
		}
		return null;
	}

	/**
	 * Answers an M-SEARCH with a one-shot DeviceBroadcastTask sent to the requester after a random
	 * delay within MX seconds; for example MX 2 gives a due time 0 to 1999 ms ahead, plus the
	 * scheduler's 250 to 749 ms polling delay.
	 */
	private void ProcessSearchRequest(SsdpNotification result) {
		if (result.isSearchRequest()) {
			// If it is an UPNP request, reply to it.
			try {
				String searchType = result.getST();
				String notificationType = getMatchingNotificationType(searchType);
				if (notificationType != null) {
					int mx = result.getMX();
					// A missing or zero MX falls back to 3 seconds so nextInt gets a positive
					// bound.
					if (mx == 0)
						mx = 3;
					SocketAddress replyAddress = result.getSenderAddress();
					DeviceBroadcastTask task = new DeviceBroadcastTask(notificationType, replyAddress, true);
					task.nextQueryTime = SystemClock.uptimeMillis() + queryRandom.nextInt(mx * 1000);
					scheduledActivities.add(task);
				}
			}
			catch (Throwable e) {
				// ignore problems formatting the query.
				Log.debug("Unable to send SSDP reply.", e);
			}
		}
	}

	UpnpServer upnpServer;

	private void sendQueryResponse(SocketAddress replyAddress, String notificationType, boolean replyVsBroadcast) throws IOException {
		// Sends through the multicast socket bound to port 1900, so replies leave from the SSDP
		// port; nothing is sent while that socket is closed, and errors while formatting or
		// sending are discarded.
		if (broadcastReceiver != null) {
			try {
				String serverAddress = upnpServer.getBaseAddress();
				String bootID = upnpServer.getBootID();
				String deviceUSN = upnpServer.getDeviceUSN();
				String response = String.format(queryResponseString, new Object[] {
				notificationType, serverAddress,
				deviceUSN, notificationType, bootID
				});

				Charset cset = Charset.forName("UTF-8");

				ByteBuffer buffer = cset.encode(response);
				// The backing array can be longer than the encoded text, so the packet length
				// comes from buffer.limit(), not the array length.
				byte[] data = buffer.array();

				DatagramPacket packet = new DatagramPacket(data, 0, buffer.limit(), replyAddress);
				broadcastReceiver.send(packet);
			}
			catch (Throwable e) {
			}
		}
	}

	/**
	 * Order matters: the scheduler is interrupted, then closing localSocket unblocks the unicast
	 * thread's receive so join can return; closing the multicast socket ends its reader through a
	 * SocketException without a join.
	 */
	private void StopThread() {
		stopWatchdogTimer();

		// stop the scheduling thread
		stopSchedulerThread();

		// close the socket to interrupt the blocked receive call
		if (localSocket != null) {
			localSocket.close();
			localSocket = null;
		}

		if (subscriptionThread != null) {

			// wait for the thread to finish
			try {
				subscriptionThread.join();
			}
			catch (Exception ex) {
				// ignore
			}
			subscriptionThread = null;
		}

		if (broadcastReceiver != null) {
			try {
				broadcastReceiver.close();
			}
			catch (Throwable e) {
			}
			broadcastReceiver = null;
		}

		ReleaseLocks();
	}

	/**
	 * Does nothing while subscriptionThread exists, so repeated Watch calls reuse the running
	 * threads. On any failure StopThread undoes the partial setup before the exception is
	 * rethrown.
	 */
	private void StartThread() throws UpnpException {
		if (subscriptionThread == null) {
			try {
				workerThread.Start();
				AquireLocks();
				// set up the local responder
				InetAddress group = InetAddress.getByName(IPV4_SSDPADDRESS);

				try {
					upnpServer.open();
				}
				catch (Exception e) {
					throw new UpnpException("Failed to start UPNP server.", e);
				}

				MulticastSocket socket = new MulticastSocket(SSDP_PORT);
				broadcastReceiver = socket;
				socket.setBroadcast(true);
				socket.setReuseAddress(true);
				// A TTL of 4 limits how many router hops outgoing multicast packets may cross.
				socket.setTimeToLive(4);
				socket.joinGroup(group);

				Thread t = new Thread() {
					public void run() {
						boolean done = false;
						while (!done) {
							try {
								// A new buffer per packet is required because the packet is handed
								// to the worker thread and parsed later; reusing one buffer would
								// overwrite data still being read.
								byte[] recData = new byte[4 * 1024];
								DatagramPacket packet = new DatagramPacket(recData, recData.length);
								broadcastReceiver.receive(packet);
								// Packets on the group socket are flagged as broadcast (true);
								// those on the unicast socket (500) are flagged false.
								ProcessSsdpPacket(true, packet);
							}
							catch (InterruptedIOException e) {
								done = true;
							}
							catch (SocketException e) {
								// on interupt, the socket gets closed and we
								// throw an invalid socket.
								done = true;
							}
							catch (Exception e) {
								Log.error("Invalid broadcast packet: " + e.getMessage());
							}
							catch (Throwable t) {
								Log.error(new Exception("Runtime exception while reciving broadcast packets.", t));
							}
						}
						Log.debug("SSDP Broadcast receiver thread exiting.");
					}
				};
				t.setName("SSDP Multicast");
				t.setPriority(Thread.NORM_PRIORITY + 2);
				t.start();

				// Bound to an ephemeral port; M-SEARCH queries go out from it so unicast search
				// responses arrive here.
				localSocket = new DatagramSocket();
				subscriptionThread = new Thread() {
					public void run() {
						boolean done = false;
						while (!done) {
							DatagramPacket packet = new DatagramPacket(new byte[2 * 1024], 2 * 1024);
							try {
								// StopThread nulls localSocket, so the loop exits instead of
								// receiving on a closed socket.
								if (localSocket != null) {
									localSocket.receive(packet);
									ProcessSsdpPacket(false, packet);
								}
								else
									break;
							}
							catch (InterruptedIOException e) {
								done = true;
							}
							catch (SocketException ex) {
								// the socket is closed or unusable,
								// so break out of the loop and exit.
								done = true;
							}
							catch (Exception e) {
								Log.error("Malformed reply packet: " + e.getMessage());
							}
						}
						Log.debug("SSDP Reply receiver thread exiting.");
					}
				};
				subscriptionThread.setName("SSDP Unicast");
				subscriptionThread.start();

				schedulerThread = new Thread() {
					public void run() {
						runScheduler();
					}
				};
				schedulerThread.setName("SSDP Scheduler");
				schedulerThread.setPriority(Thread.NORM_PRIORITY - 1);
				schedulerThread.start();
				startWatchdogTimer();

			}
			catch (Exception e) {
				StopThread();
				throw new UpnpException("Failed to start watch thread.", e);
			}
		}
	}

	private void stopSchedulerThread() {
		if (schedulerThread != null) {
			schedulerThread.interrupt();
			schedulerThread = null;
		}
	}

	/**
	 * Each pass sleeps a random 250 to 749 ms, then runs at most one task: the one with the
	 * earliest nextQueryTime that is already before now. With tasks due at now-100 and now-900,
	 * the now-900 task runs first and the other waits for a later pass.
	 */
	private void runScheduler() {

		while (true) {
			long sleepDuration = 250 + r.nextInt(500);
			try {
				Thread.sleep(sleepDuration);
			}
			catch (InterruptedException e) {
				break; // the thread was interrupted. We're done.
			}

			// then process the job list and find the job(s) that have
			// timed out .
			ScheduledTask bestSubscription = null;
			long now = SystemClock.uptimeMillis();
			long bestTime = now;

			synchronized (scheduledActivities) {
				for (ScheduledTask subscription : scheduledActivities) {
					if (subscription.nextQueryTime < bestTime) {
						bestTime = subscription.nextQueryTime;
						bestSubscription = subscription;
					}
				}
			}

			// if a task is due, run it
			if (bestSubscription != null) {
				try {
					// An UpnpException ends the scheduler loop; no tasks run again until
					// StartThread creates a new scheduler thread.
					bestSubscription.execute(this);
				}
				catch (UpnpException e) {
					Log.error("SSDP Query thread aborted.", e);
					break;
				}

				// then iterate over all the clients with the same service type
				// (e.g. we don't want to ask for the same device more than
				// once)
				// and notify them
				synchronized (scheduledActivities) {
					String query = bestSubscription.deviceQuery;
					for (ScheduledTask subscription : scheduledActivities) {
						// notify any subscription listening to
						// the same thing..
						if ((subscription == bestSubscription) || ((subscription.deviceQuery != null) && Utility.compareStrings(subscription.deviceQuery, query))) {
							// incrementTime sets the task's next due time, so a task that has run
							// is not picked again on the next pass.
							subscription.incrementTime(now);
						}
					}
					// One-shot search replies are dropped after their single send; repeating tasks
					// stay scheduled.
					if (bestSubscription.onceOnly)
						scheduledActivities.remove(bestSubscription);
				}
			}
		}
	}

	/**
	 * Already-online devices are reported to the new subscription before it joins the list, and
	 * its nextQueryTime of 0 makes the scheduler send an M-SEARCH on its next pass.
	 */
	public void Watch(String deviceDescriptor, UpnpDeviceObserver callback) throws UpnpException {
		try {
			StartThread();
			Subscription subscription = new Subscription(deviceDescriptor, callback);

			// report the devices that are already online.
			Collection<UpnpDevice> values = devicesByID.values();
			for (UpnpDevice device : values) {
				if (device.getStatus() == UpnpDeviceStatus.Online) {
					subscription.OnDeviceAdded(device);
				}
			}
			synchronized (scheduledActivities) {
				scheduledActivities.add(subscription);
			}
		}
		catch (Exception e) {
			throw new UpnpException("Can't open SSDP broadcast socket.", e);
		}
	}

	// ===================================================================
	// scheduler related stuff

	private abstract class ScheduledTask {
		/**
		 * Due time in SystemClock.uptimeMillis terms; the scheduler runs a task once this is
		 * before the current time.
		 */
		public long nextQueryTime;
		public String deviceQuery;
		public String broadcastFilter;
		int queriesSent;
		long lastBroadcastTime;
		boolean onceOnly;

		/**
		 * Only SEARCHING_STATE resets the send count and reschedules the task 0 to 299 ms ahead;
		 * other states leave its timing alone.
		 */
		public void setServiceState(long time, int serviceState) {
			switch (serviceState) {
			case SEARCHING_STATE:
				queriesSent = 0;
				this.nextQueryTime = time + r.nextInt(300);
				break;
			}
		}

		// NOP if we don't care about these messages.
		public void OnDeviceRemoved(UpnpDevice device) {
		}

		public void OnDeviceAdded(UpnpDevice device) {
		}

		public void onBroadcastReceived() {
			// Holds a future deadline, 80 s after the latest multicast packet, not the time the
			// packet arrived.
			lastBroadcastTime = SystemClock.uptimeMillis() + 80000;
		}

		public void incrementTime(long now) {
			// nothing by default.
		}

		abstract public void execute(UpnpBrowser upnpBrowser) throws UpnpException;

		abstract public boolean QueryMatchesNotification(SsdpNotification notification);
	}

	/**
	 * Sends ssdp:alive for one notification type, either to the multicast group repeatedly or once
	 * to a searcher's address.
	 */
	private class DeviceBroadcastTask extends ScheduledTask {

		private SocketAddress replyAddress;

		public DeviceBroadcastTask(String ssdpQualifier, SocketAddress replyAddress, boolean onceOnly) {
			this.onceOnly = onceOnly;
			this.deviceQuery = null;
			this.broadcastFilter = ssdpQualifier;
			this.replyAddress = replyAddress;
		}

		@Override
		public boolean QueryMatchesNotification(SsdpNotification notification) {
			return false;
		}

		@Override
		public void execute(UpnpBrowser upnpBrowser) throws UpnpException {
			String notificationType = broadcastFilter;
			SocketAddress broadcastAddress = replyAddress;
			try {
				upnpBrowser.sendQueryResponse(broadcastAddress, notificationType, queriesSent != 0);
			}
			catch (IOException e) {
				throw new UpnpException("Error sending UPNP broadcast.", e);
			}
		}

		/**
		 * Successive sends follow the first after 500 ms, then 5000 ms, then every 30000 ms
		 * whichever branch is taken: sends at t, t+500, t+5500, t+35500 and so on, plus scheduler
		 * jitter.
		 */
		public void incrementTime(long now) {
			queriesSent++;
			if (queriesSent == 1)
				nextQueryTime = now + 500;
			else if (queriesSent == 2)
				nextQueryTime = now + 5000;
			else if (now < lastBroadcastTime)
				nextQueryTime = now + 30000;
			else
				nextQueryTime = now + 30000;
		}

	}

	/**
	 * Sends M-SEARCH for one query on a timer and keeps the matching devices it has reported to
	 * its observer.
	 */
	private class Subscription extends ScheduledTask {
		public String deviceQuery;
		public UpnpDeviceObserver Callback;
		public Vector<UpnpDevice> Devices = new Vector<UpnpDevice>();

		public Subscription(String deviceDescriptor, UpnpDeviceObserver callback) {
			deviceQuery = deviceDescriptor;
			Callback = callback;
		}

		// ScheduledTask implementation
		@Override
		public void execute(UpnpBrowser upnpBrowser) throws UpnpException {
			upnpBrowser.SendQuery(this);
		}

		// ScheduledTask implementation
		@Override
		public boolean QueryMatchesNotification(SsdpNotification notification) {
			// Matches when the query equals the notification's service name; a null query never
			// matches.
			return ((this.deviceQuery != null) && this.deviceQuery.equals(notification.getServiceName()));
		}

		@Override
		public void OnDeviceAdded(UpnpDevice device) {

			// if the device is in the list already, then ignore it.
			// (this handles the case of the callback getting notified of all
			// matching devices being added on the Watch call)
			if (!Devices.contains(device) && SearchMatches(this.deviceQuery, device)) {
				Devices.add(device);
				Callback.DeviceAdded(device);
			}
		}

		@Override
		public void OnDeviceRemoved(UpnpDevice device) {
			// Only devices this subscription reported are passed to the observer as removed.
			if (Devices.contains(device)) {
				Devices.remove(device);
				Callback.DeviceRemoved(device);
			}
		}

		/**
		 * ssdp:all accepts every device, a uuid: prefix is matched against the unique name, device
		 * and service URNs are checked by the device, and any other descriptor matches nothing.
		 */
		private boolean SearchMatches(String deviceDescriptor, UpnpDevice device) {
			if ("ssdp:all".equals(deviceDescriptor))
				return true;
			else if (deviceDescriptor.startsWith("uuid:"))
				return (device.getDeviceUniqueName().startsWith(deviceDescriptor));
			else if (deviceDescriptor.startsWith("urn:schemas-upnp-org:device:"))
				return device.hasMatchingDeviceType(deviceDescriptor);
			else if (deviceDescriptor.startsWith("urn:schemas-upnp-org:service:"))
				return device.hasMatchingServiceType(deviceDescriptor);
			return false;
		}

		/**
		 * After the first query the next follows in 3000 ms; later queries come every 30000 ms
		 * while a multicast packet arrived within the last 80 s, otherwise every 6352 ms.
		 */
		public void incrementTime(long now) {
			queriesSent++;
			if (queriesSent == 1)
				nextQueryTime = now + 3000;
			else if (now < lastBroadcastTime)
				nextQueryTime = now + 30000;
			else
				nextQueryTime = now + 6352;
		}
	}

	/**
	 * Iteration is wrapped in synchronized blocks because a Vector iterator is not itself
	 * synchronized against concurrent add or remove.
	 */
	Vector<ScheduledTask> scheduledActivities = new Vector<ScheduledTask>();
	Random queryRandom = new Random();
	private static final int STALE_DEVICE_INTERVAL = 240000;
	/**
	 * M-SEARCH template taking an MX value in seconds and a search target.
	 */
	private static String MSearchFormatString = "M-SEARCH * HTTP/1.1\r\n" + "MX: %d\r\n" + "HOST: 239.255.255.250:1900\r\n" + "ST: %s\r\n" +
	// the ST value can be upnp:rootdevice, ssdp:all, or something
	// specific like:
	// urn:schemas-upnp-org:device:MediaServer:1
	"MAN:\"ssdp:discover\"\r\n" + "\r\n";

	/**
	 * MX is fixed at 3 seconds, and Locale.US keeps %d in ASCII digits. The query goes out on
	 * localSocket, so it depends on StartThread having opened it; any send failure becomes an
	 * UpnpException that stops the scheduler.
	 */
	private void SendQuery(Subscription subscription) throws UpnpException {
		String query = String.format(Locale.US, MSearchFormatString, 3, subscription.deviceQuery);
		ByteBuffer buffer = UpnpBrowser.UTF_8.encode(query);
		try {
			DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.limit(), IPV4_SSDP_SOCKETADDRESS);
			localSocket.send(packet);
		}
		catch (Throwable t) {
			throw new UpnpException("Failed to send UPD datagram.", t);
		}
	}

	/**
	 * The server is closed and nulled first, then threads and the worker are stopped; devices are
	 * unpublished from a copied list because UnpublishDevice removes entries from devicesByID.
	 */
	public void close() {
		if (upnpServer != null)
		{
			try
			{
				upnpServer.close();
			}
			catch (Throwable e) {
			}
			upnpServer = null;
		}

		StopThread();
		ReleaseLocks();
		workerThread.close();
		Vector<UpnpDevice> devicesToClose = new Vector<UpnpDevice>();
		for (UpnpDevice device : devicesByID.values()) {
			devicesToClose.add(device);
		}
		
		for (UpnpDevice device : devicesToClose) {
			this.UnpublishDevice(device);
		}
	}

	/**
	 * Marks the device offline before OnDeviceRemoved so observers and later status checks see it
	 * as gone.
	 */
	private void UnpublishDevice(UpnpDevice device) {
		device.setStatus(UpnpDeviceStatus.Offline);
		OnDeviceRemoved(device);
	}

	Random r = new Random();

	// ===================================================================
	// server related stuff.

	private SsdpNotification ProcessNotify(boolean isBroadcastPacket, DatagramPacket packet) {
		// log the input packet
		Log.inputEvent("ssdp", packet.getData(), 0, packet.getLength());

		// Decodes the datagram as UTF-8 and turns NOTIFY messages and HTTP/1.1 200 search
		// responses into notifications; M-SEARCH is kept only when its target matches a local
		// qualifier, and anything else yields null.
		String queryResponse;
		try {
			queryResponse = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.error("Malformed HTTP packet: " + e.getMessage());
			return null;
		}

		StringReader reader = new StringReader(queryResponse);
		try {
			HttpHeaders headers = new HttpHeaders(reader);
			if (headers.getVerb().contentEquals("NOTIFY")) {
				SsdpNotification notification = new SsdpNotification(packet.getSocketAddress(), headers);
				notification.setIsBroadcastPacket(isBroadcastPacket);
				return notification;
			}
			else if (headers.getVerb().contentEquals("HTTP/1.1") && (headers.getResult() == 200)) {
				SsdpNotification notification = new SsdpNotification(packet.getSocketAddress(), headers);
				notification.setIsBroadcastPacket(isBroadcastPacket);
				return notification;
			}
			else if (headers.getVerb().contentEquals("M-SEARCH")) {
				SsdpNotification notification = new SsdpNotification(packet.getSocketAddress(), headers);
				notification.setIsBroadcastPacket(isBroadcastPacket);

				return isValidSearchTarget(notification) ? notification : null;
			}
		}
		catch (Exception e) {
			Log.error(new UpnpException("Invalid SDDP message.", e));
		}
		return null;
	}

	private boolean isValidSearchTarget(SsdpNotification notification) {
		String searchTarget = notification.getST();
		// Null or empty targets are rejected first because every qualifier starts with the empty
		// string, so an empty ST would otherwise match the first qualifier.
		if (Utility.isNullOrEmpty(searchTarget))
			return false;

		return getMatchingNotificationType(searchTarget) != null;
	}

}
