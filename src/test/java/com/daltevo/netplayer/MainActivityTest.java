package com.daltevo.netplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.cast.ShadowCastContext;
import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The browsing jobs, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class MainActivityTest {
    private Application app;
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(app.getCacheDir(), "media" + System.nanoTime());
        write("Music/one.mp3", new byte[200]);
        write("Music/two.mp3", new byte[200]);
        MediaStoreStub.register(root);
        AndroidHost.startServices(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background loads finish and their results reach the screen. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out, showing " + shownTexts(), condition.getAsBoolean());
    }

    private RecyclerView list() {
        return activity == null ? null : activity.findViewById(R.id.media_item_list_view);
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        if (list == null || !list.isShown()) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.item_caption_view);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private void clickRow(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.item_caption_view);
            if (text != null && title.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not shown in " + shownTexts());
    }

    private View row(String title) {
        shownTexts();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.item_caption_view);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown in " + shownTexts());
    }

    /** Picks an action from a row's "more" menu, as a user would. */
    @SuppressWarnings("unchecked")
    private void menuAction(String rowTitle, int action) throws Exception {
        row(rowTitle).findViewById(R.id.item_more_button).performClick();
        idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        ListView menu = findList(windows.get(windows.size() - 1));
        String title = app.getString(action);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private void openSongs() throws Exception {
        ((TreeView) activity.findViewById(R.id.source_tree)).setSelectedItem(source(LocalDeviceTreeViewItem.class));
        idle();
        waitFor(() -> shownTexts().contains(app.getString(R.string.music_node_name)));
        clickRow(app.getString(R.string.music_node_name));
        waitFor(() -> shownTexts().contains(app.getString(R.string.songs_node_name)));
        clickRow(app.getString(R.string.songs_node_name));
        waitFor(() -> shownTexts().contains("two"));
    }

    private AlertDialog nameDialog(int field, String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(name);
        return confirm();
    }

    private void back(String expected) throws Exception {
        activity.onBackPressed();
        idle();
        if (expected != null) waitFor(() -> shownTexts().contains(expected));
    }

    private String status() {
        TextView status = activity.findViewById(R.id.status_text_view);
        return status.isShown() ? status.getText().toString() : "";
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private TreeViewItem source(Class<?> type) {
        TreeView tree = activity.findViewById(R.id.source_tree);
        TreeViewItem devices = tree.getRootItem().getChild(0);
        for (TreeViewItem item : devices.getChildren()) {
            if (type.isInstance(item)) return item;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void browseLocalMediaIntoAFolderAndBack() throws Exception {
        TreeView tree = activity.findViewById(R.id.source_tree);
        assertTrue(tree.isShown());
        tree.setSelectedItem(source(LocalDeviceTreeViewItem.class));
        idle();
        waitFor(() -> shownTexts().contains(app.getString(R.string.music_node_name)));

        clickRow(app.getString(R.string.music_node_name));
        waitFor(() -> shownTexts().contains(app.getString(R.string.songs_node_name)));

        activity.onBackPressed();
        idle();
        waitFor(() -> shownTexts().contains(app.getString(R.string.music_node_name)));
        activity.onBackPressed();
        idle();
        assertTrue(tree.isShown());
        assertEquals(0, activity.getDataModel().getMediaItemsDataModel().size());
    }

    @Test
    public void playNowAndPlayNextReachTheQueue() throws Exception {
        openSongs();
        clickRow("one");
        waitFor(() -> activity.getDataModel().getQueueSize() == 2);
        menuAction("two", R.string.menu_play_next);
        waitFor(() -> activity.getDataModel().getQueueSize() == 3);

        activity.findViewById(R.id.play_bar_now_playing).performClick();
        Intent nowPlaying = shadowOf(activity).getNextStartedActivity();
        MainActivity main = activity;
        activity = null;
        try (ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class, nowPlaying).setup()) {
            RecyclerView queue = screen.get().findViewById(R.id.media_item_list_view);
            waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getItemCount() == 3);
            assertTrue(screen.get().findViewById(R.id.play_fab).isShown());
        } finally {
            activity = main;
        }
    }

    @Test
    public void sortAndSearchAList() throws Exception {
        openSongs();
        assertEquals(List.of("one", "two"), shownTexts());
        activity.onOptionsItemSelected(option(R.id.menu_sort));
        idle();
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 1, 1); // name, Z to A
        idle();
        waitFor(() -> shownTexts().equals(List.of("two", "one")));

        option(R.id.menu_search).expandActionView();
        idle();
        ((SearchView) option(R.id.menu_search).getActionView()).setQuery("tw", false);
        waitFor(() -> shownTexts().equals(List.of("two")));
    }

    @Test
    public void playlistCreateAddRenameRemoveDelete() throws Exception {
        openSongs();
        menuAction("one", R.string.menu_add_to_playlist);
        nameDialog(R.id.playlist_text, " ");
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.required_helper),
                ((TextInputLayout) again.findViewById(R.id.playlist_layout)).getError().toString());
        nameDialog(R.id.playlist_text, "Mix");
        menuAction("two", R.string.menu_add_to_playlist);
        nameDialog(R.id.playlist_text, "Mix");
        back(null);
        back(null);
        back(null);
        ((TreeView) activity.findViewById(R.id.source_tree)).setSelectedItem(
                ((TreeView) activity.findViewById(R.id.source_tree)).getRootItem().getChild(2));
        idle();
        waitFor(() -> shownTexts().contains(app.getString(R.string.audio_playlists)));
        clickRow(app.getString(R.string.audio_playlists));
        waitFor(() -> shownTexts().contains("Mix"));
        menuAction("Mix", R.string.menu_rename_playlist);
        nameDialog(R.id.playlist_text, "Party");
        waitFor(() -> shownTexts().contains("Party") && !shownTexts().contains("Mix"));
        clickRow("Party");
        waitFor(() -> shownTexts().equals(List.of("one", "two")));
        menuAction("one", R.string.menu_remove_from_playlist);
        waitFor(() -> shownTexts().equals(List.of("two")));
        back("Party");
        menuAction("Party", R.string.menu_delete_playlist);
        confirm();
        waitFor(() -> !shownTexts().contains("Party"));
    }

    @Test
    public void favouriteAddSetAsHomeRemove() throws Exception {
        openSongs();
        back(app.getString(R.string.albums_node_name));
        menuAction(app.getString(R.string.songs_node_name), R.string.menu_add_to_favorite_locations);
        confirm();
        back(null);
        back(null);
        ((TreeView) activity.findViewById(R.id.source_tree)).setSelectedItem(
                ((TreeView) activity.findViewById(R.id.source_tree)).getRootItem().getChild(3));
        idle();
        String songs = app.getString(R.string.songs_node_name);
        waitFor(() -> shownTexts().contains(songs));
        menuAction(songs, R.string.menu_set_as_home);
        MediaItem[] home = new NetPlayerPreferences(app).getHomeLocation("home");
        assertEquals(songs, home[home.length - 1].getTitle(app));
        menuAction(songs, R.string.menu_remove_favorite_location);
        waitFor(() -> status().equals(app.getString(R.string.empty_favorite_locations_hint)));

        back(null);
        activity.onOptionsItemSelected(option(R.id.menu_home));
        idle();
        waitFor(() -> shownTexts().contains("two"));
    }

    @Test
    public void albumViewOfAnAlbum() throws Exception {
        openSongs();
        back(app.getString(R.string.albums_node_name));
        clickRow(app.getString(R.string.albums_node_name));
        waitFor(() -> shownTexts().contains("Music"));
        clickRow("Music");
        waitFor(() -> activity.findViewById(R.id.album_title_view) != null && shownTexts().contains("one"));
        assertEquals("Music", ((TextView) activity.findViewById(R.id.album_title_view)).getText().toString());
        back("Music");
    }

    @Test
    public void deleteALocalFileAfterTheConfirmation() throws Exception {
        openSongs();
        menuAction("one", R.string.delete);
        assertTrue(new File(root, "Music/one.mp3").exists());
        confirm();
        waitFor(() -> !new File(root, "Music/one.mp3").exists());
        assertTrue(new File(root, "Music/two.mp3").exists());
    }
}
