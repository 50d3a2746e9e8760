/*
 * Runs a long-lived Android service that clients bind to through an AIDL stub to watch UPnP
 * devices by SSDP query, media-router devices and SMB shares, to follow network status, and to
 * start or stop a media server that runs under a foreground notification. Binder calls that return
 * data run on the binder thread under per-list locks, while calls that change server state are
 * posted to the handler and return before they take effect. A reference count of bindings,
 * in-flight start commands and a running media server keeps the service alive; when it falls to
 * zero, a 30-second timer calls stopSelf. updateAutoStart decides whether the server runs by
 * combining the network flags from NetworkWatcher, the battery plug state and two stored
 * preferences, and it runs again whenever any of these changes.
 */
package com.daltevo.twoplayerservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.daltevo.asyncio.PrivateThreadPool;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferencesActivity;
import com.daltevo.smb.SmbProvider;
import com.daltevo.upnp.UpnpBroadcastServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Manages NetPlayer services.
 */
public class NetCasterService extends Service
{
    /**
     * onStartCommand checks these extras in a fixed order (power connected, then power
     * disconnected, then new connection), so only the first one set on an intent is acted on.
     */
    public static final String EXTRA_POWER_CONNECTED_EVENT = "com.daltevo.twoplayerservice.extra.POWER_CONNECTED";
    public static final String EXTRA_POWER_DISCONNECTED_EVENT = "com.daltevo.twoplayerservice.extra.POWER_DISCONNECTED";

    /**
     * Set in onCreate and cleared in onDestroy, so maybeStartMediaServer skips its checks while an
     * instance already exists in this process.
     */
    private static boolean sServiceCreated = false;

    /**
     * Static counters shared by every instance; each is post-incremented and reset to 1 once it
     * overflows past Integer.MAX_VALUE into negative values.
     */
    private static int nextMediaRouteHandle = 1;
    private static int nextSmbDeviceSubscriptionHandle = 1;

    public static Class getServiceClass()
    {
        return NetCasterService.class;
    }

    public static Intent createIntent(Context context)
    {
        return new Intent(context, getServiceClass());
    }

    /**
     * Sends HELLO_ACTION, which onStartCommand does not test for, so the intent only creates the
     * service if needed and runs the common start path: a reference, receiver update and network
     * watcher creation.
     */
    public static void hello(Context context)
    {
        Intent serviceIntent = NetCasterService.createIntent(context);
        serviceIntent.setAction(HELLO_ACTION);
        context.startService(serviceIntent);
    }

    /**
     * Example: on Wi-Fi with the when-connected setting on, battery unplugged and the plugged-in
     * setting off, nothing starts; plugging in the charger makes power true and the service is
     * started.
     */
    public static void maybeStartMediaServer(Context context)
    {
        if (!sServiceCreated)
        {
            //
            // Only start the netcaster service when connected to a network with the server enabled for connections,
            // and either on external power or with the plugged-in setting enabled.
            //
            boolean connected = hasConnection(context);
            boolean power = isPowerConnected(context);

            ServicePreferences servicePreferences = new ServicePreferences(context);

            if (connected && servicePreferences.isMediaServerEnabledWhenConnected() && (power || servicePreferences.isMediaServerEnabledWhenPluggedIn()))
                definatelyStartMediaServier(context);
        }
    }

    /**
     * The new-connection extra makes onStartCommand run the auto-start check in addition to the
     * power refresh triggered by the action. Android 8.0 and later restrict background starts, so
     * startForegroundService is used there.
     */
    private static void definatelyStartMediaServier(Context context)
    {
        Intent serviceIntent = NetCasterService.createIntent(context);
        serviceIntent.setAction(MAYBE_START_MEDIA_SERVER_ACTION);
        serviceIntent.putExtra(EXTRA_NEW_CONNECTION_EVENT, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    /**
     * Only an active Wi-Fi or Ethernet network counts; mobile data, any other type or no active
     * network returns false.
     */
    private static boolean hasConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null)
        {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)
                return info.isConnected();
        }

        return false;
    }

    public static final String MAYBE_START_MEDIA_SERVER_ACTION = "com.daltevo.netcasterservice.MAYBE_START_MEDIA_SERVER";
    public static final String MAYBE_STOP_MEDIA_SERVER_ACTION = "com.daltevo.netcasterservice.MAYBE_START_MEDIA_SERVER";
    /**
     * Private action used only by hello.
     */
    private static final String HELLO_ACTION = "com.daltevo.twoplayerservice.HELLO";

    /**
     * Set by definatelyStartMediaServier; in onStartCommand it leads to
     * checkForConnectionAutoStart only when neither power extra is present.
     */
    public static final String EXTRA_NEW_CONNECTION_EVENT = "com.daltevo.twoplayerservice.extra.NEW_CONNECTION";

    /**
     * Guards bindingCount only; the suicide timer fields are touched outside it.
     */
    final Object lockObj = new Object();

    /**
     * Created while the service object is constructed, which Android does on the main thread, so
     * runnables posted here run on the main thread one at a time.
     */
    Handler handler = new Handler();

    /**
     * Counts binds, rebinds, start commands being handled and a running media server; reaching
     * zero arms the suicide timer.
     */
    int bindingCount;

    /**
     * The pending stopSelf runnable, or null when no timer is armed.
     */
    Runnable suicideRunnable;

    /**
     * Notification ID passed to startForeground, which rejects an ID of zero.
     */
    private static final int ID_MEDIA_SERVICE_NOTIFICATION = 71;

    /**
     * 30 * 1000 = 30000 ms between the last reference being released and stopSelf.
     */
    private final long SUICIDE_TIMEOUT_MS = 30 * 1000;

    /**
     * Shut down in onDestroy; no other use appears here.
     */
    PrivateThreadPool httpRequestThreadPool = new PrivateThreadPool("httpRequest", 3, 4);

    public static final int NETWORK_DISCONNECTED = 0;
    public static final int NETWORK_CONNECTED_TO_WIFI = 1;
    public static final int NETWORK_CONNECTED_TO_WIRELESS = 2;
    public static final int NETWORK_CONNECTING = 3;

    private SmbDiscoveryService smbDiscoveryService;

    Handler mHandler = new Handler();

    UpnpBroadcastServer broadcastServer;

    /**
     * Number of loops currently iterating networkStatusObservers. Because synchronized is
     * reentrant, an observer callback that calls add or remove on the same thread would otherwise
     * change the list mid-loop; the count turns that into an IllegalStateException.
     */
    private int networkStatusObserverLock;
    /**
     * The list keeps notification order, while networkStatusHandles maps each returned handle back
     * to its observer for removal.
     */
    private final List<INetworkStatusObserver> networkStatusObservers = new ArrayList<INetworkStatusObserver>();
    private SparseArray<INetworkStatusObserver> networkStatusHandles = new SparseArray<INetworkStatusObserver>();
    /**
     * Starts at 0 and is pre-incremented, so the first observer handle is 1.
     */
    private int nextNetworkObserverHandle;

    boolean networkServicesEnabled = false;

    /**
     * Changed only through setMediaServerStarted, which also notifies network status observers.
     */
    boolean mMediaServerStarted;

    /**
     * Replaced by the uptime-based seed in the constructor.
     */
    int nextSubscriptionHandle = 1;
    /**
     * Set once by startSelf so that repeated binds send only one self-start intent.
     */
    boolean started;
    /**
     * Changed through setPowerConnected, which reruns updateAutoStart only when the value actually
     * flips.
     */
    boolean powerConnected;

    NetworkWatcher networkWatcher;
    /**
     * Bit flags reported by NetworkWatcher, tested against CONNECTED_FLAGS and
     * TRANSITIONING_FLAGS; 0 until the first network event arrives.
     */
    int networkStatus;
    String networkID;

    int supportedAudioFormats;

    /**
     * Last values passed to updateNetworkServiceStatus, sent on to the broadcast server.
     */
    boolean currentMediaServerEnabled;
    boolean currentMediaRendererEnabled;
    /**
     * Mirrors the AllowRemoteUpnpControl preference (default true), read when the server starts
     * and when that preference changes.
     */
    boolean mMediaRendererEnabled;

    /**
     * One entry per distinct SSDP query, shared by every callback that subscribed with that query;
     * the list is also the lock for handle allocation.
     */
    ArrayList<UpnpSubscription> upnpSubscriptions = new ArrayList<UpnpSubscription>();

    WifiDirectWatcher p2pWatcher;

    private boolean subtitleConversionStarted;

    private ServicePreferences servicePreferences;

    /**
     * Subscription, observer and query calls run directly on the binder thread and return their
     * result; calls that change server state are posted to handler and return before they take
     * effect.
     */
    private INetCasterService.Stub mBinder = new INetCasterService.Stub()
    {
        @Override
        public int subscribeToUpnpNotification(
            String query, IUpnpDeviceSubscriptionCallback subscriptionCallback)
            throws RemoteException
        {
            return NetCasterService.this.addSubscription(query, subscriptionCallback);
        }

        @Override
        public boolean unsubscribeFromUpnpNotification(int subscriptionHandle)
            throws RemoteException
        {
            return NetCasterService.this.removeSubscription(subscriptionHandle);
        }

        @Override
        public int subscribeToMediaRouteDiscovery(IUpnpDeviceSubscriptionCallback subscriptionCallback) throws RemoteException
        {
            return NetCasterService.this.subscribeToMediaRouteDiscovery(subscriptionCallback);
        }

        @Override
        public void unsubscribeFromMediaRouteDiscovery(int subscriptionHandle) throws RemoteException
        {
            NetCasterService.this.unsubscribeFromMediaRouteDiscovery(subscriptionHandle);
        }

        @Override
        public boolean removeNetworkStatusObserver(int observerHandle)
            throws RemoteException
        {
            return NetCasterService.this.removeNetworkStatusObserver(observerHandle);
        }

        @Override
        public int addNetworkStatusObserver(INetworkStatusObserver observer)
            throws RemoteException
        {
            return NetCasterService.this.addNetworkStatusObserver(observer);
        }

        @Override
        public void updatePreferences(
            boolean allowRemoteUpnpControl,
            final boolean enableServerWhenConnected,
            final boolean enableServerWhenPluggedIn,
            final String mediaServerName,
            final String imagePlayerDelay)
            throws RemoteException
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NetCasterService.this.updatePreferences(allowRemoteUpnpControl, enableServerWhenConnected, enableServerWhenPluggedIn, mediaServerName, imagePlayerDelay);
                }
            });
        }

        // Reads the flag directly on the binder thread without posting.
        @Override
        public boolean getMediaServerStarted() throws RemoteException
        {
            return NetCasterService.this.getMediaServerStarted();
        }

        @Override
        public void startMediaServer() throws RemoteException
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NetCasterService.this.startMediaServer();
                }
            });
        }

        @Override
        public void stopMediaServer() throws RemoteException
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NetCasterService.this.stopMediaServer();
                }
            });
        }

        @Override
        public void setSupportedAudioFormats(
            final int supportedAudioFormats)
            throws RemoteException
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NetCasterService.this.setSupportedAudioFormats(supportedAudioFormats);
                }
            });
        }

        @Override
        public void setDiscoveryLock(final boolean locked) throws RemoteException
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NetCasterService.this.setDiscoveryLock(locked);
                }
            });
        }

        @Override
        public void addSmbServer(String server, String share)
        {
            // Posted so the SMB discovery service is only touched from the handler thread.
            handler.post(() -> NetCasterService.this.addSmbServer(server, share));
        }

        @Override
        public void removeSmbServer(String server, String share)
        {
            handler.post(() -> NetCasterService.this.removeSmbServer(server, share));
        }

        @Override
        public int subscribeToSmbDiscovery(ISmbDeviceSubscriptionCallback subscriptionCallback)
            throws RemoteException
        {
            // Runs on the binder thread so the new ID can be returned; device replay is posted
            // inside.
            return NetCasterService.this.subscribeToSmbDiscovery(subscriptionCallback);
        }

        @Override
        public void unsubscribeFromSmbDiscovery(int subscriptionHandle)
            throws RemoteException
        {
            NetCasterService.this.unsubscribeFromSmbDiscovery(subscriptionHandle);
        }

        @Override
        public int getVersion()
            throws RemoteException
        {
            // Fixed interface version reported to clients.
            return 100;
        }
    };
    /**
     * Created in the constructor and used as its own lock; media router discovery runs while it is
     * non-empty.
     */
    private List<MediaRouteSubscription> mediaRouteSubscriptions;
    /**
     * Name changes go to the broadcast server; AllowRemoteUpnpControl updates the renderer state;
     * either auto-start key reruns updateAutoStart.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (key.equals("MediaServerName") && broadcastServer != null)
                broadcastServer.OnMediaServerNameChanged();

            if (key.equals("AllowRemoteUpnpControl"))
                updateAllowRemoteControl();
            else if (key.equals("EnableServerWhenPluggedIn"))
                updateAutoStart();
            else if (key.equals("EnableServerWhenConnected"))
                updateAutoStart();
        }
    };
    private MediaRouterDiscovery mMediaRouterDiscovery;
    /**
     * True only when updateAutoStart started the server, so a server started through the binder is
     * not stopped by the auto-start rule; stopMediaServer clears it.
     */
    boolean autoStarted = false;

    /**
     * Used as its own lock by subscribe, unsubscribe and the discovery observer.
     */
    private List<SmbDeviceSubscription> smbDeviceSubscriptions = new ArrayList<>();

    /**
     * Immutable pairing of a returned handle with its SMB callback.
     */
    private static class SmbDeviceSubscription
    {
        private final int id;
        private final ISmbDeviceSubscriptionCallback callback;

        public SmbDeviceSubscription(int id, ISmbDeviceSubscriptionCallback callback)
        {
            this.id = id;
            this.callback = callback;
        }

        public int getId()
        {
            return id;
        }

        public ISmbDeviceSubscriptionCallback getCallback()
        {
            return callback;
        }
    }

    /**
     * Immutable pairing of a returned handle with its media route callback.
     */
    private static class MediaRouteSubscription
    {
        private final int id;
        private final IUpnpDeviceSubscriptionCallback callback;

        public MediaRouteSubscription(int id, IUpnpDeviceSubscriptionCallback callback)
        {
            this.id = id;
            this.callback = callback;
        }

        public int getId()
        {
            return id;
        }

        public IUpnpDeviceSubscriptionCallback getCallback()
        {
            return callback;
        }
    }

    /**
     * Example seed: uptime 1234567 ms gives 1234 s; division binds tighter than &, and the
     * 0x00ffffff mask keeps the seed below 2^24, so the first handle issued is 1235.
     */
    public NetCasterService()
    {
        mediaRouteSubscriptions = new ArrayList<>();

        // Seed the handle from the uptime in seconds, masked to 24 bits, so handles differ
        // across service restarts but stay small.
        nextSubscriptionHandle = (int)(SystemClock.uptimeMillis() / 1000 & 0x00ffffff);
    }

    /**
     * Passes each address reported by the broadcast server to setWebServerBaseAddresses, which
     * notifies observers only when it differs.
     */
    private UpnpBroadcastServer.WebServerAddressChangedListener webServerAddressChangedListener = new UpnpBroadcastServer.WebServerAddressChangedListener()
    {
        @Override
        public void onWebServerAddressChanged(String address)
        {
            setWebServerBaseAddresses(address);
        }
    };

    /**
     * Empty until the broadcast server reports an address; a null address resets it to empty.
     */
    String[] webServerBaseAddresses = new String[0];

    /**
     * Notifies the broadcast server first, then onNetworkStatusChanged, which may start discovery
     * and the media server.
     */
    private NetworkWatcher.ConnectionChangedListener networkChanged = new NetworkWatcher.ConnectionChangedListener()
    {

        @Override
        public void onNetworkChanged(String networkId, int flags, InetAddress[] inetAddresses)
        {
            if (broadcastServer != null)
                broadcastServer.onNetworkChanged(networkId, flags, inetAddresses);

            onNetworkStatusChanged(networkId, flags);
        }
    };

    /**
     * Allocates a handle, finds or creates the subscription for the query under the list lock,
     * then replays known devices to the new callback. Only a newly created subscription is passed
     * to broadcastServer.watch. Example: client A subscribes with query q and gets handle 5, and q
     * is watched; client B subscribes with q and gets handle 6, receives A's cached devices, and
     * no second watch is made.
     */
    private int addSubscription(
        String query, IUpnpDeviceSubscriptionCallback subscriptionCallback)
    {
        int handle = getNextSubscriptionHandle();

        boolean added = false;

        SubscriptionEntry entry = new SubscriptionEntry(handle, subscriptionCallback);

        UpnpSubscription subscription = null;

        synchronized (upnpSubscriptions)
        {
            for (int i = 0; i < upnpSubscriptions.size(); i++)
            {
                if (upnpSubscriptions.get(i).ssdpQuery.equals(query))
                {
                    subscription = upnpSubscriptions.get(i);
                    break;
                }
            }

            if (subscription == null)
            {
                subscription = new UpnpSubscription(query);

                upnpSubscriptions.add(subscription);
                added = true;
            }
        }

        // Called outside the list lock, so the remote device replay does not hold up other
        // subscription calls.
        subscription.addCallback(entry);

        if (added)
        {
            if (broadcastServer != null)
                broadcastServer.watch(subscription.ssdpQuery, subscription);
        }

        return entry.handle;
    }

    /**
     * Searches every subscription for the handle and stops at the first one that held it.
     */
    private boolean removeSubscription(int subscriptionHandle)
    {
        boolean removed = false;
        UpnpSubscription subscription = null;
        synchronized (upnpSubscriptions)
        {
            for (int i = 0; i < upnpSubscriptions.size(); i++)
            {
                if (upnpSubscriptions.get(i).removeCallback(subscriptionHandle))
                {
                    removed = true;
                    // Only a subscription left without callbacks is dropped and unwatched.
                    UpnpSubscription found = upnpSubscriptions.get(i);
                    if (found.isEmpty())
                    {
                        upnpSubscriptions.remove(found);
                        subscription = found;
                    }
                    break;
                }
            }
        }

        if (subscription != null)
            broadcastServer.unwatch(subscription);

        // Once no UPnP subscription is left, media router discovery is stopped on the handler
        // thread, unless media route subscribers still need it.
        if (upnpSubscriptions.size() == 0)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked on the handler thread, so media route subscribers added in the
                    // meantime keep discovery running.
                    if (mMediaRouterDiscovery != null && mediaRouteSubscriptions.size() == 0)
                        mMediaRouterDiscovery.stop();
                }
            });
        }

        return removed;
    }

    /**
     * Example: at Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE, which is reset to 1;
     * any value already held by a registered callback is skipped and the loop tries the next one.
     */
    private int getNextSubscriptionHandle()
    {
        synchronized (upnpSubscriptions)
        {
            for (; ; )
            {
                nextSubscriptionHandle++;

                if (nextSubscriptionHandle < 1)
                    nextSubscriptionHandle = 1;

                boolean unique = true;
                for (UpnpSubscription subscription : upnpSubscriptions)
                {
                    if (subscription.isHandleUsed(nextSubscriptionHandle))
                        unique = false;
                }

                if (unique)
                    break;
            }

            return nextSubscriptionHandle;
        }
    }

    public boolean getPowerConnected()
    {
        return powerConnected;
    }

    /**
     * Posted from the binder; smbDiscoveryService is created in onCreate.
     */
    private void removeSmbServer(String server, String share)
    {
        smbDiscoveryService.removeSmbServer(server, share);
    }

    private void addSmbServer(String server, String share)
    {
        smbDiscoveryService.addSmbServer(server, share);
    }

    /**
     * The handle lets an unsubscribe call find this callback among all subscriptions.
     */
    private class SubscriptionEntry
    {
        final int handle;
        final IUpnpDeviceSubscriptionCallback callback;

        public SubscriptionEntry(int handle,
            IUpnpDeviceSubscriptionCallback callback)
        {
            this.handle = handle;
            this.callback = callback;
        }

    }

    /**
     * Caches devices found for one SSDP query, keyed by device ID, and fans add and remove events
     * out to each registered callback.
     */
    private class UpnpSubscription
        implements UpnpBroadcastServer.UpnpBroadcastObserver
    {
        String ssdpQuery;
        private final HashMap<String, ClientDeviceInfo> devices = new HashMap<String, ClientDeviceInfo>();
        private final ArrayList<SubscriptionEntry> callbacks = new ArrayList<SubscriptionEntry>();

        public UpnpSubscription(String query)
        {
            ssdpQuery = query;
        }

        /**
         * Both locks are held, callbacks before devices, while known devices are replayed. A
         * concurrent onDeviceAdded therefore either stores its device before the replay and has it
         * replayed, or waits and then finds this entry in its snapshot, so no device is missed.
         */
        private void addCallback(SubscriptionEntry entry)
        {
            synchronized (callbacks)
            {
                synchronized (devices)
                {
                    for (ClientDeviceInfo device2 : devices.values())
                    {
                        try
                        {
                            entry.callback.onDeviceAdded(device2);
                        }
                        catch (RemoteException e)
                        {
                            // A failing replay returns before callbacks.add, so the entry is not
                            // registered.
                            return;
                        }
                    }

                    callbacks.add(entry);
                }
            }
        }

        /**
         * Removes the first entry with the handle and returns false when none matches.
         */
        private boolean removeCallback(int subscriptionHandle)
        {
            synchronized (callbacks)
            {
                for (int i = 0; i < callbacks.size(); i++)
                {
                    if (callbacks.get(i).handle == subscriptionHandle)
                    {
                        callbacks.remove(i);
                        return true;
                    }
                }
            }

            return false;
        }

        private boolean isEmpty()
        {
            synchronized (callbacks)
            {
                return callbacks.size() == 0;
            }
        }

        /**
         * True when any callback of this subscription holds the handle; called from
         * getNextSubscriptionHandle under the subscription list lock.
         */
        private boolean isHandleUsed(int handle)
        {
            for (int i = 0; i < callbacks.size(); i++)
                if (callbacks.get(i).handle == handle)
                    return true;

            return false;
        }

        /**
         * A device ID already cached is ignored, so repeated announcements reach clients once.
         * Callbacks are copied under the lock and called outside it, so removeSubscription can
         * drop a failed callback without changing a list being iterated.
         */
        @Override
        public void onDeviceAdded(ClientDeviceInfo device)
        {
            boolean added = false;

            synchronized (devices)
            {
                if (!devices.containsKey(device.getDeviceId()))
                {
                    devices.put(device.getDeviceId(), device);
                    added = true;
                }
            }

            if (added)
            {
                SubscriptionEntry[] subscriptionEntries;
                synchronized (callbacks)
                {
                    subscriptionEntries = new SubscriptionEntry[callbacks.size()];
                    subscriptionEntries = callbacks.toArray(subscriptionEntries);
                }

                for (int i = 0; i < subscriptionEntries.length; i++)
                {
                    try
                    {
                        subscriptionEntries[i].callback.onDeviceAdded(device);
                    }
                    catch (RemoteException e)
                    {
                        // Dropping the failed callback may also unwatch this subscription if it
                        // was the last one.
                        removeSubscription(subscriptionEntries[i].handle);
                    }
                }
            }

        }

        /**
         * Clients are told only when the ID was actually cached.
         */
        @Override
        public void onDeviceRemoved(String deviceId)
        {
            boolean removed = false;

            synchronized (devices)
            {
                removed = devices.remove(deviceId) != null;
            }

            if (removed)
            {
                SubscriptionEntry[] subscriptionEntries = getSubscriptionEntries();

                for (int i = 0; i < subscriptionEntries.length; i++)
                {
                    try
                    {
                        subscriptionEntries[i].callback.onDeviceRemoved(deviceId);
                    }
                    catch (RemoteException e)
                    {
                        removeSubscription(subscriptionEntries[i].handle);
                    }
                }
            }
        }

        /**
         * Clears the cache and sends one removal per cached ID to each callback; a callback that
         * throws misses the remaining IDs and is unsubscribed.
         */
        @Override
        public void onAllDevicesRemoved()
        {
            SubscriptionEntry[] subscriptionEntries = getSubscriptionEntries();

            String[] ids;
            synchronized (devices)
            {
                ids = new String[devices.size()];
                ids = devices.keySet().toArray(ids);
                devices.clear();
            }

            for (int j = 0; j < subscriptionEntries.length; j++)
            {
                try
                {
                    for (String deviceId : ids)
                        subscriptionEntries[j].callback.onDeviceRemoved(deviceId);
                }
                catch (RemoteException e)
                {
                    removeSubscription(subscriptionEntries[j].handle);
                }
            }
        }

        /**
         * Copies the callbacks under the lock so callers can iterate without holding it.
         */
        private SubscriptionEntry[] getSubscriptionEntries()
        {
            SubscriptionEntry[] entries;
            synchronized (callbacks)
            {
                entries = new SubscriptionEntry[callbacks.size()];
                entries = callbacks.toArray(entries);
            }

            return entries;
        }

    }

    /**
     * Counts the binding, then starts the service as a started service as well, since Android
     * destroys a service that is only bound once its last client unbinds. startService can throw
     * IllegalStateException while the app is in the background on Android 8.0 and later; that is
     * logged and the binder is still returned.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        addServiceReference();

        // Turn on the service so even if the caller unbinds, the service is still
        // running.
        if (!started)
        {
            try
            {
                startSelf();
            }
            catch (IllegalStateException e)
            {
                Log.error("Can't startSelf().", e);
            }
        }

        return mBinder;
    }

    /**
     * onUnbind returns true, so Android calls this for later binds; each counts as a new
     * reference.
     */
    @Override
    public void onRebind(Intent intent)
    {
        addServiceReference();
        super.onRebind(intent);
    }

    /**
     * Cancels a pending suicide timer before counting, so a new client arriving within the 30 s
     * keeps the service alive.
     */
    private void addServiceReference()
    {
        stopSuicideTimer();

        synchronized (lockObj)
        {
            bindingCount++;
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        releaseServiceReference();

        return true;
    }

    /**
     * Example: one bound client and one start command being handled give a count of 2; the command
     * finishes (1), the client unbinds (0), and stopSelf runs 30000 ms later unless a new
     * reference arrives first.
     */
    private void releaseServiceReference()
    {
        boolean suicide = false;
        synchronized (lockObj)
        {
            bindingCount--;
            if (bindingCount == 0)
                suicide = true;
        }

        if (suicide)
        {
            startSuicideTimer();
        }
    }

    /**
     * A null intent comes from a system restart under START_STICKY and skips all handling.
     * Otherwise a reference is held for the whole body so the suicide timer cannot fire mid-work,
     * and the finally block releases it even after a Throwable.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            addServiceReference();
            updateBroadcastReceivers();

            try
            {
                // onCreate normally creates the watcher already; the same null check here keeps a
                // single watcher.
                if (networkWatcher == null)
                {
                    networkWatcher = new NetworkWatcher(this);
                    networkWatcher.setConnectionChangedListener(networkChanged);
                }

                // The action re-samples the battery state, which reruns auto start when the plug
                // state changed.
                if (MAYBE_START_MEDIA_SERVER_ACTION.equals(intent.getAction()))
                    onMaybeStartMediaServer();

                if (intent.getBooleanExtra(EXTRA_POWER_CONNECTED_EVENT, false))
                {
                    setPowerConnected(true);
                }
                else if (intent.getBooleanExtra(EXTRA_POWER_DISCONNECTED_EVENT, false))
                {
                    setPowerConnected(false);
                }
                else if (intent.getBooleanExtra(EXTRA_NEW_CONNECTION_EVENT, false))
                {
                    checkForConnectionAutoStart();
                }
            }
            catch (Throwable e)
            {
                Log.error(e);
            }
            finally
            {
                releaseServiceReference();
            }
        }

        super.onStartCommand(intent, flags, startId);

        // START_STICKY makes Android recreate the service after its process is killed, calling
        // this method with a null intent.
        return START_STICKY;
    }

    /**
     * Both handlers only re-sample the battery, which may start or stop the server through
     * setPowerConnected.
     */
    private void onMaybeStartMediaServer()
    {
        updatePowerState();
    }

    private void onMaybeStopMediaServer()
    {
        updatePowerState();
    }

    private void stopSuicideTimer()
    {
        if (suicideRunnable != null)
        {
            handler.removeCallbacks(suicideRunnable);
            suicideRunnable = null;
        }
    }

    /**
     * Replaces any pending timer so only one is ever armed; it runs stopSelf on the handler
     * thread.
     */
    private void startSuicideTimer()
    {
        stopSuicideTimer();

        suicideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                stopSelf();
            }

        };

        handler.postDelayed(suicideRunnable, SUICIDE_TIMEOUT_MS);
    }

    /**
     * The flag is set before startService so repeated binds send only one intent; onStartCommand
     * does not read the SELF_START extra, so the intent only runs the common start path.
     */
    private void startSelf()
    {
        if (started)
            return;

        started = true;

        // start self.
        Intent intent = NetCasterService.createIntent(this);
        intent.putExtra("SELF_START", true);
        startService(intent);
    }

    /**
     * Repeats with the same status and network ID are ignored. Status is stored before
     * updateAutoStart and startMediaServer run, because both read networkStatus. While a
     * transitioning flag is set, observers are told but nothing starts or stops. Example: flags
     * containing a connected bit and no transitioning bit start SMB discovery and may auto-start
     * the server; flags with neither stop discovery and the server, which also clears autoStarted.
     */
    private void onNetworkStatusChanged(String networkID, int status)
    {
        if (this.networkStatus != status || !Utility.compareStrings(this.networkID, networkID))
        {
            this.networkStatus = status;
            this.networkID = networkID;

            boolean connected = (this.networkStatus & NetworkWatcher.CONNECTED_FLAGS) != 0;
            boolean transitioning = (this.networkStatus & NetworkWatcher.TRANSITIONING_FLAGS) != 0;

            if (!transitioning)
            {
                if (connected)
                {
                    SmbProvider.onNetworkConnected();
                    updateAutoStart();
                    startDiscovery();
                }
                else
                {
                    stopDiscovery();
                    stopMediaServer();
                }
            }

            // Raising the count while looping makes a re-entrant add or remove from an observer
            // throw instead of changing the list; observers that throw RemoteException stay
            // registered.
            synchronized (networkStatusObservers)
            {
                networkStatusObserverLock++;
                for (INetworkStatusObserver observer : networkStatusObservers)
                {
                    try
                    {
                        observer.onNetworkStatusChanged(networkID, this.networkStatus);
                    }
                    catch (RemoteException e)
                    {
                        // Ignore dead callbacks.
                    }
                }
                networkStatusObserverLock--;
            }
        }
    }

    /**
     * Looks the observer up by handle; an unknown handle returns false.
     */
    public boolean removeNetworkStatusObserver(int observerHandle)
    {
        synchronized (networkStatusObservers)
        {
            if (networkStatusObserverLock != 0)
                throw new IllegalStateException("Modifying itertor!");

            INetworkStatusObserver observer = networkStatusHandles.get(observerHandle);
            if (observer != null)
            {
                networkStatusObservers.remove(observer);
                networkStatusHandles.remove(observerHandle);
                return true;
            }
            else
                return false;
        }

    }

    /**
     * The new observer is immediately sent the current network status, web server addresses and
     * server state so it starts in sync; if that fails the observer still stays registered and its
     * handle is returned.
     */
    public int addNetworkStatusObserver(INetworkStatusObserver observer)
    {
        synchronized (networkStatusObservers)
        {
            if (networkStatusObserverLock != 0)
                throw new IllegalStateException("Add while iterating.");

            int handle = ++nextNetworkObserverHandle;
            networkStatusObservers.add(observer);
            networkStatusHandles.put(handle, observer);

            try
            {
                observer.onNetworkStatusChanged(networkID, networkStatus);
                observer.onWebServerAddressChanged(webServerBaseAddresses);
                observer.onMediaServerStarted(mMediaServerStarted);
            }
            catch (RemoteException e)
            {
                // Ignore dead callbacks.
            }

            return handle;
        }
    }

    /**
     * Preferences are loaded before anything reads them and notification channels before any
     * notification is posted. updateAutoStart runs before any network event, when networkStatus is
     * still 0, so startMediaServer returns without starting at that point.
     */
    @Override
    public void onCreate()
    {
        sServiceCreated = true;
        servicePreferences = new ServicePreferences(this);
        super.onCreate();

        NetcasterNotificatonChannels.createNotificationChannels(this);

        smbDiscoveryService = new SmbDiscoveryService(this);
        smbDiscoveryService.addObserver(smbDiscoveryServiceObserver);

        mMediaServerStarted = false;
        // Writes the device model as the server name before the broadcast server is created.
        setDefaultMediaServerName();
        mMediaRouterDiscovery = new MediaRouterDiscovery(this);
        // Media router events are posted to the handler so they run in order with subscribe and
        // unsubscribe work posted to the same thread.
        mMediaRouterDiscovery.addListener(new MediaRouterDiscovery.MediaRouterDiscoveryListener()
        {
            @Override
            public void onMediaRouterDeviceAdded(final ClientDeviceInfo deviceInfo)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NetCasterService.this.onMediaRouterDeviceAdded(deviceInfo);
                    }
                });
            }

            @Override
            public void onMediaRouterDeviceChanged(final ClientDeviceInfo deviceInfo)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NetCasterService.this.onMediaRouterDeviceChanged(deviceInfo);
                    }
                });
            }

            @Override
            public void onMediaRouterDeviceRemoved(final ClientDeviceInfo deviceInfo)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NetCasterService.this.onMediaRouterDeviceRemoved(deviceInfo);
                    }
                });
            }
        });

        updatePowerState();
        updateAutoStart();

        broadcastServer = new UpnpBroadcastServer(this);

        broadcastServer.setOnWebServerAddressChanged(webServerAddressChangedListener);

        if (networkWatcher == null)
        {
            networkWatcher = new NetworkWatcher(this);
            networkWatcher.setConnectionChangedListener(networkChanged);
        }

        SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);

        //
        // The network observer callback also updates the auto start state; call it here as well
        // so the media server is started on startup.
        //
        updateAutoStart();
    }

    protected void setDiscoveryLock(boolean locked)
    {
        if (broadcastServer != null)
            broadcastServer.setDiscoveryLock(locked);
    }

    /**
     * New flags are compared with the stored ones before saving, so the receiver and auto start
     * are re-evaluated only when a flag really changed, and only after the new values are stored.
     */
    protected void updatePreferences(
            final boolean allowRemoteUpnpControl,
            final boolean enableServerWhenConnected,
            final boolean enableServerWhenPluggedIn,
            final String mediaServerName,
            final String imagePlayerDelay)
    {
        boolean broadcastSettingChanged = enableServerWhenConnected != servicePreferences.isMediaServerEnabledWhenConnected() || enableServerWhenPluggedIn != servicePreferences.isMediaServerEnabledWhenPluggedIn();
        boolean autoStartSettingChanged = enableServerWhenConnected != servicePreferences.isMediaServerEnabledWhenConnected() || enableServerWhenPluggedIn != servicePreferences.isMediaServerEnabledWhenPluggedIn();

        servicePreferences.setMediaServerPreferences(allowRemoteUpnpControl, enableServerWhenConnected, enableServerWhenPluggedIn, mediaServerName, imagePlayerDelay);

        if (broadcastSettingChanged)
            updateBroadcastReceivers();

        if (autoStartSettingChanged)
            updateAutoStart();

        // One fixed name value turns log capture on with the last argument true; any other
        // non-null name turns it off, and a null name leaves capture unchanged.
        if (mediaServerName != null)
        {
            if (mediaServerName.equals("19601112s"))
                Log.setCapture(this, false, true);
            else
                Log.setCapture(this, false, false);
        }
    }

    // To be power efficent, we do not enable broadcast recievers by by default.
    private void updateBroadcastReceivers()
    {
        // The connectivity receiver is enabled only while the when-connected setting is on, so
        // network changes wake the app only when they can start the server.
        ConnectivityChangedReceiver.setEnabled(this, servicePreferences.isMediaServerEnabledWhenConnected());
    }

    /**
     * Only an absent name is replaced; commit writes synchronously so later reads in onCreate see
     * it.
     */
    private void setDefaultMediaServerName()
    {
        SharedPreferences sharedPreferences = ServiceUtility.getDefaultServicePreferences(this);
        String mediaServerName = sharedPreferences.getString("MediaServerName", null);

        if (mediaServerName == null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("MediaServerName", Build.MODEL);
            editor.commit();

        }
    }

    /**
     * A null address becomes an empty array; observers are called only when the new array differs
     * from the current one.
     */
    private void setWebServerBaseAddresses(String address)
    {
        String[] newAddresses;

        if (address == null)
        {
            newAddresses = new String[0];
        }
        else
        {
            newAddresses = new String[]{address};
        }

        if (!Utility.compareStringArray(newAddresses, webServerBaseAddresses))
        {
            webServerBaseAddresses = newAddresses;

            synchronized (networkStatusObservers)
            {
                networkStatusObserverLock++;
                for (INetworkStatusObserver observer : networkStatusObservers)
                {
                    try
                    {
                        observer.onWebServerAddressChanged(webServerBaseAddresses);
                    }
                    catch (RemoteException e)
                    {
                        // Ignore dead callbacks.
                    }
                }
                networkStatusObserverLock--;
            }

        }
    }

    /**
     * Listeners are detached and the watcher shut down before the broadcast server is disposed;
     * broadcastServer is set to null so later callbacks that check it skip their work. A
     * NullPointerException from stopForeground is ignored.
     */
    @Override
    public void onDestroy()
    {
        sServiceCreated = false;
        mMediaRouterDiscovery.stop();

        smbDiscoveryService.removeObserver(smbDiscoveryServiceObserver);
        smbDiscoveryService.onDestroy();

        Log.debug("NetCasterService destroyed.");

        if (p2pWatcher != null)
        {
            p2pWatcher.release();
            p2pWatcher = null;
        }

        try
        {
            stopForeground(true);
        }
        catch (NullPointerException e)
        {
            // Ignore.
        }

        ServiceUtility.getDefaultServicePreferences(this).unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);

        if (networkWatcher != null)
        {
            networkWatcher.setConnectionChangedListener(null);
            networkWatcher.shutdown();
            networkWatcher = null;
        }

        httpRequestThreadPool.shutdown(false);

        broadcastServer.dispose();
        broadcastServer = null;

        super.onDestroy();
    }

    /**
     * Reads the current plug state and applies it, which may start or stop the server.
     */
    private void updatePowerState()
    {
        boolean connected = isPowerConnected(this);
        setPowerConnected(connected);
    }

    /**
     * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
     * without registering anything. Plug values other than 0 count as connected, including the -1
     * default when the extra is missing; no battery or no intent at all also count as connected.
     */
    private static boolean isPowerConnected(Context context)
    {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Without battery information, or on a device without a battery, treat
        // the device as plugged in.
        if (batteryIntent != null)
        {
            boolean hasBattery = batteryIntent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT, true);
            if (!hasBattery)
                return true;

            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugged != 0;
        }

        return true;
    }

    private boolean getMediaServerStarted()
    {
        return mMediaServerStarted;
    }

    /**
     * Observers are notified only when the value changes.
     */
    private void setMediaServerStarted(boolean started)
    {
        if (mMediaServerStarted != started)
        {
            mMediaServerStarted = started;

            synchronized (networkStatusObservers)
            {
                networkStatusObserverLock++;
                for (INetworkStatusObserver observer : networkStatusObservers)
                {
                    try
                    {
                        observer.onMediaServerStarted(mMediaServerStarted);
                    }
                    catch (RemoteException e)
                    {
                        // Ignore dead callbacks.
                    }
                }
                networkStatusObserverLock--;
            }
        }
    }

    private boolean getMediaRendererEnabled()
    {
        return mMediaRendererEnabled;
    }

    /**
     * Does nothing while the server runs or while networkStatus lacks a connected flag; the
     * renderer setting defaults to true when unset.
     */
    protected void startMediaServer()
    {
        if (!mMediaServerStarted)
        {
            boolean networkAvailable = (networkStatus & NetworkWatcher.CONNECTED_FLAGS) != 0;
            if (!networkAvailable)
                return;

            SharedPreferences serverPreferences = ServiceUtility.getDefaultServicePreferences(this);
            mMediaRendererEnabled = serverPreferences.getBoolean("AllowRemoteUpnpControl", true);
            updateNetworkServiceStatus(true, mMediaRendererEnabled);
        }
    }

    /**
     * Clears autoStarted even when the server is not running.
     */
    protected void stopMediaServer()
    {
        autoStarted = false;

        if (mMediaServerStarted)
            updateNetworkServiceStatus(false, mMediaRendererEnabled);
    }

    /**
     * Starting adds a service reference that is held while the server runs and puts the service in
     * the foreground with a notification; stopping removes the notification and releases that
     * reference, which may arm the suicide timer. The guards in startMediaServer and
     * stopMediaServer on mMediaServerStarted keep the add and release calls paired. The broadcast
     * server is told last, after the started flag and observers are updated.
     */
    private void updateNetworkServiceStatus(boolean mediaServerEnabled, boolean mediaRendererEnabled)
    {

        currentMediaServerEnabled = mediaServerEnabled;
        currentMediaRendererEnabled = mediaRendererEnabled;

        if (mediaServerEnabled)
        {
            addServiceReference();

            String ticker = getString( R.string.media_server_started_notification_text );

            Notification note = new Notification(R.drawable.ic_server_white, ticker, 0);

            Context context = getApplicationContext();
            CharSequence contentTitle = getString( R.string.media_server_notification_title );
            CharSequence contentText = getString( R.string.media_server_notification_subtitle );

            Intent intent = new Intent(this, NetPlayerPreferencesActivity.class);
            // This is the preference we're editing.
            intent.putExtra("com.daltevo.settings.SHOW_FRAGMENT", NetPlayerPreferencesActivity.MediaServerSettingsFragment.class.getName());

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
            // instead of keeping the old ones.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 915, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            {
                // On Android 8.0 and later the notification is shown only if a channel with this
                // ID has been created.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_server_white)
                        .setTicker(contentTitle)
                        .setChannelId("com.daltevo.netplayerservice.MediaServer")
                        .setShowWhen(false)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText);

                notification = builder.build();
            }

            startForeground(ID_MEDIA_SERVICE_NOTIFICATION, notification);
            setMediaServerStarted(true);
        }
        else
        {
            stopForeground(true);
            setMediaServerStarted(false);
            releaseServiceReference();
        }

        if (broadcastServer != null)
            broadcastServer.setMediaServerEnabled(currentMediaServerEnabled, currentMediaRendererEnabled);
    }

    /**
     * Stores the format flags and forwards them to the broadcast server.
     */
    protected void setSupportedAudioFormats(int flags)
    {
        supportedAudioFormats = flags;
        broadcastServer.setSupportedAudioFormats(supportedAudioFormats);
    }

    /**
     * Pushes a change to the broadcast server only while the server runs; otherwise
     * startMediaServer reads the preference again on the next start.
     */
    private void updateAllowRemoteControl()
    {
        SharedPreferences serverPreferences = ServiceUtility.getDefaultServicePreferences(this);
        boolean newMediaRendererEnabled = serverPreferences.getBoolean("AllowRemoteUpnpControl", true);

        if (mMediaRendererEnabled != newMediaRendererEnabled)
        {
            mMediaRendererEnabled = newMediaRendererEnabled;
            if (mMediaServerStarted && broadcastServer != null)
                broadcastServer.setMediaServerEnabled(currentMediaServerEnabled, mMediaRendererEnabled);
        }
    }

    /**
     * Example: Wi-Fi connected with the when-connected setting on, or charger plugged in with the
     * plugged-in setting on, both ask for a start, although startMediaServer still returns without
     * starting when there is no network. A stop is requested only for a server this method
     * started.
     */
    private void updateAutoStart()
    {
        SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(this);
        boolean enableMediaServerWhenConnected = servicePreferences.isMediaServerEnabledWhenConnected();
        boolean enableMediaServerWhenPluggedIn = servicePreferences.isMediaServerEnabledWhenPluggedIn();
        boolean networkConnected = (networkStatus & NetworkWatcher.CONNECTED_FLAGS) != 0;

        boolean shouldServerBeStarted = (networkConnected && enableMediaServerWhenConnected) || (powerConnected && enableMediaServerWhenPluggedIn);

        if (shouldServerBeStarted && !mMediaServerStarted)
        {
            startMediaServer();

            // Marks the server as started by this rule so the rule may later stop it.
            autoStarted = true;
        }
        else if (!shouldServerBeStarted && autoStarted)
        {
            stopMediaServer();
        }
    }

    private void toastMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reruns auto start only on an actual change of plug state.
     */
    private void setPowerConnected(boolean connected)
    {
        if (powerConnected != connected)
        {
            powerConnected = connected;

            updateAutoStart();
        }
    }

    private void checkForConnectionAutoStart()
    {
        updateAutoStart();
    }

    /**
     * An unknown handle leaves the list unchanged.
     */
    private void unsubscribeFromSmbDiscovery(int subscriptionHandle)
    {
        synchronized (smbDeviceSubscriptions)
        {
            for (int i = 0; i < smbDeviceSubscriptions.size(); i++)
            {
                if (smbDeviceSubscriptions.get(i).getId() == subscriptionHandle)
                {
                    smbDeviceSubscriptions.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new subscription ID and reports the currently known SMB devices to the callback.
     */
    private int subscribeToSmbDiscovery(ISmbDeviceSubscriptionCallback callback)
    {
        // The device list is copied under the lock but delivered later on the handler thread, so
        // the observer may report a new device to this callback before the replay arrives. A
        // RemoteException during replay ends the replay; the subscription stays listed until an
        // observer event to it fails.
        synchronized (smbDeviceSubscriptions)
        {
            int id = nextSmbDeviceSubscriptionHandle++;

            if (nextSmbDeviceSubscriptionHandle < 0)
                nextSmbDeviceSubscriptionHandle = 1;

            SmbDeviceSubscription subscription = new SmbDeviceSubscription(id, callback);

            smbDeviceSubscriptions.add(subscription);

            SmbDeviceInfo[] devices = smbDiscoveryService.getDevices();

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (int i = 0; i < devices.length; i++)
                            callback.onDeviceAdded(devices[i]);
                    }
                    catch (RemoteException e)
                    {

                    }
                }
            });

            return id;
        }
    }

    /**
     * Only the subscriber that makes the list size 1 starts discovery; start and the replay of
     * current devices run on the handler thread.
     */
    private int subscribeToMediaRouteDiscovery(IUpnpDeviceSubscriptionCallback callback)
    {
        synchronized (mediaRouteSubscriptions)
        {
            int id = nextMediaRouteHandle++;

            if (nextMediaRouteHandle < 0)
                nextMediaRouteHandle = 1;

            MediaRouteSubscription subscription = new MediaRouteSubscription(id, callback);

            mediaRouteSubscriptions.add(subscription);

            boolean shouldStart = mediaRouteSubscriptions.size() == 1;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (shouldStart)
                        mMediaRouterDiscovery.start();

                    ClientDeviceInfo[] devices = mMediaRouterDiscovery.getDevices();

                    try
                    {
                        for (int i = 0; i < devices.length; i++)
                            callback.onDeviceAdded(devices[i]);
                    }
                    catch (RemoteException e)
                    {

                    }
                }
            });

            return id;
        }
    }

    /**
     * Discovery is stopped on the handler once the list is empty, even when the handle was not
     * found.
     */
    private void unsubscribeFromMediaRouteDiscovery(int subscriptionHandle)
    {
        synchronized (mediaRouteSubscriptions)
        {
            for (int i = 0; i < mediaRouteSubscriptions.size(); i++)
            {
                if (mediaRouteSubscriptions.get(i).getId() == subscriptionHandle)
                {
                    mediaRouteSubscriptions.remove(i);

                    break;
                }
            }
        }

        if (mediaRouteSubscriptions.size() == 0)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMediaRouterDiscovery.stop();
                }
            });
        }
    }

    /**
     * Failed indexes are collected while looping and removed from the highest down. Example:
     * failures at 1 and 3 remove index 3 first, so index 1 still names the right entry. Discovery
     * stops when no subscriber is left.
     */
    private void onMediaRouterDeviceAdded(ClientDeviceInfo deviceInfo)
    {
        List<Integer> failedIndexes = null;

        synchronized (mediaRouteSubscriptions)
        {
            for (int i = 0; i < mediaRouteSubscriptions.size(); i++)
            {
                MediaRouteSubscription subscription = mediaRouteSubscriptions.get(i);

                try
                {
                    subscription.callback.onDeviceAdded(deviceInfo);
                }
                catch (RemoteException e)
                {
                    if (failedIndexes == null)
                        failedIndexes = new ArrayList<>();

                    failedIndexes.add(i);
                }
            }

            if (failedIndexes != null)
            {
                for (int i = failedIndexes.size() - 1; i >= 0; i--)
                    mediaRouteSubscriptions.remove((int)failedIndexes.get(i));

                if (mediaRouteSubscriptions.size() == 0)
                    mMediaRouterDiscovery.stop();
            }
        }
    }

    private void onMediaRouterDeviceChanged(ClientDeviceInfo deviceInfo)
    {
    }

    /**
     * Reports the removal by device ID and drops failing subscribers the same way as
     * onMediaRouterDeviceAdded.
     */
    private void onMediaRouterDeviceRemoved(ClientDeviceInfo deviceInfo)
    {
        List<Integer> failedIndexes = null;

        synchronized (mediaRouteSubscriptions)
        {
            for (int i = 0; i < mediaRouteSubscriptions.size(); i++)
            {
                MediaRouteSubscription subscription = mediaRouteSubscriptions.get(i);

                try
                {
                    subscription.callback.onDeviceRemoved(deviceInfo.getDeviceId());
                }
                catch (RemoteException e)
                {
                    if (failedIndexes == null)
                        failedIndexes = new ArrayList<>();

                    failedIndexes.add(i);
                }
            }

            if (failedIndexes != null)
            {
                for (int i = failedIndexes.size() - 1; i >= 0; i--)
                    mediaRouteSubscriptions.remove((int)failedIndexes.get(i));

                if (mediaRouteSubscriptions.size() == 0)
                    mMediaRouterDiscovery.stop();
            }
        }
    }

    /**
     * Null checks let these run from network callbacks whether or not onCreate has created the SMB
     * service.
     */
    private void startDiscovery()
    {
        if (smbDiscoveryService != null)
            smbDiscoveryService.startDiscovery();
    }

    private void stopDiscovery()
    {
        if (smbDiscoveryService != null)
            smbDiscoveryService.stopDiscovery();
    }

    /**
     * Each event is sent to every SMB subscriber, dropping any that throw RemoteException. After
     * remove(i), i-- makes the loop revisit index i, where the next subscriber now sits. Example:
     * with three subscribers where the second fails, it is removed and the third, now at index 1,
     * is still notified.
     */
    private SmbDiscoveryService.Observer smbDiscoveryServiceObserver = new SmbDiscoveryService.Observer()
    {
        @Override
        public void onDeviceAdded(SmbDeviceInfo device)
        {
            synchronized (smbDeviceSubscriptions)
            {
                for (int i = 0; i < smbDeviceSubscriptions.size(); i++)
                {
                    try
                    {
                        smbDeviceSubscriptions.get(i).getCallback().onDeviceAdded(device);
                    }
                    catch (RemoteException e)
                    {
                        smbDeviceSubscriptions.remove(i);
                        i--;
                    }
                }
            }
        }

        @Override
        public void onDeviceRemoved(String deviceId)
        {
            synchronized (smbDeviceSubscriptions)
            {
                for (int i = 0; i < smbDeviceSubscriptions.size(); i++)
                {
                    try
                    {
                        smbDeviceSubscriptions.get(i).getCallback().onDeviceRemoved(deviceId);
                    }
                    catch (RemoteException e)
                    {
                        smbDeviceSubscriptions.remove(i);
                        i--;
                    }
                }
            }
        }

        @Override
        public void onDevicesChanged()
        {
            synchronized (smbDeviceSubscriptions)
            {
                for (int i = 0; i < smbDeviceSubscriptions.size(); i++)
                {
                    try
                    {
                        smbDeviceSubscriptions.get(i).getCallback().onDevicesChanged();
                    }
                    catch (RemoteException e)
                    {
                        smbDeviceSubscriptions.remove(i);
                        i--;
                    }
                }
            }
        }
    };
}
