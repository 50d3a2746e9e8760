/*
 * FrameLayout used as an activity root. All four constructors and onInterceptTouchEvent pass
 * straight through to FrameLayout, so layout and touch interception behave as in a plain
 * FrameLayout.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DragDismissActivityRoot extends FrameLayout
{
    public DragDismissActivityRoot(Context context)
    {
        super(context);
    }

    public DragDismissActivityRoot(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DragDismissActivityRoot(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DragDismissActivityRoot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returns FrameLayout's own interception decision for every event.
        return super.onInterceptTouchEvent(ev);
    }
}
