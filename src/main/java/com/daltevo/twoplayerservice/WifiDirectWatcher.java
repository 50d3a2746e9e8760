/*
 * Watches Wi-Fi Direct connection changes while the object is in use. The constructor registers a
 * broadcast receiver for the connection-changed action on the given context. Each such broadcast
 * calls the current listener, if one is set. release unregisters the receiver, so it can be called
 * once and only after construction.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiDirectWatcher {
    public interface OnWifiDirectConnectionChangedListener {
        void onWifiDirectConnectionChanged();
    }

    /**
     * Volatile, so a listener set on one thread is seen by the receiver callback on another.
     */
    volatile OnWifiDirectConnectionChangedListener onConnectionChangedListener;
    public void setOnWifiDirectConnectionChangedListener(OnWifiDirectConnectionChangedListener value) {
        onConnectionChangedListener = value;
    }

    private volatile boolean released;
    public void release() {
        context.unregisterReceiver(broadcastReceiver);
        released = true;
    }

    Context context;
    WifiP2pManager.Channel channel;

    private final IntentFilter intentFilter = new IntentFilter();
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checks the action again, even though the intent filter holds only this one action.
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                if (onConnectionChangedListener != null)
                    onConnectionChangedListener.onWifiDirectConnectionChanged();
            }
        }
    };

    public WifiDirectWatcher(Context context) {
        this.context = context;
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registers in the constructor, so the receiver is live as soon as the object exists and
        // stays live until release.
        context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
