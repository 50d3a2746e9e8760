/*
 * Resolves a fast-icon URI through UpnpMediaProvider, then hands all reading to one delegate. The
 * delegate is a file reader over the fallback image when the resolved artwork is the fallback
 * icon, or an HTTP reader on the resolved URL otherwise. A null resolution fails immediately with
 * a localized not-found error.
 */
package com.daltevo.readers;

import android.content.Context;
import android.net.Uri;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;

import java.io.IOException;

public class FastIconStreamReader extends WrappedByteStreamReader
{
	public FastIconStreamReader(Context context, Uri uri) throws LocalizedIoException
	{
		final ArtworkResource resource = new ArtworkResource(uri.toString(), "image/jpgeg", -1, ArtworkResource.Type.Large);
		final ArtworkResource result = UpnpMediaProvider.resolveFastIcon(context, resource);

		if (result == null)
			throw new LocalizedIoException(context.getString(R.string.resource_not_found_upnp_error));

		if (result.isFalbackIcon())
		{
			// FallbackIconStreamReader's constructor declares IOException, which is converted into
			// a LocalizedIoException here.
			try
			{
				setDelegateReader(new FallbackIconStreamReader(context, Uri.parse(result.getUrl())));
			}
			catch (IOException e)
			{
				ByteStreamReader.rethrowException(context, e);
			}
		}
		else
			setDelegateReader(new HttpByteStreamReader(context, Uri.parse(result.getUrl())));
	}
}
