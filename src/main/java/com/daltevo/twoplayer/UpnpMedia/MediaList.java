/*
 * Holds the children of a media container, either as a flat vector filled from DIDL browse results
 * or, after usePageMode, as a virtual list of fixed-size pages loaded on demand through a content
 * directory. In flat mode, parseBrowseResult feeds loadDidl, which turns each DIDL entry into a
 * media object and fires the data-set listener; sortItems then builds collation keys and orders
 * them with an introsort. In page mode, get and set route an index to its Page, whose first access
 * fills placeholders and queues a request. Requests run one at a time: activePage marks the one in
 * flight, and its completion callback starts the next. Most mutating methods throw once the list
 * is in page mode.
 */
package com.daltevo.twoplayer.UpnpMedia;

import android.content.Context;
import android.os.Bundle;

import com.daltevo.twoplayer.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlContainer;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.CollationKey;
import java.text.Collator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

public class MediaList {
	/**
	 * Number of entries per page in page mode; get and set find a page by dividing the index by
	 * it, so index 650 falls in page 2, which covers 600 to 899.
	 */
	static final int PAGE_SIZE = 300;
	public static final int MIN_VIRTUAL_LIST_SIZE = 2500;
	public static final int VIRTUAL_REQUEST_QUEUE_SIZE = 2;
	/**
	 * Ranges of this many entries or fewer are not partitioned by introsort_loop and are left to
	 * the final insertion sort.
	 */
	private static final int size_threshold = 16;
	/**
	 * Queued page loads, newest first; addPageRequest drops the last queued request before adding,
	 * so at most one waits here besides the active one.
	 */
	LinkedList<PageRequest> pageRequestList;
	/**
	 * Page whose request is in flight, or null; startPageRequest starts nothing while it is set,
	 * and the completion callback clears it.
	 */
	Page activePage;
	private boolean isReady;
	
	public interface IsReadyChangedListener {
		void onIsReadyChanged(MediaList ml, boolean newValue);
	}
	
	IsReadyChangedListener isReadyChangedListener;
	
	
	public interface DataSetChangedListener {
		void onDataSetChanged();
	}
	
	DataSetChangedListener dataSetChangedListener;
	IContentDirectory provider;
	
	MediaObject parent;
	/** Media class to be assigned to this list. */
	private String mediaClass;
	String title;
	String query;
	/**
	 * Flat storage; set to null when usePageMode hands it to the pages, and may hold null slots
	 * between loadDidl and compactItems.
	 */
	private Vector<MediaObject> items;
	/**
	 * Set by usePageMode; from then on get, set, size and the update methods go through pages, and
	 * clear is the only way back to flat mode.
	 */
	boolean isLargeMode;
	private Vector<Page> pages;
	/**
	 * Total entry count in page mode, reported by size(); the pages together cover exactly this
	 * many.
	 */
	int largeModeSize;
	/**
	 * Fetches page contents; a page starts no fetch while this is null, which close and
	 * detachObservers cause.
	 */
	public VirtualListProvider virtualListProvider;
	/** Device and item currently playing, used to mark the playing track. */
	String currentlyPlayingDevice = "";
	String currentlyPlayingItem = "";
	/** Metadata filter used for virtual list construction only. */
	String myMetadataFilter;
	
	/**
	 * Leaves provider and mediaClass null, and mediaType at 0, so loadDidl keeps audio items only.
	 */
	public MediaList(Context context, String query) {
			this.query = query;
			pageRequestList = new LinkedList<PageRequest>();
			items = new Vector<MediaObject>();
	}

	
	public MediaList(Context context, int mediaType, String query) {
		this.query = query;
		this.mediaType = mediaType;
		pageRequestList = new LinkedList<PageRequest>();
		items = new Vector<MediaObject>();
	}
	
	/**
	 * Starts with a plain container class; setParent or setMediaClass later replaces it.
	 */
	public MediaList(IContentDirectory provider, int mediaType, String query) {
		this.provider = provider;
		this.mediaType = mediaType;
		mediaClass = "object.container";
		this.query = query;
		pageRequestList = new LinkedList<PageRequest>();
		items = new Vector<MediaObject>();
	}
	
	/**
	 * In page mode a new provider is built so later page loads browse through the new content
	 * directory; pages already loaded keep their data.
	 */
	public void setContentDirectory(IContentDirectory provider) {
			this.provider = provider;
			if (isLargeMode)
				virtualListProvider = getListProvider();
	}

	/**
	 * Cancels queued page requests and forgets the active one; a request already in flight still
	 * reports through its callback.
	 */
	public void close() {
		if (pageRequestList != null) {
			invalidatePageRequestList();
		}
		virtualListProvider = null; 
	}
	
	/** Set the parent object for this list that lists our children. */
	public void setParent(MediaObject parent) {
		// A null parent keeps the previous class; otherwise the list takes the parent's class.
		this.parent = parent;
		if (parent != null)
			this.mediaClass = parent.getMediaClass();
	}
	
	public MediaObject getParent() {
		return parent;
	}
	
	/**
	 * An explicit title wins, then the parent's title, else null.
	 */
	public String getTitle() {
		return title != null ? title 
				: getParent() != null ? getParent().getTitle() : null;
	}
	
	public void setTitle(String value) {
		title = value;
	}
	

	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setIsReady(boolean newValue) {
		// The listener fires only on a real change, so repeated calls with the same value are
		// silent.
		if (isReady != newValue) {
			isReady = newValue;
			FireIsReadyChangedListener(newValue);
		}
	}
	
	public boolean getIsReady() {
		return isReady;
	}
	
	public void setIsReadyChangedListener(IsReadyChangedListener l) {
		isReadyChangedListener = l;
	}
	
	private void FireIsReadyChangedListener(boolean newValue) {
		if (isReadyChangedListener != null)
			isReadyChangedListener.onIsReadyChanged(this, newValue);
	}
	
	/**
	 * Pages detach only the items their soft references still hold; nothing is loaded just to
	 * detach it.
	 */
	public void detachObservers() {
		isReadyChangedListener = null;
		dataSetChangedListener = null;
		if (items != null) {
			for (MediaObject mo : items) {
				if (mo != null)
					mo.detachObservers();
			}
		}
		if (pages != null) {
			for (Page p : pages) {
				p.detachObservers();
			}
		}
		if (pageRequestList != null) {
			invalidatePageRequestList();
		}
		virtualListProvider = null;
	}
	
	public String getMediaClass() {
		return mediaClass;
	}
	
	public void setMediaClass(String mediaClass) {
		this.mediaClass = mediaClass;
	}

	/** Cancels all pending page requests. */
	private void invalidatePageRequestList() {
		// Each removed request invalidates its page, dropping its placeholder vector so the next
		// get starts a new load. Clearing activePage lets the next request start even if the one
		// in flight has not yet returned.
		if (pageRequestList != null) {
			while (pageRequestList.size() != 0) {
				PageRequest pr = pageRequestList.removeFirst();
				pr.page.invalidate();
			}
			activePage = null;
		}
	}

	/**
	 * A request for the page already in flight is ignored. Otherwise the queued entry is dropped
	 * and its page invalidated, so only the newest request waits. For example, scrolling past
	 * pages 3, 4 and 5 while 2 loads leaves just 5 queued, and 3 and 4 reload on their next
	 * access.
	 */
	private void addPageRequest(Page p, Vector<MediaObject> v) {
		PageRequest pr = new PageRequest(p, v);
		if (p != activePage) {
			for (PageRequest queued : pageRequestList) {
				if (queued.page == p) {
					// Breaking right after the remove keeps the for-each iterator from advancing
					// over the modified list, which would throw ConcurrentModificationException.
					pageRequestList.remove(queued);
					break;
				}
			}
			if (pageRequestList.size() >= 1) {
				PageRequest pr2 = pageRequestList.removeLast();
				pr2.page.invalidate();
			}
			pageRequestList.addFirst(pr);
			startPageRequest();
		}
	}
	
	/**
	 * Runs one request at a time; the callback clears activePage and calls this again to start
	 * whatever was queued meanwhile.
	 */
	private void startPageRequest() {
		if (activePage != null)
			return;
		if (pageRequestList.size() == 0)
			return;
		PageRequest pr = pageRequestList.removeFirst();
		activePage = pr.page;
		pr.page.startRequest(pr.vector, new Runnable() {
			@Override
			public void run() {
				activePage = null;
				startPageRequest();
			}
		});
	}
	
	
	/**
	 * Filters DIDL items in loadDidl and is saved with the instance state.
	 */
	int mediaType;

	/**
	 * Each call returns a new provider that browses the query at the page's offset and size with
	 * the stored metadata filter, sorted by ascending title. It passes either the error or the
	 * resulting list to the callback, and a UpnpException thrown while starting the browse goes to
	 * onError as well. The return value is always null because results arrive through the
	 * callback.
	 */
	private VirtualListProvider getListProvider() {
		return	new VirtualListProvider() {
				
				@Override
				public MediaList getObjects(String query, final int offset, int size, final EndGetVirtualObjects callback) {
					try {
						provider.beginBrowse(
							2, query, myMetadataFilter, offset, size,
							"+dc:title",
							null,
							new UpnpContentDirectory.EndMediaQuery() {
								@Override
								public void endMediaQuery(Exception ex,	MediaList list) {
									if (ex != null)
										callback.onError(ex);
									else
										callback.onGetVirtualObjects(list);
								}
							}
						);
					} catch (UpnpException ue) {
						callback.onError(ue);
					}
					return null;
				}
				
				@Override
				public void onClose() {
					// nothing to do
				}
			};
	}
	
	/**
	 * Switches to page mode for size entries. For example, size 650 gives three pages at offsets
	 * 0, 300 and 600. Entries already loaded seed each page they fully cover, and the flat vector
	 * is then released.
	 */
	public void usePageMode(int size, String metadataFilter) {
		isLargeMode = true;
		virtualListProvider  = getListProvider();
		// The provider reads myMetadataFilter at each request, so storing it after building the
		// provider still takes effect.
		myMetadataFilter = metadataFilter;
		Vector<MediaObject> initialList = items;
		largeModeSize = size;
		isLargeMode = true;
		// build virtual structure
		int num_pages = (size + PAGE_SIZE - 1) / PAGE_SIZE;
		pages = new Vector<Page>(num_pages);
		for (int i = 0; i < num_pages; i++) {
			int offset = i * PAGE_SIZE;
			int thisPageSize = PAGE_SIZE;
			// Only the last page can be short: with size 650 its offset 600 plus 300 exceeds 650,
			// so it gets 50.
			if (offset + thisPageSize > size)
				thisPageSize = size - offset;
			Page page = new Page(offset, thisPageSize);
			pages.add(page);
		}
		if (initialList != null) {
			for (Page p : pages) {
				p.setInitialList(initialList);
			}
			// With the flat vector released, getItems would throw anyway; clear rebuilds the
			// vector when leaving page mode.
			items = null;
		}
	}
	
	/**
	 * Guards flat-only operations by throwing in page mode, which is why sorting and the update
	 * methods check the mode before calling it.
	 */
	private Vector<MediaObject> getItems() {
		if (isLargeMode)
			throw new RuntimeException("MediaList is virtual!");
		return items;
	}
	
	protected void setItems(Vector<MediaObject> v) {
		items = v;
	}
	
	private void notInLargeMode() {
		if (isLargeMode)
			throw new RuntimeException("Not allowed in large mode.");
	}
	
	public void add(MediaObject mediaItem) {
		notInLargeMode();
		getItems().add(mediaItem);
		FireDataSetChanged();
	}
	
	/** Register a listener that is fired whenever the data set changes.
	 */
	public void setOnDataSetChanged(DataSetChangedListener l) {
		dataSetChangedListener = l; 
	}
	
	public void FireDataSetChanged() {
		if (dataSetChangedListener != null)
			dataSetChangedListener.onDataSetChanged();
	}
	
	/**
	 * Entries are written from slot 0, overwriting existing slots rather than appending; the list
	 * grows only if needed.
	 */
	public void parseBrowseResult(IContentDirectory provider, InputStream is) throws SAXException {
		if (items == null) {
			setItems(new Vector<MediaObject>());
		}
		Didl didl = Didl.parse(is);
		loadDidl(provider, 0, didl);
	}
	
	/**
	 * Presizes the list to totalMatches so each browse batch lands at its startingIndex. For
	 * example, totalMatches 500 with startingIndex 200 and 100 results fills slots 200 to 299, and
	 * loadDidl then trims the still-null slots 300 to 499, leaving size 300.
	 */
	public void parseBrowseResult(IContentDirectory provider, String browseXML, int startingIndex, int numberReturned, int totalMatches) throws SAXException {
			if (items == null && totalMatches != 0) {
				setItems(new Vector<MediaObject>(totalMatches));
			}
			items.setSize(totalMatches);
			
			// parse the results
			Didl didl = Didl.parse(browseXML);
			if (didl == null) {
				throw new SAXException("Document element not found.");
			}
			
			loadDidl(provider, startingIndex, didl);
		
	}


	/**
	 * Every DIDL entry takes one slot starting at startingIndex. Audio is stored only when
	 * mediaType is 0 or 2, and video only when it is 1 or 2; skipped or unknown entries leave null
	 * slots for compactItems. The list ends at the last slot written or at a later loaded entry.
	 */
	private void loadDidl(IContentDirectory provider, int startingIndex,
			Didl didl) {
		// Resets the class after every load, so isTransportStatusList and the storage-folder
		// ordering in CreateCollationKey see a plain container.
		setMediaClass("object.container");
		int n = didl.getItems().size();
		int ix = startingIndex;
		// Grows the vector so every entry has a slot; nothing shrinks here, so later slots from an
		// earlier load survive.
		if (n + ix > items.size())
			items.setSize(n + ix);
		for (int i = 0; i < n; i++) {
			DidlObject o = (DidlObject) didl.getItems().get(i);
			if (o instanceof DidlContainer) {
				if (o.getDidlClass().startsWith("object.container.album.musicAlbum"))
					items.set(ix++, 
						new AlbumMediaItem(provider, (DidlContainer)o));
				else
					items.set(ix++, new ContainerMediaItem(provider, (DidlContainer)o));
			} else if (o instanceof DidlItem) {
				DidlItem item = (DidlItem) o;
				if (item.getDidlClass().startsWith("object.item.audio")) {
					// The index advances even when the item is not stored, so positions stay
					// aligned with the browse offsets.
					if (mediaType == 0 || mediaType == 2)
						items.set(ix, new TrackMediaItem(provider, (DidlItem) o));

					ix++;
				} else if (item.getDidlClass().startsWith("object.item.video")) {
					if (mediaType == 1 || mediaType == 2)
						items.set(ix, new TrackMediaItem(provider, (DidlItem) o));
					ix++;
				} else {
					items.set(ix++, null);
				}
			} else
				items.set(ix++, null);
		}
		// For example, 500 presized slots filled up to 300 shrink to 300, while a non-null slot at
		// 450 from an earlier load keeps the size at 451.
		int end = items.size();
		while (end > ix && items.get(end - 1) == null)
			end--;
		items.setSize(end);
		FireDataSetChanged();
	}

	/** Copies the items of the given list into this list, starting at offset.
	 */
	public void CopyFrom(int offset, MediaList ml) {
		notInLargeMode();
		CopyFrom(offset, ml, true);
	}
	
	/** Copies the items of the given list into this list, starting at offset.
	 * @param fireOnDataSetChanged indicate false if calling this multiple times so we don't fire it too many times.
	 */
	public void CopyFrom(int offset, MediaList ml, boolean fireOnDataSetChanged) {
		notInLargeMode();
		// The source must also be flat, since its getItems throws in page mode. This local shadows
		// the field, so items below means the source.
		List<MediaObject> items = ml.getItems();
		// Sets the size to exactly offset plus the source length, cutting anything beyond; a list
		// of 10 with offset 2 and 3 source items ends at size 5.
		getItems().setSize(items.size() + offset);
		for (int i = 0, n = items.size(); i < n; i++) {
			MediaObject mi = items.get(i);
			getItems().set(offset + i, mi);
		}
		// Marking the playing track before firing lets listeners see the copied tracks with the
		// current playing state.
		if (fireOnDataSetChanged) {
			this.updateCurrentlyPlayingItem();
			this.FireDataSetChanged();
		}
	}
	
	/** Copies the given items into this list, starting at offset.
	 */
	public void CopyFrom(int offset, List<MediaObject> items) {
		notInLargeMode();
		CopyFrom(offset, items, true);
	}
	
	/** Copies the given items into this list, starting at offset.
	 * @param fireOnDataSetChanged indicate false if calling this multiple times so we don't fire it too many times.
	 */
	public void CopyFrom(int offset, List<MediaObject> items, boolean fireOnDataSetChanged) {
		notInLargeMode();
		// immediately expand
		getItems().setSize(items.size() + offset);
		for (int i = 0, n = items.size(); i < n; i++) {
			MediaObject mi = items.get(i);
			getItems().set(offset + i, mi);
		}
		if (fireOnDataSetChanged) {
			this.updateCurrentlyPlayingItem();
			this.FireDataSetChanged();
		}
	}

	/**
	 * Only the class, query, media type and parent go into the bundle, not the items, so a
	 * restored list starts empty and must be browsed again.
	 */
	public void saveInstanceState(Bundle savedState) {
		savedState.putString("mediaClass", this.getMediaClass());
		savedState.putString("query",  getQuery());
		savedState.putInt("mediaType", mediaType);
		if (getParent() != null) {
			Bundle parentBundle = new Bundle();
			getParent().saveInstanceState(parentBundle);
			savedState.putBundle("parent", parentBundle);
		}
	}

	/**
	 * The saved class replaces the constructor's default, and setParent then overwrites it with
	 * the parent's class whenever a parent was saved.
	 */
	public static MediaList createFromSavedInstanceState(
			IContentDirectory provider, Bundle savedState) throws Exception {
		String query = savedState.getString("query");
		int mediaType = savedState.getInt("mediaType");
		MediaList result = new MediaList(provider, mediaType, query);
		result.setMediaClass(savedState.getString("mediaClass"));
		Bundle parentBundle = savedState.getBundle("parent");
		if (parentBundle != null) {
			result.setParent(MediaObject.createFromSavedInstanceState(
						provider, parentBundle));
		}
		return result;
	}
	
	/**
	 * Skipping an unchanged pair avoids a pass over every item.
	 */
	public void setCurrentlyPlayingItem(String device, String item) {
		if (currentlyPlayingItem.equals(item) && currentlyPlayingDevice.equals(device))
			return; // not changed
		currentlyPlayingDevice = device;
		currentlyPlayingItem = item;
		updateCurrentlyPlayingItem();
	}
	
	/**
	 * @return true if any item's playing state changed.
	 */
	public boolean updateCurrentlyPlayingItem() {
		boolean changed = false;
		if (isLargeMode) {
			for (Page page : pages) {
				changed |= page.updateCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem);
			}
		} else {
			for (MediaObject mi : getItems()) {
				if (mi instanceof TrackMediaItem) {
					TrackMediaItem ti = (TrackMediaItem) mi;
					if (ti.updateCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem))
						changed = true;
				}
			}
		}
		return changed;
	}

	/** Ensures the list can hold at least n items without growing.
	 */
	public void setCapacity(int n) {
		notInLargeMode();
		if (getItems().capacity() < n)
			getItems().ensureCapacity(n);
	}

	/**
	 * Order matters: track numbers are fixed first because the keys embed them, duplicates are
	 * removed by key, and then the list is sorted by key.
	 */
	public void sortTrackItems(Context context) {
		if (isLargeMode)
			return;
		String[] prefixesToIgnore = context.getResources().getStringArray(R.array.sort_prefixes);
		Collator c = Collator.getInstance();
		fixUpPodcastTrackNumbers();
		for (int i = 0; i < getItems().size(); i++) {
			CreateTrackCollationKey(c, getItems().get(i), prefixesToIgnore);
		}
		removeDuplicateTrackItems();
		introSort();	
	}

	/**
	 * If every track reads track number 1, all are set to 0 so the key prefixes match and titles
	 * decide the order; any track with another number leaves every track unchanged.
	 */
	private void fixUpPodcastTrackNumbers() {
		if (isLargeMode)
			return;
		for (int i =0; i < getItems().size(); i++) {
			MediaObject oi = getItems().get(i);
			if (oi instanceof TrackMediaItem) {
				TrackMediaItem ti = (TrackMediaItem) oi;
				if (ti.getOriginalTrackNumber() != 1)
					return; // track numbers in good shape
			}
		}
		// they're all 1, probably a bunch a podcast songs
		for (int i =0; i < getItems().size(); i++) {
			MediaObject oi = getItems().get(i);
			if (oi instanceof TrackMediaItem) {
				TrackMediaItem ti = (TrackMediaItem)oi;
				ti.setOriginalTrackNumber(0); // set all of them to zero so they sort by title
			}
		}
	}

	/**
	 * Entries with equal keys count as duplicates, and the first is kept; since track keys combine
	 * the padded number and title, two tracks with the same number and title collapse to one. Not
	 * advancing i after a removal keeps the next entry from being skipped.
	 */
	private void removeDuplicateTrackItems() {
		if (isLargeMode)
			return;
		HashSet<CollationKey> existingItems = new HashSet<CollationKey>();
		int i = 0;
		while (i < getItems().size()) {
			if (!existingItems.add(getItems().get(i).getCollationKey()))
				getItems().remove(i);
			else
				i++;
		}
	}

	public boolean isTransportStatusList() {
		return getMediaClass().startsWith("object.container.avTransportStatus");
	}
	
	/**
	 * Decided by the parent's class, not this list's own class, which loadDidl resets.
	 */
	public boolean isAlbum() {
		return parent == null ? false
			: parent.getMediaClass().startsWith("object.container.album.musicAlbum");
	}

	

	/** Sort this list of MediaItem's.  This is a special case if the list is an album of
	 * tracks, in which case the tracks should be sorted by their original track numbers.
	 * This is another special case for "track folders" such as might be on a memory stick or hard disk.
	 * Otherwise, we pre-process everything to build collation keys and sort by that.
	 * @param context 
	 */
	public void sortItems(Context context) {
		if (isLargeMode)
			return;
		if (isAlbum())
			sortTrackItems(context);
		else {
			// The casts below hold because isFolderContainingAlbum returns true only when every
			// entry is a track.
			if (isFolderContainingAlbum()) {
				for (int i = 0; i < size(); i++) {
					MediaObject oItem = get(i);
					TrackMediaItem item = (TrackMediaItem)oItem;
					item.setIsTrackInFolder(true);
				}
				sortTrackItems(context);
			} else
				sortContainerItems(context);
		}
	}
	
	/**
	 * True only for 2 to 24 entries that are all tracks, each with a nonzero track number and all
	 * naming the same album; two null albums count as the same.
	 */
	public boolean isFolderContainingAlbum() {
		if (isLargeMode)
			return false;
		String first = null;
		if (size() <= 1 || size() >= 25)
			return false;
		for (int i = 0; i < size(); i++) {
			MediaObject oItem = get(i);
			if (!(oItem instanceof TrackMediaItem)) {
				return false;
			}
			TrackMediaItem item = (TrackMediaItem)oItem;
			if (item.getOriginalTrackNumber() == 0) 
				return false;
			if (i == 0)
				first = item.getAlbum();
			else if (first == null ? item.getAlbum() != null : !first.equals(item.getAlbum())) {
				return false;
			}
		}
		return true;
	}



	/**
	 * These keys carry no track number, so entries sort by title with leading punctuation and one
	 * ignored prefix stripped; unlike sortTrackItems, duplicates are kept.
	 */
	private void sortContainerItems(Context context) {
		String[] prefixesToIgnore = context.getResources().getStringArray(R.array.sort_prefixes);
		Locale l = Locale.getDefault();
		Collator c = Collator.getInstance();
		for (int i = 0; i < getItems().size(); i++) {
			CreateCollationKey(l, c, getItems().get(i), prefixesToIgnore);
		}
		introSort();	
	}
	
	/**
	 * Builds a key from the track number padded to eight digits, followed by the title from its
	 * first letter or digit, with one listed prefix and the punctuation after it skipped. If "The"
	 * is listed, track 7 titled "The Road" gives "00000007Road", so it sorts before track 12.
	 * Non-tracks use number 0.
	 */
	private void CreateTrackCollationKey(Collator c, MediaObject mi, String[] prefixesToIgnore) {
		int ETN = 0;
		if (mi instanceof TrackMediaItem)
			ETN = ((TrackMediaItem)mi).getOriginalTrackNumber();
		String title = mi.getTitle();
		// get past leading punctuation
		int ix;
		for (ix = 0; ix < title.length(); ix++) {
			char ch = title.charAt(ix);
			if (Character.isLetterOrDigit(ch))
				break;
		}
		for (int i = 0; i < prefixesToIgnore.length; i++) {
			if (prefixMatches(prefixesToIgnore[i], title, ix)) {
				// Skips the prefix plus the space that prefixMatches found after it; only the
				// first matching prefix in the array is removed.
				ix += prefixesToIgnore[i].length() + 1;
				// get past trailing punctuation
				for (; ix < title.length(); ix++) {
					char ch = title.charAt(ix);
					if (Character.isLetterOrDigit(ch))
						break;
				}
				break;
			}					
		} 
		String zeros = "00000000"; // up to 8 digits
		String ETN_Str = Integer.toString(ETN);
		int padding = zeros.length() - ETN_Str.length();
		// Numbers longer than eight digits are used as they are, without padding.
		if (padding < 0)
			padding = 0;
		ETN_Str = zeros.substring(0, padding) + ETN_Str;
		CollationKey ck = c.getCollationKey(ETN_Str + title.substring(ix));
		mi.setCollationKey(ck);
	}
	
	/**
	 * Trims the title the same way as the track key, and also sets the quick-scroll letter to the
	 * first kept character upper-cased in the default locale, or empty when the title has no
	 * letter or digit.
	 */
	private void CreateCollationKey(Locale l, Collator c, MediaObject mi, String[] prefixesToIgnore) {
		String title = mi.getTitle();
		// get past leading punctuation
		int ix;
		for (ix = 0; ix < title.length(); ix++) {
			char ch = title.charAt(ix);
			if (Character.isLetterOrDigit(ch))
				break;
		}
		for (int i = 0; i < prefixesToIgnore.length; i++) {
			if (prefixMatches(prefixesToIgnore[i], title, ix)) {
				ix += prefixesToIgnore[i].length() + 1;
				// get past trailing punctuation
				for (; ix < title.length(); ix++) {
					char ch = title.charAt(ix);
					if (Character.isLetterOrDigit(ch))
						break;
				}
				break;
			}					
		}
		String firstLetter = ix < title.length() ? title.substring(ix, ix + 1).toUpperCase(l) : "";
		String sortKey =  title.substring(ix);
		// For example, in a storage folder a container "Rock" gets key "aRock" and scroll letter
		// "[R]", while a track "Rain" gets "bRain" and "R", so every container precedes every
		// other item.
		if (mediaClass != null && mediaClass.startsWith("object.container.storageFolder")) {
			// if this is a mixed list with both tracks and containers, we want to keep them separate
			// so put containers in front
			if (mi.getMediaClass() != null && mi.getMediaClass().startsWith("object.container")) {
				firstLetter = "[" + firstLetter + "]";
				sortKey = "a" +  sortKey;
			} else {
				sortKey = "b" + sortKey;
			}
		}
		mi.setQuickScrollCharacter(firstLetter);
		CollationKey ck = c.getCollationKey(sortKey);
		mi.setCollationKey(ck);
	}

	/**
	 * Needs a space right after the prefix and at least one character after that space, and
	 * compares case-sensitively from ix; prefix "The" at ix 0 matches "The long road" but not "the
	 * long road" or "The ".
	 */
	private boolean prefixMatches(String pre, String title, int ix) {
		// if pre = "the", and title = "The long road", then 
		//    we want to return true
		// if title is "There will be rain", we want to return false
		if (pre.length() + ix + 1< title.length() &&
				title.charAt(pre.length() + ix) == ' ') {
			for (int i = 0; i < pre.length(); i++) {
				if (pre.charAt(i) != title.charAt(ix + i))
					return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The depth limit is twice the floor of log2 of the size; 1000 items allow depth 18 before
	 * heapsort takes over. Runs of 16 or fewer that introsort_loop leaves are finished by one
	 * insertion sort over the whole list.
	 */
	private void introSort() {
		introsort_loop(0, getItems().size(), floor_lg(getItems().size()) * 2);
		insertionsort(0, getItems().size()); 	          
	}
	
	/**
	 * Recurses on the right part and loops on the left, so each level adds one stack frame; once
	 * depth_limit reaches zero the remaining range is heapsorted instead of partitioned further.
	 */
	private void introsort_loop(int lo, int hi, int depth_limit) {
		while (hi-lo > size_threshold) {
			if (depth_limit==0) {
				heapsort(lo, hi);
				return;
			}
			depth_limit--;
			// The pivot is the median of the first, just-past-middle and last entries; for lo 0
			// and hi 100 it samples 0, 51 and 99.
			int p=partition(lo, hi, medianof3(lo, lo+((hi-lo)/2)+1, hi-1));
			introsort_loop(p, hi, depth_limit);
			hi=p;
		}
	}

	/**
	 * Partitions the half-open range [lo, hi) around the pivot value m: i stops at an entry not
	 * smaller than m, j at one that m is not smaller than, and the two swap until the scans meet.
	 * The meeting index becomes the split point.
	 */
	private int partition(int lo, int hi, MediaObject m) {
		int i=lo, j=hi;
		while (true) {
			while (getItems().get(i).smaller(m)) 
				i++;
			j=j-1;
			while (m.smaller(getItems().get(j))) 
				j--;
			if (i>=j) 
				return i;
			exchange(i, j);
			i++;
		}
	}

	/**
	 * Picks the middle of the three entries using smaller alone, so among tied keys any of the
	 * tied entries may be returned.
	 */
	private MediaObject medianof3(int a, int b, int c) {
		return (getItems().get(b).smaller(getItems().get(a)) ?
			(getItems().get(c).smaller(getItems().get(b)) ? getItems().get(b) : getItems().get(c).smaller(getItems().get(a)) ? getItems().get(c) : getItems().get(a)) :
				(getItems().get(c).smaller(getItems().get(b)) ? getItems().get(c).smaller(getItems().get(a)) ? getItems().get(a) : getItems().get(c) : getItems().get(b)));
	}

	/**
	 * Sorts [lo, hi) with a max-heap numbered from 1, where heap slot i lives at lo+i-1. It
	 * heapifies from n/2 down, then repeatedly swaps the largest entry to the end and restores the
	 * heap over the shorter prefix.
	 */
	private void heapsort(int lo, int hi) {
		int n=hi-lo;
		for (int i=n/2; i>=1; i=i-1) {
			downheap(i,n,lo);
		}
		for (int i=n; i>1; i=i-1) {
			exchange(lo, lo+i-1);
			downheap(1,i-1,lo);
		}
	}

	/**
	 * Sifts the entry at heap slot i down, moving the larger child up while d is smaller than it,
	 * then drops d into the final hole; with n 5 and i 1 the children are slots 2 and 3, then 4
	 * and 5.
	 */
	private void downheap(int i, int n, int lo) {
		MediaObject d = getItems().get(lo+i-1);
		int child;
		while (i<=n/2) {
			child=2*i;
			if (child<n && getItems().get(lo+child-1).smaller(getItems().get(lo+child))) {
				child++;
			}
			if (!d.smaller(getItems().get(lo+child-1))) 
				break;
			getItems().set(lo+i-1, getItems().get(lo+child-1));
			i=child;
		}
		getItems().set(lo+i-1,d);
	}

	/**
	 * Shifts an entry left past only strictly larger entries, so equal keys keep their order;
	 * after introsort_loop each entry sits in a short unsorted run, which keeps this pass cheap.
	 */
	private void insertionsort(int lo, int hi) {
		for (int i=lo; i<hi; i++) {
			int j=i;
			MediaObject t=getItems().get(i);
			while ((j!=lo) && t.smaller(getItems().get(j-1))) {
				getItems().set(j, getItems().get(j-1));
				j--;
			}
			getItems().set(j,t);
		}
	}

	private void exchange(int i, int j) {
		MediaObject t=getItems().get(i);
		getItems().set(i, getItems().get(j));
		getItems().set(j,t);
	}

	/**
	 * Uses natural logs to get log base 2; 300 gives 8.
	 */
	private int floor_lg(int a) {
		return (int)(Math.floor(Math.log(a)/Math.log(2)));
	}

	public void add(int position, MediaObject mediaItem) {
		notInLargeMode();
		getItems().add(position, mediaItem);
		FireDataSetChanged();
	}

	/**
	 * Appends the track items of the given list; other objects are skipped.
	 */
	public int add(int position, MediaList list) {
		notInLargeMode();
		int nItems = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof TrackMediaItem)
				nItems++;
		}
		int ix = getItems().size();
		getItems().setSize(getItems().size() + nItems);
		for (int i = 0; i < list.size(); i++) {
			MediaObject o = list.get(i);
			if (o instanceof TrackMediaItem) {
				getItems().set(ix++, o);
			}
		}
		FireDataSetChanged();
		return ix;
	}

	public void remove(int position) {
		notInLargeMode();
		getItems().remove(position);
		FireDataSetChanged();		
	}

	/**
	 * Page mode answers true without loading any page; in flat mode any TrackMediaItem counts, and
	 * loadDidl builds those for video as well as audio.
	 */
	public boolean hasAudio() {
		if (isLargeMode)
			return true;
		for (MediaObject o : getItems()) {
			if (o instanceof TrackMediaItem)
				return true;
		}
		return false;
	}

	/**
	 * In page mode only pages still held in memory are updated.
	 */
	public void updateOnlineStatus(Set<String> activeDeviceNames) {
		if (isLargeMode) {
			for (Page page : pages) {
				page.updateOnlineStatus(activeDeviceNames);
			}
		} else {
			for (MediaObject mo : getItems()) {
				mo.updateOnlineStatus(activeDeviceNames);
			}
		}
	}

	/**
	 * Leaving page mode drops all pages and recreates the flat vector if usePageMode released it,
	 * then empties it.
	 */
	public void clear() {
		if (isLargeMode) {
			pages.clear();
			isLargeMode = false;
			if (items == null)
				items = new Vector<MediaObject>();
		}
		getItems().clear();
		FireDataSetChanged();
	}

	public int size() {
		return isLargeMode ? largeModeSize : getItems().size();
	}

	/**
	 * In page mode the index picks a page by division and the page subtracts its offset, so 650
	 * goes to page 2, slot 50; touching an unloaded page creates placeholders and queues a load.
	 */
	public void set(int ix, MediaObject mediaObject) {
		
		if (isLargeMode) {
			int pageIndex = ix / PAGE_SIZE;
			Page page = pages.get(pageIndex);
			page.set(ix, mediaObject);
		}
		else
			getItems().set(ix, mediaObject);
	}
	
	/**
	 * In page mode this may return a VirtualMediaItem placeholder while the page loads; the
	 * data-set listener fires once real objects replace it.
	 */
	public MediaObject get(int ix) {
		if (isLargeMode) {
			int pageIndex = ix / PAGE_SIZE;
			Page page = pages.get(pageIndex);
			return page.get(ix);
		} else {
			return getItems().get(ix);
		}
	}

	/**
	 * Moves non-null entries forward in their order and cuts the tail, so [A, null, B] becomes [A,
	 * B].
	 */
	public void compactItems() {
		if (isLargeMode)
			return;
		int iOut = 0;
		for (int i = 0; i < getItems().size(); i++) {
			MediaObject o = getItems().get(i);
			if (o != null) {
				getItems().set(iOut++,  o);
			}
		}
		getItems().setSize(iOut);
	}

	public void setSize(int newSize) {
		notInLargeMode();
		getItems().setSize(newSize);
	}

	public boolean isVirtualList() {
		return isLargeMode;
	}

	public interface EndGetVirtualObjects {
		void onError(Exception ex);
		void onGetVirtualObjects(MediaList list);
	}
	
	
	public interface VirtualListProvider {
		/** Asks the provider for the objects from offset to offset + size and
		 * reports them through the callback.
		 * @return null if the callback is used to deliver the result.
		 */
		MediaList getObjects(String query, int offset, int size, EndGetVirtualObjects callback);
		
		public void onClose();
	}
	
	/**
	 * One fixed window of the virtual list. Its entries sit behind a soft reference, so the
	 * garbage collector may drop them under memory pressure; the next access then rebuilds
	 * placeholders and reloads the page.
	 */
	class Page {
		private int offset;
		private int size;
		/**
		 * Null, or a cleared reference, means the page is not loaded; getVector refills it.
		 */
		public SoftReference<Vector<MediaObject>> data;
		public String pageFileName;

		public int getOffset() {
			return offset;
		}
		
		public void detachObservers() {
			Vector<MediaObject> v = getVectorIfPresent();
			if (v != null) {
				for (MediaObject mo : v) {
					mo.detachObservers();
				}
			}
		}
		
		public int getSize() {
			return size;
		}
		
		public Page(int offset, int myPageSize) {
			this.offset = offset;
			this.size = myPageSize;
		}
		
		/**
		 * Unlike getVector, this never creates data or queues a load, so bulk updates touch only
		 * pages already in memory.
		 */
		Vector<MediaObject> getVectorIfPresent() {
			Vector<MediaObject> result = null;
			if (data != null)
				result = data.get();
			return result;
		}

		/**
		 * Asks for this page's window. On success, results go into the vector the request was made
		 * for, even if the page has since been invalidated; placeholders learn their real object,
		 * and each object records that vector as its cacheReference. On error the page is
		 * invalidated only if it still holds that same vector, so a newer load is kept. Both paths
		 * run the callback so the next queued page can start.
		 */
		public void startRequest(final Vector<MediaObject> v, final Runnable callback) {
			final Vector<MediaObject> myVector = v;
			final Runnable myCallback = callback;
			if (virtualListProvider != null) {
				virtualListProvider.getObjects(getQuery(), offset, size,
						new EndGetVirtualObjects() {
							@Override
							public void onError(Exception ex) {
								if (getVectorIfPresent() == myVector)
									invalidate();
								myCallback.run();
							}
							
							@Override
							public void onGetVirtualObjects(MediaList result) {
								// Copies only as many entries as both the page and the result
								// hold; a shorter result leaves the remaining placeholders in
								// place.
								for (int i = 0; i < myVector.size() && i < result.size(); i++) {
									MediaObject obj = result.get(i);
									MediaObject existing = myVector.get(i);
									if (existing instanceof VirtualMediaItem) {
										VirtualMediaItem vi = (VirtualMediaItem)existing;
										vi.setObject(obj);
									}
									myVector.set(i, obj);
									obj.cacheReference = myVector;
								}
								FireDataSetChanged();
								myCallback.run();
							}
						} );
			}
		}
		
		/**
		 * When the data is missing, creates one VirtualMediaItem placeholder per slot and queues a
		 * load, so callers always get a full-size vector at once.
		 */
		Vector<MediaObject> getVector() {
			Vector<MediaObject> result = null;
			if (data != null)
				result = data.get();
			if (result == null) {
				result = new Vector<MediaObject>(size);
				for (int i = 0; i < size; i++)
					result.add(new VirtualMediaItem(this));
				// The soft reference is stored before queueing, so a repeat access during the load
				// finds these placeholders instead of queueing again.
				data = new SoftReference<Vector<MediaObject>>(result);
				
				// start loading this list asynchronously
				addPageRequest(this, result);
			}
			return result;
		}
		
		public MediaObject get(int ix) {
			Vector<MediaObject> v = getVector();
			// ix is an index into the whole list; subtracting the offset gives the slot in this
			// page.
			return v.get(ix - offset);
		}
		
		public void set(int ix, MediaObject obj) {
			Vector<MediaObject> v = getVector();
			v.set(ix - offset, obj);
		}
		
		public boolean updateCurrentlyPlayingItem(
				String currentlyPlayingDevice, String currentlyPlayingItem) {
			Vector<MediaObject> items = getVectorIfPresent();
			boolean changed = false;
			if (items != null) {
				for (MediaObject mo : items) {
					if (mo != null && mo instanceof TrackMediaItem) {
						TrackMediaItem ti = (TrackMediaItem)mo;
						if (ti.updateCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem)) {
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		
		/** Updates the online status of every loaded item in this page.
		 */
		public void updateOnlineStatus(Set<String> activeDeviceNames) {
			Vector<MediaObject> v = getVectorIfPresent();
			if (v != null) {
				for (MediaObject mo : v) {
					mo.updateOnlineStatus(activeDeviceNames);
				}
			}
		}
		
		/**
		 * Seeds only a page lying wholly inside initialList and not yet holding data. A page with
		 * any null entry is left unseeded so it loads normally.
		 */
		public void setInitialList(Vector<MediaObject> initialList) {
			if (offset + size > initialList.size())
				return;
			if (data != null)
				return;
			Vector<MediaObject> pageData = new Vector<MediaObject>(size);
			// data is set before the loop and reset to null when a null entry appears, so a partly
			// filled vector never stays attached to the page.
			data = new SoftReference<Vector<MediaObject>>(pageData);
			for (int i = 0; i < size; i++) {
				MediaObject o = initialList.get(offset + i);
				if (o != null) {
					o.cacheReference = pageData;
					pageData.add(o);
				} else {
					data = null;
					return;
				}
			}
		}

		/** Drops the page's data so it is reloaded on next access.
		 */
		public void invalidate() {
			data = null;
		}
		
	}
	
	/**
	 * Pairs a page with the exact vector to fill, so a result lands in the vector that was current
	 * when the load was queued.
	 */
	private class PageRequest {
		public Page page;
		public Vector<MediaObject> vector;

		public PageRequest(Page p, Vector<MediaObject> v) {
			page = p;
			vector = v;
		}
	}
}
