/*
 * Serves the device's own MediaStore audio, video and image content as a browsable tree of
 * MediaItem containers and items, each addressed by a string node ID. getMediaItemList dispatches
 * on that ID: fixed numeric IDs produce static menu containers, while "prefix/key" IDs such as
 * "album/42" run content-resolver queries filtered by the key. upnpSearch parses a UPnP search
 * expression, turns it into an SQL selection with a field map that fits the target container, and
 * feeds it to the same add* helpers. Most helpers append to a caller-supplied MediaItemList, page
 * it with fromIndex/maxItems and return the full match count; the shared cancelled flag ends their
 * cursor loops, and an optional listener receives partial lists every 50 items. getTrackMetadata
 * resolves one leaf node ID into a TrackMetadata with its playable resource and artwork.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltevo.common.Log;
import com.daltevo.common.LongArrayList;
import com.daltevo.common.Utility;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.sql.AlbumArtistsFieldMap;
import com.daltevo.upnp.sql.AlbumComposerFieldMap;
import com.daltevo.upnp.sql.AlbumFieldMap;
import com.daltevo.upnp.sql.GenreFieldMap;
import com.daltevo.upnp.sql.ImageFieldMap;
import com.daltevo.upnp.sql.SqlSelectorWriter;
import com.daltevo.upnp.sql.TrackArtistsFieldMap;
import com.daltevo.upnp.sql.TrackFieldMap;
import com.daltevo.upnp.sql.UpnpSearchExpression;
import com.daltevo.upnp.sql.VideoFieldMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The only instance state is the cancelled flag and the interim-results listener; every other
 * field is a static constant or static cache, and each query's working data lives in locals of the
 * call.
 */
public class LocalMediaItemProvider implements IMediaItemProvider {

    public static final String LOCAL_SERVICE_URL = "local://./contentDirectory";
    public static final String LOCAL_DEVICE_ID = "$localDevice$";
    /**
     * Leaf node IDs are one of these prefixes followed by the MediaStore row _id, for example
     * "audio/17"; getFile, getMetadataList and getTrackMetadata split on the slash and parse the
     * number after it.
     */
    public static final String PicturePrefix = "picture/";
    public static final String AudioPrefix = "audio/";
    public static final String VideoPrefix = "video/";

    /**
     * String forms of the external MediaStore collection URIs, computed once at class load for
     * callers that compare or build URIs as text.
     */
    public static final String AUDIO_CONTENT_URI_STRING  = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String VIDEO_CONTENT_URI_STRING  = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String IMAGE_CONTENT_URI_STRING  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    public static final String IMAGE_THUMBNAIL_URI_STRING  = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString();

    // Root node containing the UPnP Media Devices node over local device.
    public static final String UPNP_DEVICES_ROOT_NODE_ID = "$upnpRoot$";

    // Platform Media Shortcuts
    public static final String AlbumPrefix = "album/";
	/**
	 * Container IDs are a prefix plus a key: album/ and gallery/ take a numeric album or bucket
	 * id, tracksByArtist/ takes an artist_id, genre/ takes a genre id, while albumsByArtist/,
	 * albumByComposer/ and tracksByComposer/ take the raw artist or composer name.
	 */
	public static final String AlbumsByArtistPrefix = "albumsByArtist/";
	public static final String GalleryPrefix = "gallery/";
	public static final String AlbumsByComposerPrefix = "albumByComposer/";
	public static final String TracksByComposerPrefix = "tracksByComposer/";
	public static final String GenrePrefix = "genre/";
    public static final String TracksByArtistPrefix = "tracksByArtist/";


    /**
     * Fixed menu node IDs; getMediaItemList and upnpSearch match them with equals before trying
     * prefix parsing, and getMetadataList treats any ID without a slash as one of these menu
     * nodes, so each value must stay unique and slash-free.
     */
    public static final String  ComposersNodeID = "6";
    public static final String AlbumArtistsNodeID = "4";
    public static final String TrackArtistsNodeID = "5";
    public static final String AlbumComposersNodeID = "7";
    public static final String TrackComposersNodeID = "8";

    public static final String PicturesNodeID = "12";
	public static final String HttpRootNodeID = "0http";
	public static final String RootNodeID = "0";
	public static final String VideosNodeID      = "11";
	public static final String MusicNodeID = "13";
	public static final String TracksNodeID = "10";
	public static final String AlbumsNodeID = "1";
    public static final String PodcastsNodeID = "9";
    public static final String GenreNodeID = "2";
    public static final String ArtistsNodeID = "3";
    public static final String RecentlyAddedNodeID = "14";
    public static final String RecentlyAddedAlbumsNodeID = "15";
    public static final String RecentlyAddedTracksNodeID = "16";

    private static final int NEWLY_ADDED_TRACKS_LIMIT = 50;

    private static final long cacheIDseed = FnVoHash.hash(LOCAL_DEVICE_ID);

    /**
     * SQL fragment appended to every query in the main addTrackNodes, so only rows flagged as
     * music or podcast are listed or counted. It is a mutable static, so changing it affects every
     * later track query of every instance.
     */
    public static String musicSelector = "((is_music <> 0) OR (is_podcast <>0))";

	/**
	 * Node IDs for which isIndexableNode answers true by exact match.
	 */
	private static String[] indexableNodes = new String[] {
			AlbumsNodeID, TracksNodeID, AlbumArtistsNodeID, TrackArtistsNodeID
	};

    /**
     * Prefixes for which isIndexableNode answers true by startsWith, so "albumsByArtist/Abba"
     * matches while "album/3" does not, because "album/" is not listed.
     */
    private static String[] indexableNodePrefixes = new String[] {
            AlbumsByArtistPrefix,
            TracksByArtistPrefix,
            AlbumsByComposerPrefix,
            TracksByComposerPrefix
    };

    /**
     * Exact IDs are checked first, then prefixes; nodeId must be non-null, since the prefix loop
     * calls startsWith on it.
     */
    public static boolean isIndexableNode(String nodeId) {
        for (int i=0; i < indexableNodes.length; i++)
			if (indexableNodes[i].equals(nodeId))
				return true;
        for (int i=0; i < indexableNodePrefixes.length; i++)
            if (nodeId.startsWith(indexableNodePrefixes[i]))
                return true;
		return false;
	}

	/**
	 * Container on the local device whose node ID is UPNP_DEVICES_ROOT_NODE_ID; browsing it makes
	 * getMediaItemList list the known content-directory devices through addUpnpRootNodes.
	 */
	public static MediaItem UpnpMediaDevicesItem = new MediaItem(LOCAL_DEVICE_ID, R.string.upnp_root_node_name,
            ResourceIconUrls.IC_UPNP_DEVICE, LocalMediaItemProvider.UPNP_DEVICES_ROOT_NODE_ID, "object.container.root");

    /**
     * Cached by getLocalMediaDeviceItem; once set, it keeps the icon chosen from the context
     * passed on the first call.
     */
    public static MediaItem sLocalDeviceMediaItem;

    /**
     * Resolves the icon chosen by getLocalDeviceIconUrl to its Android resource id.
     */
    public static int getLocalDeviceIconID(Context context){
        return ResourceIconUrls.getResourceId(getLocalDeviceIconUrl(context));
    }

    public static ArtworkResource getLocalDeviceIconUrl(Context context){

        // Google TV devices get their own device icon; every other device gets the generic Android
        // one.
        return  Utility.isGoogleTv(context) ?
                ResourceIconUrls.GOOGLE_TV_DEVICE_ICON: ResourceIconUrls.ANDROID_DEVICE_ICON;
    }

    /**
     * Created on the first call and reused afterwards; its node ID "0" equals RootNodeID, so
     * browsing this item lists the root menu.
     */
    public static MediaItem getLocalMediaDeviceItem(Context context) {
        if (sLocalDeviceMediaItem == null) {
            sLocalDeviceMediaItem =
                    new MediaItem(LOCAL_DEVICE_ID, R.string.local_device_display_name,
                                                   getLocalDeviceIconUrl(context), "0", "object.container.$device$");
        }
        return sLocalDeviceMediaItem;
    }
    public static boolean isUpnpRootContainer(MediaItem mediaItem) {
        // The literal is the same value as UPNP_DEVICES_ROOT_NODE_ID; both the device ID and the
        // node ID must match, and null returns false.
        return mediaItem != null && LOCAL_DEVICE_ID.equals(mediaItem.getDeviceID()) && "$upnpRoot$".equals(mediaItem.getNodeID());
    }


    @Override
	public MediaItemList getMediaItemList(Context context, MediaItem containerItem, int meatadataFlags) {
		// Defaults to name-ascending order.
		return getMediaItemList(context, containerItem, meatadataFlags, MediaItemSortOrder.NameAscending);
	}

	@Override
	public MediaItemList getMediaItemList(Context context, MediaItem containerItem, int meatadataFlags, MediaItemSortOrder sortOrder) {
		// Lists every child of the container from offset 0 with no limit (-1), always requesting
		// all fields, because selectorsFromMetadataFlags returns the "*" selector whatever the
		// flags hold.
		MediaItemList mediaItemList = new MediaItemList(containerItem);
		getMediaItemList(context, containerItem.getNodeID(), containerItem,
				selectorsFromMetadataFlags(meatadataFlags), sortOrder, 0, -1, mediaItemList );

		//
		//	Mark all the children of this list as being details fetched
		//	with all the selectors requested:  *
		//
		for (int i = 0; i < mediaItemList.size(); i++) {
			MediaItem mediaItem = mediaItemList.get(i);
			mediaItem.setValidMetadataFlags(MediaItem.METADATA_REQUEST_ALL);
		}
		
		return mediaItemList;
	}

	/**
	 * Always returns a select-all selector regardless of the flags passed in.
	 */
	private MediaItemSelectors selectorsFromMetadataFlags(int meatadataFlags) {
		return new MediaItemSelectors(new String[] { "*" });
	}

	@Override
	public MediaItemList getMediaItemList(Context context, String deviceID, String nodeID, int flags) {
		String contentType = "";
		// Wraps the bare IDs in a placeholder container with an empty content type and a folder
		// icon; only its node ID steers the listing.
		MediaItem mediaItem = new MediaItem(deviceID, contentType, ResourceIconUrls.TV_FOLDER, nodeID, "object.container");
		return getMediaItemList(context, mediaItem, flags);
	}

	public MediaItemList upnpSearch(Context context, String searchNodeID, String searchWhat, MediaItemSelectors selectors) throws Exception {
		// Builds a throwaway item that carries only the node ID, which is all the dispatch in the
		// MediaItem overload of upnpSearch reads.
		MediaItem mediaItem = new MediaItem(0);
		mediaItem.setNodeID(searchNodeID);
		return upnpSearch(context, mediaItem, searchWhat, selectors);
	}



	@Override
	public MediaItemList search(Context context, MediaItem mediaItem, String searchString) throws Exception {

		// Free-text search always requests every field of the matched items.
		MediaItemSelectors selectors = SELECT_ALL_FIELDS;
		
		searchString = searchString.trim();
		
		// A blank query yields an empty list whose container is a copy of the searched item, with
		// no query run.
		if (searchString.length() == 0)
			return new MediaItemList( new MediaItem(mediaItem));
		
		// Free text is converted to UPnP search syntax so it can go through the same expression
		// parser as remote search requests.
		String searchWhat = UpnpMediaProvider.searchStringToUpnpSearchString(searchString);
		return upnpSearch( context,  mediaItem,  searchWhat,  selectors);
	}

	public MediaItemList upnpSearch(Context context, MediaItem containerItem, String searchWhat, MediaItemSelectors selectors) throws Exception {
		// Works on a copy so the caller's container is untouched; the "$search$" suffix is added
		// only when the copy is not already marked as a search, so repeated searches do not stack
		// suffixes.
		MediaItem searchItem = new MediaItem(containerItem);
		if (!searchItem.isSearch())
			searchItem.setContentType(searchItem.getContentType() + "$search$");

		MediaItemList result = new MediaItemList(searchItem);
		String nodeID = containerItem.getNodeID();
		// Each branch below writes the parsed expression through a SqlSelectorWriter whose field
		// map fits the table that branch queries, then passes the resulting filter string and
		// parameters as the selection and its arguments.
		UpnpSearchExpression expression = UpnpSearchExpression.parse(searchWhat);

		if (nodeID.equals(GenreNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new GenreFieldMap());
			expression.writeSqlSelection(writer);
			addGenreNodes(context, writer.getFilterString(), writer.getFilterParams(), result, null, 0, -1);
		} else if (nodeID.equals(AlbumComposersNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new AlbumComposerFieldMap());
			expression.writeSqlSelection(writer);
			addAlbumComposerNodes(context, writer.getFilterString(), writer.getFilterParams(), result, null, 0, -1);
		} else if (nodeID.equals(ComposersNodeID) || nodeID.equals(TrackComposersNodeID)) {
			// The composer branches share AlbumComposerFieldMap, since addTrackComposerNodes and
			// addAlbumComposerNodes both read the COMPOSER column of the audio media table.
			SqlSelectorWriter writer = new SqlSelectorWriter(new AlbumComposerFieldMap());
			expression.writeSqlSelection(writer);
			addTrackComposerNodes(context, result, writer.getFilterString(), writer.getFilterParams(), null, null, 0, -1);
		} else if (nodeID.equals(AlbumArtistsNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new AlbumArtistsFieldMap());
			expression.writeSqlSelection(writer);
			addAlbumArtistsNodes(context, writer.getFilterString(), writer.getFilterParams(), result, null, 0, -1);
		} else if (nodeID.equals(ArtistsNodeID) || nodeID.equals(TrackArtistsNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new TrackArtistsFieldMap());
			expression.writeSqlSelection(writer);
			addTrackArtistsNodes(context, writer.getFilterString(), writer.getFilterParams(), result);
		} else if (nodeID.equals(AlbumsNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new AlbumFieldMap());
			expression.writeSqlSelection(writer);
			addAlbumsNodes(context, result, selectors, writer.getFilterString(), writer.getFilterParams(), null, 0, -1);
		} else if (nodeID.equals(RecentlyAddedAlbumsNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new AlbumFieldMap());
			expression.writeSqlSelection(writer);
			addRecentlyAddedAlbumsNodes(context, result, selectors, writer.getFilterString(), writer.getFilterParams(), null, 0, -1);
		} else if (nodeID.equals(TracksNodeID) || nodeID.equals(MusicNodeID)) {
			// Tracks and the music menu both search audio items only; addAudioSearchItems applies
			// its own media-class check before querying.
			addAudioSearchItems(context, selectors, result, expression);
		} else if (nodeID.equals(RecentlyAddedTracksNodeID) || nodeID.equals(RecentlyAddedNodeID)) {
			SqlSelectorWriter writer = new SqlSelectorWriter(new TrackFieldMap());
			expression.writeSqlSelection(writer);
			addRecentlyAddedTrackNodes(context, selectors, writer.getFilterString(), writer.getFilterParams(), null, result, 0, -1);
		} else if (nodeID.equals(VideosNodeID)) {
			addVideoSearchItems(context, selectors, result, expression);
		} else if (nodeID.equals(PicturesNodeID)) {
			addImageSearchItems(context, selectors, result, expression);
		} else if (nodeID.equals(HttpRootNodeID) || nodeID.equals(RootNodeID)) {
			// A root search appends results in order audio, then video, then images, each gated by
			// its own media-class check.
			addAudioSearchItems(context, selectors, result, expression);
			addVideoSearchItems(context, selectors, result, expression);
			addImageSearchItems(context, selectors, result, expression);
		} else {
			// Unknown container IDs are logged and produce an empty result list rather than an
			// exception.
			Log.error("Search failed for NodeID=" + nodeID);
		}
		return result;
	}

	private int addAudioSearchItems(Context context, MediaItemSelectors selectors, MediaItemList result, UpnpSearchExpression expression) {
		// The expression is written into SQL and queried only when it can match the audioItem
		// class; otherwise nothing is added and 0 is returned.
		SqlSelectorWriter writer = new SqlSelectorWriter(new TrackFieldMap());
		int total = 0;
		if (expression.evaluateForMediaClass("object.item.audioItem")) {
			expression.writeSqlSelection(writer);
			total += addTrackNodes(context, selectors, writer.getFilterString(), writer.getFilterParams(), null, result, 0, -1);
		}
		return total;
	}

	private int addImageSearchItems(Context context, MediaItemSelectors selectors, MediaItemList result, UpnpSearchExpression expression) {
		// The selection is written before the class check, but the image query runs only when the
		// expression can match imageItem.
		SqlSelectorWriter writer = new SqlSelectorWriter(new ImageFieldMap());
		expression.writeSqlSelection(writer);
		int total = 0;
		if (expression.evaluateForMediaClass("object.item.imageItem"))
			total += addPictureNodes(context, selectors, writer.getFilterString(), writer.getFilterParams(), null, result, 0, -1);
		return total;
	}

	private int addVideoSearchItems(Context context, MediaItemSelectors selectors, MediaItemList result, UpnpSearchExpression expression) {
		// As with images, the video query runs only when the expression can match videoItem,
		// always in name-ascending order.
		SqlSelectorWriter writer = new SqlSelectorWriter(new VideoFieldMap());
		expression.writeSqlSelection(writer);
		int total = 0;
		if (expression.evaluateForMediaClass("object.item.videoItem"))
			total += addVideoNodes(context, selectors, writer.getFilterString(), writer.getFilterParams(), MediaItemSortOrder.NameAscending, result, 0, -1);
		return total;
	}

	/**
	 * Shared "*" selector that makes every optional column be fetched.
	 */
	public static final MediaItemSelectors SELECT_ALL_FIELDS = new MediaItemSelectors(new String[] { "*" });

	/**
	 * The title is a string resource id; the item is searchable exactly when contentTypeFlags is
	 * non-zero, which callers may override afterwards with setSearchable.
	 */
	private static MediaItem makeContainerItem(String deviceID, int title, ArtworkResource imageUrl, String nodeID, String upnpClass, int contentTypeFlags) {
		MediaItem mediaItem = new MediaItem(deviceID, title, imageUrl, nodeID, upnpClass);
		mediaItem.setContentTypeFlags(contentTypeFlags);
        mediaItem.setSearchable(contentTypeFlags != 0);
        return mediaItem;
	}

	/**
	 * Same as makeContainerItem but with a literal title, used for names read from MediaStore
	 * rows.
	 */
	private static MediaItem makeContainer(String deviceID, String title, ArtworkResource imageUrl, String nodeID, String upnpClass, int contentTypeFlags) {
		MediaItem mediaItem = new MediaItem(deviceID, title, imageUrl, nodeID, upnpClass);
		mediaItem.setContentTypeFlags(contentTypeFlags);
        mediaItem.setSearchable(contentTypeFlags != 0);
		return mediaItem;
	}

	/**
	 * Per-bucket accumulator for addPictureGalleryNodes: the bucket id becomes the gallery node
	 * key and count becomes the "(n)" suffix of the title.
	 */
	private static class GalleryNode {
		public long id;
		public String name;
		public int count;
	}


	

	/**
	 * The two sub-containers shown under the Artists menu: albums grouped by album artist, and
	 * songs grouped by track artist.
	 */
	private void addArtistNodes(MediaItemList mediaItemArray) {
		String deviceID = LOCAL_DEVICE_ID;
		mediaItemArray.add(makeContainerItem(deviceID, R.string.albums_by_artist_node_name, ResourceIconUrls.FOLDER_ICON_URL, AlbumArtistsNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
		mediaItemArray.add(makeContainerItem(deviceID, R.string.songs_by_artist_node_name, ResourceIconUrls.FOLDER_ICON_URL, TrackArtistsNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
	}
	

	/**
	 * The two sub-containers shown under the Composers menu: albums by composer and tracks by
	 * composer.
	 */
	private void addComposerNodes(MediaItemList mediaItemArray) {
		String deviceID = LOCAL_DEVICE_ID;
		mediaItemArray.add(makeContainerItem(deviceID, R.string.albums_by_composer_node_name, ResourceIconUrls.FOLDER_ICON_URL, AlbumComposersNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
		mediaItemArray.add(makeContainerItem(deviceID, R.string.tracks_by_composer_node_name, ResourceIconUrls.FOLDER_ICON_URL, TrackComposersNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
	}

	private void addMenuMetadata(Context context, String nodeID, MediaItemList mediaItemArray) {
		// Both root IDs answer with a synthetic device item titled "root" whose node ID is
		// RootNodeID, even when "0http" was asked for.
		if (nodeID.equals("0")  ||  nodeID.equals("0http")) {
			mediaItemArray.add(new MediaItem(MediaItem.METADATA_REQUEST_ALL, LOCAL_DEVICE_ID, "root", null, RootNodeID, "object.container.$device$"));
			return;
		}

		// Builds the lookup set from the http root menu plus the artist and composer sub-menus;
		// for example "5" finds the songs-by-artist container, while "1" is not in this set and
		// takes the fallback below.
		MediaItemList mediaItemList = new MediaItemList();
			addHttpRootNodes(context, mediaItemList);
				addArtistNodes(mediaItemList);
				addComposerNodes(mediaItemList);
				
		for (int i = 0; i < mediaItemList.size(); i++) {
			MediaItem mediaItem = mediaItemList.get(i);
			if (mediaItem.getNodeID().equals(nodeID)) {
				mediaItemArray.add(mediaItemList.get(i));
				return;
			}
		}
		// Fallback: an item titled "root" that carries the requested node ID unchanged.
		mediaItemArray.add(new MediaItem(MediaItem.METADATA_REQUEST_ALL, LOCAL_DEVICE_ID, "root", null, nodeID, "object.container.$device$"));
	}

	public MediaItemList getMetadataList(Context context, String nodeID, MediaItemSelectors whatFields) {
		MediaItemList result = new MediaItemList();
		// Splits at the last slash: "audio/17" gives media type "audio" and row id "17"; IDs
		// without a slash are menu nodes.
		int i = nodeID.lastIndexOf("/");
		if (i == -1) {// it is a menu node..................................
			addMenuMetadata(context, nodeID, result);
			return result;
		}
		String mediaType = nodeID.substring(0, i);
		String trackID = nodeID.substring(i + 1);
		if (mediaType.equals("audio")) {
			String selector = "_id=?";
			String[] selectorArgs = { trackID };
			// Audio rows are looked up with _id=? through the seven-argument addTrackNodes, which
			// applies no paging and adds no track number unless the selectors ask for it.
			addTrackNodes( context, whatFields, selector, selectorArgs,   null,  false,  result );
		} else if (mediaType.equals("video")) {
			addVideoNodes(context, whatFields, "_id=?", new String[] { trackID }, null, result, 0, -1 );
		} else if (mediaType.equals("picture")) {
			addPictureNodes(context, whatFields, "_id=?", new String[] { trackID }, null, result, 0, -1 );
		}
		// Prefixes other than audio, video and picture, such as "album/3", return an empty list.
		return result;
	}

	public int getMediaItemList(Context context, String nodeID, MediaItemSelectors selectors, String xmlSelector, int fromIndex, int maxItems, MediaItemList mediaItemArray) {
		// The xmlSelector argument is not passed on; the null sort order makes each helper fall
		// back to its own default ordering.
		return getMediaItemList(context, nodeID, null, selectors, null, fromIndex, maxItems, mediaItemArray);
	}


    /**
     * Keeps the slice [fromIndex, fromIndex + maxItems) in place; maxItems <= 0 means "to the
     * end". For 10 items, fromIndex 3 and maxItems 4 leave items 3 to 6; fromIndex 12 is clamped
     * to 10 and leaves an empty list.
     */
    private static void trimResult(MediaItemList mediaItemArray, int fromIndex, int maxItems) {
        // Nothing to trim when the whole list from position 0 is wanted.
        if (maxItems <= 0  &&  fromIndex == 0)
            return;
		
		if (fromIndex < 0) fromIndex = 0;
		if (fromIndex > mediaItemArray.size()) fromIndex = mediaItemArray.size();
		
		if (maxItems <= 0)
			maxItems = mediaItemArray.size() - fromIndex;
		
		if (maxItems < 0)
			maxItems = 0;
		
        if (fromIndex + maxItems > mediaItemArray.size())
            maxItems = mediaItemArray.size() - fromIndex;

        // Removes the skipped head one element at a time, then the loop below drops everything
        // past maxItems.
        for (int i = 0; i < fromIndex; i++)
            mediaItemArray.remove(0);

        while (mediaItemArray.size() > maxItems)
            mediaItemArray.remove(maxItems);
    }

	@Override
	public MediaItem getMediaItem(Context context, String deviceID, String nodeID, int flags) throws Exception {
		// Only the node ID is used; it is resolved through getTrackMetadata and the item is built
		// from that metadata.
		TrackMetadata trackMetadata = getTrackMetadata(context, nodeID);
		return new MediaItem(trackMetadata);
	}

	/**
	 * Central dispatcher. Static menus are built whole and cut with trimResult, while query-backed
	 * helpers page themselves and return their full match count. Any exception replaces the whole
	 * list with one error item.
	 */
	private int getMediaItemList(Context context, final String nodeID, MediaItem parentContainer, MediaItemSelectors limitSelection, MediaItemSortOrder sortOrder,
								 int fromIndex, int maxItems, MediaItemList resultList) {
		int matchCount = 0;

		// A null selection becomes the empty selector, so track queries fetch only their base
		// columns and video queries add no optional columns.
		if ( limitSelection == null )
			limitSelection = x_minimumFieldSelection;

		// Thrown before the try block, so a null ID reaches the caller as an exception instead of
		// being turned into an error item.
		if (nodeID == null)
			throw new NullPointerException();
		
		try {
			if ( nodeID.equals(UPNP_DEVICES_ROOT_NODE_ID)) {
				addUpnpRootNodes(context, resultList);
				// The count is taken before trimming, so callers learn the full number of children
				// rather than the size of the page.
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			}
			else if (nodeID.equals(RootNodeID)) {
				addRootNodes(resultList);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			} else if (nodeID.equals(HttpRootNodeID)) {
				addHttpRootNodes(context, resultList);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			} else if (nodeID.equals(AlbumsNodeID)) {
				matchCount = addAlbumsNodes(context, resultList, limitSelection, sortOrder, fromIndex, maxItems);
			} else if (nodeID.equals(RecentlyAddedAlbumsNodeID)) {
				matchCount = addRecentlyAddedAlbumsNodes(context, resultList, limitSelection, null, null, sortOrder, fromIndex, maxItems);
			} else if (nodeID.equals(ArtistsNodeID)) {
				addArtistNodes(resultList);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			} else if (nodeID.equals(ComposersNodeID)) {
				addComposerNodes(resultList);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			}
			else if ( nodeID.equals(AlbumArtistsNodeID)) {
                    matchCount = addAlbumArtistsNodes(context, null, null, resultList, sortOrder, fromIndex, maxItems);
                }
			else if ( nodeID.equals(TrackArtistsNodeID)) {
				// Track artists are not paged by their helper, so the full list is built and then
				// cut to the requested page.
				addTrackArtistsNodes(context, null, null, resultList);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			}

			else if ( nodeID.equals(AlbumComposersNodeID)) {
				matchCount = addAlbumComposerNodes(context, null, null, resultList, limitSelection, fromIndex, maxItems);
			}
			
			else if ( nodeID.equals(TrackComposersNodeID)) {
				matchCount = addTrackComposerNodes(context, resultList, null, null, limitSelection, sortOrder, fromIndex, maxItems);
			}
			
			else if (nodeID.equals(GenreNodeID)) {
				matchCount = addGenreNodes(context, null, null, resultList, sortOrder, fromIndex, maxItems);
			} else if (nodeID.equals(TracksNodeID)) {
				matchCount = addTrackNodes(context, resultList, limitSelection, sortOrder, fromIndex, maxItems);
			} else if (nodeID.equals(PicturesNodeID)) {
				addPictureGalleryNodes(context, resultList, limitSelection);
				matchCount = resultList.size();
				trimResult(resultList, fromIndex, maxItems);
			} else if (nodeID.equals(VideosNodeID)) {
				matchCount = addVideoNodes(context, resultList, limitSelection, sortOrder, fromIndex, maxItems);
			} else if (nodeID.equals(MusicNodeID)) {
		    	matchCount = addMusicNodes(context, resultList, sortOrder, limitSelection, fromIndex, maxItems);
		    }

		    else if (nodeID.equals(RecentlyAddedTracksNodeID)) {
		        matchCount = addRecentlyAddedTrackNodes(context, limitSelection, null, null, null, resultList, fromIndex, maxItems);
		    }

		    else if (nodeID.equals(RecentlyAddedNodeID)) {
		        matchCount = addRecentlyAddedNodeID(context, null, null, resultList, limitSelection, fromIndex, maxItems);
		    }

			else {
				// Splits at the first slash and keeps the slash in the prefix to compare against
				// the prefix constants; names may themselves contain slashes, so
				// "albumsByArtist/AC/DC" yields the key "AC/DC". Unknown prefixes add nothing.
				String prefix;
				int i = nodeID.indexOf('/');
				if (i != -1) {
					String suffix = nodeID.substring(i + 1);
					prefix = nodeID.substring(0, i + 1);
					if (prefix.equals(GalleryPrefix)) {
						matchCount = addGalleryPictureNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
                    } else if (prefix.equals(AlbumPrefix)) {
						matchCount = addAlbumTrackNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
                    } else if (prefix.equals(AlbumsByArtistPrefix)) {
						matchCount = addAlbumsByArtistNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
                    } else if (prefix.equals(AlbumsByComposerPrefix)) {
                        matchCount = addAlbumsByComposerNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
                    } else if (prefix.equals(TracksByArtistPrefix))	{
						matchCount = addTracksByArtistNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
					} else if (prefix.equals(TracksByComposerPrefix)) {
						matchCount = addTracksByComposerNodes(context, suffix, resultList, limitSelection, sortOrder, fromIndex, maxItems);
	
                    } else if (prefix.equals(GenrePrefix)) {
						// The six-argument addGenreNodes lists the member tracks of one genre,
						// unlike the seven-argument overload that lists the genres themselves.
						matchCount = addGenreNodes(context, suffix, resultList, sortOrder, fromIndex, maxItems);
                    }
				}
			}
		}

		catch (Exception e){
			// Partial results are discarded so the caller sees exactly one item, whose node ID is
			// "$error$".
			resultList.clear();
			resultList.add(makeErrorMediaItem(context, e));

		}

		// Static menus and helpers that report no count fall back to the list size; on the error
		// path this returns 1.
		if (matchCount == 0)
			return resultList.size();
		return matchCount;
	}

	private int addUpnpRootNodes(final Context context,  MediaItemList resultList) {
		// One item per content-directory device known to DataModelFragment; the device count is
		// the match count.
		final List<ClientDeviceInfo> serviceContainers =  DataModelFragment.getInstance(context).getContentDirectoryDevices();
		for (int i = 0; i < serviceContainers.size(); i++) {
			resultList.add(new MediaItem(serviceContainers.get(i)));
		}
		return serviceContainers.size();
	}

	private int addAlbumTrackNodes(Context context, String queryID, MediaItemList mediaItemArray, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int offset, int count) {
		String nodeID = queryID;
		// Album tracks are selected by album_id and always request the track number, which is
		// fetched whenever the selectors are empty.
		String selector = "album_id = ?";
		String[] selectorArgs = { nodeID };
		String sortClause = trackSortClauseFromSortOrder(sortOrder);
		return addTrackNodes(context, selectFields, selector, selectorArgs, sortClause, true, mediaItemArray, offset, count);
	}

	private int addGalleryPictureNodes(Context context, String queryID, MediaItemList mediaItemArray, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int offset, int count) {
		String nodeID = queryID;
		// Gallery pictures are the images whose bucket_id equals the gallery key.
		String selector = "bucket_id = ?";
		String[] selectorArgs = { nodeID };
		return addPictureNodes(context, selectFields, selector, selectorArgs, sortOrder, mediaItemArray, offset, count);
	}


	/**
	 * Set by cancel() and checked by the cursor loops of the listing helpers; no method in this
	 * class sets it back to false, so once set, those loops on this instance stop at their next
	 * check.
	 */
	boolean cancelled;
	
	@Override
	public void cancel() {
		cancelled = true;	
	}

	/**
	 * Reads only the artist column of the albums table, one row per album, so each album artist is
	 * seen once per album.
	 */
	private static String[] albumsArtistsProjection = { MediaStore.Audio.Media.ARTIST };

	/**
	 * Collects the distinct album artists into a case-insensitive TreeSet, pages the sorted names
	 * and emits albumsByArtist/<name> containers. The return value is the number of distinct
	 * names, not the page size; with 5 names, fromIndex 3 and maxItems -1 it adds names 3 and 4
	 * and returns 5.
	 */
	private int addAlbumArtistsNodes(Context context, String whereClause, String[] whereClauseArgs, MediaItemList resultList, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumsArtistsProjection, whereClause, whereClauseArgs, null);
		try {

            Comparator<String> stringComparator = new Comparator<String>() {

                @Override
                public int compare(String s0, String s1) {
                    return s0.compareToIgnoreCase(s1);
                }
            };
			// The case-insensitive comparator collapses names that differ only in case, keeping
			// whichever spelling arrives first.
			SortedSet<String> sortedSet = new TreeSet<String>(stringComparator);
			
			while (cursor.moveToNext()  &&  !cancelled) {
				String albumArtist = cursor.getString(0);
				// Null, empty and "<unknown>" artists get no container.
				if (albumArtist == null || albumArtist.length() == 0 || "<unknown>".equals(albumArtist))
					continue;
				sortedSet.add(albumArtist);
			}

            String[] albumArtists =  sortedSet.toArray(new String[sortedSet.size()]);
			
			int total = albumArtists.length - fromIndex;

			// A fromIndex past the end adds nothing but still returns the full count.
			if (total < 0)
				total = 0;

			// -1 means no limit: take everything from fromIndex on.
			if ( maxItems == -1 )
				maxItems = total;

			if (maxItems > total)
				maxItems = total;
			
			for (int i = 0; i < maxItems; i++) {
				String albumArtist = albumArtists[fromIndex + i];
			    MediaItem item = makeContainer(LOCAL_DEVICE_ID, albumArtist, ResourceIconUrls.FOLDER_ICON_URL, AlbumsByArtistPrefix + albumArtist, "object.container.person", MediaItem.AUDIO_ITEM_TYPE_FLAG);
                item.setSearchable(false);
                resultList.add(item);

			}
			return albumArtists.length;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Composer names come from every audio row rather than the albums table; the TreeSet removes
	 * repeats and sorts them case-insensitively before paging. Only null and "<unknown>" are
	 * skipped here.
	 */
	private int addAlbumComposerNodes(Context context, String whereClause, String[] whereClauseArgs, MediaItemList resultList, MediaItemSelectors selectFields, int fromIndex, int maxItems) {

		String projection[] = { MediaStore.Audio.Media.COMPOSER };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection , whereClause, whereClauseArgs, null);

		try {

            Comparator<String> stringComparator = new Comparator<String>() {

                @Override
                public int compare(String s0, String s1) {
                    return s0.compareToIgnoreCase(s1);
                }
            };

            SortedSet<String> sortedSet = new TreeSet<String>(stringComparator);
			
			while (cursor.moveToNext()  &&  !cancelled) {
				String albumComposer = cursor.getString(0);
				if (albumComposer == null || "<unknown>".equals(albumComposer))
					continue;
				sortedSet.add(albumComposer);
			}

            String[] albumComposers =  sortedSet.toArray(new String[sortedSet.size()]);

            int total = albumComposers.length - fromIndex;

			if (total < 0)
				total = 0;

			if ( maxItems == -1 )
				maxItems = total;

			if (maxItems > total)
				maxItems = total;
			
			for (int i = 0; i < maxItems; i++) {
				String composer = albumComposers[fromIndex + i];
				// The raw composer name becomes the node key, which addAlbumsByComposerNodes later
				// matches with COMPOSER = ?.
				MediaItem item = makeContainer(LOCAL_DEVICE_ID, composer, ResourceIconUrls.FOLDER_ICON_URL, AlbumsByComposerPrefix + composer, "object.container.person", MediaItem.AUDIO_ITEM_TYPE_FLAG);
				item.setSearchable(false);
                resultList.add(item);
			}

			return albumComposers.length;
			
		} finally {
			cursor.close();
		}
	}

	/**
	 * Two-pass lookup: first the album ids of the composer's tracks, then one albums-table query
	 * per distinct id. Paging and the returned total count tracks, not albums: 3 tracks on album 5
	 * and 2 on album 9 give a total of 5 but add 2 album items.
	 */
	private int addAlbumsByComposerNodes(Context context, String composerPrefix, MediaItemList mediaItemArray,
			MediaItemSelectors selectFields, MediaItemSortOrder sortOrder,
			int offset, int count) {
		ArrayList<Integer> albumIds = new ArrayList<Integer>();
		final String[] columns = new String[] { MediaStore.Audio.Media.ALBUM_ID };
		final ContentResolver resolver = context.getContentResolver();
		final String whereClause = MediaStore.Audio.Media.COMPOSER + " = ?";
		final String[] selectionArgs = new String[] { composerPrefix };
		// Sorting by album key keeps tracks of the same album adjacent in the paged window.
		final String sortClause = MediaStore.Audio.Media.ALBUM_KEY + " ASC";
		final Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, whereClause, selectionArgs, sortClause);
		int total = cursor.getCount();
		// Several tracks share one album id, so the set keeps each album only once, in first-seen
		// order.
		HashSet<Integer> set = new HashSet<Integer>(); // used to prevent duplicate albums
		int n = total - offset;
		if (count == -1)
			count = n;
		if (count > n)
			count = n;
		try {
			// When offset is at or past the row count, moveToPosition fails and no album ids are
			// collected.
			if (cursor.moveToPosition(offset)) {
				while (count-- > 0 && !cancelled) {
					int id = cursor.getInt(0);
					if (!set.contains(id)) {
						albumIds.add(id);
						set.add(id);
					}
					if (!cursor.moveToNext())
						break;
				}
			}
		} finally {
			cursor.close();
		}
		String[] albumColumns = new String[] { MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
								MediaStore.Audio.Albums.ALBUM_ART };
		for (int i = 0; i < albumIds.size(); i++) {
			int albumId = albumIds.get(i);
			Cursor albumCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns,
							MediaStore.Audio.Albums._ID + " = ?", new String[] { Integer.toString(albumId) }, null);
			try {
				if (albumCursor.moveToNext()) {
					String albumName = albumCursor.getString(0);
					String artist = albumCursor.getString(1);
					String albumArt = albumCursor.getString(2);
					// Albums named with MediaStore's unknown marker are left out of the result.
					if (!MediaStore.UNKNOWN_STRING.equals(albumName))
						mediaItemArray.add(createAlbumMediaItem(context, albumId, albumName, artist));
				}
			} finally {
				albumCursor.close();
			}
		}
		return total;
	}

	private int addTrackNodes(Context context, MediaItemList mediaItemArray, MediaItemSelectors selections, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
		// No extra filter; the music/podcast selector is still applied by the main track query.
		String whereClause = null;
		String[]  whereClauseArgs = null;
		String sortClause = trackSortClauseFromSortOrder(sortOrder);
		return addTrackNodes(context, selections, whereClause, whereClauseArgs, sortClause, mediaItemArray, fromIndex, maxItems);
	}

	private void addPictureGalleryNodes(Context context, MediaItemList mediaItemArray, MediaItemSelectors selection) {
		String whereClause = null;
		String[] whereClauseArgs = null;
		addPictureGalleryNodes(context, whereClause, whereClauseArgs, mediaItemArray);
	}

	public MediaItemList getAlbumList(Context context) {
		// Builds an Albums container and lists it with default flags, which means every field and
		// name-ascending order.
		MediaItem containerItem = makeContainerItem(
                LocalMediaItemProvider.LOCAL_DEVICE_ID,
                R.string.albums_node_name,
                ResourceIconUrls.TV_FOLDER,
				AlbumsNodeID, "object.container.albums", MediaItem.AUDIO_ITEM_TYPE_FLAG);

		return getMediaItemList(context, containerItem, 0);
	}

    /**
     * Returns the file at the DATA path of the first row, or null when there is no row or the file
     * is not on disk; the loop always returns on its first iteration.
     */
    public static  File getFileFromContentUri(Context context, Uri contentUri)
    {

        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { MediaStore.MediaColumns.DATA },
                null, null, null);

        try {
            while (cursor.moveToNext()) {
                String filePah = cursor.getString(0);

                File file = new File(filePah);

                if (!file.exists())
                    return null;

                return file;
            }
        }

        finally {
            if ( cursor != null )
                cursor.close();
        }

        return null;

    }

    /**
     * Maps a leaf node ID to its file on disk, for example "video/42" to the DATA column of the
     * video row 42. Returns null for an ID without a slash, a non-numeric id, an unknown prefix, a
     * missing row, a missing file or a failing query.
     */
    public static File getFile(Context context, String nodeID) {
        int i = nodeID.lastIndexOf('/');
        if (i == -1)
            return null;
        long startID;
        try {
            startID = Long.parseLong(nodeID.substring(i + 1));
        } catch (NumberFormatException ex) {
            return null;
        }
        Uri storeUri;
        String[] columns;

        if (nodeID.startsWith(PicturePrefix)) {
            storeUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            columns = new String [] { MediaStore.Images.Media.DATA };
        } else if (nodeID.startsWith(AudioPrefix)) {
            storeUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            columns = new String [] { MediaStore.Audio.Media.DATA };
        } else if (nodeID.startsWith(VideoPrefix)) {
            storeUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            columns = new String [] { MediaStore.Video.Media.DATA };
        } else
            return null;

        // Appends the parsed row id to the chosen collection URI so the query targets exactly one
        // row.
        Uri uri = ContentUris.withAppendedId(storeUri, startID);

        Cursor cursor;
        cursor = context.getContentResolver().query(uri, columns, null, null, null);
        try {
            if (cursor.moveToNext()) {
                String filePah = cursor.getString(0);

                File file = new File(filePah);

                if (!file.exists())
                    return null;

                return file;
            }
        }
        catch  (Exception ex) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

	/**
	 * Groups images by bucket, counting images per bucket, then sorts the buckets by name
	 * case-insensitively and emits gallery/<bucketId> containers. Rows arrive newest first, so
	 * each bucket's display name is taken from its most recent image.
	 */
	private void addPictureGalleryNodes(Context context,
			String selector, String[] selectorArgs, MediaItemList resultNodes) {
		String projection[] =
			new String[] { MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		HashMap<Long, GalleryNode> bucketMap = new HashMap<Long, GalleryNode>();
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selector, selectorArgs, sortOrder);
		try {
			while (cursor.moveToNext() && !cancelled) {
				long bucketId = cursor.getLong(0);
				String name = cursor.getString(1);
				GalleryNode node = bucketMap.get(bucketId);
				if (node == null) {
					node = new GalleryNode();
					node.id = bucketId;
					node.name = name;
					node.count = 1;
					bucketMap.put(bucketId, node);
				} else {
					node.count++;
				}
			}
            Collection<GalleryNode> nodes = bucketMap.values();
            GalleryNode[]  galleryNodes =
                nodes.toArray(new GalleryNode[nodes.size()]);

            Arrays.sort(galleryNodes, new Comparator<GalleryNode>() {

                @Override
                public int compare(GalleryNode n0, GalleryNode n1) {

                    return n0.name.compareToIgnoreCase(n1.name);
                }
            });

            for (GalleryNode node : galleryNodes) {
				// The title shows the image count, for example a bucket "Camera" holding 12 images
				// becomes "Camera (12)".
				String name = node.name + " (" + node.count + ")";
				MediaItem item = makeContainer(LOCAL_DEVICE_ID, name, ResourceIconUrls.TV_FOLDER, GalleryPrefix + node.id, "object.container.album.photoAlbum", MediaItem.IMAGE_ITEM_TYPE_FLAG);
				item.setSearchable(false);
				resultNodes.add(item);
			}
		} finally {
			cursor.close();
		}
	}

    /**
     *  @param s the string to be tested, which may be null
     *  @return true if s represents some variant of unknown; otherwise, false.
     */
    public static boolean isUnknown(String s) {
        // Covers null, empty, MediaStore's unknown marker and "unknown" in any letter case.
        return  s == null || s.length() == 0 || s.equals(MediaStore.UNKNOWN_STRING) ||
                s.compareToIgnoreCase("unknown") == 0;
    }

	/**
	 * Public entry that takes a raw SQL sort clause and never requests the track number on its
	 * own.
	 */
	public int addTrackNodes(Context context, MediaItemSelectors selection, String selector, String[] selectionArgs, String sortOrder, MediaItemList result, int fromIndex, int maxItems) {
		return addTrackNodes(context, selection, selector, selectionArgs, sortOrder, false, result, fromIndex, maxItems);
	}

	/**
	 * Unpaged variant that converts the sort enum to a clause and returns no count.
	 */
	private void addTrackNodes(Context context, MediaItemSelectors selection, String selector, String[] selectorArgs, MediaItemSortOrder sortOrder, boolean includeTrackNumber, MediaItemList resultNodes) {
		addTrackNodes(context, selection, selector, selectorArgs, trackSortClauseFromSortOrder(sortOrder),  includeTrackNumber, resultNodes, 0, -1);
	}

	/**
	 * Null and unlisted orders fall back to title-key ascending; size and last-modified map to the
	 * size and date-modified columns.
	 */
	private static String trackSortClauseFromSortOrder(MediaItemSortOrder sortOrder){
		if ( sortOrder == null )
			sortOrder = MediaItemSortOrder.NameAscending;
		String sortClause;
		switch ( sortOrder ) {
			case NameAscending:
				sortClause = MediaStore.Audio.Media.TITLE_KEY + " ASC";
				break;
			case NameDescending:
				sortClause = MediaStore.Audio.Media.TITLE_KEY + " DESC";
				break;
				
			case SizeAscending:
				sortClause = MediaStore.Audio.Media.SIZE + " ASC";
				break;
			case SizeDescending:
				sortClause = MediaStore.Audio.Media.SIZE + " DESC";
				break;
				
			case LastModifiedAscending:
				sortClause = MediaStore.Audio.Media.DATE_MODIFIED + " ASC";
				break;
			case LastModifiedDescending:
				sortClause = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
				break;
				
			default:
				sortClause = MediaStore.Audio.Media.TITLE_KEY + " ASC";
		}
		return sortClause;
	}

    /**
     * Parsed form of a UPnP filter list. "*" sets includeAll; a plain name becomes a field;
     * "field@attr" is stored whole as an attribute and its field part is also added, so
     * {"res@size"} gives attribute "res@size" and field "res". An empty array makes isEmpty true.
     */
    public static class MediaItemSelectors
	{
		public MediaItemSelectors(String[] selectors) {
			m_isEmpty = selectors.length == 0;

			for (String selector: selectors) {
				int atsign = selector.indexOf("@");
				if (atsign == -1) {
					if ("*".equals(selector))
						includeAll = true;
					else
						fields.add(selector.intern());
				}
				else {
					attributes.add(selector);
					String field = selector.substring(0, atsign);
					// An attribute without a field part, such as "@id", records only the
					// attribute.
					if (field.length() != 0)
						fields.add(field.intern());
				}
			}
		}
		
		
		public boolean isEmpty() {
			return m_isEmpty;
		}
		
		public boolean isFieldIncluded(String name) {
			// includeAll answers true for any name, which is how the "*" selector asks for every
			// optional column.
			return includeAll  |  fields.contains(name);
		}

		public boolean isAttributeIncluded(String attr) {  return includeAll  |  attributes.contains(attr);	}

		
        HashSet<String> fields = new HashSet<String>();
        HashSet<String> attributes = new HashSet<String>();
        boolean m_isEmpty;
        boolean includeAll;
    }

	/**
	 * Empty selector used when a caller passes none; it makes the track query fetch only base
	 * columns.
	 */
	private static MediaItemSelectors x_minimumFieldSelection = new MediaItemSelectors(new String[] {});

    public static final String UNKNOWN_ITEM_TEXT = "<unknown>";



	/**
	 * Builds a projection of six base columns plus optional ones, each recorded by its ai* index
	 * (-1 when not fetched). It pages the cursor from fromIndex, fills reserved slots in the
	 * result list by index and returns the full row count before paging.
	 */
	private int addTrackNodes(Context context, MediaItemSelectors selections, String selector, String[] selectorArgs,  String sortOrder, boolean addPlaylistNumber, MediaItemList result,
							  int fromIndex, int maxItems) {

        int aiMimeType = -1, aiFileSize = -1, aiDuration = -1;
        int aiComposer = -1;
        int aiTrackNumber = -1, aiDate = -1;

		Cursor cursor;
		
		{
			final String[] projectionBase = new String[] {
					MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION
			};

            // Optional columns are appended starting at index 6, right after the base columns.
            int ai = projectionBase.length;
            // duration is the last of the base columns
            aiDuration = ai - 1;

            List<String> projection = new ArrayList<String>(9);
            projection.addAll(Arrays.asList(projectionBase));

            // Order matters for the indexes: track, composer, date, res, res@size. With selectors
            // {"upnp:composer", "res@size"}, composer lands at 6, mime type at 7 (since "res@size"
            // also adds the field "res") and size at 8.
            if (!selections.isEmpty())
            {
                if  (selections.isFieldIncluded("upnp:originalTrackNumber"))
                {
                    aiTrackNumber = ai++;
                    projection.add(MediaStore.Audio.Media.TRACK);
                }

                if (selections.isFieldIncluded("upnp:composer"))
                {
                    aiComposer = ai++;
                    projection.add(MediaStore.Audio.Media.COMPOSER);
                }

                if (selections.isFieldIncluded("dc:date"))
                {
                    aiDate = ai++;
                    projection.add(MediaStore.Audio.Media.YEAR);
                }

                if (selections.isFieldIncluded("res"))
                {
                    aiMimeType = ai++;
                    projection.add(MediaStore.Audio.Media.MIME_TYPE);
                }

                if (selections.isAttributeIncluded("res@size"))
                {
                    aiFileSize = ai++;
                    projection.add(MediaStore.Audio.Media.SIZE);
                }
            }

            else if (addPlaylistNumber) {
				aiTrackNumber = ai++;
				projection.add(MediaStore.Audio.Media.TRACK);
			}
			
			String selection;
			// A caller selector is wrapped and ANDed with the music filter, for example "(album_id
			// = ?) AND ((is_music <> 0) OR (is_podcast <>0))".
			if (selector == null || selector.length() == 0) {
				selection = musicSelector;
			} else {
				selection = "(" + selector + ") AND " + musicSelector;
			}
			if (sortOrder == null) {
				sortOrder = MediaStore.Audio.Media.TITLE_KEY + " ASC";
			}
			String[] projectionArray = new String[projection.size()];
			projection.toArray(projectionArray);

			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionArray, selection, selectorArgs, sortOrder);
		}

		// The count of all matching rows, returned to the caller independent of the page taken.
		int total = cursor.getCount();

		// Per-call cache of album id to album artist, so twelve tracks from one album cost a
		// single albums-table lookup.
		HashMap<Long, String> albumArtistMap = new HashMap<Long, String>();
		try {
			// Fails when fromIndex is past the last row, including fromIndex 0 on an empty cursor,
			// and then nothing is added.
			if (!cursor.moveToPosition(fromIndex))
				return total;

			// Clamps the page to the rows left: total 120, fromIndex 100 and maxItems -1 give 20
			// items.
			int n = total - fromIndex;
			if ( maxItems == -1 )
				maxItems = n;

			if (maxItems > n)
				maxItems = n;

			int destIndex = result.size();

			// Reserves maxItems slots that the loop fills with set(); slots left unfilled after a
			// cancel or early end of the cursor are removed after the loop.
			result.setSize( result.size() + maxItems );


			// The pre-decrement makes the body run at most maxItems times.
			while (  --maxItems >= 0   &&   !cancelled ) {

				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String trackArtist = cursor.getString(2);
				String albumTitle = cursor.getString(3);
				long albumID = cursor.getLong(4);

				String albumArtist = albumArtistMap.get(albumID);
				if (albumArtist == null) {
					albumArtist = getAlbumArtist(context, albumID);
					albumArtistMap.put(albumID, albumArtist);
				}

				MediaItem resultItem;

				resultItem = createTrackMediaItem(context, id, title, albumArtist, trackArtist, albumTitle, albumID);

				if ( aiTrackNumber != -1 ) {
					resultItem.setTrackNumber(cursor.getInt(aiTrackNumber));
				}

				if (aiComposer != -1 ) {
					resultItem.setComposer(cursor.getString(aiComposer));
				}

				if (  aiDuration != -1 ) {
					resultItem.setDuration(cursor.getLong(aiDuration));
				}

                if (aiDate != -1) {
                    String year = cursor.getString(aiDate);
                    // The year is normalised through parseInt, so "0042" becomes "42"; values that
                    // are not integers leave the date unset.
                    if (!Utility.isNullOrEmpty(year))
                        try {
                            year = Integer.toString(Integer.parseInt(year));
                            resultItem.setDate(year);
                        }
                        catch (NumberFormatException ex){}
                    }

				if (  aiMimeType != -1) {
				    resultItem.setMimeType(Utility.fixMimeType(cursor.getString(aiMimeType)));
				}
				if (  aiFileSize != -1 ) {
				    resultItem.setFileSize(cursor.getLong(aiFileSize));
				}

				
				result.set(destIndex++, resultItem);

                // destIndex includes items that were in the list before this call, so with 10
                // items already present the first interim delivery follows 40 new ones.
                if (destIndex % 50 == 0)
                    deliverInterimResults(result);
				if (!cursor.moveToNext())
					break;
			}
			// Drops reserved slots that were never filled.
			while (result.size() > destIndex)
				result.remove(destIndex);
		} finally {
			cursor.close();
		}
		return total;
	}

	/**
	 * Finds the DATE_ADDED of the 100th newest track and lists all tracks added at or after it,
	 * newest first and then by title. With 250 tracks the cutoff is the 100th newest date; with 30
	 * it is the oldest, so all 30 appear; with none it is Long.MAX_VALUE, so nothing matches.
	 */
	private int addRecentlyAddedTrackNodes(Context context, MediaItemSelectors selection, String selector, String[] selectorArgs,  String sortOrder, MediaItemList result,
							  int fromIndex, int maxItems) {
		

		Cursor cursor;

		{
			final Uri tracks100Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "100").build();
			final String[] projection = new String[] { MediaStore.Audio.Media.DATE_ADDED };
			cursor = context.getContentResolver().query(tracks100Uri, projection, selector, selectorArgs, MediaStore.Audio.Media.DATE_ADDED + " DESC");

			long last100DateAdded;
			try {
				int count = cursor.getCount();
                // The cap keeps the cutoff at the 100th row whether or not the provider honours
                // the limit parameter.
                count = Math.min(count, 100);
                if (count > 0) {
                    for ( int i = 0;  i < count;  i++ )
                        cursor.moveToNext();
                    last100DateAdded = cursor.getLong(0);
                } else
                    last100DateAdded = Long.MAX_VALUE;
			} finally {
				Utility.safeClose(cursor);
			}

			String recencyClause = MediaStore.Audio.Media.DATE_ADDED + " >= " + last100DateAdded;
			// Uses >= so tracks sharing the cutoff date are all included, which can yield slightly
			// more than 100 tracks.
			selector =  selector != null ? "(" + selector + ") AND " : "";
			selector +=  recencyClause;

			String sortClause = MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media.TITLE_KEY + " ASC";

			return addTrackNodes(context, selection, selector, selectorArgs, sortClause, false, result, fromIndex, maxItems );
		}
	}

	/**
	 * Lists image rows as "picture/<id>" items with the thumbnail URI of the same id as icon,
	 * paging and filling reserved slots the same way as the track query. Mime type and size are
	 * fetched only when the selectors ask for "res" or "res@size".
	 */
	public int addPictureNodes(Context context, MediaItemSelectors selectFields, String selector, String[] selectorArgs, MediaItemSortOrder sortOrder, MediaItemList result, int fromIndex, int maxItems) {
		String[] projectionBase =
			new String[] {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.MINI_THUMB_MAGIC,
				MediaStore.Images.Media.DATE_TAKEN
			};


		int ai = projectionBase.length;

        List<String> projection = new ArrayList<String>(9);
        projection.addAll(Arrays.asList(projectionBase));

		int aiMimeType = -1;
		int aiFileSize = -1;


		if ( !selectFields.isEmpty() ) {

			if ( selectFields.isFieldIncluded("res")) {
				aiMimeType = ai++;
				projection.add(MediaStore.Images.Media.MIME_TYPE);
			}

			if ( selectFields.isAttributeIncluded("res@size")) {
				aiFileSize = ai++;
				projection.add(MediaStore.Images.Media.SIZE);
			}
		}

		String[] projectionArray = new String[projection.size()];
        projection.toArray(projectionArray);

		String sortClause = imageSortClauseFromSortOrder(sortOrder);
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionArray, selector, selectorArgs, sortClause);
		int total = cursor.getCount();

		try {
			if (!cursor.moveToPosition(fromIndex))
				return total;
			int n = total - fromIndex;

			if ( maxItems == -1 )
				maxItems = n;

			if (maxItems > n)
				maxItems = n;

			int destIndex = result.size();
			result.setSize( result.size() + maxItems );


			while ( --maxItems >= 0  &&  ! cancelled ) {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				String fileUrl = PicturePrefix + id;
				String imageUrl = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();
				MediaItem mediaItem = new MediaItem(MediaItem.METADATA_REQUEST_ALL, LOCAL_DEVICE_ID, title, null, fileUrl, "object.item.imageItem.photo");

				long date = cursor.getLong(3);

                // A zero DATE_TAKEN means no date, so the item's date is left unset.
                if (date != 0)
                try {
                    mediaItem.setDate(Utility.timeToUpnpDate(date));
                }
                catch (NumberFormatException nfe){}

                if (aiMimeType != -1)
					mediaItem.setMimeType(cursor.getString(aiMimeType));

                if (aiFileSize != -1)
					mediaItem.setFileSize(cursor.getLong(aiFileSize));

				if (imageUrl != null) {
					ArtworkResource artworkResource = new ArtworkResource(imageUrl, "image/jpgeg", -1, ArtworkResource.Type.Small);
					mediaItem.setIconResource(artworkResource);
					mediaItem.setIconResource(artworkResource);
				}

				result.set(destIndex++, mediaItem);

                if (destIndex % 50 == 0)
                    deliverInterimResults(result);

				if (!cursor.moveToNext())
					break;
			}
			while (result.size() > destIndex)
				result.remove(destIndex);
		} finally {
			cursor.close();
		}
		return total;
	}

	/**
	 * Null defaults to date-taken ascending, and both last-modified orders map to DATE_TAKEN,
	 * unlike tracks and videos, which use DATE_MODIFIED.
	 */
	private String imageSortClauseFromSortOrder(MediaItemSortOrder sortOrder) {

		if (sortOrder == null)
			sortOrder = MediaItemSortOrder.LastModifiedAscending;
		
		switch ( sortOrder ) {

			case NameAscending:
				return MediaStore.Images.Media.TITLE + " ASC";
			case NameDescending:
				return MediaStore.Images.Media.TITLE + " DESC";


			case SizeAscending:
				return MediaStore.Audio.Media.SIZE + " ASC";
			case SizeDescending:
				return MediaStore.Audio.Media.SIZE + " DESC";

			case LastModifiedDescending:
				return MediaStore.Images.Media.DATE_TAKEN + " DESC";
			case LastModifiedAscending:
			default:
				return MediaStore.Images.Media.DATE_TAKEN + " ASC";
			}
	}

	/**
	 * Reads the ARTIST of the album row with the given id; returns "" when there is no row or the
	 * query throws, so callers get a value to cache.
	 */
	private String getAlbumArtist(Context context, long albumID) {
		String[] projection = new String[] { MediaStore.Audio.Albums.ARTIST };

        Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Uri artistUri = ContentUris.withAppendedId(albumUri, albumID);

        try
		{
			Cursor cursor = context.getContentResolver().query(artistUri, projection, null, null, null);
			try {
				if (cursor.moveToNext()) {
					String artist = cursor.getString(0);
					return artist;
				}
			} finally {
				cursor.close();
			}
		}
		catch ( Exception ex ) {
		}

		return "";
	}

	private int addVideoNodes(Context context, MediaItemList resultNodes, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
		String whereClause = null;
		String[] whereClauseArg = null;
		return addVideoNodes(context, selectFields, whereClause, whereClauseArg, sortOrder, resultNodes, fromIndex, maxItems);
	}

	/**
	 * Lists video rows through createVideoMediaItem with the shared paging pattern. A null
	 * selector adds no optional columns; "res@duration" and "res@size" also add the field "res",
	 * so asking for either fetches the mime type as well.
	 */
	public int addVideoNodes(Context context, MediaItemSelectors selectFields, String selector,
                             String[] selectionArgs, MediaItemSortOrder sortOrder, MediaItemList result, int fromIndex, int maxItems)
    {
		int aiDuration = -1;
        int aiMimeType = -1;
		int aiFileSize = -1;
        int aiArtworkUrl = -1;

        List<String> projection = new ArrayList<String>();
        projection.add(MediaStore.Video.Media._ID);
        projection.add(MediaStore.Video.Media.TITLE);
		projection.add(MediaStore.Video.Media.MINI_THUMB_MAGIC);

        int ai = projection.size();

		if ( selectFields != null )  {
			if ( selectFields.isFieldIncluded("res")) {
				aiMimeType = ai++;
				projection.add(MediaStore.Video.Media.MIME_TYPE);
			}

			if ( selectFields.isAttributeIncluded("res@duration")) {
				aiDuration = ai++;
				projection.add(MediaStore.Video.Media.DURATION);
			}

			if ( selectFields.isAttributeIncluded("res@size")) {
				aiFileSize = ai++;
				projection.add(MediaStore.Video.Media.SIZE);
			}

			// When album art is requested, the icon and artwork are rebuilt from the thumbnails
			// URI of the row id, replacing those that createVideoMediaItem set with equal URIs.
			if ( selectFields.isFieldIncluded("upnp:albumArtURI")) {
				aiArtworkUrl = ai++;
                projection.add(MediaStore.Video.Media.MINI_THUMB_MAGIC);
			}

        }

		String[] projectionArray = new String[projection.size()];
		projection.toArray(projectionArray);



		String sortClause = videoSortClauseFromSortOrder(sortOrder);

		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionArray, selector, selectionArgs, sortClause);
		int total = cursor.getCount();


		try {
			if (!cursor.moveToPosition(fromIndex))
				return total;
			int n = total - fromIndex;

			if ( maxItems == -1 )
				maxItems = n;

			if (maxItems > n)
				maxItems = n;

			int destIndex = result.size();
        	result.setSize(result.size() + maxItems);

			while (--maxItems >= 0  &&  !cancelled) {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);

				MediaItem resultItem = createVideoMediaItem(context, id,	title);

				if ( aiDuration != -1 )
					resultItem.setDuration(cursor.getLong(aiDuration));


                if (aiMimeType != -1)
					resultItem.setMimeType(cursor.getString(aiMimeType));

                if (aiFileSize != -1)
					resultItem.setFileSize(cursor.getLong(aiFileSize));

                if (aiArtworkUrl != -1) {
					String icon = ContentUris.withAppendedId(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();
					resultItem.setIconResource(
							new ArtworkResource(icon,
							"image/jpgeg",
							-1,
							ArtworkResource.Type.Small));

                    resultItem.setArtworkResource(
                            new ArtworkResource(icon,
                                    "image/jpgeg",
                                    -1,
                                    ArtworkResource.Type.Large));

				}

                result.set(destIndex++, resultItem);

                if (destIndex % 50 == 0)
                    deliverInterimResults(result);

                if (!cursor.moveToNext())
					break;
			}
			while (result.size() > destIndex)
				result.remove(destIndex);
		} finally {
			cursor.close();
		}
		return total;
	}

	/**
	 * Null and any unlisted order fall through to title ascending.
	 */
	private String videoSortClauseFromSortOrder(MediaItemSortOrder sortOrder) {
		if (sortOrder == null)
			sortOrder = MediaItemSortOrder.NameAscending;

		switch(  sortOrder) {

			default:
			case NameAscending:
				return MediaStore.Video.Media.TITLE + " ASC";
			case NameDescending:
				return MediaStore.Video.Media.TITLE + " DESC";

			case  SizeAscending:
				return MediaStore.Video.Media.SIZE + " ASC";
			case  SizeDescending:
				return MediaStore.Video.Media.SIZE + " DESC";

			case  LastModifiedAscending:
				return MediaStore.Video.Media.DATE_MODIFIED + " ASC";
			case  LastModifiedDescending:
				return MediaStore.Video.Media.DATE_MODIFIED + " DESC";
		}
	}

	/**
	 * Video node IDs are "video/<id>"; both the small icon and the large artwork point to the
	 * video's thumbnail URI.
	 */
	private MediaItem createVideoMediaItem(Context context, long id, String name) {
		String resourceUrl = VideoPrefix + id;
		MediaItem resultItem = new MediaItem(MediaItem.METADATA_REQUEST_ALL, LOCAL_DEVICE_ID, name, ResourceIconUrls.IC_VIDEO, resourceUrl, "object.item.videoItem");
		String imageUrl = ContentUris.withAppendedId(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();
		resultItem.setIconResource(new ArtworkResource(imageUrl, "image/jpgeg", -1, ArtworkResource.Type.Small));
		resultItem.setArtworkResource(new ArtworkResource(imageUrl, "image/jpgeg", -1, ArtworkResource.Type.Large));
		return resultItem;
	}



	@Override
	public void setInterimResultsListener(InterimResultsListener listener){
		// The listener is read by deliverInterimResults during long listings; null disables
		// interim delivery.
		interimResultsListener = listener;
	}

	private InterimResultsListener interimResultsListener;

    /**
     * Hands the listener a new list with the same container holding the current items; null
     * entries are removed so the listener sees only filled items.
     */
    private void deliverInterimResults(MediaItemList currentList) {
        if ( interimResultsListener != null ) {
            MediaItemList interimResults = new MediaItemList(currentList.getMediaItem());
            interimResults.addAll(currentList);
            interimResults.removeAll(Collections.singleton(null));
            interimResultsListener.onInterimResults(interimResults);
        }
    }

    /**
     * Track node IDs are "audio/<id>"; the album node ID is always "album/<albumID>", while the
     * art URI uses -1 when the album is unknown.
     */
    private MediaItem createTrackMediaItem(Context context, long id, String name, String albumArtist, String trackArtist, String album, long albumID) {
		String resourceUrl = AudioPrefix + id;

		ArtworkResource artworkResource;
		ArtworkResource artworkResourceLarge;
		// For example an album titled "<unknown>" yields art URIs ending in "/albumart/-1" instead
		// of the real album id.
		if  (albumID == -1  ||  isUnknown(album)) {
            // alternative -  no album art
			artworkResource = makeLocalAlbumArtResource(context, -1, ArtworkResource.Type.Small, name);
            artworkResourceLarge = makeLocalAlbumArtResource(context, -1, ArtworkResource.Type.Large, name);

		}

		else {
            artworkResource = makeLocalAlbumArtResource(context, albumID, ArtworkResource.Type.Small, Long.toString(albumID));
            artworkResourceLarge = makeLocalAlbumArtResource(context, albumID, ArtworkResource.Type.Large, Long.toString(albumID));

		}

        MediaItem resultItem = new MediaItem(LOCAL_DEVICE_ID, name, artworkResource, resourceUrl, "object.item.audioItem");
		resultItem.setAlbumArtist(albumArtist);
		resultItem.setTrackArtist(trackArtist);
		resultItem.setAlbum(album);
		resultItem.setAlbumNodeID(AlbumPrefix + albumID);
        resultItem.setArtworkResource(artworkResourceLarge);

		return resultItem;
	}


	private ArtworkResource makeLocalAlbumArtResource(Context context, long albumId, ArtworkResource.Type iconOrArtwork, String albumTitle) {
		final String artworkRoot =  "content://media/external/audio/albumart/";
		final String artworkMime = "image/jpgeg";
		
		return new ArtworkResource(artworkRoot + albumId, artworkMime, -1, iconOrArtwork);
	}

	/**
	 * With album artist "A" and track artist "B" the result is "A", the separator, a space and
	 * "B"; an unknown album artist leaves just the track artist, and an unknown track artist is
	 * replaced by the localised label.
	 */
	public static String makeSubTitle(Context context, String albumArtist, String trackArtist) {
		if (LocalMediaItemProvider.isUnknown(trackArtist))
			trackArtist = context.getString(R.string.unknown_artist_label);

		if (!LocalMediaItemProvider.isUnknown(albumArtist))
            return albumArtist + context.getString(R.string.album_artist_separator) + " " + trackArtist;
		else
			return trackArtist;
	}
	
	/**
	 * Rows are sorted by artist key so rows of one artist are adjacent; skipping a repeat of the
	 * previous artist_id then yields one tracksByArtist/<artist_id> container per artist. The list
	 * is not paged here.
	 */
	private void addTrackArtistsNodes(Context context, String selection, String[] selectionArgs, MediaItemList resultNodes) {
		String[] projection = new String[] { MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Audio.Media.ARTIST_KEY + " ASC");

		long last_artist_id = -1;
		try {
			while (cursor.moveToNext() && !cancelled) {
				long artist_id = cursor.getLong(0);
				String artist = cursor.getString(1);
				if (artist_id == last_artist_id)
					continue;
				// The id is remembered before the unknown check, so further rows of an unknown
				// artist are also skipped by the id comparison.
				last_artist_id = artist_id;
				if (artist == null || artist.length() == 0 || "<unknown>".equals(artist))
					continue;
				MediaItem item = makeContainer(LOCAL_DEVICE_ID, artist, ResourceIconUrls.FOLDER_ICON_URL, TracksByArtistPrefix + artist_id, "object.container.person", MediaItem.AUDIO_ITEM_TYPE_FLAG);
				item.setSearchable(false);
				resultNodes.add(item);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Lists the member tracks of one genre through the genre's members URI, for example
	 * ".../genres/7/members". A non-numeric genre key throws NumberFormatException, which
	 * getMediaItemList turns into an error item. It returns the member count.
	 */
	private int addGenreNodes(Context context, String genreID, MediaItemList mediaItemArray, MediaItemSortOrder sortOrder, int offset, int count) {

		Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Uri membersUri = Uri.parse(genresUri.toString() + "/" + Integer.parseInt(genreID) + "/members");
		Cursor cursor = context.getContentResolver().query(
				membersUri,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID},
				null, null, MediaStore.Audio.Media.TITLE_KEY + " ASC");
		int total = cursor.getCount();

		int n = total - offset;
		if (count == -1)
			count = n;
		if (count > n)
			count = n;

		try {
			// When offset is past the end, count is already zero or negative, so the loop below
			// never reads from the cursor.
			cursor.moveToPosition(offset);

            HashMap<Long, String> albumArtistMap = new HashMap<Long, String>();

            while (count-- > 0)
            {
				String trackTitle = cursor.getString(0);
				String album = cursor.getString(1);
				String artist = cursor.getString(2);

				int trackID = cursor.getInt(3);
				long albumId = cursor.getLong(4);

                String albumArtist = albumArtistMap.get(albumId);
                if (albumArtist == null) {
                    albumArtist = getAlbumArtist(context, albumId);
                    albumArtistMap.put(albumId, albumArtist);
                }

                MediaItem trackMediaItem = createTrackMediaItem(context, trackID, trackTitle, albumArtist, artist, album, albumId);
                mediaItemArray.add(trackMediaItem);
				cursor.moveToNext();
		   }
		}
        finally {
			cursor.close();
			}

		return total;
	}

	/**
	 * Lists genres as genre/<id> containers, keeping only genres that have at least one member and
	 * whose name is known and not an album name. Paging counts only kept genres: with fromIndex 2
	 * and maxItems 3, kept genres 0 and 1 are counted, 2 to 4 are added, and the rest are only
	 * counted.
	 */
	private int addGenreNodes(Context context, String whereClause, String[] whereClauseArgs, MediaItemList resultList, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
		final String[] albumsProjection = { MediaStore.Audio.Media.ALBUM };
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		Uri uri;

        // genres named like an album are left out
        Set<String> albumNames = new HashSet<String>();
		try {
			cursor = resolver.query(
						MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						albumsProjection, null, null, null);
			while (cursor.moveToNext()  &&  !cancelled)
				albumNames.add(cursor.getString(0));
		} finally {
			if (cursor != null) {
				cursor.close();
				}
			}

		// A cancel during the album pass stops here with a count of 0.
		if (cancelled)
			return 0;
		
		uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

		final String[] genresProjection = { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
		String sortClause = MediaStore.Audio.Genres.NAME + " ASC";
		Cursor genreCursor = resolver.query(uri, genresProjection, whereClause, whereClauseArgs, sortClause);
		
		int total = 0;
		try {
			while (genreCursor.moveToNext() && !cancelled) {
				boolean findSomeSongs = false;
				String id = genreCursor.getString(0);
				String name = genreCursor.getString(1);

				// -1 becomes effectively unlimited; after the first row the value is already
				// positive, so this runs once.
				if ( maxItems == -1 )
					maxItems = Integer.MAX_VALUE;

				if (name == null || name.length() == 0 || MediaStore.UNKNOWN_STRING.equals(name) || albumNames.contains(name))
					continue;

                {
                    Cursor membersCursor = null;
                    // A failing member query counts as having no songs, so that genre is skipped.
                    try {
                        Uri playlistItemsUri = Uri.parse(uri.toString() + "/" + id + "/members");
                        final String[] playlistItemsProjection = { MediaStore.Audio.Genres.Members._ID };
                        membersCursor = resolver.query( playlistItemsUri, playlistItemsProjection, null, null, null);
                        findSomeSongs = membersCursor.moveToNext();
                    } catch (Exception e){}

                    if (membersCursor != null)
                        membersCursor.close();
                }

                if (findSomeSongs) {
                    if (total >= fromIndex  &&  maxItems > 0) {
                        MediaItem item = makeContainer(LOCAL_DEVICE_ID, name, ResourceIconUrls.FOLDER_ICON_URL, GenrePrefix + id, "object.container.genre", MediaItem.AUDIO_ITEM_TYPE_FLAG);
                        resultList.add(item);
                        --maxItems;
                    }

                    ++total;
                }

            }
		} finally {
			if (genreCursor != null)
				genreCursor.close();
		}
		return total;
	}

	/**
	 * Same approach as the album-composer listing, but the comparator tolerates nulls and empty
	 * names are skipped too; each name becomes a tracksByComposer/<name> container. It returns the
	 * number of distinct names.
	 */
	private int addTrackComposerNodes(Context context, MediaItemList resultNodes, String selection, String[] selectionArgs, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {

		String[] projection = new String[] { MediaStore.Audio.Media.COMPOSER };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
		try {
			Comparator<String> stringComparator = new Comparator<String>() {

                @Override
                public int compare(String s0, String s1) {

                    return (s0 == null ? "" : s0).compareToIgnoreCase(s1 == null ? "" : s1);
				}
			};

			SortedSet<String> sortedSet = new TreeSet<String>(stringComparator);
			while (cursor.moveToNext()  &&  !cancelled)
			{
				String composer = cursor.getString(0);
				if (composer == null || composer.length() == 0 || MediaStore.UNKNOWN_STRING.equals(composer))
					continue;
				sortedSet.add(composer);
			}

			String[] composers = new String[sortedSet.size()];
			composers = sortedSet.toArray(composers);
			
			// Names left after fromIndex; a negative value is clamped to 0 so nothing is added.
			int total = sortedSet.size() - fromIndex;

			if (total < 0)
				total = 0;

			if ( maxItems == -1 )
				maxItems = total;

			if (maxItems > total)
				maxItems = total;

			for (int i = 0; i < maxItems; i++) {
				String composer = composers[fromIndex + i];
				MediaItem item = makeContainer(LOCAL_DEVICE_ID, composer, ResourceIconUrls.FOLDER_ICON_URL, TracksByComposerPrefix + composer, "object.container.person", MediaItem.AUDIO_ITEM_TYPE_FLAG);
				item.setSearchable(false);
                resultNodes.add(item);
			}
			
			return composers.length;
			
		} finally {
			cursor.close();
		}
	}

	/**
	 * The title carries the exception's message and the node ID "$error$" marks the item as an
	 * error.
	 */
	public static MediaItem makeErrorMediaItem(Context context, Exception e) {
		return new MediaItem(MediaItem.METADATA_REQUEST_ALL, LOCAL_DEVICE_ID, Utility.getExceptionMessage(e),  ResourceIconUrls.IC_DIALOG_ALERT_HOLO_LIGHT,"$error$", ".message.error");
	}
	
	private int addAlbumsNodes(Context context, MediaItemList resultNodes, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
		return addAlbumsNodes(context, resultNodes, selectFields, null, null, sortOrder, fromIndex, maxItems);
	}

	/**
	 * Name orders are done in SQL by album key. For size and last-modified orders the SQL order is
	 * left unset, every album is loaded, sorted in memory, and only then is the page copied out.
	 * It returns the total album count.
	 */
	private int addAlbumsNodes(Context context, MediaItemList resultNodes, MediaItemSelectors selectFields, String whereClause, String[] whereClauseArgs, MediaItemSortOrder sortOrder, int fromIndex,
			int maxItems) {
		final String[] albumsProjection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART };
		String sortClause = null;
		if (sortOrder == null)
			sortOrder = MediaItemSortOrder.NameAscending;

		switch ( sortOrder ) {
			case NameAscending:
				sortClause = MediaStore.Audio.Albums.ALBUM_KEY + " ASC";
				break;
			case NameDescending:
				sortClause = MediaStore.Audio.Albums.ALBUM_KEY + " DESC";
				break;
			}
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				albumsProjection, whereClause, whereClauseArgs,
				sortClause);
		int total = cursor.getCount();

		// Page size: total 40, fromIndex 30 and maxItems 20 give 10; copyPartialList clamps again
		// against the list actually built.
		int n = total - fromIndex;

		if ( maxItems == -1 )
			maxItems = n;

		if ( n > maxItems )
			n = maxItems;

		try {
			MediaItemList sizeSortedAlbums = new MediaItemList();
			while (cursor.moveToNext()  &&  !cancelled) {
				long albumID = cursor.getLong(0);
				String albumName = cursor.getString(1);
				String artist = cursor.getString(2);
				String artworkUrl = cursor.getString(3);

				// Replaces MediaStore's unknown marker before the item is built;
				// createAlbumMediaItem handles null and empty artists itself.
				if (MediaStore.UNKNOWN_STRING.equals(artist))
					artist = context.getString(R.string.unknown_artist_label);

				MediaItem mediaItem = createAlbumMediaItem(context, albumID, albumName, artist);
				sizeSortedAlbums.add(mediaItem);
			}
            switch (sortOrder)
            {
                case SizeAscending:
                case SizeDescending:
                    sortAlbumsBySize(context, sizeSortedAlbums, sortOrder);
                    break;

                case LastModifiedAscending:
                case LastModifiedDescending:
                    sortAlbumsByLastModified(context, sizeSortedAlbums, sortOrder);
                    break;
            }

            copyPartialList(sizeSortedAlbums, resultNodes, fromIndex, n);

			return total;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Scans every audio row and keeps, per album, the largest DATE_MODIFIED seen, then sorts the
	 * list by it. Each item's node ID must start with "album/", else IllegalStateException; any
	 * order other than the two last-modified ones is rejected.
	 */
	private void sortAlbumsByLastModified(Context context, MediaItemList albums, MediaItemSortOrder sortOrder) {
		HashMap<Long, MediaItem> albumMap = new HashMap<Long, MediaItem>();
		
		for (MediaItem mediaItem : albums) {
			String albumNodeID = mediaItem.getNodeID();
		    if (!albumNodeID.startsWith(AlbumPrefix))
		        throw new IllegalStateException("Not an album node.");
			long albumID = Long.parseLong(albumNodeID.substring(AlbumPrefix.length()));
			albumMap.put(albumID, mediaItem);
		}

		String[] projection = new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_MODIFIED };


		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		try {
			while (cursor.moveToNext()) {

				long albumID = cursor.getLong(0);
				long lastModified = cursor.getLong(1);

				MediaItem mediaItem = albumMap.get(albumID);
				if  (mediaItem == null)
					continue;

				if  (lastModified > mediaItem.getLastModifiedDate())
					mediaItem.setLastModifiedDate(lastModified);
				}
			}

		finally {
			cursor.close();
			}
		
		switch ( sortOrder ) {
			case  LastModifiedAscending:
				Collections.sort(albums, new Comparator<MediaItem>() {
				
                    @Override
                    public int compare(MediaItem m0, MediaItem m1) {
				        return Long.compare(m0.getLastModifiedDate(), m1.getLastModifiedDate());
					}
					});
					
				break;
				
			case  LastModifiedDescending:
				Collections.sort(albums, new Comparator<MediaItem>() {
			
	                @Override
	                public int compare(MediaItem m0, MediaItem m1) {
				        return -  Long.compare(m0.getLastModifiedDate(), m1.getLastModifiedDate());
					}
					});

				break;
				
				default:
					throw new IllegalArgumentException("Incorrect sort order.");
		}

	}

	/**
	 * Adds each track's SIZE onto its album's file size, then sorts by that total; tracks of 3 MB
	 * and 5 MB on an album starting at 0 give 8 MB. Node IDs must start with "album/" and only the
	 * two size orders are accepted.
	 */
	private void sortAlbumsBySize(Context context, MediaItemList albums, MediaItemSortOrder sortOrder) {
		HashMap<Long, MediaItem> albumMap = new HashMap<Long, MediaItem>();
		for (MediaItem mediaItem : albums) {
			String albumNodeID = mediaItem.getNodeID();
			if (!albumNodeID.startsWith(AlbumPrefix))
				throw new IllegalStateException("Not an album node.");
			
			long albumID = Long.parseLong(albumNodeID.substring(AlbumPrefix.length()));
			albumMap.put(albumID, mediaItem);
		}

		String[] projection = new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.SIZE };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		try {
			while (cursor.moveToNext()) {

				long albumID = cursor.getLong(0);
				long size = cursor.getLong(1);

				MediaItem mediaItem = albumMap.get(albumID);
				if  (mediaItem == null)
					continue;
				
				long mediaTrackSize;
				if  (mediaItem.getFileSize() == 0)
					mediaTrackSize = 0;
				else
					mediaTrackSize = mediaItem.getFileSize();

				size += mediaTrackSize;
				mediaItem.setFileSize(size);
				}
			}

		finally {
			cursor.close();
			}

		switch ( sortOrder ) {
			case  SizeAscending:
				Collections.sort(albums, new Comparator<MediaItem>() {

	                @Override
	                public int compare(MediaItem m0, MediaItem m1) {
                        return Long.compare(m0.getFileSize(), m1.getFileSize());
					}
					});
					
				break;
				
			case  SizeDescending:
				Collections.sort(albums, new Comparator<MediaItem>() {

	                @Override
	                public int compare(MediaItem m0, MediaItem m1) {
				        return -  Long.compare(m0.getFileSize(), m1.getFileSize());
					}
					});

				break;
				
				default:
					throw new IllegalArgumentException("Incorrect sort order.");
		}
	}

    /**
     * Takes the DATE_ADDED of the 100th newest track as a cutoff, collects the album ids of tracks
     * added strictly after it (up to 500 rows, newest first, each id once), then loads each album
     * row in that order. It returns the number of albums found.
     */
    private int addRecentlyAddedAlbumsNodes(Context context, MediaItemList resultNodes, MediaItemSelectors selectFields, String whereClause,
                                            String[] whereClauseArgs, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {

        String albumSortOrder = albumSortClauseFromSortOrder(sortOrder);
        ContentResolver resolver =  context.getContentResolver();


        Uri tracksUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "100").build();
        final String[] projection = new String[] {MediaStore.Audio.Media.DATE_ADDED};

        Cursor cursor = resolver.query(tracksUri, projection, whereClause, whereClauseArgs, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        long fileDateCutOff;
        try {
            int count = cursor.getCount();

            count = Math.min(count, 100);

            if (count > 0) {
                for (int i = 0; i < count; i++)
                    cursor.moveToNext();

                fileDateCutOff = cursor.getLong(0);
            }

            else
                fileDateCutOff = Long.MAX_VALUE;

        }
        finally {
            Utility.safeClose(cursor);
        }

        MediaItemList albums = new MediaItemList();

        //
        //	There will be repeats when there are multiple tracks on the same album,
        //	so we check the list before attaching Id's into the resut set
        //
        Uri newestTracksUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "500").build();
        final String[] newestTracksProjection = new String[] {MediaStore.Audio.Media.ALBUM_ID };
        // Strictly greater, so an album whose only track sits exactly at the cutoff date is not
        // listed.
        final String dateCutOffClause =  MediaStore.Audio.Media.DATE_ADDED + " > " + fileDateCutOff;
        cursor = resolver.query(newestTracksUri, newestTracksProjection, dateCutOffClause, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        LongArrayList albumIds = new LongArrayList();
        try {
            while (cursor.moveToNext()) {
                long albumID = cursor.getLong(0);
                // Linear check that keeps the first, newest occurrence of each album id.
                if (albumIds.contains(albumID))
                    continue;

                albumIds.add(albumID);
            }
        }
        finally {
            Utility.safeClose(cursor);
        }

        final String[] albumsProjection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
        };



        for (int i = 0; i < albumIds.size(); i++) {
            long albumID = albumIds.get(i);

            // The album id is inlined as a literal and any search filter is ANDed after it, so
            // whereClauseArgs bind only the filter's own placeholders.
            String selectionClause = whereClause == null ? MediaStore.Audio.Media._ID + " = " + albumID :
                    MediaStore.Audio.Media._ID + " = " + albumID + " AND (" + whereClause + ")";

            cursor = resolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    albumsProjection, selectionClause,  whereClauseArgs,
                    null
            );

            try {
                while (cursor.moveToNext()) {
                    albumID = cursor.getLong(0);
                    String albumTitle = cursor.getString(1);
                    String albumArtistName = cursor.getString(2);
                    String artworkUrl = cursor.getString(3);

                    MediaItem mediaItem = createAlbumMediaItem(context, albumID, albumTitle, albumArtistName);
                    albums.add(mediaItem);

                }
            }
            finally {
                Utility.safeClose(cursor);
            }
        }

        return copyPartialList(albums, resultNodes, fromIndex, maxItems);

    }



    /**
     * Null and unlisted orders give album-key ascending; size orders use the song count, and both
     * last-modified orders use FIRST_YEAR ascending.
     */
    private String albumSortClauseFromSortOrder(MediaItemSortOrder sortOrder) {

        if (sortOrder  == null)
            sortOrder =  MediaItemSortOrder.NameAscending;

        switch ( sortOrder ) {
            case NameDescending:
                return MediaStore.Audio.Albums.ALBUM_KEY + " DESC";
            case SizeAscending:
                return MediaStore.Audio.Albums.NUMBER_OF_SONGS + " ASC";
            case SizeDescending:
                return MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC";



            case LastModifiedAscending:
            case LastModifiedDescending:
                return MediaStore.Audio.Albums.FIRST_YEAR + " ASC";

            case NameAscending:
            default:
                return MediaStore.Audio.Albums.ALBUM_KEY + " ASC";
            }

        }

        /**
         * Builds an "album/<id>" container with small and large album art from the album-art URI;
         * a null, empty or "<unknown>" artist is replaced by the localised unknown-artist label.
         * Album items are never searchable.
         */
        private MediaItem createAlbumMediaItem(Context context, long albumID, String albumTitle, String albumArtist){

            MediaItem mediaItem;
            ArtworkResource artworkResource = makeLocalAlbumArtResource(context, albumID, ArtworkResource.Type.Small, albumTitle);
            ArtworkResource artworkResourceLarge = makeLocalAlbumArtResource(context, albumID, ArtworkResource.Type.Large, albumTitle);

            mediaItem = makeContainer(LOCAL_DEVICE_ID, albumTitle, artworkResource, AlbumPrefix + albumID,
                    "object.container.album.musicAlbum", MediaItem.AUDIO_ITEM_TYPE_FLAG);
            mediaItem.setArtworkResource(artworkResourceLarge);

            String artist;
            if (!Utility.isNullOrEmpty(albumArtist)){
                artist = albumArtist;

                if ("<unknown>".equals(artist))
                    artist = context.getString(R.string.unknown_artist_label);
            }
            else
                artist = context.getString(R.string.unknown_artist_label);

            mediaItem.setAlbumArtist(artist);

            mediaItem.setSearchable(false);
            return mediaItem;
        }

        private int addAlbumsByArtistNodes(Context context, String artist, MediaItemList	resultNodes, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder,
                                           int fromIndex, int maxItems) {
            // Filters the albums table by the artist name taken from the node key.
            String selection = MediaStore.Audio.Media.ARTIST + " = ?";
            return addAlbumsNodes(context, resultNodes, selectFields, selection, new String[] { artist }, sortOrder, fromIndex, maxItems);
        }

        private int addTracksByArtistNodes(Context context, String artistID, MediaItemList resultNodes, MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
            // Filters tracks by the numeric artist_id carried in tracksByArtist/ node IDs.
            String selection = MediaStore.Audio.Media.ARTIST_ID + " = ?";
            return addTrackNodes(context, selectFields, selection, new String[] { artistID }, trackSortClauseFromSortOrder(sortOrder), resultNodes, fromIndex, maxItems);
        }


        private int addTracksByComposerNodes(Context context, String composer, MediaItemList resultNodes,
                                             MediaItemSelectors selectFields, MediaItemSortOrder sortOrder, int fromIndex, int maxItems) {
            // Filters tracks by the exact composer name carried in the node key.
            String selection = MediaStore.Audio.Media.COMPOSER + " = ?";
            return addTrackNodes(context, selectFields, selection, new String[] { composer }, trackSortClauseFromSortOrder(sortOrder),  resultNodes, fromIndex, maxItems);
        }

    /**
     * The Recently Added menu always holds the same two containers, recent albums and recent
     * tracks, paged by copyPartialList.
     */
    private int addRecentlyAddedNodeID(Context context, String whereClause, String[] whereClauseArgs, MediaItemList resultList,
                                       MediaItemSelectors selectFields, int offset, int limit) {
        MediaItemList nodes = new MediaItemList();

        MediaItem item;

        {
            item = makeContainerItem(LOCAL_DEVICE_ID, R.string.recently_added_albums_node_name, ResourceIconUrls.TV_FOLDER, RecentlyAddedAlbumsNodeID, "object.container.albums", MediaItem.AUDIO_ITEM_TYPE_FLAG);
            nodes.add(item);

            item = makeContainerItem(LOCAL_DEVICE_ID, R.string.recently_added_tracks_node_name, ResourceIconUrls.TV_FOLDER, RecentlyAddedTracksNodeID, "object.container.albums", MediaItem.AUDIO_ITEM_TYPE_FLAG);
            nodes.add(item);
        }

        return copyPartialList(nodes, resultList, offset, limit);
    }

    private int addMusicNodes(Context context, MediaItemList resultNodes, MediaItemSortOrder sortDirection, MediaItemSelectors selectFields, int offset, int maxItems) {



        MediaItemList nodes = new MediaItemList();

        // Seven fixed music sub-menus; only Albums and Songs are marked sortable.
        nodes.add(
            makeContainerItem(
                LOCAL_DEVICE_ID, R.string.albums_node_name, ResourceIconUrls.TV_FOLDER,
                AlbumsNodeID, "object.container.albums", MediaItem.AUDIO_ITEM_TYPE_FLAG).setSortable(true)
        );
		nodes.add(
            makeContainerItem(
                LOCAL_DEVICE_ID, R.string.songs_node_name, ResourceIconUrls.TV_FOLDER,
                TracksNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG).setSortable(true)
        );
		nodes.add(
            makeContainerItem(LOCAL_DEVICE_ID, R.string.genres_node_name,
                    ResourceIconUrls.TV_FOLDER, GenreNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));

		nodes.add(
            makeContainerItem(LOCAL_DEVICE_ID, R.string.artists_node_name,
                    ResourceIconUrls.TV_FOLDER, ArtistsNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));

		nodes.add(
            makeContainerItem(LOCAL_DEVICE_ID, R.string.composers_node_name,
                    ResourceIconUrls.TV_FOLDER, ComposersNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));

		nodes.add(
            makeContainerItem(LOCAL_DEVICE_ID, R.string.podcasts_node_name,
                    ResourceIconUrls.TV_FOLDER, PodcastsNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));

        nodes.add(
            makeContainerItem(LOCAL_DEVICE_ID, R.string.recently_added_audio_node_name,
                    ResourceIconUrls.TV_FOLDER, RecentlyAddedNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));

		return copyPartialList(nodes, resultNodes, offset, maxItems);

    }

    /**
     * Copies nodes[offset, offset + limit) into resultNodes and returns the size of the whole
     * source list. With 7 nodes, offset 5 and limit 0 or 10, two items are copied; with offset 9
     * the count goes negative and is clamped to 0.
     */
    private static int copyPartialList(MediaItemList nodes, MediaItemList resultNodes, int offset, int limit) {

        int total = nodes.size();

        int n = limit;
        int i;
        MediaItem item;
        if (n <= 0)
            n = nodes.size() - offset;
        if (offset + n > nodes.size())
            n = nodes.size() - offset;
        if (n < 0)
            n = 0;

        for (i = 0; i < n; i++) {
            item = nodes.get(offset + i);
            resultNodes.add(item);
        }

        return total;
        }

        /**
         * Root menu: music, videos (marked sortable), pictures, and the fixed playlist item
         * supplied by PlaylistMediaProvider.
         */
        private void addRootNodes(MediaItemList nodes){
            String deviceID = LOCAL_DEVICE_ID;

            nodes.add(makeContainerItem(deviceID, R.string.music_node_name, ResourceIconUrls.TV_FOLDER, MusicNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
            MediaItem item = makeContainerItem(deviceID, R.string.videos_node_name, ResourceIconUrls.TV_FOLDER, VideosNodeID, "object.container", MediaItem.VIDEO_ITEM_TYPE_FLAG);
            item.setSortable(true);
            nodes.add(item);

            nodes.add(
                makeContainerItem(deviceID, R.string.picture_gallery_node_name,
                    ResourceIconUrls.TV_FOLDER, PicturesNodeID, "object.container", MediaItem.IMAGE_ITEM_TYPE_FLAG));

            nodes.add(PlaylistMediaProvider.getFixedMediaItem() );

        }


    /**
     * Same first three containers as the root menu, but without the playlist item and without
     * marking videos sortable.
     */
    public void addHttpRootNodes(Context context, MediaItemList resultNodes) {

        String deviceID = LOCAL_DEVICE_ID;

        resultNodes.add(makeContainerItem(deviceID, R.string.music_node_name, ResourceIconUrls.TV_FOLDER, MusicNodeID, "object.container", MediaItem.AUDIO_ITEM_TYPE_FLAG));
        resultNodes.add(makeContainerItem(deviceID, R.string.videos_node_name, ResourceIconUrls.TV_FOLDER, VideosNodeID, "object.container", MediaItem.VIDEO_ITEM_TYPE_FLAG));
        resultNodes.add(makeContainerItem(deviceID, R.string.picture_gallery_node_name,	ResourceIconUrls.TV_FOLDER, PicturesNodeID, "object.container",	MediaItem.IMAGE_ITEM_TYPE_FLAG));

    }


	/**
	 * Builds gallery metadata without querying: the title is "Gallery" and the only resource is
	 * the images collection URI with a bucketId query parameter, no mime type, duration 0 and size
	 * -1.
	 */
	private TrackMetadata getGalleryMetadata(Context context, String nodeID) throws Exception {

		int i = nodeID.indexOf('/');
		long id = Long.parseLong(nodeID.substring( i + 1));
		
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri galleryUri = contentUri.buildUpon().appendQueryParameter("bucketId", Long.toString(id)).build();
		String mimeType = null;
		String title = "Gallery";
		
		long duration = 0, size = -1;
		
		
		TrackMetadata m  = new TrackMetadata();
		m.setDeviceID(LOCAL_DEVICE_ID);
		m.setTitle(title);
		m.setNodeID(nodeID);
		
		MediaResource r = new MediaResource(galleryUri.toString(), mimeType, duration, size);
		m.addResource(r);
		return m;
	}

	/**
	 * Queries one video row by id; when no row exists the returned metadata carries only its upnp
	 * class.
	 */
	private TrackMetadata getVideoMetadata(Context context, long id) throws Exception {
		TrackMetadata m;

        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri uri = ContentUris.withAppendedId(contentUri, id);

        final String[] projection = new String[] {
                MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.ARTIST,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.DATE_MODIFIED
		};

        String upnpClass = "object.item.videoItem";

        m  = new TrackMetadata();
        m.setUpnpClass(upnpClass);


        Cursor cursor = resolver.query(uri, projection, null, null, null);

        try {

            if (cursor.moveToNext()) {
                String title = cursor.getString(0);
                long duration = cursor.getLong(2);
                String mimeType = Utility.fixMimeType(cursor.getString(3));
                long date = cursor.getLong(4);

                m.setTitle(title);

                m.setDeviceID(LOCAL_DEVICE_ID);
                m.setNodeID(VideoPrefix + id);

                MediaResource r = new MediaResource(uri.toString(), mimeType, duration, date);
                m.addResource(r);

                String imageUrl = ContentUris.withAppendedId(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();

                m.setIconResource(new ArtworkResource(
                        imageUrl,
                        "image/jpgeg",
                        -1,
                        ArtworkResource.Type.Small
                ));

                m.setArtworkResource(new ArtworkResource(
                        imageUrl,
                        "image/jpgeg",
                        -1,
                        ArtworkResource.Type.Large
                ));

            }
        } finally {
            cursor.close();
        }

		return m;
	}

    private static final String[] imagePhotoMetaDataExtractionProjection = new String[] {
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN

    };

	/**
	 * Queries one image row by id and fills title, date taken, the row's content URI as resource
	 * and thumbnail artwork; when no row exists only the upnp class is set.
	 */
	private TrackMetadata getImageMetadata(Context context, long id) throws Exception
	{
		String upnpClass = "object.item.imageItem.photo";
		String uriString;
		TrackMetadata m;

        final ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = ContentUris.withAppendedId(contentUri, id);
        String mimeType;

        m  = new TrackMetadata();
        m.setUpnpClass(upnpClass);
        Cursor cursor = resolver.query(uri, imagePhotoMetaDataExtractionProjection, null, null, null);
        try {
            if (cursor.moveToNext()) {
                String title = cursor.getString(0);
                mimeType = cursor.getString(1);
                long imageTakenDate = cursor.getLong(2);

                m.setTitle(title);
                // DATE_TAKEN is converted to the UPnP date format before storing.
                m.setDate(Utility.timeToUpnpDate(imageTakenDate));
                uriString = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString();

                m.setDeviceID(LOCAL_DEVICE_ID);
                m.setNodeID(PicturePrefix + id);

                MediaResource r = new MediaResource(uriString.toString(), mimeType, 0, imageTakenDate);
                m.addResource(r);

                String imageUrl = ContentUris.withAppendedId(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();


                m.setIconResource (new ArtworkResource(
                        imageUrl,
                        "image/jpgeg",
                        -1,
                        ArtworkResource.Type.Small
                ));

                m.setArtworkResource(new ArtworkResource(
                        imageUrl,
                        "image/jpgeg",
                        -1,
                        ArtworkResource.Type.Large
                ));


            }
        } finally {
            cursor.close();
        }

		return m;
	}

	@Override
	public TrackMetadata getTrackMetadata(Context context, String nodeID) throws Exception {

		TrackMetadata trackMetadata = null;
		// Gallery IDs are handled first because their key is a bucket id, not a row id of any
		// collection.
		if (nodeID.startsWith(GalleryPrefix)) {
			trackMetadata = getGalleryMetadata(context, nodeID);
			return trackMetadata;
		}

		int i = nodeID.indexOf('/');
		// Parses the number after the first slash, so "audio/17" gives 17; an ID without a slash
		// is parsed whole.
		long id = Long.parseLong(nodeID.substring( i + 1));

		if (nodeID.startsWith(VideoPrefix)) {
			return getVideoMetadata(context, id);
		}
		if (nodeID.startsWith(PicturePrefix)) {
			return getImageMetadata(context, id);
		}

		// Any ID that is not a gallery, video or picture is looked up as an audio track.
		String upnpClass = "object.item.audioItem";

		trackMetadata = new TrackMetadata();
		trackMetadata.setUpnpClass(upnpClass);

		String artistName;

        {
			final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			final String trackProjection[] = new String[] {
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.DATE_MODIFIED
					};
			Cursor cursor = context.getContentResolver().query(uri, trackProjection, null, null, null);

			String albumArtist;
			try {
				if (cursor.moveToNext()) {
					String title = cursor.getString(0);
					trackMetadata.setTitle(title);
					String album = cursor.getString(1);
					artistName = cursor.getString(2);
					long albumID = cursor.getLong(3);
					long duration = cursor.getLong(4);
					long dateModified = cursor.getLong(6);

					String mimeType = Utility.fixMimeType(cursor.getString(5));

					albumArtist = getAlbumArtist(context, albumID);
					trackMetadata.setAlbumArtist(albumArtist);
					trackMetadata.setTrackArtist(artistName);
					trackMetadata.setAlbumID(AlbumPrefix + albumID);
					trackMetadata.setAlbum(album);
					trackMetadata.setDeviceID(LOCAL_DEVICE_ID);
					trackMetadata.setNodeID(nodeID);

					MediaResource r = new MediaResource(uri.toString(), mimeType, duration, dateModified);
					trackMetadata.addResource(r);

					String imageUrl = null;

					// Which branch applies depends on how TrackMetadata classifies the
					// "object.item.audioItem" class set above; on the track branch the URI is the
					// album art of the track's album, for example ".../albumart/42".
					if (trackMetadata.isAudioAlbum())
                        imageUrl =
                                "content://media/external/audio/albumart/" + id;

					else if (trackMetadata.isVideo())
						imageUrl =
                        ContentUris.withAppendedId(
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();

					else if (trackMetadata.isAudioTrack())
						imageUrl =
								"content://media/external/audio/albumart/" + albumID;

					else if (trackMetadata.isImage())
						imageUrl =
						ContentUris.withAppendedId(
								MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id).toString();


                    if (imageUrl != null) {

                        trackMetadata.setArtworkResource(new ArtworkResource(
                                imageUrl,
                                "image/jpgeg",
                                -1,
                                ArtworkResource.Type.Large
                        ));

                        trackMetadata.setIconResource(new ArtworkResource(
                                imageUrl,
                                "image/jpgeg",
                                -1,
                                ArtworkResource.Type.Small
                        ));
                    }

				}
			} finally {
				cursor.close();
			}

		}
		return trackMetadata;
	}

	@Override
	public void getTrackMetadata(Context context, String nodeID, TrackMetadataCallback callback) {

		// Runs synchronously on the caller's thread and calls the callback exactly once, with
		// either the metadata or the exception that was thrown.
		try {
			callback.onGetTrackMetadata(null, this.getTrackMetadata(context, nodeID));
		}
		catch  (Exception e) {
			callback.onGetTrackMetadata(e, null);
		}
	}
}
