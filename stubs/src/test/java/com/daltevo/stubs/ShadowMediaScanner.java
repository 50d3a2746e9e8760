/*
 * Stand-in for the Android media scanner service, which Robolectric does not run: under a test that
 * names this shadow in @Config(shadows=...), MediaScannerConnection.scanFile reports each file as
 * scanned (with its file URI) to the caller's listener, as the scanner does once it has indexed it.
 */
package com.daltevo.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null)
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }
}
