/*
 * Maps the UPnP properties searchable on image items to MediaStore image-table columns.
 */
package com.daltevo.upnp.sql;

import android.provider.MediaStore;

/**
 * Search fields of images, over the MediaStore images table.
 */
public class ImageFieldMap extends FieldMap {
	public ImageFieldMap() {
		super("object.item.imageItem");
		addField("@id", MediaStore.Images.Media._ID, true);
		addField("dc:title", MediaStore.Images.Media.TITLE);
		addField("dc:description", MediaStore.Images.Media.DESCRIPTION);
		// dc:date compares against the date-taken column, not the date the file was added.
		addField("dc:date", MediaStore.Images.Media.DATE_TAKEN);
		addField("res@size", MediaStore.Images.Media.SIZE);
	}
}
