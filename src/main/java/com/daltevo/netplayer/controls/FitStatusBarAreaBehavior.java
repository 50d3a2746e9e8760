/*
 * CoordinatorLayout behavior that sizes a child to the full parent and lays it out shifted up by
 * the top system window inset, so the child extends under the status bar. scrollOffset moves the
 * child further down, or up when it is negative.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;

public class FitStatusBarAreaBehavior extends CoordinatorLayout.Behavior<View>
{
    private static final String TAG = "PBScroll";
    private int total;
    int scrollOffset;
    private int statusBarhHeight;

    public FitStatusBarAreaBehavior()
    {
    }

    public FitStatusBarAreaBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, View child, WindowInsetsCompat insets)
    {
        // Stored for the next layout pass; the insets are passed on unchanged.
        statusBarhHeight = insets.getSystemWindowInsetTop();
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed)
    {
        // Measures against the full parent specs and ignores widthUsed and heightUsed taken by
        // sibling views.
        child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection)
    {
        // Top is scrollOffset minus the inset and bottom is parent height plus scrollOffset: with
        // a 72 px inset, offset 0 and a 2000 px parent, the child spans -72 to 2000, 2072 px tall.
        child.layout(
                0,
                0 + scrollOffset - statusBarhHeight,
                parent.getWidth(),
                parent.getHeight() + scrollOffset
        );

        return true;
    }

    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout parent, View child, Rect rectangle, boolean immediate)
    {
        return super.onRequestChildRectangleOnScreen(parent, child, rectangle, immediate);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Declares no dependencies, so changes to sibling views never trigger callbacks for this
        // child.
        return false;
    }
}
