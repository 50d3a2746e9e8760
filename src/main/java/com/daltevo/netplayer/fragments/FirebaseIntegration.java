/*
 * Copies a test tone and a test video from the app's bundled assets into the device's public Music
 * and Movies directories, then asks the media scanner to index them. The work runs on a background
 * AsyncIoTask whose completion callbacks do nothing. A static check reads a system setting to tell
 * whether the app is running on the test lab host.
 */
package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.daltevo.common.AsyncIoTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseIntegration
{
    private static final boolean TEST_DEPLOYMENT = false;
    private static final String TAG = "FirebaseIntegration";

    /**
     * Called to deploy test assets to the device's public media directories.
     * @param context - used for deployment.
     */
    public static void deployFirebaseTestAssets(Context context) {
        // Only the application context is captured by the anonymous background task.
        final Context appContext = context.getApplicationContext();
        new AsyncIoTask() {
            @Override
            protected void doInBackground() throws Exception {
                File musicDir = getMediaDirectory(appContext, Environment.DIRECTORY_MUSIC);
                File moviesDir = getMediaDirectory(appContext, Environment.DIRECTORY_MOVIES);
                File musicTestFile = new File(musicDir, "TestTone.flac");
                File moviesTestFile = new File(moviesDir, "TestVideo.mp4");
                // Only the music file's existence gates the deployment. If it exists, neither file
                // is copied again. If it is missing, both are copied, and any existing video file
                // is overwritten.
                if (!musicTestFile.exists()) {
                    try {
                        copyAssetFile(appContext, "FireBase/TestTone.flac", musicTestFile);
                        copyAssetFile(appContext, "FireBase/TestVideo.mp4", moviesTestFile);
                        // The scan makes the copied files visible to media apps. The listener is
                        // called once for each scanned path, so the success message can be logged
                        // twice.
                        MediaScannerConnection.scanFile(appContext,
                                new String[] { musicTestFile.toString(), moviesTestFile.toString() },
                                new String[] { "audio/flac", "video/mp4v-es"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.w(TAG, "Firebase test files successfully deployed.");
                            }
                        });
                    } catch (Exception e) {
                        // Copy and scan failures are logged and swallowed here, so
                        // onPostExecuteException never sees them. If the tone copy succeeds and
                        // the video copy fails, the existing tone file blocks any later retry.
                        Log.e(TAG, "Failed to deploy Firebase test files.", e);
                    }
                }
            }

            @Override
            protected void onPostExecute() {

            }

            @Override
            protected void onPostExecuteException(Exception exception) {

            }

            private File getMediaDirectory(Context context, String directoryType) {
                return Environment.getExternalStoragePublicDirectory(directoryType);
            }

            // Copies in 8 KB chunks until read returns -1, creating or truncating the target file.
            // Try-with-resources closes both streams even when a read or write throws.
            private void copyAssetFile(Context context, String assetName, File targetFile) throws IOException {
                byte[] buffer = new byte[8192];
                try (InputStream stream = context.getAssets().open(assetName)) {
                    try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                        while (true) {
                            int bytesRead = stream.read(buffer, 0, buffer.length);
                            if (bytesRead == -1) {
                                break;
                            }
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Is firebase test lab executing?
     * @param context - used to determine if firebase test lab is executing.
     * @return true/false
     */
    public static boolean isFirebaseHostMachine(Context context) {
        // Returns true only when the setting equals "true"; a missing setting gives null and
        // therefore false.
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }
}
