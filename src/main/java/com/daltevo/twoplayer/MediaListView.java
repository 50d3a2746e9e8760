/*
 * Shows a MediaList as rows and reports taps and long presses on them to one
 * MediaItemSelectedListener, together with the level given to setMediaList. Each row's layout
 * depends on the item: a virtual-list row, an error row, an album row with artwork, a track row,
 * or a menu row for anything else. The inner adapter reads the list directly. It also builds a
 * fast-scroll section index from each item's quick-scroll character and rebuilds that index
 * whenever the list reports a change. setMediaList installs the click handlers and a fresh
 * adapter, and cleanUp detaches them again.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.MenuMediaItem;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.VirtualMediaItem;

import java.util.Vector;

public class MediaListView extends ListViewEx  {
	/**
	 * Replaced by a new adapter on every setMediaList call; null until the first one.
	 */
	MediaListViewAdapter mediaListViewAdapter;
	MediaItemSelectedListener mediaItemSelectedListener;
	/**
	 * Passed to the virtual and track row views that getView creates; cleanUp sets it to null.
	 */
	IContentDirectory contentDirectory;

	/**
	 * Not used for layout; it is passed unchanged with every selection and long-click so the
	 * listener can tell lists apart.
	 */
	int level;
	
	public MediaListView(Context context, UpnpContentDirectory contentDirectory, int level, MediaList mediaList) { 
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		initialize();

		// Runs after initialize so the list gets its click handlers and adapter on top of the base
		// styling.
		setMediaList(contentDirectory, level, mediaList);
	}

	private void initialize() {
		setBackgroundColor(Color.TRANSPARENT);
		// A transparent cache hint lets the list draw over its own transparent background while
		// scrolling instead of filling with a solid color.
		setCacheColorHint(Color.TRANSPARENT);
		
		setLongClickable(true);
		setHapticFeedbackEnabled(true);
	}

	public MediaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MediaListView(Context context){
		super(context);
		initialize();
	}
	
	/**
	 * After this the adapter stops listening to its list and reports zero rows; call setMediaList
	 * again before reusing the view.
	 */
	public void cleanUp() {
		contentDirectory = null;
 		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
		if (mediaListViewAdapter != null) {
			mediaListViewAdapter.cleanUp();
		}
	}

	public void setMediaList(IContentDirectory contentDirectory, int level, MediaList mediaList) {
		this.contentDirectory = contentDirectory;
		this.level = level;
	    
		setOnItemClickListener(new OnItemClickListener() {
	 		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
 				// The item comes from the row's tag, which getView sets on every row it returns,
 				// not from the adapter position.
 				Object tag = view.getTag();
				MediaObject item = (MediaObject)tag;
				// Taps on virtual items are ignored, while a menu item first notifies its own
				// listener and then the general one.
				if (!(item instanceof VirtualMediaItem)) {
					if (item instanceof MenuMediaItem) {
	 					MenuMediaItem menuItem = (MenuMediaItem)item;							
						menuItem.FireOnItemSelectedListener(menuItem);
					}
					FireMediaItemSelected(item);
				}
	 		}
	 	});
		
		setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
  				// Unlike a tap, a long press reads the item from the adapter by position.
  				MediaObject item = (MediaObject)parent.getItemAtPosition(position);
 				boolean result;
 				// Virtual items are not consumed and track items are always consumed. Menu items
 				// return what their own listener returns, and all others return the listener's
 				// result, or false when there is no listener.
 				if (item instanceof VirtualMediaItem) {
					result = false;
				}
 				else if (item instanceof TrackMediaItem) {
					TrackMediaItem tmi = (TrackMediaItem)item;
	 				FireLongClick(tmi);
					result = true;
				}
 				else if (item instanceof MenuMediaItem) {
 					MenuMediaItem menuItem = (MenuMediaItem)item;
 					
					result = menuItem.FireOnItemLongClick(menuItem);
				}
 				else {
 					result = FireLongClick(item);
				}
				
 				return result;
			}

		});		
		
		// The new adapter builds its section index at once and registers itself for change notices
		// on mediaList.
		mediaListViewAdapter = new MediaListViewAdapter(getContext(), mediaList);
		setAdapter(mediaListViewAdapter);
	}

	public void setOnMediaItemSelected(MediaItemSelectedListener l) {
		mediaItemSelectedListener = l;
	}
	
	private boolean FireLongClick(MediaObject tmi) {		
		return (mediaItemSelectedListener != null) ? mediaItemSelectedListener.onLongClick(level, tmi) : false;
	}
	
	private void FireMediaItemSelected(MediaObject item) {
		if (mediaItemSelectedListener != null) {
			mediaItemSelectedListener.onMediaItemSelected(level, item);
		}
	}
	
 	private class MediaListViewAdapter extends BaseAdapter implements SectionIndexer {
		Context context;		
		MediaList	list;
		/**
		 * Parallel to sections: sections[i] first appears at row sectionOffsets[i].
		 */
		int [] 		sectionOffsets;
		Object [] 	sections;
		
	    public MediaListViewAdapter(Context context, MediaList list) {
			super();
			
			this.context = context;
			this.list = list;
			
			buildSectionIndex();
			
			list.setOnDataSetChanged(new MediaList.DataSetChangedListener() {

				@Override
				public void onDataSetChanged() {
					// The index is rebuilt before notifying so that fast scroll sees sections that
					// match the new rows.
					buildSectionIndex();
					notifyDataSetChanged();
				}
			});
		}

		void cleanUp() {
			if (list != null) {
				list.setOnDataSetChanged(null);
				// With list null, getCount returns 0 and getItem returns null, and the
				// invalidation tells the ListView the data is gone.
				list = null;
			    notifyDataSetInvalidated();
			}
		}
		
		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			return (list == null) ? null 
								  : (position >= list.size()) ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Gives -1 when there is no list, the position is past the end, or the entry is null.
			return (list == null) ? -1 
					  			  : (position >= list.size()) ? -1 
					  			  							  : ((list.get(position) == null) ? -1 : list.get(position).getItemID());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			MediaObject item = (MediaObject)getItem(position);
			
			LinearLayout itemView = null;
			
			
			// Virtual lists take this branch for every position, even a null item, and reuse
			// convertView only when it is already a VirtualListMediaItem.
			if (list.isVirtualList()) {

				VirtualListMediaItem vi;
				
				if (convertView instanceof VirtualListMediaItem) {
					vi = (VirtualListMediaItem)convertView;
				}
				else {
					vi = new VirtualListMediaItem(getContext(), contentDirectory, list);
					
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				
				vi.setItem(item);
				
				itemView = (LinearLayout)vi;
			} 
			else if (item == null) {
				itemView = new LinearLayout(MediaListView.this.getContext());
			}
			else if (item.getMediaClass().equals("error")) {

  				if ((itemView != null) && (itemView.findViewById(R.id.errorText) != null)) {
					// Reuse the view	
				}
 				else {
					itemView = new LinearLayout(context);

					LayoutInflater inflater = (LayoutInflater) MediaListView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.error_itemview, itemView, true);
				}
				TextView tv = (TextView)itemView.findViewById(R.id.errorText);
				tv.setText(item.getTitle());
			}  			
			else if (item instanceof AlbumMediaItem) { 
  				if ((itemView != null) && (itemView.findViewById(R.id.albumTitle) != null)) {
					// Reuse the view	
				}
 				else {
					itemView = new LinearLayout(context);

					LayoutInflater inflater = (LayoutInflater) MediaListView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.album_itemview, itemView, true);
				}
				AlbumMediaItem container = (AlbumMediaItem)item;

				TextView tv = (TextView)itemView.findViewById(R.id.albumTitle);
				tv.setText(container.getTitle());
				TextView tvArtist = (TextView)itemView.findViewById(R.id.albumArtist);
				tvArtist.setText(container.getArtist());

				LazyImageView imageView = (LazyImageView)itemView.findViewById(R.id.albumArtworkView);
				
				// An empty URI clears the artwork and a non-empty one loads it through the device
				// name and cache key. A null URI queries the content directory only when the
				// Utility check on contentDirectory passes; otherwise the image is left as it is.
				String iconURI = container.getAlbumIconURI(); 
				
   				if ((imageView != null)) {
					if (iconURI != null) {
						if (iconURI.length() == 0) {
							imageView.clearURL();
						}
						else {					
		    	        	imageView.setURL(container.getDeviceUniqueName(), container.getAlbumIconCacheKey(), iconURI);
						}
					}
					else 
					if (Utility.isMicrosoftMediaPlayer(contentDirectory)) {
						imageView.setURL(contentDirectory, container.getAlbumIconCacheKey(), container.getQuery());
					}
				}
			}
			else if (item instanceof TrackMediaItem) { 
				TrackMediaItemView trackItemView;

 				// A recycled row is reused only when it is already a TrackMediaItemView, so a
 				// track is never drawn into another layout.
 				if ((convertView != null) && (convertView instanceof TrackMediaItemView)) {
					trackItemView = (TrackMediaItemView)convertView;
				}
				else {
					trackItemView = new TrackMediaItemView(MediaListView.this.getContext(), contentDirectory, false);
				}

 				itemView = (LinearLayout)trackItemView;
				
				TrackMediaItem trackItem = (TrackMediaItem)item;
				trackItemView.setTrackItem(trackItem);
			}
			else {
  				if ((itemView != null) && (itemView.findViewById(R.id.menuTitle) != null)) {
					// Reuse the view	
				}
 				else {
					itemView = new LinearLayout(context);
					LayoutInflater inflater = (LayoutInflater) MediaListView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.menu_itemview, itemView, true);
				}
				TextView tv = (TextView)itemView.findViewById(R.id.menuTitle);
				tv.setText(item.getTitle());
			}
			
  			// The tap handler reads this tag back, so every branch must reach this line with
  			// itemView set.
  			itemView.setTag(item);
			
			return itemView;
		}

		/**
		 * A new section starts wherever the quick-scroll character differs from the last one
		 * recorded, so a character that comes back later starts a section again. For example,
		 * A,A,B,A on rows 0 to 3 gives sections [A,B,A] with offsets [0,2,3]. Null items and null
		 * characters are skipped without resetting lastKey, and virtual lists get an empty index.
		 */
		private void buildSectionIndex() {
			Vector<String> sections = new Vector<String>(26, 0);
			Vector<Integer> integerSectionOffsets = new Vector<Integer>(26, 0);
	
			String lastKey = null;
			if (!list.isVirtualList()) {
				for (int i = 0; i < list.size(); i++) {
					
					MediaObject item = list.get(i);
					
					if (item != null) {
						String c = item.getQuickScrollCharacter();
						if ((c != null) && (!c.equals(lastKey))) {
							sections.add(c);
							integerSectionOffsets.add(Integer.valueOf(i));
							lastKey = c;
						}
					}
				}
			}
			
			sectionOffsets = new int[integerSectionOffsets.size()];
			for (int i = 0; i < sectionOffsets.length; i++) {
				sectionOffsets[i] = integerSectionOffsets.get(i);
			}
			
			this.sections = sections.toArray();
		}		
		
		@Override
		public int getPositionForSection(int sectionIndex) {
			// sectionIndex must lie within sections; an empty index has no valid value.
			return sectionOffsets[sectionIndex];
		}

		@Override
		public int getSectionForPosition(int position) {
			// Walks forward while position lies at or past the next section start. With offsets [0,2,5],
			// position 3 gives 1 and position 6 gives 2. Empty offsets give 0.
			int ix = 0;
			while (ix < sectionOffsets.length - 1) {
				if (position >= sectionOffsets[ix + 1]) {
					ix++;
				}
				else {
					break;
				}
			}
			return ix;
		}

		@Override
		public Object[] getSections() {
			return sections;
 		}

	};			

	@Override
	protected void onAttachedToWindow() {
	}
	
	@Override
	protected void onDetachedFromWindow() {
	}

	public boolean hasStableIds() {
        return true;
    }

	public int getSavedScrollPosition() {
		// Returns the selected row, or the first visible row when nothing is selected.
		int pos = getSelectedItemPosition();
		return (pos >= 0) ? pos : getFirstVisiblePosition();
	}

	public void restoreScrollPosition(int deferredScrollPosition) {
        // The restored row is placed 12 pixels below the top edge of the list.
        setSelectionFromTop(deferredScrollPosition, 12);
	}

	public void enableAdTimer(boolean b) {
	}
}
