/*
 * Keeps a SQLite index of cached subtitle files, one row per track, keyed by a device id and a
 * node or URI id joined into a single node key. Each row records where the file lives, its
 * language, selection flags, track type, duration, track number, optional name and insertion time.
 * The add methods replace every earlier row of the same type for that key before inserting, inside
 * one transaction, so a failure rolls back both the delete and the insert. Every public method
 * takes the single syncLock, and close() nulls the handle so later writes fail through ensureDb.
 * The schema comes from a raw SQL script run by the nested open helper, which also replays it on
 * upgrade.
 */
package com.daltevo.twoplayerservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltevo.media.MediaDbException;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.netcaster.R;
import com.daltevo.upnp.VttFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubtitleCacheDatabase {

    private final static String TAG = "SubtitleCache";

    private static final String DATABASE_NAME = "subtitleCacheDatabase";

    /**
     * Guards db and every multi-step transaction. Java monitors are reentrant, so public methods
     * that call other locked methods while holding it do not deadlock.
     */
    private final Object syncLock = new Object();
    /**
     * Joins device and node ids in makeNodeKey; an id that itself contains '#' can make two
     * different pairs produce the same key.
     */
    private static final String NODE_KEY_SEPARATOR = "#";

    /**
     * Null after close(); the write paths check it through ensureDb, while the query methods use
     * it directly.
     */
    SQLiteDatabase db;

    /**
     * Opening through the helper creates the schema or runs the upgrade script on first use,
     * before this constructor returns.
     */
    public SubtitleCacheDatabase(Context context, String databaseName, boolean write) throws IOException {

        DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context, databaseName);

        new File(databaseName).exists();

        // A writable handle is needed for any add or delete; a read-only handle is enough for the
        // get methods.
        if (write) {
            db = dbOpenHelper.getWritableDatabase();
        } else {
            db = dbOpenHelper.getReadableDatabase();
        }
    }

    /**
     * Uses the default file in the app's cache "subs" folder, the same path returned by
     * getDatabaseName.
     */
    public SubtitleCacheDatabase(Context context, boolean write) throws IOException {
        this(context, getDatabaseName(context), write);
    }

    /**
     * Value object for one row; id and creationTime are only meaningful once the entry is stored
     * or read back.
     */
    public static class SubtitleCacheEntry {
        /**
         * Language code that the PlayerMetadata constructor puts in place of a null language, and
         * that isClosedCaption tests for.
         */
        private static final String UNDEFINED_LANGUAGE = "und";

        /**
         * Zero until an add method stores the entry and writes back the row id that SQLite
         * returns.
         */
        private long id;
        private String nodeKey;
        private String fileName;
        private String language;
        private SubtitleTrackType subtitleTrackType;
        /**
         * Filled only by the private cursor constructor; entries built by the public constructors
         * keep 0 even after being stored, since the insert stamps the row's Time column but not
         * this field.
         */
        private long creationTime;
        private long duration;
        private int trackNumber;
        private String name;
        private int selectionFlags;

        /**
         * Builds the node key from the two ids, so an entry made with ("dev", "node") gets the key
         * "dev#node".
         */
        public SubtitleCacheEntry(String deviceID, String nodeID, String fileName, String language, int selectionFlags, SubtitleTrackType type, long duration, int trackNumber, String name) {

            String l = language;
            // A null language becomes the empty string here, unlike the PlayerMetadata
            // constructor, which uses "und".
            if (l == null) l = "";

            this.nodeKey = makeNodeKey(deviceID, nodeID);
            this.fileName = fileName;
            this.language = l;
            this.subtitleTrackType = type;
            this.selectionFlags = selectionFlags;
            this.duration = duration;
            this.trackNumber = trackNumber;
            this.name = name;
        }

        /**
         * Used only by makeSubtitleCacheEntry to rebuild an entry from a stored row, which already
         * holds its id, key and time.
         */
        private SubtitleCacheEntry(long id, String nodeKey, String fileName, String language, int selectionFlags, SubtitleTrackType type, long creationTime, long duration, int trackNumber, String name) {

            String l = language;
            if (l == null) l = "";

            this.id = id;
            this.nodeKey = nodeKey;
            this.fileName = fileName;
            this.language = l;
            this.subtitleTrackType = type;
            this.creationTime = creationTime;
            this.duration = duration;
            this.trackNumber = trackNumber;
            this.name = name;
            this.selectionFlags = selectionFlags;
        }

        /**
         * Takes the device and node ids from the player metadata; the language fallback below
         * differs from the first constructor's.
         */
        public SubtitleCacheEntry(PlayerMetadata playerMetadata, String fileName, String language, int selectionFlags, SubtitleTrackType type, long duration, int trackNumber, String name) {

            // A null language is stored as "und", so an entry built this way reports
            // isClosedCaption() as true.
            if (language == null) language = UNDEFINED_LANGUAGE;

            this.nodeKey = makeNodeKey(playerMetadata.getDeviceID(), playerMetadata.getNodeID());
            this.fileName = fileName;
            this.language = language;
            this.subtitleTrackType = type;
            this.selectionFlags = selectionFlags;
            this.duration = duration;

            this.trackNumber = trackNumber;
            this.name = name;
        }

        /**
         * Copies language, selection flags, duration and track number from the track; name is
         * always null on this path.
         */
        public SubtitleCacheEntry(String deviceId, String uri, String fileName, SubtitleTrack subtitleTrack, SubtitleTrackType type) {
            this.nodeKey = makeNodeKey(deviceId, uri);
            this.fileName = fileName;
            this.language = subtitleTrack.getLanguage();
            this.subtitleTrackType = type;
            this.selectionFlags = subtitleTrack.getSelectionFlags();
            this.duration = subtitleTrack.getDuration();

            this.trackNumber = subtitleTrack.getTrackNumber();
            this.name = null;
        }

        public long getId() {
            return id;
        }

        public String getNodeKey() {
            return nodeKey;
        }

        public String getFileName() {
            return fileName;
        }

        public String getLanguage() {
            return language;
        }

        /**
         * True only when the language is exactly "und"; an empty or null language gives false.
         */
        public boolean isClosedCaption() {
            return UNDEFINED_LANGUAGE.equals(language);
        }

        public SubtitleTrackType getSubtitleTrackType() {
            return subtitleTrackType;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public long getDuration() {
            return duration;
        }

        public int getTrackNumber() {
            return trackNumber;
        }

        public String getName() {
            return name;
        }

        public int getSelectionFlags() {
            return selectionFlags;
        }
    }

    /**
     * Lives under the app cache directory, which Android may clear when storage runs low, so rows
     * can outlive their files.
     */
    public static File getStorageDirectory(Context context) {

        File f = new File(context.getCacheDir(), "subs");

        f.mkdirs();

        return f;
    }

    /**
     * A "files" folder inside the subtitle storage directory.
     */
    public static File getFileStorageDirectory(Context context) {

        File f = new File(getStorageDirectory(context), "files");

        f.mkdirs();

        return f;
    }

    /**
     * Absolute path of the database file inside the subtitle storage directory; calling it also
     * creates that directory.
     */
    public static String getDatabaseName(Context context) throws IOException {

        File directory = getStorageDirectory(context);

        File dbFile = new File(directory, DATABASE_NAME);

        return dbFile.getAbsolutePath();
    }

    /**
     * Column names for the single table; they must match the raw creation script, since queries
     * build SQL from these strings.
     */
    public class Subtitles {

        public static final String TABLE_NAME = "t_subtitles";
        public static final String _ID = "ID";
        public static final String NODE_KEY = "NodeKey";
        public static final String FILE_NAME = "FileName";
        public static final String LANGUAGE = "Language";
        public static final String SELECTION_FLAGS = "SelectionFlags";
        public static final String SUBTITLE_TYPE = "SubtitleType";
        public static final String TIME = "Time";
        public static final String DURATION = "Duration";

        public static final String TRACK_NUMBER = "TrackNumber";
        public static final String NAME = "Name";
    }

    /**
     * Safe to call twice: the second call finds db already null.
     */
    public void close() {
        synchronized (syncLock) {
            if (db != null) {
                db.close();
                // Clearing the field makes ensureDb throw for any later add or delete.
                db = null;
            }
        }
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Runs its own transaction without taking syncLock or checking db; callers must hold the lock.
     * When called inside a caller's transaction it nests, and Android then commits or rolls back
     * everything with the outer one. It removes rows only, never the files they point to.
     */
    private void deleteByType(String deviceId, String nodeID, SubtitleTrackType type) {
        db.beginTransaction();

        try {
            String selection = Subtitles.NODE_KEY + " = ? AND " + Subtitles.SUBTITLE_TYPE + " = ?";
            // The type is bound as its integer text; SQLite's column affinity lets it match the
            // stored integer.
            String[] selectionArgs = {makeNodeKey(deviceId, nodeID), Integer.toString(type.toInt())};

            // Deleting nothing is not an error, so the first add for a key works the same way.
            db.delete(Subtitles.TABLE_NAME, selection, selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one row and writes the new id back into the entry. The caller runs deleteByType
     * first when old rows must go.
     */
    private long addCacheEntryNoDelete(SubtitleCacheEntry subtitleCacheEntry) throws IOException {
        synchronized (syncLock) {
            ensureDb();

            db.beginTransaction();

            long recordID = -1;

            try {

                ContentValues values = new ContentValues();
                values.put(Subtitles.NODE_KEY, subtitleCacheEntry.getNodeKey());
                values.put(Subtitles.FILE_NAME, subtitleCacheEntry.getFileName());
                values.put(Subtitles.LANGUAGE, subtitleCacheEntry.getLanguage());
                values.put(Subtitles.SELECTION_FLAGS, subtitleCacheEntry.getSelectionFlags());
                values.put(Subtitles.SUBTITLE_TYPE, subtitleCacheEntry.getSubtitleTrackType().toInt());
                // Time is the insert moment in epoch milliseconds; getUserAddedSubtitles sorts on
                // it.
                values.put(Subtitles.TIME, getTime());
                values.put(Subtitles.DURATION, subtitleCacheEntry.getDuration());
                values.put(Subtitles.TRACK_NUMBER, subtitleCacheEntry.getTrackNumber());
                values.put(Subtitles.NAME, subtitleCacheEntry.getName());

                recordID = db.insert(Subtitles.TABLE_NAME, null, values);

                // SQLiteDatabase.insert returns -1 on failure; throwing skips
                // setTransactionSuccessful, so the insert and any enclosing transaction roll back.
                if (recordID == -1) {
                    throw new IOException("Failed to add cache record.");
                }

                db.setTransactionSuccessful();

                // Set only after a successful insert, so a failed add leaves the entry's id at 0.
                subtitleCacheEntry.id = recordID;
            } finally {
                db.endTransaction();
            }

            return recordID;
        }
    }

    /**
     * Does the same insert as addCacheEntryNoDelete but returns nothing; the id is still written
     * into the entry.
     */
    private void addCacheEntry(SubtitleCacheEntry subtitleCacheEntry) throws IOException {
        synchronized (syncLock) {
            ensureDb();

            db.beginTransaction();

            try {

                ContentValues values = new ContentValues();
                values.put(Subtitles.NODE_KEY, subtitleCacheEntry.getNodeKey());
                values.put(Subtitles.FILE_NAME, subtitleCacheEntry.getFileName());
                values.put(Subtitles.LANGUAGE, subtitleCacheEntry.getLanguage());
                values.put(Subtitles.SELECTION_FLAGS, subtitleCacheEntry.getSelectionFlags());
                values.put(Subtitles.SUBTITLE_TYPE, subtitleCacheEntry.getSubtitleTrackType().toInt());
                values.put(Subtitles.TIME, getTime());
                values.put(Subtitles.DURATION, subtitleCacheEntry.getDuration());
                values.put(Subtitles.TRACK_NUMBER, subtitleCacheEntry.getTrackNumber());
                values.put(Subtitles.NAME, subtitleCacheEntry.getName());

                long recordID = db.insert(Subtitles.TABLE_NAME, null, values);

                if (recordID == -1) {
                    throw new IOException("Failed to add cache record.");
                }

                db.setTransactionSuccessful();

                subtitleCacheEntry.id = recordID;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Throws a MediaDbException instead of letting a closed handle fail later with a null pointer;
     * the add methods declare IOException, so this exception must be one of its subtypes.
     */
    private void ensureDb() throws MediaDbException {
        if (db == null) {
            throw new MediaDbException("Invalid state: database not open.");
        }
    }

    /**
     * Reads columns by position, so the indexes 0 to 9 must keep the order of
     * SUBTITLE_CACHE_ENTRY_SELECTORS.
     */
    private static SubtitleCacheEntry makeSubtitleCacheEntry(Cursor cursor) {
        return new SubtitleCacheEntry(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4),
                SubtitleTrackType.fromInt(cursor.getInt(5)),
                cursor.getLong(6),
                cursor.getLong(7),
                cursor.getInt(8),
                cursor.getString(9));
    }

    /**
     * Projection shared by every query that builds entries; reordering it breaks
     * makeSubtitleCacheEntry.
     */
    private final static String[] SUBTITLE_CACHE_ENTRY_SELECTORS = new String[]{
            Subtitles._ID,
            Subtitles.NODE_KEY,
            Subtitles.FILE_NAME,
            Subtitles.LANGUAGE,
            Subtitles.SELECTION_FLAGS,
            Subtitles.SUBTITLE_TYPE,
            Subtitles.TIME,
            Subtitles.DURATION,
            Subtitles.TRACK_NUMBER,
            Subtitles.NAME
    };

    /**
     * Returns null when no row has this id; ids are unique, so at most one row is read.
     */
    public SubtitleCacheEntry getSubtitleCacheEntry(long id) {
        synchronized (syncLock) {
            SubtitleCacheEntry subtitleCacheEntry = null;

            String where = Subtitles._ID + "=?";
            String[] whereArgs = new String[]{Long.toString(id)};

            // try-with-resources closes the cursor even if building the entry throws.
            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, null)) {

                if (cursor.moveToNext()) {

                    subtitleCacheEntry = makeSubtitleCacheEntry(cursor);
                }
            }

            return subtitleCacheEntry;
        }
    }

    public List<SubtitleCacheEntry> getTrackSubtitles(String deviceId, String uri) {
        synchronized (syncLock) {
            ArrayList<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            // Only the node key is bound; the type is written into the SQL as an integer literal
            // from the enum.
            String where = Subtitles.NODE_KEY + "=?" + " AND " + Subtitles.SUBTITLE_TYPE + " = " + SubtitleTrackType.Embedded.toInt();
            String[] whereArgs = new String[]{makeNodeKey(deviceId, uri)};

            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, null)) {
                while (cursor.moveToNext()) {

                    SubtitleCacheEntry subtitleCacheEntry = makeSubtitleCacheEntry(cursor);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }
            }

            return subtitleCacheEntries;
        }
    }

    public List<SubtitleCacheEntry> getUserAddedSubtitles(String deviceId, String uri) {
        synchronized (syncLock) {
            ArrayList<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            // Covers every type except Embedded, so both downloaded and user-selected files are
            // returned here.
            String where = Subtitles.NODE_KEY + "=?" + " AND " + Subtitles.SUBTITLE_TYPE + " <> " + SubtitleTrackType.Embedded.toInt();
            String[] whereArgs = new String[]{makeNodeKey(deviceId, uri)};

            // Newest first: for rows stamped at 1000 and 2000 ms, the 2000 row comes first.
            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, Subtitles.TIME + " DESC")) {
                while (cursor.moveToNext()) {

                    SubtitleCacheEntry subtitleCacheEntry = makeSubtitleCacheEntry(cursor);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }
            }

            return subtitleCacheEntries;
        }
    }

    public List<SubtitleCacheEntry> getAllCachedSubtitles(String deviceId, String uri) {
        synchronized (syncLock) {
            ArrayList<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            String where = Subtitles.NODE_KEY + "=?";
            String[] whereArgs = new String[]{makeNodeKey(deviceId, uri)};

            // Groups rows by the integer type in ascending order, then by id, which follows
            // insertion order within a type.
            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, Subtitles.SUBTITLE_TYPE + " ASC, " + Subtitles._ID + " ASC")) {
                while (cursor.moveToNext()) {

                    SubtitleCacheEntry subtitleCacheEntry = makeSubtitleCacheEntry(cursor);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }
            }

            return subtitleCacheEntries;
        }
    }

    public List<SubtitleCacheEntry> getDownloadedSubtitles(String deviceId, String uri) {
        synchronized (syncLock) {
            ArrayList<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            // The doubled space before the literal does not matter to SQLite.
            String where = Subtitles.NODE_KEY + "=?" + " AND " + Subtitles.SUBTITLE_TYPE + " =  " + SubtitleTrackType.Downloaded.toInt();
            String[] whereArgs = new String[]{makeNodeKey(deviceId, uri)};

            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, null)) {
                while (cursor.moveToNext()) {

                    SubtitleCacheEntry subtitleCacheEntry = makeSubtitleCacheEntry(cursor);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }
            }

            return subtitleCacheEntries;
        }
    }

    public List<SubtitleCacheEntry> getSelectedSubtitles(String deviceId, String uri) {
        synchronized (syncLock) {
            ArrayList<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            // At most one row is expected, because addSelectedSubtitle clears older SelectedFile
            // rows for the key first.
            String where = Subtitles.NODE_KEY + "=?" + " AND " + Subtitles.SUBTITLE_TYPE + " = " + SubtitleTrackType.SelectedFile.toInt();
            String[] whereArgs = new String[]{makeNodeKey(deviceId, uri)};

            try (Cursor cursor = db.query(Subtitles.TABLE_NAME, SUBTITLE_CACHE_ENTRY_SELECTORS, where, whereArgs, null, null, null)) {
                while (cursor.moveToNext()) {

                    SubtitleCacheEntry subtitleCacheEntry = makeSubtitleCacheEntry(cursor);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }
            }

            return subtitleCacheEntries;
        }
    }

    /**
     * Deletes the row and then its file; an unknown id does nothing but still commits the empty
     * transaction.
     */
    public void deleteSubtitle(long id) {
        synchronized (syncLock) {

            ensureDb();

            db.beginTransaction();
            try {

                // Calls a locked method while already holding syncLock; this works because the
                // monitor is reentrant.
                SubtitleCacheEntry entry = getSubtitleCacheEntry(id);

                if (entry != null) {

                    String fileName = entry.getFileName();

                    String where = Subtitles._ID + " = ?";
                    String[] whereArgs = new String[]{Long.toString(id)};

                    // The row is gone before the file is touched, so a file that cannot be removed
                    // is only logged and leaves no row pointing at it.
                    db.delete(Subtitles.TABLE_NAME, where, whereArgs);

                    File file = new File(fileName);

                    // File.delete reports most failures through its return value, which is
                    // ignored; the catch handles thrown errors such as security exceptions.
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to delete cached subtitle.", e);
                    }
                }

                // Committed whether or not the file was removed.
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the key's earlier selected file. The file path goes in the FileName column and the
     * URL in the Name column, with an empty language and track number -1.
     */
    public long addSelectedSubtitle(String deviceID, String nodeID, File subtitlePath, String url) throws IOException {

        synchronized (syncLock) {
            ensureDb();

            db.beginTransaction();

            long id;
            try {

                // Reads the file to find its duration before any row changes; if that throws, the
                // transaction rolls back with nothing deleted.
                long duration = VttFile.getDuration(subtitlePath);

                String fileName = url;

                int selectionFlags = 5;

                // Runs inside this transaction, so if the insert below fails the old selection is
                // restored by the rollback.
                deleteByType(deviceID, nodeID, SubtitleTrackType.SelectedFile);

                SubtitleCacheEntry subtitleCacheEntry = new SubtitleCacheEntry(
                        deviceID,
                        nodeID,
                        subtitlePath.toString(),
                        "",
                        selectionFlags,
                        SubtitleTrackType.SelectedFile,
                        duration,
                        -1,
                        fileName);

                // Its own transaction nests inside this one; the returned id is the new row id.
                id = addCacheEntryNoDelete(subtitleCacheEntry);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            return id;
        }
    }

    /**
     * Removes the Downloaded rows for the key; the cached files stay on disk.
     */
    public void deleteDownloadedTracks(String deviceID, String videoUri) {

        synchronized (syncLock) {
            ensureDb();

            deleteByType(deviceID, videoUri, SubtitleTrackType.Downloaded);
        }
    }

    /**
     * Removes the Embedded rows for the key, leaving their files in place.
     */
    public void deleteEmbeddedTracks(String deviceID, String videoUri) {

        synchronized (syncLock) {
            ensureDb();

            deleteByType(deviceID, videoUri, SubtitleTrackType.Embedded);

        }
    }

    /**
     * Replaces all Embedded rows for the key with the given tracks in one transaction and returns
     * the stored entries with their ids set. An empty list just clears the Embedded rows; an error
     * on any track rolls back the whole batch, including the delete.
     */
    public List<SubtitleCacheEntry> addSubtitleTracks(String deviceID, String videoUri, List<SubtitleCacheManager.SubtitleTrackEntry> tracks) throws IOException {

        synchronized (syncLock) {
            ensureDb();

            List<SubtitleCacheEntry> subtitleCacheEntries = new ArrayList<>();

            db.beginTransaction();

            try {
                // Old Embedded rows go first, so running it twice with the same tracks does not
                // duplicate them.
                deleteByType(deviceID, videoUri, SubtitleTrackType.Embedded);

                for (SubtitleCacheManager.SubtitleTrackEntry subTrackEntry : tracks) {

                    SubtitleTrack subtitleTrack = subTrackEntry.getSubtitleTrack();

                    // A duration of -1 marks an unknown length; it is read from the subtitle file
                    // and written back into the caller's SubtitleTrack object, which this entry
                    // then copies.
                    if (subtitleTrack.getDuration() == -1) {
                        long duration = VttFile.getDuration(new File(subTrackEntry.getFileName()));
                        subtitleTrack.setDuration(duration);
                    }

                    SubtitleCacheEntry subtitleCacheEntry = new SubtitleCacheEntry(deviceID, videoUri, subTrackEntry.getFileName(), subTrackEntry.getSubtitleTrack(), SubtitleTrackType.Embedded);

                    // The returned id is not needed because the entry's id field is set during the
                    // insert.
                    addCacheEntryNoDelete(subtitleCacheEntry);

                    subtitleCacheEntries.add(subtitleCacheEntry);
                }

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            return subtitleCacheEntries;
        }
    }

    /**
     * Replaces the key's Downloaded row with one for this file, using selection flags 1 and track
     * number -1; a null language is stored as "und".
     */
    public SubtitleCacheEntry addDownloadedSubtitle(PlayerMetadata playerMetadata, String filename, String language) throws IOException {
        // Reads the file before taking syncLock, so other callers are not blocked while it is
        // parsed; a read failure throws before the database is touched.
        long duration = VttFile.getDuration(new File(filename));

        synchronized (syncLock) {
            ensureDb();

            db.beginTransaction();

            SubtitleCacheEntry subtitleCacheEntry;
            try {

                subtitleCacheEntry = new SubtitleCacheEntry(
                        playerMetadata,
                        filename,
                        language,
                        1,
                        SubtitleTrackType.Downloaded,
                        duration,
                        -1,
                        null
                );

                // Only rows are removed; a file from an earlier download stays on disk.
                deleteByType(playerMetadata.getDeviceID(), playerMetadata.getNodeID(), SubtitleTrackType.Downloaded);

                addCacheEntry(subtitleCacheEntry);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            return subtitleCacheEntry;
        }
    }

    /**
     * Empties the table in one transaction; no cached files are removed.
     */
    public void deleteAll() {
        synchronized (syncLock) {
            ensureDb();

            db.beginTransaction();

            try {
                db.delete(Subtitles.TABLE_NAME, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Finds the first Downloaded row matching the entry's node key and language, deletes that row
     * and then tries to delete its file; other matches stay.
     */
    private void deleteDownloadedCacheEntry(SubtitleCacheEntry cacheEntry) {
        synchronized (syncLock) {

            ensureDb();

            db.beginTransaction();
            try {
                String table = Subtitles.TABLE_NAME;
                String[] columns = new String[]{Subtitles._ID, Subtitles.FILE_NAME};
                StringBuilder where = new StringBuilder();
                where.append(Subtitles.NODE_KEY).append(" = ? AND ");
                where.append(Subtitles.LANGUAGE).append("=? AND  ");
                where.append(Subtitles.SUBTITLE_TYPE).append(" = ").append(SubtitleTrackType.Downloaded.toInt());

                // The language is bound as text, so an entry whose language is "" will not match a
                // row stored as "und".
                try (Cursor cursor = db.query(table, columns, where.toString(), new String[]{cacheEntry.getNodeKey(), cacheEntry.getLanguage()}, null, null, null)) {
                    if (cursor.moveToNext()) {

                        long id = cursor.getLong(0);
                        String fullPathStr = cursor.getString(1);

                        // Closed early, before the delete below; the try-with-resources block
                        // still closes it again on exit.
                        cursor.close();

                        String where_ = Subtitles._ID + " = ?";
                        String[] whereArgs = new String[]{Long.toString(id)};

                        // Uses the id read from the cursor, so only that one row is removed even
                        // if several rows share the key and language.
                        db.delete(Subtitles.TABLE_NAME, where_, whereArgs);

                        File file = new File(fullPathStr);

                        try {
                            file.delete();
                        } catch (Exception e) {
                            Log.e(TAG, "Can't delete subtitle cache file: " + fullPathStr);
                        }
                    }

                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Plain string concatenation: a null id becomes the text "null", so ("A", null) gives
     * "A#null".
     */
    private static String makeNodeKey(String deviceId, String nodeId) {
        return deviceId + NODE_KEY_SEPARATOR + nodeId;
    }

    /**
     * Builds the schema from the raw SQL resource and replays the same script on upgrade, with
     * version-guarded blocks choosing which statements run.
     */
    public static class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * A database stored with a lower version number gets onUpgrade called with that number as
         * oldVersion when it is opened.
         */
        private static final int DATABASE_VERSION = 5;  // increment this to cause an upgrade
        private static final String IF_VERSION_PREPROCESSOR_TAG = "#ifVersion";
        private static final String ENDIF_PREPROCESSOR_TAG = "#endif";

        private Context context;

        /**
         * Keeps the context so the raw script resource can be opened later from onCreate or
         * onUpgrade.
         */
        public DatabaseOpenHelper(Context context, String databaseName) throws IOException {
            super(context, databaseName, null, DATABASE_VERSION);

            this.context = context;
        }

        /**
         * Runs the script with version 5, so unguarded statements run, and blocks guarded by
         * "#ifVersion N" run only when N is 5 or more.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            executeCreationScript(db, DATABASE_VERSION);
        }

        /**
         * Wraps every failure in a RuntimeException, since the open-helper callbacks cannot throw
         * checked exceptions; the open attempt then fails.
         */
        private void executeCreationScript(SQLiteDatabase db, int version) {

            // Opened from the app resources on each call and closed in the finally block, even
            // when execution fails.
            InputStream docStream = context.getResources().openRawResource(R.raw.db_subtitle_cache);

            try {
                executeStream(db, docStream, version);

            } catch (Exception e) {
                // Also covers the RuntimeException thrown for a bad "#ifVersion" number, wrapping
                // it in this message.
                throw new RuntimeException("Failed to create database.", e);
            } finally {
                try {
                    docStream.close();
                } catch (Exception e) {
                }
            }
        }

        // Runs the ';'-terminated statements of the script, skipping blocks
        // guarded by "#ifVersion N" when the given version is above N.
        private void executeStream(SQLiteDatabase db, InputStream docStream, int version) throws IOException {
            // All statements commit together, so a failing statement leaves none of the script
            // applied.
            db.beginTransaction();

            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(docStream, "UTF-8"), 8192);

                StringBuilder builder = new StringBuilder();

                // Whether statements flushed now are executed; true outside any "#ifVersion"
                // block.
                boolean open = true;
                boolean done = false;
                while (!done) {

                    // Set when the buffered text forms a complete statement, either at a line
                    // ending in ';' or at end of input.
                    boolean dest = false;

                    String nextLine = bufferedReader.readLine();

                    // End of input flushes whatever is buffered, so a last statement without ';'
                    // still runs.
                    if (nextLine == null) {
                        done = true;
                        dest = true;
                    } else if (nextLine.startsWith("#")) {    // either remark or preprocessor directive

                        // Any other line starting with '#' is a remark and is dropped; it never
                        // reaches the builder.
                        if (nextLine.startsWith(IF_VERSION_PREPROCESSOR_TAG)) {
                            String versionStr = nextLine.substring(IF_VERSION_PREPROCESSOR_TAG.length()).trim();

                            int targetVersion;

                            try {
                                targetVersion = Integer.parseInt(versionStr);
                            } catch (NumberFormatException e) {
                                throw new RuntimeException("Invalid version number: " + versionStr);
                            }

                            // With oldVersion 3, "#ifVersion 4" opens the block because 3 <= 4,
                            // while "#ifVersion 2" closes it. Blocks do not nest, since a later
                            // directive simply replaces the flag.
                            open = version <= targetVersion;
                        } else if (nextLine.startsWith(ENDIF_PREPROCESSOR_TAG)) {
                            // Any line starting "#endif" reopens execution, even one outside a
                            // block.
                            open = true;
                        }
                    } else {
                        // Everything from "//" to the line end is dropped, including a "//" that
                        // appears inside a quoted SQL string.
                        int commentIndex = nextLine.indexOf("//");

                        if (commentIndex != -1) {
                            nextLine = nextLine.substring(0, commentIndex);
                        }

                        // Blank lines are skipped between statements but kept inside a statement
                        // so it keeps its line breaks.
                        if (builder.length() != 0 || nextLine.length() != 0) {
                            builder.append(nextLine);
                            builder.append("\n");

                            // A statement ends only when the line's last character is ';';
                            // otherwise the next line is appended to it.
                            dest = nextLine.endsWith(";");
                        }
                    }

                    if (dest) {

                        String statement = builder.toString().trim();

                        // The flag is read when a statement ends, so a statement ending inside a
                        // closed block is dropped even if it began outside.
                        if (open && statement.length() != 0) {
                            db.execSQL(statement);
                        }

                        // Cleared whether or not the statement ran, so skipped text never leaks
                        // into the next statement.
                        builder.setLength(0);
                    }
                }

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }

        /**
         * Replays the whole script with the old version, so an upgrade runs every unguarded
         * statement again plus the guarded blocks whose N is at least the old version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            executeCreationScript(db, oldVersion);
        }

    }

}
