package com.daltevo.netplayer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.MyTrialLicenseChecker;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.playstore.StoreBillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The trial gate: usable within the trial; past it, purchase or leave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingClientBuilder.class)
public class TrialGateTest {
    /** A screen that runs the trial gate as the app's screens do. */
    public static class Host extends AppCompatActivity {
        MyTrialLicenseChecker gate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            gate = new MyTrialLicenseChecker(this);
        }

        @Override
        protected void onDestroy() {
            gate.close();
            super.onDestroy();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Host start(long installedHoursAgo) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - installedHoursAgo * 3600_000L;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void withinTrialTheScreenIsUsable() {
        Host host = start(1);
        assertNull(shownDialog());
        assertFalse(host.isFinishing());
    }

    @Test
    public void pastTrialThePurchaseDialogShowsAndCancelClosesTheScreen() {
        Host host = start(31);
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.trial_expired_prompt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aPaidPurchaseLiftsTheGate() {
        Host host = start(31);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StoreBillingClient.latest().completePurchase(Constants.TWOPLAYER_LICENSE_SKU);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog());
        assertFalse(host.isFinishing());
        // A later screen of the same run stays open too: the store keeps the purchase.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog());
    }
}
