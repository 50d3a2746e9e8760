package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of albums. Only the album and artist columns, which the MediaStore albums and audio tables both have, are mapped, since album queries run on both.
 */
public class AlbumFieldMap extends FieldMap {
	public AlbumFieldMap() {
		super("object.container.album.musicAlbum");
		addField("dc:title", MediaStore.Audio.AudioColumns.ALBUM);
		addField("upnp:album", MediaStore.Audio.AudioColumns.ALBUM);
		addField("dc:creator", MediaStore.Audio.AudioColumns.ARTIST);
		addField("upnp:artist", MediaStore.Audio.AudioColumns.ARTIST);
	}
}
