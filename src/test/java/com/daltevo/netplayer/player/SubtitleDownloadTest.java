package com.daltevo.netplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.DownloadSubtitleActivity;
import com.daltevo.opensubs.standin.SubtitleServiceStandIn;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Subtitle search, download and sign-in against the loopback stand-in of the subtitle service. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleDownloadTest {
    /**
     * Shared by both tests; its URL is published as a system property for the subtitle client.
     */
    private static SubtitleServiceStandIn service;

    @BeforeClass
    public static void startService() throws Exception {
        // One file matches the searched title and one does not, so a search by title should return
        // exactly one result.
        File folder = Files.createTempDirectory("subs").toFile();
        File eng = new File(folder, "eng");
        eng.mkdirs();
        Files.write(new File(eng, "Big Buck Bunny.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:03,500\nHello bunny\n\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(eng, "Other Film.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:02,000\nOther\n\n".getBytes(StandardCharsets.UTF_8));
        service = new SubtitleServiceStandIn(folder);
        service.addAccount("alice", "secret");
        service.start();
        // The subtitle client reads the endpoint once, when the class loads.
        System.setProperty("com.daltevo.opensubs.url", service.getUrl());
    }

    private static ActivityController<DownloadSubtitleActivity> open() {
        TrackMetadata track = new TrackMetadata();
        track.setTitle("Big Buck Bunny");
        track.setUpnpClass("object.item.videoItem.movie");
        track.setDeviceID("$localDevice$");
        track.setNodeID("v1");
        PlayerMetadata metadata = new PlayerMetadata();
        metadata.setMetadata(RuntimeEnvironment.getApplication(), track);
        // The metadata travels as an extra under the key the screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadSubtitleActivity.class)
                .putExtra("com.daltevo.netplayer.search", metadata);
        return Robolectric.buildActivity(DownloadSubtitleActivity.class, intent).setup();
    }

    /**
     * Polls up to 500 times with real 10 ms sleeps, running the main looper's due tasks each time
     * without moving its clock, then idles once more before asserting.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment subtitlesFragment(Activity activity) {
        return ((DownloadSubtitleActivity) activity).getSupportFragmentManager().findFragmentById(R.id.subtitles_fragment);
    }

    /**
     * Returns null while the dialog fragment is absent, so callers can wait for it to appear or be
     * replaced.
     */
    private static AlertDialog loginDialog(Activity activity) {
        DialogFragment dlg = (DialogFragment) subtitlesFragment(activity).getChildFragmentManager()
                .findFragmentByTag("SubtitleLoginDlg");
        return dlg == null ? null : (AlertDialog) dlg.getDialog();
    }

    /**
     * Fills both fields and presses the positive button; the sign-in result arrives later, so
     * callers have to wait for it.
     */
    private static void logIn(Activity activity, String user, String password) {
        AlertDialog dialog = loginDialog(activity);
        ((TextView) dialog.findViewById(R.id.user_id)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchesByTitleAndDownloadsTheChosenSubtitle() throws Exception {
        Activity activity = open().get();
        logIn(activity, "alice", "secret");

        RecyclerView results = subtitlesFragment(activity).getView().findViewById(R.id.result_frame);
        // Waits until the search fills the list; exactly one result means the other file was left
        // out.
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());

        // Creating and binding row 0 by hand gives a view to read and click without depending on
        // layout.
        RecyclerView.ViewHolder row = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(row, 0);
        assertEquals("Big Buck Bunny.srt", ((TextView) row.itemView.findViewById(R.id.text)).getText().toString());
        row.itemView.performClick();

        // Clicking the row downloads the file, and the activity finishes with its result.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("en", result.getStringExtra(DownloadSubtitleActivity.LANGUAGE_CODE_RESULT));
        // The result names a file converted to WebVTT, where the SubRip comma before milliseconds
        // becomes a period: 00:00:01,000 turns into 00:00:01.000.
        String vtt = new String(Files.readAllBytes(new File(result.getStringExtra(DownloadSubtitleActivity.FILENAME_RESULT)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains("00:00:01.000 --> 00:00:03.500") && vtt.contains("Hello bunny"));
    }

    @Test
    public void wrongPasswordPromptsAgainWithTheError() throws Exception {
        Activity activity = open().get();
        AlertDialog first = loginDialog(activity);
        logIn(activity, "alice", "wrong");

        // A dialog instance different from the first shows that the prompt was raised again.
        waitFor(() -> loginDialog(activity) != null && loginDialog(activity) != first);
        TextInputLayout passwordLayout = loginDialog(activity).findViewById(R.id.password_layout);
        assertEquals(activity.getString(R.string.subtitles_unauthorized), String.valueOf(passwordLayout.getError()));
        assertTrue(!activity.isFinishing());
    }
}
