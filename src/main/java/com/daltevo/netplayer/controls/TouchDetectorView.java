/*
 * A frame layout that lets an outside listener observe touch events on their way to its children
 * without changing how those events are handled. Every event that reaches onInterceptTouchEvent
 * goes to the listener first, and then the default FrameLayout decision is returned.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TouchDetectorView extends FrameLayout {
    public interface OnTouchEventDetectedListener{
        void onTouchEventDetected(MotionEvent motionEvent);
    }

    public TouchDetectorView(@NonNull Context context) {
        super(context);
        init();
    }

    public TouchDetectorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchDetectorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TouchDetectorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener runs before the default decision, so it sees the event whether or not
        // interception happens. After a child calls requestDisallowInterceptTouchEvent, the rest
        // of that gesture bypasses this method.
        fireTouchDetected(ev);
        return super.onInterceptTouchEvent(ev);
    }
    private OnTouchEventDetectedListener onTouchEventDetectedListener;

    public OnTouchEventDetectedListener getOnTouchEventDetectedListener() {
        return onTouchEventDetectedListener;
    }

    public void setOnTouchEventDetectedListener(OnTouchEventDetectedListener onTouchEventDetectedListener) {
        this.onTouchEventDetectedListener = onTouchEventDetectedListener;
    }

    private void fireTouchDetected(MotionEvent motionEvent){
        // With no listener set, events pass through without being observed.
        if(onTouchEventDetectedListener != null){
            onTouchEventDetectedListener.onTouchEventDetected(motionEvent);
        }
    }
}
