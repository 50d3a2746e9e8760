/*
 * Frame layout that pads its content below the status bar and draws a drawable over that top
 * strip. onApplyWindowInsets records the status bar height and sets the top padding, onLayout
 * sizes the drawable to the full width and that height, and onDraw paints it. The drawable comes
 * from styled attribute 0; without it only the padding applies.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.daltevo.netcaster.R;

/**
 * A frame that draws a scrim over the status bar area and pads its content below it
 */

public class StatusBarScrim extends FrameLayout {

    private Drawable mStatusBarScrim;
    private int statusBarHeight;
    private boolean hasLayout;

    public StatusBarScrim(Context context) {
        super(context);
        init(null, 0);
    }

    public StatusBarScrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StatusBarScrim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    public StatusBarScrim(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle) {
        init(attrs, defStyle, 0);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        // FrameLayout skips onDraw by default, so this is needed for the scrim to be painted.
        setWillNotDraw(false);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.StatusBarScrim, defStyle, defStyleRes);

        if (a.hasValue(0)) {
            mStatusBarScrim = a.getDrawable(0);
            // Mutating keeps bounds and state changes from reaching other users of the same
            // drawable resource; the callback lets the drawable invalidate this view.
            mStatusBarScrim = mStatusBarScrim.mutate();
            mStatusBarScrim.setCallback(this);
        }

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // hasLayout is set first so the scrim bounds are set on the first layout pass.
        hasLayout = true;
        refreshDrawables();
    }

    /**
     * Bounds are set only after the first layout, since getWidth() is zero until then; example:
     * width 1080 and a 63 pixel status bar give bounds (0,0,1080,63).
     */
    private void refreshDrawables() {
        if (hasLayout && mStatusBarScrim != null) {
            Rect bounds = new Rect(0, 0, getWidth(), statusBarHeight);
            mStatusBarScrim.setBounds(bounds);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The height comes from the root window's insets, not from the insets passed in, and
        // setPadding requests a layout, which then refreshes the scrim bounds.
        statusBarHeight = getRootWindowInsets().getSystemWindowInsetTop();
        this.setPadding(0,statusBarHeight,0,0);
        // The insets are returned unconsumed, so they still pass on as usual.
        return insets;
    }

    @Override
    public WindowInsets getRootWindowInsets() {
        return super.getRootWindowInsets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The scrim is drawn after the frame's own background and before the children, inside the
        // top padding where the content does not reach.
        super.onDraw(canvas);
        if (mStatusBarScrim != null) {
            mStatusBarScrim.draw(canvas);
        }
    }

}
