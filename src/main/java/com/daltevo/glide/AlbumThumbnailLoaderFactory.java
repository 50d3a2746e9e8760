/*
 * Registers album thumbnail loading with Glide: each build call returns a new AlbumThumbnailLoader
 * over the stored context and ignores the multi-model factory, and teardown has nothing to
 * release.
 */
package com.daltevo.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AlbumThumbnailLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    private final Context context;

    public AlbumThumbnailLoaderFactory(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory unused) {
        return new AlbumThumbnailLoader(context);
    }

    @Override
    public void teardown() {
    }
}
