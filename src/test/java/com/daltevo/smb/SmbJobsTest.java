/*
 * Exercises the SMB layer against a running Samba server: NetBIOS name lookup and browsing,
 * password checks and the saved-password registry, share and folder listing, reads and seeks, the
 * player's data source, the login activity, server discovery and the documents provider. setUp
 * points NetBIOS broadcasts at the test subnet, clears saved passwords, signals a network
 * connection and takes the current provider. Tests that need access call savePassword first, and
 * expected() rebuilds the file bytes a test should read at any offset.
 */
package com.daltevo.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;

import com.daltevo.exoplayer.SmbDataSourceFactory;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.SmbDeviceInfo;
import com.daltevo.twoplayerservice.SmbDiscoveryService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The SMB jobs against the Samba of .ci/samba.sh (NetBIOS name TPSMBTEST on 10.213.77.1, share
 * "media" of files whose byte i is i mod 251, user smbtest). NetBIOS broadcasts go to that local
 * subnet's broadcast address.
 */
@RunWith(SmbJobsTest.Runner.class)
public class SmbJobsTest {
    /**
     * Robolectric 4.18.1 cannot instrument android.app.AuthenticationRequiredException of
     * android-all 15 (ASM fails computing its frames; Robolectric already leaves the sibling
     * RecoverableSecurityException alone), and SmbContentProvider refers to it.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps everything the parent runner configures and only excludes that one exception
            // class from instrumentation.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass("android.app.AuthenticationRequiredException").build();
        }
    }

    private static final String SERVER = "TPSMBTEST", ADDRESS = "10.213.77.1";
    private static final String USER = "smbtest", PASSWORD = "Smb-Test-Pw1";
    /**
     * A backslash-separated path inside the share; the reader and data-source tests read this
     * 200000-byte file.
     */
    private static final String TRACK = "Music\\Album\\01 First Track.mp3";
    /**
     * The server and share that most tests list or open under.
     */
    private static final SmbPath SHARE = new SmbPath(SERVER, "media");

    private Application app;
    private SmbProvider provider;

    @Before
    public void setUp() {
        // Set before the provider is taken, so name lookups broadcast to the test subnet.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        app = RuntimeEnvironment.getApplication();
        // With no saved passwords, the sign-in tests first meet the server's refusal.
        SmbPasswordRegistry.getInstance(app).clearPasswords();
        SmbProvider.onNetworkConnected();
        provider = SmbProvider.getCurrentInstance(app);
    }

    /**
     * Stores the credentials under the server GUID read through SHARE and under the server path
     * without a share.
     */
    private void savePassword() throws Exception {
        UUID guid = provider.getServerGuid(SHARE);
        SmbPasswordRegistry.getInstance(app).addPassword(
                new SmbPasswordRegistry.PasswordEntry(guid, new SmbPath(SERVER), USER, PASSWORD, "", true));
    }

    /**
     * Rebuilds the bytes the share's files hold from offset from: for 150001 the first byte is
     * 150001 - 597 * 251 = 154.
     */
    private static byte[] expected(int from, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; ++i) result[i] = (byte) ((from + i) % 251);
        return result;
    }

    /**
     * Polls value up to 300 times, 50 ms apart, running due main-looper work before each call; a
     * non-null result ends the wait, so boolean checks return true or null.
     */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 300; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static List<String> names(List<SmbFileInfo> files) {
        List<String> result = new ArrayList<>();
        for (SmbFileInfo file : files) result.add(file.getName());
        return result;
    }

    @Test
    public void serverNameResolvesAndIsFoundByBrowsingButUnknownNamesAreNot() throws Exception {
        // Upper- and lower-case forms of the name resolve to the same address.
        assertEquals(ADDRESS, provider.getInetAddress(SERVER).getHostAddress());
        assertEquals(ADDRESS, provider.getInetAddress(SERVER.toLowerCase()).getHostAddress());
        assertTrue(names(provider.listServers()).contains(SERVER));
        // An unknown name must raise SmbHostNotFoundException instead of returning an address.
        try {
            provider.getInetAddress("NOSUCHSERVER");
            fail();
        } catch (SmbHostNotFoundException expected) {
        }
    }

    @Test
    public void signInPromptStaysOnWrongPasswordAndSavesTheRightOne() throws Exception {
        UUID guid = provider.getServerGuid(SHARE);
        // The saved intent inside the pending intent is what the system would start, so the
        // activity is built from it.
        Intent intent = shadowOf(SmbLoginActivity.getPendingIntent(app, guid, SHARE, null)).getSavedIntent();
        ActivityController<SmbLoginActivity> controller = Robolectric.buildActivity(SmbLoginActivity.class, intent).setup();
        SmbLoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.user_id)).setText(USER);

        ((EditText) activity.findViewById(R.id.password)).setText("wrong-password");
        activity.findViewById(R.id.ok_button).performClick();
        View error = activity.findViewById(R.id.error_indicator);
        // The error indicator appears once the server refuses the password, and the activity stays
        // open for another try.
        waitFor(() -> error.getVisibility() == View.VISIBLE ? true : null);
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
        activity.findViewById(R.id.ok_button).performClick();
        waitFor(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Passwords were cleared in setUp, so listing the share now works only because the sign-in
        // saved the right password.
        assertTrue(names(provider.list(SHARE)).contains("Music"));
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneVerified() throws Exception {
        try {
            // A wrong password throws AuthenticationRequiredException; the right one returns the
            // server GUID, the same value getServerGuid reports.
            provider.verifyPassword(new AuthenticationContext(USER, "nope".toCharArray(), ""), SHARE);
            fail();
        } catch (AuthenticationRequiredException expected) {
        }
        assertEquals(provider.getServerGuid(SHARE),
                provider.verifyPassword(new AuthenticationContext(USER, PASSWORD.toCharArray(), ""), SHARE));
    }

    @Test
    public void sharesAndFoldersAreListedAndFileBytesRead() throws Exception {
        savePassword();
        // Listing the bare server path yields its shares.
        assertTrue(names(provider.list(new SmbPath(SERVER))).contains("media"));
        List<String> top = names(provider.list(SHARE));
        assertTrue(top.toString(), top.containsAll(java.util.Arrays.asList("Music", "Video", "Pictures", "readme.txt")));
        List<String> album = names(provider.list(new SmbPath(SHARE, "Music\\Album")));
        // Sorted because the listing order is not relied on.
        java.util.Collections.sort(album);
        assertEquals(java.util.Arrays.asList("01 First Track.mp3", "02 Second Track.mp3"), album);

        SmbByteStreamReader reader = provider.open(new SmbPath(SHARE, TRACK), null);
        try {
            // The file holds 200000 bytes; reading 10000-byte chunks until read returns 0 or less
            // must rebuild the whole pattern.
            assertEquals(200000, reader.size());
            assertEquals("audio/mpeg", reader.getMimeType());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            int n;
            while ((n = reader.read(buffer, 0, buffer.length)) > 0) all.write(buffer, 0, n);
            assertArrayEquals(expected(0, 200000), all.toByteArray());
            // Seeking back to 150001 after reading to the end checks a reposition in the middle of
            // the file.
            reader.seek(150001);
            byte[] tail = new byte[100];
            assertEquals(100, reader.read(tail, 0, 100));
            assertArrayEquals(expected(150001, 100), tail);
        } finally {
            reader.close();
        }
    }

    @Test
    public void playerDataSourceOpenedPastTheStartGivesOnlyTheAskedBytes() throws Exception {
        savePassword();
        Uri track = new SmbPath(SHARE, TRACK).toUri();
        DataSource source = new SmbDataSourceFactory(app).createDataSource();
        // Opening at 150000 with no length reports the remaining 200000 - 150000 = 50000 bytes.
        assertEquals(50000, source.open(new DataSpec.Builder().setUri(track).setPosition(150000).build()));
        source.close();
        // With a length of 4, open reports 4 and the first read returns just those bytes although
        // the buffer holds 16; the next read reports end of input.
        assertEquals(4, source.open(new DataSpec.Builder().setUri(track).setPosition(150001).setLength(4).build()));
        byte[] buffer = new byte[16];
        assertEquals(4, source.read(buffer, 0, 16));
        assertArrayEquals(expected(150001, 4), java.util.Arrays.copyOf(buffer, 4));
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 16));
        source.close();
    }

    @Test
    public void typingOverASavedPasswordReplacesIt() throws Exception {
        savePassword();
        UUID guid = provider.getServerGuid(SHARE);
        Intent intent = shadowOf(SmbLoginActivity.getPendingIntent(app, guid, new SmbPath(SERVER), null)).getSavedIntent();
        // try-with-resources needs the controller to be AutoCloseable, and closing it ends the
        // activity when the block exits.
        try (ActivityController<SmbLoginActivity> controller = Robolectric.buildActivity(SmbLoginActivity.class, intent).setup()) {
            EditText password = controller.get().findViewById(R.id.password);
            // Replacing the whole text must leave only the typed character, with nothing of the
            // saved password left in the field.
            password.getText().replace(0, password.length(), "x");
            assertEquals("x", password.getText().toString());
        }
    }

    @Test
    public void addedServerIsPolledAndReported() throws Exception {
        // The GUID is read from the server first and passed as the id of the static entry.
        UUID guid = provider.getServerGuid(SHARE);
        SmbDiscoveryService service = new SmbDiscoveryService(app);
        List<SmbDeviceInfo> devices = new ArrayList<>();
        service.addObserver(new SmbDiscoveryService.Observer() {
            public void onDeviceAdded(SmbDeviceInfo deviceInfo) { devices.add(deviceInfo); }
            public void onDeviceRemoved(String guid) { }
            public void onDevicesChanged() { }
        });
        service.startDiscovery();
        // Adds the server by address with a double-backslash prefix; the observer later reports it
        // as a static entry.
        service.addSmbServer("\\\\" + ADDRESS, guid.toString());
        // Waits for the first static device among those reported, skipping any found by discovery.
        SmbDeviceInfo added = waitFor(() -> {
            for (SmbDeviceInfo device : devices) if (device.isStaticEntry()) return device;
            return null;
        });
        assertEquals("\\\\" + ADDRESS, added.getSmbPath().toString());
        // Ends discovery.
        service.onDestroy();
    }

    @Test
    public void filePickerSignsInThroughTheOfferedLoginThenListsAndOpens() throws Exception {
        String authority = SmbContentProvider.getAuthority(app);
        // Installs the provider so the resolver can reach it by its authority.
        Robolectric.setupContentProvider(SmbContentProvider.class);
        ContentResolver resolver = app.getContentResolver();
        String rootId;
        // The first root's document id is where the walk down to the file starts.
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(authority), null, (android.os.Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            rootId = roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        // The server appears as a child of the root under its double-backslash name.
        String serverId = childId(resolver, authority, rootId, "\\\\" + SERVER);
        // the server refuses anonymous users: listing its shares hands over the login screen
        try {
            childId(resolver, authority, serverId, "media");
            fail("listed without signing in");
        } catch (android.app.AuthenticationRequiredException e) {
            // The exception's user action is a pending intent to the login screen; its saved
            // intent opens that screen here as the picker would.
            SmbLoginActivity login = Robolectric.buildActivity(SmbLoginActivity.class,
                    shadowOf(e.getUserAction()).getSavedIntent()).setup().get();
            ((EditText) login.findViewById(R.id.user_id)).setText(USER);
            ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
            login.findViewById(R.id.ok_button).performClick();
            waitFor(() -> login.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        }
        // After signing in, the same query lists the share.
        String shareId = childId(resolver, authority, serverId, "media");
        String musicId = childId(resolver, authority, shareId, "Music");
        String albumId = childId(resolver, authority, musicId, "Album");
        String trackId = childId(resolver, authority, albumId, "01 First Track.mp3");

        Uri uri = DocumentsContract.buildDocumentUri(authority, trackId);
        // The descriptor is left open: closing one under Robolectric needs java.io opened to
        // reflection (--add-opens java.base/java.io=ALL-UNNAMED).
        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
        {
            InputStream in = new java.io.FileInputStream(fd.getFileDescriptor());
            // Robolectric backs the provider's pipe with a file, so an early end of data only
            // means the provider's copy has not caught up yet.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until all 200000 bytes are in or 20 s of real time have passed, sleeping 50 ms
            // whenever read returns nothing.
            for (long end = System.currentTimeMillis() + 20000; all.size() < 200000 && System.currentTimeMillis() < end; ) {
                int n = in.read(buffer);
                if (n > 0) all.write(buffer, 0, n); else Thread.sleep(50);
            }
            assertArrayEquals(expected(0, 200000), all.toByteArray());
        }
    }

    /**
     * Scans the children of parentId for an exact display name and returns that row's document id;
     * otherwise it fails with every name seen and the cursor's extras. An
     * AuthenticationRequiredException raised by the query reaches the caller.
     */
    private static String childId(ContentResolver resolver, String authority, String parentId, String displayName) {
        List<String> seen = new ArrayList<>();
        try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, parentId), null, (android.os.Bundle) null, null)) {
            while (children.moveToNext()) {
                String name = children.getString(children.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                if (displayName.equals(name)) {
                    return children.getString(children.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                }
                seen.add(name);
            }
            throw new AssertionError(displayName + " not among " + seen + " " + children.getExtras());
        }
    }
}
