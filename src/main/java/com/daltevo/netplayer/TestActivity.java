/*
 * Hosts a screen of manual test buttons that start document pickers, a settings page or SMB
 * content provider tests. Picker results come back through onActivityResult, which first offers
 * them to the static ActivityTestDelegate and otherwise routes them by request code to processUri
 * or processDocTree. Tests report through onTestStarted and onTestComplete, which clear and then
 * fill the results TextView. The delegate is attached in onCreate and detached in onDestroy. A
 * license check starts at the end of onCreate.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.daltevo.common.AndroidFileTest;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.lifecycle.ObservableActivity;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.TopLevelViewPager;
import com.daltevo.netplayer.fragments.MyLicenseChecker;
import com.daltevo.netplayer.tests.ActivityTest;
import com.daltevo.netplayer.tests.ActivityTestDelegate;
import com.daltevo.netplayer.tests.SmbContentProviderFileTest;
import com.daltevo.netplayer.tests.SmbContentProviderTest;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ActivityResultRegistry so a running ActivityTest can ask for a request code's result
 * to be sent to its own handler instead of this activity's routing.
 */
public class TestActivity extends ObservableActivity implements ActivityTest.ActivityResultRegistry {
    private static final String TAG = "TestActivity";

    /**
     * Content directory node listed by benchmarkSubtitleHandling.
     */
    private static final String KODI_VIDEO_NODE = "library://video/movies/titles.xml/";
    /**
     * The three codes must differ so onActivityResult can tell the picks apart: 91 is a
     * GET_CONTENT pick and 93 an OPEN_DOCUMENT pick, and both go to processUri; 92 is a document
     * tree pick and goes to processDocTree.
     */
    private static final int READ_REQUEST_CODE = 91;
    private static final int DOCTREE_REQUEST_CODE = 92;
    private static final int DOCUMENT_REQUEST_CODE = 93;

    private boolean animating = true;

    private Handler handler = new Handler();
    private TopLevelViewPager viewPager;
    private TextView testResults;
    MyLicenseCallback callback;
    /**
     * Static, so a single delegate is shared by every instance of this activity; onAttach and
     * onDetach bind it to whichever instance is current.
     */
    private static ActivityTestDelegate testDelegate = new ActivityTestDelegate();
    private MyLicenseCallback licenseCallback;
    private MyLicenseChecker licenseChecker;
    private DataModelFragment dataModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The second argument is true when the activity is being recreated from saved state.
        dataModel = DataModelFragment.createInstance(this, savedInstanceState != null);

        setContentView(R.layout.activity_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar has to be installed first so getSupportActionBar has a bar on which to
        // enable the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.view_pager);
        viewPager.createAdapter();

        testResults = findViewById(R.id.test_results);

        Button btn = findViewById(R.id.browse_test_button);
        btn.setOnClickListener(view -> onBrowse());

        btn = findViewById(R.id.smb_content_provider_test);
        btn.setOnClickListener(view -> onContentProviderTest());

        btn = findViewById(R.id.content_provider_file_test);
        btn.setOnClickListener(view -> onContentProviderFileTest());

        btn = findViewById(R.id.launch_settings2);
        btn.setOnClickListener(view -> onLaunchSettingsActivity());

        // Attached before any button can be pressed, so a test started from this screen finds the
        // activity already registered with the delegate.
        testDelegate.onAttach(this);

        licenseCallback = new MyLicenseCallback();
        licenseChecker = new MyLicenseChecker(this, licenseCallback);
        // Runs last, after both the callback and the checker exist.
        licenseChecker.checkLicense();
    }

    private void onLaunchSettingsActivity() {
        PackageManager packageManager = getPackageManager();
        try {
            // A missing package is ignored here; the launch below goes ahead anyway, and a failure
            // shows up as ActivityNotFoundException instead.
            packageManager.getPackageInfo("com.daltevo.netcaster", PackageManager.GET_ACTIVITIES | PackageManager.GET_INTENT_FILTERS);
        } catch (PackageManager.NameNotFoundException ignore) {

        }

        // Asks the netcaster package to show its document settings for one SMB tree URI;
        // setPackage limits intent resolution to that app.
        String action = "android.provider.action.DOCUMENT_SETTINGS";
        Intent settingsIntent = new Intent(action);
        settingsIntent.setPackage("com.daltevo.netcaster");
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setData(Uri.parse("content://com.daltevo.netcaster.smb/tree/share%2Ffileserver.example"));

        try {
            startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to view settings in application", e);
        }
    }

    private void onContentProviderTest() {
        SmbContentProviderTest test = new SmbContentProviderTest(this);
        test.execute();
    }

    private void onContentProviderFileTest() {
        SmbContentProviderFileTest test = new SmbContentProviderFileTest(this);
        test.execute();
    }

    @Override
    protected void onDestroy() {
        if (licenseCallback != null) {
            licenseChecker.onDestroy();
            licenseChecker.onDestroy();
        }

        // Pairs with onAttach in onCreate.
        testDelegate.onDetach();

        super.onDestroy();
    }

    /**
     * Asks for a local document tree; the result arrives under DOCTREE_REQUEST_CODE and is passed
     * to processDocTree.
     */
    private void openDocumentTreeTest() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, DOCTREE_REQUEST_CODE);
    }

    @Override
    public void waitForActivityResult(int requestCode, ActivityTest.ActivityResultHandler handler) {
        // Forwards the registration to the delegate, which matches the request code when
        // onActivityResult offers it the result.
        testDelegate.waitForActivityResult(requestCode, handler);
    }

    @Override
    public void onTestStarted(ActivityTest test) {
        // Clears the output of any earlier test before this one starts.
        testResults.setText("");
        testResults.requestLayout();

        testDelegate.onTestStarted(test);
    }

    @Override
    public void onTestComplete(ActivityTest test) {
        testDelegate.onTestComplete(test);

        // For example, a passing test whose text is "ok" shows "Test succeeded.", a blank line,
        // then "ok".
        testResults.setText((test.getResult() ? "Test succeeded.\n\n" : "Test failed.\n\n") + test.getText());
        testResults.requestLayout();
    }

    /**
     * Watches for a UPnP device whose friendly name equals deviceName exactly. On the first match
     * it calls the callback and then unregisters itself.
     */
    private static class DeviceWatcher {
        static void waitForDevice(Context context, String deviceName, DeviceAvailableCallback callback) {
            DataModelFragment dataModel = DataModelFragment.getInstance(context);

            AvailableDevices.SimpleDeviceListObserver deviceWatcher = new AvailableDevices.SimpleDeviceListObserver() {
                @Override
                public void onUpnpDeviceAdded(String uniqueDeviceName, ClientDeviceInfo deviceInfo) {
                    if (deviceInfo.getFriendlyName().equals(deviceName)) {
                        callback.onDeviceReady(deviceInfo);
                        // Unregistering after the callback keeps a later device with the same name
                        // from firing the callback again.
                        dataModel.removeContentDirectoryDeviceObserver(this);
                    }
                }

                @Override
                public void onUpnpDeviceRemoved(String uniqueDeviceName) {

                }
            };
            dataModel.addContentDirectoryDeviceObserver(deviceWatcher);
        }
    }

    private interface DeviceAvailableCallback {
        void onDeviceReady(ClientDeviceInfo deviceInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The delegate sees the result first; if it consumes it, the method returns without
        // reaching super.
        if (testDelegate.onActivityResult(this, requestCode, resultCode, resultData)) {
            return;
        } else if (requestCode == READ_REQUEST_CODE || requestCode == DOCUMENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Cancelled picks skip processing and fall through to super.
                processUri(resultData.getData());
            }
        } else if (requestCode == DOCTREE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                processDocTree(resultData);
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void failTest(IOException ioe) {
        testResults.setText("Test failed.\n\n" + Utility.getExceptionMessage(ioe, 10));
    }

    private void processDocTree(Intent intent) {
        // doInBackground runs the AndroidFile suite. Whichever of onPostExecute or
        // onPostExecuteException follows shows the outcome in a dialog, whether the suite passed
        // or failed.
        new AsyncIoTask() {
            @Override
            protected void doInBackground() throws Exception {
                AndroidFileTest.execute(getApplicationContext(), intent);
            }

            @Override
            protected void onPostExecute() {
                Utility.showErrorDialog(getSupportFragmentManager(), "AndroidFile test suite passed.");
            }

            @Override
            protected void onPostExecuteException(Exception e) {
                Utility.showErrorDialog(getSupportFragmentManager(), Utility.getExceptionMessage("AndroidFile test suite failed.", e));
            }
        }.execute();

    }

    private void processUri(Uri uri) {
        // The metadata query logs the display name and size from the first row, when the provider
        // returns one.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Log.i(TAG, "Display Name: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));


                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = null;
                // A provider may leave SIZE null, so a null column is logged as Unknown rather
                // than read.
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                } else {
                    size = "Unknown";
                }

                Log.i(TAG, "Size: " + size);

            }
        }

        // Read up to about 3 MB of the stream.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            // Reads in 16 KB chunks until total reaches 3,000,000 bytes or the stream ends,
            // discarding the data. For example, with full 16384-byte reads the 184th read brings
            // total to 3,014,656 and the loop stops.
            byte[] b = new byte[16 * 1024];
            long total = 0;

            while (total < 3000000) {
                int l = is.read(b, 0, b.length);
                if (l == -1)
                    break;
                total += l;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed.", ex);
        }
    }

    /**
     * Requests a directory-typed GET_CONTENT pick; the result goes to processUri under
     * READ_REQUEST_CODE.
     */
    private void launchFileBrowser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("vnd.android.document/directory");
        startActivityForResult(intent, READ_REQUEST_CODE);

    }

    private void benchmarkSubtitleHandling(ClientDeviceInfo deviceInfo) throws Exception {
        Context context = getApplicationContext();

        // On a background task, lists the items under KODI_VIDEO_NODE on the given device and
        // fetches each item's track metadata in turn for readSubtitleTracks. The first exception
        // ends the loop and is logged.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    UpnpMediaProvider provider = new UpnpMediaProvider(getApplicationContext(), deviceInfo);

                    MediaItemList itemList = provider.getMediaItemList(getApplicationContext(), deviceInfo.getDeviceId(), KODI_VIDEO_NODE, 16777215);
                    for (int i = 0; i < itemList.size(); ++i) {
                        MediaItem item = itemList.get(i);
                        TrackMetadata metadata = provider.getTrackMetadata(context, item.getNodeID());
                        readSubtitleTracks(metadata);
                    }

                } catch (Exception e) {
                    Log.e("TEST", "Unexpected error", e);
                }

                return null;
            }
        };
        task.execute();

    }

    /**
     * Lets the user open one video document; the result goes to processUri under
     * DOCUMENT_REQUEST_CODE.
     */
    private void onBrowse() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        startActivityForResult(intent, DOCUMENT_REQUEST_CODE);
    }

    private void readSubtitleTracks(TrackMetadata item) throws IOException, InterruptedException, SubtitleDecoderException {

    }

    /**
     * Its licenseAllowed is empty, so an allowed license triggers no action on this screen.
     */
    private static class MyLicenseCallback implements MyLicenseChecker.LicenseCallback {
        TestActivity activity;
        private boolean cancelled;

        @Override
        public void licenseAllowed(Activity act) {
        }
    }

}
