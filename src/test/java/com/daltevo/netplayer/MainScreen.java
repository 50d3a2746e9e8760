/*
 * Drives MainActivity inside Robolectric as a test user would. launch registers a media folder
 * with the stub media store, starts the host services, builds the activity and drains the main
 * looper. rows() lays the media list out at a fixed size so that its children exist, and keeps
 * only views that carry a title text. shownTexts, row, clickRow, tap and menuAction all build on
 * rows(). Each tap is followed by idle() so queued main-thread work has run before the next read.
 * Popup menus are reached through the platform's list of window root views, taking the one added
 * last.
 */
package com.daltevo.netplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.host.AndroidHost;
import com.daltevo.netcaster.R;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: reads and taps MainActivity's media list and a row's "more" menu, as a user would. */
public class MainScreen {
    /**
     * The activity whose views every lookup searches; set once in the constructor.
     */
    private final MainActivity activity;

    public MainScreen(MainActivity activity) {
        this.activity = activity;
    }

    /** Puts the media folder in the media store, starts the app's services and launches MainActivity. */
    public static ActivityController<MainActivity> launch(File media) {
        MediaStoreStub.register(media);
        AndroidHost.startServices(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that setup posted to the main thread, so the caller sees the screen as it
        // stands after start.
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the main-looper tasks that are already due; delayed tasks wait until the clock
        // moves, which waitFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background loads finish and their results reach the screen. */
    public void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 300 times. Each pass advances the looper clock by 50 ms and sleeps 20 ms of
        // real time so background threads can post their results. The wait gives up after about 15
        // s of looper time and 6 s of real time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checks once more after the loop so that a condition met on the last pass still passes;
        // on failure the message lists the titles shown at that moment.
        assertTrue("timed out, showing " + shownTexts(), condition.getAsBoolean());
    }

    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.media_item_list_view);
        // An absent or hidden list yields an empty list rather than an error, so callers see "not
        // shown" instead of a crash.
        if (list == null || !list.isShown()) return rows;
        // In a test the RecyclerView has no size and creates no children until it is measured and
        // laid out. A 1080 by 4000 pixel box gives it room, and only the rows that fit that height
        // become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children with neither title view are left out, so every returned row has a non-null
            // title.
            if (title(list.getChildAt(i)) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String title(View row) {
        TextView text = row.findViewById(R.id.item_text);
        // Falls back to the caption view for rows without item_text; a null result marks a view
        // that is not a titled row.
        if (text == null) text = row.findViewById(R.id.item_caption_view);
        return text == null ? null : text.getText().toString();
    }

    public List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) texts.add(title(row));
        return texts;
    }

    public View row(String title) {
        // Returns the first row whose title is exactly equal, so a later row with the same title
        // is never returned here.
        for (View row : rows()) if (title.equals(title(row))) return row;
        throw new AssertionError(title + " not shown in " + shownTexts());
    }

    public void clickRow(String title) {
        row(title).performClick();
        idle();
    }

    /** Taps the row of that title once it is shown. */
    public void tap(String title) throws Exception {
        // The list fills asynchronously, so the title must be shown before the row can be found
        // and clicked.
        waitFor(() -> shownTexts().contains(title));
        clickRow(title);
    }

    /** Selects the source of that type, among the devices of the source tree. */
    public void selectSource(Class<?> type) {
        TreeView tree = activity.findViewById(R.id.source_tree);
        // Searches only the children of the root's first child, and selects the first item that is
        // an instance of the class, so a subclass also matches.
        for (TreeViewItem item : tree.getRootItem().getChild(0).getChildren()) {
            if (type.isInstance(item)) {
                tree.setSelectedItem(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the row's "more" button and returns the popup's list of actions. */
    @SuppressWarnings("unchecked")
    public static ListView menu(View row) throws Exception {
        row.findViewById(R.id.item_more_button).performClick();
        idle();
        // The popup is its own window and cannot be reached from the activity's view tree. The
        // internal WindowManagerGlobal list of root views is therefore read through reflection,
        // and its last entry is the most recently added window, the popup opened by the click
        // above.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        return findList(windows.get(windows.size() - 1));
    }

    public static List<String> entries(ListView menu) {
        List<String> entries = new ArrayList<>();
        // Each entry is the string form of the adapter item, which is what menuAction compares
        // with the action's string resource text.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(String.valueOf(menu.getAdapter().getItem(i)));
        return entries;
    }

    /** Picks an action from the "more" menu of the first row of that title that offers it. */
    public void menuAction(String rowTitle, int action) throws Exception {
        // action is a string resource id, and its text is what the menu entry shows.
        String title = activity.getString(action);
        for (View row : rows()) {
            if (!rowTitle.equals(title(row))) continue;
            // Opens the menu of each row with that title in turn, and moves on to the next such
            // row when this menu lacks the action.
            ListView menu = menu(row);
            int i = entries(menu).indexOf(title);
            if (i >= 0) {
                // Clicks entry i with no view, passing the position as the id as well.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu of " + rowTitle);
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree holds
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
