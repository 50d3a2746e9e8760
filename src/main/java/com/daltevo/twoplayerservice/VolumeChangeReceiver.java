/*
 * Keeps a static registry of observers and, while at least one observer exists, one broadcast
 * receiver for volume-change intents registered on the application context. The first add
 * registers the receiver. Removing the last observer unregisters it and clears the static fields.
 * Each broadcast calls every observer in turn. Adds and removes must pair up, because
 * unregistering uses the receiver and context stored by the first add.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class VolumeChangeReceiver extends BroadcastReceiver {
    public interface VolumeChangeObserver {
        void onVolumeChange();
    }

    static VolumeChangeReceiver instance;
    static Context applicationContext;
    static ArrayList<VolumeChangeObserver> observers = new ArrayList<>();

    public static void addVolumeChangeObserver(Context context, VolumeChangeObserver observer) {
        // Only the first observer registers the receiver. The application context is kept so the
        // static field does not hold on to an activity.
        if (observers.size() == 0) {
            applicationContext = context.getApplicationContext();
            instance = new VolumeChangeReceiver();
            IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            applicationContext.registerReceiver(instance, intentFilter);
        }

        observers.add(observer);
    }
    public static void removeVolumeChangeObserver(VolumeChangeObserver observer) {
        observers.remove(observer);
        if (observers.size() == 0) {
            // Unregisters the same instance that the first add registered, then clears both fields
            // so the next add starts over.
            applicationContext.unregisterReceiver(instance);
            instance = null;
            applicationContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (VolumeChangeObserver observer: observers) {
            observer.onVolumeChange();
        }
    }
}
