/*
 * Declares UI operations that differ by platform: dimming the system bars, listening for
 * visibility changes and setting search view iconification. It has its own listener type, which
 * implementations connect to the framework callback.
 */
package com.daltevo.common;

import android.view.View;

public interface IPlatformUtilities {

    interface CompatibleOnSystemUiVisibilityChangedListener {
        void onSystemUiVisibilityChange(int visibility);
    }

    void showSystemBar(View container, boolean show);

    void setOnSystemUiVisibilityChangeListener(View view, CompatibleOnSystemUiVisibilityChangedListener listener);

    void setSearchViewIconifiedByDefault(View fragmentView, boolean value);
}
