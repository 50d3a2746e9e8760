/*
 * A ViewPager that adds a fixed-duration page scroll, a lock that ignores touches, an optional
 * external drag helper, and detection of a quick rightward swipe when it holds a single child. In
 * init, reflection replaces ViewPager's private scroller with FixedSpeedScroller; if that fails,
 * the default scroller stays and setScrollDuration does nothing. onInterceptTouchEvent feeds each
 * event to UnderscrollDragDetector, which keeps per-pointer start positions in an array indexed by
 * pointer id. When a pointer moves right past the touch slop soon enough after ACTION_DOWN, the
 * detector resets and notifies the UnderscrollListener.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.customview.widget.ViewDragHelper;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerEx extends ViewPager {
    /**
     * Stays null when the reflective swap in init fails.
     */
    private FixedSpeedScroller mScroller = null;
    /**
     * Measured in dp and converted to pixels by the detector's constructor.
     */
    private static final float TOUCH_SLOP_SENSITIVITY = 2.0f;

    public ViewPagerEx(Context context) {
        super(context);
        init();
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Swap ViewPager's private scroller for one with a fixed scroll duration.
        try {
            // If ViewPager has no field by this name, the exception is caught below and the
            // default scroller remains.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            if(scrollerField != null) {
                scrollerField.setAccessible(true);
                mScroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
                scrollerField.set(this, mScroller);
            }
        }
        catch(Exception e) {
            // Keep the default scroller if reflection fails.
        }
        // Created outside the try so it exists even when reflection fails, since both touch
        // methods dereference it without a null check.
        mUnderscrollDragDetector = new UnderscrollDragDetector(getContext());
    }

    /**
     * Both startScroll overloads discard any requested duration and use mDuration, which defaults
     * to 500 ms.
     */
    private class FixedSpeedScroller extends Scroller {
        private int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setScrollDuration(int duration) {
            mDuration = duration;
        }
    }

    public boolean isLocked() {
        return lockCount != 0;
    }

    public void setLocked(boolean locked) {
        lockCount = locked ? 1 : 0;
    }

    private ViewDragHelper dragInterceptor;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super means ViewPager never starts a drag while locked,
        // so child views keep the gesture.
        if (isLocked())
            return false;
        boolean intercept = mUnderscrollDragDetector.shouldInterceptTouchEvent(ev);
        if (dragInterceptor != null)
            intercept |= dragInterceptor.shouldInterceptTouchEvent(ev);
        // The non-short-circuit | makes super.onInterceptTouchEvent run on every event, which
        // keeps ViewPager's own drag tracking current even when the drag helper has already
        // decided to intercept.
        return super.onInterceptTouchEvent(ev) | intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event before the lock check, so it is fed even while the pager is
        // locked.
        mUnderscrollDragDetector.processTouchEvent(event);
        if (isLocked())
            return false;
        return super.onTouchEvent(event);
    }

    public void setDragInterceptor(ViewDragHelper dragInterceptor) {
        this.dragInterceptor = dragInterceptor;
    }

    public void setScrollDuration(int duration) {
        if (mScroller != null)
            mScroller.setScrollDuration(duration);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private UnderscrollDragDetector mUnderscrollDragDetector;
    private UnderscrollListener underscrollListener;

    private boolean canUnderscroll() {
        // Underscroll is reported only when the pager holds exactly one child view.
        return getChildCount() == 1;
    }

    private class UnderscrollDragDetector {

        public UnderscrollDragDetector(Context context) {
            final float density = context.getResources().getDisplayMetrics().density;
            // Converts the dp slop to pixels: at density 3.0 the slop is 6 px.
            mTouchSlop = TOUCH_SLOP_SENSITIVITY * density;
        }

        private boolean mPointerDown;
        MotionHistory[] history = new MotionHistory[0];
        private float mTouchSlop;
        int longPressTimeout;
        private long dragStartTime;

        /**
         * Always returns false: the detector only watches the gesture and never claims it from
         * ViewPager.
         */
        public boolean shouldInterceptTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            final int index = event.getActionIndex();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture clears every pointer's state before the first pointer is
                    // recorded.
                    cancel();
                    saveInitialMotion(event.getX(), event.getY(), event.getPointerId(0));
                    mPointerDown = true;
                    ViewConfiguration.get(ViewPagerEx.this.getContext());
                    // Uses 90% of the system long-press timeout; a 500 ms timeout gives 450 ms.
                    longPressTimeout = (ViewConfiguration.getLongPressTimeout() * 9) / 10;
                    dragStartTime = SystemClock.uptimeMillis();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    final int pointerId = event.getPointerId(index);
                    final float x = event.getX(index);
                    final float y = event.getY(index);
                    saveInitialMotion(x, y, pointerId);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (mPointerDown) {
                        int pcnt = event.getPointerCount();
                        for (int i = 0; i < pcnt; ++i) {
                            int id = event.getPointerId(i);
                            // May grow the history array for an id not seen before; pointers that
                            // are not down are skipped.
                            MotionHistory prevEvent = getMotionHistory(id);
                            if (!prevEvent.pointerdown)
                                continue;
                            float newX = event.getX(i);
                            float newY = event.getY(i);
                            float xd = newX - prevEvent.initialX;
                            float yd = newY - prevEvent.initialY;
                            // The slop test looks only at horizontal movement to the right, so
                            // leftward or purely vertical drags never pass it.
                            if (checkTouchSlop(xd, yd)) {
                                // Resetting first clears mPointerDown, so later moves in the same
                                // gesture cannot fire again until the next ACTION_DOWN.
                                cancel();
                                // Only a rightward drag that starts before the shortened
                                // long-press timeout counts as an underscroll.
                                long timeDelta = SystemClock.uptimeMillis() - dragStartTime;
                                if (xd > 0 && timeDelta < (longPressTimeout)) {
                                    dispatchDragStarted(id);
                                    }
                                }
                            }
                        }

                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // clean up
                    cancel();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Only the lifted pointer is cleared; the others keep tracking.
                    clearMotionHistory(event.getPointerId(index));
                    break;
            }
            return false;
        }

        private void dispatchDragStarted(int pointerId) {
            if (underscrollListener != null && canUnderscroll())
                underscrollListener.onUnderscroll(pointerId);
        }

        private boolean checkTouchSlop(float x, float y) {
            return (x > mTouchSlop);
        }

        private void clearMotionHistory(int pointerId) {
            MotionHistory h = getMotionHistory(pointerId);
            h.pointerdown = false;
        }

        private MotionHistory getMotionHistory(int pointerId) {
            ensureMotionHistorySizeForId(pointerId);
            // Pointer ids are used directly as array indices, so the array grows to the highest id
            // seen.
            return history[pointerId];
        }

        public void processTouchEvent(MotionEvent event) {

        }

        private void cancel() {
            // Relies on every slot being non-null, which ensureMotionHistorySizeForId guarantees.
            mPointerDown = false;
            for (int i = 0; i < history.length; ++i)
                history[i].pointerdown=false;
        }

        private void saveInitialMotion(float x, float y, int pointerId) {
            ensureMotionHistorySizeForId(pointerId);
            MotionHistory h = history[pointerId];
            h.lastX = h.initialX = x;
            h.lastY = h.initialY = y;
            h.pointerdown = true;
        }

        /**
         * Grows the array to pointerId + 1, keeps existing entries and fills new slots with fresh
         * objects; a length-2 array and pointer id 4 give length 5 with slots 2 to 4 new.
         */
        private void ensureMotionHistorySizeForId(int pointerId) {
            if (history == null || history.length < pointerId + 1) {
                MotionHistory[] newHistory
                        = new MotionHistory[pointerId + 1];
                int i=0;
                if (history != null) {
                    for (i = 0; i < history.length; ++i)
                        newHistory[i] = history[i];
                    i=history.length;
                }
                for (; i < newHistory.length; ++i)
                    newHistory[i] = new MotionHistory();
                history = newHistory;
            }
        }
    }

    private static class MotionHistory {
        public float initialX;
        public float initialY;
        public boolean pointerdown;
        public float lastX;
        public float lastY;
    }

    /**
     * Receives the id of the pointer whose rightward drag passed the slop and time checks.
     */
    public interface UnderscrollListener {
        void onUnderscroll(int pointerId);
    }

    public void setUnderscrollListener(UnderscrollListener underscrollListener) {
        this.underscrollListener = underscrollListener;
    }

    /**
     * setLocked only ever sets 0 or 1.
     */
    private int lockCount;
}
