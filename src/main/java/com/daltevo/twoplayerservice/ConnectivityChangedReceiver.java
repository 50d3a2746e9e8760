/*
 * Starts the media server when the device connects to Wi-Fi or Ethernet. On API 23 and above,
 * setEnabled registers a network callback whose PendingIntent delivers M_CONNECTION_ACTION
 * broadcasts to this receiver. Older devices rely on the legacy CONNECTIVITY_ACTION broadcast
 * instead. Both paths end in NetCasterService.maybeStartMediaServer.
 */
package com.daltevo.twoplayerservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
    private static final String M_CONNECTION_ACTION = "com.daltevo.netcaster.CONNECTION_CHANGED";
    /**
     * Enable and disable must use the same request code and intent so that the FLAG_NO_CREATE
     * lookup finds the PendingIntent registered earlier.
     */
    private static final int CHANGED_REQUEST_CODE = 41;

    /**
     * Whether the PendingIntent exists serves as the record of registration, so calling this twice
     * with the same flag does nothing the second time. Below API 23 it does nothing at all.
     */
    public static void setEnabled(final Context context, boolean enabled) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        Intent inetChangedIntent = new Intent(context, ConnectivityChangedReceiver.class);
        inetChangedIntent.setAction(M_CONNECTION_ACTION);
        final ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // FLAG_NO_CREATE returns the matching PendingIntent or null, and never creates one.
        PendingIntent existing = PendingIntent.getBroadcast(context, CHANGED_REQUEST_CODE, inetChangedIntent, PendingIntent.FLAG_NO_CREATE);
        boolean alreadySet = existing != null;

        if (enabled) {
            if (! alreadySet) {
                PendingIntent inetChangedPending = PendingIntent.getBroadcast(context, CHANGED_REQUEST_CODE, inetChangedIntent, 0);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // With two transport types added, a network using either one satisfies the
                // request.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                NetworkRequest networkRequest = builder.build();
                conn.registerNetworkCallback(networkRequest, inetChangedPending);
            }
        } else {
            if (alreadySet) {
                conn.unregisterNetworkCallback(existing);
                // Cancelling after unregistering removes the PendingIntent, so the next lookup
                // returns null and a later enable registers again.
                existing.cancel();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // On API 23+ the network callback covers connectivity changes, so the legacy broadcast is
        // ignored there.
        if (action == ConnectivityManager.CONNECTIVITY_ACTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The legacy broadcast fires on both connect and disconnect, so the server starts only
            // when the attached NetworkInfo reports connected.
            boolean isConnected = ((NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)).isConnected();
            if (isConnected) {
                NetCasterService.maybeStartMediaServer(context);
            }
        } else if (M_CONNECTION_ACTION.equals(action)) {
            // The callback request already limits this to Wi-Fi or Ethernet, so no further state
            // check is made.
            NetCasterService.maybeStartMediaServer(context);
        }
    }
}
