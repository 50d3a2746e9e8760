package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltevo.common.Utility;
import com.daltevo.didl.DidlContainer;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Browse and Search of the loopback media server (minidlna, started by .ci/upnp-hosts.sh) through
 * the app's ContentDirectory client.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpLoopbackServerTest {
    static final String DESCRIPTION = "http://127.0.0.1:8200/rootDesc.xml";

    /** The server's ContentDirectory client, from its description as discovery builds it. */
    static UpnpContentDirectoryService connect() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DESCRIPTION).openConnection();
        String xml;
        try (InputStream in = c.getInputStream()) { xml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(xml, c.getHeaderField("Server"));
        if (description.getURLBase() == null) description.setURLBase(DESCRIPTION);
        return new UpnpContentDirectoryService(RuntimeEnvironment.getApplication(), new ClientDeviceInfo(description));
    }

    static DidlContainer container(UpnpContentDirectoryService.BrowseResult r, String title) {
        for (DidlObject o : r.didl.getItems())
            if (o instanceof DidlContainer && title.equals(((DidlContainer) o).getTitle())) return (DidlContainer) o;
        return null;
    }

    @Test
    public void browseRootThenAFolderThenSearch() throws Exception {
        UpnpContentDirectoryService cd = connect();

        UpnpContentDirectoryService.BrowseResult root = cd.browseChildren("0", "*", 0, 0, "");
        DidlContainer music = container(root, "Music");
        assertNotNull("no Music container at the root", music);

        DidlContainer folders = container(cd.browseChildren(music.getID(), "*", 0, 0, ""), "Folders");
        assertNotNull(folders);
        DidlContainer albumOne = container(cd.browseChildren(folders.getID(), "*", 0, 0, ""), "Album One");
        assertNotNull(albumOne);
        UpnpContentDirectoryService.BrowseResult tracks = cd.browseChildren(albumOne.getID(), "*", 0, 0, "");
        assertEquals(2, tracks.totalMatches);
        DidlItem first = (DidlItem) tracks.didl.getItems().get(0);
        assertEquals("Tone A", first.getTitle());

        UpnpContentDirectoryService.BrowseResult found = cd.search("0",
                "upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"Tone C\"", "*", 0, 0, "");
        assertEquals(1, found.count);
        assertEquals("Tone C", ((DidlItem) found.didl.getItems().get(0)).getTitle());
        assertTrue(cd.getSearchCapabilities().contains("dc:title"));
    }
}
