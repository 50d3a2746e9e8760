package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.ClientDeviceInfo;

interface IUpnpDeviceSubscriptionCallback {
    void onDeviceAdded(in ClientDeviceInfo deviceInfo);
    void onDeviceRemoved(String deviceId);
}
