/*
 * Implements IPlatformUtilities with the framework View system-UI visibility API and
 * android.widget.SearchView. It dims or restores the system bars by toggling only the low-profile
 * flag, and it adapts the framework visibility callback to the interface's own listener type.
 */
package com.daltevo.common;

import android.view.View;
import android.widget.SearchView;

public class HoneycombPlatformUtilities implements IPlatformUtilities {
    @Override
    public void showSystemBar(View container, boolean show) {
        int newVis = container.getSystemUiVisibility();
        // Only the low-profile bit changes; every other visibility flag keeps its current value.
        if (!show)
            newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        else
            newVis &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        int curVis = container.getSystemUiVisibility();
        // setSystemUiVisibility is called only when the flag actually changes, so no update is
        // issued when the bars are already in the requested state.
        if (curVis != newVis)
            container.setSystemUiVisibility(newVis);
    }

    @Override
    public void setOnSystemUiVisibilityChangeListener(View view, final CompatibleOnSystemUiVisibilityChangedListener listener) {
        if (listener != null) {
            view.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    listener.onSystemUiVisibilityChange(visibility);
                }
            });
        }
        else {
            // A null listener removes any previously installed callback.
            view.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * The View must be an android.widget.SearchView; any other view fails the cast with
     * ClassCastException.
     */
    @Override
    public void setSearchViewIconifiedByDefault(View searchView, boolean value) {
        ((SearchView)searchView).setIconifiedByDefault(value);
    }
}
