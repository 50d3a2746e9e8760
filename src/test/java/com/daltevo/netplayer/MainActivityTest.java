package com.daltevo.netplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.netcaster.R;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The browsing jobs, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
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
        assertTrue("timed out", condition.getAsBoolean());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.media_item_list_view);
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
}
