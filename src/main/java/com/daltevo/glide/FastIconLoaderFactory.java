/*
 * Registers fast icon loading with Glide: each build call returns a new FastIconLoader for the
 * stored context and ignores the multi-model factory, and teardown has nothing to release.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class FastIconLoaderFactory implements ModelLoaderFactory<FastIcon, InputStream> {
    private final Context context;

    public FastIconLoaderFactory(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader<FastIcon, InputStream> build(MultiModelLoaderFactory unused) {
        return new FastIconLoader(context);
    }

    @Override
    public void teardown() {
    }
}
