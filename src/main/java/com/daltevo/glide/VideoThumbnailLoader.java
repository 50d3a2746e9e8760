/*
 * Glide loader for MediaStore video thumbnails, built on MediaStoreLoader. It accepts only URI
 * strings under the internal or external video-thumbnail content URIs. For those, it creates a
 * fetcher whose loadBitmap asks MediaStore for a micro or mini thumbnail by id, chosen from the
 * requested size. Cancelling the fetcher has no effect of its own.
 */
package com.daltevo.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;

public class VideoThumbnailLoader extends MediaStoreLoader
{
    /**
     * Both prefixes are turned into strings once, so handles only needs to run startsWith checks.
     */
    private static String sInternalContentUriString = MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI.toString();
    private static String sExternalContentUriString = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.toString();


    public VideoThumbnailLoader(Context context) {
        super(context);
    }


    @Override
    protected DataFetcher<Bitmap> createFetcher(ContentResolver resolver, String mediaUri, long id, int width, int height, Options options)
    {
        return new VideoThumbnailDataFetcher(resolver, mediaUri, id, width, height, options);
    }


    @Override
    public boolean handles(String mediaUri)
    {
        return (mediaUri.startsWith(sInternalContentUriString) ||
                mediaUri.startsWith(sExternalContentUriString));
    }


    private static class VideoThumbnailDataFetcher extends MediaStoreLoader.ThumbnailFetcher
    {
        public VideoThumbnailDataFetcher(ContentResolver resolver, String mediaUri, long id, int width, int height, Options options)
        {
            // mediaUri is not passed on; the parent fetcher works from the id.
            super(resolver, id, width, height, options);
        }


        @Override
        protected Bitmap loadBitmap(ContentResolver resolver, long id, int width, int height)
        {
            // Both dimensions must be at most 96 to get MICRO_KIND: 96x96 gets MICRO_KIND, while
            // 96x97 gets MINI_KIND.
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                    (width <= 96 && height <= 96 ? MediaStore.Video.Thumbnails.MICRO_KIND :
                            MediaStore.Video.Thumbnails.MINI_KIND), null);
        }


        /**
         * Left empty, so cancelling a fetch does not stop an ongoing thumbnail query.
         */
        @Override
        protected void onCancel()
        {
        }
    }
}
