/*
 * Shared base for Glide loaders that turn a MediaStore URI string into a Bitmap. buildLoadData
 * parses the numeric ID from the URI's last path segment, keys the cache on the full URI, and asks
 * the subclass for a ThumbnailFetcher. That fetcher calls the subclass's loadBitmap and
 * center-crops the result to the requested width and height before handing it to Glide.
 */
package com.daltevo.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public abstract class MediaStoreLoader implements ModelLoader<String, Bitmap>
{
	public MediaStoreLoader(Context context)
	{
		contentResolver = context.getContentResolver();
	}

	/**
	 * The ID sits between the last '/' and the first '?', or the end of the string;
	 * ".../thumbnails/42?a=b" yields 42. A non-numeric segment makes Long.parseLong throw
	 * NumberFormatException.
	 */
	@Override 
	public LoadData<Bitmap> buildLoadData(String sourceUri, int width, int height, Options options)
	{
		int index = sourceUri.lastIndexOf('/');
		if(index == -1)
			throw new IllegalArgumentException("Invalid icon URL");
		int idEnd = sourceUri.indexOf('?');
		if(idEnd == -1)
			idEnd = sourceUri.length();
		long originalId = Long.parseLong(sourceUri.substring(index + 1, idEnd));
		// Keying on the whole URI keeps different URIs that share an ID as separate cache entries.
		return new LoadData<Bitmap>(new ObjectKey(sourceUri), createFetcher(contentResolver, sourceUri, originalId, width, height, options));
	}

	@Override 
	public abstract boolean handles(String sourceUri);

	protected abstract DataFetcher<Bitmap> createFetcher(ContentResolver contentResolver, String sourceUri, long originalId, int width, int height, Options options);
	
	/**
	 * Runs the subclass's loadBitmap synchronously inside loadData, using the size from the
	 * request.
	 */
	protected static abstract class ThumbnailFetcher implements DataFetcher<Bitmap>
	{
	    private final long originalId;
		private final int width, height;
		private final ContentResolver contentResolver;
		private boolean canceled;
		
		public ThumbnailFetcher(ContentResolver contentResolver, long originalId, int width, int height, Options options)
		{
			this.contentResolver = contentResolver;
			this.originalId = originalId;
			this.width = width;
			this.height = height;
		}

		@Override 
		public void loadData(Priority priority, DataCallback<? super Bitmap> callback)
		{
		    // A null bitmap is reported as a failure instead of being passed on.
		    Bitmap orig = loadBitmap(contentResolver, originalId, width, height);
			if(orig == null)
			{
				callback.onLoadFailed(new Exception("Thumbnail not found."));
				return;
			}
			
			callback.onDataReady(MediaStoreLoader.scaleBitmap(orig, width, height));
		}

		@Override 
        public void cancel()
        {
            canceled = true;
            onCancel();
        }

        @Override 
        public void cleanup()
        {
        }

        @Override 
        public Class<Bitmap> getDataClass()
        {
            return Bitmap.class;
        }

        @Override 
        public DataSource getDataSource()
        {
            return DataSource.LOCAL;
        }

		protected abstract void onCancel();

		protected abstract Bitmap loadBitmap(ContentResolver contentResolver, long originalId, int width, int height);
	}

	// Draw the bitmap scaled and center-cropped to the required size.
	protected static Bitmap scaleBitmap(Bitmap original, int width, int height)
	{
		// An exact size match is returned as is, with no copy.
		if(original.getWidth() == width && original.getHeight() == height)
			return original;

		Rect src = calculateSrcRect(original.getWidth(), original.getHeight(), width, height);
		Rect dst = calculateDstRect(original.getWidth(), original.getHeight(), width, height);
		Bitmap dstBitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawBitmap(original, src, dst, filterBitmapPaint);
		return dstBitmap;
	}

	/**
	 * Picks the centered part of the source that has the target's aspect ratio. srcCrop is the
	 * source width matching that ratio at full height: 400x200 into 100x100 gives srcCrop 200, so
	 * columns 100 to 300 are used. Otherwise dstCrop is the height at full width: 200x400 into
	 * 100x100 keeps rows 100 to 300.
	 */
	private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		int dstCrop = MulDiv(srcWidth, dstHeight, dstWidth);
		int srcCrop = MulDiv(srcHeight, dstWidth, dstHeight);
		if(srcCrop <= srcWidth)
		{
			int crop = (srcWidth - srcCrop) / 2;
			return new Rect(crop, 0, crop + srcCrop, srcHeight);
		}
		if(dstCrop <= srcHeight)
		{
			int crop = (srcHeight - dstCrop) / 2;
			return new Rect(0, crop, srcWidth, crop + dstCrop);
		}

		return new Rect(0, 0, srcWidth, srcHeight);
	}
	/**
	 * Widens to long so the product cannot overflow int before the division.
	 */
	private static int MulDiv(int a, int b, int c)
	{
		return (int) (((long) a * (long) b) / (long) c);
	}
	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		return new Rect(0, 0, dstWidth, dstHeight);
	}

	private final ContentResolver contentResolver;

	/**
	 * FILTER_BITMAP_FLAG turns on bilinear filtering when drawBitmap scales.
	 */
	private static Paint filterBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
}
