package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of track artists, over the MediaStore audio table.
 */
public class TrackArtistsFieldMap extends FieldMap {
	public TrackArtistsFieldMap() {
		super("object.container.person.musicArtist");
		addField("@id", MediaStore.Audio.Media.ARTIST_ID, true);
		addField("dc:title", MediaStore.Audio.Media.ARTIST);
		addField("dc:creator", MediaStore.Audio.Media.ARTIST);
		addField("upnp:artist", MediaStore.Audio.Media.ARTIST);
	}
}
