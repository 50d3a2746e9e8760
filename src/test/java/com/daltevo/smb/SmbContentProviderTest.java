package com.daltevo.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AuthenticationRequiredException;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.EditText;

import com.daltevo.netcaster.R;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * SmbContentProvider as a document picker calls it, against the Samba of .ci/samba.sh (NetBIOS
 * name TPSMBTEST, share "media" of files whose byte i is i mod 251, user smbtest), which refuses
 * anonymous sign-in.
 */
@RunWith(SmbJobsTest.Runner.class)
public class SmbContentProviderTest {
    private Application app;
    private ContentResolver resolver;
    private String authority;

    @Before
    public void setUp() {
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        app = RuntimeEnvironment.getApplication();
        SmbPasswordRegistry.getInstance(app).clearPasswords();
        SmbProvider.onNetworkConnected();
        authority = SmbContentProvider.getAuthority(app);
        Robolectric.setupContentProvider(SmbContentProvider.class);
        resolver = app.getContentResolver();
    }

    /** Roots, then the server's shares: refused until signed in through the offered login screen. */
    @Test
    public void serverListsItsSharesAfterSignInThroughTheOfferedLoginScreen() throws Exception {
        String rootId;
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(authority), null, null, null)) {
            assertTrue(roots.moveToFirst());
            rootId = roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        String serverId = childId(rootId, "\\\\TPSMBTEST");
        AuthenticationRequiredException refused = null;
        try {
            children(serverId).close();
            fail("listed without signing in");
        } catch (AuthenticationRequiredException e) {
            refused = e;
        }

        SmbLoginActivity login = Robolectric.buildActivity(SmbLoginActivity.class,
                shadowOf(refused.getUserAction()).getSavedIntent()).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("smbtest");
        ((EditText) login.findViewById(R.id.password)).setText("wrong-password");
        login.findViewById(R.id.ok_button).performClick();
        View error = login.findViewById(R.id.error_indicator);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.password)).setText("Smb-Test-Pw1");
        login.findViewById(R.id.ok_button).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        childId(serverId, "media");
    }

    private Cursor children(String parentId) {
        return resolver.query(DocumentsContract.buildChildDocumentsUri(authority, parentId), null, null, null);
    }

    private String childId(String parentId, String displayName) {
        List<String> seen = new ArrayList<>();
        try (Cursor children = children(parentId)) {
            while (children.moveToNext()) {
                String name = children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME));
                if (displayName.equals(name)) return children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID));
                seen.add(name);
            }
            throw new AssertionError(displayName + " not among " + seen + " " + children.getExtras());
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
