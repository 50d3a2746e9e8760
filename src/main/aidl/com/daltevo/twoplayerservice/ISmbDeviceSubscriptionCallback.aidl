package com.daltevo.twoplayerservice;

import com.daltevo.twoplayerservice.SmbDeviceInfo;

interface ISmbDeviceSubscriptionCallback {
    void onDevicesChanged();
    void onDeviceAdded(in SmbDeviceInfo deviceInfo);
    void onDeviceRemoved(String deviceId);
}
