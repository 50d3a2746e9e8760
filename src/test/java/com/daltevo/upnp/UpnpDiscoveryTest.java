package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.sql.UpnpDeviceCacheDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovery of the loopback media server (minidlna). SSDP is pointed at a loopback port (the
 * com.daltevo.upnp.ssdp* properties); minidlna listens only on the multicast group, so the test
 * receives the app's M-SEARCH there and answers it with minidlna's own location and UDN.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpDiscoveryTest {
    static {
        // Set in a static initializer so both values are in place before any test in this class
        // runs.
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }
    static final String ST = "urn:schemas-upnp-org:device:MediaServer:1";

    @Test
    public void mSearchAnswerLeadsToTheServersDescription() throws Exception {
        String xml;
        // The UDN read here from the server's own description is used twice: in the USN of the
        // forged answer and in the device id that is expected at the end.
        try (InputStream in = new URL(UpnpLoopbackServerTest.DESCRIPTION).openStream()) { xml = Utility.StreamToString(in); }
        Matcher udn = Pattern.compile("<UDN>([^<]+)</UDN>").matcher(xml);
        assertTrue(udn.find());

        final ClientDeviceInfo[] found = new ClientDeviceInfo[1];
        UpnpBroadcastServer server = null;
        // Binding the SSDP address and port set above means the app's M-SEARCH lands on this
        // socket; the 10-second timeout makes the receive fail instead of hanging if no search is
        // sent.
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 21900))) {
            ssdp.setSoTimeout(10000);
            // The broadcast server needs a Context, so a Robolectric-built Service stands in.
            Context service = Robolectric.buildService(UpnpHostedServerTest.HostService.class).create().get();
            server = new UpnpBroadcastServer(service);
            // The app takes 127.0.0.2 as its own address: packets from its own addresses are ignored.
            server.onNetworkChanged("loopback", 0, new InetAddress[] { InetAddress.getByName("127.0.0.2") });
            // The observer keeps only the last added device in the one-element array, which the
            // anonymous class can write to.
            server.watch(ST, new UpnpBroadcastServer.UpnpBroadcastObserver() {
                @Override public void onDeviceAdded(ClientDeviceInfo device) { found[0] = device; }
                @Override public void onDeviceRemoved(String deviceId) { }
                @Override public void onAllDevicesRemoved() { }
            });

            DatagramPacket query = new DatagramPacket(new byte[4096], 4096);
            ssdp.receive(query);
            String search = new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8);
            assertTrue(search, search.startsWith("M-SEARCH * HTTP/1.1") && search.contains("ST: " + ST));

            // Locations on 127.0.0.x count as this device's own, so the answer names minidlna at 127.77.0.1 (also loopback).
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + UpnpLoopbackServerTest.DESCRIPTION.replace("127.0.0.1", "127.77.0.1")
                    + "\r\nSERVER: Linux UPnP/1.0 MiniDLNA/1.3.0\r\nST: " + ST + "\r\nUSN: " + udn.group(1) + "::" + ST + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            // The answer goes back to the address and port the search came from, as a unicast
            // reply.
            ssdp.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));

            // Polls at most 200 times, 50 ms apart, so about 10 seconds. Each pass idles the main
            // looper so work the app posted there, such as the observer callback, gets to run.
            for (int i = 0; i < 200 && found[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            // Disposed in finally so a failed assertion or timeout still releases the server's
            // sockets.
            if (server != null) server.dispose();
        }
        assertNotNull("the server was not reported", found[0]);
        assertEquals("Loopback Test Server", found[0].getFriendlyName());
        // The reported id is the UDN prefixed with "upnp:".
        assertEquals("upnp:" + udn.group(1), found[0].getDeviceId());
    }

    @Test
    public void aDeviceSeenAgainAtANewLocationIsRecordedInTheCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String name = new File(app.getCacheDir(), "devices.db").getPath();
        UpnpDeviceCacheDatabase cache = new UpnpDeviceCacheDatabase(app, name, true);
        // The cache is read for network "lan" before anything is stored, and the reopened cache is
        // read for the same network.
        cache.getCachedDevices("lan");
        // Same UDN twice: boot id "1" at old.xml, then boot id "2" at new.xml.
        cache.updateCacheEntry("uuid:1", "1", ST, "http://127.77.0.1:8200/old.xml");
        cache.updateCacheEntry("uuid:1", "2", ST, "http://127.77.0.1:8200/new.xml");
        // Closing and opening a new instance on the same file path means the check reads what was
        // stored, not the first instance's state.
        cache.close();
        UpnpDeviceCacheDatabase reopened = new UpnpDeviceCacheDatabase(app, name, true);
        UpnpDeviceCacheDatabase.CacheEntry entry = reopened.getCachedDevices("lan").get(0);
        assertEquals("http://127.77.0.1:8200/new.xml", entry.getLocation());
        assertEquals("2", entry.getBootId());
        reopened.close();
    }
}
