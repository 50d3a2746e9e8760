package com.daltevo.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaDataSource;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The Network shares source of MainActivity, used as a user would, against the Samba of
 * .ci/samba.sh (NetBIOS name TPSMBTEST, share "media", user smbtest), which refuses anonymous users.
 */
@RunWith(SmbJobsTest.Runner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class SmbSharesTest {
    private static final String SERVER = "\\\\TPSMBTEST";
    private static final String USER = "smbtest", PASSWORD = "Smb-Test-Pw1";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SmbPasswordRegistry.getInstance(app).clearPasswords();
        SmbProvider.onNetworkConnected();
        File media = new File(app.getCacheDir(), "media");
        media.mkdirs();
        MediaStoreStub.register(media);
        AndroidHost.startServices(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out, showing " + shownTexts(), condition.getAsBoolean());
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.media_item_list_view);
        if (list == null || !list.isShown()) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private View row(String title) {
        shownTexts();
        RecyclerView list = activity.findViewById(R.id.media_item_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_text);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown in " + shownTexts());
    }

    private void open(String title) throws Exception {
        waitFor(() -> shownTexts().contains(title));
        row(title).performClick();
        idle();
    }

    private void openNetworkShares() {
        TreeView tree = activity.findViewById(R.id.source_tree);
        for (TreeViewItem item : tree.getRootItem().getChildren()) {
            if (app.getString(R.string.smb_root_node_title).equals(item.getText())) {
                tree.setSelectedItem(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no Network shares source");
    }

    /** Options > Add SMB server, as a user would. */
    private void addServer(String server) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_add_smb_server));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(server);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an action from the "more" menu of the first row of that title that offers it. */
    @SuppressWarnings("unchecked")
    private void menuAction(String rowTitle, int action) throws Exception {
        shownTexts();
        RecyclerView list = activity.findViewById(R.id.media_item_list_view);
        String title = app.getString(action);
        for (int r = 0; r < list.getChildCount(); r++) {
            TextView text = list.getChildAt(r).findViewById(R.id.item_text);
            if (text == null || !rowTitle.equals(text.getText().toString())) continue;
            list.getChildAt(r).findViewById(R.id.item_more_button).performClick();
            idle();
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> windows = (List<View>) views.get(global);
            ListView menu = findList(windows.get(windows.size() - 1));
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                    menu.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(title + " not in the menu of " + rowTitle);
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

    @Test
    public void addedAndFoundServersAreListedAndTheAddedOneRemoved() throws Exception {
        addServer(SERVER);
        openNetworkShares();
        // the added server and the one that NetBIOS finds; only the added one can be removed
        waitFor(() -> Collections.frequency(shownTexts(), SERVER) == 2);
        menuAction(SERVER, R.string.menu_remove_smb_location);
        waitFor(() -> Collections.frequency(shownTexts(), SERVER) == 1);
    }

    @Test
    public void signInPanelAsksAgainOnAWrongPasswordAndTheRightOneListsTheShare() throws Exception {
        openNetworkShares();
        open(SERVER);
        View signIn = activity.findViewById(R.id.sign_in_button);
        waitFor(signIn::isShown);
        signIn.performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (ActivityController<SmbLoginActivity> screen = Robolectric.buildActivity(SmbLoginActivity.class, login).setup()) {
            SmbLoginActivity loginActivity = screen.get();
            ((EditText) loginActivity.findViewById(R.id.user_id)).setText(USER);
            ((EditText) loginActivity.findViewById(R.id.password)).setText("wrong-password");
            loginActivity.findViewById(R.id.ok_button).performClick();
            View error = loginActivity.findViewById(R.id.error_indicator);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertFalse(loginActivity.isFinishing());

            ((EditText) loginActivity.findViewById(R.id.password)).setText(PASSWORD);
            loginActivity.findViewById(R.id.ok_button).performClick();
            waitFor(loginActivity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
            shadowOf(activity).receiveResult(login, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
        }
        waitFor(() -> shownTexts().contains("media"));
    }

    @Test
    public void aFolderListsItsFilesAndAFilePlays() throws Exception {
        UUID guid = SmbProvider.getCurrentInstance(app).getServerGuid(new SmbPath("TPSMBTEST"));
        SmbPasswordRegistry.getInstance(app).addPassword(
                new SmbPasswordRegistry.PasswordEntry(guid, new SmbPath("TPSMBTEST"), USER, PASSWORD, "", true));
        // the audio player plays an SMB file from a MediaDataSource; Robolectric's player reads none
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(10000, 0));
        openNetworkShares();
        open(SERVER);
        open("media");
        open("Music");
        open("Album");
        waitFor(() -> shownTexts().contains("02 Second Track.mp3"));
        open("01 First Track.mp3");
        waitFor(() -> activity.getDataModel().getPlayerState() != null
                && activity.getDataModel().getPlayerState().isPlaying());
    }
}
