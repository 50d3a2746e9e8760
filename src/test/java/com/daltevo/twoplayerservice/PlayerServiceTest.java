/*
 * Exercises LocalPlayerService through its AIDL interface with a queue of two generated
 * five-second WAV files indexed by a MediaStore stub. setUp gives both content URIs media info in
 * ShadowMediaPlayer and hosts the hub binder so the player's bind on create finds it. It then
 * binds the player, attaches an Observer, queues the two tracks and starts playing. Each test
 * issues commands, idles the main looper, and then reads what the Observer last received.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.stubs.MediaStoreStub;

import com.solmezo.nbns.NetBiosClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** The player engine as the app binds it, with a queue of two local audio tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class PlayerServiceTest {
    static {
        // Discovery traffic stays on this machine.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }

    /** Keeps what the service last reported. */
    static class Observer extends IPlayerStateObserver.Stub {
        /**
         * Each field is overwritten by its callback. Position starts at -1, so a missing progress
         * report stays distinct from position zero.
         */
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
        /**
         * Declines every request to show a user interface.
         */
        @Override public boolean onRequestUserInterface(int type, MediaItem item, boolean uac) { return false; }
        @Override public void onUpnpStopCommand() {}
        @Override public void onSubtitleTracksChanged(int active, List<SubtitleTrack> tracks) {}
        @Override public void onSubtitleProgress(long start, long position, long total) {}
        @Override public void onStartSubtitleConversion() {}
        @Override public void onStopSubtitleConversion() {}
        @Override public void onSubtitleConversionError(String errorMessage) {}
    }

    private Application app;
    private ServiceController<LocalPlayerService> controller;
    private IPlayerService player;
    private final Observer observer = new Observer();
    private MediaItem[] queue;

    /**
     * Writes 8-bit mono PCM at 8000 Hz, so each sample is one byte and each second is 8000 bytes.
     * For five seconds n is 40000, the RIFF size field is 40036 and the file is 40044 bytes. The
     * header fields are little-endian: format 1, one channel, rate 8000, byte rate 8000, block
     * align 1, 8 bits.
     */
    private static void writeWav(File f, int seconds) throws Exception {
        int n = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        // The Music folder may not exist yet, so it is created first.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(wav.array()); }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File root = new File(app.getCacheDir(), "media");
        writeWav(new File(root, "Music/one.wav"), 5);
        writeWav(new File(root, "Music/two.wav"), 5);
        // The stub is registered before the provider is queried, so the tracks node lists the two
        // files.
        MediaStoreStub.register(root);
        String local = LocalMediaItemProvider.LOCAL_DEVICE_ID;
        MediaItemList tracks = MediaProvider.getMediaProvider(app, local, null)
                .getMediaItemList(app, local, LocalMediaItemProvider.TracksNodeID, 0);
        // Stops here if the stub indexed anything other than exactly the two files.
        assertEquals(2, tracks.size());
        queue = new MediaItem[] { tracks.get(0), tracks.get(1) };
        // Media ids 1 and 2 each get a 5000 ms duration with no preparation delay, which matches
        // the five-second files.
        for (int i = 1; i <= 2; i++) {
            Uri uri = Uri.parse("content://media/external/audio/media/" + i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // The player binds the discovery hub on create, as on a device.
        Intent hub = NetCasterService.createIntent(app);
        // The hub is hosted before the player is created, so the player's bind during create
        // receives this binder.
        IBinder hubBinder = Robolectric.buildService(NetCasterService.class, hub).create().get().onBind(hub);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(hub, new ComponentName(app, NetCasterService.class), hubBinder);
        Intent intent = LocalPlayerService.makeIntent(app);
        controller = Robolectric.buildService(LocalPlayerService.class, intent).create();
        player = IPlayerService.Stub.asInterface(controller.get().onBind(intent));
        player.addPlayerStateObserver(observer);
        player.updateTrackQueue(queue, 0, 0, true);
        player.play();
        // Idling runs the posted work, so the observer already holds state and metadata when a
        // test begins.
        idle();
    }

    @Test
    public void queuePlayPauseSkipSeek() throws Exception {
        assertTrue(observer.state.isPlaying());
        assertEquals("one", observer.metadata.getTitle());

        player.pause();
        idle();
        assertTrue(observer.state.isPaused());

        player.nextTrack();
        idle();
        assertEquals("two", observer.metadata.getTitle());
        assertEquals(1, observer.state.getPlaylistPosition());

        // Seeks to 3000 ms of the 5000 ms track, and the observer's progress then reports both
        // values.
        player.seek(3000);
        idle();
        assertEquals(3000, observer.position);
        assertEquals(5000, observer.duration);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsSkippedToTheNextOne() throws Exception {
        Uri first = Uri.parse("content://media/external/audio/media/1");
        // setUp has already opened the first track, so the queue is reloaded and played again to
        // make the player meet the exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, first), new java.io.IOException("unreadable"));
        player.updateTrackQueue(queue, 0, 0, true);
        player.play();
        idle();
        assertEquals("two", observer.metadata.getTitle());
        assertTrue(observer.state.isPlaying());
    }

    @Test
    public void widgetButtonsReachThePlayer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is built from its layout and shows the current track, "one".
        int id = widgets.createWidget(AppWidget.class, R.layout.twoplayer_appwidget);
        View widget = widgets.getViewFor(id);
        assertEquals("one", ((TextView) widget.findViewById(R.id.albumTitle)).getText().toString());
        // Clearing earlier starts makes the next recorded start the one that the click produced.
        shadowOf(app).clearStartedServices();
        widget.findViewById(R.id.nextButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The click only records a service start. Delivering that intent to the player's
        // controller is what makes the player act on it.
        controller.withIntent(started).startCommand(0, 1);
        idle();
        assertEquals("two", observer.metadata.getTitle());
    }

    @Test
    public void aNewTrackDropsThePreviousTracksArtFromTheNotification() throws Exception {
        LocalPlayerService service = controller.get();
        // The art arrives asynchronously, so this polls up to 100 times at 50 ms intervals until
        // the notification carries a large icon.
        for (int i = 0; i < 100 && shadowOf(service).getLastForegroundNotification().getLargeIcon() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
        TrackMetadata next = new TrackMetadata();
        next.setTitle("next");
        next.setUpnpClass(queue[1].getContentType());
        // Metadata for a new track is handed straight to the service, bypassing the queue.
        service.onMetadataChanged(next);
        // Checked before the looper runs, so the new track's art cannot have arrived yet.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("next", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.getLargeIcon());
    }
}
