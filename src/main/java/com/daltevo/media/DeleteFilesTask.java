/*
 * Deletes the items of a media list on a background thread and reports to an optional listener:
 * each deleted item, albums left with no tracks, the final count, or the first error. Each local
 * item's first resource URI is queried in MediaStore for its file path, plus the album id for
 * audio tracks. On Android O and later the item is first deleted through DocumentsContract;
 * otherwise, or if that returns false, the file at the path is deleted and its MediaStore row
 * removed. Collected album ids are checked at the end, and listener callbacks run on the worker
 * thread.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class DeleteFilesTask {
    /**
     * Index of the item being processed, passed to the error callback so the caller knows where
     * deletion stopped.
     */
    int position;
    int itemsDeleted;
    Thread thread;
    /**
     * Carries the path of the file that could not be deleted so onDeleteFilesError can report it.
     */
    private class FileDeleteException extends Exception {
        final String mFileName;

        public FileDeleteException(String fileName) {
            mFileName = fileName;
        }

        public FileDeleteException(String message, String fileName) {
            super(message);
            mFileName = fileName;
        }

        public FileDeleteException(String message, Throwable cause, String fileName) {
            super(message, cause);
            mFileName = fileName;
        }

        public FileDeleteException(Throwable cause, String fileName) {
            super(cause);
            mFileName = fileName;
        }

        public FileDeleteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, String fileName) {
            super(message, cause, enableSuppression, writableStackTrace);
            mFileName = fileName;
        }

        public String getFileName() { return mFileName; }
    }

    public interface MediaItemDeletedListener {
        /**
         * This class always passes false for undo.
         */
        void onMediaItemDeleted(MediaItem mediaItem, boolean undo);
        /**
         * name is the failing file for FileDeleteException and null for any other exception.
         */
        void onDeleteFilesError(Exception e, String name, MediaItemList list, int position);
        void onDeleteFilesComplete(int deleted);
    }

    public interface OnErrorHandler {

    }

    LocalMediaItemProvider localMediaItemProvider;
    ContentResolver contentResolver;
    Context context;
    MediaItemList list;
    MediaItemDeletedListener mediaItemDeletedListener;
    private static String[] dataSelection = { MediaStore.Audio.Media.DATA };
    /**
     * Column 0 is the file path and column 1 the album id, read in this order by deleteFile.
     */
    private static String[] albumIDSelection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID };

    /**
     * Album ids of deleted audio tracks, checked after the loop to see which albums are now gone.
     */
    HashSet<Long> albumIDs;

    public DeleteFilesTask(Context context, MediaItemList list) {
        this.context = context.getApplicationContext();
        localMediaItemProvider = new LocalMediaItemProvider();
        contentResolver = context.getContentResolver();
        this.list = new MediaItemList(list);
    }

    public void setOnMediaItemDeletedListener(MediaItemDeletedListener mediaDeleted) {
        this.mediaItemDeletedListener = mediaDeleted;
    }

    /**
     * Runs just below normal priority; listener callbacks are made from this thread, not the
     * caller's.
     */
    public void start() {
        thread = new Thread(new Runnable() {
            @Override public void run() { threadHandler(); }
        });
        thread.setPriority(Thread.NORM_PRIORITY-1);
        thread.setName("DeleteFilesTask");
        thread.start();
    }

    /**
     * The first exception ends the whole run, so items after the failing position are left
     * untouched and onDeleteFilesComplete is not called.
     */
    private void threadHandler() {
        try {
            albumIDs = new HashSet<>();
            itemsDeleted = 0;
            for (MediaItem mediaItem : list) {
                deleteFile(mediaItem);
                position++;
            }
            checkForDeletedAlbums();
            if (mediaItemDeletedListener != null)
                mediaItemDeletedListener.onDeleteFilesComplete(itemsDeleted);
        } catch (FileDeleteException fde) {
            if (mediaItemDeletedListener != null)
                mediaItemDeletedListener.onDeleteFilesError(fde, fde.getFileName(), list, position);
        } catch (Exception ex) {
            if (mediaItemDeletedListener != null)
                mediaItemDeletedListener.onDeleteFilesError(ex, null, list, position);
        }
    }

    /**
     * An album that still returns a row is skipped. Otherwise a container item is built for the
     * local device with node id "album/" plus the id, e.g. album 42 becomes "album/42", and
     * reported as deleted.
     */
    private void checkForDeletedAlbums() {
        for (long id : albumIDs) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, id);
            Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.Audio.Albums._ID }, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    // This album still exists.
                    continue;
                }
            } finally {
                Utility.safeClose(cursor);
            }
            // Album has been deleted.
            MediaItem mediaItem = new MediaItem("$localDevice$", "", ResourceIconUrls.BLANK_ICON, "album/" + id, "object.container.album.musicAlbum");
            if (mediaItemDeletedListener != null)
                mediaItemDeletedListener.onMediaItemDeleted(mediaItem, false);
        }
    }

    /**
     * Items not on the local device, or with no resources, get neither a URI nor a path, so
     * nothing is deleted and the count does not change.
     */
    private void deleteFile(MediaItem mediaItem) throws Exception {
        Uri url = null;
        String path = null;
        if (mediaItem.isLocalDevice()) {
            List<MediaResource> urls = localMediaItemProvider.getTrackMetadata(context, mediaItem.getNodeID()).getResources();
            // Only the first resource is used to locate the file.
            if (urls.size() != 0) {
                String uri = urls.get(0).getUrl();
                url = Uri.parse(uri);
            }
        }
        if (url != null) {
            if (mediaItem.isAudioTrack()) {
                Cursor cursor = contentResolver.query(url, albumIDSelection, null, null, null);
                try {
                    if (cursor.moveToNext()) {
                        path = cursor.getString(0);
                        long id = cursor.getLong(1);
                        // An album id of 0 is not collected.
                        if (id != 0)
                            albumIDs.add(id);
                    }
                } finally {
                    Utility.safeClose(cursor);
                }
            } else {
                Cursor cursor = contentResolver.query(url, dataSelection, null, null, null);
                try {
                    if (cursor.moveToNext()) {
                        path = cursor.getString(0);
                    }
                } finally {
                    Utility.safeClose(cursor);
                }
            }
            // On Android O and later the MediaStore URI is turned into a document URI and deleted
            // through DocumentsContract; on success the row is removed, the item counted and
            // reported. A false result falls through to deleting by path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri uri = MediaStore.getDocumentUri(context, url);
                boolean deleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                if (deleted) {
                    contentResolver.delete(url, null, null);
                    itemsDeleted++;
                    if (mediaItemDeletedListener != null)
                        mediaItemDeletedListener.onMediaItemDeleted(mediaItem, false);
                    return;
                }
            }
        }
        if (path != null) {
            File file = new File(path);
            // The path is made absolute and canonical before the existence checks.
            file = file.getAbsoluteFile().getCanonicalFile();
            if (file.exists()) {
                file.delete();
                // The result of delete() is not used; existence is checked again instead, and a
                // file still present raises FileDeleteException with its path.
                if (file.exists())
                    throw new FileDeleteException(context.getString(R.string.cant_delete_file_error), file.toString());
                contentResolver.delete(url, null, null);
            }
            // A file that no longer exists is also counted and reported as deleted, without
            // removing its MediaStore row.
            itemsDeleted++;
            if (mediaItemDeletedListener != null)
                mediaItemDeletedListener.onMediaItemDeleted(mediaItem, false);
        }
    }
}
