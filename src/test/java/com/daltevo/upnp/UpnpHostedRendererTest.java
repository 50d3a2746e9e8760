/*
 * Drives the app's own renderer over SOAP on loopback. It starts the app's services, writes an MP3
 * next to the two WAVs that startMediaServer adds, and browses the tracks node to get the MP3's
 * item and URL. It then turns the media server on with its second flag set, finds the AVTransport
 * and RenderingControl control URLs in /RendererDescription.xml, and sets and plays the item.
 * Last, it sets and reads back the volume. The main looper is idled after binding and after Play
 * so the player service's posted work runs before the state is read.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.common.Utility;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.LocalMediaItemProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's own renderer, started as NetCasterService starts it with the player service bound,
 * driven by a plain SOAP control point on loopback with an item of the app's own media server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class UpnpHostedRendererTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static {
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }
    /**
     * Service types, used both as the SOAP namespace and SOAPACTION prefix and to pick control
     * URLs out of the description.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Posts GetTransportInfo and keeps only the CurrentTransportState text; (?s) lets the pattern
     * span line breaks. If the element is missing, replaceAll leaves the whole response, which
     * then shows in the failed assertion.
     */
    private static String transportState(String control) throws Exception {
        return UpnpHostedServerTest.post(control, AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>")
                .replaceAll("(?s).*<CurrentTransportState>([^<]*)<.*", "$1");
    }

    @Test
    public void setUriPlayAndSetVolume() throws Exception {
        AndroidHost.startServices(RuntimeEnvironment.getApplication());
        // An MP3 (a type the local player takes) served by the app's own media server.
        File media = tmp.newFolder("Music");
        // Ten 417-byte blocks (4170 bytes), each starting with the same four bytes, with zeros
        // elsewhere.
        byte[] mp3 = new byte[417 * 10];
        for (int i = 0; i < mp3.length; i += 417) { mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; mp3[i + 3] = 0x64; }
        try (OutputStream o = new FileOutputStream(new File(media, "Tone M.mp3"))) { o.write(mp3); }
        // The array lets startMediaServer hand back the server as soon as it is built, so the
        // finally block can dispose it even if startup fails later.
        UpnpBroadcastServer[] holder = new UpnpBroadcastServer[1];
        try {
            String cd = UpnpHostedServerTest.startMediaServer(holder, media);
            String songs = UpnpHostedServerTest.unescape(UpnpHostedServerTest.post(cd, CD, "Browse",
                    UpnpHostedServerTest.browseArgs(LocalMediaItemProvider.TracksNodeID, 0, 0)));
            // Group 1 is the whole item element holding "Tone M" and group 2 is its first res URL.
            // The (?!</item>) guard keeps the match from starting at an earlier item, such as a
            // WAV's, and running into this one.
            Matcher m = Pattern.compile("(<item[^>]*>(?:(?!</item>).)*?Tone M.*?<res[^>]*>([^<]+)</res>.*?</item>)", Pattern.DOTALL).matcher(songs);
            assertTrue(songs, m.find());
            String uri = m.group(2);
            // Registers the URL with Robolectric's shadow player as media of 1000 ms duration and
            // no preparation delay, so the player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));

            holder[0].setMediaServerEnabled(true, true);
            shadowOf(Looper.getMainLooper()).idle();   // the renderer's binding reaches the player service
            String xml;
            // Resolved against the ContentDirectory control URL, so the renderer description is
            // fetched from the same host and port.
            try (InputStream in = new URL(new URL(cd), "/RendererDescription.xml").openStream()) { xml = Utility.StreamToString(in); }
            UpnpDeviceDescription description = UpnpDeviceDescription.parse(xml, null);
            String avt = null, rc = null;
            for (UpnpServiceDescription s : description.getServiceDescriptions()) {
                String control = new URL(new URL(description.getURLBase()), s.getControlURL()).toString();
                if (AVT.equals(s.getServiceType())) avt = control;
                if (RC.equals(s.getServiceType())) rc = control;
            }

            // The matched item is wrapped in DIDL-Lite with the dc and upnp namespaces it uses, to
            // serve as CurrentURIMetaData.
            String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + m.group(1) + "</DIDL-Lite>";
            // Both values are XML-escaped because they go into the SOAP body as element text.
            UpnpHostedServerTest.post(avt, AVT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>"
                    + XmlHelpers.encodeXmlText(uri) + "</CurrentURI><CurrentURIMetaData>" + XmlHelpers.encodeXmlText(didl) + "</CurrentURIMetaData>");
            // Setting the URI alone must leave the transport stopped; playback starts only with
            // Play.
            assertEquals("STOPPED", transportState(avt));
            UpnpHostedServerTest.post(avt, AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
            shadowOf(Looper.getMainLooper()).idle();   // the player takes the item and plays it
            assertEquals("PLAYING", transportState(avt));

            UpnpHostedServerTest.post(rc, RC, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>7</DesiredVolume>");
            String volume = UpnpHostedServerTest.post(rc, RC, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
            // The reply is checked as raw text, so the element must read exactly 7.
            assertTrue(volume, volume.contains(">7</CurrentVolume>"));
        } finally {
            if (holder[0] != null) holder[0].dispose();
        }
    }
}
