package com.daltevo.upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.IteratorSafeList;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.upnp.sql.UpnpDeviceCacheDatabase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpnpBroadcastServer implements SleepModeWatcher.ResumeFromSleepListener {

    public final static int IDLE_STATE = 4;
    private static final int ROAMING_STATE = 1;
    private static final int DISCONNECTED_STATE = 0;
    private static final int SEARCHING_STATE = 2;
    private static final int READY_STATE = 3;
    private static final int FAILOVER_STATE = 5;
    private static final int RECOVER_FROM_FAILOVER_STATE = 6;
    private PowerManager.WakeLock mediaServerWakeLock;
    private WifiManager.WifiLock mediaServerWifiLock;
    private PowerManager.WakeLock contentWakeLock;
    private WifiManager.WifiLock contentWifiLock;
    private boolean isConnected;
    /*
     * The UPD port used for multicast receivers. Runs and tests set the system property
     * com.daltevo.upnp.ssdpPort (with ssdpAddress) to keep SSDP on this machine.
     */
    private final static int SSDP_PORT = Integer.getInteger("com.daltevo.upnp.ssdpPort", 1900);
    private static final boolean ENABLE_UNICAST_RECEIVERS = true;
    private static int receiverInstanceNumber;
    private static final int WATCHDOG_INTERVAL = 5000;
    /*
     * The IPV4 address used for rendevous. 239.255.255.250 unless the system property
     * com.daltevo.upnp.ssdpAddress names another (a loopback address for runs and tests).
     */
    private static String IPV4_SSDPADDRESS = System.getProperty("com.daltevo.upnp.ssdpAddress", "239.255.255.250");
    private static final boolean ENABLE_IPV6 = false;
    /*
     * The IPV6 address used for rendevous. FF02::C
     */
    private static String IPV6_SSDPADDRESS = "FF02:0:0:0:0:0:0:C";
    /*
     * The UPNP HTTP server that hosts the local devices.
     */
    private UpnpServer upnpServer;
    /*
     * Identifies the current state.
     */
    private int serviceState = SEARCHING_STATE;
    private final ArrayList<BroadcastReceiverThread> multicastReceiverThreads = new ArrayList<BroadcastReceiverThread>();
    private ArrayList<BroadcastReceiverThread> unicastReceiverThreads = new ArrayList<BroadcastReceiverThread>();
    private boolean mediaServerEnabled;
    private final Object mediaStateLock = new Object();
    private Handler callbackHandler = new Handler();

    /*
     * Associates a watch callback with a device descriptor.
     */
    private static class WatchEntry {

        final String descriptor;
        final UpnpBroadcastObserver callback;

        public WatchEntry(String descriptor, UpnpBroadcastObserver callback) {
            this.descriptor = descriptor;
            this.callback = callback;
        }
    }
    /*
     * The thread that parses and dispatches received SSDP packets.
     */
    private PacketExecutionThread executionThread;
    /*
     * A thread that executes scheduled NOTIFY, M-SEARCH and response tasks.
     */
    private SchedulerThread schedulerThread;
    /*
     * The cache of devices, hosts and the services they support.
     */
    private final HashMap<String, DeviceInfo> devicesByID = new HashMap<String, DeviceInfo>();
    /*
     * The list of subscription queries.
     */
    private static final ArrayList<WatchEntry> watchEntries = new ArrayList<WatchEntry>();
    private Random queryRandom = new Random();
    /*
     * A scratchpad for static temporary objects. Used to avoid heavy gc
     * pressure.
     */
    final StringBuilder ssb = new StringBuilder(1024);
    private WifiManager.MulticastLock multicastLock;
    private WifiManager wifiManager;
    private PowerManager powerManager;
    private Context context;
    /*
     * The local IP addresses that can receive HTTP requests.
     */
    private InetAddress[] ipAddresses = {};
    private int networkFlags;
    private String networkID;
    /*
     * A collection of scheduled tasks. Objects in the list may be added by
     * network thread. May be removed by scheduling thread or main (UI) thread.
     */
    private final IteratorSafeList<ScheduledTask> scheduledActivities = new IteratorSafeList<ScheduledTask>();
    private static final int RECEIVE_BUFFER_SIZE = 4096;
    Random random = new Random();

    private abstract class ScheduledTask {

        int queriesSent;
        /*
         * If this is a broadcast filter, the ST value, else null.
         */
        String broadcastFilter;
        /*
         * The absolute uptime in milliseconds when the activity should execute
         * its next packet transmission.
         */
        long nextExecutionTime;
        boolean onceOnly;
        String deviceQuery;

        void setServiceState(long uptime, int state) {
            switch (state) {
                case FAILOVER_STATE:
                case RECOVER_FROM_FAILOVER_STATE:
                case DISCONNECTED_STATE:
                    break;
                case SEARCHING_STATE:
                    queriesSent = 0;
                    nextExecutionTime = uptime + random.nextInt(100);
                    break;
            }

        }

        public abstract void execute(UpnpBroadcastServer server) throws UpnpException;

        public abstract void incrementTime(long time);
    }

    static class Location {

        public String url;
        public boolean isValid;

        public Location(String url) {
            this.url = url;
            this.isValid = true;
        }
    }

    private void fireWebServerAddressChanged(final String address) {
        if (addressChangedListener != null) {
            addressChangedListener.onWebServerAddressChanged(address);
        }
    }

    public interface WebServerAddressChangedListener {

        public void onWebServerAddressChanged(String address);
    }
    private WebServerAddressChangedListener addressChangedListener;

    public void setOnWebServerAddressChanged(WebServerAddressChangedListener listener) {
        this.addressChangedListener = listener;
    }

    /*
     * Contains information about a discovered UPNP device, including its
     * UpnpDeviceDescription object, if it is available.
     */
    private static class DeviceInfo {

        private static final int MAX_RETRIES = 2;
        private UpnpDeviceDescription upnpDeviceDescription;
        public String deviceID;
        String deviceType;
        String bootID;
        UpnpBroadcastServer server;
        long deviceTimeout;
        private HashSet<String> serviceNames = new HashSet<String>();
        private ArrayList<Location> locations = new ArrayList<Location>();
        private int currentRetry;
        private boolean requestInProgress;
        int expirationTimeoutSeconds;

        public DeviceInfo(UpnpBroadcastServer server, UpnpDeviceCacheDatabase.CacheEntry cacheEntry) {
            this.server = server;
            this.deviceID = cacheEntry.getDeviceId();
            // Nullable.
            this.bootID = cacheEntry.getBootId();
            this.deviceType = cacheEntry.getDeviceType();
            addLocation(cacheEntry.getLocation());
            this.expirationTimeoutSeconds = 60 * 60 * 3;
        }

        DeviceInfo(UpnpBroadcastServer server, SsdpNotification notification) {
            this.server = server;

            deviceID = notification.getDeviceUniqueName();
            this.bootID = notification.getBootID();
            this.expirationTimeoutSeconds = notification.getExpirationTimeout();
            addNotification(notification);
        }

        public int getExpirationTimeoutSeconds() {
            return expirationTimeoutSeconds;
        }

        /*
         * Add information about a device from a SsdpNotification object.
         */
        public boolean addNotification(SsdpNotification notification) {
            boolean updated = false;

            String serviceName = notification.getServiceName();
            if (!serviceName.startsWith("uuid:")) {
                if (serviceName.startsWith("urn:schemas-upnp-org:device:")) {
                    if (deviceType == null || !getDeviceType().equals(serviceName)) {
                        // Yes, we seen a new device type for this device.
                        updated = true;
                        deviceType = serviceName;
                    }
                } else if (serviceName.startsWith("urn:schemas-upnp-org:service:")) {
                    updated = addService(serviceName);
                }
            }
            if (addLocation(notification.getLocation()) || updated) {
                return true;
            }

            return false;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public boolean hasMatchingDeviceType(String deviceType) {
            if (this.deviceType == null) {
                return false;
            }
            return this.deviceType.startsWith(deviceType);
        }

        public String getDeviceUniqueName() {
            return deviceID;
        }

        public boolean addService(String serviceType) {
            if (serviceType == null) {
                return false;
            }
            if (!serviceNames.contains(serviceType)) {
                serviceNames.add(serviceType);
                return true;
            }
            return false;
        }

        public boolean hasMatchingServiceType(String serviceType) {
            for (String name : serviceNames) {
                if (name.startsWith(serviceType)) {
                    return true;
                }
            }
            return false;
        }

        public boolean getIsActive() {
            return upnpDeviceDescription != null;
        }

        public void setIsActive(boolean value) {
            if (!value) {
                this.upnpDeviceDescription = null;
            }
        }

        public boolean addLocation(String localtion) {
            if (localtion == null) {
                return false;
            }
            for (Location location : locations) {
                if (location.url.equals(localtion)) {
                    return false;
                }
            }
            locations.add(new Location(localtion));

            startDeviceInfoRequest();
            return true;
        }

        public void setUpnpDeviceDescription(UpnpDeviceDescription deviceInfo) {
            if (deviceInfo != null) {
                this.upnpDeviceDescription = deviceInfo;
                UpnpServiceDescription[] desc = deviceInfo.getServiceDescriptions();
                if (desc != null) {
                    for (UpnpServiceDescription d : desc) {
                        if (d.getServiceType() != null) {
                            addService(d.getServiceType());
                        }
                    }
                }
            }
        }

        private void startDeviceInfoRequest() {
            if (requestInProgress) {
                return;
            }

            if (this.upnpDeviceDescription != null) {
                return;
            }
            requestInProgress = true;

            final String url = getFirstValidAddress();
            if (url == null) {
                requestInProgress = false;
                return;
            }

            server.httpRequestThreadPool.execute(new AsyncOperation(server.callbackHandler) {
                UpnpDeviceDescription result;

                @Override
                public void run() throws Exception {
                    final OkHttpClient client = OkHttpClientInstance.getInstance();
                    Request.Builder builder = new Request.Builder();
                    builder.url(url)
                            .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString())
                            .addHeader("Connection", "close");
                    try (Response response = client.newCall(builder.build()).execute()) {
                        if (response.code() != HttpStatus.SC_OK) {
                            throw new UpnpException("HTTP Error " + response.code());
                        }
                        try (ResponseBody body = response.body()) {
                            if (body != null) {
                                String xml = Utility.getStringFromStream(body.byteStream());
                                // Truncate the text at the first NUL character.
                                xml += "\u0000    ";
                                int index1 = xml.indexOf(0);
                                if (index1 != -1) {
                                    xml = xml.substring(0, index1);
                                }
                                String server = response.header("Server");

                                Log.io("DeviceDescription", url, xml);
                                result = UpnpDeviceDescription.parse(xml, server);
                                if (result.getURLBase() == null) {
                                    result.setURLBase(url);
                                }
                            }
                        }
                    } catch (IOException e) {
                        if (e instanceof SocketTimeoutException) {
                            String msg = "Socket timeout fetching UPNP Device SegmentInfo for " + url;
                            UpnpException ex = new UpnpException(msg);
                            Log.debug(msg);
                            throw ex;
                        }
                        String msg = "Error fetching UPNP Device SegmentInfo for " + url + "(" + e.getMessage() + ")";
                        UpnpException ex = new UpnpException(msg, e);
                        Log.debug(msg);
                        throw ex;
                    }
                }

                @Override
                public void onComplete(Exception exception) {
                    requestInProgress = false;
                    if (exception != null) {
                        Log.debug("Error fetching " + url);

                        currentRetry++;
                        if (currentRetry >= MAX_RETRIES) {
                            markLocationAsInvalid(url);
                            startDeviceInfoRequest();
                        } else {
                            startDeviceInfoRequest();
                        }
                    } else {
                        try {
                            setUpnpDeviceDescription(result);
                            server.publishOnlineDevice(DeviceInfo.this);
                        } catch (Throwable ex) {
                            Log.error("publishOnlineDevice:", ex);
                        }
                    }
                }
            });
        }

        /*
         * Check if we have location to ask for more device info.
         */
        public boolean hasValidAddress() {
            return getFirstValidAddress() != null;
        }

        public String getFirstValidAddress() {
            for (Location location : locations) {
                if (location.isValid) {
                    return location.url;
                }
            }
            return null;
        }

        public void markLocationAsInvalid(String url) {
            for (Location location : locations) {
                if (location.url.equals(url)) {
                    location.isValid = false;
                    break;
                }
            }
        }

        public boolean hasDeviceReconnected(SsdpNotification notification) {
            if (notification.getBootID() != null) {
                if (this.bootID == null) {
                    this.bootID = notification.getBootID();
                    return false;
                }
                return !this.bootID.equals(notification.getBootID());
            } else {
                return false;
            }
        }

        public void onBroadcastReceived() {
        }

    }

    class SubscriptionQuery extends ScheduledTask {

        public ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        private final DatagramSocket socket;
        public UpnpBroadcastObserver callback;
        private final boolean ipv6;

        SubscriptionQuery(DatagramSocket socket, String deviceQuery, UpnpBroadcastObserver callback, boolean ipv6) {
            this.socket = socket;
            this.deviceQuery = deviceQuery;
            this.callback = callback;
            this.ipv6 = ipv6;
        }

        void useSameDeviceList(SubscriptionQuery otherQuery) {
            if (otherQuery != null) {
                this.devices = otherQuery.devices;
            }
        }

        @Override
        public void execute(UpnpBroadcastServer server) throws UpnpException {
            if (UpnpBroadcastServer.LOG_UPNP_OPERATIONS) {
                android.util.Log.d("UPNP", "Search for " + deviceQuery);
            }
            sendQuery(this, queriesSent == 0, ipv6);
        }

        /*
         * Course format string that builds a valid M-SEARCH request.
         */
        private static final String MSEARCH_FORMAT_STRING = "M-SEARCH * HTTP/1.1\r\nMX: %d\r\nHOST: 239.255.255.250:1900\r\nST: %s\r\nMAN:\"ssdp:discover\"\r\n\r\n";

        /*
         * Send an M-SEARCH UDP packet.
         */
        private void sendQuery(SubscriptionQuery subscriptionQuery, boolean initialQuery, boolean ipv6) throws UpnpException {
            int n = initialQuery ? 1 : 5;

            String text = String.format(Locale.US, MSEARCH_FORMAT_STRING, n, subscriptionQuery.deviceQuery);

            ByteBuffer b = Charset.forName("UTF-8").encode(text);
            InetSocketAddress address = ipv6 ? IPV6_SSDP_SOCKETADDRESS : IPV4_SSDP_SOCKETADDRESS;
            try {
                DatagramPacket p = new DatagramPacket(b.array(), b.limit(), address);
                socket.send(p);
            } catch (Throwable t) {
                throw new UpnpException("Failed to send UPD datagram.", t);
            }

        }

        /*
         * Called when a device is added or updated.
         */
        void onDeviceUpdated(DeviceInfo di) {
            synchronized (devices) {
                maybeNotifyDevice(deviceQuery, di, callback);
            }
        }

        /*
         * Called when there is a network address change.
         */
        void removeAllDevices() {
            synchronized (devices) {
                for (DeviceInfo device : devices) {
                    callback.onDeviceRemoved(device.deviceID);
                }
                devices.clear();
            }
        }

        private void maybeNotifyDevice(String deviceType, DeviceInfo di, UpnpBroadcastObserver callback) {
            if (searchMatches(deviceType, di)) {
                synchronized (devices) {
                    if (!devices.contains(di)) {
                        devices.add(di);

                        UpnpDeviceDescription description = di.upnpDeviceDescription;
                        ClientDeviceInfo cd = new ClientDeviceInfo(description);
                        callback.onDeviceAdded(cd);
                    }
                }
            }
        }

        /*
         * Called when a device we know about, was removed.
         */
        public void onDeviceRemoved(DeviceInfo device) {
            synchronized (devices) {
                if (devices.contains(device)) {
                    devices.remove(device);
                    if (device.upnpDeviceDescription != null) {
                        String deviceid = "upnp:" + device.upnpDeviceDescription.getUDN();
                        callback.onDeviceRemoved(deviceid);
                    }
                }
            }
        }

        private boolean searchMatches(String deviceType, DeviceInfo device) {
            if (deviceType == null) {
                return false;
            }
            // All devices match.
            if (deviceType.equals("ssdp:all")) {
                return true;
            }

            if (deviceType.startsWith("uuid:")) {
                return device.getDeviceUniqueName().startsWith(deviceType);
            }

            if (deviceType.startsWith("urn:schemas-upnp-org:device:")) {
                return device.hasMatchingDeviceType(deviceType);
            }

            if (deviceType.startsWith("urn:schemas-upnp-org:service:")) {
                return device.hasMatchingServiceType(deviceType);
            }
            return false;
        }

        @Override
        public void incrementTime(long uptime) {
            queriesSent++;
            if (queriesSent == 1) {
                nextExecutionTime = uptime + 1000 + random.nextInt(2000);
            } else {
                nextExecutionTime = uptime + 20000 + random.nextInt(10000);
            }
        }
    }

    private class QueryResponseTask extends ScheduledTask {

        private DatagramSocket socket;
        private IUpnpHostedDevice device;
        private String baseUri;
        private SocketAddress sendAddress;

        QueryResponseTask(DatagramSocket socket, IUpnpHostedDevice device, String baseUri, String query,
                SocketAddress sendAddress) {

            this.socket = socket;
            this.device = device;
            this.baseUri = baseUri;
            this.onceOnly = true;
            this.deviceQuery = null;
            this.broadcastFilter = query;
            this.sendAddress = sendAddress;
        }

        @Override
        public void execute(UpnpBroadcastServer server) throws UpnpException {
            try {
                server.sendQueryResponse(socket, device, baseUri, sendAddress, broadcastFilter);
            } catch (IOException e) {
                throw new UpnpException("Error sending UPNP broadcast.", e);
            }
        }

        @Override
        public void incrementTime(long uptime) {
        }
    }

    private class BroadcastNotificationTask extends ScheduledTask {

        private DatagramSocket socket;
        private IUpnpHostedDevice device;
        private String baseUri;
        private SocketAddress sendAddress;
        boolean sentByeBye;

        BroadcastNotificationTask(DatagramSocket socket, IUpnpHostedDevice device, String baseUri, String query,
                SocketAddress sendAddress, boolean onceOnly) {

            this.socket = socket;
            this.device = device;
            this.onceOnly = onceOnly;
            this.deviceQuery = null;
            this.baseUri = baseUri;
            this.broadcastFilter = query;
            this.sendAddress = sendAddress;
        }

        public void onRemove(UpnpBroadcastServer server) {
            // don't send notifications for those we haven't announced.
            if (queriesSent == 0) {
                return;
            }
            try {
                server.scheduleByeByeNotification(socket, device, sendAddress, broadcastFilter);
            } catch (IOException e) {
                return;
            }
        }

        @Override
        public void execute(UpnpBroadcastServer server) throws UpnpException {
            try {
                boolean firstBroadcast = queriesSent == 0;
                if (UpnpBroadcastServer.LOG_UPNP_OPERATIONS) {
                    android.util.Log.d("UPNP", "Broadcast " + broadcastFilter);
                }
                server.sendNotification(socket, device, baseUri, sendAddress, broadcastFilter, !firstBroadcast);
                if (!firstBroadcast && !device.getDeviceEnabled()) {
                    sentByeBye = true;

                }
            } catch (IOException e) {
                throw new UpnpException("Error sending UPNP broadcast.", e);
            }
        }

        private void resetTimeouts(long uptime) {
            queriesSent = 0;
            sentByeBye = false;
            this.nextExecutionTime = uptime + 100 + random.nextInt(1000);
        }

        @Override
        public void incrementTime(long uptime) {
            queriesSent++;
            if (sentByeBye) {
                nextExecutionTime = Long.MAX_VALUE;
                return;
            }
            if (queriesSent == 1) {
                nextExecutionTime = uptime + 100 + random.nextInt(2000);
            } else if (queriesSent == 2) {
                nextExecutionTime = uptime + 6000 + random.nextInt(2000);
            } else {
                if (mediaServerEnabled) {
                    nextExecutionTime = uptime + 60000 + random.nextInt(20000);
                } else {
                    nextExecutionTime = Long.MAX_VALUE;
                }
            }
        }
    }

    private class ByeByeNotificationTask extends ScheduledTask {

        DatagramSocket socket;
        byte[] mData;
        SocketAddress mAddress;

        ByeByeNotificationTask(DatagramSocket socket, byte[] data, SocketAddress address) {

            this.socket = socket;
            this.mData = data;
            this.mAddress = address;
            this.nextExecutionTime = 0;
            onceOnly = true;
        }

        @Override
        public void execute(UpnpBroadcastServer server) {
            try {
                DatagramPacket p = new DatagramPacket(mData, 0, mData.length, mAddress);
                socket.send(p);
            } catch (Throwable t) {
                Log.error(t);
            }
        }

        @Override
        public void incrementTime(long uptime) {
        }
    }

    /*
     * Set up a new UPNP broadcast server object.
     */
    public UpnpBroadcastServer(Context applicationContext) {
        localIpV4Address = getLocalIpV4();
        localIpV6Address = getLocalIpV6();
        this.context = applicationContext;
        sleepModeWatcher = new SleepModeWatcher(context);

        ThreadPool.preallocateDefaultPool();

        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        allocateLocks();

        myDeviceUIDs = new String[]{
            UpnpHostedContentDirectory.getConfiguredDeviceUSN(context),
            UpnpHostedMediaRenderer.getConfiguredDeviceUSN(context)};
        
        try {
            this.upnpDeviceCache = UpnpDeviceCacheDatabase.create(context);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create UPNP Device cache database.");
        }
    }
    private String[] myDeviceUIDs;
    private final UpnpDeviceCacheDatabase upnpDeviceCache;

    /*
     * Get a snapshot of the collection of active multicast receivers.
     */
    private BroadcastReceiverThread[] getMulticastReceivers() {
        synchronized (multicastReceiverThreads) {
            BroadcastReceiverThread threads[] = new BroadcastReceiverThread[multicastReceiverThreads.size()];
            return multicastReceiverThreads.toArray(threads);
        }
    }

    /*
     * Change the global server state to the desired state.
     */
    private void setServiceState(int state) {
        if (serviceState != state) {
            serviceState = state;
            Log.debug("UpnpServiceState=" + state);

            // Let each scheduled task react to the new state.
            synchronized (scheduledActivities) {
                long uptime = SystemClock.uptimeMillis();
                scheduledActivities.lockIterator();
                for (ScheduledTask task : scheduledActivities) {
                    task.setServiceState(uptime, serviceState);
                }
                scheduledActivities.unlockIterator();
            }

            switch (serviceState) {
                case DISCONNECTED_STATE:
                    stopBroadcastThreads();
                    releaseMulticastLocksImmediately();
                    break;

                case ROAMING_STATE:
                    stopBroadcastThreads();
                    releaseMulticastLocksImmediately();
                    break;

                case SEARCHING_STATE:
                    try {
                        aquireMulticastLocks();
                        startBroadcastThreads();
                    } catch (Exception e) {
                        Log.error("Failed to start UPNP Browser socket thread.", e);
                    }
                    break;

                case READY_STATE:
                    aquireMulticastLocks();
                    try {
                        startBroadcastThreads();
                    } catch (UpnpException e) {
                        Log.error("Failed to start broadcast thread.", e);
                    }
                    break;

                case FAILOVER_STATE:
                    stopBroadcastThreads();
                    break;

                case IDLE_STATE:
                    stopBroadcastThreads();
                    break;

                case RECOVER_FROM_FAILOVER_STATE:
                    stopBroadcastThreads();
                    break;
            }
        }
    }
    private Handler handler = new Handler();
    private Runnable cancelLocksRunnable = new Runnable() {

        @Override
        public void run() {
            cancelLocks();
        }
    };

    static boolean LOG_UPNP_OPERATIONS;
    private final Handler mHandler = new Handler();
    private Runnable watchdogTick = new Runnable() {

        @Override
        public void run() {
            checkForStaleDevices();
            mHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
        }
    };
    private PrivateThreadPool httpRequestThreadPool = new PrivateThreadPool("UpnpHttpRequest", 3, Thread.NORM_PRIORITY - 1);
    private final Inet4Address localIpV4Address;
    private final Inet6Address localIpV6Address;
    private final int DISCOVERY_LOCK_TIMEOUT = 30000;

    private Inet6Address getLocalIpV6() {
        Inet6Address inet6Address = null;
        try {
            final Enumeration<NetworkInterface> netInfs = NetworkInterface.getNetworkInterfaces();
            while (netInfs.hasMoreElements()) {
                final NetworkInterface intf = netInfs.nextElement();
                Log.debug("network--: " + intf.getDisplayName());
                final Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    final InetAddress address = addrs.nextElement();
                    Log.debug("ip1--:" + address);
                    Log.debug("ip2--:" + address.getHostAddress());
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet6Address) {
                            inet6Address = (Inet6Address) address;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("Can't get IPV6 address: ", e);
            return null;
        }
        return inet6Address;
    }

    private Inet4Address getLocalIpV4() {
        try {
            Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();
            while (nilist.hasMoreElements()) {
                NetworkInterface ni = nilist.nextElement();
                Enumeration<InetAddress> ialist = ni.getInetAddresses();
                while (ialist.hasMoreElements()) {
                    InetAddress address = ialist.nextElement();
                    System.out.println("ip1--:" + address);
                    System.out.println("ip2--:" + address.getHostAddress());
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet4Address) {
                            return (Inet4Address) address;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("Can't get IPV4 address: ", e);
        }
        return null;
    }

    private void stopHttpServer() {
        Log.debug("Stopping server.");
        if (upnpServer != null) {
            removeBroadcastNotifications();

            upnpServer.shutdown();
            upnpServer = null;
        }
        releaseMediaServerLock();
        fireWebServerAddressChanged(null);
    }

    private void removeBroadcastNotifications() {
        ArrayList<BroadcastNotificationTask> copy = new ArrayList<BroadcastNotificationTask>();
        synchronized (scheduledActivities) {
            scheduledActivities.lockIterator();
            for (ScheduledTask task : scheduledActivities) {
                if (task instanceof BroadcastNotificationTask) {
                    copy.add((BroadcastNotificationTask) task);
                    scheduledActivities.remove(task);
                }
            }
            scheduledActivities.unlockIterator();
        }
        for (BroadcastNotificationTask task : copy) {
            task.onRemove(this);
        }
    }

    private void startBroadcastNotifications() {
        if (upnpServer == null) {
            return;
        }
        upnpServer.generateNewBootID();
        synchronized (scheduledActivities) {
            for (BroadcastReceiverThread thread : multicastReceiverThreads) {
                InetSocketAddress address = thread.isIpv6 ? IPV6_SSDP_SOCKETADDRESS : IPV4_SSDP_SOCKETADDRESS;

                String baseUri = "http://" + upnpServer.getServerAddress();

                for (IUpnpHostedDevice device : upnpServer.getDevices()) {

                    String[] types = device.getSsdpQualifiers();
                    for (int i = 0; i < types.length; i++) {
                        BroadcastNotificationTask task = new BroadcastNotificationTask(thread.getSocket(), device, baseUri, types[i],
                                address, false);
                        scheduledActivities.add(task);
                    }
                }
            }
        }
    }


    /*
     * Timer that cancels the wake and wifi locks ten seconds from now.
     */
    private void stopLockTimer() {
        handler.removeCallbacks(cancelLocksRunnable);
    }

    private void startLockTimer() {
        stopLockTimer();
        handler.postDelayed(cancelLocksRunnable, 2 * 5000);
    }

    /*
     * Create wakewifi locks but don't acquire them.
     */
    private void allocateLocks() {
        mediaServerWifiLock = wifiManager.createWifiLock("2player UpnpMediaServer");
        mediaServerWifiLock.setReferenceCounted(false);
        mediaServerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.NetCaster:2player Upnp MediaServer");
        mediaServerWakeLock.setReferenceCounted(false);

        contentWifiLock = wifiManager.createWifiLock("2player Upnp Content");
        contentWifiLock.setReferenceCounted(false);
        contentWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.NetCaster:2player Upnp Content");
        contentWakeLock.setReferenceCounted(false);

        discoveryWifiLock = wifiManager.createWifiLock("p Upnp Discovery");
        discoveryWifiLock.setReferenceCounted(false);
        discoveryWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.NetCaster:2player Upnp Discovery");
        discoveryWakeLock.setReferenceCounted(false);
    }

    /*
     * Acquire the media server wifi lock and partial wakelock.
     */
    private void acquireMediaServerLock() {
        mediaServerWifiLock.acquire();
        mediaServerWakeLock.acquire();
    }

    private void releaseMediaServerLock() {
        mediaServerWifiLock.release();
        mediaServerWakeLock.release();
    }

    /*
     * Acquire the content partial wakelock and wifi lock.
     */
    private void acquireContentLock() {
        contentWakeLock.acquire();
        contentWifiLock.acquire();
    }

    private void releaseContentLock() {
        contentWakeLock.release();
        contentWifiLock.release();
    }
    /*
     * The lock objects used to ensure the proper radio states.
     */
    private PowerManager.WakeLock discoveryWakeLock;
    private WifiManager.WifiLock discoveryWifiLock;

    private void acquireDiscoveryLock() {
        discoveryWakeLock.acquire();
        discoveryWifiLock.acquire();
    }

    private void releaseDiscoveryLock() {
        discoveryWakeLock.release();
        discoveryWifiLock.release();
    }

    private void cancelLocks() {
        stopLockTimer();
        releaseDiscoveryLock();
        releaseContentLock();
        releaseMediaServerLock();
    }

    public void setSupportedAudioFormats(int supportedAudioFormat) {
        if (upnpServer != null) {
            upnpServer.setSupportedAudioFormats(supportedAudioFormat);
        }
    }

    /*
     * Stop and start the upnp http server. This should be called each time the
     * network state changes. Loops through the new set of local addresses,
     * and advertises each address.
     */
    private void startHttpServer() {
        stopHttpServer();

        try {
            upnpServer = new UpnpServer(context, 0);
            upnpServer.setMediaServerEnabled(getMediaServerEnabled(), getMediaRendererEnabled());

            removeBroadcastNotifications();

            // Creates the server socket and thread
            upnpServer.open();

            upnpServer.setWebServerBaseAddresses(ipAddresses, upnpServer.getPortNumber());

            if (Log.isDebugLogLevel()) {
                NetworkWatcher.dumpNetworkAddresses();
            }
            if (ipAddresses == null || ipAddresses.length == 0) {
                Log.debug("No active server addresses.");
            } else {
                for (InetAddress address : ipAddresses) {
                    Log.debug("Server Address:"
                            + address.getHostAddress() + ":" + upnpServer.getPortNumber());
                }
            }
            fireWebServerAddressChanged(upnpServer.getServerAddress());

            if (getMediaServerEnabled() || getMediaRendererEnabled()) {
                startBroadcastNotifications();
            }

            if (getMediaServerEnabled()) {
                acquireMediaServerLock();
            }

        } catch (Exception e) {
            Log.error("HTTP Server failed to start.", e);
            if (upnpServer != null) {
                // Will raise exception if server didn't open.
                try {
                    upnpServer.shutdown();
                } catch (Exception x) {
                }
                upnpServer = null;
            }
            return;
        }

        startWatchdogTimer();
    }

    /*
     * This simply checks the last time received for each device, and decides if
     * a device needs to be removed.
     */
    private void checkForStaleDevices() {
        if (serviceState == FAILOVER_STATE) {
            return;
        }
        ArrayList<DeviceInfo> deadInstances = null;
        long uptime = SystemClock.uptimeMillis();
        synchronized (devicesByID) {
            Iterator<DeviceInfo> i = devicesByID.values().iterator();
            while (i.hasNext()) {
                DeviceInfo info = i.next();
                if (!info.requestInProgress) {
                    boolean deviceExpired = info.deviceTimeout < uptime;
                    if (deviceExpired || !info.hasValidAddress()) {
                        boolean canFailover = serviceState == IDLE_STATE && info.getIsActive();

                        if (!canFailover) {
                            if (deadInstances == null) {
                                deadInstances = new ArrayList<DeviceInfo>();
                            }
                            deadInstances.add(info);
                        }
                    }
                }
            }
        }

        if (deadInstances != null) {
            for (DeviceInfo instance : deadInstances) {
                removeDevice(instance);
                instance.setIsActive(false);
            }
        }
    }

    private void startWatchdogTimer() {
        mHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
    }

    private void stopWatchdogTimer() {
        mHandler.removeCallbacks(watchdogTick);
    }

    /*
     * Send a notification to any subscription query objects, indicating that a
     * new device was found.
     */
    private void onDeviceUpdated(DeviceInfo di) {
        synchronized (scheduledActivities) {
            scheduledActivities.lockIterator();
            try {
                for (ScheduledTask task : scheduledActivities) {
                    if (task instanceof SubscriptionQuery) {
                        ((SubscriptionQuery) task).onDeviceUpdated(di);
                    }
                }
            } finally {
                scheduledActivities.unlockIterator();
            }
        }
    }

    /*
     * Remove the device from the device cache, and send error notification.
     */
    private void removeDevice(DeviceInfo dead) {
        synchronized (scheduledActivities) {
            scheduledActivities.lockIterator();
            try {
                for (ScheduledTask task : scheduledActivities) {
                    if (task instanceof SubscriptionQuery) {
                        ((SubscriptionQuery) task).onDeviceRemoved(dead);
                    }
                }
            } finally {
                scheduledActivities.unlockIterator();
            }
            dead.setIsActive(false);
            String deviceId = dead.getDeviceUniqueName();
            devicesByID.remove(deviceId);
        }
    }

    /*
     * Reads an SSDP packet, and updates the DeviceInfo cache.
     */
    private void updateDevices(SsdpNotification notification) {
        String location = notification.getLocation();

        if (LOG_UPNP_OPERATIONS) {
            android.util.Log.d("UPNP", notification.getHeaders().toString());
        }

        if (location != null) {
            if (location.contains("//127.0.0")) // or non-supported ipv6 address
            {
                return;
            }
        }

        String deviceId = notification.getDeviceUniqueName();
        DeviceInfo existingDevice = null;
        try {
            synchronized (devicesByID) {
                existingDevice = devicesByID.get(deviceId);

                if (existingDevice != null) {
                    existingDevice.onBroadcastReceived();
                    if (!notification.getDeviceAdded()) {
                        removeDevice(existingDevice);
                        Log.info("Device removed: " + deviceId);
                        existingDevice = null;
                    } else if (existingDevice.hasDeviceReconnected(notification)) {
                        Log.info("Device changed address: " + deviceId);
                        removeDevice(existingDevice);
                        existingDevice = null;
                    } else if (existingDevice.addNotification(notification)) {
                        Log.info("Device changed: " + deviceId);

                        publishOnlineDevice(existingDevice);
                    }
                }

                if (existingDevice == null) {
                    if (notification.getDeviceAdded()) {

                        existingDevice = new DeviceInfo(this, notification);
                        devicesByID.put(existingDevice.getDeviceUniqueName(), existingDevice);
                        // We don't get info here, but it can be requested.
                        existingDevice.addLocation(notification.getLocation());
                        existingDevice.onBroadcastReceived();
                        Log.info("Device added: " + deviceId);

                        publishOnlineDevice(existingDevice);
                    }
                }

                if (existingDevice != null) {
                    // We will get SSPD-byebye packets if a device exit
                    // gracefully.
                    // Only
                    // the UPNP BOOTID header will tell us if the device has
                    // reconnected
                    // After it disconnected without exiting gracefully. So we
                    // will wait for a timeout.
                    long timeoutSeconds = notification.getExpirationTimeout();
                    if (timeoutSeconds == 0) {
                        timeoutSeconds = 60 * 30;
                    }
                    long deadDate = SystemClock.uptimeMillis() + (timeoutSeconds * 1000);
                    if (deadDate > existingDevice.deviceTimeout) {
                        existingDevice.deviceTimeout = deadDate;
                    }
                }
            }
        } catch (Exception e) {
            Log.error(new Exception("Invalid SSDP Packet.", e));
        }
    }

    private void publishOnlineDevice(DeviceInfo info) {
        if (info.upnpDeviceDescription == null) {
            return;
        }
        Log.debug("Device updated: " + info.upnpDeviceDescription.friendlyName + "/" + info.getDeviceUniqueName());

        if (!isMyDevice(info.upnpDeviceDescription.getUDN())) {
            onDeviceUpdated(info);
            updateDeviceCache(info);
        }
    }

    public static interface UpnpBroadcastObserver {

        /*
         * Called when a new device is discovered that matches the watch
         * criteria. Note, the client will get events both for newly discovered
         * existing devices and new devices appearing online.
         */
        void onDeviceAdded(ClientDeviceInfo device);

        /*
         * Called when a device is removed that matched the watch-queries
         * criteria.
         */
        void onDeviceRemoved(String deviceId);
        /*
         * Called when a all matching devices have been removed. The network has
         * likely changed.
         */

        void onAllDevicesRemoved();
    }

    public void unwatch(UpnpBroadcastObserver callback) {
        synchronized (watchEntries) {
            for (int i = 0; i < watchEntries.size(); i++) {
                if (watchEntries.get(i).callback == callback) {
                    watchEntries.remove(i);
                    i--;
                }
            }
        }

        synchronized (scheduledActivities) {
            scheduledActivities.lockIterator();
            try {
                for (ScheduledTask task : scheduledActivities) {
                    if (task instanceof SubscriptionQuery) {
                        if (((SubscriptionQuery) task).callback == callback) {
                            scheduledActivities.remove(task);
                        }
                    }
                }
            } finally {
                scheduledActivities.unlockIterator();
            }
        }

    }

    private class SchedulerThread {

        Thread thread;
        private boolean cancelled;

        public void wakeUp() {
            synchronized (syncLock) {
                syncLock.notify();
            }
        }
        private Object syncLock = new Object();

        private void runThread() {
            while (true) {

                try {
                    int rndDelay = 100 + random.nextInt(50);
                    synchronized (syncLock) {
                        syncLock.wait(rndDelay);
                    }
                    if (cancelled) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (cancelled) {
                    return;
                }

                long uptime = SystemClock.uptimeMillis();
                while (true) {
                    ScheduledTask selected = null;
                    long leastTime = uptime;
                    synchronized (scheduledActivities) {
                        scheduledActivities.lockIterator();
                        for (ScheduledTask task : scheduledActivities) {
                            if (task.nextExecutionTime < leastTime) {
                                leastTime = task.nextExecutionTime;
                                selected = task;
                            }
                        }
                        scheduledActivities.unlockIterator();
                    }
                    if (selected == null) {
                        break;
                    }
                    if (serviceState != FAILOVER_STATE) {
                        try {
                            selected.execute(UpnpBroadcastServer.this);
                        } catch (UpnpException e) {
                            Log.error("Error executing subscription.", e);
                        }

                        // A subscription may be removed because a client
                        // is canceling it's subscription.
                        synchronized (scheduledActivities) {
                            String deviceQuery = selected.deviceQuery;
                            scheduledActivities.lockIterator();
                            for (ScheduledTask task : scheduledActivities) {
                                if (task == selected) {
                                    task.incrementTime(uptime);
                                } else {
                                    if (task.deviceQuery != null
                                            && Utility.compareStrings(task.deviceQuery, deviceQuery)) {
                                        task.incrementTime(uptime);
                                    }
                                }
                            }
                            scheduledActivities.unlockIterator();

                            if (selected.onceOnly) {
                                scheduledActivities.remove(selected);
                            }
                        }

                    }
                }
            }
        }

        void execute() {
            thread = new Thread() {

                public void run() {
                    runThread();
                }
            };

            thread.setName("SSDP Scheduler");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }

        void cancel() throws InterruptedException {
            if (!cancelled) {
                cancelled = true;
                if (thread != null) {
                    thread.interrupt();
                    wakeUp();
                    thread.join();
                    thread = null;
                }
            }
        }
    }
    private SleepModeWatcher sleepModeWatcher;
    private boolean receiverThreadsStarted;

    private static class ExecuteRequest {

        private final DatagramSocket socket;
        private final DatagramPacket packet;

        ExecuteRequest(DatagramSocket socket, DatagramPacket packet) {
            this.socket = socket;
            this.packet = packet;
        }

        DatagramSocket getSocket() {
            return socket;
        }

        DatagramPacket getPacket() {
            return packet;
        }
    }

    private class PacketExecutionThread {

        private Thread thread;
        private final Object syncLock = new Object();

        private void runThread() {
            try {
                while (!closed) {
                    ExecuteRequest rpc = null;
                    synchronized (queue) {
                        while (rpc == null) {
                            if (queue.size() == 0) {
                                queue.wait();
                            } else {
                                rpc = queue.remove(0);
                            }
                        }
                    }

                    if (rpc != null) {
                        final SsdpNotification finalResult = parseNotify(rpc.getPacket());
                        if (finalResult != null) {
                            if (finalResult.isSearchRequest()) {
                                processSearchRequest(rpc.getSocket(), finalResult);
                            } else {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateDevices(finalResult);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (InterruptedException ignore) {
            }
        }
        private boolean closed;

        public void execute() {
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    runThread();
                }
            });

            thread.setName("SsdpExecute");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }

        private void close() throws InterruptedException {
            this.closed = true;
            if (thread != null) {
                synchronized (syncLock) {
                    syncLock.notifyAll();
                }
                thread.interrupt();
                thread.join();
                thread = null;
            }
        }
        private final ArrayList<ExecuteRequest> queue = new ArrayList<ExecuteRequest>();

        void addToQueue(DatagramSocket socket, DatagramPacket packet) {
            ExecuteRequest rpc = new ExecuteRequest(socket, packet);
            synchronized (queue) {
                queue.add(rpc);
                queue.notifyAll();
            }
        }
    }

    /*
     * Hand a received packet to the execution thread.
     */
    private void queueSsdpPacket(DatagramSocket socket, DatagramPacket packet) {
        executionThread.addToQueue(socket, packet);
    }

    private String getMatchingNotificationType(IUpnpHostedDevice device, String searchTarget) {
        if (upnpServer != null) {
            String[] types = device.getSsdpQualifiers();
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                if (type.startsWith(searchTarget)) {
                    return type;
                }
            }
        }
        return null;
    }

    /*
     * Parse out an M-SEARCH request.
     */
    private void processSearchRequest(DatagramSocket socket, SsdpNotification sm) {
        if (!sm.isSearchRequest()) {
            return;
        }

        if (wasSentBySelf(sm)) {
            return;
        }
        if (LOG_UPNP_OPERATIONS) {
            android.util.Log.d("UPNP", "M-SEARCH " + sm.getST() + " " + sm.getSenderAddress().toString());
        }

        synchronized (mediaStateLock) {
            if (mediaServerEnabled) {
                try {

                    String searchTarget = sm.getST();

                    for (IUpnpHostedDevice device : upnpServer.getDevices()) {
                        String deviceType = getMatchingNotificationType(device, searchTarget);
                        if (deviceType == null) {
                            continue;
                        }

                        int mx = sm.getMX();
                        if (mx == 0) {
                            mx = 3;
                        }

                        SocketAddress sendAddress = sm.getSenderAddress();

                        // Match the socket type with the broadcast type. Not sure
                        // if this is
                        // needed.
                        boolean ipv6 = false;
                        if (sendAddress instanceof InetSocketAddress) {
                            InetSocketAddress ia = (InetSocketAddress) sendAddress;
                            if (ia.getAddress() instanceof Inet6Address) {
                                ipv6 = true;
                            } else {
                                ipv6 = false;
                            }
                        }
                        if (upnpServer != null) {
                            String baseUri = "http://" + upnpServer.getServerAddress(ipv6);

                            QueryResponseTask task = new QueryResponseTask(socket, device, baseUri, deviceType, sendAddress);
                            task.nextExecutionTime = SystemClock.uptimeMillis() + queryRandom.nextInt(mx * 1000);
                            addTask(task);
                        }
                    }
                } catch (Throwable e) {
                    Log.debug("Unable to send SSDP reply.", e);
                }
            }
        }
    }

    /*
     * Check if a broadcast came from this server. this is accomplished by
     * looking at the senders ip address, and determining if the ip address
     * matches this network.
     */
    private boolean wasSentBySelf(InetAddress senderAddress) {
        if (ipAddresses != null) {
            for (int i = 0; i < ipAddresses.length; i++) {

                if (ipAddresses[i].equals(senderAddress)) {
                    return true;
                }
            }
        }
        return false;

    }

    /*
     * Check if a broadcast came from this server. this is accomplished by
     * looking at the senders ip address, and determining if the ip address
     * matches this network.
     */
    private boolean wasSentBySelf(SsdpNotification notify) {
        if (notify.getSenderAddress() instanceof InetSocketAddress) {
            InetAddress senderAddress = ((InetSocketAddress) notify.getSenderAddress()).getAddress();

            if (ipAddresses != null) {
                for (int i = 0; i < ipAddresses.length; i++) {

                    if (ipAddresses[i].equals(senderAddress)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void sendQueryResponse(DatagramSocket socket, IUpnpHostedDevice upnpHostedDevice, String baseUri, SocketAddress address,
            String queryType) throws IOException {
        try {
            if (socket == null) {
                return;
            }
            if (!upnpHostedDevice.getDeviceEnabled()) {
                return;
            }

            DatagramPacket packet;
            synchronized (ssb) {
                ssb.setLength(0);
                String bootID = upnpHostedDevice.getBootID();
                String usn = upnpHostedDevice.getDeviceUSN();

                String currentDate = HttpDateFormatter.format(new Date());

                /*
                 * HTTP/1.1 200 OK CACHE-CONTROL: max-age= [d]<cr><lf> EXT:
                 * <cr><lf> LOCATION: URL for UPnP description for root device
                 * <cr><lf> SERVER: OS/ver UPnP/1.0 product/ver <cr><lf> ST:
                 * search target <cr><lf> USN: composite identifier for the
                 * advertisement<cr><lf> BOOTID.UPNP.ORG: number increased each
                 * time device sends an initial announce or an update message
                 * <cr><lf> Optional: CONFIGID.UPNP.ORG: number used for
                 * caching description information<cr><lf> OPT: field name; must
                 * begin with “man”, “mx”, or 4-letter extension field value
                 * <cr><lf> 01-NLS: duplicate of BOOTID.UPNP.ORG 01-NLS: same
                 * value as BOOTID.UPNP.ORG for NMPR compatibility
                 * <cr><lf><cr ><lf>
                 */
                ssb.append("HTTP/1.1 200 OK\r\nLOCATION: ");
                ssb.append(baseUri);
                ssb.append(upnpHostedDevice.getDeviceDescriptionURL());
                ssb.append("\r\n");
                ssb.append("SERVER: Android/2.0 UPnP/1.1 DLNADOC/1.50 TwoPlayer/1.0\r\n");
                ssb.append("EXT: \r\n");
                ssb.append("DATE: ");
                ssb.append(currentDate);
                ssb.append("\r\n");
                ssb.append("CACHE-CONTROL: max-age=1800\r\n");

                ssb.append("ST: ");
                ssb.append(queryType);
                ssb.append("\r\n");
                ssb.append("USN: ");
                ssb.append(usn);
                ssb.append("::");
                ssb.append(queryType);
                ssb.append("\r\n");
                ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
                ssb.append("01-NLS:");
                ssb.append(bootID);
                ssb.append("\r\n");

                ssb.append("\r\n");

                ByteBuffer b = Charset.forName("UTF-8").encode(CharBuffer.wrap(ssb));

                byte[] data = b.array();
                packet = new DatagramPacket(data, 0, b.limit(), address);
            }

            socket.send(packet);
        } catch (Throwable t) {
            Log.debug(t);
        }

    }

    private void scheduleByeByeNotification(DatagramSocket socket, IUpnpHostedDevice device, SocketAddress address, String nt)
            throws IOException {
        if (socket == null) {
            return;
        }
        try {
            synchronized (ssb) {
                ssb.setLength(0);

                String bootID = device.getBootID();
                String usn = device.getDeviceUSN();

                /*
                 * NOTIFY * HTTP/1.1 Host:239.255.255.250:1900 NT: nt-value>
                 * NTS: ssdp:byebye USN: composite identifier for the
                 * advertisement<cr><lf> OPT: field name; must begin with “man”,
                 * “mx”, or 4-letter extension field value <cr><lf> 01-NLS:
                 * duplicate of BOOTID.UPNP.ORG <cr><lf> BOOTID.UPNP.ORG: number
                 * increased each time device sends an initial announce or an
                 * update message <cr><lf> Optional: CONFIGID.UPNP.ORG: number
                 * used for caching description information <cr><lf> <cr ><lf>
                 */

                ssb.append("NOTIFY * HTTP/1.1\r\n");
                ssb.append("Host:239.255.255.250:1900\r\n");
                ssb.append("NT:");
                ssb.append(nt);
                ssb.append("\r\n");
                ssb.append("NTS: ssdp:byebye\r\n");
                ssb.append("USN:");
                ssb.append(usn);
                ssb.append("::");
                ssb.append(nt);
                ssb.append("\r\n");
                ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
                ssb.append("01-NLS:");
                ssb.append(bootID);
                ssb.append("\r\n");

                ssb.append("\r\n");

                ByteBuffer b = Charset.forName("UTF-8").encode(CharBuffer.wrap(ssb));

                byte[] data = b.array();
                if (data.length != b.limit()) {
                    byte[] newData = new byte[b.limit()];
                    for (int i = 0; i < newData.length; i++) {
                        newData[i] = data[i];
                    }
                    data = newData;
                }

                scheduleByeBye(data, address);
            }
        } catch (Throwable t) {
            Log.debug(t);
        }
    }

    private void addTask(ScheduledTask task) {
        synchronized (scheduledActivities) {
            scheduledActivities.add(task);
            if (schedulerThread != null) {
                schedulerThread.wakeUp();
            }
        }
    }

    private void scheduleByeBye(byte[] data, SocketAddress address) {
        BroadcastReceiverThread[] list = getMulticastReceivers();
        for (int i = 0; i < list.length; i++) {
            addTask(new ByeByeNotificationTask(list[i].getSocket(), data, address));
        }
    }

    private void sendNotification(DatagramSocket socket, IUpnpHostedDevice device, String baseUri, SocketAddress address,
            String nt, boolean alive) throws IOException {
        alive &= device.getDeviceEnabled();
        if (socket == null) {
            return;
        }
        try {
            DatagramPacket packet;
            synchronized (ssb) {
                ssb.setLength(0);

                if (device.getDeviceEnabled() && alive) {
                    String bootID = device.getBootID();

                    String deviceDescriptionURL = device.getDeviceDescriptionURL();
                    String usn = device.getDeviceUSN();

                    /*
                     * NOTIFY * HTTP/1.1 Host:239.255.255.250:1900 NT: nt-value>
                     * NTS: ssdp:alive LOCATION: URL for UPnP description for
                     * root device <cr><lf> USN: composite identifier for the
                     * advertisement<cr><lf> CACHE-CONTROL: max-age= [d]<cr><lf>
                     * SERVER: OS/ver UPnP/1.0 product/ver <cr><lf>
                     * BOOTID.UPNP.ORG: <number> <cr><lf> CONFIGID.UPNP.ORG:
                     * <number><cr><lf> Optional: SEARCHPORT.UPNP.ORG: <number>
                     * <cr><lf> Optional: SECURELOCATION.UPNP.ORG: <url>
                     * USN:schemas-upnp-org-RenderingControl-1-0<cr><lf>
                     * OPT:"http://schemas.upnp.org/upnp/1/0/"; ns=01<cr><lf>
                     * OPT:"http://www.microsoft.com/DLNA/DLNADOC";
                     * ns=02<cr><lf> 01-NLS: duplicate of BOOTID.UPNP.ORG
                     * <cr><lf> <cr ><lf>
                     */

                    ssb.append("NOTIFY * HTTP/1.1\r\n");
                    ssb.append("Host:239.255.255.250:1900\r\n");
                    ssb.append("NT:");
                    ssb.append(nt);
                    ssb.append("\r\n");
                    ssb.append("NTS:ssdp:alive");
                    ssb.append("\r\n");
                    ssb.append("LOCATION:");
                    ssb.append(baseUri);
                    ssb.append(deviceDescriptionURL);
                    ssb.append("\r\n");
                    ssb.append("USN:");
                    ssb.append(usn);
                    ssb.append("::");
                    ssb.append(nt);
                    ssb.append("\r\n");
                    ssb.append("CACHE-CONTROL:max-age=1800\r\n");
                    ssb.append("SERVER: Android/2.0 UPnP/1.1 DLNADOC/1.50 TwoPlayer/1.0\r\n");
                    ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
                    ssb.append("01-NLS:");
                    ssb.append(bootID);
                    ssb.append("\r\n");
                    ssb.append("\r\n");

                } else {
                    String bootID = device.getBootID();
                    String usn = device.getDeviceUSN();
                    ssb.append("NOTIFY * HTTP/1.1\r\n");
                    ssb.append("Host:239.255.255.250:1900\r\n");
                    ssb.append("NT:");
                    ssb.append(nt);
                    ssb.append("\r\n");
                    ssb.append("NTS: ssdp:byebye\r\n");
                    ssb.append("USN:");
                    ssb.append(usn);
                    ssb.append("::");
                    ssb.append(nt);
                    ssb.append("\r\n");
                    if (alive) {
                        ssb.append("OPT:\"http://schemas.upnp.org/upnp/1/0/\"; ns=01\r\n");
                        ssb.append("01-NLS:");
                        ssb.append(bootID);
                        ssb.append("\r\n");
                    }
                    ssb.append("\r\n");
                }

                ByteBuffer b = Charset.forName("UTF-8").encode(CharBuffer.wrap(ssb));

                byte[] data = b.array();
                packet = new DatagramPacket(data, 0, b.limit(), address);
            }

            socket.send(packet);
        } catch (Throwable t) {
            Log.debug(t);
        }

    }
    /*
     * The SSDP multicast socket addresses.
     */
    private static InetSocketAddress IPV4_SSDP_SOCKETADDRESS;
    private static InetSocketAddress IPV6_SSDP_SOCKETADDRESS;

    static {
        IPV6_SSDP_SOCKETADDRESS = new InetSocketAddress(IPV6_SSDPADDRESS, SSDP_PORT);
        IPV4_SSDP_SOCKETADDRESS = new InetSocketAddress(IPV4_SSDPADDRESS, SSDP_PORT);
    }

    private void stopBroadcastThreads() {
        synchronized (UpnpBroadcastServer.this) {
            stopSearchTasks();
            stopSchedulerThread();
            stopReceiverThreads();
            releaseMulticastLocksImmediately();
        }
    }

    private void stopReceiverThreads() {
        if (!receiverThreadsStarted) {
            return;
        }
        receiverThreadsStarted = false;
        ArrayList<BroadcastReceiverThread> closing = new ArrayList<BroadcastReceiverThread>();
        synchronized (multicastReceiverThreads) {
            closing.addAll(multicastReceiverThreads);
            closing.addAll(unicastReceiverThreads);
            multicastReceiverThreads.clear();
            unicastReceiverThreads.clear();
            senderSocketv4 = null;
            senderSocketv6 = null;
        }
        if (executionThread != null) {
            try {
                executionThread.close();
            } catch (InterruptedException e) {
            }
            executionThread = null;
        }
        for (BroadcastReceiverThread thread : closing) {
            thread.close();
        }
    }

    private class BroadcastReceiverThread {

        private boolean closed;
        private Thread thread;
        private DatagramSocket socket;
        private boolean isIpv6;

        DatagramSocket getSocket() {
            synchronized (this) {
                return socket;
            }
        }

        BroadcastReceiverThread(DatagramSocket socket, boolean ipv6) {
            this.isIpv6 = ipv6;
            this.socket = socket;
        }

        private void runThread() {
            while (true) {
                try {
                    DatagramPacket inputPacket = new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE], RECEIVE_BUFFER_SIZE);

                    if (socket == null) {
                        return;
                    }
                    try {
                        socket.receive(inputPacket);
                        if (closed) {
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        continue;
                    }

                    /*
                     * Ignore packets that came from this device.
                     */
                    if (!wasSentBySelf(inputPacket.getAddress())) {
                        queueSsdpPacket(socket, inputPacket);
                    }
                    continue;
                } catch (InterruptedIOException e) {
                    Log.debug("Multicast socket listener interrupted. " + Utility.getSingleLineExceptionMessage(e));
                } catch (SocketException e) {
                    Log.debug("Multicast socket exception. " + Utility.getSingleLineExceptionMessage(e));
                } catch (Exception e) {
                    Log.error("Invalid broadcast packet: " + Utility.getSingleLineExceptionMessage(e));
                    continue;
                } catch (Throwable e) {
                    Log.error("Invalid broadcast packet: " + Utility.getSingleLineExceptionMessage(e));
                    continue;
                }
                break;
            }
            Log.debug("SSDP Broadcast receiver thread exiting.");
        }

        public void execute() {
            this.thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    runThread();
                }
            });

            thread.setName("SsdpMulticast" + (receiverInstanceNumber++));
            thread.setPriority(Thread.NORM_PRIORITY + 2);
            thread.start();
        }

        private void stopBroadcasts() {
            synchronized (this) {
                if (thread != null) {
                    thread.interrupt();
                    if (socket != null) {
                        if (socket instanceof MulticastSocket) {
                            MulticastSocket mc = ((MulticastSocket) socket);
                            try {
                                mc.leaveGroup(mc.getLocalAddress());
                            } catch (IOException e) {
                            }
                        }

                        socket.close();
                        socket = null;
                    }
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                    }
                    thread = null;
                }
            }
        }

        public void close() {
            synchronized (this) {
                if (!closed) {
                    closed = true;
                    stopBroadcasts();
                }
            }
        }
    }

    private void stopSchedulerThread() {
        if (schedulerThread != null) {
            try {
                schedulerThread.cancel();
            } catch (InterruptedException e) {
            }
            schedulerThread = null;
        }
    }

    public void watch(String deviceType, UpnpBroadcastObserver observer) {
        if (Log.isDebugLogLevel()) {
            Log.debug("Adding subscriptionQuery: " + deviceType);
        }
        final WatchEntry we = new WatchEntry(deviceType, observer);
        try {
            startBroadcastThreads();
        } catch (UpnpException e) {
            Log.error("Can't start broadcast thread.", e);
        }
        synchronized (watchEntries) {
            watchEntries.add(we);
        }

        if (isConnected) {
            addSearchTasks(we);
        }

    }

    private void startSearchTasks() {

        synchronized (watchEntries) {
            for (WatchEntry e : watchEntries) {
                addSearchTasks(e);
            }
        }
    }

    private void stopSearchTasks() {
        synchronized (watchEntries) {
            synchronized (scheduledActivities) {
                for (int i = 0; i < scheduledActivities.size(); i++) {
                    if (scheduledActivities.get(i) instanceof SubscriptionQuery) {
                        SubscriptionQuery temp = (SubscriptionQuery) scheduledActivities.get(i);
                        scheduledActivities.remove(i);
                        temp.removeAllDevices();
                        i--;
                    }
                }
            }

            WatchEntry[] temp;
            synchronized (watchEntries) {
                temp = new WatchEntry[watchEntries.size()];
                temp = watchEntries.toArray(temp);
            }
            for (WatchEntry entry : temp) {
                entry.callback.onAllDevicesRemoved();
            }
            synchronized (devicesByID) {
                devicesByID.clear();
            }

        }
    }

    private void addSearchTasks(WatchEntry we) {
        SubscriptionQuery prev = null;
        for (BroadcastReceiverThread receiver : unicastReceiverThreads) {
            SubscriptionQuery sq = new SubscriptionQuery(receiver.getSocket(), we.descriptor, we.callback, receiver.isIpv6);
            sq.useSameDeviceList(prev);

            for (DeviceInfo deviceInfo : devicesByID.values()) {
                if (deviceInfo.getIsActive()) {
                    sq.onDeviceUpdated(deviceInfo);
                }
            }

            addTask(sq);
            prev = sq;
        }
    }
    private DatagramSocket senderSocketv4;
    private DatagramSocket senderSocketv6;

    private SsdpNotification parseNotify(DatagramPacket inputPacket) {
        Log.inputEvent("ssdp", inputPacket.getData(), 0, inputPacket.getLength());
        try {
            String msg = new String(inputPacket.getData(), 0, inputPacket.getLength(), "UTF-8");
            StringReader reader = new StringReader(msg);
            try {

                HttpHeaders headers = new HttpHeaders(reader);

                if (headers.getVerb().contentEquals("NOTIFY")) {
                    SsdpNotification notify = new SsdpNotification(inputPacket.getSocketAddress(), headers);
                    if (!isMyDevice(notify.getDeviceUniqueName())) {
                        return notify;
                    }
                } else {
                    if (headers.getVerb().contentEquals("HTTP/1.1") && headers.getResult() == HttpStatus.SC_OK) {
                        SsdpNotification notify = new SsdpNotification(inputPacket.getSocketAddress(), headers);
                        if (!isMyDevice(notify.getDeviceUniqueName())) {
                            return notify;
                        }
                    } else {
                        if (headers.getVerb().contentEquals("M-SEARCH")) {
                            SsdpNotification notify = new SsdpNotification(inputPacket.getSocketAddress(), headers);
                            if (isValidSearchTarget(notify)) {
                                return notify;
                            }
                        } else {
                            throw new Exception("Invalid ssddp verb");
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(new UpnpException("Invalid SDDP message.", e));
            }
        } catch (UnsupportedEncodingException e) {
            Log.error("Malformed HTTP packet: " + e.getMessage());
        }
        return null;
    }

    private boolean isMyDevice(String udn) {
        for (int i = 0; i < this.myDeviceUIDs.length; i++) {
            if (Utility.compareStrings(myDeviceUIDs[i], udn)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidSearchTarget(SsdpNotification notify) {
        String st = notify.getST();
        if (Utility.isNullOrEmpty(st)) {
            return false;
        }

        UpnpServer server = this.upnpServer;

        if (server == null) {
            return false;
        }
        for (IUpnpHostedDevice device : server.getDevices()) {
            if (getMatchingNotificationType(device, st) != null) {
                return true;
            }
        }
        return false;
    }

    public void dispose() {
        httpRequestThreadPool.shutdown(false);
        stopWatchdogTimer();
        releaseMulticastLocksImmediately();
        stopHttpServer();
        stopBroadcastThreads();

        ArrayList<DeviceInfo> copy = new ArrayList<UpnpBroadcastServer.DeviceInfo>();
        copy.addAll(devicesByID.values());
        for (DeviceInfo deviceInfo : copy) {
            removeDevice(deviceInfo);
        }
        stopHttpServer();
        cancelLocks();
    }

    public void OnMediaServerNameChanged() {
        stopHttpServer();
        startHttpServer();
    }

    private void resetBoadcastTimeouts() {
        synchronized (scheduledActivities) {
            long uptime = SystemClock.uptimeMillis();
            scheduledActivities.lockIterator();
            try {
                for (ScheduledTask task : scheduledActivities) {
                    if (task instanceof BroadcastNotificationTask) {
                        ((BroadcastNotificationTask) task).resetTimeouts(uptime);
                    }
                }
            } finally {
                scheduledActivities.unlockIterator();
            }

        }

    }
    private boolean renewBroadcastSocket;
    private boolean mediaRendererEnabled;

    public void setMediaServerEnabled(boolean mediaServerEnabled, boolean mediaRendererEnabled) {
        if (this.mediaServerEnabled != mediaServerEnabled || this.mediaRendererEnabled != mediaRendererEnabled) {
            this.mediaServerEnabled = mediaServerEnabled;
            this.mediaRendererEnabled = mediaRendererEnabled;
            if (upnpServer != null) {
                removeBroadcastNotifications();
                upnpServer.setMediaServerEnabled(mediaServerEnabled, mediaRendererEnabled);
                if (mediaServerEnabled || mediaRendererEnabled) {
                    startBroadcastNotifications();
                }
                if (mediaServerEnabled) {
                    acquireMediaServerLock();
                } else {
                    releaseMediaServerLock();
                }
            }
        }
    }

    public boolean getMediaServerEnabled() {
        return mediaServerEnabled;
    }

    public boolean getMediaRendererEnabled() {
        return mediaRendererEnabled;
    }
    private boolean discoveryLock;
    private boolean discoveryLockReleased;
    private int numberOfSleeps;

    @Override
    public void onResumeFromSleep() {
        numberOfSleeps++;
        renewBroadcastSocket = true;
    }

    private Runnable discoveryLockTimerRunnable = new Runnable() {

        @Override
        public void run() {
            releaseDiscoveryLock();
            discoveryLockReleased = true;
        }
    };

    private void stopDiscoveryLockTimer() {
        handler.removeCallbacks(discoveryLockTimerRunnable);
    }

    private void startDiscoveryLockTimer() {
        stopDiscoveryLockTimer();
        handler.postDelayed(discoveryLockTimerRunnable, DISCOVERY_LOCK_TIMEOUT);
    }

    public void setDiscoveryLock(boolean lock) {
        if (lock != discoveryLock) {
            discoveryLock = lock;

            if (discoveryLock) {
                stopDiscoveryLockTimer();
                acquireDiscoveryLock();

                if (discoveryLockReleased) {
                    renewBroadcastSocket = true;

                    recoverFromFailoverState();

                }

                discoveryLockReleased = false;
            } else {
                startDiscoveryLockTimer();
            }
        }
    }

    public void onNetworkChanged(String newNetworkID, int networkFlags, InetAddress[] addresses) {
        boolean networkChanged = addressesChanged(addresses, this.ipAddresses);
        networkChanged |= !Utility.compareStrings(newNetworkID, this.networkID);
        networkChanged |= this.networkFlags != networkFlags;
        if (!networkChanged) {
            return;
        }

        if (Log.isDebugLogLevel()) {
            Log.debug("networkID: " + newNetworkID + " Connection flags:" + networkFlags);
        }
        this.ipAddresses = addresses;
        this.networkID = newNetworkID;
        this.networkFlags = networkFlags;

        if ((networkFlags & NetworkWatcher.NETWORK_ROAMING) != 0) {
            stopHttpServer();
            setServiceState(ROAMING_STATE);
            isConnected = false;
            return;
        }

        isConnected = addresses.length != 0;
        if (!isConnected) {
            isConnected = false;
            setServiceState(DISCONNECTED_STATE);
            stopHttpServer();

            // Schedule the cached device entries for execution so they
            // will expire as offline. Note that the cache is persistent.
            resetDeviceTimeout(100000);
        } else {
            isConnected = true;
            // Ensure any stopped threads get new sockets.
            startHttpServer();
            if (hasSubscriptions()) {
                recoverFromFailoverState();
            }
            addCachedDevices(networkID);
        }
    }

    private void recoverFromFailoverState() {
        setServiceState(RECOVER_FROM_FAILOVER_STATE);

        resetDeviceTimeout(5 * (60 * 60 * 1000));
        setServiceState(SEARCHING_STATE);
    }

    private boolean hasSubscriptions() {
        return watchEntries.size() != 0;
    }

    private void startBroadcastThreads() throws UpnpException {
        synchronized (UpnpBroadcastServer.this) {
            if (!isConnected) {
                return;
            }
            if (receiverThreadsStarted) {
                return;
            }
            receiverThreadsStarted = true;
            Log.debug("Starting multicast thread...");

            try {
                aquireMulticastLocks();
                executionThread = new PacketExecutionThread();
                executionThread.execute();

                try {
                    MulticastSocket socket = openV4BroadcastSocket();
                    BroadcastReceiverThread thread = new BroadcastReceiverThread(socket, false);
                    thread.execute();
                    multicastReceiverThreads.add(thread);
                } catch (Exception e) {
                    Log.error("Failed to create ipv4 Broadcast Receiver", e);
                }
                if (ENABLE_UNICAST_RECEIVERS) {
                    try {
                        DatagramSocket socket = new DatagramSocket();
                        BroadcastReceiverThread thread = new BroadcastReceiverThread(socket, false);
                        unicastReceiverThreads.add(thread);
                        this.senderSocketv4 = socket;
                        thread.execute();
                    } catch (IOException e) {
                        Log.error("Failed to create ipv4 Query Receiver", e);
                    }
                }

                schedulerThread = new SchedulerThread();
                resetBoadcastTimeouts();
                schedulerThread.execute();
                startSearchTasks();

            } catch (Exception e) {
                throw new UpnpException("Failed to start watch thread.", e);
            }
        }
    }

    private MulticastSocket openIpV6BroadcastSocket() throws IOException {
        return openBroadcastSocket(new InetSocketAddress(localIpV6Address, SSDP_PORT), InetAddress.getByName(IPV6_SSDPADDRESS));
    }

    private MulticastSocket openV4BroadcastSocket() throws IOException {
        return openBroadcastSocket(new InetSocketAddress(localIpV4Address, SSDP_PORT), InetAddress.getByName(IPV4_SSDPADDRESS));
    }

    private MulticastSocket openBroadcastSocket(SocketAddress socketAddress, InetAddress ssdpaddress) throws IOException {
        MulticastSocket socket = null;

        try {
            socket = new MulticastSocket(SSDP_PORT);
            socket.setTimeToLive(4);
            // A loopback SSDP address (runs and tests) has no group to join: the socket on the
            // wildcard address already receives what is sent to the port.
            if (ssdpaddress.isMulticastAddress()) {
                socket.joinGroup(ssdpaddress);
                Log.debug("Multicast group joined.");
            }
            return socket;
        } catch (IOException e) {
            Log.error("Failed to open broadcast socket.", e);
            Utility.safeClose(socket);
            throw e;
        }
    }

    /*
     * Release the multicast lock immediately.
     */
    private void releaseMulticastLocksImmediately() {
        if (multicastLock != null) {
            this.multicastLock.release();
            this.multicastLock = null;
            sleepModeWatcher.setOnResumeFromSleepListener(null);
        }
    }

    private void aquireMulticastLocks() {
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("twoplayer.UpnpBrowser");
            this.multicastLock.setReferenceCounted(true);
            this.multicastLock.acquire();
            sleepModeWatcher.setOnResumeFromSleepListener(this);

        }
    }

    private void resetDeviceTimeout(long millis) {
        synchronized (devicesByID) {
            long deadDate = SystemClock.uptimeMillis() + millis;
            for (DeviceInfo instance : devicesByID.values()) {
                if (instance.getIsActive()) {
                    instance.deviceTimeout = deadDate;
                }
            }
        }
    }

    /*
     * Determine if two ip addresses match.
     */
    private static boolean areAddressesEqual(InetAddress a1, InetAddress a2) {
        if (a1 == null || a2 == null) {
            return a1 == a2;
        }
        byte[] b1 = a1.getAddress();
        byte[] b2 = a2.getAddress();
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * return true if the array element of id1 != the array element of id2.
     * return false if id1 contains all the elements that are in id2.
     */
    private boolean addressesChanged(InetAddress[] id1, InetAddress[] id2) {
        if (id1.length != id2.length) {
            return true;
        }

        for (InetAddress a1 : id1) {
            boolean found = false;
            for (InetAddress a2 : id2) {
                if (areAddressesEqual(a1, a2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }

    private void addCachedDevices(String networkID) {
        synchronized (devicesByID) {         
            for (UpnpDeviceCacheDatabase.CacheEntry entry : upnpDeviceCache.getCachedDevices(networkID)) {
                addCachedDevice(entry);                    
            }
        }
    }

    private void updateDeviceCache(DeviceInfo deviceInfo) {
        try {
            upnpDeviceCache.updateCacheEntry(deviceInfo.deviceID, deviceInfo.bootID, deviceInfo.deviceType, deviceInfo.getFirstValidAddress());
        } catch (IOException e) {
            Log.error("Failed to update UPNP device cache.", e);
        }
    }

    private void addCachedDevice(UpnpDeviceCacheDatabase.CacheEntry entry) {
        DeviceInfo existing = devicesByID.get(entry.getDeviceId());
        if (existing == null) {
            DeviceInfo info = new DeviceInfo(this, entry);
            devicesByID.put(info.getDeviceUniqueName(), info);
            info.deviceTimeout = SystemClock.uptimeMillis() + 1800000;
            info.addLocation(entry.getLocation());
            info.onBroadcastReceived();
            Log.info("Cached device added: " + entry.getDeviceId());
            publishOnlineDevice(info);
        }
    }
}
