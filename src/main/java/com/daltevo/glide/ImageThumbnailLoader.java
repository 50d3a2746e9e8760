/*
 * Glide loader for MediaStore image thumbnail URIs. It claims strings starting with the internal
 * or external thumbnail content URI and asks MediaStore for the stored thumbnail of the ID that
 * MediaStoreLoader parsed; the base fetcher then scales that thumbnail to the requested size.
 */
package com.daltevo.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;

public class ImageThumbnailLoader extends MediaStoreLoader {
    /**
     * Built once, so handles() only does a prefix check per request.
     */
    private static String sInternalContentUriString = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI.toString();
    private static String sExternalContentUriString = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString();

    public ImageThumbnailLoader(Context context) {
        super(context);
    }

    @Override
    protected DataFetcher<Bitmap> createFetcher(ContentResolver contentResolver, String sourceUri, long originalId, int width, int height, Options options) {
        return new ImageThumbnailDataFetcher(contentResolver, originalId, width, height, options);
    }

    @Override
    public boolean handles(String s) {
        return s.startsWith(sInternalContentUriString) || s.startsWith(sExternalContentUriString);
    }


    private static class ImageThumbnailDataFetcher extends ThumbnailFetcher {
        public ImageThumbnailDataFetcher(ContentResolver contentResolver, long originalId, int width, int height,
                                         Options options) {
            super(contentResolver, originalId, width, height, options);
        }

        @Override
        protected void onCancel() {
        }

        /**
         * Requests of at most 96 pixels on both sides use MICRO_KIND and anything larger uses
         * MINI_KIND. For example, 96x96 gets micro and 97x50 gets mini. A null return makes the
         * base fetcher report "Thumbnail not found."
         */
        @Override
        protected Bitmap loadBitmap(ContentResolver contentResolver, long originalId, int width, int height) {
            int kind;
            if (width <= 96 && height <= 96) {
                kind = MediaStore.Images.Thumbnails.MICRO_KIND;
            } else {
                kind = MediaStore.Images.Thumbnails.MINI_KIND;
            }

            return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, originalId, kind, null);
        }
    }
}
