/*
 * Loads artwork for a media item through Glide and turns it into a Bitmap of an exact pixel size
 * for a caller's callback. buildRequest picks what to load by item type: a tinted resource icon, a
 * FastIcon, or a URL, with error drawables chained on for some types. fetchBitmap applies
 * fit-center or center-crop and loads into a fixed-size target. onDrawableReady then draws
 * whatever arrives, or a tinted fallback icon on failure, centered onto a fresh canvas. The
 * returned Target is the handle cancelRequest needs to stop a pending load.
 */
package com.daltevo.glide;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.MediaItem;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.AlbumColors;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

public class ImageFetcher
{
	private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
	private static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
	private static final int[] EMPTY_STATE_SET = new int[0];

	/**
	 * Used only for remote devices in buildRequest. It greys out a loaded image and returns false
	 * in both callbacks, so Glide still delivers the result or error drawable to the target as
	 * usual. The filter field is read when a resource arrives, not when this listener is built, so
	 * the later static initializer has run by then.
	 */
	private static RequestListener<Drawable> toGrayscaleListener;
	static 
	{
		toGrayscaleListener = new RequestListener<Drawable>()
		{
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
			{
				return false;
			}

			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
			{
				resource.setColorFilter(new ColorMatrixColorFilter(sGrayscaleColorFilter));
				return false;
			}
		};
	}

	/**
	 * A saturation of 0 collapses every color to its luminance, which gives the grayscale filter.
	 */
	private static ColorMatrix sGrayscaleColorFilter = new ColorMatrix();
	static 
	{	
		sGrayscaleColorFilter.setSaturation(0.0f);
	}

	/**
	 * Receives the finished bitmap, already sized to the requested Size, whether the artwork
	 * loaded or a fallback icon was drawn.
	 */
	public interface BitmapReadyCallback
	{
		void onBitmapReady(Bitmap b);
	}

	/**
	 * Convenience overload that turns the dp limits into a Size via Utility.getSizeDp and wraps
	 * the track in a MediaItem before delegating.
	 */
	public static Target<Drawable> fetchBitmap(GlideHost glideHost, TrackMetadata track, int maxWidthDp, int maxHeightDp, boolean centerInside, BitmapReadyCallback callback)
	{
		Size sizeDp = Utility.getSizeDp(glideHost.getContext(), maxWidthDp, maxHeightDp);
		MediaItem item = new MediaItem(track);
		return fetchBitmap(glideHost, item, sizeDp, centerInside, callback);
	}

	public static Target<Drawable> fetchBitmap(final GlideHost glideHost, final MediaItem mediaItem, final Size size, final boolean centerInside, final BitmapReadyCallback callback)
	{
		// Passing true keeps the item's icon resource rather than switching to its artwork
		// resource.
		RequestBuilder<Drawable> builder = ImageFetcher.buildRequest(glideHost, mediaItem, true, callback);
		
		RequestOptions options = new RequestOptions();
		if(centerInside) 
			options = options.fitCenter();
		else
			options = options.centerCrop();

	  	builder = builder.apply(options);
		// Giving the target a fixed width and height makes Glide load at that size instead of
		// measuring a view.
		SimpleTarget<Drawable> rawTarget = new SimpleTarget<Drawable>(size.getWidth(), size.getHeight()) {
			public void onLoadFailed(Drawable placeholder) {
				// A failed load still yields a bitmap: the type-specific fallback icon is rendered
				// in its place, so the callback fires on both paths.
				super.onLoadFailed(placeholder);

				Drawable defaultDrawable = getFallbackDrawable(glideHost, mediaItem);
				onDrawableReady(glideHost, defaultDrawable, centerInside, size, callback);
			}

			public void onResourceReady(Drawable bitmap, Transition<? super Drawable> glideAnimation) {
				onDrawableReady(glideHost, bitmap, centerInside, size, callback);
			}
		};

		builder.into(rawTarget);
		return rawTarget;
	}

	/**
	 * Picks a built-in icon by media kind. mutate() gives the video and album icons their own
	 * state, so the MULTIPLY album-color filter does not tint other users of the same drawable
	 * resource. The image icon is returned untinted.
	 */
	private static Drawable getFallbackDrawable(GlideHost host, MediaItem mediaItem)
	{
		Drawable defaultIcon;
		if(mediaItem.isVideo())
		{
			defaultIcon = host.getContext().getDrawable(R.drawable.ic_movie_icon_solid).mutate();
			defaultIcon.setColorFilter(getAlbumColor(host, mediaItem), PorterDuff.Mode.MULTIPLY);
		}
		else if(mediaItem.isImage()) 
			defaultIcon = host.getContext().getDrawable(R.drawable.ic_image);
		else
		{
			defaultIcon = host.getContext().getDrawable(R.drawable.ic_album_icon_solid).mutate();
			// Apply the color..
			defaultIcon.setColorFilter(getAlbumColor(host, mediaItem), PorterDuff.Mode.MULTIPLY);
		}

		return defaultIcon;
	}

	/**
	 * Renders the drawable into a new ARGB_8888 bitmap of exactly size and passes it to the
	 * callback. A drawable whose intrinsic size already matches is drawn 1:1. Otherwise it is
	 * scaled with its aspect ratio kept and then centered, and cross-multiplying compares the
	 * ratios without floats.
	 */
	private static void onDrawableReady(GlideHost host, Drawable drawable, boolean centerInside, Size size, BitmapReadyCallback callback)
	{
		Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 

		int iconHeight = drawable.getIntrinsicHeight();
		int iconWidth = drawable.getIntrinsicWidth();
		if(iconHeight == size.getHeight() && iconWidth == size.getWidth())
		{
			drawable.setBounds(0, 0, iconWidth, iconHeight);
		}
		else
		{
			// Scale up the icon to fit the thumbnail size.
			if(centerInside)
			{
				// Fit inside: scale to the height when the icon is relatively taller than the box.
				// For a 200x100 box and a 50x50 icon, 100*50 <= 200*50, so the icon becomes
				// 100x100 and leftOffset is (200-100)*0.5 = 50.
				if(size.getHeight() * iconWidth <= size.getWidth() * iconHeight)
				{
					iconWidth = size.getHeight() * iconWidth / iconHeight;
					iconHeight = size.getHeight();
				}
				else
				{
					iconHeight = size.getWidth() * iconHeight / iconWidth;
					iconWidth = size.getWidth();
				}
			}
			else
			{
				// Crop: scale so the icon covers the box and let the other side spill past the
				// canvas. For a 100x100 box and a 200x100 icon, 100*200 > 100*100, so the icon
				// becomes 200x100 with leftOffset -50, and the canvas clips the overflow.
				if(size.getHeight() * iconWidth > size.getWidth() * iconHeight)
				{
					iconWidth = size.getHeight() * iconWidth / iconHeight;
					iconHeight = size.getHeight();
				}
				else
				{
					iconHeight = size.getWidth() * iconHeight / iconWidth;
					iconWidth = size.getWidth();
				}
			}

			// Center the icon in the view.
			int leftOffset = (int) ((float) (size.getWidth() - iconWidth) * 0.5f);
			int topOffset = (int) ((float) (size.getHeight() - iconHeight) * 0.5f);
			drawable.setBounds(leftOffset, topOffset, leftOffset + iconWidth, topOffset + iconHeight); 
		}

		drawable.draw(canvas);
		callback.onBitmapReady(bitmap);
	}

	/**
	 * Clears the pending or finished load held by a target returned from fetchBitmap.
	 */
	public static void cancelRequest(GlideHost host, Target<Drawable> previousDrawable)
	{
		host.with().clear(previousDrawable);
	}

	/**
	 * Chooses what Glide loads for the item. The icon resource is used unless useArtLargeIcon is
	 * false and artwork exists, and a null choice falls back to a per-type default. Resource-icon
	 * URLs load a theme-tinted drawable directly. Other items load a FastIcon when
	 * FastIcon.isFastPathItem allows and the URL otherwise. For devices and generic content, an
	 * error request showing a tinted resource icon is chained on.
	 */
	private static RequestBuilder<Drawable> buildRequest(GlideHost host, MediaItem item, boolean useArtLargeIcon, BitmapReadyCallback callback)
	{
		ArtworkResource image = item.getIconResource();
		if(!useArtLargeIcon && item.getArtworkResource() != null)
			image = item.getArtworkResource();

		ArtworkResource fallbackImage;
		// Audio, video and album items get no fallback here, so a missing image loads a null URL
		// and leaves the failure to the target's fallback drawable.
		switch(MediaItem.getMediaItemTypeFromUpnpClass(item.getContentType()))
		{
		case MediaItem.AUDIO_ITEM_TYPE:
		case MediaItem.VIDEO_ITEM_TYPE:
			fallbackImage = null;
			break;

		case MediaItem.IMAGE_ITEM_TYPE:
			fallbackImage = ResourceIconUrls.BLANK_IMAGE_ICON_URL;
			break;

		case MediaItem.AUDIO_ALBUM_ITEM_TYPE:
			fallbackImage = null;
			break;

		case MediaItem.MESSAGE_ITEM_TYPE:
			fallbackImage = ResourceIconUrls.BLANK_ICON;
			break;

		case MediaItem.DEVICE_ITEM_TYPE:
			fallbackImage = ResourceIconUrls.BLANK_DEVICE_ICON_URL;
			break;
			
		// Remaining types fall back to a folder icon for containers and a file icon otherwise.
		default:
			if(item.isContainer())
				fallbackImage = ResourceIconUrls.FOLDER_ICON_URL;
			else
				fallbackImage = ResourceIconUrls.FILE_ICON_URL;
			break;
		}
		if(image == null) 
			image = fallbackImage;

		RequestBuilder<Drawable> result;
		// A resource icon URL names a bundled drawable, so the tinted drawable itself becomes the
		// Glide model.
		if(image != null && ResourceIconUrls.isResourceIconUrl(image))
		{
			Drawable originalIcon = getTintedVectorDrawable(host, ResourceIconUrls.getResourceId(image));
			result = host.with().load(originalIcon);
		}
		else
		{
			if(host == null)
				throw new RuntimeException("Must call setGlideHost()");
			
			if(item.isAudioAlbumOrFavoritesAudioAlbum() || item.isAudioTrack())
			{
				if(FastIcon.isFastPathItem(item))
				{
					// The FastIcon carries the content directory device info looked up by the
					// item's device ID, and Glide resolves it through the FastIcon loader
					// registered in MyAppGlideModule.
					ClientDeviceInfo clientDeviceInfo = host.getNetworkDeviceDirectory().getContentDirectoryDeviceInfo(item.getDeviceID());
					FastIcon fastIcon = new FastIcon(host.getContext(), clientDeviceInfo, item);
					result = host.with().load(fastIcon);
				}
				else
				{
					result = host.with().load(image != null ? image.getUrl() : null);
				}
			}
			else if(item.isVideo())
			{
				if(FastIcon.isFastPathItem(item))
				{
					ClientDeviceInfo clientDeviceInfo = host.getNetworkDeviceDirectory().getContentDirectoryDeviceInfo(item.getDeviceID());
					FastIcon fastIcon = new FastIcon(host.getContext(), clientDeviceInfo, item);
					result = host.with().load(fastIcon);
				}
				else
				{
					result = host.with().load(image != null ? image.getUrl() : null);
				}
			}
			else if(item.isDevice() && item.isRemoteDevice())
			{
				// The error icon is the fallback resource if it is one and the remote-device icon
				// otherwise. A loaded image is greyed by toGrayscaleListener.
				int errorResource = ResourceIconUrls.isResourceIconUrl(fallbackImage) ? ResourceIconUrls.getResourceId(fallbackImage) : R.drawable.ic_remote_device;
				RequestBuilder<Drawable> requestErrorDrawable = host.with().load(getTintedVectorDrawable(host, errorResource));
				result = host.with().load(image != null ? image.getUrl() : null).listener(toGrayscaleListener).error(requestErrorDrawable);
			}
			else 
			{
				// Content URL.
				int errorResource = ResourceIconUrls.isResourceIconUrl(fallbackImage) ? ResourceIconUrls.getResourceId(fallbackImage) : R.drawable.tv_document;
				// Other content shows the fallback resource icon on error, or the document icon
				// when the fallback is not a resource URL.
				RequestBuilder<Drawable> requestErrorDrawable = host.with().load(getTintedVectorDrawable(host, errorResource));
				{
					RequestBuilder<Drawable> uriBuilder;
					if(FastIcon.isFastPathItem(item))
					{
						ClientDeviceInfo clientDeviceInfo = host.getNetworkDeviceDirectory().getContentDirectoryDeviceInfo(item.getDeviceID());
						FastIcon fastIcon = new FastIcon(host.getContext(), clientDeviceInfo, item);
						uriBuilder = host.with().load(fastIcon);
					}
					else
						uriBuilder = host.with().load(image != null ? image.getUrl() : null);
				
					result = uriBuilder.error(requestErrorDrawable);
				}
			}
		}

		return result;
	}

	private static int getAlbumColor(GlideHost host, MediaItem item)
	{
		return AlbumColors.getAlbumColor(host.getContext(), item);
	}

	/**
	 * Builds a three-state tint: disabled uses the base color's disabled variant, checked uses the
	 * theme's colorPrimary, and everything else uses the base default. It returns null if either
	 * theme attribute fails to resolve. The base attribute must point to a color resource, since
	 * value.resourceId is what gets loaded.
	 */
	private static ColorStateList createDefaultColorStateList(GlideHost glideHost, int baseColorThemeAttr)
	{
		TypedValue value = new TypedValue();
		if(!glideHost.getTheme().resolveAttribute(baseColorThemeAttr, value, true))
			return null;

		ColorStateList baseColor = AppCompatResources.getColorStateList(glideHost.getContext(), value.resourceId);

		if(!glideHost.getTheme().resolveAttribute(androidx.preference.R.attr.colorPrimary, value, true))
			return null;
		int colorControlActivated = value.data;

		int disabledColor = baseColor.getColorForState(DISABLED_STATE_SET, baseColor.getDefaultColor());
		int defaultColor = baseColor.getDefaultColor();

		// ColorStateList returns the color of the first spec that matches, and the empty spec
		// matches everything, so it has to stay last.
		return new ColorStateList(
			new int[][]
			{
				DISABLED_STATE_SET,
				CHECKED_STATE_SET,
				EMPTY_STATE_SET,
			},
			new int[]
			{
				disabledColor,
				colorControlActivated,
				defaultColor,
			}
		);
	}

	/**
	 * Loads the resource with the host's theme, applies the textColorSecondary-based tint list,
	 * and returns the DrawableCompat wrapper.
	 */
	private static Drawable getTintedVectorDrawable(GlideHost host, int drawableResId)
	{
		Drawable originalIcon = host.getContext().getResources().getDrawable(drawableResId, host.getTheme());
		Drawable wrappedDrawable = DrawableCompat.wrap(originalIcon);
		DrawableCompat.setTintList(originalIcon, createDefaultColorStateList(host, android.R.attr.textColorSecondary));
		return wrappedDrawable; 
	}
}
