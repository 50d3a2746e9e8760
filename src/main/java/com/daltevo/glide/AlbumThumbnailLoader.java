/*
 * Produces center-cropped album thumbnails as Bitmaps for Glide, for album-art content URLs.
 * loadBitmap, the ThumbnailFetcher override, first tries an artwork file from ArtworkResource,
 * decoding it with a power-of-two sample size. If that gives nothing, it falls back to the media
 * store's album artwork URI, where Android Q and later try loadThumbnail before a manual decode.
 * Both decode paths end in resizeBitmap, which scales and crops to exactly the requested size.
 */
package com.daltevo.glide;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.MusicUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumThumbnailLoader extends MediaStoreLoader{
    private static String sInternalContentUriString
            = "content://media/external/audio/albumart";
    private static String sExternalContentUriString
            = "content://media/external/audio/albumart";

    public AlbumThumbnailLoader(Context context) {
        super(context);
    }

    /**
     * Hands the URL and album id to a new fetcher for each load.
     */
    protected DataFetcher<Bitmap> createFetcher(
            ContentResolver contentResolver,
            String url,
            long albumId,
            int width, int height,
            Options options) {
        return new AlbumThumbnailFetcher(contentResolver, url, albumId, width, height, options);
    }
    @Override
    public boolean handles(String url) {
        // Both prefixes are the same string, so a single prefix match decides.
        if (url.startsWith(sInternalContentUriString) || url.startsWith(sExternalContentUriString))
            return true;

        return false;
    }

    private static class AlbumThumbnailFetcher extends ThumbnailFetcher {
        private final String uri;
        private final Options options;
        /**
         * Set only by getInputStream, and closed and cleared in cleanup.
         */
        private InputStream stream;

        public AlbumThumbnailFetcher(
                ContentResolver contentResolver,
                String uri,
                long albumId,
                int width, int height,
                Options options) {
            super(contentResolver, albumId, width, height, options);
            this.uri = uri;
            this.options = options;
        }

        @Override
        protected Bitmap loadBitmap(
                ContentResolver contentResolver,
                long mediaId,
                int width, int height) {
            // The media store is only consulted when the file path returns null: no file, a zero
            // size, a failed decode or any exception.
            Bitmap bitmap = loadAlbumArtworkFileBitmap(contentResolver, mediaId, width, height);
            if (bitmap == null)
                bitmap = loadAlbumBitmap(contentResolver, mediaId, width, height);
            return bitmap;
        }

        private Bitmap loadAlbumBitmap(
                ContentResolver contentResolver,
                long mediaId,
                int width, int height) {
            // The album id is appended to MusicUtils.ALBUM_ARTWORK_URI.
            Uri uri = ContentUris.withAppendedId(MusicUtils.ALBUM_ARTWORK_URI, mediaId);
            // An IOException from loadThumbnail counts as no thumbnail, and the code falls through
            // to the descriptor decode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bitmap bitmap = null;
                try {
                    bitmap = contentResolver.loadThumbnail(uri, new Size(width, height), null);
                } catch (IOException e) {
                } // ignore
                if (bitmap != null)
                    return bitmap;
            }
            // An id of 0 skips the descriptor decode, though on Q and later the thumbnail attempt
            // has already run.
            if (mediaId == 0)
                return null;
            // try-with-resources closes the descriptor, and any IOException, including a missing
            // file, yields null.
            try (ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r")) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // A bounds-only decode returns no bitmap but fills outWidth and outHeight.
                bitmapOptions.inJustDecodeBounds = true;
                Bitmap wholeBitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);

                // find the best scaling factor for the desired dimensions
                int wholeBitmapWidth = bitmapOptions.outWidth >> 1;
                int wholeBitmapHeight = bitmapOptions.outHeight >> 1;
                // Example: a 1000x800 image for a 100x100 target starts at 500x400, halves to
                // 250x200 with power 2, then to 125x100 with power 4, and stops because 125 is not
                // above 199, so inSampleSize is 4.
                int bitmapDivisorPower = 1;
                while (wholeBitmapWidth > (2 * width - 1)
                        && wholeBitmapHeight > (2 * height - 1)) {
                    wholeBitmapWidth >>= 1;
                    wholeBitmapHeight >>= 1;
                    bitmapDivisorPower <<= 1;
                }
                bitmapOptions.inSampleSize = bitmapDivisorPower;
                // The second decode, with the sample size, actually allocates pixels.
                bitmapOptions.inJustDecodeBounds = false;
                wholeBitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bitmapOptions);
                if (wholeBitmap == null)
                    return null;

                wholeBitmap = resizeBitmap(wholeBitmap, width, height);
                return wholeBitmap;
            } catch (IOException e) {
                return null;
            }
        }

        private Bitmap loadAlbumArtworkFileBitmap(
                ContentResolver resolver,
                long mediaId,
                int width, int height) {

            // A zero target size cannot form an output bitmap, so no work is done.
            if (width == 0 || height == 0)
                return null;

            // A null file means no artwork is stored on disk for this album.
            File file = ArtworkResource.getAlbumArtworkFile(mediaId, resolver);
            if (file == null)
                return null;

            try {
                // Read the bitmap width and height, but do not decode the bitmap.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false; // we're reading full resolution, always without scaling.
                options.inJustDecodeBounds = true;
                try (InputStream is = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(is, null, options);
                }
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                // Zero bounds mean the file could not be read as an image.
                if (imageWidth == 0 || imageHeight == 0)
                    return null;

                // Find the best scaling factor for the desired dimensions.  Use factors
                // of 2, to speed up the conversion process.
                int divisorPower = 1;
                // Example: a 1000x800 image for a 100x100 target doubles to 2 (200 < 1000, 200 <
                // 800), then 4 (400 < 1000, 400 < 800), then stops at 800 < 800, so it decodes at
                // about 250x200, still no smaller than the target.
                while (divisorPower * width * 2 < imageWidth
                        && divisorPower * height * 2 < imageHeight) {
                    divisorPower = divisorPower * 2;
                }
                // Fresh options clear inJustDecodeBounds, so this decode returns pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = divisorPower;
                Bitmap artwork = null;
                try (InputStream is = new FileInputStream(file)) {
                    artwork = BitmapFactory.decodeStream(is, null, options);
                }
                if (artwork == null)
                    return null;

                // return bitmap scaled and cropped to width, height.
                Bitmap bitmap = resizeBitmap(artwork, width, height);
                // resizeBitmap draws into a new bitmap, so the sampled intermediate can be
                // released at once.
                artwork.recycle();
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }

        private Bitmap resizeBitmap(Bitmap source, int width, int height) {
            // RGB_565 drops alpha and uses two bytes per pixel.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

// Calculate the source rectangle to crop from
            Rect targetRect = new Rect(0, 0, width, height);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            Rect bmpRect = new Rect(0, 0, source.getWidth(), source.getHeight());

// Set the source rect so that bmpRect will be mapped
// onto targetRect as per MATRIX_CENTER_CROP semantics

            if (targetRect.width() * (long) bmpRect.height() / bmpRect.width() > targetRect.height()) {
                // Too tall.  Crop top and bottom
                int adjLength = bmpRect.width() * targetRect.height() / targetRect.width();
                // The excess height is split equally between top and bottom, keeping the crop
                // centered.
                bmpRect.top = (bmpRect.height() - adjLength) / 2;
                bmpRect.bottom = bmpRect.top + adjLength;
            } else {
                // Too wide.  Crop left and right
                int adjLength = bmpRect.height() * targetRect.width() / targetRect.height();
                // Example: a 250x200 source for a 100x100 target gives 100*200/250 = 80, not above
                // 100, so adjLength is 200*100/100 = 200, left 25 and right 225, which crops a
                // centered 200x200 square.
                bmpRect.left = (bmpRect.width() - adjLength) / 2;
                bmpRect.right = bmpRect.left + adjLength;
            }

// Copy from bmpRect from source, and paint to target rect
            canvas.drawBitmap(source, bmpRect, targetRect, paint);
            return bitmap;
        }

        /**
         * The stream is kept in the field so that cleanup can close it; a missing URI returns
         * null.
         */
        private InputStream getInputStream(ContentResolver contentResolver,  Uri uri) {
            try {
                stream = contentResolver.openInputStream(uri);
            }
            catch (FileNotFoundException e) {
                return null;
            }
            return stream;
        }

        /**
         * Cancellation is not acted on, so a decode already running completes.
         */
        @Override
        protected void onCancel() {

        }

        @Override
        public void cleanup() {
            // Closes this fetcher's stream before the base class cleans up.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {}
                stream = null;
            }
            super.cleanup();
        }
    }
}
