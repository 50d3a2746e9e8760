/*
 * Shows one media-browser row: an icon, a title, a subtitle and a now-playing marker for a
 * MediaObject. setItem attaches an observer to the object, so any later change it reports re-runs
 * updateControls. updateControls picks the text and icon according to whether the object is a
 * track, an album or something else. The row can be given a new object, and the observer then
 * moves with it.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;

import java.util.Observable;
import java.util.Observer;

public class VirtualListMediaItem extends LinearLayout {
	
	
	private LazyImageView imageView;
	private TextView titleView;
	private TextView subtitleView;
	private ImageView nowPlayingIcon;

	
	MediaObject item;
	/**
	 * Repaints the row whenever the observed MediaObject notifies its observers.
	 */
	private final Observer itemObserver = new Observer(){
		@Override
		public void update(Observable observable, Object data) {
			updateControls();
		}};
	private MediaList container;
	private IContentDirectory contentDirectory;
	
	public VirtualListMediaItem(Context context, IContentDirectory contentDirectory, MediaList container) {
		super(context);
		this.container = container;
		this.contentDirectory = contentDirectory;
		
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(inflater);
		li.inflate(R.layout.virtual_itemview, this, true);
		
		imageView = (LazyImageView)findViewById(R.id.trackIcon); 
		titleView =(TextView)findViewById(R.id.title);
		subtitleView =(TextView)findViewById(R.id.albumTitle);
		nowPlayingIcon =(ImageView)findViewById(R.id.nowPlayingIcon);
		

	}
	
	
	/**
	 * sets the MediaObject associated with VirtualListMediaItem
	 * @param item
	 */
	public void setItem(MediaObject item) {
		// Detaching from the previous object first keeps its later notifications from repainting a
		// row that now shows a different item; the new item must not be null.
		if(this.item != null) this.item.deleteObserver(itemObserver);
		this.item = item;
		this.item.addObserver(itemObserver);
		updateControls();
	}
	
	
	/**
	 * Update controls based on the type of object and properties.
	 */
	private void updateControls()
	{
		int visibility;
		String title=null, subtitle="";
		String iconURI = null;
		String iconCacheKey = null;
		boolean isVideo = false;
		String deviceUniqueName = null;
		boolean nowPlaying = false;
		
		TrackMediaItem trackMediaItem =  null;
		if(item instanceof TrackMediaItem) trackMediaItem = (TrackMediaItem)item;
		AlbumMediaItem albumMediaItem = null;
		if(item instanceof AlbumMediaItem) albumMediaItem = (AlbumMediaItem)item;

		if(trackMediaItem != null) {
			title = trackMediaItem.getTitle();
			subtitle = trackMediaItem.getAlbum();
			iconURI = trackMediaItem.getAlbumIconURI();
			iconCacheKey = trackMediaItem.getAlbumIconCacheKey();
			deviceUniqueName = trackMediaItem.getDeviceUniqueName();
			nowPlaying = trackMediaItem.getIsPlaying();
			// Any media class not starting with object.item.audio counts as video, for example
			// object.item.videoItem, and gets the generic video icon instead of album art.
			isVideo = item.getMediaClass().startsWith("object.item.audio") ? false : true;
		} else if(albumMediaItem != null) {
			title = albumMediaItem.getTitle();
			// Albums show the artist as subtitle, where tracks show the album name.
			subtitle = albumMediaItem.getArtist();
			iconURI = albumMediaItem.getAlbumIconURI();			
			iconCacheKey = albumMediaItem.getAlbumIconCacheKey();			
			deviceUniqueName = albumMediaItem.getDeviceUniqueName();
		} else {
			title = item.getTitle();
			// Other objects show only a title, with null turned into an empty string, and their
			// icon is hidden.
			if(title == null) title = "";
		}
		
		//set the album icon or video icon 
		if(isVideo) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImage(R.drawable.ic_video);
			imageView.clearURL();
		} else if(iconURI != null) {
			imageView.setVisibility(View.VISIBLE);
			// An empty URI keeps the icon visible but clears any loaded image; a non-empty one
			// loads it keyed by device and cache key.
			if(iconURI.length() == 0) {
				imageView.clearURL();
			} else {
				imageView.setURL(deviceUniqueName, iconCacheKey, iconURI);
			}
		} else if(albumMediaItem != null && Utility.isMicrosoftMediaPlayer(contentDirectory)) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setURL(contentDirectory, iconCacheKey, albumMediaItem.getQuery());
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		// Text and visibility are written only when they differ from what is shown, which avoids
		// needless view updates.
		if(!title.equals(titleView.getText())) titleView.setText(title);
		if(subtitle == null) subtitle = "";
		if(subtitleView != null && !subtitle.equals(subtitleView.getText())) subtitleView.setText(subtitle);
		
		visibility = nowPlaying ? View.VISIBLE : View.GONE;
		if(nowPlayingIcon.getVisibility() != visibility) nowPlayingIcon.setVisibility(visibility);

    }

}
