package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.ISmbDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;

interface INetCasterService {
    int subscribeToUpnpNotification(String query, IUpnpDeviceSubscriptionCallback subscriptionCallback);
    boolean unsubscribeFromUpnpNotification(int subscriptionHandle);
    int subscribeToMediaRouteDiscovery(IUpnpDeviceSubscriptionCallback subscriptionCallback);
    void unsubscribeFromMediaRouteDiscovery(int subscriptionHandle);
    boolean removeNetworkStatusObserver(int observerHandle);
    int addNetworkStatusObserver(INetworkStatusObserver observer);
    void updatePreferences(boolean allowRemoteUpnpControl, boolean enableServerWhenConnected, boolean enableServerWhenPluggedIn, String mediaServerName, String imagePlayerDelay);
    boolean getMediaServerStarted();
    void startMediaServer();
    void stopMediaServer();
    void setSupportedAudioFormats(int supportedAudioFormats);
    void setDiscoveryLock(boolean locked);
    void addSmbServer(String server, String share);
    void removeSmbServer(String server, String share);
    int subscribeToSmbDiscovery(ISmbDeviceSubscriptionCallback subscriptionCallback);
    void unsubscribeFromSmbDiscovery(int subscriptionHandle);
    int getVersion();
}
