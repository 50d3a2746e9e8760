/*
 * A text input that reports taps on its compound drawable areas. A touch listener checks whether
 * each event falls inside the left or right compound padding and consumes events there. On
 * ACTION_UP it passes the zone's index and bounds to the registered listener.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

public class TextInputEditTextEx extends TextInputEditText {

    public TextInputEditTextEx(Context context) {
        super(context);
        init();
    }

    public TextInputEditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextInputEditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * positionIndex follows the compound drawable order left, top, right, bottom, and only 0
     * (left) and 2 (right) are reported.
     */
    public interface OnDrawableClickedListener{
        void onDrawableClicked(View view, int positionIndex, Rect rect);
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            // The same Rect is reused for every touch, so a listener must copy it if it keeps it
            // after the callback.
            private Rect hitBounds = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int positionIndex = -1;
                float x = event.getX();
                float y = event.getY();
                if(x < getCompoundPaddingLeft()){
                    positionIndex = 0;
                    hitBounds.set(0,0,getCompoundPaddingLeft(),getHeight());
                }
                // This is checked after the left zone, so when both zones cover the touch point
                // the right one wins.
                if(x > (getWidth() - getCompoundPaddingRight()) ){
                    positionIndex=2;
                    hitBounds.set(getWidth() - getCompoundPaddingRight(),0, getWidth(), getHeight());
                }
                // Returning true for every event inside a zone keeps the text field from handling
                // it there. Events outside both zones return false and reach normal handling.
                if(positionIndex != -1){
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        onDrawableClicked(positionIndex, hitBounds);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void onDrawableClicked(int positionIndex, Rect rect){
        if(onDrawableClickedListener != null){
            onDrawableClickedListener.onDrawableClicked(this, positionIndex, rect);
        }
    }

    private OnDrawableClickedListener onDrawableClickedListener;

    public void setOnDrawableClickedListener(OnDrawableClickedListener value){
        this.onDrawableClickedListener = value;
    }
}
