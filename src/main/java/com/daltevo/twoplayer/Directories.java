/*
 * Resolves the app's storage folders: external folders under the shared storage root, created on
 * demand, and a private internal folder obtained from the Context.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Directories {

	public static File getExternalCacheDirectory(Context context)
		throws IOException
	{
		return getExternalCacheDirectory(context, "com.two-player.2Player");
	}

	/**
	 * Returns null when external storage is not mounted; otherwise returns the artworkCache folder
	 * inside the external data folder.
	 */
	public static File getExternalCacheDirectory(Context context, String urn)
			throws IOException {

		File artDir = getExternalDataDirectory();

		if (artDir != null) {
			artDir = new File(artDir, "artworkCache");
			artDir.mkdirs();
		}

		return artDir;
	}
	
	public static File getExternalDataDirectory() throws IOException	{

		File artDir = null;

		String state = Environment.getExternalStorageState();
		// Any state other than mounted, including read-only, yields null.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			artDir = new File(Environment.getExternalStorageDirectory(),
					"2Player");
			artDir.mkdirs();
		}

		return artDir;
	}
	
	public static File getInternalDirectory	(Context context) {
		// getDir creates the folder if it is missing, and the folder is private to the app.
		return context.getDir("2Player", Context.MODE_PRIVATE);
	}
}
