/*
 * Glide model-loader factory for String models that yield Bitmaps: each build call returns a new
 * VideoThumbnailLoader made with the constructor's Context, and teardown has nothing to release.
 */
package com.daltevo.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class VideoThumbnailLoaderFactory implements ModelLoaderFactory<String, Bitmap>
{
    private final Context context;


    public VideoThumbnailLoaderFactory(Context context) {
        this.context = context;
    }


    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory)
    {
        return new VideoThumbnailLoader(context);
    }


    @Override
    public void teardown()
    {
    }
}
