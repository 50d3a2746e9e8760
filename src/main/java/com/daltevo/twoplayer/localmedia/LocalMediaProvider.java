/*
 * Exposes the device's own MediaStore audio library through the same content-directory interface
 * used for UPnP servers. ExecuteQuery matches a query string by exact value or by prefix and
 * routes it to a builder. Each builder except the root menu runs an AsyncTask: the background step
 * queries the ContentResolver and fills the caller's MediaList with items whose IDs and queries
 * encode the next level down. The UI-thread step then announces the change and marks the list
 * ready, or reports a failure to the single subscribed listener through FireError. Track items
 * carry "T." plus a hex-encoded MediaStore _ID, which beginGetFullMetadata decodes to build
 * DIDL-Lite metadata with either a local file path or a web-server URL. beginBrowseRecursive walks
 * containers depth-first by rerunning ExecuteQuery on one reused list.
 */
package com.daltevo.twoplayer.localmedia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.daltevo.twoplayer.ErrorDialog;
import com.daltevo.twoplayer.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.ContainerMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.XmlHelpers;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlResource;

import java.io.InputStream;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * No results are cached between calls: every ExecuteQuery call rereads the MediaStore, so a list
 * reflects the library at the time its background task ran. Menu levels are linked only through
 * the query strings stored in item IDs. Changing a prefix therefore means changing both the
 * builder that emits it and the ExecuteQuery branch that parses it.
 */
public class LocalMediaProvider implements IContentDirectory {
    /**
     * The single subscriber for completion and error events. Subscribe replaces it and Unsubscribe
     * clears it. FireQueryComplete and FireError both skip notification while it is null, so
     * events raised with no subscriber are dropped.
     */
    UpnpContentDirectory.Notifications listener;
    Context context;
    ContentResolver contentResolver;
    /**
     * Created lazily by getWorkerThread and released by close; after close, the next
     * getWorkerThread call creates a fresh one.
     */
    WorkerThread workerThread;
    /**
     * Null until startWebServer succeeds, and null again after stopWebServer. For remote
     * connections, beginGetFullMetadata reports an error while it is null. createWaveRecodeUrl and
     * getProxyUrl dereference it directly, so callers must start the server first.
     */
    LocalMediaWebServer webServer;

    /**
     * Only stores the context and resolver; no query runs and no server starts here. The object
     * can browse the local library immediately, but can hand out remote URLs only after
     * startWebServer.
     */
    public LocalMediaProvider(Context context, ContentResolver contentResolver)
            throws Exception {
        this.context = context;
        this.contentResolver = contentResolver;
    }

    public void startWebServer(int wifiAddress) throws Exception {
        // Stopping first keeps at most one server alive: a second start with a new Wi-Fi address
        // shuts the old instance down before creating the new one. If the constructor below then
        // throws, webServer stays null because the previous instance was already cleared.
        stopWebServer();

        webServer = new LocalMediaWebServer(context, contentResolver, wifiAddress);
    }

    /**
     * Calling this while already stopped does nothing, because the null check skips shutdown.
     */
    public void stopWebServer() {
        if (webServer != null)
        {
            webServer.shutdown();
            // Clearing the field makes later remote metadata requests fail with the Wi-Fi error
            // instead of reaching a server that has been shut down.
            webServer = null;
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Convenience overload that always passes level 0. Routing looks only at the query string,
     * never at queryType. The returned list is discarded, so callers watch the list they passed
     * in.
     */
    public void ExecuteQuery(final int queryType, final MediaList list, String query) {
        ExecuteQuery(queryType, 0, list, query);
    }

    @Override
    public void beginInitialize(UpnpContentDirectory.EndInitializeListener endInitializeListener) {
        // Completes synchronously on the calling thread with a null argument, since the local
        // library needs no connection setup.
        endInitializeListener.onEndInitialize(null);
    }

    @Override
    public MediaList ExecuteQuery(final int queryType, final int level, MediaList list, final String query) {
        // A null list gets a fresh MediaList with media type 0. Otherwise the caller's list is
        // reused and refilled, which beginBrowseRecursive relies on.
        if (list == null) {
            list = new MediaList(this, 0, query);
        }

        // The query is stored on the list before dispatch. The error path reads myList.getQuery(),
        // so it reports the query being run now rather than an earlier one.
        list.setQuery(query);
        MediaList result = null;

        // The root menu is the only branch built synchronously. It is also the only one that fires
        // onQueryComplete; the asynchronous builders signal completion only through the list's
        // ready flag.
        if (query.equals("1")) {
            createRootMenu(level, list);
            result = list;
        }
        else if (query.equals("4")) {
            createSongsMenu(level, list);
            result = list;
        }
        else if (query.equals("5")) {
            createGenresMenu(level, list);
            result = list;
        }
        else if (query.equals("99")) {
            createPodcastsMenu(level, list);
            result = list;
        }
        else if (query.equals("7")) {
            createAlbumsMenu(level, list);
            result = list;
        }
        else if (query.equals("107")) {
            createArtistsMenu(level, list);
            result = list;
        }
        else if (query.equals("108")) {
            createComposersMenu(level, list);
            result = list;
        }
        else if (query.equals("201")) {
            createAlbumArtistsMenu(level, list);
            result = list;
        }
        else if (query.startsWith("R.")){
            createAlbumsForArtist(level, list, query);
            result = list;
        }
        else if (query.equals("F")) {
            createPlaylistsMenu(level, list);
            result = list;
        }
        else if (query.startsWith("A.")){
            createAlbumMenu(level, list, query);
            result = list;
        }
        else if (query.startsWith("r.")){
            createArtistMenu(level, list, query);
            result = list;
        }
        else if (query.startsWith("P.")){
            createPlaylistMenu(level, list, query);
            result = list;
        }
        else if (query.startsWith("g.")){
            createGenreMenu(level, list, query);
            result = list;
        }
        else if (query.startsWith("c.")){
            createAlbumsForComposer(level, list, query);
            result = list;
        }
        else if (query.startsWith("CA.")) {
            createAlbumForComposer(level, list, query);
            result = list;
        }
        else if (query.startsWith("p.")) {
            createPodcastMenu(level, list, query);
            result = list;
        }
        else {
            FireError(level, query, new Exception("Internal error. Invalid device query: " + query));
            result = null;
        }

        return result;
    }

    /**
     * Lists every music track using two background queries. The first builds a map from album ID
     * to artwork; the second reads the tracks, and each track is joined to its art through that
     * map. Artwork therefore costs one query in total rather than one per track.
     */
    private void createSongsMenu(final int level, final MediaList list) {
        final MediaList myList = list;
        final int myLevel = level;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            // Written only on the background thread and read in onPostExecute to choose between
            // the error path and the success path.
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... voids) {
                // Create an artwork dictionary.
                Hashtable<String, String> artworkDictionary = new Hashtable<>();
                Cursor cursor = null;
                try {
                    // A failure in this artwork query is swallowed by the empty catch. The song
                    // list is still built, and every track ends up with an empty art URI.
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM_ART
                            },
                            null, null, null
                    );

                    // Hashtable rejects null values, so an album without art is stored as an empty
                    // string. Every album row read here then has an entry, and a later miss means
                    // the album row itself was absent.
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String artwork = cursor.getString(1);
                        if (artwork == null) {
                            artwork = "";
                        }
                        artworkDictionary.put(id, artwork);
                    }

                } catch (Exception e) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Get all of the songs.
                cursor = null;
                try {
                    // Only rows with a non-zero IS_MUSIC flag are read, which leaves out audio
                    // files the media store does not mark as music.
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.DATA
                            },
                            MediaStore.Audio.Media.IS_MUSIC + " <> 0"
                            , null, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result;
                    // A null cursor yields an empty list rather than an error, so the menu still
                    // ends up ready and empty.
                    if (cursor != null) {
                        // The row count only presizes the vector; the loop still adds exactly one
                        // item per row.
                        result = new Vector<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(0);
                            String albumID = cursor.getString(1);
                            String album = cursor.getString(2);
                            String artist = cursor.getString(3);
                            String title = cursor.getString(4);
                            String fileName = cursor.getString(5);

                            // Create a didl item with the song info.
                            TrackMediaItem mediaObject = new TrackMediaItem(LocalMediaProvider.this);
                            mediaObject.setMediaClass("object.item.audio");
                            // The MediaStore _ID is hex-encoded behind a "T." prefix. For _ID "12"
                            // the ID becomes "T.00310032"; beginGetFullMetadata strips the two
                            // prefix characters and decodes the rest back to "12".
                            String itemId = "T." + encodeTrackKey(id);
                            mediaObject.setID(itemId);
                            mediaObject.setTitle(album);
                            mediaObject.setArtist(artist);
                            mediaObject.setTitle(title);
                            mediaObject.setAlbum(album);
                            mediaObject.setFileName(fileName);
                            // Art is looked up by the track's album ID. If the album was not in
                            // the first query's result, or that query failed, the track falls back
                            // to an empty string.
                            String artwork = artworkDictionary.get(albumID);
                            if (artwork == null) {
                                artwork = "";
                            }

                            mediaObject.setAlbumArtUri(artwork);
                            result.add(mediaObject);
                        }

                        cursor.close();
                    } else {
                        result = new Vector<>();
                    }

                    // The target list is filled and sorted here on the background thread.
                    // Listeners are told only later, from onPostExecute on the UI thread.
                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    // The finally block covers the exception path, where the loop's own close was
                    // never reached.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                // A stored background failure is wrapped in a new Exception and sent through
                // FireError. The list is left not ready, and FireError delivers a separate error
                // list.
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    // This menu calls updateCurrentlyPlayingItem before announcing the change, as
                    // the two album-track menus also do.
                    myList.updateCurrentlyPlayingItem();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception exception) {
                    FireError(myLevel, myList.getQuery(), exception);
                }
            }
        };

        // The task starts here and the method returns immediately, so ExecuteQuery hands back the
        // list while it is still empty and not ready.
        t.execute();
    }

    /**
     * Lists artists from the Artists table. Each container's ID and query is "r." plus the artist
     * key, which createArtistMenu matches against Media.ARTIST_KEY. The key, not the display name,
     * is what links the two levels.
     */
    private void createArtistsMenu(final int level, final MediaList list) {
        final MediaList myList = list;
        final int myLevel = level;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                            new String[] {
                                    MediaStore.Audio.Artists.ARTIST_KEY,
                                    MediaStore.Audio.Artists.ARTIST
                            }, null, null, null);

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String artist = cursor.getString(1);

                        ContainerMediaItem mediaObject = new ContainerMediaItem(LocalMediaProvider.this);
                        String itemQuery = "r." + id;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setMediaClass("object.container.artist");
                        mediaObject.setTitle(artist);

                        result.add(mediaObject);
                    }

                    // Closed before sorting so the provider cursor is released early; the finally
                    // block repeats the close for the exception path.
                    cursor.close();

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    // get() does not block here, because onPostExecute runs only after
                    // doInBackground has returned. The list was already filled in the background,
                    // so only the notifications remain.
                    result = get();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception e) {
                    FireError(myLevel, myList.getQuery(), e);
                }
            }
        };

        t.execute();

    }

    /**
     * Builds composer containers from the Media table. Composer is a per-track column, so distinct
     * names are first gathered in a HashSet and only then turned into items. Each container's ID
     * and query is "c." plus the raw composer name.
     */
    private void createComposersMenu(final int level, final MediaList list) {
        final MediaList myList = list;
        final int myLevel = level;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    // SQL comparison with NULL is never true, so this clause drops tracks whose
                    // composer is null as well as those equal to MediaStore.UNKNOWN_STRING. The
                    // null-or-empty check in the loop still removes empty strings.
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[] {
                                    MediaStore.Audio.AudioColumns.COMPOSER,
                                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                                    MediaStore.Audio.AudioColumns.TITLE
                            }, MediaStore.Audio.AudioColumns.COMPOSER + " <> ?",
                            new String[] {
                                    MediaStore.UNKNOWN_STRING,
                            }, null);

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    // The set collapses the many tracks of one composer into one entry; for
                    // example, twelve tracks by two composers yield two containers.
                    HashSet<String> composers = new HashSet<String>();
                    while (cursor.moveToNext()) {
                        String composer = cursor.getString(0);
                        String albumID = cursor.getString(1);
                        String title = cursor.getString(2);
                        if (!Utility.isNullOrEmpty(composer)) {
                            composers.add(composer);
                        }
                    }

                    cursor.close();

                    // Items are added in the HashSet's unspecified iteration order, before
                    // sortItems runs on the list.
                    for (String composer : composers) {
                        ContainerMediaItem mediaObject = new ContainerMediaItem(LocalMediaProvider.this);

                        String itemQuery = "c." + composer;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setMediaClass("object.container.composer");
                        mediaObject.setTitle(composer);
                        result.add(mediaObject);
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    result = get();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception e) {
                    FireError(myLevel, myList.getQuery(), e);
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "c." queries by listing the albums that contain at least one track whose composer
     * equals the name after the prefix. Each album item carries the query
     * "CA.<albumID>.<composer>", so the next level can filter that album's tracks by both keys.
     */
    private void createAlbumsForComposer(final int level, final MediaList list, String query) {
        // substring(2) drops the "c." prefix. For "c.Ensemble Nord" the key is "Ensemble Nord",
        // which is then matched exactly, including case.
        final String composerKey = query.substring(2);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                // Create an artwork dictionary.
                Hashtable<String, String> artworkDictionary = new Hashtable<>();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM_ART
                            },
                            null, null, null
                    );

                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String artwork = cursor.getString(1);
                        // Albums without art are left out of the map because Hashtable rejects
                        // null values; the lookup below then returns null for them.
                        if (artwork != null) {
                            artworkDictionary.put(id, artwork);
                        }
                    }
                } catch (Exception e) {
                    // Unlike in the song menu, a failed artwork query here aborts the whole menu
                    // and reports an error.
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Read the albums from the android system.
                cursor = null;
                try {
                    // Media rows are per track, so the same album ID appears once for each
                    // matching track.
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[] {
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Media.ARTIST
                            }, MediaStore.Audio.AudioColumns.COMPOSER + "= ?",
                            new String[] {
                                    composerKey
                            }, null);

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    HashSet<String> existingAlbums = new HashSet<>();
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        String album = cursor.getString(1);
                        String albumID = cursor.getString(2);
                        String artist = cursor.getString(3);
                        String artwork = artworkDictionary.get(albumID);
                        if (artwork == null) {
                            artwork = null;
                        }

                        // Only the first matching track of each album creates an item, and later
                        // tracks with the same album ID are skipped. Album title, artist and art
                        // therefore come from that first row.
                        if (existingAlbums.contains(albumID)) {
                            continue;
                        }

                        existingAlbums.add(albumID);
                        AlbumMediaItem mediaObject = new AlbumMediaItem(LocalMediaProvider.this);

                        mediaObject.setMediaClass("object.container.album.musicAlbum");
                        // For album ID 42 and composer "Ensemble.Nord" this produces
                        // "CA.42.Ensemble.Nord". createAlbumForComposer splits at the first dot
                        // after "CA.", which works because a numeric album ID has no dot while the
                        // composer name may.
                        String itemQuery = "CA." + albumID + "." + composerKey;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setTitle(album);
                        mediaObject.setArtist(artist);
                        // Missing art becomes an empty URI, so each album item always gets a
                        // non-null art value.
                        if (artwork == null) {
                            artwork = "";
                        }
                        mediaObject.setAlbumArtUri(artwork);
                        result.add(mediaObject);
                    }

                    cursor.close();

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                // The stored failure is already typed as Exception, so it is passed on without
                // wrapping.
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Lists genres that have at least one member and whose name does not equal any album title.
     * Each genre needs its own membership probe, so the menu costs one query per genre on top of
     * the album and genre queries.
     */
    private void createGenresMenu(final int level, final MediaList list) {
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    // Album titles are collected first so that a genre with the same name as an
                    // album can be skipped below. For example, a genre named "Live" is hidden when
                    // some album is also titled "Live".
                    java.util.Set<String> albumNames = new java.util.HashSet<String>();
                    try {
                        // Query the album names.
                        cursor = contentResolver.query(
                                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Audio.Albums.ALBUM
                                },
                                null, null, null
                        );

                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);
                            albumNames.add(name);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            // Resetting to null stops the outer finally from closing this cursor a
                            // second time if the genre query then fails.
                            cursor = null;
                        }
                    }

                    // Query the genres.
                    Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                    cursor =
                            contentResolver.query(
                                    uri,
                                    new String[]{
                                            MediaStore.Audio.Genres._ID,
                                            MediaStore.Audio.Genres.NAME
                                    }, null, null, null);

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String name = cursor.getString(1);
                        // An exact, case-sensitive match against the set of album titles.
                        if (albumNames.contains(name)) {
                            continue;
                        }

                        // See if there is at least one member
                        boolean isGenreValid = false;
                        Cursor memberCursor = null;
                        try {
                            // The members URI is built by string concatenation: for genre _ID 7 it
                            // is the genres content URI followed by "/7/members".
                            Uri singleGenreMembersUri = Uri.parse(uri.toString() + "/" + id + "/members");
                            memberCursor = contentResolver.query(singleGenreMembersUri,
                                    new String[] {
                                            MediaStore.Audio.Genres.Members._ID
                                    }, null, null, null);

                            // One row is enough to show the genre is not empty. Any failure of the
                            // probe leaves isGenreValid false, so the genre is hidden instead of
                            // failing the menu.
                            if (memberCursor.moveToNext()) {
                                isGenreValid = true;
                            }
                        } catch (Exception e) {

                        }

                        if (memberCursor != null) {
                            memberCursor.close();
                        }

                        if (!isGenreValid) {
                            continue;
                        }

                        ContainerMediaItem mediaObject = new ContainerMediaItem(LocalMediaProvider.this);
                        // Genre containers carry "g." plus the numeric genre _ID, which
                        // createGenreMenu parses with Long.parseLong.
                        String itemQuery = "g." + id;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setMediaClass("object.container.genres");
                        mediaObject.setTitle(name);
                        result.add(mediaObject);
                    }

                    cursor.close();

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    result = get();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception e) {
                    FireError(myLevel, myList.getQuery(), e);
                }
            }
        };

        t.execute();
    }

    /**
     * Lists distinct album-artist names taken from the Albums table's ARTIST column. The container
     * query is "R." plus the name itself, so createAlbumsForArtist matches albums by that exact
     * text rather than by a key.
     */
    private void createAlbumArtistsMenu(final int level, final MediaList list) {
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ARTIST
                            },
                            null, null, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());

                    // Many albums share one artist, so the set keeps only the first album row seen
                    // for each artist name.
                    java.util.Set<String> existingArtists = new HashSet<>();
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String artist = cursor.getString(1);
                        if (existingArtists.contains(artist)) {
                            continue;
                        }

                        existingArtists.add(artist);

                        ContainerMediaItem mediaObject = new ContainerMediaItem(LocalMediaProvider.this);
                        // For an artist named "Nord Ensemble" the query is "R.Nord Ensemble". The
                        // text after the two-character prefix is used verbatim in the next level's
                        // selection.
                        String itemQuery = "R." + artist;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setMediaClass("object.container.artist");
                        mediaObject.setTitle(artist);
                        result.add(mediaObject);
                    }

                    // The cursor stays open until the finally block; items are copied and sorted
                    // first.
                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Lists podcast albums. It finds the genre literally named "Podcast", reads that genre's
     * members, and emits one album item per distinct album ID with the query "p." plus that ID. A
     * library without such a genre yields an empty, ready list rather than an error.
     */
    private void createPodcastsMenu(final int level, final MediaList list) {
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                Vector<MediaObject> result = null;
                String podcastGenreName = "Podcast";
                // The value -1 means no Podcast genre was found; it stays -1 when the name lookup
                // returns no row.
                long podcastGenreID = -1;
                Uri genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

                // Find the podcast genre id (hopefully it is called Podcast)
                try {
                    cursor = contentResolver.query(
                            genreUri,
                            new String[]{
                                    MediaStore.Audio.Genres._ID
                            }, MediaStore.Audio.Genres.NAME + " = ?",
                            new String[]{
                                    podcastGenreName
                            }, null
                    );

                    // If several genres share the name, only the first returned row is used.
                    if (cursor != null && cursor.moveToNext()) {
                        podcastGenreID = cursor.getLong(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Build the appropriate members uri.
                Uri.Builder uriBuilder = ContentUris.withAppendedId(genreUri, podcastGenreID).buildUpon();
                // The members URI is built even when the ID is -1, but it is queried only when a
                // real genre ID was found.
                uriBuilder.appendPath("members");
                Uri genreMembersUri = uriBuilder.build();

                try {
                    result = new Vector<>();
                    // With no Podcast genre, the loop is skipped and the empty vector still goes
                    // through CopyFrom. The caller's list is cleared and later marked ready.
                    if (podcastGenreID != -1) {
                        // Query the members.
                        cursor = contentResolver.query(
                                genreMembersUri,
                                new String[] {
                                        MediaStore.Audio.Genres.Members.ALBUM,
                                        MediaStore.Audio.Genres.Members.ARTIST,
                                        MediaStore.Audio.Genres.Members.ALBUM_ID
                                }, null, null, null
                        );

                        // Art is cached by album ID. Together with existingAlbums, this means at
                        // most one art query per distinct album.
                        Hashtable<String, String> albumKeyToAlbumArt = new Hashtable<>();
                        Set<String> existingAlbums = new HashSet<>();
                        while (cursor.moveToNext()) {
                            String album = cursor.getString(0);
                            String artist = cursor.getString(1);
                            String albumID = cursor.getString(2);

                            // Genre membership is per track, so repeated album IDs are skipped.
                            // Only the first track's album and artist describe each item.
                            if (existingAlbums.contains(albumID)) {
                                continue;
                            }

                            existingAlbums.add(albumID);

                            // Get the corresponding album art.
                            String albumArt = albumKeyToAlbumArt.get(albumID);
                            if (albumArt == null) {
                                Cursor albumCursor = null;
                                try {
                                    // Read the albums from the android system.
                                    albumCursor = contentResolver.query(
                                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                            new String[]{
                                                    MediaStore.Audio.AlbumColumns.ALBUM_ART
                                            }, MediaStore.Audio.Albums._ID + " = ?",
                                            new String[]{
                                                    albumID
                                            },
                                            null
                                    );

                                    if (albumCursor.moveToNext()) {
                                        albumArt = albumCursor.getString(0);
                                    }
                                } catch (Exception e) {
                                    // A failed art lookup becomes an empty URI instead of failing
                                    // the menu.
                                    albumArt = "";
                                } finally {
                                    if (albumCursor != null) {
                                        albumCursor.close();
                                    }
                                }

                                // Hashtable rejects null values, so an album without art is cached
                                // as an empty string.
                                if (albumArt == null) {
                                    albumArt = "";
                                }

                                albumKeyToAlbumArt.put(albumID, albumArt);
                            }

                            AlbumMediaItem mediaObject = new AlbumMediaItem(LocalMediaProvider.this);
                            mediaObject.setMediaClass("object.container.album.musicAlbum");
                            String itemQuery = "p." + albumID;
                            mediaObject.setID(itemQuery);
                            mediaObject.setQuery(itemQuery);
                            mediaObject.setTitle(album);
                            mediaObject.setArtist(artist);

                            if (albumArt == null) {
                                albumArt = "";
                            }

                            mediaObject.setAlbumArtUri(albumArt);
                            result.add(mediaObject);
                        }
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "p." queries by listing the tracks of one podcast album. It resolves the "Podcast"
     * genre again, reads all of its members, and keeps only those whose album ID equals the number
     * after the prefix.
     */
    private void createPodcastMenu(final int level, final MediaList list, String query) {
        final int myLevel = level;
        final MediaList myList = list;

        // For "p.42" this is "42", which is parsed to a long below; a non-numeric suffix makes
        // Long.parseLong throw NumberFormatException.
        final String myQuery = query.substring(2);

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                Vector<MediaObject> result = null;
                String podcastGenreName = "Podcast";
                long podcastGenreID = -1;
                Uri genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                try {
                    cursor = contentResolver.query(
                            genreUri,
                            new String[]{
                                    MediaStore.Audio.Genres._ID
                            }, MediaStore.Audio.Genres.NAME + " = ?",
                            new String[]{
                                    podcastGenreName
                            }, null
                    );

                    if (cursor.moveToNext()) {
                        podcastGenreID = cursor.getLong(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Uri.Builder uriBuilder = ContentUris.withAppendedId(genreUri, podcastGenreID).buildUpon();
                uriBuilder.appendPath("members");
                Uri genreMembersUri = uriBuilder.build();
                long myPodcastID = Long.parseLong(myQuery);
                try {
                    result = new Vector<MediaObject>();
                    if (podcastGenreID != -1) {
                        cursor = contentResolver.query(
                                genreMembersUri,
                                new String[] {
                                        MediaStore.Audio.Genres.Members.ALBUM,
                                        MediaStore.Audio.Genres.Members.ARTIST,
                                        MediaStore.Audio.Genres.Members.TITLE,
                                        MediaStore.Audio.Genres.Members._ID,
                                        MediaStore.Audio.Genres.Members.ALBUM_ID,
                                        MediaStore.Audio.Genres.Members.DATA

                                }, null, null, null
                        );

                        // Keys are boxed longs here, so lookups use the numeric album ID rather
                        // than its string form.
                        Hashtable<Long, String> albumKeyToAlbumArt = new Hashtable<>();
                        while (cursor.moveToNext()) {
                            String album = cursor.getString(0);
                            String artist = cursor.getString(1);
                            String title = cursor.getString(2);
                            String audioID = cursor.getString(3);
                            long albumID = cursor.getLong(4);
                            String data = cursor.getString(5);
                            // Filtering happens in Java rather than in the selection. Every member
                            // of the Podcast genre is read, and non-matching rows are discarded
                            // one at a time.
                            if (albumID != myPodcastID) {
                                continue;
                            }

                            String albumArt = albumKeyToAlbumArt.get(albumID);
                            if (albumArt == null) {
                                Cursor albumCursor = null;
                                try {
                                    albumCursor = contentResolver.query(
                                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                            new String[]{
                                                    MediaStore.Audio.AlbumColumns.ALBUM_ART
                                            }, MediaStore.Audio.Albums._ID + " = ?",
                                            new String[]{
                                                    Long.toString(albumID)
                                            }, null
                                    );

                                    if (albumCursor.moveToNext()) {
                                        albumArt = albumCursor.getString(0);
                                    }
                                } catch (Exception e) {
                                    albumArt = "";
                                } finally {
                                    if (albumCursor != null) {
                                        albumCursor.close();
                                    }
                                }

                                if (albumArt == null) {
                                    albumArt = "";
                                }

                                albumKeyToAlbumArt.put(albumID, albumArt);
                            }

                            TrackMediaItem mediaObject = new TrackMediaItem(LocalMediaProvider.this);
                            mediaObject.setMediaClass("object.item.audio");
                            // Track IDs use the same "T." plus hex-encoded _ID scheme as every
                            // other track list, so beginGetFullMetadata resolves a podcast episode
                            // like any song.
                            String itemID = "T." + encodeTrackKey(audioID);
                            mediaObject.setID(itemID);
                            mediaObject.setTitle(title);
                            mediaObject.setArtist(artist);

                            if (albumArt == null) {
                                albumArt = "";
                            }

                            mediaObject.setAlbumArtUri(albumArt);
                            mediaObject.setAlbum(album);
                            // No track number is read for genre members, so 0 is set on every
                            // item.
                            mediaObject.setOriginalTrackNumber(0);
                            mediaObject.setFileName(data);
                            result.add(mediaObject);
                        }
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Lists every album from the Albums table. Each becomes an album item whose query is "A." plus
     * its numeric _ID, with art taken from a map built by a preceding query.
     */
    private void createAlbumsMenu(final int level, final MediaList list) {
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                // Create an artwork dictionary.
                Hashtable<Long, String> artworkDictionary = new Hashtable<>();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM_ART
                            },
                            null, null, null
                    );

                    while (cursor.moveToNext()) {
                        // Keys come from getLong, so the later lookup must also use the long ID; a
                        // String key would never match in this map.
                        long id = cursor.getLong(0);
                        String artwork = cursor.getString(1);
                        if (artwork != null) {
                            artworkDictionary.put(id, artwork);
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Read the albums from the android system.
                cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM,
                                    android.provider.MediaStore.Audio.Albums.ARTIST
                            },
                            null, null, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        String album = cursor.getString(1);
                        String artist = cursor.getString(2);
                        String artwork = artworkDictionary.get(id);
                        if (artwork == null) {
                            artwork = null;
                        }

                        AlbumMediaItem mediaObject = new AlbumMediaItem(LocalMediaProvider.this);
                        mediaObject.setMediaClass("object.container.album.musicAlbum");
                        // For album _ID 42 the query is "A.42". createAlbumMenu uses the text
                        // after the prefix both as Albums._ID and as Media.ALBUM_ID.
                        String itemQuery = "A." + id;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setTitle(album);
                        mediaObject.setArtist(artist);
                        if (artwork == null) {
                            artwork = "";
                        }
                        mediaObject.setAlbumArtUri(artwork);
                        result.add(mediaObject);
                    }

                    cursor.close();

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Lists playlists as items of class playlistContainer whose query is "P." plus the playlist
     * _ID. Unlike the other menus, this list is not passed through sortItems, so entries keep the
     * order in which the content resolver returned them.
     */
    private void createPlaylistsMenu(final int level, final MediaList list) {
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void,Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                Vector<MediaObject> result;
                try {
                    cursor = contentResolver.query(
                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Playlists._ID,
                                    MediaStore.Audio.Playlists.NAME
                            },
                            null, null, null
                    );

                    // Create the result vector.
                    result = new Vector<>(cursor.getCount());
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(0);
                            String name = cursor.getString(1);

                            AlbumMediaItem mediaObject = new AlbumMediaItem(LocalMediaProvider.this);
                            // AlbumMediaItem serves as the item type for playlists too; the media
                            // class is what marks them as playlists.
                            mediaObject.setMediaClass("object.container.playlistContainer");
                            String itemQuery = "P." + id;
                            mediaObject.setID(itemQuery);
                            mediaObject.setQuery(itemQuery);
                            mediaObject.setTitle(name);
                            result.add(mediaObject);
                        }

                        cursor.close();
                    }

                    myList.CopyFrom(0, result, false);

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    result = get();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception e) {
                    FireError(myLevel, myList.getQuery(), e);
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "R." queries from the album-artist menu by listing albums whose Albums.ARTIST equals
     * the name after the prefix. Each album links to "A." plus its ID, exactly as in the full
     * album menu, so both paths end in createAlbumMenu.
     */
    private void createAlbumsForArtist(final int level, final MediaList list, String query) {
        // substring(2) keeps everything after "R.", so names containing dots pass through
        // unchanged; for example, "R.A.B. Trio" gives "A.B. Trio".
        final String artistKey = query.substring(2);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                // Create an artwork dictionary.
                Hashtable<Long, String> artworkDictionary = new Hashtable<>();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM_ART
                            },
                            null, null, null
                    );

                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        String artwork = cursor.getString(1);
                        if (artwork != null) {
                            artworkDictionary.put(id, artwork);
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Read the albums from the android system.
                cursor = null;
                try {
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    android.provider.MediaStore.Audio.Albums._ID,
                                    android.provider.MediaStore.Audio.Albums.ALBUM,
                                    android.provider.MediaStore.Audio.Albums.ARTIST
                            },
                            android.provider.MediaStore.Audio.Albums.ARTIST + "= ?",
                            new String[] {
                                artistKey
                            }, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        String album = cursor.getString(1);
                        String artist = cursor.getString(2);
                        String artwork = artworkDictionary.get(id);
                        if (artwork == null) {
                            artwork = null;
                        }

                        AlbumMediaItem mediaObject = new AlbumMediaItem(LocalMediaProvider.this);
                        mediaObject.setMediaClass("object.container.album.musicAlbum");
                        String itemQuery = "A." + id;
                        mediaObject.setID(itemQuery);
                        mediaObject.setQuery(itemQuery);
                        mediaObject.setTitle(album);
                        mediaObject.setArtist(artist);
                        if (artwork == null) {
                            artwork = "";
                        }
                        mediaObject.setAlbumArtUri(artwork);
                        result.add(mediaObject);
                    }

                    cursor.close();

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "A." queries by listing one album's tracks. A first query reads the album's title,
     * artist and art. A second reads its tracks from the Media table by ALBUM_ID, and every track
     * shares the album-level title and art.
     */
    private void createAlbumMenu(final int level, final MediaList list, String query) {
        final String albumKey = query.substring(2);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                String album = null;
                String artist = null;
                String art = null;

                // Find the album name, artist, and art.
                Cursor albumCursor = null;
                try {
                    albumCursor = contentResolver.query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Albums.ALBUM,
                                    MediaStore.Audio.Albums.ARTIST,
                                    MediaStore.Audio.Albums.ALBUM_ART
                            }, MediaStore.Audio.Albums._ID + "= ?",
                            new String[]{
                                    albumKey
                            }, null
                    );

                    // Move to the first result.
                    albumCursor.moveToNext();

                    // The result of moveToNext is not checked. If no album row has this ID, the
                    // cursor sits past the end, getString throws, and the menu is reported as an
                    // error.
                    album = albumCursor.getString(0);
                    artist = albumCursor.getString(1);
                    art = albumCursor.getString(2);

                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    // Close it
                    if (albumCursor != null) {
                        albumCursor.close();
                    }
                }

                // Get the songs.
                Cursor cursor = null;

                try {
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.TRACK,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.YEAR,
                                    MediaStore.Audio.Media.DURATION,
                                    MediaStore.Audio.Media.DATA
                            },
                            MediaStore.Audio.Media.ALBUM_ID + " = ?",
                            new String[]{
                                    albumKey
                            }, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String track = cursor.getString(1);
                        String title = cursor.getString(2);
                        String artistName = cursor.getString(3);
                        String year = cursor.getString(4);
                        int duration = cursor.getInt(5);
                        String fileName = cursor.getString(6);

                        // Create a new track item.
                        TrackMediaItem trackItem = new TrackMediaItem(LocalMediaProvider.this);
                        trackItem.setMediaClass("object.item.audio");
                        String trackKey = "T." + encodeTrackKey(id);
                        trackItem.setID(trackKey);
                        trackItem.setTitle(title);
                        trackItem.setArtist(artistName);
                        // art is normalized on the first row; later rows see the empty string and
                        // skip this branch.
                        if (art == null) {
                            art = "";
                        }
                        trackItem.setAlbumArtUri(art);
                        trackItem.setAlbum(album);
                        trackItem.setDate(year);
                        // Milliseconds are rounded up to whole seconds: 185001 ms gives (185001 +
                        // 999) / 1000 = 186 s, while 185000 ms stays at 185 s.
                        trackItem.setDuration(Utility.secondsToDuration((duration + 999)/ 1000));
                        // TRACK is parsed as a plain integer. An empty value, or one that
                        // Integer.parseInt rejects, leaves the track number unset instead of
                        // failing the list.
                        if (!Utility.isNullOrEmpty(track)) {
                            try {
                                int originalTrackNumber = Integer.parseInt(track);
                                trackItem.setOriginalTrackNumber(originalTrackNumber);
                            } catch (Exception e) {

                            }
                        }

                        trackItem.setFileName(fileName);
                        result.add(trackItem);
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    myList.updateCurrentlyPlayingItem();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "CA." queries by listing one album's tracks restricted to one composer. The album
     * row supplies title and art. The Media selection then requires both ALBUM_ID and COMPOSER to
     * match, so an album with tracks by several composers shows only this composer's tracks.
     */
    private void createAlbumForComposer(final int level, final MediaList list, String query) {
        // substring(3) drops "CA.", and the first dot then separates album ID from composer. For
        // "CA.42.Ensemble.Nord" the key is "42.Ensemble.Nord", nPos is 2, the album is "42" and
        // the composer is "Ensemble.Nord". A key with no dot makes indexOf return -1, so substring
        // throws synchronously inside ExecuteQuery.
        String key = query.substring(3);
        int nPos = key.indexOf('.');
        final String albumKey = key.substring(0, nPos);
        final String composerKey = key.substring(nPos + 1);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Exception exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                String album = null;
                String artist = null;
                String art = null;

                Cursor albumCursor = null;
                try {
                    albumCursor = contentResolver.query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Albums.ALBUM,
                                    MediaStore.Audio.Albums.ARTIST,
                                    MediaStore.Audio.Albums.ALBUM_ART
                            }, MediaStore.Audio.Albums._ID + "= ?",
                            new String[]{
                                    albumKey
                            }, null
                    );

                    // Unlike createAlbumMenu, a missing album row is tolerated here: title, artist
                    // and art stay null, and the tracks are still listed with an empty art URI.
                    if (albumCursor.moveToNext()) {
                        album = albumCursor.getString(0);
                        artist = albumCursor.getString(1);
                        art = albumCursor.getString(2);
                    }
                } finally {
                    if (albumCursor != null) {
                        albumCursor.close();
                    }
                }

                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.TRACK,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.YEAR,
                                    MediaStore.Audio.Media.DURATION,
                                    MediaStore.Audio.Media.DATA
                            },
                            MediaStore.Audio.Media.ALBUM_ID + " = ?" + " AND " + MediaStore.Audio.AudioColumns.COMPOSER + " = ?",
                            new String[] {
                                    albumKey,
                                    composerKey
                            }, null
                    );

                    // Create the result vector.
                    Vector<MediaObject> result = new Vector<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String trackKey = cursor.getString(0);
                        String track = cursor.getString(1);
                        String title = cursor.getString(2);
                        String artistName = cursor.getString(3);
                        String year = cursor.getString(4);
                        int duration = cursor.getInt(5);
                        String fileName = cursor.getString(6);

                        // Create a new track item.
                        TrackMediaItem trackItem = new TrackMediaItem(LocalMediaProvider.this);
                        trackItem.setMediaClass("object.item.audio");
                        String trackKey2 = "T." + encodeTrackKey(trackKey);
                        trackItem.setID(trackKey2);
                        trackItem.setTitle(title);
                        trackItem.setArtist(artistName);
                        if (art == null) {
                            art = "";
                        }
                        trackItem.setAlbumArtUri(art);
                        trackItem.setAlbum(album);
                        trackItem.setDate(year);
                        // Duration is rounded up to whole seconds in the same way as in
                        // createAlbumMenu.
                        trackItem.setDuration(Utility.secondsToDuration((duration + 999)/ 1000));
                        if (!Utility.isNullOrEmpty(track)) {
                            try {
                                int originalTrackNumber = Integer.parseInt(track);
                                trackItem.setOriginalTrackNumber(originalTrackNumber);
                            } catch (Exception e) {

                            }
                        }

                        trackItem.setFileName(fileName);
                        result.add(trackItem);
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Exception e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), exception);
                } else {
                    myList.updateCurrentlyPlayingItem();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "r." queries by listing every track whose Media.ARTIST_KEY equals the key after the
     * prefix. Album art is fetched once per distinct album ID and cached for the rest of the loop.
     */
    private void createArtistMenu(final int level, final MediaList list, String query) {
        final String artistKey = query.substring(2);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.TRACK,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.YEAR
                            }, MediaStore.Audio.Media.ARTIST_KEY + " = ?", new String[] {
                                    artistKey
                            }, null
                    );

                    Hashtable<String, String> albumKeyToAlbumArt = new Hashtable<String, String>();
                    Vector<MediaObject> result = new Vector<MediaObject>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String audioID = cursor.getString(0);
                        String track = cursor.getString(1);
                        String album = cursor.getString(2);
                        String albumKey = cursor.getString(3);
                        String title = cursor.getString(4);
                        String artist = cursor.getString(5);
                        String year = cursor.getString(6);
                        // The first track of each album runs one art query, and later tracks of
                        // that album read the cached value. The number of art queries therefore
                        // equals the number of distinct albums, not tracks.
                        String albumArt = albumKeyToAlbumArt.get(albumKey);
                        if (albumArt == null) {
                            Cursor albumCursor = null;
                            try {
                                // Read the album art from the android system.
                                albumCursor = contentResolver.query(
                                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{
                                                MediaStore.Audio.AlbumColumns.ALBUM_ART
                                        }, MediaStore.Audio.Albums._ID + " = ?",
                                        new String[] {
                                                albumKey
                                        }, null
                                );

                                if (albumCursor.moveToNext()) {
                                    albumArt = albumCursor.getString(0);
                                }

                            } catch (Exception e) {
                                albumArt = "";
                            } finally {
                                if (albumCursor != null) {
                                    albumCursor.close();
                                }
                            }

                            // A failed query and an album without art both end up as an empty
                            // string, and that is the value cached.
                            if (albumArt == null) {
                                albumArt = "";
                            }

                            albumKeyToAlbumArt.put(albumKey, albumArt);
                        }

                        // DATA and DURATION are not read in this query, so setFileName and
                        // setDuration are not called for these items. beginGetFullMetadata reads
                        // DATA again when full metadata is requested.
                        TrackMediaItem mediaObject = new TrackMediaItem(LocalMediaProvider.this);
                        mediaObject.setMediaClass("object.item.audio");
                        String itemId = "T." + encodeTrackKey(audioID);
                        mediaObject.setID(itemId);
                        mediaObject.setTitle(title);
                        mediaObject.setArtist(artist);
                        if (albumArt == null) {
                            albumArt = "";
                        }
                        mediaObject.setAlbumArtUri(albumArt);
                        mediaObject.setAlbum(album);
                        mediaObject.setDate(year);
                        if (!Utility.isNullOrEmpty(track)) {
                            try {
                                int originalTrackNumber = Integer.parseInt(track);
                                mediaObject.setOriginalTrackNumber(originalTrackNumber);
                            } catch (Exception e) {

                            }
                        }

                        result.add(mediaObject);
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable t) {
                    exception = t;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                    return;
                }
                try {
                    result = get();
                    myList.FireDataSetChanged();
                    myList.setIsReady(true);
                } catch (Exception e) {
                    FireError(myLevel, myList.getQuery(), e);
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "g." queries by listing all members of the genre whose _ID follows the prefix.
     * Per-album art is cached as in the artist menu.
     */
    private void createGenreMenu(final int level, final MediaList list, String query) {
        final int myLevel = level;
        final MediaList myList = list;

        final String myQuery = query.substring(2);

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Cursor cursor = null;
                long genreID = Long.parseLong(myQuery);
                Uri genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                // ContentUris.withAppendedId plus appendPath builds "<genres URI>/<id>/members",
                // the same shape that createGenresMenu builds by string concatenation.
                Uri.Builder uriBuilder = ContentUris.withAppendedId(genreUri, genreID).buildUpon();
                uriBuilder.appendPath("members");
                Uri genreMembersUri = uriBuilder.build();

                try {
                    // Create a list for the result.
                    Vector<MediaObject> result = new Vector<>();

                    // Now execute a query.
                    cursor = contentResolver.query(
                            genreMembersUri,
                            new String[] {
                                    MediaStore.Audio.Genres.Members.ALBUM,
                                    MediaStore.Audio.Genres.Members.ARTIST,
                                    MediaStore.Audio.Genres.Members.TITLE,
                                    MediaStore.Audio.Genres.Members._ID,
                                    MediaStore.Audio.Genres.Members.ALBUM_ID,
                                    MediaStore.Audio.Genres.Members.DATA

                            }, null, null, null
                    );

                    Hashtable<String, String> albumKeyToAlbumArt = new Hashtable<>();
                    while (cursor.moveToNext()) {
                        String album = cursor.getString(0);
                        String artist = cursor.getString(1);
                        String title = cursor.getString(2);
                        String audioID = cursor.getString(3);
                        String albumID = cursor.getString(4);
                        String data = cursor.getString(5);

                        // Art is cached by album ID, so tracks from the same album share one
                        // lookup.
                        String albumArt = albumKeyToAlbumArt.get(albumID);
                        if (albumArt == null) {
                            Cursor albumCursor = null;
                            try {
                                // Read it from the android system.
                                albumCursor = contentResolver.query(
                                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{
                                                MediaStore.Audio.AlbumColumns.ALBUM_ART
                                        }, MediaStore.Audio.Albums._ID + " = ?",
                                        new String[] {
                                                albumID
                                        }, null
                                );

                                if (albumCursor.moveToNext()) {
                                    albumArt = albumCursor.getString(0);
                                }

                            } catch (Exception e) {
                                albumArt = "";
                            } finally {
                                if (albumCursor != null) {
                                    albumCursor.close();
                                }
                            }

                            if (albumArt == null) {
                                albumArt = "";
                            }

                            albumKeyToAlbumArt.put(albumID, albumArt);
                        }

                        TrackMediaItem mediaObject = new TrackMediaItem(LocalMediaProvider.this);
                        mediaObject.setMediaClass("object.item.audio");
                        String itemID = "T." + encodeTrackKey(audioID);
                        mediaObject.setID(itemID);
                        mediaObject.setTitle(title);
                        mediaObject.setArtist(artist);
                        if (albumArt == null) {
                            albumArt = "";
                        }

                        mediaObject.setAlbumArtUri(albumArt);
                        mediaObject.setAlbum(album);
                        mediaObject.setOriginalTrackNumber(0);
                        mediaObject.setFileName(data);
                        result.add(mediaObject);
                    }

                    myList.CopyFrom(0, result, false);
                    myList.sortItems(getContext());

                    return result;
                } catch (Throwable e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    /**
     * Handles "P." queries by reading one playlist's members through the playlist members URI, in
     * ascending play_order. Album art is joined per album through a cache, and one track item is
     * emitted per member.
     */
    private void createPlaylistMenu(final int level, final MediaList list, String query) {
        final String playlistKey = query.substring(2);
        final int myLevel = level;
        final MediaList myList = list;

        AsyncTask<Void, Void, Vector<MediaObject>> t = new AsyncTask<Void, Void, Vector<MediaObject>>() {
            Throwable exception;

            @Override
            protected Vector<MediaObject> doInBackground(Void... params) {
                Vector<MediaObject> result;
                Cursor cursor = null;
                try {
                    // Now execute a query using the android provider.
                    cursor = contentResolver.query(
                            android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistKey)),
                            new String[] {
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                                    MediaStore.Audio.Media.DATA
                            },
                            null, null, "play_order ASC"
                    );

                    Hashtable<String, String> albumKeyToAlbumArt = new Hashtable<String, String>();
                    Vector<MediaObject> result2 = new Vector<MediaObject>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String album = cursor.getString(0);
                        String artist = cursor.getString(1);
                        String title = cursor.getString(2);
                        String albumKey = cursor.getString(3);
                        // AUDIO_ID is the track's row in the Media table rather than the
                        // membership row. The encoded item ID therefore resolves in
                        // beginGetFullMetadata the same way as a song from any other list.
                        String titleKey = cursor.getString(4);
                        String fileName = cursor.getString(5);
                        String albumArt = albumKeyToAlbumArt.get(albumKey);
                        if (albumArt == null) {
                            Cursor albumCursor = null;
                            try {
                                // Read the album art from the android system
                                albumCursor = contentResolver.query(
                                        android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{
                                                MediaStore.Audio.AlbumColumns.ALBUM_ART
                                        }, MediaStore.Audio.Albums._ID + " = ?",
                                        new String[] {
                                                albumKey
                                        }, null
                                );

                                if (albumCursor.moveToNext()) {
                                    albumArt = albumCursor.getString(0);
                                }
                            } catch (Exception e) {
                                albumArt = "";
                            } finally {
                                if (albumCursor != null) {
                                    albumCursor.close();
                                }
                            }

                            if (albumArt == null) {
                                albumArt = "";
                            }

                            albumKeyToAlbumArt.put(albumKey, albumArt);
                        }

                        TrackMediaItem mediaObject = new TrackMediaItem(LocalMediaProvider.this);
                        mediaObject.setMediaClass("object.item.audio");
                        String trackKey = "T." + encodeTrackKey(titleKey);
                        mediaObject.setID(trackKey);
                        mediaObject.setTitle(title);
                        mediaObject.setArtist(artist);
                        if (albumArt == null) {
                            albumArt = "";
                        }
                        mediaObject.setAlbumArtUri(albumArt);
                        mediaObject.setAlbum(album);
                        mediaObject.setOriginalTrackNumber(0);
                        mediaObject.setFileName(fileName);
                        result2.add(mediaObject);
                    }

                    // result is assigned only after the list is filled. A throw anywhere above
                    // returns null from the catch instead.
                    myList.CopyFrom(0, result2, false);
                    myList.sortItems(getContext());
                    result = result2;
                } catch (Throwable e) {
                    exception = e;
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Vector<MediaObject> result) {
                if (exception != null) {
                    FireError(myLevel, myList.getQuery(), new Exception(exception));
                } else {
                    try {
                        result = get();
                        myList.FireDataSetChanged();
                        myList.setIsReady(true);
                    } catch (Exception e) {
                        FireError(myLevel, myList.getQuery(), e);
                    }
                }
            }
        };

        t.execute();
    }

    // Synchronously create the root menu.
    private void createRootMenu(int myLevel, MediaList myList) {
        // The root entries come from a bundled raw DIDL resource, not from the media store, and
        // they are parsed on the calling thread.
        Resources resources = getContext().getResources();
        InputStream xmlFile = resources.openRawResource(R.raw.android_root_didl_menu);
        try {
            myList.parseBrowseResult(this, xmlFile);
        } catch (Exception e) {
            // A parse failure is rethrown unchecked, so it escapes ExecuteQuery to the caller
            // instead of producing an error item.
            throw new RuntimeException("Failed to create database.", e);
        } finally {
            // Close failures are ignored. At this point the list is either already parsed or the
            // exception above is already propagating.
            try {
                xmlFile.close();
            } catch (Exception e) {
            }
        }

        // Ready is set before the listener hears about completion, so a listener that reads the
        // list sees its final contents.
        myList.setIsReady(true);
        FireQueryComplete(myLevel, myList);
    }

    /**
     * Forwards to the subscriber if there is one; nothing is queued for a later subscriber.
     */
    private void FireQueryComplete(int level, MediaList result) {
        if (listener != null) {
            listener.onQueryComplete(level, result);
        }
    }

    /**
     * Reports a failure by handing the listener a new one-item list of class "error". The list's
     * only entry is titled with the readable message, and the list's query is the failed query.
     * The list that was being loaded is not touched, so it stays not ready.
     */
    private void FireError(int level, String retryQuery, Exception exception) {
        String message = ErrorDialog.getExceptionMessage(context, exception);
        MediaList updatedList = new MediaList(this, 0, retryQuery);
        updatedList.setMediaClass("error");
        MediaObject errorItem = new MediaObject();
        errorItem.setMediaClass("error");
        errorItem.setTitle(message);
        updatedList.add(errorItem);
        if (listener != null) {
            listener.onError(level, updatedList);
        }
    }

    /**
     * Only one listener is kept; a second Subscribe replaces the first without any notice.
     */
    @Override
    public void Subscribe(UpnpContentDirectory.Notifications listener) {
        this.listener = listener;
    }

    @Override
    public void Unsubscribe() {
        this.listener = null;
    }

    /**
     * There is no extra metadata for local items, so the callback runs immediately on the calling
     * thread and the object is left unchanged.
     */
    @Override
    public void beginUpdateMetadata(MediaObject mediaObject, String metadataFilter, UpnpContentDirectory.EndGetTrackMetadata callback) {
        callback.onEndGetTrackMetadata();
    }

    /**
     * A constant identity for the local library that does not depend on the device or on the web
     * server.
     */
    @Override
    public String getDeviceUniqueName() {
        return "uri:LocalDevice";
    }

    @Override
    public String getModelURL() {
        return "http://www.media-app.example/player";
    }

    @Override
    public void cancelMetadataRequest(UpnpContentDirectory.MetadataRequestHandle handle) {

    }

    /**
     * Completes synchronously by handing back the same item, and returns a null handle.
     * cancelMetadataRequest ignores its argument, so passing that null handle to it has no effect.
     */
    @Override
    public UpnpContentDirectory.MetadataRequestHandle queueMetadataRequest(MediaObject item,
                                                                           String metadataFilter,
                                                                           UpnpContentDirectory.OnMetadataUpdated pendingAlbumArtUpdate) {
        // The local device doesn't need the source information.
        pendingAlbumArtUpdate.onMetadataReceived(item);
        return null;
    }

    /**
     * Resolves a track ID of the form "T.<hex>" to its media-store row and builds a single-item
     * DIDL-Lite document for it. For a local connection, the resource and art are file paths;
     * otherwise both are URLs from the web server, and without a server the call fails with a
     * Wi-Fi error. Failures after decoding go through callback.onError. Success delivers both the
     * XML text and its parsed Didl.
     */
    @Override
    public void beginGetFullMetadata(String objectID, EndGetFullMetadata callback, boolean isLocalConnection) {
        Didl didl;
        // substring(2) removes the "T." prefix added by the list builders. "T.00310032" leaves
        // "00310032", which decodes to _ID "12".
        String trackKey = objectID.substring(2);
        String didlXml;
        try {
            trackKey = decodeTrackKey(trackKey);
        } catch (Exception e) {
            callback.onError(e);
        }

        // Get the song information.
        Cursor surfaceCursor = null;
        try {
            surfaceCursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.YEAR,
                            MediaStore.Audio.Media.DATA
                    }, MediaStore.Audio.Media._ID + " = ?",
                    new String[] {
                        trackKey
                    }, null
            );

            // An ID with no matching row is reported directly, and the finally block still closes
            // the cursor.
            if (!surfaceCursor.moveToNext()) {
                callback.onError(new Exception("Item does not exist."));
                return;
            }

            String albumKey = surfaceCursor.getString(0);
            String album = surfaceCursor.getString(1);
            String artist = surfaceCursor.getString(2);
            String title = surfaceCursor.getString(3);
            long duration = surfaceCursor.getLong(4);
            String year = surfaceCursor.getString(5);
            String data = surfaceCursor.getString(6);

            String albumArtUri;
            // A null or empty album ID gives an empty art URI. That still produces an albumArtURI
            // element below, because only null suppresses the element.
            if (Utility.isNullOrEmpty(albumKey)) {
                albumArtUri = "";
            } else {
                if (isLocalConnection) {
                    // getArtworkFileName returns null when no album row matches, an empty string
                    // for an album without art, and otherwise the stored art path.
                    albumArtUri = getArtworkFileName(albumKey);
                } else if (webServer != null) {
                    // Remote art is always requested with a ".jpg" extension, whatever the art
                    // file's actual type.
                    albumArtUri = webServer.createArtworkUrl(albumKey, ".jpg");
                } else {
                    // Thrown inside the try, so it becomes the cause of the generic media-database
                    // error passed to onError.
                    throw new Exception("No Wi-Fi connection.");
                }
            }

            // Get the media URI.
            String fileName;
            if (isLocalConnection) {
                fileName = data;
            } else if (webServer != null) {
                // The URL is built from the decoded _ID and the file path. The same path is what
                // getProtocolInfo reads the extension from.
                fileName = webServer.createMediaUrl(trackKey, data);
            } else {
                throw new Exception("No Wi-Fi connection.");
            }

            // Create the didl metadata.
            StringBuilder builder = new StringBuilder();
            builder.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                    "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                    "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");

            builder.append("<item id=");
            builder.append(XmlHelpers.encodeXmlAttribute(objectID));
            builder.append(">");

            XmlHelpers.appendElement(builder, "dc:title", title);
            XmlHelpers.appendElement(builder, "dc:creator", artist);
            builder.append("<res duration=");
            // DURATION is in milliseconds and goes straight to the millisecond converter. The list
            // builders instead round up to seconds first.
            String xduration = Utility.millisecondsToDuration(duration);
            builder.append(XmlHelpers.encodeXmlAttribute(xduration));
            // Types with no protocolInfo entry, such as images or files without an extension,
            // throw here and the whole request fails.
            String protocolInfo = getProtocolInfo(data);
            builder.append(" protocolInfo=");
            builder.append(XmlHelpers.encodeXmlAttribute(protocolInfo));
            builder.append(">");
            builder.append(XmlHelpers.encodeXmlText(fileName));
            builder.append("</res>");
            // Every track is classed as musicTrack in full metadata, while browse lists use
            // object.item.audio.
            builder.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
            XmlHelpers.appendElement(builder, "upnp:album", album);
            // Only a year is stored, so the date is padded to January 1: "1999" becomes
            // "1999-01-01". A null year omits the element.
            if (year != null) {
                XmlHelpers.appendElement(builder, "dc:date", year + "-01-01");
            }

            // Null comes only from getArtworkFileName when the album row is missing; in that case
            // the element is left out entirely.
            if (albumArtUri != null) {
                builder.append("<upnp:albumArtURI dlna:profileID=\"JPEG_TN\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
                builder.append(XmlHelpers.encodeXmlText(albumArtUri));
                builder.append("</upnp:albumArtURI>");
            }

            builder.append("</item>");
            builder.append("</DIDL-Lite>");
            didlXml = builder.toString();
            // The built text is parsed back so the callback gets both forms. A parse failure lands
            // in the catch like any other error.
            didl = Didl.parse(didlXml);
            callback.onEndGetFullMetadata(didlXml, didl);
        } catch (Throwable t) {
            callback.onError(new Exception("Error fetching item from media database.", t));
        } finally {
            if (surfaceCursor != null) {
                surfaceCursor.close();
            }
        }
    }

    // Returns the album art file for the specified album id.
    // Returns an empty string if there is no album art.
    // Returns null if the album key is not valid.
    private String getArtworkFileName(String albumKey) {
        // Query exceptions are not caught here; when called from beginGetFullMetadata they reach
        // its outer catch and become an onError report.
        Cursor albumCursor = null;
        try {
            // Read the album art from the media store.
            albumCursor = contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Albums.ALBUM_ART
                    }, "_id = ?",
                    new String[]{
                            albumKey
                    }, null
            );

            // Return null if the album is not valid.
            if (!albumCursor.moveToNext()) {
                return null;
            }

            // Return an empty string if the art is null.
            String fileName = albumCursor.getString(0);
            if (fileName == null) {
                fileName = "";
            }

            return fileName;
        } finally {
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
    }

    /**
     * Encodes a song key as four hex digits per character.
     */
    static final private String hexValues = "0123456789ABCDEF";
    /**
     * Each UTF-16 char is written as its nibbles from highest to lowest, so the output is exactly
     * four times the input length and uses only 0-9 and uppercase A-F. For "12", '1' (0x31) gives
     * "0031" and '2' (0x32) gives "0032", producing "00310032".
     */
    static String encodeTrackKey(String s) {
        StringBuilder builder = new StringBuilder(s.length() * 4);
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            builder.append(hexValues.charAt((c >> 12) & 0xF));
            builder.append(hexValues.charAt((c >> 8) & 0xF));
            builder.append(hexValues.charAt((c >> 4) & 0xF));
            builder.append(hexValues.charAt((c) & 0xF));
        }

        return builder.toString();
    }

    /**
     * Decodes a song key.
     * @param string encoded string.
     * @return The original string.
     */
    static String decodeTrackKey(String string) throws ParseException {
        // Integer division means up to three trailing characters after the last full group of four
        // are ignored; a 10-character input decodes to two chars.
        char[] vs = new char[string.length() / 4];
        int ix = 0;
        for (int i = 0; i < vs.length; i++) {
            int c = 0;
            // Each group is read as a big-endian base-16 number: for "0031", c goes 0, 0, 3, then
            // 3*16+1 = 49, which is '1'.
            for (int n = 0; n < 4; n++) {
                c = c * 16;
                char b = string.charAt(ix++);
                // The lookup uses the same uppercase digit table that encodeTrackKey writes from.
                int hex = hexValues.indexOf(b);
                c += hex;
            }

            vs[i] = (char)c;
        }

        return new String(vs);
    }

    /**
     * Maps a path's extension, compared case-insensitively, to a MIME type. It returns null when
     * there is no dot or the extension is not listed.
     */
    static String getMimeType(String source) throws Exception {
        String mimeType = null;
        // The last dot anywhere in the string is used, even one inside a directory name.
        // "/music/a.b/song" yields ".b/song", which matches nothing and returns null, while
        // "/music/a.b/song.MP3" yields ".mp3" and audio/mpeg.
        int pos = source.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }

        String extension = source.substring(pos).toLowerCase();
        if (extension.equals(".flac")) {
            mimeType = "audio/flac";
        } else if (extension.equals(".ogg") || extension.equals(".oga")) {
            mimeType = "audio/ogg";
        } else if (extension.equals(".mp4") || extension.equals(".m4a")) {
            mimeType = "audio/mp4";
        } else if (extension.equals(".wav")) {
            mimeType = "audio/wav";
        } else if (extension.equals(".mp3")){
            mimeType = "audio/mpeg";
        } else if (extension.equals(".jpg") || extension.equals(".jpeg")) {
            mimeType = "image/jpeg";
        } else if (extension.equals(".png")) {
            mimeType = "image/png";
        } else if (extension.equals(".gif")) {
            mimeType = "image/gif";
        } else if (extension.equals(".wma")) {
            mimeType = "audio/x-ms-wma";
        }

        return mimeType;
    }

    /**
     * Builds the four-field UPnP protocolInfo string (protocol, network, content format,
     * additional info) for a file path, based on its MIME type. Only six audio types have entries.
     * Images and unknown types throw, which beginGetFullMetadata turns into an error report.
     */
    static String getProtocolInfo(String source) throws Exception {
        String mimeType = getMimeType(source);
        if (mimeType == null) {
            throw new Exception("Can't determine MIME type of " + source);
        }

        String info;
        if (mimeType.equals("audio/mp4")) {
            // Formats with a DLNA profile name (AAC, MP3, WMA) include DLNA.ORG_PN. Ogg, FLAC and
            // WAV carry only the operation, conversion and flag parameters.
            info = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/mpeg")) {
            info ="http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/x-ms-wma")) {
            info = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/ogg")) {
            info = "http-get:*:audio/ogg:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/flac")) {
            info = "http-get:*:audio/flac:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/wav")) {
            info = "http-get:*:audio/wav:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else {
            throw new Exception("Can't determine MIME type of " + source);
        }

        return info;
    }

    /**
     * Returns the DLNA parameters from protocolInfo's fourth field without DLNA.ORG_CI. It returns
     * null when the type is unknown or has no entry; WAV and image types return null here even
     * though WAV has a protocolInfo.
     */
    static String getContentFeatures(String source) {
        String contentFeatures = null;

        String mimeType = null;
        // getMimeType declares Exception, so the call is wrapped, and any throw is treated as an
        // unknown type.
        try {
            mimeType = getMimeType(source);
        } catch (Exception e) {
            return null;
        }

        if (mimeType == null) {
            contentFeatures = null;
        } else if (mimeType.equals("audio/mp4")) {
            contentFeatures = "DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/mpeg")) {
            contentFeatures ="DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/x-ms-wma")) {
            contentFeatures = "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/ogg")) {
            contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (mimeType.equals("audio/flac")) {
            contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }

        return contentFeatures;
    }

    /**
     * A fixed display name for the local library.
     */
    @Override
    public String getDeviceFriendlyName() {
        return "Local";
    }

    /**
     * Always null; local items get their art URIs from the list builders and from
     * beginGetFullMetadata instead.
     */
    @Override
    public String getAlbumArtworkURI(int mediaType, String id){
        return null;
    }

    /**
     * Delegates to the web server without a null check, so startWebServer must have run first.
     */
    public String createWaveRecodeUrl(DidlResource pcmResource) {
        return webServer.createWaveRecodeUrl(pcmResource);
    }

    /**
     * Every media type starts at query "1", which ExecuteQuery builds synchronously from the raw
     * root resource.
     */
    @Override
    public String getRootQuery(int mediaType) {
        return "1";
    }

    /**
     * There is no network session for the local library, so there is nothing to reset.
     */
    @Override
    public void resetConnection() {

    }

    /**
     * Only the worker thread is released here. The web server is stopped separately through
     * stopWebServer and keeps running after close.
     */
    @Override
    public void close() {
        if (workerThread != null) {
            workerThread.close();
            workerThread = null;
        }
    }

    /**
     * Lazily creates the thread on first use and reuses it until close clears the field.
     */
    private WorkerThread getWorkerThread() {
        if (workerThread == null) {
            workerThread = new WorkerThread("LocalMediaProvider worker thread.");
        }

        return workerThread;
    }

    /**
     * Walks the tree below nodeID depth-first and reports leaf items whose class starts with
     * objectClass, one batch per container. A single MediaList is reused for every container. Each
     * time the list becomes ready, the listener pushes child container IDs onto a stack, compacts
     * matching items to the front and reports them. It then either finishes or reruns ExecuteQuery
     * on the list with the next popped ID.
     */
    @Override
    public void beginBrowseRecursive(final int mediaType,
                                     String nodeID,
                                     String metadataFilter,
                                     String objectClass,
                                     RecursiveBrowseListener callback) {
        final RecursiveBrowseListener myCallback = callback;
        final java.util.Stack<String> nodeStack = new Stack<>();
        final int myMediaType = mediaType;
        final String myObjectClass = objectClass;
        try {
            // The list is created with the caller's media type, and its initial query string is
            // replaced by ExecuteQuery before any use.
            MediaList list = new MediaList(this, mediaType, "object.container");
            list.setIsReadyChangedListener(new MediaList.IsReadyChangedListener() {
                @Override
                public void onIsReadyChanged(MediaList list, boolean isReady) {
                    // The listener also fires when the list is reset to not ready below, and those
                    // calls return at once.
                    if (!isReady) {
                        return;
                    }

                    int ix = 0;
                    // Containers go onto the stack and matching items are copied down to index ix.
                    // With objectClass "object.item.audio", the list [container C, track T1, other
                    // X, track T2] becomes [T1, T2], with C pushed and X dropped.
                    for (int i = 0; i < list.size(); i++) {
                        MediaObject obj = list.get(i);
                        String objClass = obj.getMediaClass();
                        // The container test comes first, so containers are never reported as
                        // items, even when objectClass itself starts with "object.container".
                        if (objClass.startsWith("object.container")) {
                            // Add the node to stack.
                            nodeStack.push(obj.getID());
                        } else if (objClass.startsWith(myObjectClass)) {
                            // ix never passes i, so an entry is overwritten only after it has been
                            // read.
                            list.set(ix, obj);
                            ix++;
                        }
                    }

                    // Fire an items received if there are any.
                    list.setSize(ix);
                    // Containers with no matching items produce no onItemsReceived call, so the
                    // callback sees only non-empty batches.
                    if (ix != 0) {
                        myCallback.onItemsReceived(list);
                    }

                    // Process the next item or notify that we've finished.
                    if (nodeStack.size() == 0) {
                        // Completion is reported only when the stack is empty after a container
                        // has been processed. A node with child containers therefore triggers more
                        // queries before onQueryComplete.
                        myCallback.onQueryComplete();
                    } else {
                        // Execute the next query.
                        list.setSize(0);
                        // Setting the list not ready before ExecuteQuery re-arms the listener,
                        // which fires again when the background task calls setIsReady(true). The
                        // node ID can serve as the query because every container built in this
                        // class uses the same string for ID and query. The stack is LIFO, so the
                        // most recently pushed container is visited next.
                        list.setIsReady(false);
                        String node = nodeStack.pop();
                        ExecuteQuery(0, list, node);
                    }
                }
            });

            // When nodeID is "1", createRootMenu sets the list ready inside this call, so the
            // first step of the walk runs before beginBrowseRecursive returns.
            ExecuteQuery(0, list, nodeID);
        } catch (Exception e){
            // Only exceptions thrown synchronously land here, such as a root parse failure.
            // Failures inside background tasks go through FireError instead.
            callback.onError(e);
        }
    }

    /**
     * Paged browsing is not provided; every call throws UpnpException, so local browsing goes
     * through ExecuteQuery and beginBrowseRecursive.
     */
    @Override
    public void beginBrowse(int mediaType,
                            String nodeID,
                            String metadataFilter,
                            int startingIndex,
                            int requestedCount,
                            String sortCriteria,
                            MediaList existingListOpt,
                            UpnpContentDirectory.EndMediaQuery callback)
            throws UpnpException {
        throw new UpnpException("Not implemented.");
    }

    /**
     * Like createWaveRecodeUrl, this needs a running web server.
     */
    public String getProxyUrl(String sourceURI) {
        return webServer.getProxyUrl(sourceURI);
    }
}
