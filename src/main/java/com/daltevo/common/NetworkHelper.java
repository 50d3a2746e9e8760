/*
 * Reports whether the device has a network connection by delegating to NetworkWatcher.
 */
package com.daltevo.common;

import android.content.Context;

import com.daltevo.twoplayerservice.NetworkWatcher;

public class NetworkHelper {
  public static boolean hasNetworkConnection(Context context) {
    return NetworkWatcher.isNetworkConnected(context);
  }
}
