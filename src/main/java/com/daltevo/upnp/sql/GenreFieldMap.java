package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of genres, over the MediaStore audio genres table.
 */
public class GenreFieldMap extends FieldMap {
	public GenreFieldMap() {
		super("object.container.genre");
		addField("@id", MediaStore.Audio.Genres._ID, true);
		addField("dc:title", MediaStore.Audio.Genres.NAME);
		addField("upnp:genre", MediaStore.Audio.Genres.NAME);
	}
}
