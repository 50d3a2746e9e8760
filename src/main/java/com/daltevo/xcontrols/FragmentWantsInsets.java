/*
 * A RelativeLayout that, once attached to a window, asks its first child to request a fresh inset
 * dispatch, so that child can apply system-window insets after attaching.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FragmentWantsInsets extends RelativeLayout {

    public FragmentWantsInsets(Context context) {
        super(context);
    }

    public FragmentWantsInsets(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentWantsInsets(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FragmentWantsInsets(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getChildAt returns null when the layout has no children, so an empty layout skips the
        // request.
        if (getChildAt(0) != null)
            getChildAt(0).requestApplyInsets();
    }
}
