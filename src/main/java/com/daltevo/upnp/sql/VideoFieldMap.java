/*
 * Maps UPnP search properties of video items to MediaStore video-table columns. dc:creator and
 * upnp:artist share the artist column.
 */
package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of videos, over the MediaStore video table.
 */
public class VideoFieldMap extends FieldMap {
	public VideoFieldMap() {
		super("object.item.videoItem");
		addField("@id", MediaStore.Video.Media._ID, true);
		addField("dc:title", MediaStore.Video.Media.TITLE);
		addField("dc:creator", MediaStore.Video.Media.ARTIST);
		addField("upnp:artist", MediaStore.Video.Media.ARTIST);
		addField("upnp:album", MediaStore.Video.Media.ALBUM);
		// dc:date uses the date-taken column, as ImageFieldMap does for images.
		addField("dc:date", MediaStore.Video.Media.DATE_TAKEN);
		addField("res@duration", MediaStore.Video.Media.DURATION);
		addField("res@size", MediaStore.Video.Media.SIZE);
	}
}
