package com.daltevo.common;

import android.view.View;

/**
 * Before API 11 there are neither system UI visibility flags nor a SearchView, so these calls
 * have nothing to act on.
 */
public class BasePlatformUtilities implements IPlatformUtilities {
    @Override
    public void showSystemBar(View container, boolean show) {
    }

    @Override
    public void setOnSystemUiVisibilityChangeListener(View view, CompatibleOnSystemUiVisibilityChangedListener listener) {
    }

    @Override
    public void setSearchViewIconifiedByDefault(View fragmentView, boolean value) {
    }
}
