package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltevo.common.Utility;
import com.daltevo.didl.Didl;
import com.daltevo.didl.DidlContainer;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.media.MediaItem;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Browse and Search of the loopback media server (minidlna, started by .ci/upnp-hosts.sh) through
 * the app's ContentDirectory client.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpLoopbackServerTest {
    static final String DESCRIPTION = "http://127.0.0.1:8200/rootDesc.xml";

    /** The server's device, from its description as discovery builds it. */
    static ClientDeviceInfo device() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DESCRIPTION).openConnection();
        String xml;
        try (InputStream in = c.getInputStream()) { xml = Utility.StreamToString(in); }
        UpnpDeviceDescription description = UpnpDeviceDescription.parse(xml, c.getHeaderField("Server"));
        if (description.getURLBase() == null) description.setURLBase(DESCRIPTION);
        return new ClientDeviceInfo(description);
    }

    /** The server's ContentDirectory client. */
    static UpnpContentDirectoryService connect() throws Exception {
        return new UpnpContentDirectoryService(RuntimeEnvironment.getApplication(), device());
    }

    /**
     * Wraps DIDL objects in a DIDL-Lite root that declares the dc, upnp and dlna prefixes the
     * fixtures use, including dlna:profileID.
     */
    static Didl didl(String objects) throws Exception {
        return Didl.parse("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">" + objects + "</DIDL-Lite>");
    }

    /**
     * Returns the first container whose title matches exactly, or null when none does, which the
     * callers assert against.
     */
    static DidlContainer container(UpnpContentDirectoryService.BrowseResult r, String title) {
        for (DidlObject o : r.didl.getItems())
            if (o instanceof DidlContainer && title.equals(((DidlContainer) o).getTitle())) return (DidlContainer) o;
        return null;
    }

    @Test
    public void browseRootThenAFolderThenSearch() throws Exception {
        UpnpContentDirectoryService cd = connect();

        // Starting index 0 with count 0 asks for every child of the root, with no sort.
        UpnpContentDirectoryService.BrowseResult root = cd.browseChildren("0", "*", 0, 0, "");
        DidlContainer music = container(root, "Music");
        assertNotNull("no Music container at the root", music);

        DidlContainer folders = container(cd.browseChildren(music.getID(), "*", 0, 0, ""), "Folders");
        assertNotNull(folders);
        DidlContainer albumOne = container(cd.browseChildren(folders.getID(), "*", 0, 0, ""), "Album One");
        assertNotNull(albumOne);
        UpnpContentDirectoryService.BrowseResult tracks = cd.browseChildren(albumOne.getID(), "*", 0, 0, "");
        // Album One holds two tracks, and "Tone A" comes first in the server's order.
        assertEquals(2, tracks.totalMatches);
        DidlItem first = (DidlItem) tracks.didl.getItems().get(0);
        assertEquals("Tone A", first.getTitle());

        UpnpContentDirectoryService.BrowseResult found = cd.search("0",
                "upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"Tone C\"", "*", 0, 0, "");
        // The criteria match only audio items titled with "Tone C", so exactly one result is
        // expected.
        assertEquals(1, found.count);
        assertEquals("Tone C", ((DidlItem) found.didl.getItems().get(0)).getTitle());
        assertTrue(cd.getSearchCapabilities().contains("dc:title"));
    }

    /**
     * The app's media provider over the loopback server, whose answers are those of a server with art on
     * its tracks but not its albums, photos in three sizes, and more search matches reported than returned.
     */
    @Test
    public void providerTakesAlbumArtFromTheFirstTrackPicksTheNearestPhotoSizeAndEndsAShortSearch() throws Exception {
        ClientDeviceInfo device = device();
        final Didl albums = didl("<container id=\"a1\" parentID=\"x\" restricted=\"1\"><dc:title>A</dc:title>"
                + "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
        final Didl firstTrack = didl("<item id=\"t1\" parentID=\"a1\" restricted=\"1\"><dc:title>T</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://art/a1</upnp:albumArtURI></item>");
        String res = "<res protocolInfo=\"http-get:*:image/jpeg:*\" resolution=";
        final DidlItem photo = (DidlItem) didl("<item id=\"p\" parentID=\"x\" restricted=\"1\"><dc:title>P</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
                + res + "\"4000x3000\">http://img/large</res>" + res + "\"640x480\">http://img/medium</res>" + res + "\"100x100\">http://img/small</res></item>").getItems().get(0);
        final int[] searches = new int[1];
        UpnpContentDirectoryService cd = new UpnpContentDirectoryService(RuntimeEnvironment.getApplication(), device) {
            @Override public BrowseResult browseChildren(String id, String filter, int start, int count, String sort) {
                BrowseResult r = new BrowseResult();
                r.didl = "x".equals(id) ? albums : firstTrack;
                r.count = r.totalMatches = 1;
                return r;
            }
            @Override public DidlItem browseMetadata(String id, String filter) { return photo; }
            @Override public BrowseResult search(String id, String criteria, String filter, int start, int count, String sort) throws UpnpException {
                assertTrue("search pages requested without end", ++searches[0] <= 2);
                BrowseResult r = super.search(id, criteria, filter, start, count, sort);
                r.totalMatches += 10;
                return r;
            }
        };
        UpnpMediaProvider provider = new UpnpMediaProvider(RuntimeEnvironment.getApplication(), device);
        // The provider's private service field is swapped for the faked one.
        Field f = UpnpMediaProvider.class.getDeclaredField("contentDirectoryService");
        f.setAccessible(true);
        f.set(provider, cd);

        // The album has no art of its own, so its icon has to come from the first track's
        // albumArtURI.
        assertEquals("http://art/a1", provider.getMediaItemList(RuntimeEnvironment.getApplication(), "upnp:x", "x", 0).get(0).getIconResource().getUrl());
        // Asked for 200x200, the provider must pick the 640x480 resource rather than the 100x100
        // or 4000x3000 one.
        assertEquals("http://img/medium", provider.getFastPathIconUrl("p", "object.item.imageItem.photo", 200, 200).getUrl());
        MediaItem root = new MediaItem(0, "upnp:x", "", ResourceIconUrls.BLANK_ICON, "0", "object.container");
        // The search must return the one real match even though the total says 11, and must stop
        // without asking for the missing pages.
        assertEquals(1, provider.search(RuntimeEnvironment.getApplication(), root, "Tone C").size());
    }
}
