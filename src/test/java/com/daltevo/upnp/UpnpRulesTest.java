/*
 * Checks three rules the UPnP code depends on: a SOAP fault from a device arrives as a
 * CodedUpnpException carrying the device's error code, a media server's Browse answer is paged,
 * and its resource URLs serve HTTP byte ranges.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltevo.media.LocalMediaItemProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules the UPnP jobs rest on: SOAP faults, DIDL paging and range requests. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRulesTest {
    static {
        // Set in a static block, so the SSDP address and port properties point at loopback port
        // 21900 before any test in the class runs.
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void soapFaultBecomesCodedUpnpExceptionWithTheDevicesCode() throws Exception {
        try {
            UpnpLoopbackServerTest.connect().browseChildren("no-such-object", "*", 0, 0, "");
            fail("browse of a missing object succeeded");
        } catch (CodedUpnpException e) {
            // 701 is the ContentDirectory error for an object that does not exist.
            assertEquals(701, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("U0701"));
        }
    }

    @Test
    public void hostedServerPagesBrowseResultsAndServesRanges() throws Exception {
        // A one-slot array through which the helper hands back the server it starts, so finally
        // can dispose of it even when an assertion fails.
        UpnpBroadcastServer[] holder = new UpnpBroadcastServer[1];
        try {
            String control = UpnpHostedServerTest.startMediaServer(holder, tmp.newFolder("Music"));
            // The Browse result is escaped DIDL-Lite inside the SOAP body; unescaping it lets the
            // checks and the regex below see the XML tags.
            String page = UpnpHostedServerTest.unescape(UpnpHostedServerTest.post(control, "urn:schemas-upnp-org:service:ContentDirectory:1",
                    "Browse", UpnpHostedServerTest.browseArgs(LocalMediaItemProvider.TracksNodeID, 1, 1)));
            assertTrue(page, page.contains("<NumberReturned>1</NumberReturned>") && page.contains("<TotalMatches>2</TotalMatches>"));
            Matcher res = Pattern.compile("<item[^>]*>.*?Tone B.*?<res[^>]*>([^<]+)</res>", Pattern.DOTALL).matcher(page);
            assertTrue(page, res.find());

            HttpURLConnection get = (HttpURLConnection) new URL(res.group(1)).openConnection();
            get.setRequestProperty("Range", "bytes=100-199");
            assertEquals(206, get.getResponseCode());
            // Bytes 100 to 199 inclusive are 100 bytes, answered with 206; the total after the
            // slash is a 44-byte WAV header plus 32000 data bytes.
            assertEquals("bytes 100-199/" + (44 + 32000), get.getHeaderField("Content-Range"));
            assertEquals(100, get.getContentLength());
        } finally {
            if (holder[0] != null) holder[0].dispose();
        }
    }
}
