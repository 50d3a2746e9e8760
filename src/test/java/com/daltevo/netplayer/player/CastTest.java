package com.daltevo.netplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.netplayer.fragments.CastControlDialogFragment;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.upnp.ChromecastContentServer;
import com.daltevo.upnp.UpnpBroadcastServer;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

/** Cast with no Cast device: the cast button's answers, and the content server a receiver would fetch from. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class CastTest {
    static {
        // Discovery traffic stays on this machine.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the given bytes to Music/tune.mp3 under the media root, creating the folders first,
     * then registers the root. The track's content is whatever bytes are passed.
     */
    private File media(byte[] data) throws Exception {
        File root = new File(app.getCacheDir(), "media");
        File f = new File(root, "Music/tune.mp3");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        MediaStoreStub.register(root);
        return root;
    }

    private static String dialogMessage() {
        // Reads the message through the dialog's shadow, then dismisses the dialog so no dialog is
        // left open before the next tap.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    @Test
    public void castButtonWithNoRouteAsksForANetworkThenFindsNoDevice() throws Exception {
        media(new byte[16]);
        AndroidHost.startServices(app);
        // the phone leaves its Wi-Fi: only mobile data is connected
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked available but DISCONNECTED.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            // the play bar's cast button, with no Cast or UPnP output device found
            View cast = controller.get().findViewById(R.id.play_bar_cast_button)
                    .findViewById(R.id.cast_button_image_button);

            cast.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The same button gives the no-network message now and the no-devices message after
            // Wi-Fi is set CONNECTED, so it reads the network state on each tap.
            assertEquals(app.getString(R.string.no_network_connection_error), dialogMessage());

            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            cast.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_devices_message), dialogMessage());
        }
    }

    /** The cast dialog closes on return when the output went back to this device while it was in the background. */
    @Test
    public void castDialogClosesOnReturnWhenTheOutputWentLocalMeanwhile() throws Exception {
        media(new byte[16]);
        AndroidHost.startServices(app);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            DataModelFragment model = DataModelFragment.getInstance(app);
            // the output device as the player service reports it
            java.lang.reflect.Method changed = DataModelFragment.class.getDeclaredMethod("onOutputDeviceChanged", String.class);
            changed.setAccessible(true);
            changed.invoke(model, "cast:tv");
            new CastControlDialogFragment().show(controller.get().getSupportFragmentManager(), "CastingDlg");
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("CastingDlg"));
            // Stopping before the switch to "$localDevice$" makes the change arrive while the
            // activity is in the background. The dialog is expected gone only after start, resume
            // and a drained looper.
            controller.pause().stop();
            changed.invoke(model, "$localDevice$");
            controller.start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("CastingDlg"));
        }
    }

    /** The app's web server, started as NetCasterService starts it, serves a local track at the URL handed to a receiver. */
    @Test
    public void contentServerServesALocalTrackWholeAndByRange() throws Exception {
        byte[] data = new byte[5000];
        // Each byte is i × 7 cut to a byte, so neighbouring bytes differ and a range served from
        // the wrong offset fails the comparison. For example, byte 1000 is 7000 mod 256 = 88.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        media(data);
        String local = LocalMediaItemProvider.LOCAL_DEVICE_ID;
        IMediaItemProvider provider = MediaProvider.getMediaProvider(app, local, null);
        // Lists the tracks node from index 0; the one file written above is expected as item 0.
        MediaItemList tracks = provider.getMediaItemList(app, local, LocalMediaItemProvider.TracksNodeID, 0);
        TrackMetadata metadata = provider.getTrackMetadata(app, tracks.get(0).getNodeID());

        // The server is given a Service, so Robolectric builds and creates the bare service
        // declared below.
        UpnpBroadcastServer server = new UpnpBroadcastServer(
                Robolectric.buildService(UpnpHostedServerHost.class).create().get());
        try {
            String[] address = new String[1];
            // The listener stores into a one-element array because a lambda can only capture
            // effectively final locals. The assert right after onNetworkChanged expects the
            // address to be set during that call.
            server.setOnWebServerAddressChanged(a -> address[0] = a);
            // Reports a single network named loopback, index 0, with the one address 127.0.0.1.
            server.onNetworkChanged("loopback", 0, new InetAddress[] { InetAddress.getByName("127.0.0.1") });
            assertNotNull("web server did not start", address[0]);
            // as MediaRouterPlayer builds the media URL for a local (non-UPnP) item
            URL url = new URL(ChromecastContentServer.makeProxyUrl(app, address[0], metadata, true).toString());

            HttpURLConnection whole = (HttpURLConnection) url.openConnection();
            // Without a Range header the whole 5000 bytes come back with status 200.
            assertEquals(200, whole.getResponseCode());
            try (InputStream in = whole.getInputStream()) { assertArrayEquals(data, in.readAllBytes()); }

            HttpURLConnection part = (HttpURLConnection) url.openConnection();
            // An HTTP byte range includes both ends, so 1000-1999 is 1000 bytes. That matches
            // copyOfRange(1000, 2000), whose end is exclusive, and Content-Range carries the total
            // length 5000.
            part.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 1000-1999/5000", part.getHeaderField("Content-Range"));
            try (InputStream in = part.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), in.readAllBytes());
            }
        } finally {
            // Disposed in finally, so a failed assertion does not leave the server running.
            server.dispose();
        }
    }

    /** A plain service to build the server in, as NetCasterService builds it in itself. */
    public static class UpnpHostedServerHost extends android.app.Service {
        /**
         * Nothing binds to this service; it only serves as the server's Context, so onBind returns
         * null.
         */
        @Override public android.os.IBinder onBind(android.content.Intent intent) { return null; }
    }
}
