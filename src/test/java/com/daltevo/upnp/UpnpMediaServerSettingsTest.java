package com.daltevo.upnp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.common.Utility;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferencesActivity;
import com.daltevo.stubs.MediaStoreStub;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media server ticked on in Settings, as NetCasterService starts it: found by an M-SEARCH on
 * the loopback SSDP port, browsed through its description, and its files served by byte range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class UpnpMediaServerSettingsTest {
    // A port of its own: other runs on this machine may hold 21900. The app reads it when its
    // services start; UpnpHostedServerTest, whose static block sets 21900, is used only after that.
    private static final int SSDP_PORT = 21916;
    static {
        // Discovery traffic stays on this machine.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", Integer.toString(SSDP_PORT));
    }
    private static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The server listens on every address of the device; the test reaches it on loopback. */
    private static URL loopback(String url) throws Exception {
        URL u = new URL(url);
        return new URL("http", "127.0.0.1", u.getPort(), u.getFile());
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new IOException("connection closed");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** A ranged GET on an open connection; returns the body of its 206 answer, read by its Content-Length. */
    private static byte[] rangedGet(Socket s, DataInputStream in, String path, int first, int last) throws IOException {
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=" + first + "-" + last + "\r\n\r\n").getBytes(UTF_8));
        String status = line(in);
        assertTrue(status, status.startsWith("HTTP/1.1 206"));
        int length = -1;
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    @Test
    public void tickedInSettingsTheServerIsFoundBrowsedAndServesByteRanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File media = tmp.newFolder("Music");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(media, "Tone A.mp3").toPath(), data);
        MediaStoreStub.register(media);
        AndroidHost.startServices(app);

        // Options > Settings > Media server, and the box ticked.
        Intent intent = new Intent(app, NetPlayerPreferencesActivity.class).putExtra(NetPlayerPreferencesActivity.EXTRA_SHOW_FRAGMENT,
                NetPlayerPreferencesActivity.MediaServerSettingsFragment.class.getName());
        NetPlayerPreferencesActivity activity = Robolectric.buildActivity(NetPlayerPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        screen.findPreference("EnableMediaServerIndicator").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An M-SEARCH sent to the app's SSDP port on loopback is answered with the server's LOCATION.
        String location = null;
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes(UTF_8);
        try (DatagramSocket ssdp = new DatagramSocket()) {
            ssdp.setSoTimeout(500);
            for (int i = 0; i < 20 && location == null; i++) {
                ssdp.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), SSDP_PORT));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app's clock reaches the answer's delay
                DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                try { ssdp.receive(answer); } catch (SocketTimeoutException e) { continue; }
                Matcher m = Pattern.compile("(?i)LOCATION: *(\\S+)").matcher(new String(answer.getData(), 0, answer.getLength(), UTF_8));
                if (m.find()) location = m.group(1);
            }
        }
        assertNotNull("no answer to the M-SEARCH", location);

        // That description's ContentDirectory lists the device's file.
        String xml;
        try (InputStream in = loopback(location).openStream()) { xml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(xml, null);
        String control = null;
        for (UpnpServiceDescription s : description.getServiceDescriptions())
            if (CD.equals(s.getServiceType())) control = loopback(new URL(new URL(location), s.getControlURL()).toString()).toString();
        String songs = UpnpHostedServerTest.unescape(UpnpHostedServerTest.post(control, CD, "Browse",
                UpnpHostedServerTest.browseArgs(LocalMediaItemProvider.TracksNodeID, 0, 0)));
        Matcher res = Pattern.compile("<item[^>]*>.*?Tone A.*?<res[^>]*>([^<]+)</res>", Pattern.DOTALL).matcher(songs);
        assertTrue(songs, res.find());

        // Two ranged GETs on one keep-alive connection each get exactly their bytes.
        URL item = loopback(res.group(1));
        try (Socket s = new Socket("127.0.0.1", item.getPort())) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertArrayEquals(Arrays.copyOfRange(data, 100, 300), rangedGet(s, in, item.getFile(), 100, 299));
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 1100), rangedGet(s, in, item.getFile(), 1000, 1099));
        }
    }
}
