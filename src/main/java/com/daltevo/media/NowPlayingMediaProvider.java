/*
 * Builds the root container item for the now-playing list from a fixed device ID, name resource
 * and icon.
 */
package com.daltevo.media;

import com.daltevo.netcaster.R;

public class NowPlayingMediaProvider {

	final public static String DEVICE_ID = "$nowPlaying$";
	
	public static MediaItem getRootMediaItem() {
		return new MediaItem(DEVICE_ID, R.string.current_playlist_display_name, ResourceIconUrls.NOW_PLAYING_ICON_URL,
			"0", "object.container.$nowPlaying");

	}
	
	/**
	 * Wraps that root as a one-element location.
	 */
	public static MediaItem[] getNowPlayingRootLocation() {
		return new MediaItem[] { getRootMediaItem() };
	}
}
