/*
 * Tracks UPnP ContentDirectory servers and SMB shares reported by a remote service, keeps each
 * kind in a sorted list, and tells registered observers of every change; it also works out which
 * network the device is on from the devices it sees. setUpnpService subscribes the two callbacks;
 * each added device first goes through identifyNetwork on a background task and is then inserted
 * under LOCK on the main thread, while removals are posted to the handler. setConnected and
 * identifyNetwork move currentNetwork between NO_NETWORK_UUID, UNKNOWN_NETWORK_UUID and a real id
 * kept in NetworkIdDatabase, and changes reach OnNetworkChangedListeners through the handler. LOCK
 * guards the device lists and observers; NETWORK_LOCK guards currentNetwork.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.INetCasterService;
import com.daltevo.twoplayerservice.ISmbDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.SmbDeviceInfo;
import com.daltevo.upnp.UpnpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class AvailableDevices implements NetworkDeviceDirectory {
    /**
     * Value of currentNetwork while disconnected; identifyNetwork returns at once in this state,
     * so devices are neither looked up nor recorded.
     */
    public static final UUID NO_NETWORK_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Value of currentNetwork after connecting and before any device is matched; the first device
     * with no stored network id makes identifyNetwork mint a random id in its place.
     */
    public static final UUID UNKNOWN_NETWORK_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    private final Context context;
    private INetCasterService upnpService;
    private boolean isConnected;
    private Handler handler = new Handler();
    /**
     * -1 means no subscription is held, and setUpnpService only unsubscribes when the handle
     * differs from -1.
     */
    private int upnpContentDeviceSubscriptionHandle = -1;
    private int smbDeviceSubscriptionHandle = -1;
    private UUID currentNetwork = NO_NETWORK_UUID;
    private NetworkIdDatabase networkIdDatabase;

    public AvailableDevices(Context context) {
        this.context = context.getApplicationContext();
        try {
            // An IOException here becomes a RuntimeException, so construction fails outright
            // rather than leaving a null database for identifyNetwork.
            networkIdDatabase = new NetworkIdDatabase(context);
        } catch (IOException e) {
            throw new RuntimeException("Can't create Network ID database.", e);
        }
    }

    /**
     * Pending delayed network notices are cancelled first so an older state is not announced after
     * this one. Disconnecting notifies listeners at once on the calling thread; connecting only
     * schedules the 3000 ms notice, and because postNetworkidRunnable reads currentNetwork when it
     * runs, a random id minted by identifyNetwork within those 3 s is what listeners receive
     * instead of UNKNOWN_NETWORK_UUID.
     */
    public void setConnected(boolean b) {
        synchronized (NETWORK_LOCK) {
            handler.removeCallbacks(postNetworkidRunnable);
            isConnected = b;
            if (!b) {
                currentNetwork = NO_NETWORK_UUID;
                onNetworkChanged(currentNetwork);
            } else {
                currentNetwork = UNKNOWN_NETWORK_UUID;
                postNetworkChanged(currentNetwork, false);
            }
        }
    }

    /**
     * Unsubscribes from the old service before switching, resetting each handle to -1 even when
     * the remote call throws; passing null just drops the old subscriptions. If the first
     * subscribe throws, both handles stay -1; if only the second throws, the UPnP handle is kept.
     */
    public void setUpnpService(INetCasterService upnpService) {
        if (this.upnpService != null) {
            if (upnpContentDeviceSubscriptionHandle != -1) {
                try {
                    this.upnpService.unsubscribeFromUpnpNotification(upnpContentDeviceSubscriptionHandle);
                } catch (RemoteException e) {
                    // Android errors are not the collatoral damage of our errors.
                }
                upnpContentDeviceSubscriptionHandle = -1;
                upnpContentDeviceSubscriptionHandle = -1;
            }
            if (smbDeviceSubscriptionHandle != -1) {
                try {
                    this.upnpService.unsubscribeFromSmbDiscovery(smbDeviceSubscriptionHandle);
                } catch (RemoteException e) {
                    // Android errors are not the collateral damage of our errors.
                }
                smbDeviceSubscriptionHandle = -1;
            }
        }
        this.upnpService = upnpService;
        if (this.upnpService != null) {
            try {
                // Only servers exposing ContentDirectory:1 are reported through this subscription.
                upnpContentDeviceSubscriptionHandle = this.upnpService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", upnpContentDeviceSubscriptionCallback);
                smbDeviceSubscriptionHandle = this.upnpService.subscribeToSmbDiscovery(smbDeviceSubscriptionCallback);
            } catch (RemoteException e) {
                // Android errors are not the collateral damage of our errors.
            }
        }
    }

    public String getNetworkId() { return currentNetwork.toString(); }

    /**
     * SMB and UPnP ids count as online only while present in the current device lists; the local
     * device and every other id are always reported online.
     */
    public boolean isDeviceOnline(String deviceId) {
        if (SmbMediaItemProvider.isSmbDeviceId(deviceId)) {
            return getSmbDeviceInfo(deviceId) != null;
        }

        if (UpnpMediaProvider.isUpnpDevice(deviceId)) {
            return getContentDirectoryDeviceInfo(deviceId) != null;
        }
        if ("$localDevice$".equals(deviceId)) {
            return true;
        }
        if ("$remoteControl$".equals(deviceId)) {
            // TODO: Remote control and remote media (local device on other device?)
        }
        return true;
    }

    /**
     * Each call builds a new provider. Ids matching none of the earlier cases are treated as UPnP
     * devices; null is returned for an SMB or UPnP device not currently listed, or when the UPnP
     * provider's constructor throws UpnpException.
     */
    public IMediaItemProvider getMediaProvider(String deviceId) {
        if (deviceId.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID)) {
            return new PlaylistMediaProvider(context);
        }
        if (deviceId.equals("$localDevice$")) {
            return  new LocalMediaItemProvider();
        }
        if (SmbMediaItemProvider.isSmbDeviceId(deviceId)) {
            if (!isDeviceOnline(deviceId)) return null;
            return new SmbMediaItemProvider(context, deviceId);
        }

        ClientDeviceInfo device = getContentDirectoryDeviceInfo(deviceId);
        if (device == null) return null;
        try {
            return new UpnpMediaProvider(context, device);
        } catch (UpnpException e) {
            // TODO: Message Box?
            return null;
        }
    }

    // Device Observers.
    public interface DeviceListObserver {
        void onUpnpDeviceAdded(String nodeId, ClientDeviceInfo device);
        void onUpnpDeviceRemoved(String nodeId);
        void onSmbDeviceAdded(String nodeId, SmbDeviceInfo device);
        void onSmbDeviceRemoved(String nodeId);
        /**
         * Sent once after each batch of per-device add or remove callbacks.
         */
        void onDevicesChanged();
    }

    /**
     * Empty implementations let a subclass override only the callbacks it needs.
     */
    public abstract static class SimpleDeviceListObserver implements DeviceListObserver {
        @Override public void onUpnpDeviceAdded(String nodeId, ClientDeviceInfo device) { }
        @Override public void onUpnpDeviceRemoved(String nodeId) { }
        @Override public void onSmbDeviceAdded(String nodeId, SmbDeviceInfo device) { }
        @Override public void onSmbDeviceRemoved(String nodeId) { }
        @Override public void onDevicesChanged() { }
    }

    /**
     * Guards contentDirectoryDevices, smbDevices and deviceListObservers.
     */
    final private Object LOCK = new Object();
    ArrayList<DeviceListObserver> deviceListObservers = new ArrayList<>();


    /**
     * Replays every known device to the new observer, followed by one onDevicesChanged, so it
     * starts with the full current state; these callbacks run under LOCK on the caller's thread.
     */
    public void addDeviceObserver(DeviceListObserver observer) {
        synchronized (LOCK) {
            deviceListObservers.add(observer);
            for (ClientDeviceInfo device : contentDirectoryDevices)
                observer.onUpnpDeviceAdded(device.getDeviceId(), device);
            for (SmbDeviceInfo device : smbDevices)
                observer.onSmbDeviceAdded(device.getDeviceId(), device);
            observer.onDevicesChanged();
        }
    }

    public void removeObserver(DeviceListObserver observer) {
        synchronized ((LOCK)) {
            deviceListObservers.remove(observer);
        }
    }

    /**
     * Linear search by device id; returns null when no listed device matches.
     */
    public ClientDeviceInfo getContentDirectoryDeviceInfo(String deviceId) {
        synchronized (LOCK) {
            for (ClientDeviceInfo device : contentDirectoryDevices) {
                if (device.getDeviceId().equals(deviceId))
                    return device;
            }
            return null;
        }
    }

    public SmbDeviceInfo getSmbDeviceInfo(String deviceId) {
        synchronized (LOCK) {
            for (SmbDeviceInfo device : smbDevices) {
                if (device.getDeviceId().equals(deviceId))
                    return device;
            }
            return null;
        }
    }

    /**
     * Keeps the list sorted, then notifies observers. There is no check for an id already present,
     * so the same device can be inserted a second time.
     */
    public void addDevice(ClientDeviceInfo device) {
        synchronized (LOCK) {
            addSortedUpnpDevice(contentDirectoryDevices, device);
            String nodeId = device.getDeviceId();
            for (DeviceListObserver observer : deviceListObservers)
                observer.onUpnpDeviceAdded(nodeId, device);
            for (DeviceListObserver observer : deviceListObservers)
                observer.onDevicesChanged();
        }
    }

    /**
     * Inserts before the first element that compares greater, so equal elements keep arrival
     * order. For example, with [A, C] and A < B < C, B goes in at index 1, giving [A, B, C]; a C2
     * equal to C is appended after C.
     */
    static void addSortedUpnpDevice(ArrayList<ClientDeviceInfo> devices, ClientDeviceInfo device) {
        int r = devices.size();
        Comparator<ClientDeviceInfo> comparator = ClientDeviceInfo.getComparator();
        for (int i = 0; i < devices.size(); i++) {
            if (comparator.compare(devices.get(i), device) > 0)
            { r = i; break; }
        }
        devices.add(r, device);
    }

    /**
     * Same sorted insert as addSortedUpnpDevice, using the SMB comparator.
     */
    static void addSortedSmbDevice(List<SmbDeviceInfo> devices, SmbDeviceInfo device) {
        int r = devices.size();
        Comparator<SmbDeviceInfo> comparator = SmbDeviceInfo.getComparator();
        for (int i = 0; i < devices.size(); i++) {
            if (comparator.compare(devices.get(i), device) > 0)
            { r = i; break; }
        }
        devices.add(r, device);
    }

    /**
     * Binder callbacks from the service. An addition first calls identifyNetwork in
     * doInBackground, since it reads and writes the network database, then adds the device in
     * onPostExecute, which asserts it is on the main thread.
     */
    private class ContentDeviceSubscriptionCallback extends IUpnpDeviceSubscriptionCallback.Stub {
        @Override public void onDeviceAdded(final ClientDeviceInfo device) {
            new AsyncIoTask() {
                @Override protected void doInBackground() throws Exception {
                    identifyNetwork(device.getDeviceId());
                }

                @Override protected void onPostExecute() {
                    Utility.assertMainThread();
                    addDevice(device);
                }

                @Override protected void onPostExecuteException(Exception e) {

                }
            }.execute();
        }

        /**
         * Removal is posted to the handler so it runs on the same thread as the additions and in
         * order with them.
         */
        @Override public void onDeviceRemoved(final String myDeviceID) {
            handler.post(new Runnable() {
                @Override public void run() { removeDevice(myDeviceID); }
            });
        }
    }

    /**
     * Removes the first device with a matching id; observers are notified only when one was found.
     */
    public void removeDevice(String nodeId) {
        synchronized (LOCK) {
            ClientDeviceInfo deviceInfo = null;
            for (int i = 0; i < contentDirectoryDevices.size(); i++) {
                ClientDeviceInfo deviceInfo1 = contentDirectoryDevices.get(i);
                if (deviceInfo1.getDeviceId().equals(nodeId)) { deviceInfo = deviceInfo1; break; }
            }

            if (deviceInfo != null) {
                contentDirectoryDevices.remove(deviceInfo);
                for (DeviceListObserver observer: deviceListObservers)
                    observer.onUpnpDeviceRemoved(nodeId);
                for (DeviceListObserver observer: deviceListObservers)
                    observer.onDevicesChanged();
            }
        }
    }

    ContentDeviceSubscriptionCallback upnpContentDeviceSubscriptionCallback = new ContentDeviceSubscriptionCallback();
    private final ArrayList<ClientDeviceInfo> contentDirectoryDevices = new ArrayList<>();

    /**
     * Returns a copy taken under LOCK, so callers can iterate without holding the lock.
     */
    public List<ClientDeviceInfo> getDevices() {
        synchronized (LOCK) {
            return new ArrayList<>(contentDirectoryDevices);
        }
    }

    public List<SmbDeviceInfo> getSmbDevices() {
        return smbDevices ;
    }

    private List<SmbDeviceInfo> smbDevices = new ArrayList<>();

    private ISmbDeviceSubscriptionCallback smbDeviceSubscriptionCallback = new ISmbDeviceSubscriptionCallback.Stub() {
        // Service-wide change notices are not acted on; the list changes only through per-device
        // adds and removes.
        @Override public void onDevicesChanged() throws RemoteException {
        }

        // Same flow as UPnP additions: identify the network in the background, then insert sorted
        // and notify observers on the main thread.
        @Override public void onDeviceAdded(final SmbDeviceInfo deviceInfo) throws RemoteException {
            new AsyncIoTask() {
                @Override protected void doInBackground() throws Exception {
                    identifyNetwork(deviceInfo.getDeviceId());
                }

                @Override protected void onPostExecute() {
                    Utility.assertMainThread();
                    synchronized (LOCK) {
                        addSortedSmbDevice(smbDevices, deviceInfo);
                        for (DeviceListObserver observer : deviceListObservers)
                            observer.onSmbDeviceAdded(deviceInfo.getDeviceId(), deviceInfo);
                        for (DeviceListObserver observer : deviceListObservers)
                            observer.onDevicesChanged();
                    }
                }

                @Override protected void onPostExecuteException(Exception e) {

                }
            }.execute();
        }

        // The break after removing the first match stops the loop before the shifted indices are
        // visited.
        @Override public void onDeviceRemoved(final String deviceId) throws RemoteException {
            handler.post(() -> {
                synchronized (LOCK) {
                    for (int i = 0; i < smbDevices.size(); i++) {
                        SmbDeviceInfo smbDevice = smbDevices.get(i);
                        if (deviceId.equals(smbDevice.getDeviceId())) {
                            smbDevices.remove(i);
                            for (DeviceListObserver observer: deviceListObservers)
                                observer.onSmbDeviceRemoved(smbDevice.getDeviceId());
                            for (DeviceListObserver observer: deviceListObservers)
                                observer.onDevicesChanged();
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Moves every device recorded under the old network id to the new one, merging the two
     * networks in the database.
     */
    private void changeExistingDeviceNetworkIds(UUID oldNetworkId, UUID newNetworkId) {
        networkIdDatabase.updateNetworkIds(oldNetworkId, newNetworkId);
    }

    /**
     * Reads currentNetwork when it runs rather than when it is posted.
     */
    private Runnable postNetworkidRunnable = new Runnable() {
        @Override public void run() { onNetworkChanged(currentNetwork); }
    };

    private final Object NETWORK_LOCK = new Object();

    /**
     * Any pending delayed notice is cancelled first. An immediate change posts a lambda carrying
     * the given uuid; otherwise the shared runnable fires after 3000 ms, so repeated calls within
     * that window produce a single notice.
     */
    private void postNetworkChanged(UUID uuid, boolean immediate) {
        handler.removeCallbacks(postNetworkidRunnable);
        if (immediate)
            handler.post(() -> onNetworkChanged(uuid));
        else
            handler.postDelayed(postNetworkidRunnable, 3000);
    }

    /**
     * Runs on background threads under NETWORK_LOCK. A device stored under another network
     * switches to that id with an immediate notice; if the previous id was a minted one, its
     * devices are rewritten to the new id. An unknown device is recorded under the current id,
     * first minting one if still UNKNOWN. Example: connect, then D1 (unknown) gives random R and
     * D1 is stored as R; D2 stored as N sets current to N at once and rewrites R to N.
     */
    private void identifyNetwork(String deviceId) {
        synchronized (NETWORK_LOCK) {
            if (currentNetwork.equals(NO_NETWORK_UUID)) return;
            UUID uuid = networkIdDatabase.getNetworkId(deviceId);
            if (uuid != null) {
                if (uuid.equals(currentNetwork))
                    return;
                UUID oldNetworkId = currentNetwork;
                currentNetwork = uuid;
                postNetworkChanged(currentNetwork, true);
                if (!oldNetworkId.equals(UNKNOWN_NETWORK_UUID))
                    changeExistingDeviceNetworkIds(oldNetworkId, currentNetwork);
            } else {
                if (currentNetwork.equals(UNKNOWN_NETWORK_UUID)) {
                    currentNetwork = UUID.randomUUID();
                    postNetworkChanged(currentNetwork, false);
                }

                networkIdDatabase.setNetworkId(deviceId, currentNetwork);
            }
        }
    }

    private List<OnNetworkChangedListener> networkChangedListeners = new ArrayList<>();

    public interface OnNetworkChangedListener {
        void onNetworkChanged(String networkId);
    }

    public void addOnNetworkChangedListener(OnNetworkChangedListener listener) {
        networkChangedListeners.add(listener);
    }
    public void removeOnNetworkChangedListener(OnNetworkChangedListener listener) {
        networkChangedListeners.remove(listener);
    }

    /**
     * Sends the UUID's string form to each listener, on the thread that calls it.
     */
    private void onNetworkChanged(UUID uuid) {
        for (OnNetworkChangedListener listener : networkChangedListeners) {
            listener.onNetworkChanged(uuid.toString());
        }
    }
}
