/*
 * Pads itself by the system window insets while mFit is true, and drops that padding when it is
 * false. Insets arrive through onApplyWindowInsets on API 20 and later, and through the older
 * fitSystemWindows path below that. Attaching to a window and changing mFit both re-request inset
 * dispatch, so the padding follows the flag without waiting for the next inset change.
 */
package com.daltevo.xcontrols;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class FitSystemWindowsLayout extends FrameLayout {
    private boolean mFit = true;

    public FitSystemWindowsLayout(Context context) {
        super(context);
        init();
    }

    public FitSystemWindowsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FitSystemWindowsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFitsSystemWindows(true);
    }

    public boolean isFit() {
        return mFit;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // KITKAT_WATCH is API 20, the level that introduced requestApplyInsets. Older devices fall
        // back to the deprecated requestFitSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            requestApplyInsets();
        else
            requestFitSystemWindows();
    }

    public void setFit(boolean fit) {
        // An unchanged flag returns early, which avoids a needless inset pass.
        if (mFit == fit)
            return;
        mFit = fit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            requestApplyInsets();
        else
            requestFitSystemWindows();
    }
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (mFit) {
            setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returning true marks the insets as consumed, so they stop here. Returning false lets
            // the framework keep offering them to other views.
            return true;
        } else {
            setPadding(0, 0, 0, 0);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (mFit) {
            setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // When fitting, the consumed copy is returned so descendants do not pad for the same
            // system bars again. When not fitting, the insets are returned untouched so children
            // can apply them themselves.
            return insets.consumeSystemWindowInsets();
        } else {
            setPadding(0, 0, 0, 0);
            return insets;
        }
    }
}
