/*
 * Drives the player screens end to end under Robolectric. setUp writes a Matroska clip and two
 * PNGs into a cache folder, registers that folder with the media-store stub, binds the discovery
 * hub service before the player service, and opens the main activity. Each test starts playback
 * from the main activity, its screen or its data model, waits in startedPlayer for the started
 * player intent, builds that activity itself, then polls with waitFor until the player reaches the
 * expected state. Every player activity built is kept in players so tearDown can destroy it along
 * with the main activity.
 */
package com.daltevo.netplayer.player;

import static com.daltevo.mkv.Ebml.concat;
import static com.daltevo.mkv.Ebml.el;
import static com.daltevo.mkv.Ebml.flt;
import static com.daltevo.mkv.Ebml.header;
import static com.daltevo.mkv.Ebml.str;
import static com.daltevo.mkv.Ebml.uint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.ImagePlayerActivity;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.netplayer.MainScreen;
import com.daltevo.netplayer.VideoPlayerActivity;
import com.daltevo.netplayer.fragments.VideoPlayerFragment;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.SubtitleCacheManager;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.NetCasterService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Local video and a slideshow, opened from the main screen and played by the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class PlayersTest {
    /**
     * Set anew by setUp before each test; root is the cache folder whose files the media-store
     * stub serves.
     */
    private Application app;
    private File root;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Collects every player controller that startedPlayer builds, so tearDown can destroy those a
     * test left open.
     */
    private final List<ActivityController<?>> players = new ArrayList<>();

    /**
     * Resolves name against root and creates any missing parent folders first, so a name such as
     * Movies/clip.mkv lands in its own subfolder; an existing file is overwritten.
     */
    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A 1x1 PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * 40 s of Matroska: a second of 8 kHz mono PCM in English and one in French, and an English
     * SubRip line. The player plays PCM as fast as it is written, then runs on the clock to the end.
     */
    private static byte[] mkv() {
        byte[] info = el(0x1549A966, uint(0x2AD7B1, 1000000), flt(0x4489, 40000));
        // Beside the two PCM tracks from audioTrack, a third entry numbered 3 carries the
        // S_TEXT/UTF8 codec string and the English language.
        byte[] tracks = el(0x1654AE6B, audioTrack(1, "eng"), audioTrack(2, "fre"),
                el(0xAE, uint(0xD7, 3), uint(0x73C5, 3), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "eng")));
        // The cluster carries two zero-filled 8000-byte payloads and one payload holding the text
        // Hello, each behind a four-byte prefix.
        byte[] cluster = el(0x1F43B675, uint(0xE7, 0),
                el(0xA3, concat(new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, new byte[8000])),
                el(0xA3, concat(new byte[] {(byte) 0x82, 0, 0, (byte) 0x80}, new byte[8000])),
                el(0xA0, el(0xA1, concat(new byte[] {(byte) 0x83, 0, 0, 0}, "Hello".getBytes())), uint(0x9B, 30000)));
        // The EBML header comes first, then one element that wraps info, tracks and cluster.
        return concat(header(), el(0x18538067, info, tracks, cluster));
    }

    /**
     * The same number fills both numeric fields of the entry, so tracks 1 and 2 stay distinct, and
     * only the language differs between them.
     */
    private static byte[] audioTrack(int number, String language) {
        return el(0xAE, uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2), str(0x86, "A_PCM/INT/LIT"),
                str(0x22B59C, language), el(0xE1, flt(0xB5, 8000), uint(0x9F, 1), uint(0x6264, 8)));
    }

    /**
     * Polls up to 300 times, each time moving the paused main looper's clock by stepMs and
     * sleeping 10 ms of real time so work on other threads can progress. With stepMs 50 the clock
     * can move at most 15 s, with 1000 up to 300 s; if the condition still fails, the final
     * assertion fails the test.
     */
    private static void waitFor(BooleanSupplier condition, long stepMs) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Makes a bindService call for an intent naming serviceClass connect to the given binder.
     */
    private void bind(Class<?> serviceClass, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), binder);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(app.getCacheDir(), "media");
        // The tests rely on exactly one video and a gallery of two pictures coming out of these
        // files.
        write("Movies/clip.mkv", mkv());
        write("Pictures/first.png", PNG);
        write("Pictures/second.png", PNG);
        MediaStoreStub.register(root);
        // the discovery hub first: the player service binds it when created
        Intent hubIntent = new Intent(app, NetCasterService.class);
        bind(NetCasterService.class,
                Robolectric.buildService(NetCasterService.class, hubIntent).create().get().onBind(hubIntent));
        Intent playerIntent = new Intent(app, LocalPlayerService.class);
        bind(LocalPlayerService.class,
                Robolectric.buildService(LocalPlayerService.class, playerIntent).create().get().onBind(playerIntent));
        // setup takes the main activity through create, start and resume; idling afterwards lets
        // its posted work finish before a test begins.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens let go of the shared data model, so the next test starts afresh. */
    @After
    public void tearDown() {
        // Only players still alive are finished and destroyed; the resume test has already
        // destroyed its first player.
        for (ActivityController<?> player : players) {
            if (!player.get().isDestroyed()) {
                player.get().finish();
                player.pause().stop().destroy();
            }
        }
        main.finish();
        mainController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the local-device media provider for the items under node, starting at index 0; the same
     * call serves the videos node, the pictures node and a gallery inside it.
     */
    private MediaItemList items(String node) throws Exception {
        String local = LocalMediaItemProvider.LOCAL_DEVICE_ID;
        return MediaProvider.getMediaProvider(app, local, null).getMediaItemList(app, local, node, 0);
    }

    /**
     * Robolectric records started activities instead of launching them, so this waits, moving the
     * clock in 50 ms steps, until the next recorded intent targets type, then builds and sets up
     * that activity from the intent. peekNextStartedActivity only inspects the intent;
     * getNextStartedActivity then consumes it.
     */
    private <T extends Activity> ActivityController<T> startedPlayer(Class<T> type) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        }, 50);
        ActivityController<T> player = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
        players.add(player);
        return player;
    }

    @Test
    public void localVideoPlaysAndOffersToResumeWhenOpenedAgain() throws Exception {
        // The only video written in setUp is clip.mkv, so index 0 is that clip.
        MediaItemList videos = items(LocalMediaItemProvider.VideosNodeID);
        assertEquals(1, videos.size());
        main.playVideo(videos.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // No resume point exists yet, so the video opens without the dialog.
        assertNull("first open plays at once", main.getSupportFragmentManager().findFragmentByTag("resumeDialog"));

        ActivityController<VideoPlayerActivity> player = startedPlayer(VideoPlayerActivity.class);
        TextView title = player.get().findViewById(R.id.player_title_view);
        // The title shows clip, the file name without .mkv, once the item's metadata reaches the
        // player.
        waitFor(() -> "clip".equals(title.getText().toString()), 50);
        // play past the 15 s below which no resume point is kept, then leave the player
        waitFor(() -> main.getDataModel().getPlayerState() != null
                && main.getDataModel().getPlayerState().isPlaying(), 100);
        // 50 steps of 500 ms move the looper clock 25 s past the start of playback, beyond the 15
        // s threshold; the short sleeps give other threads real time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(5);
        }
        // The player is torn down before the second open, so that open starts from the main screen
        // as the first one did.
        player.get().finish();
        player.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        main.playVideo(videos.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The second open of the same item finds a resume point and shows the dialog instead of
        // playing at once.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("resumeDialog"));
    }

    @Test
    public void playerStartedWithAVideoShowsItAtOnce() throws Exception {
        // Launches the player directly with the first video instead of going through the main
        // screen; startedPlayer still picks up the started intent.
        VideoPlayerActivity.launch(app, items(LocalMediaItemProvider.VideosNodeID).get(0), true);
        VideoPlayerActivity player = startedPlayer(VideoPlayerActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        // A fragment in the content frame after a single idle shows that the video was put on
        // screen without further steps.
        assertNotNull(player.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void mkvAudioAndSubtitleTracksArePickedInThePlayer() throws Exception {
        // Goes through the screen as a user would: choose the local device source, open the videos
        // node by its label, then tap the clip.
        MainScreen screen = new MainScreen(main);
        screen.selectSource(LocalDeviceTreeViewItem.class);
        screen.tap(app.getString(R.string.videos_node_name));
        screen.tap("clip");
        VideoPlayerActivity player = startedPlayer(VideoPlayerActivity.class).get();
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        // two audio tracks and a text track, beside any subtitle file cached for the video
        waitFor(() -> exo.getCurrentTrackGroups().length >= 3, 100);

        player.findViewById(R.id.audio_track_button).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        List<String> names = new ArrayList<>();
        CheckedTextView french = null;
        // Every shown row is recorded by its label, so a failing assertion prints all the offered
        // names, and the French row is kept to be clicked.
        for (View view : views(audio.getWindow().getDecorView())) {
            if (!(view instanceof CheckedTextView) || !view.isShown()) continue;
            names.add(((CheckedTextView) view).getText().toString());
            if (names.get(names.size() - 1).contains("French")) french = (CheckedTextView) view;
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.contains("English")));
        assertNotNull(names.toString(), french);
        // English plays before any choice is made.
        assertEquals("en", selected(exo, C.TRACK_TYPE_AUDIO));
        french.performClick();
        // The French row is checked, then the dialog's positive button confirms the choice.
        audio.findViewById(android.R.id.button1).performClick();
        // The player's own selection switching to fr shows that the choice reached it.
        waitFor(() -> "fr".equals(selected(exo, C.TRACK_TYPE_AUDIO)), 50);

        int row = pickSubtitle(player, "English");
        waitFor(() -> "en".equals(selected(exo, C.TRACK_TYPE_TEXT)), 100);
        // Row 0 of the subtitle list is No selection, so the data model's track index is the row
        // minus one.
        assertEquals(row - 1, main.getDataModel().getActiveSubtitleTrack());
    }

    /** Taps the subtitles button, then the row of that name after "No selection"; returns the row. */
    private static int pickSubtitle(VideoPlayerActivity player, String name) {
        // Idling lets the dialog appear before its list is read.
        player.findViewById(R.id.player_subtitles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<Object> rows = new ArrayList<>();
        // Gathers every adapter item, so indexOf can find the row by name and the assertion can
        // print them all.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        int row = rows.indexOf(name);
        // row > 0 rejects a missing name, which gives -1, as well as row 0, which is No selection.
        assertTrue(rows.toString(), row > 0);
        // performItemClick with a null view fires the list's click listener as a tap on that row
        // would.
        list.performItemClick(null, row, row);
        return row;
    }

    /** The language of the track that the player plays of that type, or null. */
    private static String selected(Player player, int trackType) {
        // Walks every renderer's selection; the first non-null one whose first format's MIME type
        // maps to trackType gives the language, so a type with no active selection yields null.
        for (int i = 0; i < player.getCurrentTrackSelections().length; i++) {
            TrackSelection selection = player.getCurrentTrackSelections().get(i);
            if (selection != null && MimeTypes.getTrackType(selection.getFormat(0).sampleMimeType) == trackType)
                return selection.getFormat(0).language;
        }
        return null;
    }

    /**
     * Flattens the view tree depth-first, each parent before its children, starting with view
     * itself.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    @Test
    public void slideshowAdvancesToTheNextImage() throws Exception {
        // The pictures node lists galleries; the first one holds the two PNGs written in setUp.
        MediaItemList galleries = items(LocalMediaItemProvider.PicturesNodeID);
        MediaItemList pictures = items(galleries.get(0).getNodeID());
        assertEquals(2, pictures.size());
        // Starting playback from the data model still makes the main activity launch the image
        // player.
        main.getDataModel().playNow(pictures, 0);

        ActivityController<ImagePlayerActivity> player = startedPlayer(ImagePlayerActivity.class);
        TextView title = player.get().findViewById(R.id.player_title_view);
        waitFor(() -> "first".equals(title.getText().toString()), 50);
        // the viewer opens paused; play starts the slideshow
        player.get().findViewById(R.id.player_play).performClick();
        // The 1000 ms steps let the clock pass the slideshow delay, which the settings default to
        // 30 s.
        waitFor(() -> "second".equals(title.getText().toString()), 1000);
    }

    @Test
    public void subtitleFilePickedForAPlayingVideoIsCachedForIt() throws Exception {
        // The authority of this URI decides which provider the resolver asks for the file's name.
        Uri picked = Uri.parse("content://picker/document/1");
        // the document picker's provider: the file's name, and its bytes as a plain stream
        ProviderInfo info = new ProviderInfo();
        info.authority = picked.getAuthority();
        // A bare provider answers every query with one row naming clip.srt; its other operations
        // do nothing.
        ContentProviderController.of(new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
                c.addRow(new Object[] { "clip.srt" });
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        }).create(info);
        // The file's bytes come from the shadow resolver and not from the provider, so the
        // provider needs no openFile.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () ->
                new ByteArrayInputStream("1\n00:00:01,000 --> 00:00:04,000\nHello\n\n".getBytes()));

        main.getDataModel().playNow(items(LocalMediaItemProvider.VideosNodeID), 0);
        ActivityController<VideoPlayerActivity> player = startedPlayer(VideoPlayerActivity.class);
        waitFor(() -> main.getDataModel().getPlayerState() != null
                && main.getDataModel().getPlayerState().isPlaying(), 100);
        ((VideoPlayerFragment) player.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).onSelectSubtitleFile();
        // Choosing a subtitle file starts an ACTION_GET_CONTENT request for a result; the test
        // answers it with the picked URI instead of showing a picker.
        Intent pick = shadowOf(player.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(player.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // imported into the subtitle cache of the video that plays
        PlayerMetadata playing = main.getDataModel().getPlayerMetadata();
        // The cache is keyed by the playing item's device and node ids; clip.srt appearing there
        // shows the import finished.
        waitFor(() -> SubtitleCacheManager.getInstance(app).getSelectedSubtitles(playing.getDeviceID(), playing.getNodeID())
                .stream().anyMatch(e -> "clip.srt".equals(e.getName())), 50);
        // the import's last step, the restart that joins the file to the tracks, runs on the live player
        Player exo = ((PlayerView) player.get().findViewById(R.id.player_view)).getPlayer();
        // Four groups: the two audio tracks, the embedded text track and the imported file.
        waitFor(() -> exo.getCurrentTrackGroups().length == 4, 100);
        // the file is listed before the embedded track; picking the embedded one plays it
        assertEquals(2, pickSubtitle(player.get(), "English"));
        waitFor(() -> "en".equals(selected(exo, C.TRACK_TYPE_TEXT)), 100);
        // The embedded track sits on row 2, after No selection and the imported file, so the
        // model's index is 2 - 1 = 1.
        assertEquals(1, main.getDataModel().getActiveSubtitleTrack());
    }
}
