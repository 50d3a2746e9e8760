/*
 * Callbacks for when a service of type T connects and disconnects.
 */
package com.daltevo.twoplayer;

public interface ServiceConnectionListener<T>
{
    void onConnected(T service);
    void onDisconnected();
}
