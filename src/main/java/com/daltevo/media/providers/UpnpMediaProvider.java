/*
 * Adapts a UPnP ContentDirectory server into an IMediaItemProvider, sending every browse, search
 * and metadata request through one UpnpContentDirectoryService. makeMediaItem turns DIDL items and
 * containers into MediaItems, and the static getTrackMetadata turns them into TrackMetadata.
 * Artwork is picked either by DLNA profile, using the two preference tables, or by pixel
 * resolution of res entries. For media player devices, listings get fastIcon placeholder URLs that
 * resolveFastIcon later turns into real artwork. cancel() sets the shared cancelled flag, which
 * the paging loops test after each request and each item; lastUpdate throttles interim results.
 */
package com.daltevo.media.providers;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.ThreadPool;
import com.daltevo.common.Utility;
import com.daltevo.didl.DidlAlbumArtURI;
import com.daltevo.didl.DidlContainer;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.didl.DidlResource;
import com.daltevo.didl.DidlSearchClass;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.FnVoHash;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaItemSortOrder;
import com.daltevo.media.MediaResource;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.AlbumColors;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.CodedUpnpException;
import com.daltevo.upnp.Header;
import com.daltevo.upnp.UpnpContentDirectoryService;
import com.daltevo.upnp.UpnpException;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one device; the cancelled flag and lastUpdate belong to the instance, and
 * nothing in this class sets cancelled back to false.
 */
public class UpnpMediaProvider implements IMediaItemProvider
{		
	/**
	 * isUpnpDeviceId and isUpnpDevice match ids by this prefix, e.g. "upnp:abc" matches, while
	 * null and "dlna:abc" do not.
	 */
	public static final String DEVICE_ID_PREFIX = "upnp:";		
	public static final String UPNP_OUTPUT_DEVICE_ID = "$remoteControl$";
	/**
	 * makeFastPathIcons builds URLs with FAST_ICON_SCHEME, carrying the device id and node id as
	 * the first two path segments, which resolveFastIcon reads back.
	 */
	public static final String FAST_ICON_PREFIX = "fastIcon:";	
	public static final String FAST_ICON_SCHEME = "fastIcon";
	/**
	 * makeDefaultArtwork builds URLs from this prefix followed by "/<drawable id>/<color>".
	 */
	public static final String FALLBACK_ICON_PREFIX = "fallbackIcon:";	
	public static final String FALLBACK_ICON_SCHEME = "fallbackIcon";
	/**
	 * Field filter for the generic browse path and for search; getMediaItemList appends
	 * RESOURCE_FILTER_FIELDS when METADATA_REQUEST_RES is requested.
	 */
	private final String BROWSE_FILTER = 
		"dc:creator," + 
		"upnp:artist," + 
		"upnp:artist@role," + 
		"upnp:album," +  
		"upnp:originalTrackNumber,"+
		"upnp:albumArtURI," +
		"upnp:albumArtURI@dlna:profileID," + 
		"dc:date," + 
		"@searchable," + 
		"upnp:searchClass";
	/**
	 * Set only by cancel(); the browse and search loops check it after each request returns and
	 * before each item, and fireInterimResult stops reporting once it is set.
	 */
	boolean cancelled;
	/**
	 * Position is preference for getBestImage: a lower index wins, "" matches art with no profile,
	 * and profiles missing from the table are never chosen; the album table favours SM and MED
	 * sizes, the icon table LRG_ICO and TN.
	 */
	private static String[] preferredAlbumProfiles = new String[] { "JPEG_SM", "PNG_SM", "JPEG_MED", "PNG_MED", "", "JPEG_TN", "PNG_TN", "JPEG_LRG_ICO", "PNG_LRG_ICO" };
	private static String[] preferredIconProfiles= new String[] { "JPEG_LRG_ICO", "PNG_LRG_ICO", "JPEG_TN", "PNG_TN", "JPEG_SM", "PNG_SM", "", "JPEG_MED", "PNG_MED" };
	private UpnpContentDirectoryService contentDirectoryService;
	private InterimResultsListener resultsListener;
	/**
	 * Time of the last interim report; it starts at 0, so the first call to fireInterimResult
	 * always reports.
	 */
	private long lastUpdate;
	ClientDeviceInfo device; 
	private Context context;
	/**
	 * getFastMediaServeritemList adds artist fields and uses a page size of 1000 for this node;
	 * search redirects a media player's node "1" to the same id.
	 */
	private static final String MEDIA_SERVER_ALL_MUSIC_NODE = "4";
	private static final String RESOURCE_FILTER_FIELDS = "res," +						
														"res@duration," +	
														"res@nrAudioChannels," +
														"res@sampleFrequency," +
														"res@resolution," +
														"res@size," +
														"res@protocolInfo";

	/**
	 * Any UpnpException from building the content directory service propagates, so no provider
	 * exists without a service.
	 */
	public UpnpMediaProvider(Context context, ClientDeviceInfo device) throws UpnpException
	{
		this.context = context;
		this.device = device;
		contentDirectoryService = new UpnpContentDirectoryService(context,device);
	}

	/**
	 * Same prefix test as the static isUpnpDevice, offered on the instance.
	 */
	public boolean isUpnpDeviceId(String deviceId)
	{
		return (deviceId != null && deviceId.startsWith(DEVICE_ID_PREFIX));		
	}
	
	public static boolean isUpnpDevice(String deviceId) 
	{
		return (deviceId != null && deviceId.startsWith(DEVICE_ID_PREFIX));		
	}
	
	/**
	 * Turns a fastIcon placeholder into real artwork: it reads the device and node ids from the
	 * URL, looks up the device, builds a fresh provider and fetches the item with album metadata.
	 * It then asks getFastPathIconUrl for 640 pixels (Large) or 120 (Small). A null or failed icon
	 * lookup falls back to makeDefaultArtwork; an unknown device or a failed item fetch returns
	 * null.
	 */
	public static ArtworkResource resolveFastIcon(Context context, ArtworkResource resource)
	{	
		if (resource==null || resource.isFastPathIcon()==false)
			throw new IllegalArgumentException("Not a fast-path icon.");
		
		DataModelFragment dm = DataModelFragment.getInstance(context);
		String url = resource.getUrl();
		
		Uri uri = Uri.parse(url);
		
		List<String> paths= uri.getPathSegments();

		// Requires at least two path segments, in the order makeFastPathIcons writes them: device
		// id, then node id.
		String deviceId = paths.get(0);
		String nodeId = paths.get(1);
		
		ClientDeviceInfo device = dm.getContentDirectoryDeviceInfo(deviceId);
		if (device==null) 
			return null;
		
		try
		{
			UpnpMediaProvider mediaProvider = new UpnpMediaProvider(context, device);
			MediaItem item = mediaProvider.getMediaItem(context, deviceId, nodeId, MediaItem.METADATA_REQUEST_ALBUM);
		
			try
			{
				// Both sizes exceed the 96-pixel cutoff in getBestIconImage(list, w, h), so a
				// profile-based lookup uses preferredAlbumProfiles for either size; for image
				// items, getFastImageIconUrl's resolution match still uses the size.
				int desiredSize = resource.getType()==ArtworkResource.Type.Large?640:120;				
				ArtworkResource fastPathIcon = mediaProvider.getFastPathIconUrl(item.getNodeID(), item.getContentType(),desiredSize, desiredSize);
				if (fastPathIcon != null)
					return fastPathIcon;
			}
			catch(Exception ex)
			{				
			}
			
			return makeDefaultArtwork(context,item,resource.getType());
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	@Override
	public MediaItem getMediaItem(Context context, String deviceId,String nodeID,int validFields) throws Exception 
	{
		String metaDataFilter;
		if (device.isMediaPlayerDevice())
			metaDataFilter = getRequestFilter(validFields);
		else
		{
			// all metadata fields
			validFields = MediaItem.METADATA_REQUEST_ALL;
			metaDataFilter = "upnp:album," +
			 "upnp:artist," + 
			 "upnp:author," + 
			 "upnp:author@role," + 
			 "dc:creator," +
			 "dc:composer," +
			 "upnp:genre," +
			 "dc:date," +
			 "upnp:originalTrackNumber," +
			 "res," +
			 "upnp:albumArtURI," +
			 "upnp:artist@role," +
			 "res@size," +
			 "res@protocolInfo," +
			 "res@duration," +
			 "res@nrAudioChannels," +
			 "res@sampleFrequency," +
			 "upnp:albumArtURI@dlna:profileID," + 
			 "res@resolution," +
			 "dc:date";
		}
		
		DidlObject obj;
		// Devices reported as Tizzbird are asked for every field with "*" instead of a filter
		// list.
		if (device.isTizzbird())
			obj = contentDirectoryService.browseObjectMetadata(nodeID,"*");
		else		
			obj = contentDirectoryService.browseObjectMetadata(nodeID, metaDataFilter);

		if (obj==null)
			throw new Exception(context.getString(R.string.track_not_found_error));

		MediaItem item =makeMediaItem(obj);	
		item.setValidMetadataFlags(validFields);
		
		
		// Node "0" is the server root, so its title, album, icon and the synthetic class
		// "object.container.$device$" come from the device rather than from the DIDL.
		if ("0".equals(nodeID))
		{
			item.setTitle(device.getFriendlyName());	
			item.setAlbum(device.getDeviceFriendlyName());	
			item.setContentType("object.container.$device$");
			item.setIconResource(device.getIconResource());
		}
		return item;
	}
	
	@Override
	public void setInterimResultsListener(InterimResultsListener listener)
	{
		this.resultsListener = listener;
	}
	
	/**
	 * Reports at most once per 1500 ms. It builds a new list with the same parent and adds the
	 * current items, so the listener gets a list object separate from the one the paging loop
	 * keeps appending to.
	 */
	private void fireInterimResult(MediaItemList items)
	{
		if (resultsListener==null)
			return;
		
		if (cancelled)
			return;
		
		long now = System.currentTimeMillis();
		long elapsed = now - lastUpdate;
		// Example: after a report at time t, a call at t+1000 is skipped and a call at t+1600
		// reports and moves lastUpdate to t+1600.
		if (elapsed > 1500)
		{
			lastUpdate = now;
			MediaItemList res = new MediaItemList(items.getMediaItem());
			res.addAll(items);
			resultsListener.onInterimResults(res);
		}
	}
		
	@Override
	public MediaItemList getMediaItemList(Context context,String deviceId,String nodeID,int flags) throws UpnpException {
		
		// Wraps the bare node id in a placeholder container item with an empty title and blank
		// icon, so the parent-based overload can page its children.
		MediaItem parentItem = new MediaItem(0,deviceId,"",ResourceIconUrls.BLANK_ICON,nodeID,"object.container");
		return getMediaItemList(context,parentItem,flags);
	}
		

	@Override
	public MediaItemList getMediaItemList(Context context, MediaItem parentItem, int flags, MediaItemSortOrder sortOrder) throws Exception
	{
		return getMediaItemList(context, parentItem, flags);		
	}
	
	@Override
	public MediaItemList getMediaItemList(Context context, MediaItem parentItem,int flags) throws UpnpException
	{
		// Media player devices take the fast path, which defers icon lookups; other devices get
		// icons resolved inline below, at the cost of extra requests.
		if (device.isMediaPlayerDevice())
			return getFastMediaServeritemList(context, parentItem, flags);			
		
		MediaItemList items = new MediaItemList(parentItem);
		String albumNodeID = null;
		// Only children listed under an album remember that album's node id; children of any other
		// parent get null.
		if (parentItem.isAudioAlbumOrFavoritesAudioAlbum())		
			albumNodeID = parentItem.getNodeID();

		int requestFlags = flags;		
		
		String metaDataFilter = BROWSE_FILTER;
		if ((requestFlags & MediaItem.METADATA_REQUEST_RES) != 0)
			metaDataFilter = metaDataFilter + "," + RESOURCE_FILTER_FIELDS;

		int index = 0;
		for(;;)
		{
			// Requests pages of 50 starting at index, with an empty sort criteria string.
			UpnpContentDirectoryService.BrowseResult res= contentDirectoryService.browseChildren(parentItem.getNodeID(), metaDataFilter,index, 50, "");
	
			if (cancelled)
				break;
			
			int totalMatches = res.totalMatches;
					
			int returned = 0;
			if (res.didl != null)
			{			
				ArrayList<DidlObject> upnpItems = res.didl.getItems();
				returned = upnpItems.size();
				for (int ii=0; ii<upnpItems.size() && !cancelled; ii++)
				{
					DidlObject upnpItem = upnpItems.get(ii);
					MediaItem item = makeMediaItem(upnpItem);
					if (item != null)
					{
						// makeMediaItem assigns the TV_FOLDER constant itself when an album has no
						// art, so this identity test means no art was found; each such album costs
						// one more browse request for its first track's art.
						if (item.isAudioAlbumOrFavoritesAudioAlbum() && item.getIconResource()==ResourceIconUrls.TV_FOLDER)
							getAlbumiconFromFirstTrack(contentDirectoryService, item);
					
						// makeMediaItem leaves an image item's icon null when it has no
						// albumArtURI, so this falls back to picking from the image's own res
						// entries.
						if (item.isImage() && item.getIconResource()==null)
							getImageIconFromResources(contentDirectoryService,item);

						item.setAlbumNodeID(albumNodeID);
						
						items.add(item);
					}
				}
			}				
		
			// index advances by the count the server actually returned. Example: with totalMatches
			// 120, pages of 50, 50 and 20 move index to 50, 100 and 120, and the loop stops;
			// interim results fire after the first two pages only.
			index+=res.count;			
			if (index >= totalMatches || returned==0)
				break;

			fireInterimResult(items);
		}
		return items;
	}
	
	/**
	 * Chooses the art source by UPnP class: music albums use their first track's albumArtURI,
	 * image items use their own art or res entries, and anything else uses its own albumArtURI. A
	 * UpnpException yields null so callers can fall back.
	 */
	public ArtworkResource getFastPathIconUrl(String nodeID,String typeHint, int width, int height)
	{		
		try
		{
			if (typeHint.startsWith("object.container.album.musicAlbum"))
				return getAlbumiconUrlFromFirstTrack(nodeID, width, height);
			if (typeHint.startsWith("object.item.imageItem"))
				return getFastImageIconUrl(nodeID, width, height);
			else
				return getArtworkIcon(nodeID, width,height);
		}
		catch(UpnpException ex)
		{
			return null;
		}
	}
	
	
	private MediaItemList getFastMediaServeritemList(Context context, MediaItem parentItem,int flags) throws UpnpException
	{
		MediaItemList items = new MediaItemList(parentItem);
		
		int requestFlags = flags;
		requestFlags |= 4;
		if (parentItem.isAudioAlbumOrFavoritesAudioAlbum())
			requestFlags |= 1 | 2;

		int limit;
		if (MEDIA_SERVER_ALL_MUSIC_NODE.equals(parentItem.getNodeID()))
		{
			requestFlags |= 2;
			limit = 1000;
		}
		else
		{
			limit = 134217727;
		}

		String metaDataFilter = getRequestFilter(requestFlags);
		String albumNodeID = null;
		if (parentItem.isAudioAlbumOrFavoritesAudioAlbum())
			albumNodeID = parentItem.getNodeID();

		int index = 0;
		for(;;)
		{
			UpnpContentDirectoryService.BrowseResult res;
			res = contentDirectoryService.browseChildren(parentItem.getNodeID(), metaDataFilter,index, limit, "");
		
			if (cancelled)
				break;
			
			int totalMatches = res.totalMatches;
						
			int returned = 0;
			if (res.didl != null)
			{			
				ArrayList<DidlObject> upnpItems = res.didl.getItems();
				returned = upnpItems.size();
				for (int ii=0; ii<upnpItems.size() && !cancelled; ii++)
				{
					DidlObject upnpItem = upnpItems.get(ii);
					
					MediaItem item = makeMediaItem(upnpItem);
																				
					if (item != null)
					{
						// Overrides the METADATA_REQUEST_ALL that makeMediaItem sets, marking each
						// item with the same flags that built the filter.
						item.setValidMetadataFlags(requestFlags);

						// No icon request is made here; these item kinds get fastIcon placeholders
						// that resolveFastIcon resolves when the icon is needed.
						if (item.isAudioAlbum() ||
							item.isAudioTrack() ||
							item.isImage() ||
							item.isVideo())
								makeFastPathIcons(contentDirectoryService, item);

						item.setAlbumNodeID(albumNodeID);						
						items.add(item);
					}
				}
			}						

			index+=res.count;			
			if (index >= totalMatches || returned==0)
				break;

			fireInterimResult(items);
		}

		return items;
	}
		
	private String getRequestFilter(int flags)
	{
		StringBuilder sb = new StringBuilder();
		if ((flags & 2) != 0)
		{
			if (sb.length() != 0)
				sb.append(',');
			sb.append("upnp:artist,upnp:artist@role");			
		}
		if ((flags & 1) != 0)
		{
			if (sb.length() != 0)
				sb.append(',');
			sb.append("upnp:originalTrackNumber");
		}
		
		if ((flags & 4) != 0)
		{
			if (sb.length() != 0)
				sb.append(',');
			sb.append("upnp:album");
		}

		if ((flags & 8) != 0)
		{
			if (sb.length() != 0)
				sb.append(',');
			sb.append("dc:date");
		}				
				
		if (Utility.hasFlag(flags, 16) | 
			Utility.hasFlag(flags, 32))
		{
			if (sb.length() != 0)
				sb.append(',');
			sb.append(RESOURCE_FILTER_FIELDS);
		}		
		
		if (sb.length() != 0)
			sb.append(",");
		sb.append("@searchable");
		
		return sb.toString();
	}

	/**
	 * The small icon and the large artwork share one URL; only the Type differs, which
	 * resolveFastIcon turns into a 120 or 640 pixel request. A file size of -1 marks the size as
	 * unknown.
	 */
	private void makeFastPathIcons(UpnpContentDirectoryService service,MediaItem item)
	{
		Uri.Builder b = new Uri.Builder();
		b.scheme(FAST_ICON_SCHEME);
		b.appendPath(device.getDeviceId());
		b.appendPath(item.getNodeID());
		Uri uri = b.build();
		String url = uri.toString();
		item.setIconResource(new ArtworkResource(url,"image/x.vnd.com.daltevo.fasticon",-1,ArtworkResource.Type.Small));
		item.setArtworkResource(new ArtworkResource(url,"image/x.vnd.com.daltevo.fasticon",-1,ArtworkResource.Type.Large));		
	}

		
	
	
	
	
	/**
	 * Fetches only the node's searchClass list. It returns true when some class is an audio album
	 * or a musicAlbum container and every other class is an audio item or a non-photo container. A
	 * photoAlbum class, or a class mapping to any other type, returns false at once. Example:
	 * [audioItem, musicAlbum] gives true, while [audioItem] alone gives false.
	 */
	private boolean isMediaServerAlbumNode(MediaItem item) throws CodedUpnpException, InterruptedIOException
	{
		DidlObject obj = getDidlObjectMetadata(context,device,item.getNodeID());
		if (obj instanceof DidlContainer == false)
			return false;
		
		DidlContainer c = (DidlContainer) obj;
		ArrayList<DidlSearchClass> searchClasses = c.getSearchClasses();
		if (searchClasses == null)
			return false;
		
		boolean supportsAlbums = false;
		for(int ii=0; ii < searchClasses.size(); ii++)
		{
			DidlSearchClass upnpClass = searchClasses.get(ii);
			
			int itemType = MediaItem.getMediaItemTypeFromUpnpClass(upnpClass.getUpnpClass());
			switch (itemType)
			{
			case MediaItem.AUDIO_ITEM_TYPE:
				continue;
			case MediaItem.AUDIO_ALBUM_ITEM_TYPE:
				supportsAlbums = true;
				continue;
			case MediaItem.CONTAINER_ITEM_TYPE:
				if (upnpClass.getUpnpClass().startsWith("object.container.album.musicAlbum"))
				{
					supportsAlbums = true;
					continue;
				}
				if (upnpClass.getUpnpClass().startsWith("object.container.album.photoAlbum"))
				{					
					return false;
				}
				continue;
					
			default:
				return false;
			}
		}
		
		return supportsAlbums;
	}

	/**
	 * Makes one metadata request asking for both res and albumArtURI fields. albumArtURI wins,
	 * chosen by profile; otherwise res entries are matched by resolution. Any exception, including
	 * one raised by a missing item, yields null.
	 */
	private ArtworkResource getFastImageIconUrl(String nodeId,int width,int height)
	{
		try
		{
			DidlItem item = contentDirectoryService.browseMetadata(nodeId,"res,res@protocolInfo,res@resolution," + 
																	"upnp:albumArtURI,upnp:albumArtURI@dlna:profileID");
			
			ArtworkResource albumArt = getBestIconImage(item.getAlbumArtURIs(),width,height);
			if (albumArt != null)
				return albumArt;
							
			ArtworkResource srcArtworkResource = getBestIconImageFromResources(item.getResources(),width,height);
			if (srcArtworkResource != null)
				return srcArtworkResource;
		}
		catch(Exception ex)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Uses the static resolution rules, which prefer 160 to 639 pixel images. Failures are
	 * swallowed, so the item simply keeps its null icon.
	 */
	private void getImageIconFromResources(UpnpContentDirectoryService service, MediaItem item)
	{
		try
		{
			DidlItem didlItem = contentDirectoryService.browseMetadata(item.getNodeID(),"res,res@resolution,res@protocolInfo");
			ArrayList<DidlResource> resources = didlItem.getResources();
			ArtworkResource bestImage = getBestIconImageFromResources(resources);
			if (bestImage != null)
				item.setIconResource(bestImage);
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Prefers the smallest resource at least as large as desired in both dimensions, then the
	 * largest smaller one, then the first resource when no resolution parses; an empty list gives
	 * null. A new best is taken when either side beats the current best. Example: for 120x120 with
	 * 640x480, 160x160 and 80x80, the large candidates are 640x480 then 160x160, so 160x160 is
	 * returned.
	 */
	private ArtworkResource getBestIconImageFromResources(ArrayList<DidlResource> resources,int desiredWidth,int desiredHeight) 
	{
		Point size = new Point();
		
		DidlResource bestSmallImageResource = null;
		DidlResource bestLargeImageResource = null;
		Point bestSmallImageResolution = new Point();
		Point bestLargeImageResolution = new Point(Integer.MAX_VALUE,Integer.MAX_VALUE);
		
		for(int ii=0; ii < resources.size(); ii++)
		{
			DidlResource resource = resources.get(ii);
			
			String resolution = resource.getResolution();
			// Resources whose resolution Utility.parseResolution rejects are skipped here and
			// reach the result only through the first-resource fallback.
			if (!Utility.parseResolution(resolution, size))
				continue;

			if (size.x >= desiredWidth && size.y >= desiredHeight)
			{				
				if (size.x < bestLargeImageResolution.x || size.y < bestLargeImageResolution.y)
				{
					bestLargeImageResource = resource;
					bestLargeImageResolution = new Point(size.x, size.y);
				}
			}
			else
			{
				if (size.x > bestSmallImageResolution.x || size.y > bestSmallImageResolution.y)
				{
					bestSmallImageResource = resource;
					bestSmallImageResolution = new Point(size.x, size.y);
				}
			}
		}

		DidlResource bestResource = bestLargeImageResource;
		if (bestResource==null)
			bestResource = bestSmallImageResource;
	
		if (bestResource==null && resources.size() > 0) // no usable resolution; just use first one
			bestResource = resources.get(0);
			
		if (bestResource!=null)
		{
			String mimeType = bestResource.getMimeType();
			long fileSize = -1;
			return new ArtworkResource(bestResource.getURL(),mimeType,fileSize,ArtworkResource.Type.Small);
		}			
		else
		{
			return null;
		}
	}
	
	/**
	 * Ranks by the longer side. Sides from 160 up to but not including 640 are preferred, smallest
	 * first; sides 48 to 159 come next, largest first; sides under 48 are skipped. Example:
	 * 1024x768 (not under 640), 320x240 and 100x100 give 320x240. If only 1024x768 and 32x32
	 * exist, neither qualifies and the first resource is returned.
	 */
	private static ArtworkResource getBestIconImageFromResources(List<DidlResource> resources) 
	{
		final int MAX_ICON_SIZE = 160;
		
		Point size = new Point();
		
		DidlResource bestSmallImageResource = null;
		DidlResource bestLargeImageResource = null;
		int bestSmallImageSize = 0;
		int bestLargeImageSize = 640;
		
		for(int ii=0; ii < resources.size(); ii++)
		{
			DidlResource resource = resources.get(ii);
			
			String resolution = resource.getResolution();
			if (!Utility.parseResolution(resolution, size))
				continue;
		
			int resSize = Math.max(size.x, size.y);

			if (resSize >= MAX_ICON_SIZE)
			{				
				if (resSize < bestLargeImageSize)
				{
					bestLargeImageResource = resource;
					bestLargeImageSize = resSize;
				}
			}
			else
			{
				if (resSize < 48)
					continue; // too small;
				
				if (resSize > bestSmallImageSize)
				{
					bestSmallImageResource = resource;
					bestSmallImageSize = resSize;
				}
			}
		}

		DidlResource bestResource = bestLargeImageResource;
		if (bestResource==null)
			bestResource = bestSmallImageResource;
	
		if (bestResource==null && resources.size() > 0) // no usable resolution; just use first one
			bestResource = resources.get(0);
			
		if (bestResource!=null)
		{
			String mimeType = bestResource.getMimeType();
			// The resource's size is passed on only when positive; otherwise -1 marks it as
			// unknown.
			long fileSize = bestResource.getSize()>0 ? bestResource.getSize() : -1;
			return new ArtworkResource(bestResource.getURL(),mimeType,fileSize,ArtworkResource.Type.Small);
		}			
		else
		{
			return null;
		}
	}

	
	/**
	 * Reads only the node's own art fields; a missing item yields null, and width and height
	 * select the profile table through getBestIconImage.
	 */
	private ArtworkResource getArtworkIcon(String nodeId,int width,int height) throws CodedUpnpException
	{		
		DidlItem albumItem = contentDirectoryService.browseMetadata(nodeId,"upnp:albumArtURI,upnp:albumArtURI@dlna:profileID");
		if (albumItem == null)
			return null;
						
		return getBestIconImage(albumItem.getAlbumArtURIs(),width,height);		
	}
			
	/**
	 * Browses just the album's first child, asking only for art fields. If that child is an item
	 * with usable art, its icon-table choice becomes the album's icon; otherwise the album keeps
	 * TV_FOLDER. A UpnpException propagates to the listing call.
	 */
	private void getAlbumiconFromFirstTrack(UpnpContentDirectoryService service, MediaItem albumItem) throws UpnpException
	{
		UpnpContentDirectoryService.BrowseResult res = service.browseChildren(albumItem.getNodeID(),"upnp:albumArtURI," +
																	    "upnp:albumArtURI@dlna:profileID",0, 1, ""); 
		if (res.didl==null)
			return;
		
		ArrayList<DidlObject> items = res.didl.getItems();
		
		if (items.size() > 0)
		{
			DidlObject obj = items.get(0);
			if (obj instanceof DidlItem)
			{
				ArrayList<DidlAlbumArtURI> albumArtUris = ((DidlItem)obj).getAlbumArtURIs();
				ArtworkResource artwork = getBestIconImage(albumArtUris);
				if (artwork != null)
					albumItem.setIconResource(artwork);
			}
		}		
	}

	/**
	 * Same first-child lookup as getAlbumiconFromFirstTrack, but it returns the art for the
	 * requested size instead of setting an icon; an empty album or a container child gives null.
	 */
	private ArtworkResource getAlbumiconUrlFromFirstTrack(String albumNodeID,int width,int height) throws UpnpException
	{
		UpnpContentDirectoryService.BrowseResult res = contentDirectoryService.browseChildren(albumNodeID,"upnp:albumArtURI," +
																	    "upnp:albumArtURI@dlna:profileID",0, 1, ""); 
		if (res.didl==null)
			return null;
		
		ArrayList<DidlObject> items = res.didl.getItems();
		
		if (items.size() > 0)
		{
			DidlObject obj = items.get(0);
			if (obj instanceof DidlItem)
			{
				ArrayList<DidlAlbumArtURI> albumArtUris = ((DidlItem)obj).getAlbumArtURIs();
				return getBestIconImage(albumArtUris,width,height);
			}
		}		
		return null;
	}

	
	/**
	 * Items take mime type, size and duration from their first res entry, and their class prefix
	 * decides the artwork. Audio gets the icon table, plus the album table falling back to the
	 * icon. Video without art gets IC_VIDEO, image without art keeps null, and other items keep
	 * FILE_ICON_URL. Containers default to TV_FOLDER unless a musicAlbum has art. Any other DIDL
	 * object returns null, which callers skip.
	 */
	private MediaItem makeMediaItem(DidlObject item)
	{
		if (item instanceof DidlItem)
		{
			DidlItem upnpItem = (DidlItem)item;
			
			String upnpClass = upnpItem.getDidlClass();
			String objectId = upnpItem.getID();
			String name = upnpItem.getTitle();
			String releaseDate = upnpItem.getDate();
			// Constructed as METADATA_REQUEST_ALL; getMediaItem and the fast listing path override
			// this with the flags they actually requested.
			MediaItem mediaItem = new MediaItem(MediaItem.METADATA_REQUEST_ALL,device.getDeviceId(),name,null,objectId,upnpClass);
			if (upnpItem.getResources() != null && upnpItem.getResources().size() > 0 )
			{
				mediaItem.setMimeType(upnpItem.getResources().get(0).getMimeType());
				mediaItem.setFileSize(upnpItem.getResources().get(0).getSize());
				mediaItem.setDuration(Utility.durationToMilliseconds(upnpItem.getResources().get(0).getDuration()));
			}
			
			long artworkCacheID = 0;
			String album = null;
			String artist = null;
			int trackNo = 0;
			ArtworkResource iconUrl = ResourceIconUrls.FILE_ICON_URL;
			
			if (upnpClass.startsWith("object.item.audioItem"))
			{
				String albumArtist = upnpItem.getAlbumArtist();
				artist = upnpItem.getPerformer();
				iconUrl = getBestIconImage(upnpItem.getAlbumArtURIs());
				mediaItem.setIconResource(iconUrl);
				mediaItem.setAlbumArtist(albumArtist);
				mediaItem.setTrackArtist(artist);
				
				ArtworkResource albumIconUrl = getBestAlbumImage(upnpItem.getAlbumArtURIs());
				mediaItem.setArtworkResource(albumIconUrl==null?iconUrl:albumIconUrl);

				album = upnpItem.getAlbum();
				mediaItem.setAlbum(album);
				trackNo = upnpItem.getOriginalTrackNumber();
				
				artworkCacheID = makeCacheID(device.getDeviceId(),albumArtist,album);
			}
			else if (upnpClass.startsWith("object.item.videoItem"))
			{
				iconUrl = getBestIconImage(upnpItem.getAlbumArtURIs());
				if (iconUrl != null)					
					artworkCacheID = makeCacheID(device.getDeviceId(),objectId,name);
				else
				{
					iconUrl = ResourceIconUrls.IC_VIDEO;
				}
			}
			else if (upnpClass.startsWith("object.item.imageItem"))
			{
				iconUrl = getBestIconImage(upnpItem.getAlbumArtURIs());
				if (iconUrl != null)
					artworkCacheID = makeCacheID(device.getDeviceId(),objectId,name);									
			}
			else if (upnpClass.startsWith("object.container"))
			{
				iconUrl = ResourceIconUrls.FOLDER_ICON_URL;
			}									
						
			if (artworkCacheID == 0)
				makeCacheID(device.getDeviceId(),objectId,name);
									
			// Runs after the class branches, so for audio it repeats the icon set above, for
			// images without art it sets null, and album and artist stay null for non-audio items.
			mediaItem.setIconResource(iconUrl);
			mediaItem.setAlbum(album);
			mediaItem.setTrackArtist(artist);
			mediaItem.setTrackNumber(trackNo);
			mediaItem.setDate(releaseDate);
			return mediaItem;
		}
		else if (item instanceof DidlContainer)
		{
			DidlContainer container = (DidlContainer)item;
			String upnpClass = container.getDidlClass();
			String objectId = container.getID();
			String name = container.getTitle();						
									
			// TV_FOLDER is the "no art found" marker that getMediaItemList and searchForContent
			// test by identity.
			MediaItem mediaItem = new MediaItem(MediaItem.METADATA_REQUEST_ALL,device.getDeviceId(),name,ResourceIconUrls.TV_FOLDER,objectId,upnpClass);
			if (upnpClass.startsWith("object.container.album.musicAlbum"))
			{
				ArtworkResource iconUrl = getBestIconImage(container.getAlbumArtURIs());
				ArtworkResource artworkUrl = getBestAlbumImage(container.getAlbumArtURIs());
				String albumArtist = container.getAlbumArtist();
				mediaItem.setAlbumArtist(albumArtist);
				
				// Fallback chain: a missing icon becomes TV_FOLDER, and missing artwork then takes
				// whatever the icon ended up as.
				if (iconUrl==null)
					iconUrl = ResourceIconUrls.TV_FOLDER;

				if (artworkUrl==null)
					artworkUrl = iconUrl;
				
				mediaItem.setIconResource(iconUrl);
				mediaItem.setArtworkResource(artworkUrl);
			}
			else
			{
				mediaItem.setIconResource(ResourceIconUrls.TV_FOLDER);
				mediaItem.setArtworkResource(ResourceIconUrls.TV_FOLDER);
			}

			setMediaTypeFlags(mediaItem, container.getSearchClasses());
			mediaItem.setSearchable(container.getSearchable());

			return mediaItem;
		}
		else
		{
			return null;
		}		
	}
	/**
	 * Sets one bit per media item type found among the search classes, e.g. classes mapping to
	 * types 1 and 3 give 2|8 = 10; with no search classes the mask is -1, so every bit is set.
	 */
	private static void setMediaTypeFlags(MediaItem mediaItem,ArrayList<DidlSearchClass> searchClasses)
	{
		if (searchClasses != null && searchClasses.size() != 0)
		{
			int flags = 0;
			for(DidlSearchClass upnpClass : searchClasses)
			{
				int searchMediaType = MediaItem.getMediaItemTypeFromUpnpClass(upnpClass.getUpnpClass());
				flags |= (1 << searchMediaType);
			}
			mediaItem.setContentTypeFlags(flags);
		}
		else
		{
			mediaItem.setContentTypeFlags(-1);
		}
	}

	/**
	 * Chains FnVoHash over the device label and then each non-null key. A null key is skipped
	 * rather than hashed, so makeCacheID(d, null, "x") and makeCacheID(d, "x", null) return the
	 * same id.
	 */
	private static long makeCacheID(String deviceLabel,String key1,String key2)
	{
		long hash = FnVoHash.hash(deviceLabel);
		if (key1 != null)
			hash = FnVoHash.hash(hash,key1);
		if (key2 != null)
			hash = FnVoHash.hash(hash,key2);

		return hash;
	}
	/**
	 * Returns the first JPEG_TN URI, else the first entry's URI, else null for a null or empty
	 * list.
	 */
	private String getBestIcon(List<DidlAlbumArtURI> iconUrls)
	{
		if (iconUrls == null)
			return null;
		
		for(int ii=0; ii < iconUrls.size(); ii++)
		{
			DidlAlbumArtURI iconurl = iconUrls.get(ii);
			if (iconurl.getProfileID() != null && iconurl.getProfileID().equals("JPEG_TN"))
				return iconurl.getURI();			
		}
		if (iconUrls.size() > 0)
			return iconUrls.get(0).getURI();
		else
			return null;
	}		
	
	/**
	 * Requests the full field list, or "*" for Tizzbird devices. A missing item throws
	 * CodedUpnpException with code 710, and image res entries are stripped from audio and video
	 * items before returning.
	 */
	public DidlItem getDidlMetadata(Context context,String nodeID) throws CodedUpnpException, InterruptedIOException
	{
		String metaDataFilter;
		if (device.isTizzbird())
			metaDataFilter ="*";
		else 
			metaDataFilter = "upnp:album," +
			 "upnp:artist," + 
			 "upnp:author," + 
			 "upnp:author@role," + 
			 "dc:creator," +
			 "dc:composer," +
			 "upnp:genre," +
			 "dc:date," +
			 "upnp:originalTrackNumber," +
			 "res," +
			 "upnp:albumArtURI," +
			 "upnp:artist@role," +
			 "res@size," +
			 "res@protocolInfo," +
			 "res@duration," +
			 "res@nrAudioChannels," +
			 "res@sampleFrequency," +
			 "upnp:albumArtURI@dlna:profileID," + 
			 "res@resolution," +
			 "dc:date";
				
		DidlItem track= contentDirectoryService.browseMetadata(nodeID,metaDataFilter);
		if (track==null)
			throw new CodedUpnpException(710,context.getString(R.string.track_not_found_error));
		
		removeImageResourcesFromAudioItems(track);
		return track;
	}
	
	public DidlObject getDidlObjectMetadata(Context context,ClientDeviceInfo device,String nodeID) throws CodedUpnpException, InterruptedIOException
	{		
		// Asks only for upnp:searchClass, which is the field isMediaServerAlbumNode reads; the
		// Tizzbird check uses this provider's own device.
		String requestFilter = this.device.isTizzbird()?"*":"upnp:searchClass";		
		DidlObject result= contentDirectoryService.browseObjectMetadata(nodeID,requestFilter);
		if (result==null)
			throw new CodedUpnpException(710,context.getString(R.string.track_not_found_error));
		
		return result;
	}
	
	@Override
	public TrackMetadata getTrackMetadata(Context context, String nodeID) throws Exception 
	{
		// Sends the device's user agent as a USER-AGENT header when one is known. Tizzbird devices
		// get a "*" request without headers. A missing track throws, and image res entries are
		// removed before conversion so they don't become playable resources.
		DidlItem track;
		Header[] headers = null;
		if( device!=null && device.getUserAgent()!= null )
		{
			headers = new Header[]{ new Header( "USER-AGENT", device.getUserAgent() ) };
		}
		
		if (device.isTizzbird())
			track = contentDirectoryService.browseMetadata(nodeID,"*");
		else
			track = contentDirectoryService.browseMetadata(headers,nodeID,"upnp:album," + 
					 "upnp:artist," + 
					 "upnp:author," + 
					 "upnp:author@role," + 
					 "dc:creator," +
					 "dc:composer," +
					 "upnp:genre," +
					 "dc:date," +
					 "upnp:originalTrackNumber,"+			 
					 "res," +
					 "upnp:albumArtURI," +
					 "upnp:artist@role," +					 
					 "res@duration," +
					 "res@nrAudioChannels," +
					 "res@sampleFrequency," +
					 "upnp:albumArtURI@dlna:profileID," + 
					 "res@resolution," +
					 "dc:date");
		
		if (track==null)
			throw new Exception(context.getString(R.string.track_not_found_error));

		removeImageResourcesFromAudioItems(track);
		
		return getTrackMetadata(device,track);
	}
	
	public static void removeImageResourcesFromAudioItems(DidlItem track)
	{
		// Edits the item's own resource list in place. The ii-- after each removal re-checks the
		// element that moved into the freed slot. Example: [audio, image, image, audio] removes at
		// index 1 twice, leaving [audio, audio].
		if (track.getDidlClass().startsWith("object.item.audioItem") || track.getDidlClass().startsWith("object.item.videoItem"))
		{
			// Remove all image resources; there is no way to tell whether a resource
			// is an image inside a video container or an albumArt resource.
			
			ArrayList<DidlResource> resources = track.getResources();
			if (resources != null)
			{
				for(int ii=0; ii < resources.size(); ii++)
				{
					String mimeType = resources.get(ii).getMimeType();
					if (mimeType != null && mimeType.startsWith("image"))
					{
						resources.remove(ii);
						ii--;
					}
				}
			}
		}		
	}
	
	/**
	 * A null device gives an empty device id and artwork cache id 0. A missing class defaults to
	 * "object.item". Audio tracks key the cache id on album artist and album, so tracks of one
	 * album share it; musicAlbum containers key on album artist and title; everything else keys on
	 * node id and title.
	 */
	public static TrackMetadata getTrackMetadata(ClientDeviceInfo device,DidlItem track)
	{
		TrackMetadata md = new TrackMetadata();
		if (device != null)
			md.setDeviceID(device.getDeviceId());
		else
			md.setDeviceID("");
		
		String title = track.getTitle();
		md.setTitle(title);
		
		String album = track.getAlbum();
		md.setAlbum(album);
		
		String trackArtist = track.getPerformer();	
		String albumArtist = track.getAlbumArtist();
				
		String upnpClass = track.getDidlClass();
		
		if (upnpClass == null)
			upnpClass = "object.item";			
		
		md.setAlbumArtist(albumArtist);
		md.setTrackArtist(trackArtist);
		
		
		ArrayList<DidlAlbumArtURI> artUris = track.getAlbumArtURIs();
		ArtworkResource artwork = getBestIconImage(artUris);

		
		md.setIconResource(artwork);
		artwork = getBestAlbumImage(artUris);
		md.setArtworkResource(artwork);
		
		md.setUpnpClass(upnpClass);
		md.setDate(track.getDate());
		md.setOriginalTrackNumber(track.getOriginalTrackNumber());
		md.setComposer(track.getComposer());
		md.setGenre(track.getGenre());
		md.setNodeID(track.getID());
		
		if (device==null)
			md.setArtworkCacheID(0);
		else if (upnpClass.startsWith("object.item.audioItem"))
			md.setArtworkCacheID(makeCacheID(device.getDeviceId(),albumArtist,album));
		else if (upnpClass.startsWith("object.container.album.musicAlbum"))
			md.setArtworkCacheID(makeCacheID(device.getDeviceId(),albumArtist,title));
		else
			md.setArtworkCacheID(makeCacheID(device.getDeviceId(),track.getID(),title));
		
		// Each res entry is wrapped in a MediaResource, and only those reporting isValid are kept.
		ArrayList<DidlResource> resources = track.getResources();
		for(DidlResource resource : resources)
		{
			MediaResource res = new MediaResource(resource);
			if (res.isValid())
				md.addResource(res);			
		}
		
		// Image items without albumArtURI art fall back to the resolution-based choice among their
		// own res entries.
		if (upnpClass.startsWith("object.item.imageItem") && md.getIconResource()==null)
		{
			artwork = getBestIconImageFromResources(resources);
			md.setIconResource(artwork);
		}
		return md;
	}

	@Override
	public void getTrackMetadata(final Context context,final String nodeID,final TrackMetadataCallback callback)
	{
		// Runs the blocking metadata fetch on the ThreadPool. If run throws, md keeps its default
		// null, so the callback receives the exception with a null result.
		ThreadPool.execute(new AsyncOperation(){

			TrackMetadata md;
			
			@Override
			public void run() throws Exception 
			{
				md = UpnpMediaProvider.this.getTrackMetadata(context,nodeID);				
			}
			
			@Override
			public void onComplete(Exception ex) {
				callback.onGetTrackMetadata(ex, md);
			}

		});	
	}

		
	
	/**
	 * Only the profile prefix matters: "JPEG_SM" gives image/jpeg and "PNG_TN" gives image/png,
	 * while null, empty and other profiles give null.
	 */
	private static String getMimeTypeFromProfile(String profileID)
	{
		if (Utility.isNullOrEmpty(profileID))
			return null;
		
		if (profileID.startsWith("JPEG"))
			return "image/jpeg";
		else if (profileID.startsWith("PNG"))
			return "image/png";
		
		return null;
	}

	public static ArtworkResource getBestAlbumImage(List<DidlAlbumArtURI> albumArt)
	{
		return getBestImage(albumArt,preferredAlbumProfiles,ArtworkResource.Type.Large);
	}

	public static ArtworkResource getBestIconImage(List<DidlAlbumArtURI> albumArt)
	{
		return getBestImage(albumArt,preferredIconProfiles,ArtworkResource.Type.Small);
	}

	
	/**
	 * Both sides must be at most 96 to use the icon table. Example: 96x64 uses
	 * preferredIconProfiles, while 120x120 or 64x200 uses preferredAlbumProfiles.
	 */
	public static ArtworkResource getBestIconImage(List<DidlAlbumArtURI> albumArt,int desiredWidth,int desiredHeight)
	{
		if (desiredWidth <= 96 && desiredHeight <= 96)
			return getBestIconImage(albumArt);
		else
			return getBestAlbumImage(albumArt);
	}
	
	/**
	 * Returns the entry whose profile has the lowest index in the table; on a tie the earlier
	 * entry stays because the test is strict. A null profile counts as "". Example: [JPEG_TN,
	 * none, JPEG_MED] scores 5, 4 and 2 in the album table, so JPEG_MED wins; in the icon table it
	 * scores 2, 6 and 7, so JPEG_TN wins.
	 */
	private static ArtworkResource getBestImage(List<DidlAlbumArtURI> albumArt, String[] preferredProfiles, ArtworkResource.Type type)
	{
		if (albumArt == null)
			return null;
		
		int bestIconIndex = Integer.MAX_VALUE;
		DidlAlbumArtURI bestIcon = null;		
		for(DidlAlbumArtURI icon : albumArt)
		{
			String profile = icon.getProfileID();
			if (profile==null)
				profile = "";
			
			int iconIndex = -1;
			for(int jj=0; jj < preferredProfiles.length; jj++)
			{						
				if (preferredProfiles[jj].equals(profile))
				{
					iconIndex = jj;
					break;
				}
			}
			
			if (iconIndex != -1 && iconIndex < bestIconIndex)
			{
				bestIconIndex = iconIndex;
				bestIcon = icon;
			}
		}
		
		if (bestIcon != null)
		{
			// The mime type comes from the raw profile, so art with no profile yields a null mime
			// type.
			String mimeType = getMimeTypeFromProfile(bestIcon.getProfileID());
			return new ArtworkResource(bestIcon.getURI(),mimeType,-1,type);
		}
		
		return null;		
	}
	
	@Override
	public void cancel() 
	{
		// The service is cancelled before the flag is set; the loops test the flag only after each
		// request returns.
		if (contentDirectoryService != null)
			contentDirectoryService.cancel();
							
		cancelled = true;		
	}
	
	private static String escapeString(String s)
	{
		StringBuilder sb = new StringBuilder();
		escapeString(sb,s);
		return sb.toString();
	}


	/**
	 * Wraps the text in double quotes and backslash-escapes backslashes and quotes, e.g. ab"c
	 * becomes "ab\"c".
	 */
	private static void escapeString(StringBuilder sb,String s)
	{
		sb.append('"');
		for(int ii=0; ii < s.length(); ii++)
		{
			char ch = s.charAt(ii);
			if (ch=='\\')
				sb.append("\\\\");
			else if (ch=='"')
				sb.append("\\\"");
			else
				sb.append(ch);			
		}
		sb.append('"');
	}
	
	/**
	 * Splits on runs of spaces; each term must appear in the title or the album, and all terms are
	 * ANDed. Example: "blue sky" gives ((dc:title contains "blue" or upnp:album contains "blue")
	 * and (dc:title contains "sky" or upnp:album contains "sky")). A leading space would produce
	 * an empty first term, which is why search trims the query first.
	 */
	public static String searchStringToUpnpSearchString(String searchString)
	{
		String[] terms = searchString.split(" +");
		String[] escapedTerms = new String[terms.length];
		
		for(int ii=0; ii < terms.length; ii++)
			escapedTerms[ii] = escapeString(terms[ii]);				
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");

		
		if (escapedTerms.length==0)
			sb.append("0 = 0");
		else
		{
			sb.append("(");
			for(int ii=0; ii < escapedTerms.length; ii++)
			{
				if (ii != 0)
					sb.append(") and (");								
				
				sb.append("dc:title contains "); 
				sb.append(escapedTerms[ii]);
				sb.append(" or upnp:album contains ");
				sb.append(escapedTerms[ii]);				
			}
			sb.append(")");
		}
			
		sb.append(")");
				
		return sb.toString();
	}
	
	@Override
	public MediaItemList search(Context context, MediaItem parentItem, String query) throws Exception 
	{
		// A blank query returns an empty list without contacting the server.
		String searchString = query.trim();		
		
		if (searchString.length() == 0)
			return new MediaItemList(parentItem);
		
		searchString = searchStringToUpnpSearchString(searchString);		
		
		MediaItemList searchResult = new MediaItemList(parentItem);

		String nodeID = parentItem.getNodeID();
		// A media player's node "1" is searched as node "4".
		if (device.isMediaPlayerDevice() && nodeID.equals("1"))
			nodeID = "4";
		
		// Drops a ".$search$" suffix so the search runs in the underlying container, e.g.
		// "12.$search$" becomes "12".
		int ofs = nodeID.indexOf(".$search$");
		if (ofs != -1)
			nodeID = nodeID.substring(0,ofs);				
				
		searchForContent(nodeID,searchString,searchResult);
		
		// Only one report follows the whole search, and the 1500 ms throttle can suppress it.
		fireInterimResult(searchResult);
		
		return searchResult;
	}
	
	/**
	 * Pages of 50 are requested. The loop ends when index reaches totalMatches, when a page reports
	 * no items returned, or when the provider is cancelled.
	 */
	private void searchForContent(String nodeID, String searchString,MediaItemList items)	throws UpnpException 
	{
		// Search results use BROWSE_FILTER without resource fields, and unlike browsing they get
		// no album node id; albums still marked TV_FOLDER get their first track's art.
		int index = 0;
		for(;;)
		{
			UpnpContentDirectoryService.BrowseResult res = contentDirectoryService.search(nodeID, searchString,BROWSE_FILTER, index, 50,"");
			
			if (cancelled)
				break;
			
			int totalMatches = res.totalMatches;						

			ArrayList<DidlObject> upnpItems = res.didl.getItems();
			for (int ii=0; ii<upnpItems.size() && !cancelled; ii++)
			{
				DidlObject upnpItem = upnpItems.get(ii);
				
				MediaItem item = makeMediaItem(upnpItem);		
				if (item != null)
				{
					if (item.isAudioAlbum() && item.getIconResource()==ResourceIconUrls.TV_FOLDER)
						getAlbumiconFromFirstTrack(contentDirectoryService, item);
				
					items.add(item);
				}
			}

			index+=res.count;			
			if (index >= totalMatches || res.count==0)
				break;

			fireInterimResult(items);
		}
	}



	/**
	 * Encodes a drawable id and a tint into the URL "fallbackIcon:/<id>/<color>". Audio tracks and
	 * albums use the album drawable, while video and images use their own; all four get an
	 * AlbumColors color. Any other item gets color 0 and the folder or document drawable,
	 * depending on whether it is a container.
	 */
	public static ArtworkResource makeDefaultArtwork(Context context, MediaItem item,ArtworkResource.Type size)
	{
		int resourceId = R.drawable.ic_album_icon_solid;
		int color=0;
		
		switch(item.getItemType())
		{
		case MediaItem.AUDIO_ITEM_TYPE:
			color = AlbumColors.getAlbumColor(context, item);
			break;
		case MediaItem.VIDEO_ITEM_TYPE:
			resourceId = R.drawable.ic_movie_icon_solid;
			color = AlbumColors.getAlbumColor(context, item);
			break;
			
		case MediaItem.IMAGE_ITEM_TYPE:
			resourceId = R.drawable.ic_image_solid;
			color = AlbumColors.getAlbumColor(context, item);
			break;

		case MediaItem.AUDIO_ALBUM_ITEM_TYPE:
			color = AlbumColors.getAlbumColor(context, item);
			break;
			
		default:
			resourceId = item.isContainer()?R.drawable.tv_folder:R.drawable.tv_document;
			break;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(FALLBACK_ICON_PREFIX);
		sb.append("/");
		sb.append(resourceId);
		sb.append("/");
		sb.append(color);
				
		return new ArtworkResource(sb.toString(),"image/png",-1,size);	
	}
}
