/*
 * Glide loader that opens "smb:" URL strings as InputStreams through the current SmbProvider. Each
 * request gets a Fetcher keyed on the full URL. The Fetcher opens the stream in loadData, closes
 * it in cleanup, and checks a cancel flag both before and after opening.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.daltevo.common.Utility;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;

import java.io.InputStream;

public class SmbImageLoader implements ModelLoader<String, InputStream>
{
	private static final String TAG = "SmbImageLoader";

	protected SmbImageLoader(Context context)
	{
		// The application context is kept so the loader does not hold a shorter-lived context.
		this.context = context.getApplicationContext();
	}

	@Override 
	public LoadData<InputStream> buildLoadData(String sourceUrl, int width, int height, Options options)
	{
		return new LoadData<InputStream>(new ObjectKey(sourceUrl), new Fetcher(sourceUrl, width, height, options));
	}

	@Override 
	public boolean handles(String s)
	{
		return s.startsWith("smb:");
	}

	private class Fetcher implements DataFetcher<InputStream>
	{
		private final SmbPath smbPath;
		private final int width, height;
		private InputStream stream;
		private boolean cancelled = false;

		public Fetcher(String source, int width, int height, Options options)
		{
			super();
			// Drops the four-character "smb:" prefix that handles() checked, then parses the rest
			// as the path.
			smbPath = SmbPath.parse(source.substring(4));
			this.width = width;
			this.height = height;
		}

		@Override 
		public void loadData(Priority priority, DataCallback<? super InputStream> callback)
		{
			stream = null;
			try
			{
				try
				{
					if(cancelled)
						return;

					stream = SmbProvider.getCurrentInstance(context).open(smbPath, null).getWrappedInputStream();

					// If a cancel arrives while the stream is opening, the fresh stream is closed
					// instead of being delivered.
					if(cancelled)
					{
						stream.close();
						stream = null;
					}
					else
						callback.onDataReady(stream);
				}
				catch(Exception exception)
				{
					callback.onLoadFailed(exception);
				}
				catch(Throwable e)
				{
					// Throwables that are not Exceptions are wrapped, so the callback always
					// receives an Exception.
					callback.onLoadFailed(new Exception("SmbImageLoader failed: " + e.getMessage(), e));
				}
			}
			catch(Throwable e)
			{
				throw e;
			}
		}
			
		@Override 
		public void cleanup()
		{
			// Releases the stream given to onDataReady once Glide is done with it.
			Utility.safeClose(stream);
			stream = null;
		}

		@Override 
		public void cancel()
		{
			cancelled = true;
		}

		@Override 
		public Class<InputStream> getDataClass()
		{
			return InputStream.class;
		}

		@Override 
		public DataSource getDataSource()
		{
			return DataSource.REMOTE;
		}
	}

	private final Context context;
}
