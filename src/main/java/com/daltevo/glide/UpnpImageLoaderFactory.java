/*
 * Glide model-loader factory for UpnpImage models: each build call returns a new UpnpImageLoader
 * made with the constructor's Context, and teardown has nothing to release.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class UpnpImageLoaderFactory implements ModelLoaderFactory<UpnpImage, InputStream>
{
    private final Context context;


    public UpnpImageLoaderFactory(Context context) {
        this.context = context;
    }


    @Override
    public ModelLoader<UpnpImage, InputStream> build(MultiModelLoaderFactory multiFactory)
    {
        return new UpnpImageLoader(context);
    }


    @Override
    public void teardown()
    {
    }
}
