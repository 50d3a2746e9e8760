/*
 * Checks that a paid build flavour, whose licence check is refused, shows the purchase-licence
 * dialog at start, and that declining it finishes MainActivity. The flavour is forced by writing
 * FlavorConfiguration's private static sFlavor through reflection. An @After step sets the flavour
 * back to null and clears MainActivity's static enableDownloadSubtitlesDataModel, so later tests
 * in the same process start without them.
 */
package com.daltevo.netplayer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FlavorConfiguration;
import com.daltevo.netplayer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The paid flavours' licence check: the licence server refuses, so the screen closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class)
public class LicenseGateTest {
    private static void setFlavor(FlavorConfiguration.BuildFlavor flavor) throws Exception {
        Field f = FlavorConfiguration.class.getDeclaredField("sFlavor");
        f.setAccessible(true);
        // The field is static, so null is passed as the receiver.
        f.set(null, flavor);
    }

    @After
    public void forgetFlavor() throws Exception {
        setFlavor(null);
        // Static state outlives the activity, so it is reset explicitly after each test.
        MainActivity.enableDownloadSubtitlesDataModel = false;
    }

    @Test
    public void refusalShowsThePurchaseDialogAndClosesTheScreen() throws Exception {
        // This build's package is the trial; the paid flavour's start runs as in that build.
        setFlavor(FlavorConfiguration.BuildFlavor.TwoPlayer);
        AndroidHost.startServices(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = null;
        // Polls up to 100 times, each time sleeping 50 ms of real time and draining the main
        // looper, so a dialog posted from another thread is picked up within about 5 s.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(main.getString(R.string.purchase_license),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The click handler's work is posted, so the looper is drained before isFinishing is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
