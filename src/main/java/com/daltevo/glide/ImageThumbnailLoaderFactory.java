/*
 * Glide factory that hands out an ImageThumbnailLoader bound to the context given at construction.
 * It holds no other state, so teardown has nothing to release.
 */
package com.daltevo.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ImageThumbnailLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    private final Context context;

    public ImageThumbnailLoaderFactory(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory factory) {
        return new ImageThumbnailLoader(context);
    }

    @Override
    public void teardown() {
        // Do nothing.
    }
}
