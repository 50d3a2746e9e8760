/*
 * onCreate builds the files table and its views, then scans the folder tree once, so files added
 * later are not seen. query (except the scanner probe), getType, openFile and delete pass the URI
 * through table(), which turns its path into a view plus id, genre and volume conditions before
 * any caller selection is ANDed on. Album, artist and genre ids share one counter in scan order:
 * the first file's artist gets 1 and its album 2. call() turns a document delete back into
 * delete().
 */
package com.daltevo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Android media store (authority "media") under Robolectric, where nothing
 * serves it. It scans a folder of media files into an in-memory SQLite database and answers the
 * URIs and columns the app queries: audio media/albums/artists/genres(+members), video and image
 * media, the media scanner probe, file opening, deletion, and the document-URI/delete-document
 * calls a delete goes through. Titles/artist/album/year/genre come from an ID3v1 tag when there
 * is one (else the file name, "<unknown>" and the folder name, as the media scanner does);
 * durations are read from WAV headers; sizes and dates from the file.
 * Register with {@link #register(File)}.
 */
public class MediaStoreStub extends ContentProvider {
    private static final String[] GENRES = { "Blues", "Classic Rock", "Country", "Dance", "Disco",
            "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
            "Rap", "Reggae", "Rock" };
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, media_type INTEGER, title TEXT, title_key TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER,"
            + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
            + " album_key TEXT, album_artist TEXT, composer TEXT, track INTEGER, year INTEGER,"
            + " is_music INTEGER, is_podcast INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
            + " mini_thumb_magic INTEGER, description TEXT, genre TEXT, genre_id INTEGER";

    private final File folder;
    private SQLiteDatabase db;

    public MediaStoreStub(File folder) {
        this.folder = folder;
    }

    /** Creates the provider over the media files in folder and registers it for "media". */
    public static MediaStoreStub register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return ContentProviderController.of(new MediaStoreStub(folder)).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key,"
                + " COALESCE(MAX(album_artist), MAX(artist)) AS artist, MIN(artist_id) AS artist_id,"
                + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                + " NULL AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                + " WHERE genre IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE VIEW members AS SELECT *, _id AS audio_id FROM audio");
        scan(folder, new HashMap<>());
        return true;
    }

    private void scan(File dir, Map<String, Long> ids) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, ids);
                continue;
            }
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = mimeType(ext);
            if (mime == null)
                continue;
            int mediaType = mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 1;
            String parent = f.getParentFile().getName();
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("_size", f.length());
            v.put("mime_type", mime);
            v.put("media_type", mediaType);
            // date_added is taken from the file's modification time, whereas the media store
            // records when it indexed the file.
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("datetaken", f.lastModified());
            v.put("bucket_id", f.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            v.put("bucket_display_name", parent);
            v.put("mini_thumb_magic", 0);
            String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            String artist = MediaStore.UNKNOWN_STRING, album = parent, genre = null;
            Integer year = null;
            if (mediaType == 2) {
                // Only an ID3v1 trailer is read; the media scanner also reads ID3v2 and other
                // formats' tags, so such files keep file-name titles here.
                byte[] tag = id3v1(f);
                if (tag != null) {
                    title = text(tag, 3, 30, title);
                    artist = text(tag, 33, 30, artist);
                    album = text(tag, 63, 30, album);
                    String y = text(tag, 93, 4, "");
                    year = y.matches("\\d{4}") ? Integer.valueOf(y) : null;
                    if (tag[125] == 0 && tag[126] != 0)
                        v.put("track", tag[126] & 0xff);
                    genre = (tag[127] & 0xff) < GENRES.length ? GENRES[tag[127] & 0xff] : null;
                }
                // Durations come only from WAV headers; other audio gets 0, where the media store
                // reports the real length.
                v.put("duration", "wav".equals(ext) ? wavDuration(f) : 0);
                v.put("is_podcast", parent.equalsIgnoreCase("Podcasts") ? 1 : 0);
                v.put("is_music", parent.equalsIgnoreCase("Podcasts") ? 0 : 1);
                v.put("artist", artist);
                v.put("artist_key", artist.toLowerCase(Locale.ROOT));
                v.put("artist_id", idFor(ids, "artist:" + artist));
                v.put("album", album);
                v.put("album_key", album.toLowerCase(Locale.ROOT));
                v.put("album_id", idFor(ids, "album:" + album));
                v.put("year", year);
                v.put("genre", genre);
                v.put("genre_id", genre == null ? null : idFor(ids, "genre:" + genre));
            }
            v.put("title", title);
            // Keys are plain lower case; the media store's keys are collation keys, so sorting by
            // them can differ.
            v.put("title_key", title.toLowerCase(Locale.ROOT));
            db.insert("files", null, v);
        }
    }

    private static long idFor(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null)
            ids.put(key, id = (long) ids.size() + 1);
        return id;
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/x-wav";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            default: return null;
        }
    }

    /** The 128-byte ID3v1 trailer, or null. */
    private static byte[] id3v1(File f) {
        if (f.length() < 128)
            return null;
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] tag = new byte[128];
            r.seek(f.length() - 128);
            r.readFully(tag);
            return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? tag : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(byte[] b, int off, int len, String dflt) {
        int end = off;
        while (end < off + len && b[end] != 0)
            end++;
        String s = new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
        return s.isEmpty() ? dflt : s;
    }

    /** Duration in ms from the byte rate of the "fmt " chunk and the size of the "data" chunk. */
    private static long wavDuration(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long byteRate = 0;
            r.seek(12);
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] id = new byte[4];
                r.readFully(id);
                long size = Integer.reverseBytes(r.readInt()) & 0xffffffffL;
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    r.skipBytes(8);
                    byteRate = Integer.reverseBytes(r.readInt()) & 0xffffffffL;
                    r.seek(r.getFilePointer() + size - 12);
                } else if (chunk.equals("data")) {
                    return byteRate == 0 ? 0 : size * 1000 / byteRate;
                } else {
                    r.seek(r.getFilePointer() + size + (size & 1));
                }
            }
        } catch (Exception e) {
            // not a readable WAV file
        }
        return 0;
    }

    /** Maps a media URI to its view, adding "_id" / genre conditions from the path. */
    private String table(Uri uri, List<String> where, List<String> args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3)
            throw new IllegalArgumentException("Unknown URI " + uri);
        String key = seg.get(1) + "/" + seg.get(2);
        String table;
        switch (key) {
            case "audio/media": table = "audio"; break;
            case "audio/albums": table = "albums"; break;
            case "audio/artists": table = "artists"; break;
            case "audio/genres": table = seg.size() > 4 && "members".equals(seg.get(4)) ? "members" : "genres"; break;
            case "video/media": table = "video"; break;
            case "images/media": table = "images"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (seg.size() > (table.equals("members") ? 5 : 4))
            throw new IllegalArgumentException("Unknown URI " + uri); // e.g. a track's albumart
        if (seg.size() > 3) {
            where.add(table.equals("members") ? "genre_id = ?" : "_id = ?");
            args.add(seg.get(3));
        }
        if (!"external".equals(seg.get(0)))
            where.add("0"); // the internal volume holds no media here
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains("media_scanner"))
            return new MatrixCursor(projection); // no scan is running
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String table = table(uri, where, args);
        if (selection != null) {
            where.add("(" + selection + ")");
            if (selectionArgs != null)
                args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(table, projection, where.isEmpty() ? null : String.join(" AND ", where),
                args.toArray(new String[0]), null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    private String data(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (c.moveToNext())
                return c.getString(0);
        } catch (IllegalArgumentException e) {
            // falls through
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is ignored and the file always opens read-only, where the media store honours write
        // modes.
        return ParcelFileDescriptor.open(new File(data(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            // A collection URI gives its first row's MIME type, not the directory type the media
            // store returns.
            return c.moveToNext() ? c.getString(0) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String table = table(uri, where, args);
        if (!Arrays.asList("audio", "video", "images").contains(table))
            throw new UnsupportedOperationException("delete " + uri);
        where.add("media_type = " + (table.equals("audio") ? 2 : table.equals("video") ? 3 : 1));
        if (selection != null) {
            where.add("(" + selection + ")");
            if (selectionArgs != null)
                args.addAll(Arrays.asList(selectionArgs));
        }
        String sel = String.join(" AND ", where);
        String[] a = args.toArray(new String[0]);
        // As on Android 10+, removing a row removes its file.
        try (Cursor c = db.query("files", new String[] { "_data" }, sel, a, null, null, null)) {
            while (c.moveToNext())
                new File(c.getString(0)).delete();
        }
        return db.delete("files", sel, a);
    }

    /**
     * MediaStore.getDocumentUri asks for a document URI; it is answered with one under this
     * authority, so DocumentsContract.deleteDocument comes back here and deletes file and row.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        if ("get_document_uri".equals(method)) {
            out.putParcelable(DocumentsContract.EXTRA_URI,
                    DocumentsContract.buildDocumentUri(MediaStore.AUTHORITY, uri.getPath()));
        } else if ("android:deleteDocument".equals(method)) {
            Uri media = Uri.parse("content://" + MediaStore.AUTHORITY + DocumentsContract.getDocumentId(uri));
            if (delete(media, null, null) != 1)
                throw new IllegalArgumentException("No such document " + uri);
        } else {
            // Only the two methods above are answered; the media store supports other calls.
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting always throws here, where the media store adds a row.
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
