package com.daltevo.smoke;
import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void appName() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("com.daltevo.twoplayer", c.getPackageName());
        assertEquals("TwoPlayer", c.getString(com.daltevo.netcaster.R.string.app_name));
    }
}
