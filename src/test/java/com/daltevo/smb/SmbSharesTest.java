/*
 * Drives the app's main screen in Robolectric against a live SMB server, used as a user would use
 * it. Each test clears the stored passwords, reports the network as connected, launches
 * MainActivity over an empty cache folder, and then works through the Network shares tree with the
 * MainScreen helpers. The server is reached in one of three ways: by adding it through the options
 * menu, by signing in through SmbLoginActivity and handing its result back, or by storing the
 * credentials directly. Every check polls the shown texts or the player state rather than sleeping
 * for a fixed time.
 */
package com.daltevo.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.daltevo.netplayer.MainScreen.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaDataSource;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.netplayer.MainScreen;
import com.daltevo.playstore.ShadowBillingClientBuilder;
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
import java.util.Collections;
import java.util.UUID;

/**
 * The Network shares source of MainActivity, used as a user would, against the Samba of
 * .ci/samba.sh (NetBIOS name TPSMBTEST, share "media", user smbtest), which refuses anonymous users.
 */
@RunWith(SmbJobsTest.Runner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class SmbSharesTest {
    // Java escapes reduce this to two backslashes and the NetBIOS name, and the tests count rows
    // with exactly this text, so it must match how the tree labels the server.
    private static final String SERVER = "\\\\TPSMBTEST";
    private static final String USER = "smbtest", PASSWORD = "Smb-Test-Pw1";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stored passwords persist across tests, so clearing them keeps one test's sign-in from
        // letting another list the share without logging in.
        SmbPasswordRegistry.getInstance(app).clearPasswords();
        // Called before the launch, so the screen starts out with the provider already told that
        // the network is up.
        SmbProvider.onNetworkConnected();
        File media = new File(app.getCacheDir(), "media");
        media.mkdirs();
        // The launch helper gets the freshly created, empty media folder.
        controller = MainScreen.launch(media);
        activity = controller.get();
        screen = new MainScreen(activity);
    }

    @After
    public void tearDown() {
        // Drives the activity through pause, stop and destroy so that the next test launches a new
        // one.
        controller.pause().stop().destroy();
    }

    // The source is matched on its localized title among the tree's root children. Selecting it
    // and then idling lets the tree load its children, and a missing source throws instead of
    // silently doing nothing.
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
        // Calls the activity's own menu handler with the real toolbar item, so the same code a tap
        // would reach runs here.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_add_smb_server));
        idle();
        // The menu opened the add-server dialog, so it is the latest dialog shown. Its text field
        // takes the server, the positive button commits it, and idling lets the new entry be
        // stored before the tree is opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(server);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addedAndFoundServersAreListedAndTheAddedOneRemoved() throws Exception {
        // The server is added before the source opens, so the first load of the tree already
        // includes it.
        addServer(SERVER);
        openNetworkShares();
        // the added server and the one that NetBIOS finds; only the added one can be removed
        screen.waitFor(() -> Collections.frequency(screen.shownTexts(), SERVER) == 2);
        screen.menuAction(SERVER, R.string.menu_remove_smb_location);
        // After the removal the count drops from two rows to one, which leaves only the row that
        // discovery found.
        screen.waitFor(() -> Collections.frequency(screen.shownTexts(), SERVER) == 1);
    }

    @Test
    public void signInPanelOpensTheLoginAndTheRightPasswordListsTheShare() throws Exception {
        openNetworkShares();
        // setUp left no stored password, so the server's panel comes up with a sign-in button
        // instead of a share list, and waitFor polls until that button is shown.
        screen.tap(SERVER);
        View signIn = activity.findViewById(R.id.sign_in_button);
        screen.waitFor(signIn::isShown);
        signIn.performClick();
        // Robolectric records the started-for-result intent instead of launching the activity, so
        // the test builds SmbLoginActivity itself from that very intent.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (ActivityController<SmbLoginActivity> loginScreen = Robolectric.buildActivity(SmbLoginActivity.class, login).setup()) {
            SmbLoginActivity loginActivity = loginScreen.get();
            ((EditText) loginActivity.findViewById(R.id.user_id)).setText(USER);
            ((EditText) loginActivity.findViewById(R.id.password)).setText(PASSWORD);
            loginActivity.findViewById(R.id.ok_button).performClick();
            // OK finishes the login activity. Its result is then delivered to the main activity
            // with receiveResult, as Android would deliver it; without this step the main screen
            // never learns that the sign-in succeeded.
            screen.waitFor(loginActivity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
            shadowOf(activity).receiveResult(login, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
        }
        screen.waitFor(() -> screen.shownTexts().contains("media"));
    }

    @Test
    public void aFolderListsItsFilesAndAFilePlays() throws Exception {
        // Stores the credentials under the server's GUID directly, which skips the login screen
        // for this test.
        UUID guid = SmbProvider.getCurrentInstance(app).getServerGuid(new SmbPath("TPSMBTEST"));
        SmbPasswordRegistry.getInstance(app).addPassword(
                new SmbPasswordRegistry.PasswordEntry(guid, new SmbPath("TPSMBTEST"), USER, PASSWORD, "", true));
        // the audio player plays an SMB file from a MediaDataSource; Robolectric's player reads none
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(10000, 0));
        openNetworkShares();
        screen.tap(SERVER);
        // Each tap opens the next folder level. Waiting for the second track confirms that the
        // listing has finished before the first track is tapped.
        screen.tap("media");
        screen.tap("Music");
        screen.tap("Album");
        screen.waitFor(() -> screen.shownTexts().contains("02 Second Track.mp3"));
        screen.tap("01 First Track.mp3");
        // The player state stays null until playback has started, hence the null check before
        // isPlaying.
        screen.waitFor(() -> activity.getDataModel().getPlayerState() != null
                && activity.getDataModel().getPlayerState().isPlaying());
    }
}
