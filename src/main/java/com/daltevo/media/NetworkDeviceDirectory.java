/*
 * Per-device lookups keyed by a UUID string: device info, online status and media provider.
 */
package com.daltevo.media;

import com.daltevo.twoplayerservice.ClientDeviceInfo;

public interface NetworkDeviceDirectory {
    ClientDeviceInfo getContentDirectoryDeviceInfo(String deviceUuid);
    boolean isDeviceOnline(String deviceUuid);
    IMediaItemProvider getMediaProvider(String deviceUuid);
}
