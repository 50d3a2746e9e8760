package com.daltevo.twoplayerservice;

interface INetworkStatusObserver {
    void onNetworkStatusChanged(String networkId, int networkStatus);
    void onWebServerAddressChanged(in String[] webServerAddresses);
    void onMediaServerStarted(boolean started);
}
