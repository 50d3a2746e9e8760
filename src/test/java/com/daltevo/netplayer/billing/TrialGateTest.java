/*
 * Tests the trial gate that MainActivity applies at launch, setting the package's first install
 * time before each start. Before each test the BillingClientLifecycle singleton is cleared through
 * reflection and the host services are started again, so every test begins as a fresh process
 * would. ShadowBillingClientBuilder supplies the store client, and StoreBillingClient.latest()
 * lets a test complete a purchase. The cases are an install 1 hour old, which shows no dialog; one
 * 31 hours old, whose trial-expired prompt finishes the activity on cancel; and a completed
 * licence purchase, which lifts the gate for this start and the next.
 */
package com.daltevo.netplayer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.host.AndroidHost;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.playstore.StoreBillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The trial gate from the program's start: usable within the trial; past it, purchase or leave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class })
public class TrialGateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Without this reset, a singleton created by an earlier test in the same JVM would carry
        // its state into this one.
        instance.set(null, null);
        AndroidHost.startServices(app);
    }

    private ActivityController<MainActivity> start(long installedHoursAgo) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - installedHoursAgo * 3600_000L;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays recorded after it closes, so isShowing separates an open dialog
        // from a dismissed one, and null means none is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void withinTrialTheScreenIsUsable() {
        MainActivity main = start(1).get();
        assertNull(shownDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pastTrialThePurchaseDialogShowsAndCancelClosesTheScreen() {
        MainActivity main = start(31).get();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.trial_expired_prompt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPaidPurchaseLiftsTheGate() {
        ActivityController<MainActivity> main = start(31);
        // The positive button starts the purchase flow on the store client, and completePurchase
        // then reports the licence SKU as bought.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StoreBillingClient.latest().completePurchase(Constants.TWOPLAYER_LICENSE_SKU);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog());
        assertFalse(main.get().isFinishing());
        // The next start of the program stays open too: the store keeps the purchase.
        main.pause().stop().destroy();
        // The install time is again 31 hours, so only the kept purchase can explain an open
        // screen.
        MainActivity again = start(31).get();
        assertNull(shownDialog());
        assertFalse(again.isFinishing());
    }
}
