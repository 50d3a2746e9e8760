/*
 * Checks that changing the slideshow delay on the general settings screen updates the preference's
 * summary, the delay read back through NetPlayerPreferences, and the text stored in the service's
 * default preferences. The hub service is created and bound first, so a bind made while the screen
 * runs reaches this instance.
 */
package com.daltevo.netplayer.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.netplayer.NetPlayerPreferencesActivity;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.ServiceUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A setting changed on its screen reaches the service, which keeps it for its players. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void slideshowDelayChangedInSettingsIsReadBackByTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // the screens' defaults are in place before anything is changed
        assertEquals(30000L, new NetPlayerPreferences(app).getSlideshowDelay());

        // The class comes from getServiceClass, so the bind mapping matches the class the app asks
        // for.
        Intent serviceIntent = new Intent(app, NetCasterService.getServiceClass());
        NetCasterService service = Robolectric.buildService(NetCasterService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, NetCasterService.getServiceClass()), service.onBind(serviceIntent));

        // The extra names the fragment to show, which opens the general options directly.
        Intent intent = new Intent(app, NetPlayerPreferencesActivity.class)
                .putExtra(NetPlayerPreferencesActivity.EXTRA_SHOW_FRAGMENT,
                        NetPlayerPreferencesActivity.GeneralOptionsFragment.class.getName());
        NetPlayerPreferencesActivity activity = Robolectric.buildActivity(NetPlayerPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        ListPreference delay = screen.findPreference("imagePlayerDelay");

        // The value is stored as text in seconds: 10 reads back as a delay of 10000 ms, just as
        // the default reads as 30000.
        delay.setValue("10");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10 seconds", delay.getSummary().toString());
        assertEquals(10000L, new NetPlayerPreferences(app).getSlideshowDelay());
        // The same key holds the raw text in the service's preferences, so the service reads what
        // the screen wrote.
        assertEquals("10", ServiceUtility.getDefaultServicePreferences(app).getString("imagePlayerDelay", null));
    }
}
