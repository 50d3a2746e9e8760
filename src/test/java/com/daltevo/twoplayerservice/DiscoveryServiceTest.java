/*
 * Binds the NetCasterService discovery hub the way the app does, subscribes to SMB device events,
 * and adds a server by address. It then polls until a static entry reaches the subscriber. Wi-Fi
 * is reported as connected, and the static block sets discovery properties before any test code
 * runs.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The discovery hub as the app binds it: an SMB device subscription hears of a server that is
 * added (the Samba of .ci/samba.sh on 10.213.77.1, share "media").
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryServiceTest {
    static {
        // Discovery traffic stays on this machine.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        // Sending SSDP to loopback on a fixed port keeps UPnP discovery on this machine as well.
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }

    @Test
    public void subscriberHearsOfAddedSmbServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = NetCasterService.createIntent(app);
        INetCasterService hub = INetCasterService.Stub.asInterface(
                Robolectric.buildService(NetCasterService.class, intent).create().get().onBind(intent));
        // Callbacks may arrive on another thread while the polling loop reads the list, hence a
        // copy-on-write list.
        List<SmbDeviceInfo> added = new CopyOnWriteArrayList<>();
        hub.subscribeToSmbDiscovery(new ISmbDeviceSubscriptionCallback.Stub() {
            @Override public void onDevicesChanged() {}
            @Override public void onDeviceAdded(SmbDeviceInfo device) { added.add(device); }
            @Override public void onDeviceRemoved(String deviceId) {}
        });
        SmbProvider.onNetworkConnected();
        // The GUID is looked up for the share path and passed as a string with the server address.
        UUID guid = SmbProvider.getCurrentInstance(app).getServerGuid(new SmbPath("TPSMBTEST", "media"));
        hub.addSmbServer("\\\\10.213.77.1", guid.toString());

        SmbDeviceInfo device = null;
        // The loop runs at most 300 rounds of 50 ms, about fifteen seconds, and each round idles
        // the main looper so posted callbacks are delivered. Only a static entry counts, so a
        // device that discovery found on its own does not end the loop.
        for (int i = 0; i < 300 && device == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (SmbDeviceInfo d : added)
                if (d.isStaticEntry()) device = d;
            Thread.sleep(50);
        }
        assertTrue("no device reached the subscriber", device != null);
        // The device keeps the address as it was added, not the NetBIOS name.
        assertEquals("\\\\10.213.77.1", device.getSmbPath().toString());
    }
}
