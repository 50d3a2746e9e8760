/*
 * Media helpers: format track durations, query the media content provider safely, and load album
 * artwork as bitmaps. Each artwork loader first decodes only the image bounds, picks a
 * power-of-two sample size from them, then decodes for real and may rescale to fit the requested
 * box. getCachedArtwork keeps decoded drawables in a static SparseArray that is locked on every
 * access, and falls back to a caller-supplied default. When the provider has no art file for an
 * album, getArtwork decodes art from one of the album's songs, saves it as a JPEG on external
 * storage and registers it with the provider so later lookups find it.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicUtils {
    private final static String TAG = "MusicUtils";

    public static final String UNKNOWN_ALBUM_STRING = "Unknown";

    public static final String ALBUM_ARTWORK_URI_STRING = "content://media/external/audio/albumart";
    public static final String INTERNAL_ALBUM_ARTWORK_URI_STRING = "content://media/internal/audio/albumart";

    /**
     * Album ids are appended to this URI with ContentUris, so album 7 becomes the albumart path
     * followed by /7.
     */
    public static final Uri ALBUM_ARTWORK_URI = Uri.parse(ALBUM_ARTWORK_URI_STRING);

    /**
     * Formats milliseconds as m:ss, mm:ss or h:mm:ss. For example, 3725000 ms gives 3725 s, so
     * seconds is 5, the total minutes are 62, mins is 2 and hrs is 1, producing "1:02:05". For
     * 65000 ms the result is "1:05". Any negative input returns "0:00".
     */
    public static String durationToString(long duration_ms) {
        if (duration_ms < 0)
            return "0:00";

        final int seconds = (int)((duration_ms / 1000) % 60);

        long minutes = duration_ms / 1000;
        minutes /= 60;
        final int mins = (int)(minutes % 60);
        // Hours are not wrapped, so a long duration simply prints more hour digits.
        final int hrs = (int)(minutes / 60);

        StringBuilder b = new StringBuilder();
        // With hours present, minutes are always padded to two digits. Without hours, the tens
        // digit appears only from 10 minutes up.
        if (hrs != 0) {
            b.append(hrs);
            b.append(':');
            b.append((char)('0' + (mins / 10)));
        } else if (mins >= 10) {
            b.append((char)('0' + (mins / 10)));
        }

        b.append((char)('0' + (mins % 10)));
        b.append(':');
        b.append((char)('0' + (seconds / 10)));
        b.append((char)('0' + (seconds % 10)));

        return b.toString();
    }

    /**
     * Returns null instead of a cursor when the context has no resolver or the provider throws
     * UnsupportedOperationException, so callers must null-check the result and close any cursor
     * they get.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
                                String selection, String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }

    }

    /**
     * True only when the scanner URI yields exactly one row and its volume column equals
     * "external". A null cursor, zero rows or several rows all give false.
     */
    public static boolean isMediaScannerScanning(Context context) {
        boolean result = false;
        Cursor cursor = query(context, MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Produces a file: URI built from the raw path, not a MediaStore content URI.
     */
    protected static Uri getContentURIForPath(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Drawable cache keyed by album index. SparseArray is not thread-safe, so every get, put and
     * clear synchronizes on this same object. Nothing is evicted except by clearAlbumArtCache.
     */
    private static final SparseArray<Drawable> sArtCache = new SparseArray<Drawable>();

    public static void clearAlbumArtCache() {
        synchronized(sArtCache) {
            sArtCache.clear();
        }
    }

    /**
     * Returns the cached drawable for the index, otherwise decodes art at the default bitmap's
     * pixel size through getArtworkQuick. The lock is not held during the decode, so slow I/O does
     * not block other callers. When decoding yields nothing, the default is returned and nothing
     * is cached, so the next call tries again.
     */
    public static Drawable getCachedArtwork(Context context, int artIndex,
                                            BitmapDrawable defaultArtwork) {
        Drawable d = null;
        synchronized (sArtCache) {
            d = sArtCache.get(artIndex);
        }
        if (d == null) {
            Bitmap icon = defaultArtwork.getBitmap();
            int w = icon.getWidth();
            int h = icon.getHeight();
            Bitmap b = MusicUtils.getArtworkQuick(context, artIndex, w, h);
            if (b != null) {
                d = new FastBitmapDrawable(b);
                synchronized (sArtCache) {
                    // the cache may have changed since we checked
                    Drawable value = sArtCache.get(artIndex);
                    // If another thread stored a drawable during the decode, that one is kept and
                    // returned, so all callers share one drawable per index.
                    if (value == null) {
                        sArtCache.put(artIndex, d);
                    } else
                        d = value;
                }
            }
        }
        if (d == null) d = defaultArtwork;
        return d;
    }

    /**
     * Decodes the provider's art for the album at roughly w by h in RGB_565. It returns null when
     * the art file is missing. Only FileNotFoundException is caught, so other provider errors
     * reach the caller.
     */
    public static Bitmap getArtworkQuick(Context context, long album_id, int w, int h) {
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ALBUM_ARTWORK_URI, album_id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = false;
                fd = res.openFileDescriptor(uri, "r");
                opts.inJustDecodeBounds = true;
                // This bounds-only pass fills outWidth and outHeight without allocating pixels.
                // The descriptor is then decoded a second time.
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                int sampleSize = 1;
                int nextWidth = opts.outWidth >> 1;
                int nextHeight = opts.outHeight >> 1;
                // Keeps halving while the next half is still at least twice the target in both
                // dimensions. For a 1000x1000 image and a 200x200 target: 500 is at least 400, so
                // sampleSize becomes 2; 250 is under 400, so the loop stops.
                while (nextWidth>w*2-1 && nextHeight>h*2-1) {
                    sampleSize = sampleSize << 1;
                    nextWidth = nextWidth >> 1;
                    nextHeight = nextHeight >> 1;
                }
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                if (b != null) {
                    // finally rescale to exactly the size we need
                    if (w != Integer.MAX_VALUE && h != Integer.MAX_VALUE &&
                            (opts.outWidth != w || opts.outHeight != h)) {
                        float scaleX = (float)w / opts.outWidth;
                        float scaleY = (float)h / opts.outHeight;
                        // Taking the smaller ratio makes the result fit inside w by h while
                        // keeping its aspect ratio. A 500x400 image with a 200x200 target gives
                        // 0.4 and 0.5, so scale is 0.4 and the result is 200x160. Only shrinking
                        // happens, because scale must be below 1.
                        float scale = (scaleX < scaleY) ? scaleX : scaleY;
                        if (scale < 1) {
                            int newHeight = Math.round(opts.outHeight * scale);
                            int newWidth = Math.round(opts.outWidth * scale);
                            if (newWidth != b.getWidth() || newHeight != b.getHeight()) {
                                Bitmap tmp = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                                // The replaced bitmap is recycled to free its pixels at once, so
                                // it must not be used after this point.
                                b.recycle();
                                b = tmp;
                            }
                        }
                    }
                }
                return b;
            } catch (FileNotFoundException e) {
            } finally {
                // Runs on every path, including the early return, so the descriptor is always
                // closed once opened.
                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Gets the resolver from the context and delegates; the int index is widened to the long album
     * id.
     */
    public static Bitmap getThumbnailArtwork(Context context, int artIndex, int maxWidth, int maxHeight) {
        ContentResolver res = context.getContentResolver();
        return getThumbnailArtwork(res, artIndex, maxWidth, maxHeight);
    }

    /**
     * Tries the provider's album art first. If that gives nothing, it finds the album's first
     * song, takes that song's file path and looks for AlbumArt.jpg in the same folder. Either
     * result is then shrunk to fit maxWidth by maxHeight.
     */
    public static Bitmap getThumbnailArtwork(ContentResolver res, long album_id, int maxWidth, int maxHeight) {
        // Now attempt to decode the thumbnail
        Bitmap b = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = false;

        Uri uri = ContentUris.withAppendedId(ALBUM_ARTWORK_URI, album_id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = res.openFileDescriptor(uri, "r");
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                int sampleSize = 1;
                int nextWidth = opts.outWidth >> 1;
                int nextHeight = opts.outHeight >> 1;
                // Stops as soon as the next halving would bring either dimension to the limit or
                // below. For 800x600 with a 100x100 box: 400x300 gives 2, 200x150 gives 4, then
                // 100x75 fails the test, so sampleSize is 4.
                while (nextWidth>maxWidth && nextHeight>maxHeight) {
                    sampleSize = sampleSize << 1;
                    nextWidth = nextWidth >> 1;
                    nextHeight = nextHeight >> 1;
                }
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
                b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
            } catch (FileNotFoundException e) {
            } finally {
                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException e) {
                }
            }
        }

        if (b == null) {
            try {
                // Any exception in this fallback, such as a null cursor or an id that does not
                // parse, makes the method return null.
                Cursor c = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { "_ID" }, MediaStore.Audio.Media.ALBUM_ID
                                + "=" + album_id, null, null);
                String id;
                try {
                    // Only the first matching song is used; the query has no sort order, so which
                    // song that is depends on the provider.
                    id = c.moveToNext() ? c.getString(0) : null;
                } finally {
                    Utility.safeClose(c);
                }
                if (id != null) {
                    final Cursor dataCursor = res.query(
                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)),
                            new String[] { MediaStore.Audio.Media.DATA }, null, null, null
                    );
                    String path;
                    try {
                        path = dataCursor.moveToNext() ? dataCursor.getString(0) : null;
                    } finally {
                        Utility.safeClose(dataCursor);
                    }
                    if (!Utility.isNullOrEmpty(path)) {
                        File file = new File(path);
                        File parent = file.getParentFile();
                        file = new File(parent, "AlbumArt.jpg");
                        if (file.exists()) {
                            // Reusing opts here overwrites outWidth and outHeight, so the final
                            // rescale below works from this file's dimensions.
                            opts.inJustDecodeBounds = true;
                            String newLoc = file.toString();
                            BitmapFactory.decodeFile(newLoc, opts);
                            int sampleSize = 1;
                            int nextWidth = opts.outWidth >> 1;
                            int nextHeight = opts.outHeight >> 1;
                            while (nextWidth>maxWidth && nextHeight>maxHeight) {
                                sampleSize = sampleSize << 1;
                                nextWidth = nextWidth >> 1;
                                nextHeight = nextHeight >> 1;
                            }
                            opts.inSampleSize = sampleSize;
                            opts.inJustDecodeBounds = false;
                            b = BitmapFactory.decodeFile(newLoc, opts);
                        }
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }

        if (b != null) {
            // finally rescale to exactly the size we need
            if (opts.outWidth>maxWidth || opts.outHeight>maxHeight) {
                float scaleX = (float)maxWidth / opts.outWidth;
                float scaleY = (float)maxHeight / opts.outHeight;
                float scale = (scaleX < scaleY) ? scaleX : scaleY;
                if (scale < 1) {
                    int newHeight = Math.round(opts.outHeight * scale);
                    int newWidth = Math.round(opts.outWidth * scale);
                    if (newWidth != b.getWidth() || newHeight != b.getHeight()) {
                        Bitmap tmp = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                        b.recycle();
                        b = tmp;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Loads art for the album whose id is song_index. If the provider has no file, it decodes art
     * from the album's first song and saves it as a timestamp-named JPEG under albumthumbs on
     * external storage, then inserts a row into the provider pointing at that file. If no song art
     * exists, it returns the app's default artwork. If the stream opens but does not decode, null
     * is returned instead of the default.
     */
    public static Bitmap getArtwork(Context context, int song_index) {
        ContentResolver res = context.getContentResolver();

        Bitmap b = null;
        Uri uri = ContentUris.withAppendedId(ALBUM_ARTWORK_URI, song_index);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = false;
                b = BitmapFactory.decodeStream(in, null, options);
            } catch (FileNotFoundException ex) {
                // The album art thumbnail does not actually exist.  Maybe the user deleted it, or
                // maybe it never existed to begin with.

                Cursor c = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { "_ID" }, MediaStore.Audio.Media.ALBUM_ID + "=?",
                        new String[] { String.valueOf(song_index) }, null);
                try {
                    // The song id is passed with albumid -1, so getArtworkFromFile reads the
                    // per-song art URI.
                    b = c != null && c.moveToNext() ? getArtworkFromFile(context, c.getLong(0), -1) : null;
                } finally {
                    Utility.safeClose(c);
                }
                if (b != null) {
                    // The name is the current time in milliseconds; if that path already exists,
                    // ensureFileExists accepts it and the file is overwritten.
                    String path = Environment.getExternalStorageDirectory()
                            + "/albumthumbs/" + String.valueOf(System.currentTimeMillis());
                    if (ensureFileExists(path)) {
                        try {
                            // Bitmap requires non-null Config; a null value will cause a subsequent NPE.
                            if (b.getConfig() == null) {
                                b = b.copy(Bitmap.Config.RGB_565, false);
                                if (b == null)
                                    return getDefaultArtwork(context);
                            }
                            OutputStream out = new FileOutputStream(path);
                            boolean success = false;
                            try {
                                // Writes a JPEG at quality 75. The stream is closed in finally
                                // even when compression throws.
                                success = b.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } finally {
                                out.close();
                            }
                            // The file is registered with the provider only after a successful
                            // write, and a null insert result also counts as failure.
                            if (success) {
                                ContentValues values = new ContentValues();
                                values.put("album_id", song_index);
                                values.put("_data", path);
                                ContentResolver resolver = context.getContentResolver();
                                success = resolver.insert(ALBUM_ARTWORK_URI, values) != null;
                            }
                            // After a failed write or insert, the file is deleted so no
                            // unregistered thumbnail stays on disk.
                            if (!success) {
                                File f = new File(path);
                                f.delete();
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "error creating file", e);
                        } catch (IOException e) {
                            Log.e(TAG, "error creating file", e);
                        }
                    }
                } else {
                    b = getDefaultArtwork(context);
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return b;
    }

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Chooses the URI by which id is non-negative: an album id reads the albumart path, otherwise
     * the song's own albumart sub-path is read. Passing both ids negative throws
     * IllegalArgumentException. Missing files, I/O errors and IllegalStateException all give null.
     */
    private static Bitmap getArtworkFromFile(Context context, long songid, long albumid) {
        Bitmap bm = null;

        if (albumid < 0 && songid < 0)
            throw new IllegalArgumentException("Must specify an album or a song id");
        try {
            Uri uri;
            if (albumid < 0) {
                uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    try {
                        bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                    } finally {
                        pfd.close();
                    }
                }
            } else {
                uri = ContentUris.withAppendedId(sArtworkUri, albumid);
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    try {
                        bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                    } finally {
                        pfd.close();
                    }
                }
            }
        } catch (IllegalStateException ex) {
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
        return bm;
    }

    /**
     * Returns true if the file already exists. Otherwise it refuses to create anything unless the
     * first path segment exists; for "/storage/x/albumthumbs/1" that segment is "/storage". It
     * then makes the parent directories and an empty file. A path with no second slash returns
     * false.
     */
    private static boolean ensureFileExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        // we will not attempt to create the first directory in the path
        // (for example, do not create /sdcard if the SD card is not mounted)
        int secondSlash = path.indexOf('/', 1);
        if (secondSlash < 1) {
            return false;
        }
        String directoryPath = path.substring(0, secondSlash);
        File directory = new File(directoryPath);
        if (!directory.exists())
            return false;
        file.getParentFile().mkdirs();
        try {
            // createNewFile also returns false if the file could not be created or appeared in the
            // meantime.
            return file.createNewFile();
        } catch (IOException ioe) {
            Log.e(TAG, "File creation failed", ioe);
        }
        return false;
    }

    /**
     * Decodes a file bounded by maxW by maxH and by a 2048 texture cap, then scales it to fit the
     * box exactly along one side.
     */
    public static Bitmap loadBitmap(String path, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sampleSize = 1;
        int nextWidth = opts.outWidth >> 1;
        int nextHeight = opts.outHeight >> 1;
        final int maxTexSize = 2048;
        // Halving continues while the next half still exceeds both box sides, or while either next
        // dimension is over 2048, whatever the box is.
        while ((nextWidth > maxW && nextHeight>maxH) || nextWidth>maxTexSize || nextHeight>maxTexSize) {
            sampleSize = sampleSize << 1;
            nextWidth = nextWidth >> 1;
            nextHeight = nextHeight >> 1;
        }
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, opts);
        if (b != null) {
            // finally rescale to exactly the size we need
            if (opts.outWidth != maxW || opts.outHeight != maxH) {
                int newWidth, newHeight;
                // Cross-multiplying compares aspect ratios without division. For 1000x500 into
                // 300x300: 500*300 is 150000 and 1000*300 is 300000, so the height-fitting branch
                // is skipped and the result is 300x150. Unlike the other loaders, this also
                // enlarges images smaller than the box.
                if (opts.outHeight*maxW > opts.outWidth*maxH) {
                    newWidth = opts.outWidth*maxH / opts.outHeight;
                    newHeight = maxH;
                } else {
                    newHeight = opts.outHeight*maxW / opts.outWidth;
                    newWidth = maxW;
                }
                if (newWidth != b.getWidth() || newHeight != b.getHeight()) {
                    // Create and return a scaled bitmap
                    Bitmap tmp = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                    b.recycle();
                    b = tmp;
                }
            }
        }
        return b;
    }

    /**
     * Draws its bitmap at the canvas origin at natural size, ignoring bounds. setAlpha and
     * setColorFilter do nothing, and it always reports itself opaque.
     */
    private static class FastBitmapDrawable extends Drawable {
        private Bitmap mBitmap;

        public FastBitmapDrawable(Bitmap b) {
            mBitmap = b;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

    }

    /**
     * Decodes the bundled ic_album resource in ARGB_8888; getArtwork uses it when no art exists or
     * the config copy fails.
     */
    private static Bitmap getDefaultArtwork(Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_album, opts);
    }

    /**
     * Two nulls are equal, and one null is unequal to anything else. Otherwise equals on the first
     * argument decides, so different CharSequence types holding the same characters may compare
     * unequal.
     */
    public static boolean nullableEquals(CharSequence string1, CharSequence string2) {
        if (string1 == null)
            return string2 == null;
        if (string2 == null)
            return false;
        return string1.equals(string2);
    }
}
