/*
 * Presents saved playlists and favorite locations as a browsable tree of MediaItems under one
 * fixed device id, and leaves storage to PlaylistDirectory. A node id is either a fixed container
 * id ("0", "Audio", "Video", "Image", "Recent", "Favorite") or a type prefix followed by a numeric
 * id, such as "Audio/42". makeNodeId builds that second form and parseNodeId reads it back, so
 * their prefixes must stay in step. getMediaItem and getMediaItemList try the fixed containers
 * first and only then parse the id. When a favorite location is added with artwork that is not a
 * resource icon, the artwork is first copied to a local cache file on a background task, and the
 * favorite is stored only after that.
 */
package com.daltevo.media;

import android.content.Context;
import android.net.Uri;

import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Log;
import com.daltevo.netcaster.R;
import com.daltevo.readers.ByteStreamReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements IMediaItemProvider over PlaylistDirectory; the only instance state is the Context
 * used to reach the directory.
 */
public class PlaylistMediaProvider implements IMediaItemProvider {

    /**
     * Node id prefix for favorite location entries, shared by makeNodeId,
     * makeMediaItemFromFavoriteLocationInfo and getNodeType.
     */
    static final String FAVORITE_LOCATIONS_PREFIX = "Favorites/";
    /**
     * Device id set on every MediaItem this class creates, so callers can route those items back
     * here; it is not final.
     */
    public static String PLAYLIST_PROVIDER_DEVICE_ID = "$playlist$";
    /**
     * parseNodeId treats exactly this id as FavoriteLocations with playlist id 0.
     */
    public static final String FAVORITE_LOCATIONS_CONTAINER_NODE_ID = "Favorite";
    /**
     * Root container id; getMediaItemList expands it into the Audio, Video and Image containers.
     */
    private static final String ROOT_NODE_ID = "0";
    private static final String RECENT_PLAYLISTS_CONTAINER_NODE_ID = "Recent";
    private static final String AUDIO_PLAYLISTS_CONTAINER_NODE_ID = "Audio";
    private static final String VIDEO_PLAYLISTS_CONTAINER_NODE_ID = "Video";
    private static final String PICTURE_PLAYLISTS_CONTAINER_NODE_ID = "Image";
    /**
     * Each prefix ends in "/" because parseNodeId keeps the slash in the text it hands to
     * getNodeType.
     */
    private static final String AUDIO_PLAYLISTS_PREFIX = "Audio/";
    private static final String VIDEO_PLAYLISTS_PREFIX = "Video/";
    private static final String PICTURE_PLAYLISTS_PREFIX = "Image/";
    private static final String RECENT_PLAYLISTS_PREFIX = "Recent/";
    static final String FAVORITES_PLAYLIST_NAME = "#Favorites";
    private static final String RECENT_PLAYLISTS_NODE_PREFIX = "Recent";
    /**
     * Used to obtain the PlaylistDirectory instance for nearly every operation.
     */
    Context context;

    public PlaylistMediaProvider(Context context)
    {
        this.context = context;
    }

    /**
     * Returns a one-element array holding the root playlist container.
     */
    public static MediaItem[] getPlaylistRootLocation()
    {
        return new MediaItem[] { getFixedMediaItem() };
    }

    /**
     * Returns a one-element array holding the favorite locations container.
     */
    public static MediaItem[] getFavoriteLocationsRootLocation()
    {
        return new MediaItem[] { getFixedMediaItem(PlaylistType.FavoriteLocations) };
    }

    /**
     * The root container item, whose node id is "0".
     */
    static MediaItem getFixedMediaItem() {
        return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.playlists_node_name,
                ResourceIconUrls.IC_PLAYLIST_BLACK_24DP, ROOT_NODE_ID,
                "object.container.$playlistRoot$");
    }

    /**
     * Names are sorted with a Collator at PRIMARY strength, so case and accents are ignored; "abc"
     * and "ABC" compare equal and their relative order is left to the sort. An IOException yields
     * an empty array rather than an error.
     */
    public static String[] getPlaylistNames(Context context, PlaylistType playlistType)
    {
        try {
            List<String> playlistNames = PlaylistDirectory.getInstance(context).getPlaylists(playlistType);
            Collator coll = Collator.getInstance(Locale.getDefault());
            coll.setStrength(Collator.PRIMARY);
            Collections.sort(playlistNames, coll);
            return playlistNames.toArray(new String [playlistNames.size()]);
        }
        catch (IOException e)
        {
            return new String[0];
        }
    }

    /**
     * Passes the favorite location content type to PlaylistDirectory for conversion to the
     * target's content type.
     */
    public static String getTargetContentType(String contentType)
    {
        return PlaylistDirectory.convertFavoriteLocationContentType(contentType);
    }

    public static MediaItem getTargetMediaItemProxy(MediaItem item)
    {
        String contentType = item.getContentType();
        if (!contentType.startsWith("object.container.$favoriteLocation$"))
            throw new IllegalArgumentException("Can only call this method on Favorite Location media items.");
        String targetContentType = PlaylistDirectory.convertFavoriteLocationContentType(contentType);
        MediaItem proxy = new MediaItem(item.getDeviceID(), "#", item.getIconResource(), item.getNodeID(), targetContentType);
        proxy.setArtworkResource(item.getArtworkResource());
        return proxy;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Maps a playlist type to its fixed container; Invalid and any other value throw
     * IllegalArgumentException.
     */
    public static MediaItem getFixedMediaItem(PlaylistType playlistType) {
        MediaItem mediaItem;

        switch (playlistType) {
            case Audio:
                mediaItem = getFixedMediaItem(AUDIO_PLAYLISTS_CONTAINER_NODE_ID);
                break;
            case Video:
                mediaItem = getFixedMediaItem(VIDEO_PLAYLISTS_CONTAINER_NODE_ID);
                break;
            case Picture:
                mediaItem = getFixedMediaItem(PICTURE_PLAYLISTS_CONTAINER_NODE_ID);
                break;
            case Recent:
                mediaItem = getFixedMediaItem(RECENT_PLAYLISTS_CONTAINER_NODE_ID);
                break;
            case FavoriteLocations:
                mediaItem = getFixedMediaItem(FAVORITE_LOCATIONS_CONTAINER_NODE_ID);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return mediaItem;
    }

    /**
     * The order of checks decides the result. Item kinds are tested first, then playlist
     * containers by content type prefix, then other containers by content flags. Because the audio
     * flag is tested before the image flag, a container with both flags is Audio. Anything that is
     * not a container and matches no kind check is Invalid.
     */
    public static PlaylistType getPlaylistType(MediaItem mediaItem) {
        if (mediaItem.isAudioTrack())
            return PlaylistType.Audio;
        else if (mediaItem.isAudioAlbumOrFavoritesAudioAlbum())
            return PlaylistType.Audio;
        else if (mediaItem.isImage())
            return PlaylistType.Picture;
        else if (mediaItem.isAudioPlaylist())
            return PlaylistType.Audio;
        else if (mediaItem.isSlideshow())
            return PlaylistType.Picture;
        else if (mediaItem.isVideoPlaylist())
            return PlaylistType.Video;
        else if (mediaItem.isRecentPlaylist())
            return PlaylistType.Recent;
        else if (mediaItem.isVideo())
            return PlaylistType.Video;
        else if (mediaItem.isImage())
            return PlaylistType.Picture;
        else if (mediaItem.isContainer()) {
            if (mediaItem.isPlaylist())
            {
                final String contentType = mediaItem.getContentType();
                // These prefixes match the content types createPlaylistItem assigns, so a playlist
                // this class creates classifies back to its own type.
                if (contentType.startsWith("object.container.playlistContainer.audio"))
                    return PlaylistType.Audio;
                else if (contentType.startsWith("object.container.playlistContainer.video"))
                    return  PlaylistType.Video;
                else if (contentType.startsWith("object.container.playlistContainer.image"))
                    return  PlaylistType.Picture;
                else if (contentType.startsWith("object.container.playlistContainer.favorites"))
                    return PlaylistType.FavoriteLocations;
                else if (contentType.startsWith("object.container.playlistContainer.recents"))
                    return PlaylistType.Recent;
            }
            // A container with no known content flags cannot hold a playlist.
            if (mediaItem.getContentTypeFlags() == MediaItem.UNKNOWN_CONTENT_TYPE_FLAG)
                return PlaylistType.Invalid;
            if ((mediaItem.getContentTypeFlags() & MediaItem.AUDIO_ITEM_TYPE_FLAG) != 0)
                return PlaylistType.Audio;
            if ((mediaItem.getContentTypeFlags() & MediaItem.IMAGE_ITEM_TYPE_FLAG) != 0)
                return PlaylistType.Picture;
            return PlaylistType.Invalid;
        } else
            return PlaylistType.Invalid;
    }

    /**
     * Loads every playlist of one type and sorts by title with a PRIMARY-strength collator, so
     * "rock" and "Rock" sort together.
     */
    private MediaItemList getMediaItemList(Context context, PlaylistType playlistType) {
        MediaItemList list = PlaylistDirectory.getInstance(getContext()).getPlaylistItems(context, playlistType);
        final Collator coll = Collator.getInstance(Locale.getDefault());
        coll.setStrength(Collator.PRIMARY);
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem mediaItem1, MediaItem mediaItem2) {
                return coll.compare(mediaItem1.getTitle(), mediaItem2.getTitle());
            }
        });
        return list;
    }

    /**
     * Titles come back in the same collator order as getMediaItemList.
     */
    public String[] getCurrentPlaylistNames(PlaylistType playlistType) {
        PlaylistDirectory.getInstance(getContext());
        MediaItemList list = getMediaItemList(getContext(), playlistType);
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i).getTitle(getContext());
        return result;
    }

    /**
     * A node id that has no '/' or a non-numeric tail parses to null, and then nothing is deleted
     * and no error is raised. Only the numeric id reaches removePlaylist; the type is not passed.
     */
    public void deletePlaylist(MediaItem mediaItem) throws Exception {
        ParsedNodeId parsedNodeId = parseNodeId(mediaItem.getNodeID());
        if (parsedNodeId == null)
            return;
        PlaylistDirectory.getInstance(getContext()).removePlaylist(parsedNodeId.playlistId);
    }
    public void addToPlaylist(PlaylistType playlistType, String playlistName, List<MediaItem> mediaItems) throws Exception {
        PlaylistDirectory.getInstance(getContext()).addToPlaylist(playlistType, playlistName, mediaItems);
    }
    /**
     * Wraps the single item in a list and calls the list overload.
     */
    public void addToPlaylist(PlaylistType playlistType, String playlistName, MediaItem mediaItem) throws Exception {
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
        mediaItems.add(mediaItem);
        addToPlaylist(playlistType, playlistName, mediaItems);
    }

    /**
     * Passes the whole list for the named playlist to the directory in one call.
     */
    public void setPlaylist(PlaylistType playlistType, String playlistName, MediaItemList mediaItems) throws Exception {
        PlaylistDirectory.getInstance(getContext()).setModifiedPlaylist(playlistType, playlistName, mediaItems);
    }

    /**
     * Favorite locations cannot be renamed here; renameFavoriteLocation handles them.
     */
    public void renamePlayList(PlaylistType playlistType, String playlistName, PlaylistInfo newPlaylistInfo) throws Exception {
        if (playlistType == PlaylistType.FavoriteLocations)
            throw new IllegalArgumentException();
        PlaylistDirectory.getInstance(getContext()).renamePlaylist(getContext(), playlistType, playlistName, newPlaylistInfo);
    }

    /**
     * Unlike deletePlaylist, an unparseable node id here throws IllegalArgumentException.
     */
    public void removeItemFromPlaylist(MediaItem playlistItem, MediaItem itemToRemove) throws IOException {
        ParsedNodeId parsedNodeId = parseNodeId(playlistItem.getNodeID());
        if (parsedNodeId == null)
            throw new IllegalArgumentException();
        PlaylistDirectory.getInstance(context).removeItemFromPlaylist(parsedNodeId.getPlaylistType(), parsedNodeId.getPlaylistId(), itemToRemove);
    }

    /**
     * Change notifications from PlaylistDirectory, registered through addListener and
     * removeListener.
     */
    public interface Listener {
        void onPlaylistAdded(PlaylistType playlistType, long playlistId);
        void onPlaylistRenamed(PlaylistType playlistType, long playlistId);
        void onPlaylistDeleted(PlaylistType playlistType, long playlistId);
        void onPlaylistItemsModified(PlaylistType playlistType, long playlistId);
        void onFavoritesModified();
    }

    /**
     * Fixed containers are checked first, so "Favorite" returns the container item even though
     * parseNodeId would also accept it. Any other id without a numeric tail returns null. The
     * device and flags arguments are not used.
     */
    @Override
    public MediaItem getMediaItem(Context context, String device, String nodeId, int flags) throws Exception {
        MediaItem fixedMediaItem = getFixedMediaItem(nodeId);
        if (fixedMediaItem != null)
            return fixedMediaItem;
        ParsedNodeId parsedNodeId = parseNodeId(nodeId);
        if (parsedNodeId != null)
            return PlaylistDirectory.getInstance(context).getPlaylistItem(parsedNodeId.getPlaylistType(), parsedNodeId.getPlaylistId());
        return null;
    }

    /**
     * Content types here must match the prefixes getPlaylistType checks. For example, Audio with
     * id 7 gives node id "Audio/7" and content type "object.container.playlistContainer.audio".
     * FavoriteLocations gets the bare favorite location type with no target suffix.
     */
    static MediaItem createPlaylistItem(PlaylistType playlistType, long id, String name, ArtworkResource art)
    {
        String contentType;

        switch (playlistType) {
            case Audio:
                contentType = "object.container.playlistContainer.audio";
                break;
            case Video:
                contentType = "object.container.playlistContainer.video";
                break;
            case Picture:
                contentType = "object.container.playlistContainer.image";
                break;
            case Recent:
                contentType = "object.container.playlistContainer.recents";
                break;
            case FavoriteLocations:
                contentType = "object.container.$favoriteLocation$";
                break;
            default:
                throw new IllegalArgumentException();
        }

        MediaItem mediaItem = new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, name, art,
                makeNodeId(playlistType, id), contentType);
        // The numeric id is also stored on the item, alongside the node id.
        mediaItem.setID(id);
        return mediaItem;
    }

    /**
     * Builds the id that parseNodeId reverses; for example, Recent with 12 gives "Recent/12".
     */
    private static String makeNodeId(PlaylistType playlistType, long playlistId)
    {
        String prefix;

        switch (playlistType) {
            case Audio:
                prefix = AUDIO_PLAYLISTS_PREFIX;
                break;
            case Video:
                prefix = VIDEO_PLAYLISTS_PREFIX;
                break;
            case Picture:
                prefix = PICTURE_PLAYLISTS_PREFIX;
                break;
            case Recent:
                prefix = RECENT_PLAYLISTS_PREFIX;
                break;
            case FavoriteLocations:
                prefix = FAVORITE_LOCATIONS_PREFIX;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return prefix + Long.toString(playlistId);
    }

    /**
     * Returns null for any id that is not a fixed container, which callers treat as a cue to parse
     * the id instead.
     */
    private static MediaItem getFixedMediaItem(String nodeId)
    {
        switch (nodeId)
        {
            case ROOT_NODE_ID:
                return getFixedMediaItem();
            case AUDIO_PLAYLISTS_CONTAINER_NODE_ID:
                return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.audio_playlists,
                        ResourceIconUrls.AUDIO_PLAYLIST_ICON_URL, AUDIO_PLAYLISTS_CONTAINER_NODE_ID,
                        "object.container.$playlists$.audio");
            case VIDEO_PLAYLISTS_CONTAINER_NODE_ID:
                return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.video_playlists,
                        ResourceIconUrls.VIDEO_PLAYLIST_ICON_URL, VIDEO_PLAYLISTS_CONTAINER_NODE_ID,
                        "object.container.$playlists$.video");
            case PICTURE_PLAYLISTS_CONTAINER_NODE_ID:
                return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.picture_playlists,
                        ResourceIconUrls.SLIDESHOW_ICON_URL, PICTURE_PLAYLISTS_CONTAINER_NODE_ID,
                        "object.container.$playlists$.image");
            case RECENT_PLAYLISTS_CONTAINER_NODE_ID:
                return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.recent_playlists,
                        ResourceIconUrls.RECENT_ICON_URL, RECENT_PLAYLISTS_CONTAINER_NODE_ID,
                        "object.container.$playlists$.recent");
            case FAVORITE_LOCATIONS_CONTAINER_NODE_ID:
                return new MediaItem(PLAYLIST_PROVIDER_DEVICE_ID, R.string.favorite_locations,
                        ResourceIconUrls.FAVORITE_LOCATION_ICON_URL, FAVORITE_LOCATIONS_CONTAINER_NODE_ID,
                        "object.container.playlistContainer.favorites");
            default:
                return null;
        }
    }

    /**
     * Delegates to the node-id overload.
     */
    @Override
    public MediaItemList getMediaItemList(Context context, MediaItem mediaItem, int flags) throws Exception {
        return getMediaItemList(context, mediaItem.getDeviceID(), mediaItem.getNodeID(), flags);
    }

    /**
     * The sort order is not used; results come back in the order the node-id overload returns
     * them.
     */
    @Override
    public MediaItemList getMediaItemList(Context context, MediaItem mediaItem, int flags, MediaItemSortOrder sortOrder) throws Exception {
        return getMediaItemList(context, mediaItem.getDeviceID(), mediaItem.getNodeID(), flags);
    }

    /**
     * Results are always returned whole, so no interim listener is stored.
     */
    @Override
    public void setInterimResultsListener(InterimResultsListener listener)
    {

    }

    /**
     * Fixed ids list their contents directly, and anything else must parse as prefix/number. For
     * example, "Video/3" parses to (Video, 3) and reads that playlist. "Foo" has no slash and
     * throws "Invalid node id.", while "Foo/3" reaches getNodeType, which throws
     * IllegalArgumentException.
     */
    @Override
    public MediaItemList getMediaItemList(Context context, String device, String nodeId, int flags) throws Exception {
        switch (nodeId) {
            case ROOT_NODE_ID:
                return getRootMediaItemList(context);
            case AUDIO_PLAYLISTS_CONTAINER_NODE_ID:
                return getMediaItemList(context, PlaylistType.Audio);
            case VIDEO_PLAYLISTS_CONTAINER_NODE_ID:
                return getMediaItemList(context, PlaylistType.Video);
            case PICTURE_PLAYLISTS_CONTAINER_NODE_ID:
                return getMediaItemList(context, PlaylistType.Picture);
            case RECENT_PLAYLISTS_CONTAINER_NODE_ID:
                return getMediaItemList(context, PlaylistType.Recent);
            case FAVORITE_LOCATIONS_CONTAINER_NODE_ID:
                return getFavoriteMediaItemList(context, flags);
        }

        ParsedNodeId parsedNodeId = parseNodeId(nodeId);
        if (parsedNodeId == null)
            throw new Exception("Invalid node id.");
        return getMediaItemList(context, parsedNodeId.getPlaylistType(), parsedNodeId.getPlaylistId());
    }

    /**
     * The flags are not used; every stored favorite location item is returned.
     */
    private MediaItemList getFavoriteMediaItemList(Context context, int flags) throws Exception {
        return PlaylistDirectory.getInstance(getContext()).readFavoriteLocationMediaItems();
    }

    /**
     * The node id "Favorites/<id>" and the content type
     * "object.container.$favoriteLocation$.<target type>" are the forms parseNodeId and
     * getTargetMediaItemProxy accept.
     */
    private static MediaItem makeMediaItemFromFavoriteLocationInfo(FavoriteLocationInfo info)
    {
        MediaItem mediaItem = new MediaItem(info.getDeviceId(), info.getTitle(), info.getOriginalIconResource(),
                FAVORITE_LOCATIONS_PREFIX + Long.toString(info.getNodeId()), "object.container.$favoriteLocation$." + info.getTargetContentType());
        mediaItem.isEnabled();
        return mediaItem;
    }

    /**
     * Uses the target's artwork, or its icon when there is no artwork. Resource icons, or no image
     * at all, are stored at once. Any other image is copied locally first, so the favorite is
     * saved only in a later callback, after this method has returned. Save errors in that path are
     * logged, not thrown to the caller.
     */
    public void addFavoriteLocation(FavoriteLocationInfo favoriteLocationInfo) throws Exception {
        final PlaylistDirectory directory = PlaylistDirectory.getInstance(getContext());
        final MediaItem targetMediaitem = favoriteLocationInfo.getTargetItem();
        ArtworkResource artworkResource = targetMediaitem.getArtworkResource();
        if (artworkResource == null)
            artworkResource = targetMediaitem.getIconResource();
        if (artworkResource != null && !ResourceIconUrls.isResourceIconUrl(artworkResource))
        {
            final FavoriteLocationInfo info = favoriteLocationInfo;
            copyIconToLocalStorage(artworkResource, new CopyResult() {
                @Override
                public void onComplete(ArtworkResource copiedArtworkResource) {
                    info.setOriginalIconResource(copiedArtworkResource);
                    // The display icon is replaced only when it was the target's artwork; an icon
                    // that differs from it is left as it is.
                    if (info.getIconResource().equals(targetMediaitem.getArtworkResource()))
                        info.setIconResource(copiedArtworkResource);
                    // update cached icon on favoritelocation object
                    info.getTargetItem().setArtworkResource(copiedArtworkResource);
                    // The cached target item now points at the local copy, for both artwork and
                    // icon.
                    info.getTargetItem().setIconResource(copiedArtworkResource);

                    try {
                        directory.addToFavorites(info);
                    } catch (IOException e) {
                        Log.error(e);
                    }
                }

                // If the copy fails, the favorite is still stored with its original image
                // references.
                @Override
                public void onError(Exception e) {
                    try {
                        directory.addToFavorites(info);
                    } catch (IOException f) {
                        Log.error(f);
                    }
                }
            });
        }
        else {
            directory.addToFavorites(favoriteLocationInfo);
        }
    }

    /**
     * Runs the update on an AsyncIoTask and returns at once. Its completion and error handlers are
     * empty, so the caller hears nothing about success or failure.
     */
    public void updateFavorites(final MediaItemList mediaItemList)
    {
        new MediaItemList(mediaItemList);

        final AsyncIoTask updateFavoritesTask = new AsyncIoTask() {
            @Override
            protected void doInBackground() throws Exception {
                PlaylistDirectory.getInstance(PlaylistMediaProvider.this.context).updateFavorites(mediaItemList);
            }

            @Override
            protected void onPostExecute() {

            }

            @Override
            protected void onPostExecuteException(Exception e) {

            }
        };
        updateFavoritesTask.execute();
    }

    /**
     * Receives the result of copyIconToLocalStorage: the new local artwork, or the exception that
     * stopped the copy.
     */
    private interface CopyResult
    {
        void onComplete(ArtworkResource artworkResource);
        void onError(Exception e);
    }

    /**
     * Reads the artwork URL through ByteStreamReader and writes the bytes to a cache file supplied
     * by PlaylistDirectory. It then describes that file as a Large ArtworkResource, using the file
     * URI and the reader's MIME type and size. The outcome goes to the callback through the task's
     * post-execute methods.
     */
    private void copyIconToLocalStorage(ArtworkResource artworkResource, CopyResult copyResult)
    {
        final ArtworkResource artResource = artworkResource;
        final CopyResult callback = copyResult;

        final AsyncIoTask copyIconToLocalStorageTask = new AsyncIoTask() {
            // Set in doInBackground and read in onPostExecute, which runs only when the background
            // step did not throw.
            ArtworkResource newArtworkResource;

            @Override
            protected void doInBackground() throws Exception {
                Uri uri = Uri.parse(artResource.getUrl());
                File dstFile = null;
                try (ByteStreamReader reader = ByteStreamReader.open(PlaylistMediaProvider.this.context, uri, null))
                {
                    InputStream src = reader.getWrappedInputStream();
                    dstFile = createCachedBitmapFile();
                    // The output stream is opened in append mode.
                    try (FileOutputStream dst = new FileOutputStream(dstFile, true))
                    {
                        // Copies in 64 KiB (65536-byte) chunks until read returns -1 at end of
                        // stream.
                        byte[] buffer = new byte[64 * 1024];
                        int bytesRead;
                        while ((bytesRead = src.read(buffer)) != -1)
                            dst.write(buffer, 0, bytesRead);
                    }
                    reader.getMimeType();
                    newArtworkResource = new ArtworkResource(dstFile.toURI().toString(), reader.getMimeType(), reader.size(), ArtworkResource.Type.Large);
                }
                catch (Throwable e)
                {
                    // a partially written cache file is of no use
                    if (dstFile != null)
                        dstFile.delete();
                    // Rethrown so the task takes the exception path and calls onError instead of
                    // onComplete.
                    throw e;
                }
            }

            @Override
            protected void onPostExecute() {
                callback.onComplete(newArtworkResource);
            }

            @Override
            protected void onPostExecuteException(Exception e) {
                callback.onError(e);
            }
        };

        copyIconToLocalStorageTask.execute();
    }

    /**
     * The cache file location and name are chosen by PlaylistDirectory.
     */
    private File createCachedBitmapFile() throws IOException {
        return PlaylistDirectory.getInstance(getContext()).getCachedIconFile();
    }

    /**
     * Checks for a playlist by type and name.
     */
    public boolean doesPlaylistExist(PlaylistType playlistType, String playlistName) {
        return PlaylistDirectory.getInstance(getContext()).doesPlaylistExist(playlistType, playlistName);
    }

    /**
     * Creates the playlist described by the PlaylistInfo.
     */
    public void createPlaylist(PlaylistInfo playlistInfo) throws IOException {
        PlaylistDirectory.getInstance(context).createPlaylist(context, playlistInfo);
    }

    public PlaylistInfo getPlaylistInfo(PlaylistType playlistType, String playlistName)
    {
        return PlaylistDirectory.getInstance(context).getPlaylistInfo(playlistType, playlistName);
    }

    /**
     * Expects a node id of the form "Favorites/<n>" and looks up the favorite by its numeric part.
     */
    public FavoriteLocationInfo getFavoriteLocationInfo(String nodeId)
    {
        ParsedNodeId parsedNodeId = parseNodeId(nodeId);
        return PlaylistDirectory.getInstance(context).getFavoriteLocationInfo(parsedNodeId.getPlaylistId());
    }

    /**
     * Same node id form as getFavoriteLocationInfo; returns the item the favorite points to.
     */
    public MediaItem getFavoriteLocationTargetItem(String nodeId)
    {
        ParsedNodeId parsedNodeId = parseNodeId(nodeId);
        return PlaylistDirectory.getInstance(context).getFavoriteLocationTargetItem(parsedNodeId.getPlaylistId());
    }

    /**
     * The rename path for favorite locations, since renamePlayList rejects them.
     */
    public void renameFavoriteLocation(FavoriteLocationInfo info) throws Exception {
        PlaylistDirectory.getInstance(context).renameFavoriteLocation(info);
    }

    /**
     * Nothing is run in a way that can be stopped, so cancel does nothing.
     */
    @Override
    public void cancel() {

    }

    /**
     * Only the numeric part of the node id identifies the favorite to remove.
     */
    public void removeFavoriteLocation(MediaItem mediaItem) throws Exception {
        ParsedNodeId parsedNodeId = parseNodeId(mediaItem.getNodeID());
        PlaylistDirectory.getInstance(context).removeFavoriteLocation(parsedNodeId.getPlaylistId());
    }

    /**
     * Splits at the first '/' and keeps the slash in the prefix. For example, "Audio/42" gives
     * index 5, prefix "Audio/" and id 42, so the result is (Audio, 42). "Audio" or "Audio/x"
     * returns null, "Favorite" returns (FavoriteLocations, 0), and an unknown prefix such as
     * "Foo/1" throws from getNodeType instead of returning null.
     */
    static ParsedNodeId parseNodeId(String nodeId)
    {
        if (nodeId.equals(FAVORITE_LOCATIONS_CONTAINER_NODE_ID))
            return new ParsedNodeId(PlaylistType.FavoriteLocations, 0);

        int index = nodeId.indexOf('/');
        if (index == -1)
            return null;
        String s = nodeId.substring(0, index + 1);
        long playlistId;
        try {
            playlistId = Long.parseLong(nodeId.substring(index + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        PlaylistType playlistType = getNodeType(s);
        return new ParsedNodeId(playlistType, playlistId);
    }

    /**
     * The directory call takes the id first and the type second.
     */
    private MediaItemList getMediaItemList(Context context, PlaylistType playlistType, long playlistId) throws IOException {
        return PlaylistDirectory.getInstance(context).getPlaylist(playlistId, playlistType);
    }

    /**
     * The prefix must include the trailing slash, exactly as parseNodeId passes it.
     */
    private static PlaylistType getNodeType(String nodeIdPrefix) {
        switch (nodeIdPrefix) {
            case AUDIO_PLAYLISTS_PREFIX:
                return PlaylistType.Audio;
            case VIDEO_PLAYLISTS_PREFIX:
                return PlaylistType.Video;
            case PICTURE_PLAYLISTS_PREFIX:
                return PlaylistType.Picture;
            case FAVORITE_LOCATIONS_PREFIX:
                return PlaylistType.FavoriteLocations;
            case RECENT_PLAYLISTS_PREFIX:
                return PlaylistType.Recent;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Immutable pair of playlist type and numeric id, produced by parseNodeId.
     */
    static class ParsedNodeId
    {
        private final PlaylistType playlistType;
        private final long playlistId;

        ParsedNodeId(PlaylistType playlistType, long playlistId)
        {
            this.playlistType = playlistType;
            this.playlistId = playlistId;
        }

        PlaylistType getPlaylistType() {
            return playlistType;
        }

        long getPlaylistId() {
            return playlistId;
        }
    }

    /**
     * Built from the root item, then the Audio, Video and Image containers are added in that
     * order. Recent and Favorite are not listed here but can still be opened by id. If adding
     * fails, the exception is caught and the list keeps what was added up to that point.
     */
    private MediaItemList getRootMediaItemList(Context context) throws Exception {
        MediaItemList mediaItemList = new MediaItemList(getMediaItem(context, PLAYLIST_PROVIDER_DEVICE_ID, ROOT_NODE_ID, 0));
        try {
            mediaItemList.add(getMediaItem(context, PLAYLIST_PROVIDER_DEVICE_ID, AUDIO_PLAYLISTS_CONTAINER_NODE_ID, 0));
            mediaItemList.add(getMediaItem(context, PLAYLIST_PROVIDER_DEVICE_ID, VIDEO_PLAYLISTS_CONTAINER_NODE_ID, 0));
            mediaItemList.add(getMediaItem(context, PLAYLIST_PROVIDER_DEVICE_ID, PICTURE_PLAYLISTS_CONTAINER_NODE_ID, 0));
        } catch (Exception e) {
        }
        return mediaItemList;
    }

    /**
     * The listener is registered on the PlaylistDirectory for this context.
     */
    public static void addListener(Context context, Listener listener)
    {
        PlaylistDirectory.getInstance(context).addListener(listener);
    }

    public static void removeListener(Context context, Listener listener)
    {
        PlaylistDirectory.getInstance(context).removeListener(listener);
    }

    /**
     * No search is done; the result is a list built from the given item alone.
     */
    @Override
    public MediaItemList search(Context context, MediaItem mediaItem, String queryString) throws Exception {
        return new MediaItemList(mediaItem);
    }

    /**
     * Playlist nodes carry no track metadata, so null is returned.
     */
    @Override
    public TrackMetadata getTrackMetadata(Context context, String nodeId) throws Exception {
        return null;
    }

    /**
     * The callback is never invoked.
     */
    @Override
    public void getTrackMetadata(Context context, String nodeId, TrackMetadataCallback callback)
    {

    }
}
