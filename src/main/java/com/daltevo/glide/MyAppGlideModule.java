/*
 * Configures the app's Glide instance. It registers the custom loaders for SMB, FastIcon, UPnP and
 * MediaStore models, limits the source executor to two threads, and sets a 250 MiB disk cache in a
 * glideCache folder.
 */
package com.daltevo.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;
import java.io.InputStream;

@GlideModule
public class MyAppGlideModule extends AppGlideModule
{
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry)
	{
		// prepend puts a factory ahead of those already registered for the same model and data
		// types, so ImageThumbnailLoaderFactory is consulted before VideoThumbnailLoaderFactory.
		// append puts AlbumThumbnailLoaderFactory after Glide's defaults.
		registry.prepend(String.class, InputStream.class, new SmbImageLoaderFactory(context));
		registry.prepend(FastIcon.class, InputStream.class, new FastIconLoaderFactory(context));
		registry.prepend(UpnpImage.class, InputStream.class, new UpnpImageLoaderFactory(context));
		registry.prepend(String.class, Bitmap.class, new VideoThumbnailLoaderFactory(context));
		registry.prepend(String.class, Bitmap.class, new ImageThumbnailLoaderFactory(context));
		registry.append(String.class, Bitmap.class, new AlbumThumbnailLoaderFactory(context));
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder)
	{
		// Two source threads cap how many source fetches run at once.
		builder.setSourceExecutor(GlideExecutor.newSourceExecutor(2, "SourceExecutor",
				GlideExecutor.UncaughtThrowableStrategy.DEFAULT));

		new ExternalPreferredCacheDiskCacheFactory(context, GLIDE_CACHE_DIRECTORY, 250 * 1024 * 1024);
		// The cache limit is 250 * 1024 * 1024 = 262,144,000 bytes, and this factory prefers
		// external cache storage.
		builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, GLIDE_CACHE_DIRECTORY, 250 * 1024 * 1024));
	}

	/**
	 * Returns only the external location, or null when the external cache directory is
	 * unavailable.
	 */
	public static File getDiskCacheDirectory(Context context)
	{
		File dir = context.getExternalCacheDir();
		if(dir == null)
			return null;
		return new File(dir, GLIDE_CACHE_DIRECTORY);
	}

	private static final String GLIDE_CACHE_DIRECTORY = "glideCache";
}
