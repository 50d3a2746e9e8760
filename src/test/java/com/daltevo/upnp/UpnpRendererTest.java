package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;

import com.daltevo.common.Utility;
import com.daltevo.didl.DidlContainer;
import com.daltevo.didl.DidlItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.UpnpAVTransportService;
import com.daltevo.twoplayerservice.UpnpRenderingControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Playback handed to the test renderer (gmediarender in its own network namespace, started by
 * .ci/upnp-hosts.sh), through the app's AVTransport and RenderingControl clients: an item of the
 * loopback server (minidlna), which the renderer reaches at this machine's side of the veth pair.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpRendererTest {
    static final String HOST_SIDE = "10.213.78.2";

    /** The URL of Tone A on the loopback server. */
    static String toneA() throws Exception {
        UpnpContentDirectoryService cd = UpnpLoopbackServerTest.connect();
        DidlContainer music = UpnpLoopbackServerTest.container(cd.browseChildren("0", "*", 0, 0, ""), "Music");
        DidlContainer folders = UpnpLoopbackServerTest.container(cd.browseChildren(music.getID(), "*", 0, 0, ""), "Folders");
        DidlContainer albumOne = UpnpLoopbackServerTest.container(cd.browseChildren(folders.getID(), "*", 0, 0, ""), "Album One");
        return ((DidlItem) cd.browseChildren(albumOne.getID(), "*", 0, 0, "").didl.getItems().get(0)).getResources().get(0).getURL();
    }

    @Test
    public void playAnItemOnTheRendererAndSetItsVolume() throws Exception {
        Properties hosts = new Properties();
        try (InputStream in = new FileInputStream("/tmp/upnp-hosts/hosts.properties")) { hosts.load(in); }
        String location = hosts.getProperty("renderer.description");
        HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
        String xml;
        try (InputStream in = c.getInputStream()) { xml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(xml, c.getHeaderField("Server"));
        if (description.getURLBase() == null) description.setURLBase(location);
        ClientDeviceInfo renderer = new ClientDeviceInfo(description);

        // Tone A from the loopback server, at the address the renderer can reach.
        String uri = toneA().replace("127.0.0.1", HOST_SIDE);

        UpnpAVTransportService transport = new UpnpAVTransportService(RuntimeEnvironment.getApplication(), renderer, false);
        transport.loadSCPD();
        transport.setAVTransportURI(0, uri, "");
        transport.play(0, "1");
        String state = null;
        for (int i = 0; i < 50 && !"PLAYING".equals(state); i++) {
            state = transport.getTransportInfo(0).getCurrentTransportState();
            if (!"PLAYING".equals(state)) Thread.sleep(100);
        }
        assertEquals("PLAYING", state);
        assertEquals(uri, transport.getMediaInfo(0).getCurrentUri());
        transport.stop(0);

        UpnpRenderingControlService rendering = new UpnpRenderingControlService(RuntimeEnvironment.getApplication(), renderer, false);
        rendering.loadSCPD();
        rendering.setVolume(0, "Master", 37);
        assertEquals(37, rendering.getVolume(0, "Master"));
    }
}
