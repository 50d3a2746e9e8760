/*
 * Glide model-loader factory for String models that yield InputStreams: each build call returns a
 * new SmbImageLoader made with the Context given to the constructor, and teardown has nothing to
 * release.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class SmbImageLoaderFactory implements ModelLoaderFactory<String, InputStream>
{
    private final Context context;


    public SmbImageLoaderFactory(Context context) {
        this.context = context;
    }


    @Override
    public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory)
    {
        return new SmbImageLoader(context);
    }


    @Override
    public void teardown()
    {
    }
}
