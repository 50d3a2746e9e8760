/*
 * Wraps a device's ContentDirectory service so that Browse requests run asynchronously and their
 * DIDL results are parsed on the device's shared worker thread. Long child lists are fetched in
 * chunks of BROWSE_CHUNK_SIZE. Each next request is sent before the current chunk is parsed, and
 * parsed chunks are copied into a MediaList at their offset. beginInitialize must succeed before
 * getIsReady returns true. Failures become one-item "error" MediaLists sent to the single
 * subscribed Notifications listener. A background thread drains a queue of single-object metadata
 * requests, and close stops that thread and the worker thread; handlers that check isClosed drop
 * later results.
 */
package com.daltevo.twoplayer.UpnpMedia;

import android.content.Context;

import com.daltevo.twoplayer.ErrorDialog;
import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.R;
import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.Upnp.UpnpScpdDescription;
import com.daltevo.twoplayer.Upnp.UpnpServerFaultException;
import com.daltevo.twoplayer.Upnp.UpnpService;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlObject;

import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

public class UpnpContentDirectory implements IContentDirectory 
{

	/**
	 * ID of the root container, which the ContentDirectory standard reserves as "0"; ExecuteQuery
	 * gives it its own filter and its auto-descend handling.
	 */
	public static final String ROOT_DEVICE_NODE = "0";

	/**
	 * Passed as the retry query to fireError for initialization and recursive-browse failures; it
	 * shares its value with AUDIO_DEVICE_NODE.
	 */
	public static final String DEFAULT_DEVICE_NODE = "1";
	public static final String AUDIO_DEVICE_NODE = "1";
	/**
	 * Returned by getRootQuery as the audio root when Utility.IsGalaxyTabServer matches the
	 * device.
	 */
	public static final String DEFAULT_GALAXY_SERVER_NODE = "2";
	/**
	 * Used only when browsing the root; it asks for upnp:searchClass, which isNonAudioItem and
	 * isNonVideoItem read through getSearchClasses to classify root children.
	 */
	public static final String ROOT_QUERY_METADATA_FILTER = "dc:creator,upnp:artist,upnp:album,upnp:albumArtURI,upnp:originalTrackNumber,upnp:searchClass";
	/**
	 * Filter for the short beginBrowse overload.
	 */
	public static final String DEFAULT_METADATA_FILTER = 
		"dc:creator,upnp:artist,upnp:album,upnp:originalTrackNumber," +
		"dc:date,upnp:albumArtURI,upnp:genre,duration,dlna:profileID,upnp:artist@role";
	
	public static final String TRACK_METADATA_FILTER = 
		"dc:creator,upnp:artist,upnp:album,upnp:originalTrackNumber," +
		"dc:date,upnp:albumArtURI,duration,upnp:genre,upnp:artist@role";

	/**
	 * ExecuteQuery uses this for music albums and playlist containers; unlike the container filter
	 * it also asks for res and res@duration, so track durations arrive with the list.
	 */
	public static final String ALBUM_METADATA_FILTER = 
		"dc:creator,upnp:artist,upnp:album,upnp:originalTrackNumber," +
		"dc:date,upnp:albumArtURI,res,res@duration,upnp:genre,upnp:artist@role";

	/**
	 * ExecuteQuery uses this for any other container class.
	 */
	public static final String CONTAINER_METADATA_FILTER = 
		"dc:creator,upnp:artist,upnp:album,upnp:albumArtURI,upnp:originalTrackNumber";


	/**
	 * The next five fields are copied from the device in the constructor and stay null when it is
	 * given a null device.
	 */
	Context context;
	String deviceUniqueName;
	String deviceFriendlyName;
	UpnpService service;
	WorkerThread workerThread;
	/**
	 * Example: a browse of 1000 children from index 0 is sent as requests at 0, 300, 600 and 900,
	 * and the last one asks for 100 items.
	 */
	public static final int BROWSE_CHUNK_SIZE = 300;  //chunk size to use when fetching batches of metadata
	
	@Override
	public Context getContext() {
		return context;
	}
	
	/**
	 * A null device yields an object whose fields are all null, so methods that use service will
	 * then fail; a device without a ContentDirectory:1 service throws instead.
	 */
	public UpnpContentDirectory(UpnpDevice device)
		throws UpnpException 
	{
		if (device != null) {
			this.context = device.getContext();
			this.deviceUniqueName = device.getDeviceUniqueName();
			this.deviceFriendlyName = device.getDisplayName();
			service = device.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
			this.workerThread = device.getWorkerThread();  
			
			if (service == null) 
				throw new UpnpException("ERROR: Device does not provide content directory services.");
			
			this.isReady = false;
		}
	}
	
	@Override
	public String getModelURL() {
		return service.getDevice().getModelURL(); 
	}
	
	@Override
	public String getDeviceUniqueName() {
		return deviceUniqueName;
	}

	@Override
	public String getDeviceFriendlyName() {
		return deviceFriendlyName;
	}

	/**
	 * Set only by close; it is checked before parse work is scheduled and again in completion
	 * handlers so that late results are dropped.
	 */
	boolean isClosed;
	
	boolean isRemoteSharingEnabled = true;
	/**
	 * Holds the first out argument of GetSearchCapabilities, stored when initialization succeeds.
	 */
	String searchCapabilities;
	/**
	 * At or above this count a browse stops after its first chunk and the list is switched to page
	 * mode. Example: TotalMatches 5000 with a requested count of 0 becomes 5000, so only 300 items
	 * are fetched before usePageMode is called.
	 */
	public static final int MIN_VIRTUAL_LIST_SIZE = 2500;
		
	/**
	 * Receives null on success; in the shown code, initialization failures go to
	 * Notifications.onError and not to this listener.
	 */
	public interface EndInitializeListener {
		public void onEndInitialize(Exception ex);
	}
	
	public UpnpDevice getDevice() {
		return service.getDevice();
	}
	
	public UpnpService getService() {
		return service;
	}
	
	public boolean getIsRemoteSharingEnabled() {
		return isRemoteSharingEnabled;
	}
	
	public HttpClient getHttpClient() {
		return service.getHttpClient();
	}

	/**
	 * The call chain is: fetch the SCPD, then invoke GetSearchCapabilities, then store the result,
	 * mark the directory ready and call back. Each failure goes to fireError at level 0 with
	 * DEFAULT_DEVICE_NODE as the retry query, which also clears the ready flag.
	 */
	@Override
	public void beginInitialize(final EndInitializeListener callback) {
		
		if (getIsReady()) {
			callback.onEndInitialize(null);
			return;
		}
		
		final EndInitializeListener myCallback = callback;
		
		//get available service actions...
		service.beginGetSCPD(new UpnpService.EndGetSCPDListener() {
			@Override
			public void onEndGetSCPD(Exception ex, UpnpScpdDescription scpdDescription) {
				if (UpnpContentDirectory.this.service != null) {
					if (ex != null) {
						UpnpContentDirectory.this.fireError(0, DEFAULT_DEVICE_NODE, ex);
					} else {
						getSearchCapabilities();
					}
				}
			}
			
			private void getSearchCapabilities()
			{
				try {
					UpnpContentDirectory.this.service.beginInvokeAction("GetSearchCapabilities", new Object[0], new UpnpService.EndInvokeAction() {
						@Override
						public void OnEndInvokeAction(Exception ex, Object[] result) {
							if (ex != null) {
								// Fault code 801 on the exception or on its direct cause gets the
								// remote-sharing message; any other failure gets the generic
								// connection message.
								if (isRemoteSharingDisabledException(ex)) {
									Log.error("Remote sharing not enabled.", ex);
									fireError(0, DEFAULT_DEVICE_NODE, new Exception("Remote sharing is not enabled on this device. Go to http://mediaapp.example/windows7.htm for instructions on configuring Windows 7 systems for remote sharing.", ex));
								} else {
									Log.error("Failed to open a connection.", ex);
									fireError(0, DEFAULT_DEVICE_NODE, new Exception("Can't open a connection.", ex));
								}
							} else {
								searchCapabilities = (String) result[0];
								setIsReady(true);
								myCallback.onEndInitialize(null);
							}
						}

						// Only one level of cause is inspected, so a code-801 fault nested deeper
						// falls through to false.
						private boolean isRemoteSharingDisabledException(Exception ex) {
							if (ex instanceof UpnpServerFaultException && ((UpnpServerFaultException)ex).getCode() == 801) {
								return true;
							} else if (ex.getCause() != null) {
								Throwable cause = ex.getCause();
								if (cause instanceof UpnpServerFaultException && ((UpnpServerFaultException)cause).getCode() == 801) 
									return true;
							}
							
							return false;
						}
						
					});
				}
				catch (Exception ex) {
					UpnpContentDirectory.this.fireError(0, DEFAULT_DEVICE_NODE, ex);
				}
			}
			
		});
	}

	/**
	 * Sends BrowseMetadata for the single object and parses the returned DIDL on the worker
	 * thread. The Browse arguments follow the standard order (ObjectID, BrowseFlag, Filter,
	 * StartingIndex, RequestedCount, SortCriteria), and the out arguments are Result,
	 * NumberReturned, TotalMatches and UpdateID at indexes 0 to 3.
	 */
	@Override
	public void beginUpdateMetadata(MediaObject mediaObject, String metadataFilter, final EndGetTrackMetadata callback)
	{
		final EndGetTrackMetadata myCallback = callback;
		final MediaObject myTrackItem = mediaObject;
		
		try {
			service.beginInvokeAction("Browse", new Object[]{ 
					mediaObject.getID(), "BrowseMetadata", metadataFilter, 0, 0, "" 
				}, new UpnpService.EndInvokeAction() {
							@Override
							public void OnEndInvokeAction(Exception ex, final Object[] result) {
								if (ex != null) {
									myCallback.onError(ex);
								} else {
									final String outDidl = (String)result[0];
									final int outUpdateID = (Integer)result[3];
									
									// If the directory was closed before the response arrived,
									// nothing is parsed and neither callback method runs.
									if (!isClosed) {
										workerThread.Execute(new AsyncOperation() {
											Didl parsedDidl;
											@Override
											public void run() throws Exception {
												Log.debug("Metadata XML Received.");
												parsedDidl = Didl.parse(outDidl);
												Log.debug("Metadata XML Parsed.");
											}
											@Override
											public void onComplete(Exception ex) {
												if (ex != null) {
													myCallback.onError(ex);
													return;
												}
												
												// The object is updated only when the DIDL holds
												// exactly one item; otherwise onEndGetTrackMetadata
												// is still called and the object is left unchanged.
												if (parsedDidl.getItems().size() == 1) {
													myTrackItem.updateMetadata((DidlObject) parsedDidl.getItems().get(0));
												}

												myCallback.onEndGetTrackMetadata();
											}
										});
									}
								}
							}
				});
		} catch (UpnpException ex) {
			myCallback.onError(ex);
			return;
		}
	}

	/**
	 * A requested count of 0 asks for every child, and "+dc:title" sorts ascending by title.
	 */
	public void beginBrowse(int mediaType, final String objectID, final EndMediaQuery callback)
		throws UpnpException
	{
		String metadataFilter = DEFAULT_METADATA_FILTER;
		beginBrowse(mediaType, objectID, metadataFilter, 0, 0, "+dc:title", null, callback);
	}
	
	/**
	 * The total and the filter are handed to MediaList so that later pages can be fetched with the
	 * same filter as the first chunk.
	 */
	private void convertToVirtualList(int totalMatches, String metadataFilter, MediaList mediaList) {
		String myMetadataFilter = metadataFilter;
		mediaList.usePageMode(totalMatches, myMetadataFilter);
	}

	/**
	 * Unlike beginUpdateMetadata, this parses on the thread that delivers the Browse response and
	 * not on the worker thread. Any NumberReturned other than 1 is reported as an error.
	 */
	@Override
	public void beginGetFullMetadata(String mediaID, final EndGetFullMetadata callback, boolean isLocalConnection)
	{
		final EndGetFullMetadata myCallback = callback;
		
		try {
			service.beginInvokeAction("Browse", new Object[]{ 
					mediaID, "BrowseMetadata",
					"dc:date,res,res@duration,res@size,upnp:artist,upnp:genre,upnp:album,upnp:originalTrackNumber,dc:description,dc:creator,upnp:albumArtURI,upnp:artist@role",
					0, 0, "" 
				}, new UpnpService.EndInvokeAction() {
						@Override
						public void OnEndInvokeAction(Exception ex, Object[] result) {
							if (ex != null) {
								myCallback.onError(ex);
							} else {
								final String outDidl = (String)result[0];
								final int outNumberReturned = (Integer)result[1];
				
								if (outNumberReturned != 1) {
								   myCallback.onError(new UpnpException("No metadata returned by source device."));
								   return;
								}
				
								try {
									Didl didl = Didl.parse(outDidl);
									
									myCallback.onEndGetFullMetadata(outDidl, didl);
								} catch (SAXException e) {
									// Only SAXException is wrapped here; other exceptions from
									// Didl.parse are not caught in this method.
									myCallback.onError(new UpnpException("Source device returned invalid metadata.", e));
								}
							}
						}
					});
		} catch (UpnpException ex) {
			callback.onError(ex);
		}
		
	}

	/**
	 * Reuses the caller's list when one is given, so results fill a list the caller already holds;
	 * otherwise a new list is made. A requested count of 0 means all children from startingIndex
	 * onward. MediaListBrowseAction then chains any further chunk requests.
	 */
	@Override
	public void beginBrowse(int mediaType, final String objectID, final String metadataFilter, final int startingIndex, final int requestedCount, 
			final String sortCriteria, final MediaList existingListOpt, final EndMediaQuery callback)
		throws UpnpException
	{
		MediaList myList = (existingListOpt == null) ? new MediaList(this, mediaType, objectID) : existingListOpt;
		myList.setQuery(objectID);
		
		Log.debug("Browse XML Start.");
		
		UpnpService.EndInvokeAction endAction = new MediaListBrowseAction(service, mediaType, objectID, metadataFilter, startingIndex, requestedCount, sortCriteria, myList, callback);
		
		int thisChunkSize = requestedCount;
		
		// always request the same amount of metadata at a time.
		if (thisChunkSize == 0 || thisChunkSize > BROWSE_CHUNK_SIZE)   //return intermediate results for longer lists...
			thisChunkSize = BROWSE_CHUNK_SIZE;
			
		service.beginInvokeAction("Browse", new Object[]{ objectID, "BrowseDirectChildren", metadataFilter, startingIndex, thisChunkSize, sortCriteria }, endAction);
	}
	
	/**
	 * One instance serves as the callback for every chunk of one browse, so currentIndex,
	 * lastIndex and requestedCount carry over between chunks. A chunk is placed by its offset from
	 * startingIndex, so its position in resultList does not depend on the order in which parses
	 * finish.
	 */
	private class MediaListBrowseAction implements UpnpService.EndInvokeAction
	{
		private int mediaType;
		UpnpService service;
		String objectID;
		String metadataFilter;
		int startingIndex;
		int requestedCount;
		String sortCriteria;
		MediaList resultList;
		EndMediaQuery callback;
		int lastIndex;
		int currentIndex;
		
		public MediaListBrowseAction(UpnpService service, int mediaType, String objectID, String metadataFilter, int startingIndex, int requestedCount, 
				String sortCriteria, MediaList resultList, EndMediaQuery callback)
		{
			this.mediaType = mediaType;
			this.service = service;
			this.objectID = objectID;
			this.metadataFilter = metadataFilter;
			this.startingIndex = startingIndex;  
			this.requestedCount = requestedCount;
			this.sortCriteria = sortCriteria;
			this.resultList = resultList;
			this.callback = callback;
			// With a requested count of 0, lastIndex equals startingIndex until the first response
			// replaces it.
			this.lastIndex = startingIndex + requestedCount;
			this.currentIndex = startingIndex;
		}

		@Override
		public void OnEndInvokeAction(Exception ex, final Object[] result) {
			if (ex == null) {
				final String outDidl = (String)result[0];
				// Captured before currentIndex advances, so that the parse task knows where its
				// own chunk belongs.
				final int startOfThisBatch = currentIndex;
				final int outNumberReturned = (Integer)result[1];
				final int outTotalMatches = (Integer)result[2];
				final int outUpdateID = (Integer)result[3];
							
				// An empty response completes the browse at once, possibly with an empty list.
				if (outNumberReturned == 0)
				{
					resultList.setIsReady(true);
					callback.endMediaQuery(null, resultList);
				}
				else
				{
					// A count of 0 is replaced by the server's TotalMatches less startingIndex.
					if (requestedCount == 0) {
						// Example: startingIndex 100 with TotalMatches 750 gives requestedCount
						// 650 and lastIndex 750.
						requestedCount = outTotalMatches - startingIndex;
						lastIndex = startingIndex + requestedCount;
					}
							
					currentIndex += outNumberReturned;
							
					//start the next call to beginInvokeAction here, so it will run in parallel with the CPU intensive XML parsing.
													
					if (requestedCount < MIN_VIRTUAL_LIST_SIZE && currentIndex != lastIndex) {
						try {
							int thisChunkSize = lastIndex - currentIndex;
							if (thisChunkSize > BROWSE_CHUNK_SIZE) 
								thisChunkSize = BROWSE_CHUNK_SIZE;
							service.beginInvokeAction("Browse", new Object[]{ objectID, "BrowseDirectChildren", metadataFilter, currentIndex, thisChunkSize, sortCriteria }, this);
						} catch (UpnpException ex1) {
							// The chunk already received is still parsed below even though an
							// error has been reported.
							callback.endMediaQuery(ex1, resultList);
						}
					}
							
					if (!isClosed) {
						workerThread.Execute(new AsyncOperation() {
							MediaList parsedList;
									
							@Override
							public void run() throws Exception {
								// Parsing into a temporary list means resultList is only touched
								// in onComplete.
								parsedList = new MediaList(UpnpContentDirectory.this, mediaType, "temp");
								Log.debug("Browse XML Received. Bytes: %d", outDidl.length());
								parsedList.parseBrowseResult(UpnpContentDirectory.this, outDidl, 0, outNumberReturned, outNumberReturned);
								Log.debug("Browse XML Parsed.");
							}
									
							@Override
							public void onComplete(Exception ex) {
								if (!isClosed) {
									if (ex != null) {
										callback.endMediaQuery(ex, null);
									} else {
										MediaList outList = parsedList;
										// Sized to the full requested count on every chunk, so
										// later CopyFrom calls at higher offsets fit.
										resultList.setCapacity(requestedCount);   //avoid reallocating memory...
										// Example: startingIndex 100 with a chunk starting at 400
										// is copied at offset 300.
										int startingIndexOfThisChunk = startOfThisBatch - startingIndex;
										resultList.CopyFrom(startingIndexOfThisChunk, outList);
										int endOfThisBatch = startOfThisBatch + outList.size();
										
										Log.debug("browse results received: %d - %d", startOfThisBatch, endOfThisBatch - 1);
										
										// In page mode, the first parsed chunk is enough to mark
										// the list ready and report it.
										if (requestedCount >= MIN_VIRTUAL_LIST_SIZE) {  //page-based retrieval...
											convertToVirtualList(outTotalMatches, metadataFilter, resultList);
											resultList.setIsReady(true);
											callback.endMediaQuery(null, resultList);
										} else {  //incremental retrieval..
											// Completion is detected when a chunk's start plus its
											// parsed size reaches lastIndex; earlier chunks only
											// fill in the list.
											if (endOfThisBatch == lastIndex) {
													resultList.setIsReady(true);
													// ex is null on this path.
													callback.endMediaQuery(ex, resultList);
											}
										}
									}
								}
							}
						});
					}
				}
			} else {
				// A transport or fault error from any chunk request is reported with whatever the
				// list holds so far.
				callback.endMediaQuery(ex, resultList);
			}
		}
		
	};
	
	/**
	 * Clears the ready flag, then wraps the error in the localized service-communication message
	 * formatted with the device's display name. It turns that into display text with
	 * ErrorDialog.getExceptionMessage and passes it to the string overload.
	 */
	private void fireError(int level, final String retryQuery, final Exception ex) {
		if (!isClosed) {
			setIsReady(false);
			
			String errFormat;
			String errorMessage;
			
			if (service != null) {
				errFormat = context.getResources().getString(R.string.service_communication_error);
				final String serviceErrorFormat = String.format(Locale.US, errFormat, service.getDevice().getDisplayName());
				final UpnpException serviceEx = new UpnpException(serviceErrorFormat, ex);
				errorMessage = ErrorDialog.getExceptionMessage(context, serviceEx);
			} else {
				errorMessage = ErrorDialog.getExceptionMessage(context, ex);
			}
			
			fireError(level, retryQuery, errorMessage);
		}
	}
	
	/**
	 * Stores the text for getErrorMessage and builds a list of class "error" holding one item
	 * whose title is the message. The list carries retryQuery as its query and is delivered only
	 * if a listener is subscribed.
	 */
	private void fireError(int level, final String retryQuery, final String errorMessage) {
		if (!isClosed) {
			this.errorMessage = errorMessage;
			final MediaList errorList = new MediaList(this, 2, retryQuery);
			errorList.setMediaClass("error");
			
			final MediaObject item = new MediaObject();
			item.setMediaClass("error");
			item.setTitle(errorMessage);
			
			errorList.add(item);
			
			if (notifications != null) {
				this.notifications.onError(level, errorList);
			}
		}
	}
	
	private String errorMessage;
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Compares the device's manufacturer with a fixed string; it is false when there is no service
	 * or no device.
	 */
	private boolean getIsTwonkyServer()
	{
		if (service == null)
			return false;
			
		UpnpDevice device = service.getDevice();
		if (device == null)
			return false;
		
		return device.getManufacturer().equals("PacketVideo");
	}
	
	public boolean getIsMicrosoftMediaPlayer()
	{
		if (service == null)
			return false;
		
		UpnpDevice device = service.getDevice();
		if (device == null)
			return false;
		
		return Utility.IsMediaPlayerDevice(device);
	}
	
    public interface EndGetTrackMetadata {
    	public void onEndGetTrackMetadata();
    	public void onError(Throwable t);
    }
    
	/**
	 * Only one listener is held: Subscribe replaces it, Unsubscribe clears it, and each
	 * notification first checks it for null.
	 */
	Notifications notifications;
    
    /**
     * The level argument is the one given to ExecuteQuery, or 0 for errors from initialization and
     * from recursive browsing.
     */
    public interface Notifications {
    	public void onStatusChange();
    	public void onError(int level, MediaList errorList);
    	public void onQueryComplete(int level, MediaList result);
    }
    
    public void Subscribe(Notifications notifications) {
    	this.notifications = notifications;
    }
    
    public void Unsubscribe() {
    	this.notifications = null;
    }
    
    private void FireQueryComplete(int level, MediaList list) {
    	if (notifications != null) {
    		notifications.onQueryComplete(level, list);
    	}
    }
    
    /**
     * Becomes true only after GetSearchCapabilities succeeds, and any fireError clears it.
     */
    private boolean isReady;
	
	private void setIsReady(boolean value) {
		this.isReady = value;
	}
	
	public boolean getIsReady() {
		return isReady;
	}
	
	/**
	 * Returns the new list at once; it is filled and reported later through Notifications.
	 */
	public MediaList ExecuteQuery(int mediaType, int level, String query)
		throws UpnpException
	{
		MediaList newList = new MediaList(this, mediaType, query);
		return ExecuteQuery(mediaType, level, newList, query);
	}
	
	/**
	 * Picks a filter from the query and the list's class, then browses every child unsorted into
	 * the given list. When the browse ends, root results at level 0 are filtered by media type and
	 * may be followed down one node. Results at other levels are compacted, sorted unless they are
	 * a playlist, and announced with FireDataSetChanged. Finally it calls FireQueryComplete on
	 * success or fireError on failure, and returns the list before any results arrive.
	 */
	public MediaList ExecuteQuery(int mediaType, final int level, MediaList list, final String query)
		throws UpnpException
	{
		final int myLevel = level;
		final String myQuery = query;
		
		//query would equal 0 to get the root nodes.
		String metadataFilter = "dc:creator,upnp:album";
		
		// Example: query "0" always gets the root filter; a list of class
		// "object.container.album.musicAlbum" gets the album filter;
		// "object.container.storageFolder" gets the container filter; any other class keeps the
		// short default.
		if (query.equals(ROOT_DEVICE_NODE)) {
			metadataFilter = ROOT_QUERY_METADATA_FILTER;
		} else if (list.getMediaClass().startsWith("object.container.album.musicAlbum")
				|| list.getMediaClass().startsWith("object.container.playlistContainer")) {
			metadataFilter = ALBUM_METADATA_FILTER;
		} else if (list.getMediaClass().startsWith("object.container")) {
			metadataFilter = CONTAINER_METADATA_FILTER;
		}
		
		//if this is an album list, fetch the full track metadata...
		
		final int myMediaType = mediaType;
		
		beginBrowse(mediaType, query, metadataFilter, 0, 0, "", list, new EndMediaQuery() {
			public void endMediaQuery(Exception ex, MediaList result) {
				
				if (ex != null) {
					//don't fire the query complete event...
				} else {
					// At level 0 a non-root query gets no post-processing and is reported as it
					// arrived.
					if (myLevel == 0) {
						if (myQuery.equals(ROOT_DEVICE_NODE)) {
							// Media type 0 keeps audio and any other value keeps video.
							if (myMediaType == 0) {
								StripNonAudioItems(result);
							} else {
								StripNonVideoItems(result);
							}

							// descend automatically when the root has a single relevant child node.
							String requery = null;
							// A single remaining child is followed; with exactly two children, the
							// first is followed only when the second one's ID is "12".
							if (result.size() == 1) {
								//just follow the first node...
								requery = result.get(0).getID();
							} else if (result.size() == 2) {
								String id1 = result.get(0).getID();
								String id2 = result.get(1).getID();
								if ("12".equals(id2)) {
									requery = id1;
								}
							}
							
							if (requery != null)
							{
								// The same list is cleared and re-queried, so the caller's list
								// receives the chosen child's contents. This completion still
								// fires below with the cleared list, and the nested query fires
								// again when the child's results arrive.
								result.clear();
								result.setIsReady(false);
								result.setQuery(requery);						
								
								try {
									ExecuteQuery(myMediaType, myLevel, result, requery);
								} catch (UpnpException exx) {
									// A failure to start the nested browse is reported through
									// fireError below instead of a completion.
									ex = exx;
									//don't call FireQueryComplete here...
								}
							}  //requery not null
						}
					} else {
						result.compactItems();

						boolean sortThem = true;
						
						//don't sort playlists
						MediaList folderList = result; 
						// Playlists keep the server's order; every other list at this level is
						// sorted.
						if (folderList.getMediaClass() != null 
								&& folderList.getMediaClass().startsWith("object.container.playlistContainer"))
						{
							sortThem = false;
						}
	
						if (sortThem)
						{
							result.sortItems(UpnpContentDirectory.this.context);   
						}

						// finally fire the complete event
						result.FireDataSetChanged();
					}
				}
	
				if (ex != null) {
					UpnpContentDirectory.this.fireError(myLevel, myQuery, ex);
				} else {
					UpnpContentDirectory.this.FireQueryComplete(myLevel, result);
				}
			}
		});
		
		return list;
	}
	
	/**
	 * The index advances only when an item is kept, because removing an item shifts the next one
	 * into the same slot.
	 */
	private void StripNonAudioItems(MediaList result) {
		for (int ix = 0; ix < result.size();) {
			MediaObject item = result.get(ix);
			
			if (isNonAudioItem(item)) {
				result.remove(ix);
			} else {
				ix++;
			}
		}
	}
	
	private void StripNonVideoItems(MediaList result) {
		for (int ix = 0; ix < result.size();) {
			MediaObject item = result.get(ix);
			
			if (isNonVideoItem(item)) {
				result.remove(ix);
			} else {
				ix++;
			}
		}
	}
	
	/**
	 * Null counts as non-audio and any non-container as audio. For a container, search classes are
	 * checked first: an audio entry keeps it at once, otherwise any video or image entry strips
	 * it. Example: [imageItem, audioItem.musicTrack] is kept, because the image entry only sets a
	 * flag before the audio entry returns. Without a decision there, the title prefixes decide,
	 * and a container matching none of them is kept.
	 */
	private boolean isNonAudioItem(MediaObject mediaObject) {
		if (mediaObject == null)
			return true;
		
		String nodeTitle = mediaObject.getTitle();
	
		if (mediaObject instanceof ContainerMediaItem) {
			 // look for 'object.item.videoItem' or 'object.item.imageItem' in result.getSearchClasses.
			ContainerMediaItem mediaContainer = (ContainerMediaItem) mediaObject;
			Vector<String> searchClasses = mediaContainer.getDidlContainer().getSearchClasses();
			if (searchClasses != null) {
				boolean isNonAudio = false;
				
				for (String item : searchClasses) {
					if (item.startsWith("object.item.audioItem")) {
						return false;
					}
					
					if (item.startsWith("object.item.videoItem")) {
						isNonAudio = true;
					} else if (item.startsWith("object.item.imageItem")) {
						isNonAudio = true;
					}
				}
				
				if (isNonAudio) 
					return true;
			}
			
			if (isAudioNode(nodeTitle)) {
				return false;
			} else if (isVideoNode(nodeTitle)) {
				return true;
			}
			if (isPictureNode(nodeTitle)) {
				return true;
			}
		}
		
		
		return false;
	}
	
	/**
	 * Prefix tests here and below are case-sensitive.
	 */
	private boolean isVideoNode(String nodeTitle) {
		return nodeTitle.startsWith("Vid");
	}
	
	private boolean isAudioNode(String nodeTitle) {
		return nodeTitle.startsWith("Music")
			  || nodeTitle.startsWith("Musik")
			  || nodeTitle.startsWith("Musique");
	}
	
	/**
	 * The mirror of isNonAudioItem, except that both audio and video entries return at once, so
	 * whichever comes first in the list wins. Example: [videoItem, audioItem] is kept, while
	 * [audioItem, videoItem] is stripped. Image entries only set a flag, and the title prefixes
	 * decide when the search classes do not.
	 */
	private boolean isNonVideoItem(MediaObject mediaObject) {
	
		if (mediaObject == null)
			return true;
		
		String nodeTitle = mediaObject.getTitle();
		
		if (mediaObject instanceof ContainerMediaItem) {
			 // look for 'object.item.audioItem' or 'object.item.imageItem' in result.getSearchClasses.
			ContainerMediaItem mediaContainer = (ContainerMediaItem) mediaObject;
			Vector<String> searchClasses = mediaContainer.getDidlContainer().getSearchClasses();
			if (searchClasses != null) {
				boolean isNonVideo = false;
				
				for (String item : searchClasses) {
					if (item.startsWith("object.item.audioItem")) {
						return true;
					}
					
					if (item.startsWith("object.item.videoItem")) {
						return false;  
					} else if (item.startsWith("object.item.imageItem")) {
						isNonVideo = true;
					}
				}
				
				if (isNonVideo) 
					return true;
			}
			
			if (isVideoNode(nodeTitle)) {
				return false;
			} else if (isAudioNode(nodeTitle)) {
				return true;
			}
			if (isPictureNode(nodeTitle)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Title prefixes for picture folders in several languages; a match strips the container in
	 * both filters.
	 */
	private boolean isPictureNode(String nodeTitle) {
		return nodeTitle.startsWith("Picture")
				  || nodeTitle.startsWith("Photo")
				  || nodeTitle.startsWith("Foto")
				  || nodeTitle.startsWith("Bilder")
				  || nodeTitle.startsWith("Image");
	}
	
	/**
	 * The queued record is also the handle returned to callers; cancelMetadataRequest finds it by
	 * the queue's equals test, which here falls back to identity.
	 */
	private class MetadataRequest extends MetadataRequestHandle {
		public MediaObject mediaObject;
		public String metadataFilter;
		public OnMetadataUpdated callback;
		
		public MetadataRequest(MediaObject mediaObject, String metadataFilter, OnMetadataUpdated callback){
			super();
			this.mediaObject = mediaObject;
			this.metadataFilter = metadataFilter;
			this.callback = callback;
		}
	}
	
	public class MetadataRequestHandle {
	}
	
	/**
	 * Unbounded queue shared between the callers of queueMetadataRequest and the request thread.
	 */
	LinkedBlockingQueue<MetadataRequest> metadataRequestQueue = new LinkedBlockingQueue<MetadataRequest>();
	/**
	 * Started on the first queued request and cleared by stopMetadataRequestThread, so a later
	 * request starts a new thread.
	 */
	Thread metadataRequestThread;
	
	/**
	 * The interrupt ends the thread's blocking take; requests still queued stay in the queue.
	 */
	private void stopMetadataRequestThread() {
		if (metadataRequestThread != null) {
			metadataRequestThread.interrupt();
			metadataRequestThread = null;
		}
	}
	
	public MetadataRequestHandle queueMetadataRequest(MediaObject mediaObject, String metadataFilter){
		return queueMetadataRequest(mediaObject, metadataFilter, null);
	}
	
	/**
	 * The request is queued before the thread check, so a newly started thread finds it at once.
	 */
	public MetadataRequestHandle queueMetadataRequest(MediaObject mediaObject, String metadataFilter, OnMetadataUpdated callback)
	{
		MetadataRequest request = new MetadataRequest(mediaObject, metadataFilter, callback);
		metadataRequestQueue.add(request);
		
		if (metadataRequestThread == null) {
			metadataRequestThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runMetadataRequestThread();
				}
			});
			metadataRequestThread.setName("Content Directory metadata request thread");
			metadataRequestThread.setPriority(Thread.NORM_PRIORITY - 2);
			metadataRequestThread.start();
		}
		
		return request;
	}
	
	/**
	 * Each request is only dispatched: the loop does not wait for one Browse to finish before
	 * taking the next, and it blocks only while the queue is empty.
	 */
	private void runMetadataRequestThread() {
		try {
			for (;;) {
				final MetadataRequest request = metadataRequestQueue.take();
				
				beginUpdateMetadata(request.mediaObject, request.metadataFilter, new EndGetTrackMetadata() {
					@Override
					public void onError(Throwable t) {
						if (request.callback != null) {
							request.callback.onError(t);
						}
					}
					
					@Override
					public void onEndGetTrackMetadata() {
						if (request.callback != null) {
							request.callback.onMetadataReceived(request.mediaObject);
						}
					}
				});
			}
		} catch (InterruptedException ignore) {
			
		}
	}
	
	/**
	 * Only a request still in the queue can be withdrawn; one the thread has already taken runs to
	 * completion. Any exception from the removal is ignored.
	 */
	public void cancelMetadataRequest(MetadataRequestHandle handle) {
		try {
			metadataRequestQueue.remove(handle);
		} catch (Throwable ignore) {
		}
	}
	
	
    public interface OnMetadataUpdated {
		public void onMetadataReceived(MediaObject mediaObject);
		public void onError(Throwable t);
	}

    public interface EndMediaQuery {
    	public void endMediaQuery(Exception ex, MediaList result);
    }
    
    //for artwork...
	public String getAlbumArtworkURI(int mediaType, String albumID)
		throws Exception
	{
		// The browse callback sets the result and the done flag under this object's monitor and
		// wakes the waiter, which blocks the calling thread until it arrives.
		class Query implements EndMediaQuery {
			public MediaList result;
			public Exception exception;
			public boolean done;
			public void endMediaQuery(Exception ex, MediaList result) {
				this.exception = ex;
				this.result = result;
				synchronized(this) {
					done = true;
		    		notify();
		    	}
			}
		}
		
		final Query query = new Query();
		
		// A count of 1 makes lastIndex 1, so one parsed item completes the browse; an empty
		// container completes with an empty list and the method returns null.
		beginBrowse(mediaType, albumID, "upnp:albumArtURI", 0, 1, "", null, query);
		
    	synchronized (query) {
    		while (!query.done) {
    			query.wait();
    		}
    	}
    	
    	// A browse failure is rethrown to the caller.
    	if (query.exception != null) throw query.exception;
		
		MediaList result = query.result;
		if (result.size() == 0) 
			return null;
		
		MediaObject firstItem = result.get(0);
		// Only a first child that is a TrackMediaItem yields a URI; any other kind gives null.
		if (firstItem instanceof TrackMediaItem) {
			TrackMediaItem trackItem = (TrackMediaItem) firstItem;
			return trackItem.getAlbumIconURI();
		}
		
		return null;
	}
	
	/**
	 * Only media type 0 consults the device checks: it gets "2", "1" or "0", in that order of
	 * checks. Every other media type uses the root "0".
	 */
	public String getRootQuery(int mediaType) {
		String rootQuery = ROOT_DEVICE_NODE;

		final UpnpDevice device = service.getDevice();
		
		if (mediaType == 0) {
			if (Utility.IsGalaxyTabServer(device)) {
				rootQuery = UpnpContentDirectory.DEFAULT_GALAXY_SERVER_NODE;
			} else if (Utility.isWDTvLive(device)) {
				rootQuery = UpnpContentDirectory.AUDIO_DEVICE_NODE;
			} else if (Utility.IsMediaPlayerDevice(device)) {
				rootQuery = UpnpContentDirectory.AUDIO_DEVICE_NODE;
			} 
		}
		
		return rootQuery;
	}
	
	public void resetConnection() {
	}
	
	/**
	 * The flag is set first so that in-flight completions see the directory as closed, since
	 * workerThread is null afterwards.
	 */
	public void close() {
		isClosed = true;
		stopMetadataRequestThread();
		
		if (workerThread != null) {
			workerThread.close();
			workerThread = null;
		}
	}
	
	// Browse all descendants of nodeID and report the items whose class matches objectClass.
	@Override
	public void beginBrowseRecursive(final int mediaType, String nodeID, String metadataFilter, 
			final String objectClass, RecursiveBrowseListener callback)
	{
		// Exceptions that escape the task's start are sent to the listener's onError.
		try {
			RecursiveBrowseTask task = new RecursiveBrowseTask();
			task.execute(service, mediaType, nodeID, objectClass, metadataFilter, callback);
		} catch (Exception ex) {
			callback.onError(ex);
		}
	}
	
	/**
	 * One instance walks the whole tree: it browses a container in chunks, sends the matching
	 * items of each chunk to onItemsReceived, and pushes child container IDs onto a stack. After a
	 * container's last chunk it pops the next one, so the most recently found container is browsed
	 * first. onQueryComplete fires when the stack is empty, and a false return from
	 * onItemsReceived cancels the walk.
	 */
	private class RecursiveBrowseTask implements UpnpService.EndInvokeAction
	{
		UpnpService service;
		boolean cancelled;
		int mediaType;
		String nodeID;
		String metadataFilter;
		int startingIndex;
		int requestedCount;
		String sortCriteria;
		RecursiveBrowseListener callback;
		int lastIndex;
		int currentIndex;
		String objectClass;
		
		Stack<String> containerList = new Stack<String>();

		public void execute(UpnpService service, int mediaType, String objectID, final String objectClass, String metadataFilter, RecursiveBrowseListener callback)
		{
			this.service = service;
			this.mediaType = mediaType;
			this.nodeID = objectID;
			this.metadataFilter = metadataFilter;
			this.objectClass = objectClass;
			this.startingIndex = 0; 
			this.requestedCount = 0;
			this.sortCriteria = "";
			this.callback = callback;
			
			this.lastIndex = startingIndex + requestedCount;
			this.currentIndex = startingIndex;
			
			try {
				UpnpService.EndInvokeAction endAction = this;
				// The first request always asks for a full chunk, because the total is unknown
				// until this response arrives.
				service.beginInvokeAction("Browse", new Object[]{ objectID, "BrowseDirectChildren", metadataFilter, currentIndex, BROWSE_CHUNK_SIZE, "" }, endAction);
			} catch (UpnpException ex1) {
				callback.onError(ex1);
			}
		}
		
		/**
		 * Resets the index fields, since the same instance is reused for each container.
		 */
		private void onStartNextContainer()
		{
			if (containerList.size() == 0) {
				callback.onQueryComplete();
				return;
			} 
			
			String containerID = containerList.pop();
			this.nodeID = containerID;
			this.startingIndex = 0; 
			this.requestedCount = 0;
			this.currentIndex = 0;
			this.lastIndex = 0;
			
			try {
				UpnpService.EndInvokeAction endAction = this;
				service.beginInvokeAction("Browse", new Object[]{ nodeID, "BrowseDirectChildren", metadataFilter, currentIndex, BROWSE_CHUNK_SIZE, sortCriteria }, endAction);
			} catch (UpnpException ex1) {
				callback.onError(ex1);
			}
		}
		
		@Override
		public void OnEndInvokeAction(Exception ex, final Object[] result) {
			if (ex == null) {
				final String outDidl = (String)result[0];
				final int startOfThisBatch = currentIndex;
				final int outNumberReturned = (Integer)result[1];
				final int outTotalMatches = (Integer)result[2];
				final int outUpdateID = (Integer)result[3];
							
				// Example: a container with 650 children is fetched at 0 for 300, at 300 for 300
				// and at 600 for 50.
				if (requestedCount == 0) {
					requestedCount = outTotalMatches;
					lastIndex = startingIndex + requestedCount;
				}
						
				currentIndex += outNumberReturned;
						
				//start the next call to beginInvokeAction here, so it will run in parallel with the CPU intensive XML parsing.
												
				if (currentIndex != lastIndex) {
					try {
						// After cancellation no further chunk is requested; a chunk already
						// received is parsed, but its completion is ignored.
						if (cancelled) return;
						
						int thisChunkSize = lastIndex - currentIndex;
						if (thisChunkSize > BROWSE_CHUNK_SIZE) 
							thisChunkSize = BROWSE_CHUNK_SIZE;
						service.beginInvokeAction("Browse", new Object[]{ nodeID, "BrowseDirectChildren", metadataFilter, currentIndex, thisChunkSize, sortCriteria }, this);
					} catch (UpnpException ex1) {
						callback.onError(ex1);
						return;
					}
				}
						
				if (!isClosed) {
					workerThread.Execute(new AsyncOperation() {
						MediaList parsedList;
						Vector<String> containerIDs;
						int endOfThisBatch;
								
						@Override
						public void run() throws Exception {
							// The local list shadows the field, which is assigned so that
							// onComplete can read it.
							MediaList parsedList = new MediaList(UpnpContentDirectory.this, 0, "temp");
							this.parsedList = parsedList;
							Log.debug("Browse XML Received. Bytes: %d", outDidl.length());
							parsedList.parseBrowseResult(UpnpContentDirectory.this, outDidl, 0, outNumberReturned, outNumberReturned);
							endOfThisBatch = startOfThisBatch + parsedList.size();
							Log.debug("Browse XML Parsed.");
							
							//1. strip out the items that do not match 'objectClass' filter.
							//2. push container IDs on 'containerList' stack.
							containerIDs = new Vector<String>();
							// Compacts in place: i reads every entry and ix writes only matches.
							// Example: [container A, track, image, track] with
							// "object.item.audioItem" gives containerIDs [A] and a list of the two
							// tracks.
							for (int i = 0, ix = 0; i < parsedList.size(); i++) {
								MediaObject o = parsedList.get(i);
								String mediaClass = o.getMediaClass();
								if (mediaClass.startsWith("object.container")) {
									containerIDs.add(o.getID());
								} else if (mediaClass.startsWith(objectClass)) {   //e.g. "object.item.audioItem"
									parsedList.set(ix, o);
									ix++;
								}
							}
							// endOfThisBatch was taken before filtering, so it still counts every
							// entry the server returned.
							parsedList.setSize(ix);  //remove trailing items
						}
								
						@Override
						public void onComplete(Exception ex) {
							if (!isClosed && !cancelled) {
								if (ex != null) {
									callback.onError(ex);
									return;
								} 
										
								// A chunk's containers go onto the stack before the next container
								// is popped, so they are not lost when this is the last chunk.
								containerList.addAll(containerIDs);
								
								// An empty match list skips the listener; a false return marks the
								// task cancelled and reports a "Cancelled" error.
								if (parsedList.size() == 0 || callback.onItemsReceived(parsedList))   //emit any matching items.
								{
								
									// Example: an empty container gets TotalMatches 0, so
									// lastIndex is 0, no further request is sent and the end of
									// this chunk, 0, moves on to the next container.
									if (endOfThisBatch == lastIndex) {
										    onStartNextContainer();
									}
								} else {
									cancelled = true;
									callback.onError(new Exception("Cancelled"));
								}
							}
						}
					});
				} 
			} else {
				// Transport errors go to the Notifications listener at level 0, not to the
				// recursive-browse listener.
				fireError(0, DEFAULT_DEVICE_NODE, ex);   //todo: provide a better error message
			}
		}
		
	};

}
