/*
 * Gives the app one shared front end to a SubtitleCacheDatabase, which handles every add, lookup
 * and delete of cached subtitles. It also creates uniquely named .vtt files in that database's
 * storage directory. Call getInstance to get the shared object; if building it fails, the error
 * comes back unchecked. getTrackSubtitles, getSelectedSubtitles, getDownloadedSubtitles and
 * getSubtitle log any failure and return null, while the remaining methods let exceptions reach
 * the caller. allocateFile and deleteCache take the same static lock, so creating a file never
 * interleaves with deleting the cached .vtt files.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.util.Log;

import com.daltevo.common.Utility;
import com.daltevo.media.SubtitleTrack;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Manages the cache of subtitles for a video. The cache is stored in the database and managed by the SubtitleCacheDatabase class.
 */
public class SubtitleCacheManager {
    /**
     * Created lazily on the first getInstance call and read or written only while syncLock is
     * held.
     */
    private static SubtitleCacheManager instance;
    private static final Object syncLock = new Object();
    /**
     * Shared by every allocateFile call to draw candidate file names.
     */
    private static final Random random = new Random();
    private final SubtitleCacheDatabase db;

    /**
     * Builds the instance from the application context, so the cached singleton keeps no reference
     * to a shorter-lived context passed in by the caller. If construction throws anything,
     * including IOException, the error is wrapped in a RuntimeException and instance stays null,
     * so a later call tries again.
     */
    public static SubtitleCacheManager getInstance(Context context) {
        synchronized (syncLock) {
            if (instance == null) {
                try {
                    instance = new SubtitleCacheManager(context.getApplicationContext());
                } catch (Throwable t) {
                    throw new RuntimeException("SubtitleCache database creation failed.", t);
                }
            }
        }
        return instance;
    }

    private SubtitleCacheManager(Context context) throws IOException  {
         db = new SubtitleCacheDatabase(context, true);
    }

    /**
     * Pairs a file name with a subtitle track, the input element that addSubtitleTracks passes
     * through to the database.
     */
    public static class SubtitleTrackEntry {
        private final String fileName;
        private final SubtitleTrack track;

        public SubtitleTrackEntry(String fileName, SubtitleTrack track) {
            this.fileName = fileName;
            this.track = track;
        }

        public String getFileName() {
            return fileName;
        }

        public SubtitleTrack getSubtitleTrack() {
            return track;
        }
    }

    /** Saves the subtitle tracks to the cache.
     */
    public List<SubtitleCacheDatabase.SubtitleCacheEntry> addSubtitleTracks(String videoUri, String videoTitle, List<SubtitleTrackEntry> addedTracks) throws IOException {
        return db.addSubtitleTracks(videoUri, videoTitle, addedTracks);
    }

    public SubtitleCacheDatabase.SubtitleCacheEntry addDownloadedSubtitle(PlayerMetadata metadata, String downloadUrl, String language) throws IOException {
        return db.addDownloadedSubtitle(metadata, downloadUrl, language);
    }

    /**
     * Gets the subtitle tracks that were saved by the addSubtitleTracks method.
     */
    public List<SubtitleCacheDatabase.SubtitleCacheEntry> getTrackSubtitles(String videoUri, String videoTitle) {
        // Any failure is logged and turned into null, so callers must check for null as well as
        // for an empty list.
        try {
            return db.getTrackSubtitles(videoUri, videoTitle);
        } catch (Throwable e) {
            Log.e("SubtitleCacheDatabase", "Failed to get cached subtitles.", e);
            return null;
        }
    }

    public List<SubtitleCacheDatabase.SubtitleCacheEntry> getSelectedSubtitles(String videoUri, String videoTitle) {
        try {
            return db.getSelectedSubtitles(videoUri, videoTitle);
        } catch (Throwable e) {
            Log.e("SubtitleCacheDatabase", "Failed to get cached subtitles.", e);
            return null;
        }
    }

    public List<SubtitleCacheDatabase.SubtitleCacheEntry> getDownloadedSubtitles(String videoUri, String videoTitle) {
        try {
            return db.getDownloadedSubtitles(videoUri, videoTitle);
        } catch (Throwable e) {
            Log.e("SubtitleCacheDatabase", "Failed to get cached subtitles.", e);
            return null;
        }
    }

    /**
     * Catches only Exception, unlike the list readers above, so an Error thrown by the database
     * still propagates.
     */
    public SubtitleCacheDatabase.SubtitleCacheEntry getSubtitle(long subtitleId) {
        try {
            return db.getSubtitleCacheEntry(subtitleId);
        } catch (Exception e) {
            Log.e("SubtitleCacheDatabase", "Failed to get cached subtitle.", e);
            return null;
        }
    }

    private static final Object FILE_LOCK = new Object();
    /**
     * Draws random names until createNewFile succeeds; that call creates the file only when it is
     * absent, so the returned file is new and empty. %08X pads to at least 8 hex digits: 255 gives
     * "000000FF.vtt", and a negative long prints as 16 digits.
     */
    public static File allocateFile(Context context) throws IOException{
        synchronized (FILE_LOCK) {
            File dir = SubtitleCacheDatabase.getFileStorageDirectory(context);
            while (true) {
                String name = String.format("%08X.vtt", random.nextLong());
                File f = new File(dir, name);
                if (f.createNewFile())
                    return f;
            }
        }
    }

    /**
     * Database rows are removed first. The storage directory is then scanned under FILE_LOCK,
     * which stops allocateFile from adding a file mid-scan, and every file whose
     * Utility.getFileExtension result equals ".vtt" is deleted.
     */
    public void deleteCache(Context context) {
        db.deleteAll();
        synchronized (FILE_LOCK) {
            File dir = SubtitleCacheDatabase.getFileStorageDirectory(context);
            for (File f : dir.listFiles()) {
                if (Utility.getFileExtension(f).equals(".vtt"))
                    f.delete();
            }
        }
    }

    public void deleteDownloadedTracks(String videoUri, String videoTitle) {
        db.deleteDownloadedTracks(videoUri, videoTitle);
    }

    public void deleteSubtitle(long subtitleId) {
        db.deleteSubtitle(subtitleId);
    }

    public long addSelectedSubtitle(String videoUri, String videoTitle, File tempFile, String displayName) throws Exception {
        return db.addSelectedSubtitle(videoUri, videoTitle, tempFile, displayName);
    }

    public List<SubtitleCacheDatabase.SubtitleCacheEntry> getAllCachedSubtitles(String videoUri, String videoTitle) {
        return db.getAllCachedSubtitles(videoUri, videoTitle);
    }

    public void deleteEmbeddedTracks(String videoUri, String videoTitle) {
        db.deleteEmbeddedTracks(videoUri, videoTitle);
    }

    public List<SubtitleCacheDatabase.SubtitleCacheEntry> getUserAddedSubtitles(String videoUri, String videoTitle) {
        return db.getUserAddedSubtitles(videoUri, videoTitle);
    }
}
