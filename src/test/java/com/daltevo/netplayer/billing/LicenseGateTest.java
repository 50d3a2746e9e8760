package com.daltevo.netplayer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FlavorConfiguration;
import com.daltevo.netplayer.fragments.MyLicenseChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The paid flavours' licence check: the licence server refuses, so the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    /** A screen that runs the licence check as TestActivity does. */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            new MyLicenseChecker(this, activity -> { }).checkLicense();
        }
    }

    private static void setFlavor(FlavorConfiguration.BuildFlavor flavor) throws Exception {
        Field f = FlavorConfiguration.class.getDeclaredField("sFlavor");
        f.setAccessible(true);
        f.set(null, flavor);
    }

    @After
    public void forgetFlavor() throws Exception {
        setFlavor(null);
    }

    @Test
    public void refusalShowsThePurchaseDialogAndClosesTheScreen() throws Exception {
        // This build's package is the trial; the paid flavour's check runs as in that build.
        setFlavor(FlavorConfiguration.BuildFlavor.TwoPlayer);
        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(host.getString(R.string.purchase_license),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }
}
