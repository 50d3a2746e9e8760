/*
 * Decides where downloaded media goes and hands out a folder for each media type there. The
 * constructor lists usable drives: external storage when mounted, and the Storage Access Framework
 * tree saved in preferences when it opens. It then fixes driveType once from the preferred type,
 * so a later preference change needs a new instance. The music, image and movie getters create
 * their folder on first call and cache it. On external storage that folder is app-named inside the
 * public media directory, and on the SAF tree it is named after the media directory.
 */
package com.daltevo.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {
    private static final int MAX_CACHED_DIRECTORIES = 60;
    private static final String APPLICATION_DIRECTORY_NAME = "NetCaster";

    private final DriveType driveType;
    private AndroidFile musicStorageDirectory;
    private AndroidFile movieStorageDirectory;
    private AndroidFile imageStorageDirectory;

    private final NetPlayerPreferences mPrefs;
    Context context;

    private ArrayList<DriveEntry> driveEntries = new ArrayList<>();

    public StorageHelper(Context context) {
        this.mPrefs = new NetPlayerPreferences(context);
        this.context = context;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            driveEntries.add(new DriveEntry(DriveType.External, Environment.getExternalStorageDirectory().toString(), context.getString(R.string.external_storage_drive_name)));
        }
        NetPlayerPreferences prefs = new NetPlayerPreferences(context);
        Uri uri = prefs.getCustomDownloadUri();
        // Any failure opening the saved URI is swallowed, which leaves only the external entry, if
        // there is one.
        if (uri != null) {
            try {
                AndroidFile androidFile = AndroidFile.fromUri(context, uri);
                driveEntries.add(new DriveEntry(DriveType.StorageAccessFramework, androidFile.getUri().toString(), androidFile.getDisplayPathName()));
            } catch (Exception ignored) {
            }
        }
        driveType = getPreferredDriveType();
    }

    public List<DriveEntry> getDriveEntries() {
        return driveEntries;
    }

    /**
     * Follows a fixed fallback chain until it finds an entry of the asked type:
     * StorageAccessFramework, then External, then Internal, which ends with null. Any other type
     * goes straight to Internal. Preferring SAF with only external storage mounted returns the
     * external entry. The constructor adds no Internal entry, so that step finds one only if a
     * caller has added it to the list from getDriveEntries.
     */
    public DriveEntry getBestDriveEntry(DriveType driveType) {
        for (DriveEntry driveEntry : driveEntries) {
            if (driveEntry.getDriveType() == driveType)
                return driveEntry;
        }
        if (driveType == DriveType.StorageAccessFramework) {
            return getBestDriveEntry(DriveType.External);
        }
        // Internal is the last fallback.
        if (driveType == DriveType.Internal) {
            return null;
        }
        return getBestDriveEntry(DriveType.Internal);
    }

    public DriveType getPreferredDriveType() {
        DriveEntry driveEntry = getBestDriveEntry(mPrefs.getDownloadDriveType());
        if (driveEntry != null) {
            return driveEntry.getDriveType();
        }
        // Reached when the whole chain finds nothing, which makes every directory getter throw.
        return DriveType.NoStorageAvailable;
    }

    public DriveEntry getPreferredDriveEntry() {
        return getBestDriveEntry(mPrefs.getDownloadDriveType());
    }

    private AndroidFile safRoot;

    /**
     * Reads the preference on first use and caches the opened root. It is reached only when
     * driveType is StorageAccessFramework, which needed an SAF entry built from this preference at
     * construction.
     */
    private AndroidFile getSAFRoot() throws IOException {
        if (safRoot == null) {
            Uri uri = mPrefs.getCustomDownloadUri();
            safRoot = AndroidFile.fromUri(context, uri);
        }
        return safRoot;
    }

    public AndroidFile getMusicStorageDirectory() throws IOException {
        if (musicStorageDirectory == null) {
            switch (driveType) {
                case External:
                    musicStorageDirectory = AndroidFile.fromFile(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)).mkDir(APPLICATION_DIRECTORY_NAME);
                    break;
                case StorageAccessFramework:
                    musicStorageDirectory = getSAFRoot().mkDir(Environment.DIRECTORY_MUSIC);
                    break;
                // Internal and NoStorageAvailable both end up here.
                default:
                    throw new IOException(context.getString(R.string.no_storage_available_error));
            }
        }
        return musicStorageDirectory;
    }

    public AndroidFile getImageStorageDirectory() throws IOException {
        if (imageStorageDirectory == null) {
            switch (driveType) {
                case External:
                    imageStorageDirectory = AndroidFile.fromFile(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).mkDir(APPLICATION_DIRECTORY_NAME);
                    break;
                case StorageAccessFramework:
                    imageStorageDirectory = getSAFRoot().mkDir(Environment.DIRECTORY_PICTURES);
                    break;
                default:
                    throw new IOException(context.getString(R.string.no_storage_available_error));
            }
        }
        return imageStorageDirectory;
    }

    public AndroidFile getMovieStorageDirectory() throws IOException {
        if (movieStorageDirectory == null) {
            switch (driveType) {
                case External:
                    movieStorageDirectory = AndroidFile.fromFile(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)).mkDir(APPLICATION_DIRECTORY_NAME);
                    break;
                case StorageAccessFramework:
                    movieStorageDirectory = getSAFRoot().mkDir(Environment.DIRECTORY_MOVIES);
                    break;
                default:
                    throw new IOException(context.getString(R.string.no_storage_available_error));
            }
        }
        return movieStorageDirectory;
    }

    public AndroidFile getSmbStorageDirectory() {
        return null;
    }
}
