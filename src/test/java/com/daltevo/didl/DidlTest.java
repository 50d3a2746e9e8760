/*
 * Feeds one DIDL-Lite Browse result, holding an album container and a track item, to Didl.parse on
 * a string and to Didl.parseFast on a Reader. The same check runs on both results, so the two
 * parsers must agree field by field. A second test puts an XML comment inside the desc element
 * that the fast parser skips. The full check must still pass, so parsing has to resume after the
 * desc and reach the res element.
 */
package com.daltevo.didl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

/** A Browse result as a media server returns it, read by both of the project's DIDL parsers. */
@RunWith(RobolectricTestRunner.class)
public class DidlTest {
    private static final String ART = "http://127.0.0.1:9/art/7.jpg";
    /**
     * The item holds traps for the parsers: a dc:title inside desc that must be ignored, two
     * upnp:artist elements told apart only by role, and &amp; entities in the title and in the res
     * URL that must come out decoded.
     */
    private static final String BROWSE_RESULT =
            "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
            + "<container id=\"1$7\" parentID=\"1\" childCount=\"12\" restricted=\"1\" searchable=\"1\">"
            + "<dc:title>Blue</dc:title><upnp:class>object.container.album.musicAlbum</upnp:class>"
            + "<upnp:artist role=\"AlbumArtist\">Joni</upnp:artist>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">" + ART + "</upnp:albumArtURI>"
            + "<upnp:searchClass includeDerived=\"0\">object.item.audioItem</upnp:searchClass></container>"
            + "<item id=\"1$7$3\" parentID=\"1$7\" restricted=\"1\">"
            + "<dc:title>A Case of You &amp; Me</dc:title><dc:creator>Joni</dc:creator>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:album>Blue</upnp:album>"
            + "<upnp:originalTrackNumber>7</upnp:originalTrackNumber><upnp:genre>Folk</upnp:genre>"
            + "<upnp:artist role=\"Performer\">Joni</upnp:artist><upnp:artist role=\"AlbumArtist\">Various</upnp:artist>"
            + "<upnp:author role=\"Composer\">Joni M</upnp:author>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">" + ART + "</upnp:albumArtURI>"
            + "<desc id=\"d\" nameSpace=\"urn:x\"><x:y xmlns:x=\"urn:x\"><dc:title>Wrong</dc:title></x:y></desc>"
            + "<res size=\"123\" duration=\"0:04:20.000\" bitrate=\"16000\" protocolInfo=\"http-get:*:audio/mpeg:*\">"
            + "http://127.0.0.1:9/a.mp3?x=1&amp;y=2</res></item></DIDL-Lite>";

    @Test
    public void browseResultGivesContainersItemsResourcesArtAndArtists() throws Exception {
        check(Didl.parse(BROWSE_RESULT));
        check(Didl.parseFast(new StringReader(BROWSE_RESULT)));
    }

    @Test
    public void commentInsideASkippedElementDoesNotEndTheFastParse() throws Exception {
        // The desc start tag occurs once, so the comment lands inside the item's desc, just before
        // its nested element.
        String withComment = BROWSE_RESULT.replace("<desc id=\"d\" nameSpace=\"urn:x\">",
                "<desc id=\"d\" nameSpace=\"urn:x\"><!-- written by the server -->");
        check(Didl.parseFast(new StringReader(withComment)));
    }

    private static void check(Didl didl) {
        // The container must come first and the item second, in document order; the casts fail if
        // a parser builds the wrong kind.
        assertEquals(2, didl.getItems().size());
        DidlContainer album = (DidlContainer) didl.getItems().get(0);
        assertEquals("1$7", album.getID());
        assertEquals("Blue", album.getTitle());
        assertEquals("object.container.album.musicAlbum", album.getDidlClass());
        assertEquals("Joni", album.getAlbumArtist());
        // searchable="1" must read as true, and includeDerived="0" on the first search class as
        // false.
        assertTrue(album.getSearchable());
        assertEquals("object.item.audioItem", album.getSearchClasses().get(0).getUpnpClass());
        assertFalse(album.getSearchClasses().get(0).includeDerived());
        assertEquals(ART, album.getAlbumArtURIs().get(0).getURI());
        assertEquals("JPEG_TN", album.getAlbumArtURIs().get(0).getProfileID());

        DidlItem track = (DidlItem) didl.getItems().get(1);
        // The title inside <desc> is skipped, not taken for the item's.
        assertEquals("A Case of You & Me", track.getTitle());
        assertEquals("1$7", track.getParentID());
        assertEquals(7, track.getOriginalTrackNumber());
        assertEquals("Folk", track.getGenre());
        // Performer and album artist both come from upnp:artist, chosen by role, so the same
        // element name gives Joni and Various; the composer comes from upnp:author with role
        // Composer.
        assertEquals("Joni", track.getPerformer());
        assertEquals("Various", track.getAlbumArtist());
        assertEquals("Joni M", track.getComposer());
        // The expected key is Blue, Joni and JPEG_TN joined with #; Joni is both creator and
        // performer here, so this case does not tell which of the two is used.
        assertEquals("Blue#Joni#JPEG_TN", track.makeCacheKey(ART));
        DidlResource res = track.getResources().get(0);
        assertEquals("http://127.0.0.1:9/a.mp3?x=1&y=2", res.getURL());
        assertEquals("audio/mpeg", res.getMimeType());
        assertEquals(123, res.getSize());
        assertEquals("0:04:20.000", res.getDuration());
        assertEquals(16000, res.getBitrate());
    }
}
