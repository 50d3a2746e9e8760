/*
 * Drives MainActivity through MainScreen over a cache folder holding two zero-filled MP3 files and
 * one PNG picture, with ShadowCastContext and ShadowBillingClientBuilder installed. Each test
 * steps the UI as a user would: tapping rows, opening row menus, confirming dialogs and pressing
 * back. It then waits until the shown texts, the queue size or the files on disk reach the
 * expected state. Dialogs are found through ShadowAlertDialog.getLatestDialog, so each helper acts
 * on whichever dialog opened last. tearDown takes the launched activity through pause, stop and
 * destroy.
 */
package com.daltevo.netplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.daltevo.netplayer.MainScreen.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.common.BlurBackground;
import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.twoplayer.xcontrols.ToolBar;
import com.daltevo.xcontrols.TreeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The browsing jobs, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class MainActivityTest {
    private Application app;
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(app.getCacheDir(), "media" + System.nanoTime());
        write("Music/one.mp3", new byte[200]);
        write("Music/two.mp3", new byte[200]);
        // Unlike the zero-filled MP3s, the picture is copied byte for byte from a PNG in the test
        // resources.
        write("Pictures/red.png", Files.readAllBytes(new File("src/test/resources/media/Pictures/Red square.png").toPath()));
        controller = MainScreen.launch(root);
        activity = controller.get();
        screen = new MainScreen(activity);
    }

    @After
    public void tearDown() {
        // controller stays null when setUp fails before launch, and then there is nothing to tear
        // down.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    // Presses the positive button of the most recent dialog and calls idle. It returns the dialog
    // so a caller can still look at it after the click.
    private AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    // Opens Music, then Songs, on the local device and waits for the second song, so both rows are
    // shown when it returns.
    private void openSongs() throws Exception {
        screen.selectSource(LocalDeviceTreeViewItem.class);
        screen.tap(app.getString(R.string.music_node_name));
        screen.tap(app.getString(R.string.songs_node_name));
        screen.waitFor(() -> screen.shownTexts().contains("two"));
    }

    // field is a view ID inside the latest dialog. A blank name is used below to check that
    // confirming leaves a dialog showing the required error.
    private AlertDialog nameDialog(int field, String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(name);
        return confirm();
    }

    // With null the caller waits for no text, for back presses that only leave a level.
    private void back(String expected) throws Exception {
        activity.onBackPressed();
        idle();
        if (expected != null) screen.waitFor(() -> screen.shownTexts().contains(expected));
    }

    private String status() {
        TextView status = activity.findViewById(R.id.status_text_view);
        // A hidden status view reads as empty, so a wait for a hint passes only while the hint is
        // visible.
        return status.isShown() ? status.getText().toString() : "";
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void browseLocalMediaIntoAFolderAndBack() throws Exception {
        TreeView tree = activity.findViewById(R.id.source_tree);
        assertTrue(tree.isShown());
        screen.selectSource(LocalDeviceTreeViewItem.class);
        screen.tap(app.getString(R.string.music_node_name));
        screen.waitFor(() -> screen.shownTexts().contains(app.getString(R.string.songs_node_name)));

        // The first back press returns to the level listing Music, the second to the source tree,
        // after which the media items data model must be empty.
        activity.onBackPressed();
        idle();
        screen.waitFor(() -> screen.shownTexts().contains(app.getString(R.string.music_node_name)));
        activity.onBackPressed();
        idle();
        assertTrue(tree.isShown());
        assertEquals(0, activity.getDataModel().getMediaItemsDataModel().size());
    }

    @Test
    public void playNowAndPlayNextReachTheQueue() throws Exception {
        openSongs();
        screen.clickRow("one");
        // Clicking one must bring the queue to 2 entries, and play next on two must bring it to 3.
        screen.waitFor(() -> activity.getDataModel().getQueueSize() == 2);
        screen.menuAction("two", R.string.menu_play_next);
        screen.waitFor(() -> activity.getDataModel().getQueueSize() == 3);

        activity.findViewById(R.id.play_bar_now_playing).performClick();
        // The now-playing button starts NowPlayingActivity. Its intent is taken from the shadow
        // and used to build that screen, whose queue list must show the same 3 entries.
        Intent nowPlaying = shadowOf(activity).getNextStartedActivity();
        try (ActivityController<NowPlayingActivity> nowPlayingScreen = Robolectric.buildActivity(NowPlayingActivity.class, nowPlaying).setup()) {
            RecyclerView queue = nowPlayingScreen.get().findViewById(R.id.media_item_list_view);
            screen.waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getItemCount() == 3);
            assertTrue(nowPlayingScreen.get().findViewById(R.id.play_fab).isShown());
        }
    }

    /** Leaving Now Playing while a timed seek runs ends the seek timer, so it no longer reposts. */
    @Test
    public void leavingNowPlayingEndsATimedSeek() throws Exception {
        try (ActivityController<NowPlayingActivity> nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup()) {
            idle();
            Fragment bar = nowPlaying.get().getSupportFragmentManager().findFragmentById(R.id.playbar_frame);
            nowPlaying.get().findViewById(R.id.seek_forward_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the timer starts
            // The tracker, its handler and its runnable are private, so they are read by
            // reflection through field; renaming any of them breaks this test.
            Object tracker = field(bar, "mForwardTracker");
            Handler timer = (Handler) field(tracker, "timedSeekHandler");
            Runnable tick = (Runnable) field(tracker, "timedSeekRunnable");
            assertTrue(timer.hasCallbacks(tick));
            // Destroying the screen must remove the pending tick from the handler.
            nowPlaying.pause().stop().destroy();
            assertFalse(timer.hasCallbacks(tick));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Background views: the tool bar draws its pieces, and a blur with no radius set draws. */
    @Test
    public void backgroundViewsDraw() {
        // willNotDraw being false means the tool bar's onDraw gets called. The blur is laid out at
        // 20 by 20 and drawn onto a bitmap of the same size, and this part passes if draw throws
        // nothing.
        assertFalse(new ToolBar(activity).willNotDraw());
        BlurBackground blur = new BlurBackground(activity);
        blur.layout(0, 0, 20, 20);
        blur.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void sortAndSearchAList() throws Exception {
        openSongs();
        assertEquals(List.of("one", "two"), screen.shownTexts());
        activity.onOptionsItemSelected(option(R.id.menu_sort));
        idle();
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 1, 1); // name, Z to A
        idle();
        screen.waitFor(() -> screen.shownTexts().equals(List.of("two", "one")));

        option(R.id.menu_search).expandActionView();
        idle();
        ((SearchView) option(R.id.menu_search).getActionView()).setQuery("tw", false);
        screen.waitFor(() -> screen.shownTexts().equals(List.of("two")));
    }

    @Test
    public void playlistCreateAddRenameRemoveDelete() throws Exception {
        openSongs();
        screen.menuAction("one", R.string.menu_add_to_playlist);
        // A blank name must not create a playlist: the latest dialog must then show the required
        // error on its layout.
        nameDialog(R.id.playlist_text, " ");
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.required_helper),
                ((TextInputLayout) again.findViewById(R.id.playlist_layout)).getError().toString());
        nameDialog(R.id.playlist_text, "Mix");
        screen.menuAction("two", R.string.menu_add_to_playlist);
        // Giving the same name a second time adds two to the existing Mix, as the later listing of
        // one and two shows.
        nameDialog(R.id.playlist_text, "Mix");
        back(null);
        back(null);
        back(null);
        ((TreeView) activity.findViewById(R.id.source_tree)).setSelectedItem(
                ((TreeView) activity.findViewById(R.id.source_tree)).getRootItem().getChild(2));
        idle();
        screen.waitFor(() -> screen.shownTexts().contains(app.getString(R.string.audio_playlists)));
        screen.clickRow(app.getString(R.string.audio_playlists));
        screen.waitFor(() -> screen.shownTexts().contains("Mix"));
        screen.menuAction("Mix", R.string.menu_rename_playlist);
        nameDialog(R.id.playlist_text, "Party");
        screen.waitFor(() -> screen.shownTexts().contains("Party") && !screen.shownTexts().contains("Mix"));
        screen.clickRow("Party");
        // The renamed playlist keeps both songs.
        screen.waitFor(() -> screen.shownTexts().equals(List.of("one", "two")));
        screen.menuAction("one", R.string.menu_remove_from_playlist);
        screen.waitFor(() -> screen.shownTexts().equals(List.of("two")));
        back("Party");
        screen.menuAction("Party", R.string.menu_delete_playlist);
        confirm();
        screen.waitFor(() -> !screen.shownTexts().contains("Party"));
    }

    @Test
    public void playlistNameDialogSurvivesRecreation() throws Exception {
        openSongs();
        screen.menuAction("one", R.string.menu_add_to_playlist);
        controller.recreate();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.playlist_text) != null);
    }

    @Test
    public void favouriteAddSetAsHomeRemove() throws Exception {
        openSongs();
        back(app.getString(R.string.albums_node_name));
        // After one back press the Songs node is a row of the listing. Its menu adds it to the
        // favourite locations once the dialog is confirmed.
        screen.menuAction(app.getString(R.string.songs_node_name), R.string.menu_add_to_favorite_locations);
        confirm();
        back(null);
        back(null);
        ((TreeView) activity.findViewById(R.id.source_tree)).setSelectedItem(
                ((TreeView) activity.findViewById(R.id.source_tree)).getRootItem().getChild(3));
        idle();
        String songs = app.getString(R.string.songs_node_name);
        screen.waitFor(() -> screen.shownTexts().contains(songs));
        screen.menuAction(songs, R.string.menu_set_as_home);
        // The home location is read back from preferences as an array of items whose last entry
        // must be titled Songs.
        MediaItem[] home = new NetPlayerPreferences(app).getHomeLocation("home");
        assertEquals(songs, home[home.length - 1].getTitle(app));
        screen.menuAction(songs, R.string.menu_remove_favorite_location);
        screen.waitFor(() -> status().equals(app.getString(R.string.empty_favorite_locations_hint)));

        back(null);
        // Home must still open the songs list after the favourite entry was removed.
        activity.onOptionsItemSelected(option(R.id.menu_home));
        idle();
        screen.waitFor(() -> screen.shownTexts().contains("two"));
    }

    @Test
    public void albumViewOfAnAlbum() throws Exception {
        openSongs();
        back(app.getString(R.string.albums_node_name));
        screen.clickRow(app.getString(R.string.albums_node_name));
        screen.waitFor(() -> screen.shownTexts().contains("Music"));
        screen.clickRow("Music");
        // The album title view may not exist until the album screen is built, so the wait checks
        // for it before reading its text.
        screen.waitFor(() -> activity.findViewById(R.id.album_title_view) != null && screen.shownTexts().contains("one"));
        assertEquals("Music", ((TextView) activity.findViewById(R.id.album_title_view)).getText().toString());
        back("Music");
    }

    @Test
    public void deleteALocalFileAfterTheConfirmation() throws Exception {
        openSongs();
        screen.menuAction("one", R.string.delete);
        // The file must still exist while the confirmation dialog is open; only the positive
        // button deletes it, and the other song stays.
        assertTrue(new File(root, "Music/one.mp3").exists());
        confirm();
        screen.waitFor(() -> !new File(root, "Music/one.mp3").exists());
        assertTrue(new File(root, "Music/two.mp3").exists());
    }

    @Test
    public void rowMenusOfferOnlyTheActionsThatApply() throws Exception {
        openSongs();
        screen.clickRow("one"); // plays, so songs can be queued
        screen.waitFor(() -> activity.getDataModel().getQueueSize() == 2);
        // entries is compared as a list, so both the set of actions and their order count.
        assertEquals(strings(R.string.menu_play_now, R.string.menu_play_next, R.string.menu_add_to_queue,
                R.string.menu_add_to_playlist, R.string.delete), MainScreen.entries(MainScreen.menu(screen.row("two"))));

        back(app.getString(R.string.albums_node_name));
        back(app.getString(R.string.music_node_name));
        screen.clickRow(app.getString(R.string.picture_gallery_node_name));
        // The gallery shows a single folder row, the folder holding red.png, and its menu must
        // match the list below exactly, with no delete entry.
        screen.waitFor(() -> screen.shownTexts().size() == 1); // the folder of the picture
        assertEquals(strings(R.string.menu_play_next, R.string.menu_add_to_queue, R.string.menu_add_to_slideshow,
                R.string.menu_add_to_favorite_locations, R.string.menu_set_as_home),
                MainScreen.entries(MainScreen.menu(screen.row(screen.shownTexts().get(0)))));
    }

    private List<String> strings(int... ids) {
        List<String> result = new ArrayList<>();
        for (int id : ids) result.add(app.getString(id));
        return result;
    }
}
