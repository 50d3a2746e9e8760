package com.daltevo.upnp;

/**
 * Where a discovered device stands: not reachable, its description being fetched, or usable.
 */
public enum UpnpDeviceStatus
{
    Offline,
    Initializing,
    Online
}
