package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of composers, over the MediaStore audio table (its composer column).
 */
public class AlbumComposerFieldMap extends FieldMap {
	public AlbumComposerFieldMap() {
		super("object.container.person");
		addField("dc:title", MediaStore.Audio.Media.COMPOSER);
		addField("dc:creator", MediaStore.Audio.Media.COMPOSER);
		addField("upnp:author", MediaStore.Audio.Media.COMPOSER);
	}
}
