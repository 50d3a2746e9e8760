/*
 * Writes a small media tree under the app cache, with two PNG pictures in Holiday and a WAV and an
 * MP3 in Music, and registers it with MediaStoreStub. Each test then reads listings through list,
 * which asks MediaProvider for a device ID's provider and lists one node. Sorted titles are
 * compared, so the order a provider returns does not matter. The tests cover folder and album
 * browsing, playlist and favourite-location edits, free drive space, and a delete task that
 * reports through a listener and a latch.
 */
package com.daltevo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltevo.common.AndroidFile;
import com.daltevo.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The data rules the browsing jobs rest on, over media files served by MediaStoreStub. */
@RunWith(RobolectricTestRunner.class)
public class MediaDataTest {
    private static final String LOCAL = LocalMediaItemProvider.LOCAL_DEVICE_ID;
    private static final String PLAYLISTS = PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID;
    private Context ctx;
    private File root;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A nanoTime suffix gives each test its own folder, so files left by an earlier test do
        // not show up in the listings.
        root = new File(ctx.getCacheDir(), "media" + System.nanoTime());
        write("Holiday/beach.png", new byte[64]);
        write("Holiday/sunset.png", new byte[64]);
        // The 44-byte header is followed by 8000 data bytes at 8000 bytes per second, so the track
        // lasts one second: the 1000 ms that localMediaBrowsesIntoAFolderAndBack expects.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000) // 8000 bytes/s
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        write("Music/one.wav", wav.array());
        byte[] mp3 = new byte[300];
        byte[] tag = "TAGSecond".getBytes();
        // An ID3v1 tag fills the last 128 bytes of the 300-byte file, from offset 172. After TAG
        // come a 30-byte title, the artist at offset 33 and the album at offset 63, giving Second
        // by Band on the album Live.
        System.arraycopy(tag, 0, mp3, 172, tag.length);
        System.arraycopy("Band".getBytes(), 0, mp3, 172 + 33, 4);
        System.arraycopy("Live".getBytes(), 0, mp3, 172 + 63, 4);
        write("Music/two.mp3", mp3);
        MediaStoreStub.register(root);
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private MediaItemList list(String device, String node) throws Exception {
        return MediaProvider.getMediaProvider(ctx, device, null).getMediaItemList(ctx, device, node, 0);
    }

    private static MediaItem find(MediaItemList list, String title) {
        for (MediaItem item : list)
            if (title.equals(item.getTitle()))
                return item;
        // The error lists the sorted titles actually present, so a failing lookup shows what the
        // provider returned.
        throw new AssertionError(title + " not in " + titles(list));
    }

    private static List<String> titles(MediaItemList list) {
        List<String> result = new ArrayList<>();
        for (MediaItem item : list)
            result.add(item.getTitle());
        Collections.sort(result);
        return result;
    }

    @Test
    public void localMediaBrowsesIntoAFolderAndBack() throws Exception {
        MediaItemList pictures = list(LOCAL, LocalMediaItemProvider.PicturesNodeID);
        // The folder with two pictures is listed as Holiday (2); browsing into it gives the
        // pictures by name without extension.
        MediaItem holiday = find(pictures, "Holiday (2)");
        assertEquals(Arrays.asList("beach", "sunset"), titles(list(LOCAL, holiday.getNodeID())));
        // Listing Pictures a second time, after going into the folder, must give the same titles.
        assertEquals(titles(pictures), titles(list(LOCAL, LocalMediaItemProvider.PicturesNodeID)));

        MediaItemList albums = list(LOCAL, LocalMediaItemProvider.AlbumsNodeID);
        // Live comes from the MP3's tag; the untagged WAV is expected under an album named Music,
        // the name of its folder.
        assertEquals(Arrays.asList("Live", "Music"), titles(albums));
        MediaItem second = find(list(LOCAL, find(albums, "Live").getNodeID()), "Second");
        assertEquals("Band", second.getTrackArtist());
        assertEquals(1000, find(list(LOCAL, find(albums, "Music").getNodeID()), "one").getDuration());
    }

    @Test
    public void playlistIsCreatedFilledRenamedTrimmedAndDeleted() throws Exception {
        PlaylistMediaProvider provider = new PlaylistMediaProvider(ctx);
        MediaItemList tracks = list(LOCAL, LocalMediaItemProvider.TracksNodeID);
        provider.createPlaylist(new PlaylistInfo(PlaylistType.Audio, "Road"));
        provider.addToPlaylist(PlaylistType.Audio, "Road", tracks);
        MediaItem road = find(list(PLAYLISTS, "Audio"), "Road");
        // Sorted titles put Second before one because String order ranks capital letters before
        // lower-case ones.
        assertEquals(Arrays.asList("Second", "one"), titles(list(PLAYLISTS, road.getNodeID())));

        provider.renamePlayList(PlaylistType.Audio, "Road", new PlaylistInfo(PlaylistType.Audio, "Trip"));
        MediaItem trip = find(list(PLAYLISTS, "Audio"), "Trip");
        assertFalse(titles(list(PLAYLISTS, "Audio")).contains("Road"));
        provider.removeItemFromPlaylist(trip, find(list(PLAYLISTS, trip.getNodeID()), "one"));
        assertEquals(Collections.singletonList("Second"), titles(list(PLAYLISTS, trip.getNodeID())));

        provider.deletePlaylist(trip);
        assertFalse(titles(list(PLAYLISTS, "Audio")).contains("Trip"));
        assertEquals("Recent playlists", PlaylistMediaProvider.getFixedMediaItem(PlaylistType.Recent).getTitle(ctx));
    }

    @Test
    public void driveSpaceIsTheFreeSpaceNotThePartitionSize() {
        File wav = new File(root, "Music/one.wav");
        // The file's free space must be smaller than getTotalSpace, the size of the whole
        // partition holding it.
        assertTrue(AndroidFile.fromFile(ctx, wav).getDriveSpace(ctx) < wav.getTotalSpace());
    }

    @Test
    public void favouriteLocationIsAddedRenamedAndRemoved() throws Exception {
        PlaylistMediaProvider provider = new PlaylistMediaProvider(ctx);
        MediaItem holiday = find(list(LOCAL, LocalMediaItemProvider.PicturesNodeID), "Holiday (2)");
        // The favourite points at the Holiday folder item, and getFavoriteLocationTargetItem must
        // give back a target with that folder's node ID.
        provider.addFavoriteLocation(new FavoriteLocationInfo(holiday.getIconResource(), "Sea", "", null, holiday));
        MediaItem sea = find(list(PLAYLISTS, PlaylistMediaProvider.FAVORITE_LOCATIONS_CONTAINER_NODE_ID), "Sea");
        assertEquals(holiday.getNodeID(), provider.getFavoriteLocationTargetItem(sea.getNodeID()).getNodeID());

        FavoriteLocationInfo info = provider.getFavoriteLocationInfo(sea.getNodeID());
        // The new info copies icons and target from the stored entry and changes only the name. It
        // takes over the stored node ID before renameFavoriteLocation runs.
        FavoriteLocationInfo renamed = new FavoriteLocationInfo(info.getIconResource(), "Coast", "",
                info.getOriginalIconResource(), info.getTargetItem());
        renamed.setNodeId(info.getNodeId());
        provider.renameFavoriteLocation(renamed);
        MediaItem coast = find(list(PLAYLISTS, PlaylistMediaProvider.FAVORITE_LOCATIONS_CONTAINER_NODE_ID), "Coast");

        provider.removeFavoriteLocation(coast);
        List<String> left = titles(list(PLAYLISTS, PlaylistMediaProvider.FAVORITE_LOCATIONS_CONTAINER_NODE_ID));
        assertFalse(left.contains("Coast") || left.contains("Sea"));
    }

    @Test
    public void deletingALocalTrackRemovesFileRowAndEmptiedAlbum() throws Exception {
        MediaItemList albums = list(LOCAL, LocalMediaItemProvider.AlbumsNodeID);
        MediaItemList live = list(LOCAL, find(albums, "Live").getNodeID());
        final List<String> deleted = new ArrayList<>();
        // count starts at -1, so the assertion fails if onDeleteFilesComplete never ran.
        // Completion and error both release the latch, so a failing delete ends the wait early
        // instead of running into the ten-second timeout.
        final int[] count = { -1 };
        final CountDownLatch done = new CountDownLatch(1);
        // The task is given the Live album's listing, which holds only the MP3.
        DeleteFilesTask task = new DeleteFilesTask(ctx, live);
        task.setOnMediaItemDeletedListener(new DeleteFilesTask.MediaItemDeletedListener() {
            public void onMediaItemDeleted(MediaItem item, boolean undo) { deleted.add(item.getNodeID()); }
            public void onDeleteFilesError(Exception e, String name, MediaItemList list, int position) { done.countDown(); }
            public void onDeleteFilesComplete(int n) { count[0] = n; done.countDown(); }
        });
        task.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(1, count[0]);
        assertFalse(new File(root, "Music/two.mp3").exists());
        // Deletions are reported in order: the track first, then its album, which became empty;
        // afterwards only the Music album is listed.
        assertEquals(Arrays.asList(find(live, "Second").getNodeID(), find(albums, "Live").getNodeID()), deleted);
        assertEquals(Collections.singletonList("Music"), titles(list(LOCAL, LocalMediaItemProvider.AlbumsNodeID)));
    }
}
