/*
 * A constraint layout that reports incoming window insets to an optional listener but never pads
 * itself for them. dispatchApplyWindowInsets notifies the listener and then runs this class's
 * onApplyWindowInsets instead of the superclass dispatch. As a result, children do not receive the
 * insets through this path.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

public class PlaybarConstraintLayout extends ConstraintLayout {
    public interface WindowInsetsListener{
        void onWindowInsetsReceived(WindowInsets windowInsets);
    }
    private WindowInsets windowInsets;
    private WindowInsetsListener windowInsetsListener;
    public void setWindowInsetsListener(WindowInsetsListener value){
        this.windowInsetsListener = value;
    }

    public PlaybarConstraintLayout(Context context) {
        super(context);
    }

    public PlaybarConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybarConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Padding is reset to zero, and the insets are returned unconsumed as the result of the
        // dispatch.
        this.setPadding(0, 0, 0, 0);
        return insets;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets){
        this.setPadding(0, 0, 0, 0);
        // The legacy inset path also clears padding, and returning true reports the insets as
        // consumed.
        return true;
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        windowInsets = new WindowInsets(insets);
        if(windowInsetsListener != null){
            windowInsetsListener.onWindowInsetsReceived(insets);
        }
        return onApplyWindowInsets(insets);
    }
}
