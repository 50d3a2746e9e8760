/*
 * Lays out its children like a LinearLayoutCompat, but consumes the system window insets it
 * receives so its children never get them.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * A simple view that doesn't propagate a {@link WindowInsets} to its children
 */

public class NoSystemWindowFitView extends LinearLayoutCompat {
    public NoSystemWindowFitView(Context context) {
        super(context);
    }

    public NoSystemWindowFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSystemWindowFitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Consuming the system window part means children see those insets as zero.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return insets.consumeSystemWindowInsets();
    }
}
