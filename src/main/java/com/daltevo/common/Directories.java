/*
 * Static helpers that resolve the app's storage directories: a typed subfolder under the app's
 * external files directory, and private internal directories from Context.getDir. Background
 * images live in an internal folder with one file for each orientation.
 */
package com.daltevo.common;

import android.content.Context;

import java.io.File;

public class Directories {
    public static File getExternalStorageDirectory(Context ctx,String type) {
        File directory;
        directory = ctx.getExternalFilesDir(null);
        directory = new File(directory, type);
        // The result of mkdirs is not checked, so the directory is returned whether or not it
        // could be created.
        directory.mkdirs();
        return directory;
    }

    public static File getInternalStorageDirectory(Context ctx, String type, int permissions) {
        // getDir creates the directory if it does not exist yet.
        return ctx.getDir(type,permissions);
    }

    public static File getInternalStorageDirectory(Context ctx, String type) {
        return ctx.getDir(type,Context.MODE_PRIVATE);
    }

    public static File getBackgroundImageDirectory(Context ctx) {
        File directory = getInternalStorageDirectory(ctx, "backgroundImages");
        directory.mkdirs();
        return directory;
    }

    /**
     * The same path is returned for each orientation on every call, so saving a new background
     * image overwrites the earlier one.
     */
    public static File getBackgroundImageFile(Context ctx,boolean landscape) {
        File directory=getBackgroundImageDirectory(ctx);
        if(landscape)
            return new File(directory,"l.jpg");
        return new File(directory,"p.jpg");
    }


}
