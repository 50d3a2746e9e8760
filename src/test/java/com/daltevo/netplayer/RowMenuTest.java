package com.daltevo.netplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.netcaster.R;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A row's "more" menu, opened through MainActivity, offers only the actions that apply to the row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class RowMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out, showing " + rows(), condition.getAsBoolean());
    }

    private List<View> rowViews() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.media_item_list_view);
        if (list == null || !list.isShown()) return rows;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String title(View row) {
        TextView text = row.findViewById(R.id.item_text);
        if (text == null) text = row.findViewById(R.id.item_caption_view);
        return text == null ? null : text.getText().toString();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews()) titles.add(title(row));
        return titles;
    }

    private View row(String title) {
        for (View row : rowViews()) if (title.equals(title(row))) return row;
        throw new AssertionError(title + " not shown in " + rows());
    }

    private void open(String title, BooleanSupplier shown) throws Exception {
        row(title).performClick();
        waitFor(shown);
    }

    /** Taps the row's "more" button and reads the popup's entries as shown. */
    @SuppressWarnings("unchecked")
    private List<String> menu(String rowTitle) throws Exception {
        row(rowTitle).findViewById(R.id.item_more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        ListView menu = findList(windows.get(windows.size() - 1));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(String.valueOf(menu.getAdapter().getItem(i)));
        return entries;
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

    private List<String> strings(int... ids) {
        List<String> result = new ArrayList<>();
        for (int id : ids) result.add(app.getString(id));
        return result;
    }

    @Test
    public void songAndFolderRowsOfferOnlyTheirActions() throws Exception {
        File root = new File(app.getCacheDir(), "media" + System.nanoTime());
        new File(root, "Music").mkdirs();
        new File(root, "Pictures").mkdirs();
        Files.write(new File(root, "Music/one.mp3").toPath(), new byte[200]);
        Files.write(new File(root, "Music/two.mp3").toPath(), new byte[200]);
        Files.copy(new File("src/test/resources/media/Pictures/Red square.png").toPath(), new File(root, "Pictures/red.png").toPath());
        MediaStoreStub.register(root);
        AndroidHost.startServices(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TreeView tree = activity.findViewById(R.id.source_tree);
        for (TreeViewItem item : tree.getRootItem().getChild(0).getChildren()) {
            if (item instanceof LocalDeviceTreeViewItem) tree.setSelectedItem(item);
        }
        String music = app.getString(R.string.music_node_name), songs = app.getString(R.string.songs_node_name);
        waitFor(() -> rows().contains(music));
        open(music, () -> rows().contains(songs));
        open(songs, () -> rows().contains("two"));
        open("one", () -> activity.getDataModel().getQueueSize() == 2); // plays, so songs can be queued

        assertEquals(strings(R.string.menu_play_now, R.string.menu_play_next, R.string.menu_add_to_queue,
                R.string.menu_add_to_playlist, R.string.delete), menu("two"));

        activity.onBackPressed();
        waitFor(() -> rows().contains(songs));
        activity.onBackPressed();
        waitFor(() -> rows().contains(music));
        open(app.getString(R.string.picture_gallery_node_name), () -> rows().size() == 1);
        assertEquals(strings(R.string.menu_play_next, R.string.menu_add_to_queue, R.string.menu_add_to_slideshow,
                R.string.menu_add_to_favorite_locations, R.string.menu_set_as_home), menu(rows().get(0)));
    }
}
