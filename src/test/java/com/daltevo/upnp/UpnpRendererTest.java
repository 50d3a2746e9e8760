/*
 * Plays a generated WAV from the app's local music tree on a UPnP renderer and checks the result
 * through the app's own UPnP clients. The test writes the file under a cache media root, launches
 * the main activity on that root, chooses the discovered renderer in the play bar's cast dialog
 * and taps down to the track. It then polls the renderer's transport until playback is under way,
 * stops it, and round-trips a volume through rendering control.
 */
package com.daltevo.upnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.LocalDeviceTreeViewItem;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.netplayer.MainScreen;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.UpnpAVTransportService;
import com.daltevo.twoplayerservice.UpnpRenderingControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device WAV played from MainActivity to the test renderer (gmediarender in its own network
 * namespace, started by .ci/upnp-hosts.sh), picked in the play bar's Play to list: the renderer
 * fetches it from the app's own media server and plays it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class UpnpRendererTest {
    private MainActivity activity;
    private MainScreen screen;

    @Test
    public void deviceWavPlaysOnTheRendererPickedInPlayTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getCacheDir(), "media");
        // 240000 one-byte samples: 8000 per second for 30 seconds, one channel of 8 bits.
        int n = 8000 * 30; // 30 s, 8 kHz, 8-bit mono
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte little-endian PCM header: the RIFF size is the file length less 8 (36 + n),
        // then a 16-byte fmt chunk of format 1 with one channel at 8000 Hz, a byte rate of 8000
        // and a block align of 1, then a data chunk of n bytes.
        wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        new File(root, "Music").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "Music/Long tone.wav"))) { out.write(wav.array()); }
        AndroidHost.answerSearches();
        activity = MainScreen.launch(root).get();
        screen = new MainScreen(activity);

        // Play to: the renderer, as found on the LAN
        screen.waitFor(() -> activity.getDataModel().getTargetDevices().size() == 1);
        ClientDeviceInfo renderer = activity.getDataModel().getTargetDevices().get(0);
        assertEquals("Loopback Test Renderer", renderer.getFriendlyName());
        activity.findViewById(R.id.play_bar_cast_button).findViewById(R.id.cast_button_image_button).performClick();
        // Runs the posted main-thread work so the Play to dialog is showing before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // This device > Music > Songs > Long tone
        screen.selectSource(LocalDeviceTreeViewItem.class);
        screen.tap(app.getString(R.string.music_node_name));
        screen.tap(app.getString(R.string.songs_node_name));
        screen.tap("Long tone");

        UpnpAVTransportService transport = new UpnpAVTransportService(app, renderer, false);
        transport.loadSCPD();
        screen.waitFor(() -> {
            try {
                // The wait ends only when instance 0 reports PLAYING and a position past zero, so
                // a renderer that takes the URI but never starts it keeps the test waiting.
                return "PLAYING".equals(transport.getTransportInfo(0).getCurrentTransportState())
                        && transport.getPositionInfo(0).getPosition() > 0;
            } catch (UpnpException e) {
                // The wait condition cannot throw a checked exception, so a UpnpException is
                // rethrown as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
        transport.stop(0);

        UpnpRenderingControlService rendering = new UpnpRenderingControlService(app, renderer, false);
        rendering.loadSCPD();
        rendering.setVolume(0, "Master", 37);
        assertEquals(37, rendering.getVolume(0, "Master"));
        // The bundled description is the rendering control one, with its volume actions.
        assertEquals(37, new UpnpRenderingControlService(app, renderer, true).getVolume(0, "Master"));
    }
}
