/*
 * An image button that switches between a play look and a pause look through a
 * ButtonStateAnimator, created in init. The animator is told whether the view is attached to a
 * window, and setButtonState forwards each requested state to it.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.daltevo.netcaster.R;

public class PlayPauseButton extends AppCompatImageButton {
    private ButtonStateAnimator playPauseButtonAnimator;


    public PlayPauseButton(Context context) {
        super(context);
        init();
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * These values index the three arrays passed in init: 0 picks the pause drawable and tip, and
     * 1 picks the play drawable and tip.
     */
    public static final int PLAY_BUTTON_PAUSE_STATE=0;
    public static final int PLAY_BUTTON_PLAY_STATE=1;

    public void setButtonState(int value){
        playPauseButtonAnimator.moveToState(value, true);
    }

    private void init() {
        // The transition drawables, still drawables and accessibility strings are index-aligned
        // with the state constants. A new state needs an entry at the same position in each array.
        playPauseButtonAnimator = new ButtonStateAnimator(this,
                new int[] {
                        R.drawable.floating_play_to_pause_button,
                        R.drawable.floating_pause_to_play_button
                },
                new int[]{
                        R.drawable.floating_pause,
                        R.drawable.floating_play
                },
                new String[]{
                        getContext().getString(R.string.pause_accessitility_tip),
                        getContext().getString(R.string.play_accessibility_tip)
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator is marked resumed only between attach and detach.
        playPauseButtonAnimator.setResumed(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        playPauseButtonAnimator.setResumed(false);
        super.onDetachedFromWindow();
    }

}
