/*
 * Tracks Cast-capable media routes as a list of ClientDeviceInfo entries and reports additions,
 * removals and changes to registered listeners. The constructor builds a selector for the Google
 * Cast control category. start() passes routes the MediaRouter already knows through the same
 * callback used for live events, then registers that callback; stop() unregisters it and replays
 * removals. The callback owns the device list and asserts that it runs on the main thread, so
 * start() and stop() must be called there too.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.daltevo.common.Utility;

import java.util.ArrayList;

public class MediaRouterDiscovery {
    public interface MediaRouterDiscoveryListener{
        void onMediaRouterDeviceAdded(ClientDeviceInfo clientDeviceInfo);
        void onMediaRouterDeviceRemoved(ClientDeviceInfo clientDeviceInfo);
        void onMediaRouterDeviceChanged(ClientDeviceInfo clientDeviceInfo);
    }

    /**
     * Devices currently known, at most one per device id; entries are added and removed only by
     * the route callback.
     */
    private ArrayList<ClientDeviceInfo> devices = new ArrayList<ClientDeviceInfo>();

    Context context;

    public MediaRouterDiscovery(Context context){
        // The application context is kept so that a short-lived context passed in is not retained;
        // the callback reads this field whenever it builds a device entry.
        this.context = context.getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(context);
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST")
                .build();
    }

    /**
     * This initializer runs before the constructor body, but the callback reads context only when
     * a route event arrives, and the constructor has set it by then.
     */
    private MediaRouter.Callback mMediaRouterCallback =
            new MediaRouter.Callback() {
                @Override
                public void onRouteAdded(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
                    Utility.assertMainThread();
                    // The entry is built first so its device id can be compared. If that id is
                    // already listed, the method returns early without notifying and without
                    // calling the superclass, so a repeated add has no effect.
                    ClientDeviceInfo clientDeviceInfo = ClientDeviceInfo.createMediaRouteDeviceInfo(context,routeInfo);
                    for(int i=0; i< devices.size(); i++){
                        if (devices.get(i).getDeviceId().equals(clientDeviceInfo.getDeviceId()))
                            return;
                    }
                    devices.add(clientDeviceInfo);
                    notifyDeviceAdded(clientDeviceInfo);
                    super.onRouteAdded(mediaRouter, routeInfo);
                }

                @Override
                public void onRouteRemoved(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
                    Utility.assertMainThread();
                    for(int i=0; i< devices.size(); i++){
                        ClientDeviceInfo clientDeviceInfo = devices.get(i);
                        // Only the first entry that matches the route is removed and reported; the
                        // loop then stops.
                        if  (clientDeviceInfo.isMediaRoute(routeInfo)) {
                            devices.remove(i);
                            notifyDeviceRemoved(clientDeviceInfo);
                            break;
                        }
                    }
                    super.onRouteRemoved(mediaRouter, routeInfo);
                }

                @Override
                public void onRouteVolumeChanged(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
                    // Volume changes are passed on without touching the list or notifying
                    // listeners.
                    super.onRouteVolumeChanged(mediaRouter, routeInfo);
                }

                @Override
                public void onRouteChanged(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
                    Utility.assertMainThread();
                    Utility.assertMainThread();
                    boolean found = false;
                    for(int i=0; i< devices.size(); i++){
                        ClientDeviceInfo clientDeviceInfo = devices.get(i);
                        if  (clientDeviceInfo.isMediaRoute(routeInfo)) {
                            notifyDeviceChanged(clientDeviceInfo);
                            found = true;
                            break;
                        }
                    }
                    // A change for a route that is not yet listed is handled as an addition, so a
                    // route first seen through a change event is still added and reported once.
                    if (!found)
                        onRouteAdded(mediaRouter,routeInfo);
                    super.onRouteChanged(mediaRouter, routeInfo);
                }

            };
    private ArrayList<MediaRouterDiscoveryListener> listeners = new ArrayList<MediaRouterDiscoveryListener>();

    private void notifyDeviceRemoved(ClientDeviceInfo clientDeviceInfo) {
        // Listener callbacks run while this list is being iterated under its lock, so a listener
        // must not add or remove listeners from inside a callback.
        synchronized (listeners) {
            for (MediaRouterDiscoveryListener listener : listeners)
                listener.onMediaRouterDeviceRemoved(clientDeviceInfo);
        }
    }
    private void notifyDeviceAdded(ClientDeviceInfo clientDeviceInfo) {
        synchronized (listeners) {
            for (MediaRouterDiscoveryListener listener : listeners)
                listener.onMediaRouterDeviceAdded(clientDeviceInfo);
        }
    }
    private void notifyDeviceChanged(ClientDeviceInfo clientDeviceInfo) {
        synchronized (listeners) {
            for (MediaRouterDiscoveryListener listener : listeners)
                listener.onMediaRouterDeviceChanged(clientDeviceInfo);
        }
    }

    private final MediaRouteSelector mSelector;
    private final MediaRouter mMediaRouter;
    public void start()
    {
        // Existing routes are seeded before the callback is registered; if one of them arrives
        // again through the callback, the device-id check in onRouteAdded drops it.
        for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()){
            if (route.matchesSelector(mSelector))
                mMediaRouterCallback.onRouteAdded(mMediaRouter,route);
        }
        mMediaRouter.addCallback(mSelector, mMediaRouterCallback);
    }
    public void stop()
    {
        // Unregistering first stops live events from re-adding a route while removals are
        // replayed; each matching route removes its entry and notifies listeners.
        mMediaRouter.removeCallback(mMediaRouterCallback);
        for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()){
            if (route.matchesSelector(mSelector))
                mMediaRouterCallback.onRouteRemoved(mMediaRouter,route);
        }
    }

    /**
     * Returns a new array, so callers can keep it while the list changes.
     */
    public ClientDeviceInfo[] getDevices(){
        synchronized (devices){
            ClientDeviceInfo[] array = new ClientDeviceInfo[devices.size()];
            return devices.toArray(array);
        }
    }

    public void addListener(MediaRouterDiscoveryListener listener) {
        synchronized (listeners){
            listeners.add(listener);
            // Replays every known device to the new listener, so it starts with the current set
            // and then receives later events through the notify methods.
            for (ClientDeviceInfo info: devices)
                listener.onMediaRouterDeviceAdded(info);
        }
    }

    public void removeListener(MediaRouterDiscoveryListener listener) {
        synchronized (listeners){
            listeners.remove(listener);
        }
    }
}
