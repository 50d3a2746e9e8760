/*
 * Serves the UPnP ContentDirectory service. handleSoapRequest dispatches each SOAP action by name
 * and returns the output arguments as an ordered array. Browse and Search fetch MediaItem lists
 * from a new LocalMediaItemProvider and narrow them by the client's filter through
 * MediaItemSelectors. Each item is then rendered as DIDL-Lite XML into one StringBuilder by
 * appendMediaItem and its append helpers. Resource and artwork URLs are built from a base URI
 * derived from the request's hostname, and protocolInfo strings come from MIME types through a
 * fixed DLNA profile table. Searches are serialized on one static lock shared by all instances,
 * but browses are not.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netcaster.R;
import com.daltevo.upnp.sql.ImageFieldMap;
import com.daltevo.upnp.sql.TrackFieldMap;
import com.daltevo.upnp.sql.UpnpSearchExpression;
import com.daltevo.upnp.sql.VideoFieldMap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class UpnpContentDirectoryServer extends UpnpHostedService
{
	@Override
	public String getServiceUri ()
	{
		// Standard ContentDirectory version 1 service type.
		return "urn:schemas-upnp-org:service:ContentDirectory:1";
	}
	
	public UpnpContentDirectoryServer (Context _context)
	{
		// The action and state-variable description is loaded from the bundled raw SCPD resource.
		super(_context, R.raw.content_directory_scpd, null);
		
		UpnpEventState upes = getEventState();
		
		// Initial evented values are no per-container updates and a system update id of 1. That is
		// the same constant that GetSystemUpdateID and every Browse or Search UpdateID report. A
		// failure to set them is only logged, and notifyChanged still runs afterwards.
		try
		{
			upes.setValue("ContainerUpdateIDs", "");
			upes.setValue("SystemUpdateID", 1);
		}
		catch (Exception ex)
		{
			Log.error(ex);
		}
		
		upes.notifyChanged();
	}
	
	private String makeBaseUri (String hostname)
	{
		String scheme = "http";
		String baseUri = scheme + "://";

		baseUri += hostname;
		baseUri += "/";
		
		return baseUri;
	}
	
	/**
	 * Guards building a request summary string; false by default.
	 */
	private boolean logSoapRequest = false;
	
	/**
	 * Each branch fills outputArgumentList in the order the ContentDirectory action declares its
	 * outputs, and that list becomes the returned array. Any action not listed raises
	 * OPTIONAL_ACTION_NOT_IMPLEMENTED. The base URI is computed up front because Browse and Search
	 * embed it in every URL they emit.
	 */
	@Override
	protected Object[] handleSoapRequest (String hostname, UpnpSoapRequest soapRequest) throws CodedUpnpException
	{
		String baseUri = makeBaseUri(hostname);
		
		if (logSoapRequest)
		{
			StringBuilder logstr = new StringBuilder();
			
			logstr.append("SOAP Request: ");
			logstr.append(soapRequest.getSoapAction());
			
			for (int i = 0; i < soapRequest.getInputArguments().length; i++)
			{
				logstr.append(",");
				logstr.append(soapRequest.getInputArguments()[i]);
			}
			
			logstr.append('\n');
		}
		
		String soapAction = soapRequest.getSoapAction();
		ArrayList<Object> outputArgumentList = new ArrayList<Object>(8);
		
		if (soapAction.equals("GetSearchCapabilities"))
		{
			outputArgumentList.add(searchCapabilities);
		}
		else if (soapAction.equals("GetSortCapabilities"))
		{
			outputArgumentList.add(sortCapabilities);
		}
		else if (soapAction.equals("GetSystemUpdateID"))
		{
			// Fixed id, matching the value evented at construction; it is not incremented anywhere
			// in this class.
			outputArgumentList.add(1);
		}
		else if (soapAction.equals("Browse"))
		{
			browse(baseUri, soapRequest.getInputArguments(), outputArgumentList);
		}
		else if (soapAction.equals("Search"))
		{
			search(baseUri, soapRequest.getInputArguments(), outputArgumentList);
		}
		else
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED);
		}
		return outputArgumentList.toArray();
	}
	
	/**
	 * Comma-separated property names reported by GetSearchCapabilities; the matching itself is
	 * done by LocalMediaItemProvider.upnpSearch.
	 */
	private static final String searchCapabilities = "@id,@refID,dc:title,upnp:"
		+ "class,upnp:genre,upnp:artist,upnp:author,upnp:author@role,upnp:album,"
		+ "dc:creator,res@size,res@duration,res@protocolInfo,dc:publisher,"
		+ "upnp:originalTrackNumber,dc:date,upnp:actor,upnp:toc,dc:description,"
		+ "upnp:longDescription,upnp:programTitle";

	/**
	 * Comma-separated property names reported by GetSortCapabilities.
	 */
	private static final String sortCapabilities = "dc:title,upnp:"
		+ "genre,upnp:artist,upnp:author,upnp:album,"
		+ "dc:creator,dc:publisher,upnp:originalTrackNumber,dc:date,upnp:actor,"
		+ "upnp:toc,dc:description,upnp:longDescription,upnp:programTitle";
	
	private static TrackFieldMap trackFieldMap = new TrackFieldMap();
	private static VideoFieldMap videoFieldMap = new VideoFieldMap();
	private static ImageFieldMap imageFieldMap = new ImageFieldMap();
	
	/**
	 * Static, so one search runs at a time across every instance of this server; browse does not
	 * take this lock.
	 */
	private static Object searchMutex = new Object();
	
	/**
	 * Input arguments follow the Search action's order: ContainerID, SearchCriteria, Filter,
	 * StartingIndex, RequestedCount, SortCriteria. The provider returns every match, and paging is
	 * then done in memory on that list. TotalMatches is therefore the full count before trimming.
	 * Any exception inside the locked block is rethrown as ACTION_FAILED with the cause attached.
	 */
	private void search (String baseUri, Object[] inputArguments,
		ArrayList<Object> outputArgumentList) throws CodedUpnpException
	{
		String containerId = (String)inputArguments[0];
		String searchCriteria = (String)inputArguments[1];
		String filter = (String)inputArguments[2];
		int startingIndex = (Integer)inputArguments[3];
		int requestedCount = (Integer)inputArguments[4];
		String sortCriteria = (String)inputArguments[5];
		
		// a requested count of 0 means all matches
		if (requestedCount == 0)
			requestedCount = -1;
	
		try
		{
			synchronized (searchMutex)
			{
				Log.warning("start search: " + containerId + "/" + searchCriteria + "/" + filter + "/" + startingIndex + "/" + requestedCount);
				
				// A filter such as "dc:title,res@size" becomes two names. MediaItemSelectors
				// decides from these which elements and attributes appendMediaItem writes.
				String[] filters = filter.split(",");
				
				LocalMediaItemProvider.MediaItemSelectors selectors =
					new LocalMediaItemProvider.MediaItemSelectors(filters);
				
				UpnpSearchExpression.parse(searchCriteria);
				LocalMediaItemProvider mediaItemProvider = new LocalMediaItemProvider();
				
				MediaItemList mediaItemList =
					mediaItemProvider.upnpSearch(context, containerId, searchCriteria, selectors);
				
				int totalMatches = mediaItemList.size();
				
				// apply limit
				if (requestedCount != -1)
				{
					// The tail is trimmed first, so the list ends at startingIndex +
					// requestedCount. For example, 30 matches with start 10 and count 5 give a
					// limit of 15, leaving 15 items. The offset step then removes the first 10,
					// leaving 5, while TotalMatches stays 30.
					int limit = startingIndex + requestedCount;
					
					while (mediaItemList.size() > limit)
						mediaItemList.remove(limit);
				}
				
				// apply offset
				if (startingIndex > mediaItemList.size())
					startingIndex = mediaItemList.size();
				
				// The clamp above keeps a start past the end from removing more items than exist.
				// A start of 40 against 30 items yields an empty result.
				for (int i = 0; i < startingIndex; i++)
					mediaItemList.remove(0);
				
				StringBuilder didlXmlString = new StringBuilder();
				// The root declares only the dc, upnp and default DIDL-Lite namespaces; elements
				// using dlna: declare it locally in appendArtworkUrl.
				didlXmlString.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				
				// Search passes no parent id, so items in search results carry no parentID
				// attribute.
				for (int i = 0; i < mediaItemList.size(); i++)
					appendMediaItem(didlXmlString, baseUri, mediaItemList.get(i), null, selectors);
				
				didlXmlString.append("</DIDL-Lite>");
				
				// Output order is Result, NumberReturned (the items actually rendered),
				// TotalMatches, UpdateID.
				outputArgumentList.add(didlXmlString.toString());
				outputArgumentList.add(mediaItemList.size());
				outputArgumentList.add(totalMatches);
				outputArgumentList.add(1);
				
				Log.warning("end search: " + didlXmlString.length() + "bytes/" + outputArgumentList.get(1) + "/"
					+ outputArgumentList.get(2) + "/" + outputArgumentList.get(3));
			}
		}
		catch (Exception ex)
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.ACTION_FAILED, ex);
		}
	}
	
	/**
	 * Arguments follow the Browse action's order. With BrowseDirectChildren, the provider receives
	 * startingIndex and requestedCount itself; it returns the total and fills mediaItemList. With
	 * BrowseMetadata, the object's own metadata list is returned, and its size serves as both
	 * NumberReturned and TotalMatches.
	 */
	private void browse (String baseUri, Object[] inputArguments,
		ArrayList<Object> outputArgumentList) throws CodedUpnpException
	{
		String containerId = (String)inputArguments[0];
		String browseFlag = (String)inputArguments[1];
		String filter = (String)inputArguments[2];
		int startingIndex = (Integer)inputArguments[3];
		int requestedCount = (Integer)inputArguments[4];
		// split sort criteria
		String[] sortCriteria = ((String)inputArguments[5]).split(",");
		
		// a requested count of 0 means all children, as in search
		if (requestedCount == 0)
			requestedCount = -1;
		
		Log.debug("browse: " + containerId + "/" + browseFlag + "/" + filter + "/" + startingIndex + "/" + requestedCount);
		boolean browseDirectChildren = false;
		
		// Any other flag value is rejected with ARGUMENT_VALUE_INVALID before the provider is
		// touched.
		if (browseFlag.equals("BrowseDirectChildren"))
			browseDirectChildren = true;
		else if (browseFlag.equals("BrowseMetadata"))
			browseDirectChildren = false;
		else
			throw new CodedUpnpException(CodedUpnpException.ARGUMENT_VALUE_INVALID, "Invalid BrowserFlag");
		
		// determine filters
		String[] filters = filter.split(",");
		
		LocalMediaItemProvider.MediaItemSelectors selectors =
			new LocalMediaItemProvider.MediaItemSelectors(filters);
		
		LocalMediaItemProvider mediaItemProvider =
			new LocalMediaItemProvider();
		
		MediaItemList mediaItemList;
		int totalMatches;
		
		// the root container is looked up as "0http", but reported as the requested id
		String objectId = containerId;
		
		// Only the exact id "0" is remapped; every other id is passed to the provider unchanged.
		if (containerId.equals("0"))
			objectId = "0http";
		
		String matchingId = null;
		
		if (browseDirectChildren)
		{
			// Only direct children get a parentID, and it is the id the client sent, not the
			// remapped one.
			matchingId = containerId;
			mediaItemList = new MediaItemList();
			// requestedCount is -1 here when the client asked for 0.
			totalMatches =
				mediaItemProvider.getMediaItemList(
					context, objectId, selectors, null,
					startingIndex, requestedCount, mediaItemList);
		}
		else
		{
			mediaItemList = mediaItemProvider.getMetadataList(context, objectId, selectors);
			totalMatches = mediaItemList.size();
		}
		
		// create output result string
		StringBuilder didlXmlString = new StringBuilder();
		didlXmlString.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
		
		for (int i = 0; i < mediaItemList.size(); i++)
			appendMediaItem(didlXmlString, baseUri, mediaItemList.get(i), matchingId, selectors);
		
		didlXmlString.append("</DIDL-Lite>");
		
		outputArgumentList.add(didlXmlString.toString());
		outputArgumentList.add(mediaItemList.size());
		outputArgumentList.add(totalMatches);
		outputArgumentList.add(1);
	}
	
	/**
	 * Writes one DIDL-Lite container or item element for mediaItem. dc:title and upnp:class are
	 * written regardless of the filter, while the other fields depend on selectors. A non-null
	 * matchingId becomes an item's parentID; containers never receive one.
	 */
	private void appendMediaItem (
		StringBuilder didlXmlString,
		String baseUri,
		MediaItem mediaItem,
		String matchingId,
		LocalMediaItemProvider.MediaItemSelectors selectors)
	{
		if (mediaItem.isContainer())
		{
			didlXmlString.append("<container id=");
			XmlHelpers.encodeXmlAttribute(didlXmlString, mediaItem.getNodeID());
			// Every object is marked restricted, so clients cannot modify it through this service.
			didlXmlString.append(" restricted=\"1\"");
			
			if (mediaItem.getSearchable())
			{
				didlXmlString.append(" searchable=\"1\"");
			}
			
			didlXmlString.append(">");
	
			appendElement(didlXmlString, "dc:title",
				mediaItem.getTitle(context));
				
			appendElement(didlXmlString, "upnp:class",
				mediaItem.getContentType());
	
			appendConditionally(didlXmlString,
				selectors, "dc:creator", mediaItem.getAlbumArtist());
	
			// On a container, the album artist is written as upnp:artist, with role AlbumArtist
			// when the role attribute is selected.
			if (selectors.isFieldIncluded("upnp:artist"))
				appendArtist(didlXmlString, selectors, mediaItem.getAlbumArtist(), "AlbumArtist");
					
			if (selectors.isFieldIncluded("upnp:author"))
				appendAuthor(didlXmlString, selectors, mediaItem.getComposer(), "Composer");
	
			if (mediaItem.isAudioAlbumOrFavoritesAudioAlbum())
			{
				if (selectors.isFieldIncluded("upnp:albumArtURI"))
				{
					// The artwork id is the last path segment of the container's node id, so
					// "albums/42" gives "42".
					String nodeid = mediaItem.getNodeID();
					nodeid = nodeid.substring(nodeid.lastIndexOf('/')+1);
					
					// Three entries are written: the small and thumbnail DLNA profiles, then an
					// unprofiled URL.
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, "JPEG_SM");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, "JPEG_TN");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, null);
				}
			}
			else if (mediaItem.isAudioTrack())
			{
				// For a track-type container, the album's node id is used. Artwork is written
				// whenever that id exists, without checking the upnp:albumArtURI filter.
				String nodeid = mediaItem.getAlbumNodeID();
					
				if (nodeid != null)
				{
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, "JPEG_SM");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, "JPEG_TN");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", nodeid, null);
				}
			}
			
			/*
			0x00000002 => Audio
			0x00000004 => Video
			0x00000008 => Image
			0x00000080 => MediaAlbum
			*/
			
			if (selectors.isFieldIncluded("upnp:searchClass"))
			{
				if (mediaItem.getSearchable())
				{
					// Mask 0x8e keeps only the four bits listed above. For example, flags 0x86
					// stay 0x86 and emit audioItem, videoItem and musicAlbum in ascending bit
					// order, each with includeDerived="0".
					int searchClassFlags =
						mediaItem.getContentTypeFlags() & 0x8e;
					
					// filter all bits from the search class content flags
					if (searchClassFlags != 0)
					{
						int cf = 1;
						
						// Walks bits 0x01 through 0x80; bit 0x01 is masked off, so it never
						// reaches a case.
						for (int i = 0; i < 8; i++, cf <<= 1)
						{
							if ((cf & searchClassFlags) != 0)
							{
								switch (cf)
								{
									case 0x02:
										appendSearchClass(didlXmlString,
											"object.item.audioItem", false);
										break;
										
									case 0x04:
										appendSearchClass(didlXmlString,
											"object.item.videoItem", false);
										break;
										
									case 0x08:
										appendSearchClass(didlXmlString,
											"object.item.imageItem", false);
										break;
										
									case 0x80:
										// TODO: check if this is a music
										// or picture album
										appendSearchClass(didlXmlString,
											"object.container.album.musicAlbum", false);
										break;
								}
							}
						}
					}
				}
			}
			
			didlXmlString.append("</container>");
		}
		else
		{
			didlXmlString.append("<item id=");
			XmlHelpers.encodeXmlAttribute(didlXmlString, mediaItem.getNodeID());
			didlXmlString.append(" restricted=\"1\"");
			
			// Supplied only by BrowseDirectChildren.
			if (matchingId != null)
			{
				didlXmlString.append(" parentID=");
				XmlHelpers.encodeXmlAttribute(didlXmlString, matchingId);
			}
			
			didlXmlString.append(">");
			
			// dc:title
			appendElement(didlXmlString, "dc:title", mediaItem.getTitle(context));
			
			// upnp:class
			appendElement(didlXmlString, "upnp:class", mediaItem.getContentType());
			
			appendConditionally(didlXmlString,
				selectors, "dc:creator", mediaItem.getAlbumArtist());
			
			appendConditionally(didlXmlString,
				selectors, "upnp:album", mediaItem.getAlbum());
			
			if (selectors.isFieldIncluded("dc:date") && mediaItem.getDate() != null)
				appendElement(didlXmlString, "dc:date", String.valueOf(mediaItem.getDate()));
			
			if (selectors.isFieldIncluded("upnp:artist"))
			{
				// A track can emit two upnp:artist elements, the performer first and the album
				// artist second. They are distinguished by role only when upnp:artist@role is
				// selected.
				appendArtist(didlXmlString, selectors, mediaItem.getTrackArtist(), "Performer");
				appendArtist(didlXmlString, selectors, mediaItem.getAlbumArtist(), "AlbumArtist");
			}
					
			if (selectors.isFieldIncluded("upnp:author"))
				appendAuthor(didlXmlString, selectors, mediaItem.getComposer(), "Composer");
			
			if (mediaItem.isAudioTrack())
			{
				// audio item (audio, track)
				
				if (selectors.isFieldIncluded("res"))
					appendAudioRes(didlXmlString, baseUri, selectors, mediaItem);
				
				if (selectors.isFieldIncluded("upnp:originalTrackNumber"))
				{
					// Only positive numbers are written, reduced modulo 1000. So 2005 is emitted
					// as 5, and 0 or negatives are omitted.
					int trackNumber = mediaItem.getTrackNumber();
					
					if (trackNumber > 0)
					{
						appendElement(didlXmlString, "upnp:originalTrackNumber",
							String.valueOf(trackNumber % 1000));
					}
				}
				
				if (selectors.isFieldIncluded("upnp:albumArtURI"))
				{
					// getAlbumNodeID may be null, in which case appendArtworkUrl writes nothing.
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", mediaItem.getAlbumNodeID(), "JPEG_SM");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", mediaItem.getAlbumNodeID(), "JPEG_TN");
					appendArtworkUrl(didlXmlString, baseUri, "albumArt", mediaItem.getAlbumNodeID(), null);
				}
			}
			else if (mediaItem.isVideo())
			{
				if (selectors.isFieldIncluded("res"))
					appendVideoRes(didlXmlString, baseUri, selectors, mediaItem);
									
				if (selectors.isFieldIncluded("upnp:albumArtURI"))
				{
					// The thumbnail id is the last segment of the icon resource URL, so the icon
					// resource must be non-null for videos.
					String nodeId = mediaItem.getIconResource().getUrl();
					nodeId = nodeId.substring(nodeId.lastIndexOf('/') + 1);
					
					// Video and image thumbnails list the JPEG_TN profile before JPEG_SM, the
					// reverse of the audio order.
					appendArtworkUrl(didlXmlString, baseUri, "videoThumbnail", nodeId, "JPEG_TN");
					appendArtworkUrl(didlXmlString, baseUri, "videoThumbnail", nodeId, "JPEG_SM");
					appendArtworkUrl(didlXmlString, baseUri, "videoThumbnail", nodeId, null);
				}
			}
			else if (mediaItem.isImage())
			{
				// Images are passed no profile, so the res carries the original MIME type with
				// DLNA.ORG_CI=0.
				if (selectors.isFieldIncluded("res"))
					appendImageRes(didlXmlString, baseUri, selectors, mediaItem, null);
					
				if (selectors.isFieldIncluded("upnp:albumArtURI"))
				{
					String nodeId = mediaItem.getIconResource().getUrl();
					nodeId = nodeId.substring(nodeId.lastIndexOf('/') + 1);
					
					appendArtworkUrl(didlXmlString, baseUri, "imageThumbnail", nodeId, "JPEG_TN");
					appendArtworkUrl(didlXmlString, baseUri, "imageThumbnail", nodeId, "JPEG_SM");
					appendArtworkUrl(didlXmlString, baseUri, "imageThumbnail", nodeId, null);
				}
			}
			
			didlXmlString.append("</item>");
		}
	}

	/**
	 * includeDerived is written as "1" or "0"; every call here passes false.
	 */
	private void appendSearchClass (StringBuilder didlXmlString,
		String searchClass, boolean includeDerived)
	{
		didlXmlString.append("<upnp:searchClass includeDerived=\"");
		didlXmlString.append(includeDerived ? "1" : "0");
		didlXmlString.append("\">");
		XmlHelpers.encodeXmlText(didlXmlString, searchClass);
		didlXmlString.append("</upnp:searchClass>");
	}

	/**
	 * Emits a res element with an optional duration (only for positive durations) and an optional
	 * size. protocolInfo is always present, and the text is the URL baseUri + full node id. A
	 * space is appended before each attribute, so the tag stays well formed whichever attributes
	 * are omitted.
	 */
	private void appendAudioRes (StringBuilder didlXmlString, String baseUri,
		LocalMediaItemProvider.MediaItemSelectors selectors, MediaItem mediaItem)
	{
		didlXmlString.append("<res");
		
		if (selectors.isAttributeIncluded("res@duration"))
		{
			long duration = mediaItem.getDuration();

			if (duration > 0)
			{
				didlXmlString.append(" ");
				// getDuration is in milliseconds and is converted to the res duration text by
				// Utility.millisecondsToDuration.
				appendAttribute(didlXmlString,
					"duration", Utility.millisecondsToDuration(duration));
			}
		}
		
		if (selectors.isAttributeIncluded("res@size"))
		{
			didlXmlString.append(" ");
			appendAttribute(didlXmlString, "size",
				String.valueOf(mediaItem.getFileSize()));
		}
		
		String protocolInfo = getProtocolInfo(mediaItem.getMimeType());
		
		didlXmlString.append(" ");
		appendAttribute(didlXmlString, "protocolInfo", protocolInfo);
		
		didlXmlString.append(">");
		
		String url = baseUri + mediaItem.getNodeID();
		XmlHelpers.encodeXmlText(didlXmlString, url);
		didlXmlString.append("</res>");
	}
	
	/**
	 * Same layout as appendAudioRes; video is likewise served from baseUri + full node id.
	 */
	private void appendVideoRes (StringBuilder didlXmlString, String baseUri,
		LocalMediaItemProvider.MediaItemSelectors selectors, MediaItem mediaItem)
	{
		didlXmlString.append("<res");
		
		if (selectors.isAttributeIncluded("res@duration"))
		{
			long duration = mediaItem.getDuration();

			if (duration > 0)
			{
				didlXmlString.append(" ");
				appendAttribute(didlXmlString,
					"duration", Utility.millisecondsToDuration(duration));
			}
		}
		
		if (selectors.isAttributeIncluded("res@size"))
		{
			didlXmlString.append(" ");
			appendAttribute(didlXmlString, "size",
				String.valueOf(mediaItem.getFileSize()));
		}

		String protocolInfo = getProtocolInfo(mediaItem.getMimeType());
		
		didlXmlString.append(" ");
		appendAttribute(didlXmlString, "protocolInfo", protocolInfo);

		didlXmlString.append(">");
		
		String url = baseUri + mediaItem.getNodeID();
		XmlHelpers.encodeXmlText(didlXmlString, url);
		didlXmlString.append("</res>");
	}
	
	/**
	 * profileId selects a converted variant. With a profile, protocolInfo advertises image/jpeg,
	 * DLNA.ORG_CI=1 and the profile name, and the URL gets ?format=. Without one, the original
	 * MIME type and DLNA.ORG_CI=0 are advertised. Images are served under "image/" plus the node
	 * id's last segment, so "photos/9" gives baseUri + "image/9".
	 */
	private void appendImageRes (StringBuilder didlXmlString, String baseUri,
		LocalMediaItemProvider.MediaItemSelectors selectors,
		MediaItem mediaItem, String profileId)
	{
		didlXmlString.append("<res");
		
		if (selectors.isAttributeIncluded("res@size"))
		{
			didlXmlString.append(" ");
			appendAttribute(didlXmlString, "size",
				String.valueOf(mediaItem.getFileSize()));
		}
		
		String mimeType = mediaItem.getMimeType();
		String contentFeatures = "";

		if (mimeType.equals("image/jpeg"))
		{
			contentFeatures = "DLNA.ORG_CI=0";

			if (profileId != null)
				contentFeatures = "DLNA.ORG_CI=1;DLNA.ORG_PN=" + profileId;
		}
		else
		{
			if (profileId != null)
			{
				contentFeatures = "DLNA.ORG_CI=1;DLNA.ORG_PN=" + profileId;
				mimeType = "image/jpeg";
			}
			else
			{
				contentFeatures = "DLNA.ORG_CI=0";
			}
		}

		String protocolInfo = "http-get:*:" + mimeType + ":" + contentFeatures;

		didlXmlString.append(" ");
		appendAttribute(didlXmlString, "protocolInfo", protocolInfo);
		didlXmlString.append(">");
		
		String nodeId = mediaItem.getNodeID();
		nodeId = nodeId.substring(nodeId.lastIndexOf('/') + 1);
		
		String url = baseUri + "image/" + nodeId;
		
		if (profileId != null)
			url += "?format=" + profileId;
		
		XmlHelpers.encodeXmlText(didlXmlString, url);
		didlXmlString.append("</res>");
	}
	
	/**
	 * Builds the fourth protocolInfo field. audio/L16 gets a fixed LPCM string. Otherwise the
	 * profile comes from the table, and image types get a different flags value. The PN part is
	 * dropped when the table has no profile: "audio/mpeg" gives "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;"
	 * plus flags, while "audio/ogg" gives "DLNA.ORG_OP=01;" plus flags.
	 */
	public static String getDlnaFeatureInfo (String mimeType)
	{
		if (mimeType.startsWith("audio/L16"))
			return "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=11;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		
		String dlnaProfile = getDlnaProfileFromMimeType(mimeType);
		String flags = "DLNA.ORG_FLAGS=01700000000000000000000000000000";
		
		if (mimeType.startsWith("image"))
			flags = "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
		
		// Matches by reference, which holds because each "*" reaching here is the same interned
		// literal from this class.
		if (dlnaProfile == "*")
			return "DLNA.ORG_OP=01;" + flags;
		
		return dlnaProfile + ";DLNA.ORG_OP=01;" + flags;
	}
	
	/**
	 * Joins the four protocolInfo fields: protocol http-get, any network, the MIME type and the
	 * DLNA features. For example, "audio/mpeg" gives "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;...".
	 */
	public static String getProtocolInfo (String mimeType)
	{
		String dlnaFeatureInfo = getDlnaFeatureInfo(mimeType);
		return "http-get:*:" + mimeType + ":" + dlnaFeatureInfo;
	}

	/**
	 * Keys are exact MIME types. Values are a PN entry, or "*" for listed types that have no
	 * profile. Unlisted types also fall back to "*" in getDlnaProfileFromMimeType.
	 */
	private static HashMap<String, String> mimeTypeToDlnaProtocolInfo =
		Utility.makeDictionary(
			"audio/x-ms-wma", "DLNA.ORG_PN=WMABASE",
			"audio/mp4", "DLNA.ORG_PN=AAC_ISO_320",
			"video/3gpp", "DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AMR",
			"audio/mpeg", "DLNA.ORG_PN=MP3",
			"image/jpeg", "DLNA.ORG_PN=JPEG_LRG",
			"audio/x-flac","*",
			"audio/flac","*");
			
	private static String getDlnaProfileFromMimeType (String mimeType)
	{
		String protocolInfo = mimeTypeToDlnaProtocolInfo.get(mimeType);
		
		if (protocolInfo == null)
			return "*";
		
		return protocolInfo;
	}

    /**
     * Writes name= followed by the value as encoded by XmlHelpers.encodeXmlAttribute; callers add
     * the leading space.
     */
    private void appendAttribute (StringBuilder didlXmlString, String name, String value)
    {
    	didlXmlString.append(name);
    	didlXmlString.append("=");
    	XmlHelpers.encodeXmlAttribute(didlXmlString, value);
    }

    private void appendArtworkUrl (StringBuilder didlXmlString,
		String baseUri, String type, String nodeid, String format)
    {
    	if (nodeid != null)
    	{
	    	nodeid = getLastSegment(nodeid);
	    	
	    	didlXmlString.append("<upnp:albumArtURI");
	    	
	    	if (format != null)
	    	{
	    		didlXmlString.append(" dlna:profileID=\"");
	    		didlXmlString.append(format);
	    		didlXmlString.append("\"");
	    		
	    		didlXmlString.append(
	    			" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
	    	}
	    	
	    	didlXmlString.append(">");
	    		
	    	// The format, when given, becomes the query string of the artwork URL.
	    	String url = baseUri + type + "/" + nodeid;
	    	
	    	if (format != null)
	    		url += "?format=" + format;
	    	XmlHelpers.encodeXmlText(didlXmlString, url);
	    	didlXmlString.append("</upnp:albumArtURI>");
    	}
    }
    
    /**
     * "music/albums/7" gives "7", an id without '/' is returned whole, and one ending in '/' gives
     * an empty string.
     */
    private String getLastSegment (String nodeid)
    {
		int lastIndex = nodeid.lastIndexOf('/');

		if (lastIndex == -1)
			return nodeid;
		
		return nodeid.substring(lastIndex + 1);
    }

	/**
	 * Skips null or empty names. The role attribute depends on upnp:artist@role being in the
	 * filter, not on the caller.
	 */
	private void appendArtist (StringBuilder didlXmlString,
		LocalMediaItemProvider.MediaItemSelectors selectors,
		String artistName, String role)
	{
		if (!Utility.isNullOrEmpty(artistName))
		{
	    	didlXmlString.append("<upnp:artist");
	    	
	    	if (selectors.isAttributeIncluded("upnp:artist@role"))
	    	{
	    		// Performer, Composer, etc
	    		didlXmlString.append(" role=");
	    		XmlHelpers.encodeXmlAttribute(didlXmlString, role);
	    	}
	    	
	    	didlXmlString.append(">");
	    	XmlHelpers.encodeXmlText(didlXmlString, artistName);
	    	didlXmlString.append("</upnp:artist>");
		}
	}

	/**
	 * Same as appendArtist but for upnp:author, with the role gated by upnp:author@role.
	 */
	private void appendAuthor (StringBuilder didlXmlString,
		LocalMediaItemProvider.MediaItemSelectors selectors,
		String authorName, String role)
	{
		if (!Utility.isNullOrEmpty(authorName))
		{
	    	didlXmlString.append("<upnp:author");
	    	
	    	if (selectors.isAttributeIncluded("upnp:author@role"))
	    	{
	    		// Performer, Composer, etc
	    		didlXmlString.append(" role=");
	    		XmlHelpers.encodeXmlAttribute(didlXmlString, role);
	    	}
	    	
	    	didlXmlString.append(">");
	    	XmlHelpers.encodeXmlText(didlXmlString, authorName);
	    	didlXmlString.append("</upnp:author>");
		}
	}

	/**
	 * Requires both that the filter selects the field and that the value is non-empty, so empty
	 * strings never produce an element here.
	 */
	private static void appendConditionally (StringBuilder didlXmlString,
		LocalMediaItemProvider.MediaItemSelectors selectors,
		String fieldName, String value)
	{
		if (selectors.isFieldIncluded(fieldName) && !Utility.isNullOrEmpty(value))
			appendElement(didlXmlString, fieldName, value);
	}
	
	/**
	 * Skips only null; an empty string still yields an empty element such as
	 * <dc:title></dc:title>.
	 */
	private static void appendElement (StringBuilder didlXmlString,
		String elementName, String value)
	{
		if (value != null)
		{
			didlXmlString.append("<");
			didlXmlString.append(elementName);
			didlXmlString.append(">");
			XmlHelpers.encodeXmlText(didlXmlString, value);
			didlXmlString.append("</");
			didlXmlString.append(elementName);
			didlXmlString.append(">");
		}
	}

	/**
	 * Stores only the port; the address array is not kept, and URLs built in this class take their
	 * host from the request.
	 */
	public void setWebServerAddreses (InetAddress[] ifaceAddresses, int _portNumber)
	{
		this.portNumber = _portNumber;
	}
	
	/**
	 * Port recorded by setWebServerAddreses.
	 */
	int portNumber;
}
