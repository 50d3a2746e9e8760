/*
 * Draws an image that is resolved lazily: setURL only records the source, either a
 * content-directory node or a URL string, and marks it dirty. onDraw starts the load once the view
 * has a non-zero size, passing that size to the shared ImageLoader. Bitmaps come back through
 * loaderListener, which keeps one only if its cache key still matches. A resource drawable set by
 * setImage is drawn whenever no loaded drawable exists, and the tint filter is reapplied each time
 * a drawable is created.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.imageloader.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class LazyImageView extends View
{
	String deviceUniqueName;
	String cacheKey;
	String url;
	String nodeID;
	IContentDirectory provider;
	BitmapDrawable drawable;
	Drawable resDrawable;
	boolean urlDirty;
	int tint;

	ColorFilter mColorFilter;
	
	public LazyImageView(Context context) 
	{
		super(context);
	}
	
	
	public LazyImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// A tint of 0 means no tint.
		this.setTint(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "tint", 0));
		

		// 0 means no src attribute was given.
		int src = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		if (src != 0)
			setImage(src);
	}


	
	public int getTint()
	{
		return tint;
	}


	public void setTint(int tint) 
	{
		// 0 clears the filter; any other colour is applied with SRC_ATOP, which recolours the
		// drawable while keeping its own alpha.
		if (this.tint != tint)
		{
			int tintOld = this.tint;
			this.tint = tint;
			
			if (this.tint == 0)
				clearColorFilter();
			else
				setColorFilter(this.tint, PorterDuff.Mode.SRC_ATOP);
		}
	}

	public final void setColorFilter(int color, PorterDuff.Mode mode) 
	{
	    setColorFilter(new PorterDuffColorFilter(color, mode));
	}
	
	public final void clearColorFilter() 
	{
	    setColorFilter((ColorFilter) null);
	}
	
	public void setColorFilter(ColorFilter cf) 
	{
		// Compared by reference, so each new PorterDuffColorFilter from the colour overload counts
		// as a change.
		if (mColorFilter != cf) 
		{
			mColorFilter = cf;
			applyColorMod();
			invalidate();
		}
	}


	private void applyColorMod() 
	{
		if (drawable != null)
			drawable.setColorFilter(mColorFilter);
		if (resDrawable != null)
			resDrawable.setColorFilter(mColorFilter);
	}

	
	public LazyImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	
	
	
	public void setURL(IContentDirectory provider, String cacheKey, String nodeID)
	{
		// Returns early when the same cache key on the same device is already set, so rebinding an
		// unchanged item doesn't restart its load. url is nulled so that onDraw takes the provider
		// path.
		if (this.cacheKey != null && this.cacheKey.equals(cacheKey) && this.deviceUniqueName.equals(provider.getDeviceUniqueName()))
			return;
		
		this.cacheKey = cacheKey;
		this.provider = provider;
		this.nodeID = nodeID;
		this.url = null;
		this.deviceUniqueName = provider.getDeviceUniqueName();
		urlDirty = true;
		invalidate();
	}
	
	
	public void setURL(String deviceUniqueName, String cacheKey, String url)
	{
		if (this.cacheKey != null && this.cacheKey.equals(cacheKey) && this.deviceUniqueName.equals(deviceUniqueName))
			return;
		
		this.cacheKey = cacheKey;
		this.provider = null;
		this.nodeID = null;
		this.url = url;
		this.deviceUniqueName = deviceUniqueName;
		urlDirty = true;
		invalidate();
	}

	
	public void clearURL()
	{
		// Cancels any load still pending for this listener, so a late bitmap can't reappear after
		// clearing.
		ImageLoader.GetDefaultInstance(getContext()).CancelRequest(loaderListener);

		cacheKey = null;
		url = null;
		drawable = null;
		urlDirty = false;
		invalidate();
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Loads are requested at the current width and height, so a new size forces a reload on
		// the next draw.
		urlDirty = true;
	}


	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		// With a zero size nothing loads and urlDirty stays set, so the load waits for the first
		// real layout.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		
		if (urlDirty && (url != null || this.provider != null))
		{
			urlDirty = false;
			drawable = null;
			
			try
			{
				if (url == null)
				{
					ImageLoader.GetDefaultInstance(getContext()).LoadImageInBackground(getContext(), deviceUniqueName, cacheKey, provider, nodeID, getWidth(), getHeight(), loaderListener);
				}
				else if (url.length() != 0)
				{
					// A url beginning with a slash is treated as a local file path and decoded
					// synchronously; any failure leaves drawable null.
					if (url.startsWith("/"))
					{
						// Try to load the image as a file.
						
						try
						{
							drawable = new BitmapDrawable(getResources(), url);
							drawable.setBounds(0, 0, getWidth(), getHeight());
							applyColorMod();
						}
						catch (Exception e) {}
					}
					else if (!Utility.isNullOrEmpty(url))
					{
						// Load the image in the background.
						
						ImageLoader.GetDefaultInstance(getContext()).LoadImageInBackground(getContext(), deviceUniqueName, cacheKey, new URL(url), getWidth(), getHeight(), loaderListener);
					}
				}
			}
			catch (MalformedURLException e) {}
		}
		
		if (drawable != null)
		{
			drawable.draw(canvas);
		}
		else if (resDrawable != null)
		{
			resDrawable.setBounds(0, 0, getWidth(), getHeight());
			resDrawable.draw(canvas);
		}
	}
	

	ImageLoader.ImageLoadedListener loaderListener = new ImageLoader.ImageLoadedListener()
	{
    	@Override
		public void onImageLoaded(ImageLoader.ImageLoaderRequest request, Bitmap bitmap) 
    	{
    		// Drops results for an earlier cache key, which covers the view being rebound to
    		// another item before its previous load finished.
    		if (request.getCacheKey().equals(cacheKey) && bitmap != null) // We got what we wanted
    		{
    			try
    			{
    				drawable = new BitmapDrawable(getContext().getResources(), bitmap);
    				// Bounds are the bitmap's own pixel size, not the view's size as on the file
    				// path in onDraw.
    				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    				applyColorMod();
    				invalidate();
    			}
    			catch (RuntimeException e)
    			{
    				
    			}
    		}
		}
	};


	public void setImage(int resID)
	{
		invalidate();
		// Cancels any pending load and clears the URL state, so drawable stays null and onDraw
		// draws resDrawable.
		ImageLoader.GetDefaultInstance(getContext()).CancelRequest(loaderListener);
		cacheKey = null;
		provider = null;
		url = null;
		drawable = null;
		
		Resources rsrc = getResources();
		if (rsrc != null)
		{
			Drawable res;
			
			try
			{
				res = rsrc.getDrawable(resID);
			}
			catch (Exception e)
			{
				// If the lookup fails, the previous resDrawable is kept.
				return;
			}
			
			resDrawable = res.mutate();
			applyColorMod();
		}
	}
}
