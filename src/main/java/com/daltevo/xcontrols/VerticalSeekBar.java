/*
 * A SeekBar shown vertically: measuring and sizing swap width and height, and drawing rotates the
 * canvas -90 degrees so the track runs bottom to top. Touches set progress from the Y position,
 * inverted so the top edge gives the maximum. isProgressUpdateFromUser is true only while a
 * touch-driven setProgress call is running.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/** SeekBar that is drawn and operated vertically. */
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped dimensions make the superclass lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-applies the swapped size after each progress change, then redraws.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onDraw(Canvas c) {
        int count = c.save();
        // After the rotation the content lies above the view, and translating by -height brings it
        // back into bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
        c.restoreToCount(count);
    }

    private boolean isProgressUpdateFromUser;

    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                isProgressUpdateFromUser = true;
                // With max 100 and height 400, y = 100 gives 100 - 25 = 75, and y = 0 gives 100.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                isProgressUpdateFromUser = false;
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // While enabled, every event is consumed, including actions not handled above.
        return true;
    }

    /**
     * The progress update is coming from user or not
     */
    public boolean isProgressUpdateFromUser() {
        return this.isProgressUpdateFromUser;
    }

}
