package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of album artists, over the MediaStore albums table.
 */
public class AlbumArtistsFieldMap extends FieldMap {
	public AlbumArtistsFieldMap() {
		super("object.container.person.musicArtist");
		addField("dc:title", MediaStore.Audio.Albums.ARTIST);
		addField("dc:creator", MediaStore.Audio.Albums.ARTIST);
		addField("upnp:artist", MediaStore.Audio.Albums.ARTIST);
		addField("upnp:albumArtist", MediaStore.Audio.Albums.ARTIST);
	}
}
