/*
 * File reader over the fallback artwork image ArtworkResource picks for the URI, always reported
 * as "image/png".
 */
package com.daltevo.readers;

import android.content.Context;
import android.net.Uri;

import com.daltevo.media.ArtworkResource;

import java.io.IOException;

public class FallbackIconStreamReader extends FileByteStreamReader
{
	public FallbackIconStreamReader(Context context, Uri uri) throws IOException
	{
		init(context, Uri.fromFile(ArtworkResource.getFallbackImageFile(context, uri)), "image/png");
	}
}
