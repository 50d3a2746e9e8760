package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** The player engine as the app binds it: a queue of two local audio tracks through IPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /** Keeps what the service last reported. */
    static class Observer extends IPlayerStateObserver.Stub {
        PlayerState state;
        PlayerMetadata metadata;
        long position = -1, duration;
        @Override public void updateProgress(long pos, long length) { position = pos; duration = length; }
        @Override public void onReadyStateChanged(boolean ready) {}
        @Override public void updateState(PlayerState s) { state = s; }
        @Override public void onMetadataChanged(PlayerMetadata m) { metadata = m; }
        @Override public void onPlayerError(String message) {}
        @Override public void onVolumeChanged(int type, boolean mute, int volume, int max) {}
        @Override public void onOutputDeviceChanged(String deviceID) {}
        @Override public boolean onRequestUserInterface(int type, MediaItem item, boolean uac) { return false; }
        @Override public void onUpnpStopCommand() {}
        @Override public void onSubtitleTracksChanged(int active, List<SubtitleTrack> tracks) {}
        @Override public void onSubtitleProgress(long start, long position, long total) {}
        @Override public void onStartSubtitleConversion() {}
        @Override public void onStopSubtitleConversion() {}
        @Override public void onSubtitleConversionError(String errorMessage) {}
    }

    private static void writeWav(File f, int seconds) throws Exception {
        int n = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(wav.array()); }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void queuePlayPauseSkipSeek() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getCacheDir(), "media");
        writeWav(new File(root, "Music/one.wav"), 5);
        writeWav(new File(root, "Music/two.wav"), 5);
        MediaStoreStub.register(root);
        String local = LocalMediaItemProvider.LOCAL_DEVICE_ID;
        MediaItemList tracks = MediaProvider.getMediaProvider(app, local, null)
                .getMediaItemList(app, local, LocalMediaItemProvider.TracksNodeID, 0);
        assertEquals(2, tracks.size());
        MediaItem[] queue = new MediaItem[] { tracks.get(0), tracks.get(1) };
        for (int i = 1; i <= 2; i++) {
            Uri uri = Uri.parse("content://media/external/audio/media/" + i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }

        Intent intent = LocalPlayerService.makeIntent(app);
        LocalPlayerService service = Robolectric.buildService(LocalPlayerService.class, intent).create().get();
        IPlayerService player = IPlayerService.Stub.asInterface(service.onBind(intent));
        Observer observer = new Observer();
        player.addPlayerStateObserver(observer);

        player.updateTrackQueue(queue, 0, 0, true);
        player.play();
        idle();
        assertTrue(observer.state.isPlaying());
        assertEquals("one", observer.metadata.getTitle());

        player.pause();
        idle();
        assertTrue(observer.state.isPaused());

        player.nextTrack();
        idle();
        assertEquals("two", observer.metadata.getTitle());
        assertEquals(1, observer.state.getPlaylistPosition());

        player.seek(3000);
        idle();
        assertEquals(3000, observer.position);
        assertEquals(5000, observer.duration);
    }
}
