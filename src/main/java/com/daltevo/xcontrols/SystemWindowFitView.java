/*
 * A vertical LinearLayoutCompat that returns window insets untouched without calling the
 * superclass, so it applies no system-window padding itself and leaves the insets unconsumed for
 * later views.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.appcompat.widget.LinearLayoutCompat;

public class SystemWindowFitView extends LinearLayoutCompat {

    public SystemWindowFitView(Context context) {
        super(context);
    }

    public SystemWindowFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemWindowFitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Skipping super here is what stops the default fitsSystemWindows padding from being applied
     * to this layout.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return insets;
    }
}
