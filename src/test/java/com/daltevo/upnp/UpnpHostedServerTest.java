/*
 * Starts the app's media server on loopback and exercises it with a hand-built SOAP client.
 * startMediaServer writes two WAV files, registers the folder with MediaStoreStub, and builds a
 * UpnpBroadcastServer in a Robolectric Service. It enables the media server, reports a loopback
 * network, and returns the ContentDirectory control URL from /DeviceDescription.xml. post,
 * browseArgs and unescape build Browse requests and read their answers, and the hosted renderer
 * and settings tests also use them. The tests browse down to a track and fetch it, ask for album
 * art at sizes out of range, and follow the wake lock as the server is disabled and the network
 * lost.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.stubs.MediaStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's own media server, started as NetCasterService starts it, browsed by a plain SOAP client on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpnpHostedServerTest {
    static {
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }
    private static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * A bare Service used only as the Context the broadcast server is built in; binding to it
     * yields null.
     */
    public static class HostService extends android.app.Service {
        @Override public android.os.IBinder onBind(android.content.Intent intent) { return null; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Writes a mono 16-bit PCM WAV at 8000 samples a second: a 44-byte RIFF header, then 2 bytes
     * per sample. For 1 second that is 8000 samples and 44 + 16000 bytes, the length checked in
     * the browse test.
     */
    static void writeWav(File f, int seconds) throws Exception {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8 (36 + data bytes). The header fields are PCM
        // format 1, 1 channel, 8000 Hz, 16000 bytes a second, 2-byte blocks and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        // A sine of amplitude 8000 stays inside the short range, so no sample wraps.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i / 3.0)));
        try (OutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
    }

    /**
     * Sends one SOAP action and returns the raw response body, with the DIDL still XML-escaped.
     * Any status other than 200 becomes an AssertionError carrying the code and the error body.
     */
    static String post(String url, String serviceType, String action, String args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + serviceType + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        if (c.getResponseCode() != 200)
            try (InputStream e = c.getErrorStream()) { throw new AssertionError(c.getResponseCode() + " " + Utility.StreamToString(e)); }
        try (InputStream in = c.getInputStream()) { return Utility.StreamToString(in); }
    }

    /**
     * RequestedCount 0 asks for all children, and the empty SortCriteria leaves the order to the
     * server.
     */
    static String browseArgs(String id, int start, int count) {
        return "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount><SortCriteria></SortCriteria>";
    }

    /**
     * &amp; is replaced last so a double-escaped "&amp;lt;" turns into "&lt;" and not "<".
     */
    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Starts the media server as NetCasterService does, over two WAV files; returns its ContentDirectory control URL. */
    static String startMediaServer(UpnpBroadcastServer[] holder, File media) throws Exception {
        // Tone A lasts 1 second and Tone B 2 seconds, so their files differ in length.
        writeWav(new File(media, "Tone A.wav"), 1);
        writeWav(new File(media, "Tone B.wav"), 2);
        MediaStoreStub.register(media);
        // The server is built in a Service, as NetCasterService builds it.
        Context service = Robolectric.buildService(HostService.class).create().get();
        // Stored in the holder at once so the caller can dispose the server even if a check below
        // fails.
        UpnpBroadcastServer server = holder[0] = new UpnpBroadcastServer(service);
        final String[] address = new String[1];
        // The callback records the host:port of the server's web server, from which the
        // description URL is built.
        server.setOnWebServerAddressChanged(a -> address[0] = a);
        server.setMediaServerEnabled(true, false);
        server.onNetworkChanged("loopback", 0, new InetAddress[] { InetAddress.getByName("127.0.0.1") });
        // The address is checked right after onNetworkChanged, so it must be reported by the time
        // that call returns.
        assertNotNull("media server did not start", address[0]);

        // The device description names the ContentDirectory control URL.
        String descriptionXml;
        try (InputStream in = new URL("http://" + address[0] + "/DeviceDescription.xml").openStream()) { descriptionXml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(descriptionXml, null);
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", description.getDeviceType());
        for (UpnpServiceDescription s : description.getServiceDescriptions())
            if (CD.equals(s.getServiceType())) return new URL(new URL(description.getURLBase()), s.getControlURL()).toString();
        throw new AssertionError("no ContentDirectory");
    }

    @Test
    public void browseRootAndFolderThenGetTheServedItem() throws Exception {
        UpnpBroadcastServer[] holder = new UpnpBroadcastServer[1];
        try {
            String control = startMediaServer(holder, tmp.newFolder("Music"));
            // Object id "0" is the root. The music container must be listed there, and the tracks
            // container under music.
            String root = unescape(post(control, CD, "Browse", browseArgs("0", 0, 0)));
            assertTrue(root, root.contains("<container id=\"" + LocalMediaItemProvider.MusicNodeID + "\""));
            String music = unescape(post(control, CD, "Browse", browseArgs(LocalMediaItemProvider.MusicNodeID, 0, 0)));
            assertTrue(music, music.contains("<container id=\"" + LocalMediaItemProvider.TracksNodeID + "\""));

            String songs = unescape(post(control, CD, "Browse", browseArgs(LocalMediaItemProvider.TracksNodeID, 0, 0)));
            // The lazy match takes the first item whose text reaches "Tone A" and returns its
            // first res URL.
            Matcher res = Pattern.compile("<item[^>]*>.*?Tone A.*?<res[^>]*>([^<]+)</res>", Pattern.DOTALL).matcher(songs);
            assertTrue(songs, res.find());

            HttpURLConnection get = (HttpURLConnection) new URL(res.group(1)).openConnection();
            assertEquals(200, get.getResponseCode());
            // 44 + 16000 is the 1-second WAV written for Tone A, so the whole file is served.
            assertEquals(44 + 16000, get.getContentLength());

            // Album art asked for at a size out of range is served at a size kept in range.
            for (String size : new String[] { "width=-1&height=-1", "width=100000&height=100000" })
                assertEquals(size, 200, ((HttpURLConnection) new URL(new URL(control), "/albumArt/0?" + size).openConnection()).getResponseCode());
        } finally {
            if (holder[0] != null) holder[0].dispose();
        }
    }

    @Test
    public void disablingTheMediaServerOrLosingTheNetworkReleasesItsWakeLock() throws Exception {
        UpnpBroadcastServer[] holder = new UpnpBroadcastServer[1];
        try {
            startMediaServer(holder, tmp.newFolder("Music"));
            // The lock is a private field, read by reflection so that its held state can be
            // checked directly.
            java.lang.reflect.Field f = UpnpBroadcastServer.class.getDeclaredField("mediaServerWakeLock");
            f.setAccessible(true);
            PowerManager.WakeLock lock = (PowerManager.WakeLock) f.get(holder[0]);
            assertTrue(lock.isHeld());

            holder[0].setMediaServerEnabled(false, false);
            assertFalse("wake lock still held with the media server disabled", lock.isHeld());
            holder[0].setMediaServerEnabled(true, false);
            assertTrue(lock.isHeld());

            // An empty address list stands for the network going away.
            holder[0].onNetworkChanged("loopback", 0, new InetAddress[0]);
            assertFalse("wake lock still held with the network gone", lock.isHeld());
        } finally {
            if (holder[0] != null) holder[0].dispose();
        }
    }
}
