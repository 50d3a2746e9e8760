/*
 * A view that shows a media item's picture by choosing an image source and either setting a
 * built-in drawable directly or starting a Glide load into itself. setMediaItem skips items that
 * areEquivalent to the current one; otherwise startRequest picks the item's icon or artwork, falls
 * back to a per-type built-in icon, and branches by item kind into requests with failure listeners
 * or error requests. Built-in icons go through getTintedVectorDrawable, which tints them from the
 * theme. setImageDrawable reports each decoded bitmap to an optional listener, and failure
 * listeners report a tint color instead. setGlideHost must be called before any item that needs
 * Glide, or startRequest throws.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Utility;
import com.daltevo.glide.FastIcon;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.MediaItem;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

public class UrlImageView extends AppCompatImageView
{
    public interface OnBitmapReadyListener 
    {
        void onImageBitmapReady(Bitmap bitmap);
        void onTintedImageLoaded(@ColorInt int bkgColor);
    }

    /**
     * Requests using these options bypass both the disk and the memory cache and prefer RGB_565,
     * which decodes at 2 bytes per pixel instead of 4 for ARGB_8888.
     */
    private static RequestOptions          noCacheOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .format(DecodeFormat.PREFER_RGB_565)
            .skipMemoryCache(true);


    // attributes---
    private static final           int[]   CHECKED_STATE_SET = { android.R.attr.state_checked };
    /**
     * A negated attribute matches views in which that state is absent, so this set matches a
     * disabled view.
     */
    private static final           int[]   DISABLED_STATE_SET = { -android.R.attr.state_enabled };
    /**
     * Told about each bitmap that reaches setImageDrawable, and about the tint color when a
     * colored fallback icon replaces a failed load.
     */
    private OnBitmapReadyListener bitmapReadyListener;
    /**
     * Saturation-zero matrix shared by every instance, used by toGrayscaleListener; each
     * constructor replaces it with an equal matrix.
     */
    private static ColorMatrix sGrayscaleColorFilter;
    private boolean mColorizeVectors;
    private boolean                        mGrayVectors  = true;

    // members-----
    private                        GlideHost glideHost;
    private                        MediaItem mediaItem;
    private boolean useThumbnails = true;

    // methods------------------------------------------------------------------------------------

    public UrlImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // setSaturation(0) builds a matrix that maps each color to its luminance, giving
        // grayscale.
        sGrayscaleColorFilter = new ColorMatrix();
        sGrayscaleColorFilter.setSaturation(0);
        init(attrs, defStyle);
    }

    public UrlImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        sGrayscaleColorFilter = new ColorMatrix();
        sGrayscaleColorFilter.setSaturation(0);
        init(attrs, 0);
    }

    public UrlImageView(Context context)
    {
        super(context);
        sGrayscaleColorFilter = new ColorMatrix();
        sGrayscaleColorFilter.setSaturation(0);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.UrlImageView, defStyle, 0);
        // Index 1 of the styleable array feeds mGrayVectors and index 0 feeds mColorizeVectors;
        // the field values serve as defaults when the attribute is absent.
        mGrayVectors = a.getBoolean(1, mGrayVectors);
        mColorizeVectors = a.getBoolean(0, mColorizeVectors);
        // TypedArray instances are pooled, so it is returned once both values are read.
        a.recycle();
    }

    // settings/getters:

    public GlideHost getGlideHost()
    {
        return (this.glideHost);
    }

    public void setGlideHost(GlideHost glideHost)
    {
        this.glideHost = glideHost;
    }

    
    private int getAlbumColor(MediaItem mediaItem)
    {
        return AlbumColors.getAlbumColor(getContext(), mediaItem);
    }


    private void startRequest()
    {
        // Any background from an earlier item is dropped before the new image is chosen.
        setBackground(null);

        if (mediaItem == null)
        {
            // A null item only cancels the pending load; with no host yet there is nothing to
            // cancel.
            if (glideHost != null)
            {
                glideHost.with().clear(this);
            }
            return;
        }

        ArtworkResource icon = mediaItem.getIconResource();
        // Thumbnails off means full artwork is preferred, but the icon is kept when the item has
        // no artwork.
        if (useThumbnails == false)
        {
            if (mediaItem.getArtworkResource() != null)
                icon = mediaItem.getArtworkResource();
        }

        // built-in icon used when the item has no icon of its own
        ArtworkResource fallbackResource = null;
        // Audio types leave the fallback null, so an audio item without an icon reaches Glide with
        // a null URL; that load fails and albumRequestListener draws a colored album icon.
        switch (MediaItem.getMediaItemTypeFromUpnpClass(mediaItem.getContentType()))
        {
            case MediaItem.AUDIO_ITEM_TYPE:
            case MediaItem.AUDIO_ALBUM_ITEM_TYPE:
                break;

            case MediaItem.VIDEO_ITEM_TYPE:
                fallbackResource = ResourceIconUrls.BLANK_VIDEO_ICON_URL;
                break;

            case MediaItem.IMAGE_ITEM_TYPE:
                fallbackResource = ResourceIconUrls.BLANK_IMAGE_ICON_URL;
                break;

            case MediaItem.MESSAGE_ITEM_TYPE:
                fallbackResource = ResourceIconUrls.IC_BLANK;
                break;

            case MediaItem.CONTAINER_ITEM_TYPE:
                fallbackResource = ResourceIconUrls.TV_FOLDER;
                break;

            case MediaItem.DEVICE_ITEM_TYPE:
                fallbackResource = ResourceIconUrls.BLANK_DEVICE_ICON_URL;
                break;

            default:
                if (mediaItem.isContainer())
                {
                    fallbackResource = ResourceIconUrls.FOLDER_ICON_URL;
                }
                else
                {
                    fallbackResource = ResourceIconUrls.FILE_ICON_URL;
                }
                break;
        }

        if (icon == null)
        {
            icon = fallbackResource;
        }

        // Built-in icons are set directly without Glide; the clear call first cancels any load
        // already targeting this view so it cannot overwrite the new drawable.
        if (ResourceIconUrls.isResourceIconUrl(icon))
        {
            glideHost.with().clear(this);
            setImageDrawable(getTintedVectorDrawable(ResourceIconUrls.getResourceId(icon)));
            return;
        }

        com.bumptech.glide.RequestBuilder<Drawable> rb = null;

        GlideHost glideHost = getGlideHost();
        if (glideHost == null)
        {
            // Checked only here because built-in icons need no host.
            throw new RuntimeException("Must call setGlideHost()");
        }

        if (mediaItem.isAudioAlbumOrFavoritesAudioAlbum() || mediaItem.isAudioTrack())
        {
            String url = null;

            // Items on the fast path are loaded through a FastIcon model built from the item and
            // its content directory device info, looked up by the item's device ID.
            if (FastIcon.isFastPathItem(mediaItem))
            {
                ClientDeviceInfo deviceInfo = glideHost
                        .getNetworkDeviceDirectory()
                        .getContentDirectoryDeviceInfo(
                                mediaItem.getDeviceID());
                FastIcon fastIcon = new FastIcon(getContext(),
                        deviceInfo, mediaItem);
                rb = glideHost.with().load(fastIcon);
            } else
            {
                // The icon may still be null here, since audio types get no fallback.
                url = icon != null ?  icon.getUrl() : null;
                rb = glideHost.with().load(url);
            }

            // Failure is handled by this listener rather than an error request, so album art
            // always falls back to a colored album icon.
            rb = rb.listener(albumRequestListener);
        }
        else if (mediaItem.isVideo())
        {
            if (FastIcon.isFastPathItem(mediaItem))
            {
                ClientDeviceInfo deviceInfo = glideHost
                        .getNetworkDeviceDirectory()
                        .getContentDirectoryDeviceInfo(
                                mediaItem.getDeviceID());
                FastIcon fastIcon = new FastIcon(getContext(),
                        deviceInfo, mediaItem);
                rb = glideHost.with().load(fastIcon);
            } else
            {
                rb = glideHost.with().load(icon.getUrl());
            }

            // on failure, show a colored movie icon instead
            rb = rb.listener(videoRequestListener);
        }
        else if (mediaItem.isDevice() && mediaItem.isRemoteDevice())
        {
            // force grayscale if remote device

            int resourceId = ResourceIconUrls.isResourceIconUrl(fallbackResource) ? ResourceIconUrls.getResourceId(fallbackResource) : R.drawable.ic_remote_device;
            // The built-in drawable is loaded as a separate request and used only if the URL load
            // fails; the fallback resource is used when it names a built-in icon, otherwise the
            // remote device icon. A successful load is grayed by toGrayscaleListener.
            RequestBuilder<Drawable> rb1 = glideHost.with().load(getTintedVectorDrawable(resourceId));
            rb = glideHost.with().load(icon.getUrl()).listener(toGrayscaleListener).error(rb1);
        }
        else
        {
            // Same error fallback as the device case, defaulting to a document icon when the
            // fallback is not a built-in resource.
            int resourceId = ResourceIconUrls.isResourceIconUrl(fallbackResource) ? ResourceIconUrls.getResourceId(fallbackResource) : R.drawable.tv_document;
            RequestBuilder<Drawable> rb1 = glideHost.with().load(getTintedVectorDrawable(resourceId));
            if (FastIcon.isFastPathItem(mediaItem))
            {
                ClientDeviceInfo deviceInfo = glideHost
                        .getNetworkDeviceDirectory()
                        .getContentDirectoryDeviceInfo(
                                mediaItem.getDeviceID());
                FastIcon fastIcon = new FastIcon(getContext(),
                        deviceInfo, mediaItem);
                rb = glideHost.with().load(fastIcon).error(rb1);
            } else
            {
                rb = glideHost.with().load(icon.getUrl()).error(rb1);
            }
        }

        // Default caching and no cross-fade are used only when the host reports caching and
        // thumbnails are on; every other request skips both caches and cross-fades in.
        if (glideHost.isCached() && useThumbnails())
        {
            // cache only, dont set CrossFade
        }
        else
        {
            rb = rb.apply(noCacheOptions).transition(DrawableTransitionOptions.withCrossFade());
        }
        rb.into(this);
    }

    /**
     * Builds a three-state list from a theme color attribute; returns null when either attribute
     * does not resolve or any step throws.
     */
    private ColorStateList createDefaultColorStateList(int colorType) {
        TypedValue value = new TypedValue();
        android.content.res.Resources.Theme theme;
        try {
            theme = getContext().getTheme();
            // The attribute must resolve to a color state list resource, whose value.resourceId is
            // then loaded.
            if (theme.resolveAttribute(colorType, value, true)) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), value.resourceId);

                // the theme's primary color is used for the checked state
                if (theme.resolveAttribute(androidx.preference.R.attr.colorPrimary, value, true)) {
                    // With resolveRefs true, value.data holds the resolved color value.
                    int colorPrimary = value.data;
                    // use textColorSecondary for default state
                    int colorSecondary = colorStateList.getDefaultColor();
                    // The disabled color comes from the source list, falling back to its default
                    // color when it defines no disabled state.
                    int disabledColor = colorStateList.getColorForState(DISABLED_STATE_SET, colorSecondary);
                    // ColorStateList takes the first state set that matches, so disabled wins over
                    // checked, and EMPTY_STATE_SET matches any state, making it the default;
                    // reordering would change which color shows.
                    return new ColorStateList(new int[][]{
                            DISABLED_STATE_SET, CHECKED_STATE_SET, EMPTY_STATE_SET
                    }, new int[]{
                            disabledColor, colorPrimary, colorSecondary
                    });
                }
            }
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private Drawable getTintedVectorDrawable(int resourceID)
    {
        // Loading with the context's theme lets theme attributes in the drawable resolve.
        Drawable d = getContext().getResources().getDrawable(resourceID, getContext().getTheme());

        if (mGrayVectors)
        {
            ColorStateList csl = null;
            // mutate gives this drawable its own state, so the tint does not change other
            // drawables loaded from the same resource.
            Drawable tintedDrawable = d.mutate(); // mutate so each image tints independently
            d = DrawableCompat.wrap(tintedDrawable);
            ColorStateList cslDefault = createDefaultColorStateList(android.R.attr.textColorSecondary);
            csl = cslDefault;
            // The tint goes on the mutated drawable inside the wrapper that is returned; a null
            // list from createDefaultColorStateList leaves it untinted.
            DrawableCompat.setTintList(tintedDrawable, csl);
        }
        else if (mColorizeVectors)
        {
            // colorized vectors are returned untinted
        }

        return d;
    }

    private void stopRequest()
    {
        if (glideHost != null)
        {
            glideHost.with().clear(this);
        }
    }


    /**
     * Cancels any Glide load first, so a late result cannot replace the resource set here.
     */
    @Override
    public void setImageResource(int resId)
    {
        if (glideHost != null)
        {
            glideHost.with().clear(this);
        }
        super.setImageResource(resId);
    }

    public void setMediaItem(MediaItem mediaItem, boolean forContextMenu)
    {
        // An equivalent item only replaces the stored reference, so getMediaItem returns the
        // newest object while the image already shown is not reloaded.
        if (areEquivalent(mediaItem, this.mediaItem))
        {
            this.mediaItem = mediaItem;
            return;
        }

        this.mediaItem = mediaItem;
        startRequest();
    }

    /**
     * Two nulls are equivalent, one null is not; otherwise device ID, node ID, content type, icon
     * resource and artwork resource must all match.
     */
    private static boolean areEquivalent(MediaItem mi1, MediaItem mi2)
    {
        if (mi1 == null)
        {
            return mi2 == null;
        }

        if (mi2 == null)
        {
            return false;
        }

        if (!mi1.getDeviceID().equals(mi2.getDeviceID()))
        {
            return false;
        }

        if (!mi1.getNodeID().equals(mi2.getNodeID()))
        {
            return false;
        }

        if (!Utility.compareStrings(mi1.getContentType(), mi2.getContentType()))
        {
            return false;
        }

        if (!Utility.equals(mi1.getIconResource(), mi2.getIconResource()))
        {
            return false;
        }

        if (!Utility.equals(mi1.getArtworkResource(), mi2.getArtworkResource()))
        {
            return false;
        }

        return true;
    }

    public void setMediaItem(MediaItem mediaItem)
    {
        setMediaItem(mediaItem, false);
    }

    public MediaItem getMediaItem()
    {
        return mediaItem;
    }

    /**
     * Cancels the current load, for example when the view is reused for another item.
     */
    public void recycle()
    {
        stopRequest();
    }

    public void setUseThumbnails(boolean val)
    {
        useThumbnails = val;
    }

    public boolean useThumbnails()
    {
        return useThumbnails;
    }

    /**
     * Wraps the resource in a new MediaItem so it takes the same startRequest path and equivalence
     * check as any item.
     */
    public void setIcon(ArtworkResource artworkResource)
    {
        MediaItem mediaItem = new MediaItem("$image$", "", artworkResource,
                artworkResource.getUrl(), "");

        setMediaItem(mediaItem);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        // The listener check comes first, so with no listener the drawable goes straight to the
        // superclass.
        Drawable drawableBitmapSource = null;

        if (bitmapReadyListener != null)
        {
            if (drawable instanceof TransitionDrawable)
            {
                TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
                int numberOfLayers = transitionDrawable.getNumberOfLayers();
                // A cross-fade arrives as a TransitionDrawable whose last layer is the incoming
                // image; with two layers, index 1 is read.
                drawableBitmapSource = transitionDrawable.getDrawable(numberOfLayers - 1);
            } else
            {
                drawableBitmapSource = drawable;
            }

            // Only bitmap-backed drawables are reported; vector and other drawables reach the
            // superclass without a callback.
            if (drawableBitmapSource instanceof BitmapDrawable)
            {
                bitmapReadyListener.onImageBitmapReady(((BitmapDrawable) drawableBitmapSource).getBitmap());
            }
        }

        super.setImageDrawable(drawable);
    }

    private static final int COLORIZED_ICON_ALPHA = 192;

    private void notifyBitmapListenerOfColoredIcon(@ColorInt int defaultVectorColor)
    {
        if (bitmapReadyListener != null)
        {
            // The icon color and COLORIZED_ICON_ALPHA are passed to AlbumColors.darkenColor, and
            // the result is sent to onTintedImageLoaded.
            int darkenColor = AlbumColors.darkenColor(defaultVectorColor, COLORIZED_ICON_ALPHA);
            bitmapReadyListener.onTintedImageLoaded(darkenColor);
        }
    }

    public void setOnBitmapReady(OnBitmapReadyListener listener)
    {
        bitmapReadyListener = listener;
    }

    /**
     * Returning false on failure lets Glide run the error request, and on success lets Glide set
     * the image after the grayscale filter is applied.
     */
    private RequestListener<Drawable>      toGrayscaleListener = new RequestListener<Drawable>()
    {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource)
        {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource)
        {

            resource.setColorFilter(new ColorMatrixColorFilter(sGrayscaleColorFilter));
            return false;
        }
    };

    /**
     * Returning true from onLoadFailed marks the failure as handled, so Glide does not show its
     * own error drawable over the album icon.
     */
    RequestListener<Drawable> albumRequestListener = new RequestListener<Drawable>()
    {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource)
        {
            // On load failed, just load a blank album icon, with a color
            Drawable albumIcon = glideHost.getContext().getDrawable(R.drawable.ic_album_icon_solid).mutate();
            // The color comes from the item held when the failure arrives.
            int albumColor = getAlbumColor(mediaItem);
            albumIcon.setColorFilter(albumColor, PorterDuff.Mode.MULTIPLY);

            // super.setImageDrawable bypasses the bitmap listener; it is told about the color instead
            UrlImageView.super.setImageDrawable(albumIcon);
            notifyBitmapListenerOfColoredIcon(albumColor);

            return true;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource)
        {
            return false;
        }        
    };

    /**
     * Same as the album listener but with a movie icon; the color is derived the same way from the
     * current item.
     */
    RequestListener<Drawable> videoRequestListener = new RequestListener<Drawable>()
    {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
        {
            int albumColor = getAlbumColor(mediaItem);

            // On load failed, just load a movie icon, with a color
            Drawable videoIcon = glideHost.getContext().getDrawable(R.drawable.ic_movie_icon_solid).mutate();
            videoIcon.setColorFilter(albumColor, PorterDuff.Mode.MULTIPLY);

            // super.setImageDrawable bypasses the bitmap listener; it is told about the color instead
            UrlImageView.super.setImageDrawable(videoIcon);
            notifyBitmapListenerOfColoredIcon(albumColor);

            return true;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
        {
            // Returning false lets Glide set the loaded image, which passes through
            // setImageDrawable and its bitmap callback.
            return false;
        }
    };
}
