/*
 * Maps UPnP search properties of music tracks to MediaStore audio columns. dc:creator and
 * upnp:artist both resolve to the artist column, so either finds the same tracks.
 */
package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of music tracks, over the MediaStore audio table.
 */
public class TrackFieldMap extends FieldMap {
	public TrackFieldMap() {
		super("object.item.audioItem.musicTrack");
		addField("@id", MediaStore.Audio.Media._ID, true);
		addField("dc:title", MediaStore.Audio.Media.TITLE);
		addField("upnp:album", MediaStore.Audio.Media.ALBUM);
		addField("dc:creator", MediaStore.Audio.Media.ARTIST);
		addField("upnp:artist", MediaStore.Audio.Media.ARTIST);
		addField("upnp:author", MediaStore.Audio.Media.COMPOSER);
		addField("upnp:originalTrackNumber", MediaStore.Audio.Media.TRACK);
		// dc:date maps to the year column, so a date is compared with a year number, not a full
		// date.
		addField("dc:date", MediaStore.Audio.Media.YEAR);
		addField("res@duration", MediaStore.Audio.Media.DURATION);
		addField("res@size", MediaStore.Audio.Media.SIZE);
	}
}
