package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltevo.common.Utility;
import com.daltevo.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpnpBroadcastServer server;

    @After
    public void tearDown() {
        if (server != null) server.dispose();
    }

    static void writeWav(File f, int seconds) throws Exception {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i / 3.0)));
        try (OutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
    }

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
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return Utility.StreamToString(in); }
    }

    static String browseArgs(String id, int start, int count) {
        return "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount><SortCriteria></SortCriteria>";
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    @Test
    public void browseRootAndFolderThenGetTheServedItem() throws Exception {
        File media = tmp.newFolder("Music");
        writeWav(new File(media, "Tone A.wav"), 1);
        MediaStoreStub.register(media);
        Context app = RuntimeEnvironment.getApplication();

        server = new UpnpBroadcastServer(app);
        final String[] address = new String[1];
        server.setOnWebServerAddressChanged(a -> address[0] = a);
        server.setMediaServerEnabled(true, false);
        server.onNetworkChanged("loopback", 0, new InetAddress[] { InetAddress.getByName("127.0.0.1") });
        assertNotNull("media server did not start", address[0]);
        String base = "http://" + address[0];

        // The device description names the ContentDirectory control URL.
        String descriptionXml;
        try (InputStream in = new URL(base + "/DeviceDescription.xml").openStream()) { descriptionXml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(descriptionXml, null);
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", description.getDeviceType());
        String control = null;
        for (UpnpServiceDescription s : description.getServiceDescriptions())
            if (CD.equals(s.getServiceType())) control = new URL(new URL(description.getURLBase()), s.getControlURL()).toString();
        assertNotNull(control);

        String root = unescape(post(control, CD, "Browse", browseArgs("0", 0, 0)));
        Matcher container = Pattern.compile("<container[^>]*id=\"([^\"]+)\"").matcher(root);
        assertTrue("root has no containers: " + root, container.find());

        // Walk down containers until an item with a resource URL turns up.
        String itemUrl = null;
        java.util.ArrayDeque<String> queue = new java.util.ArrayDeque<>();
        do queue.add(container.group(1)); while (container.find());
        for (int visited = 0; itemUrl == null && !queue.isEmpty() && visited < 40; visited++) {
            String didl = unescape(post(control, CD, "Browse", browseArgs(queue.poll(), 0, 0)));
            Matcher res = Pattern.compile("<item[^>]*>.*?<res[^>]*>([^<]+)</res>", Pattern.DOTALL).matcher(didl);
            if (res.find() && didl.contains("Tone A")) itemUrl = res.group(1);
            Matcher sub = Pattern.compile("<container[^>]*id=\"([^\"]+)\"").matcher(didl);
            while (sub.find()) queue.add(sub.group(1));
        }
        assertNotNull("no item found under the root", itemUrl);

        HttpURLConnection get = (HttpURLConnection) new URL(itemUrl).openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals(44 + 16000, get.getContentLength());
    }
}
