/*
 * Drives an ImageButton through numbered states, either playing an animated vector transition into
 * the new state or snapping to a static image, and updates the content description. Index i of
 * each constructor array belongs to state i. Transitions animate only while resumed and after a
 * short settling window. A state change that arrives during a running animation is deferred until
 * that animation ends, and then only the newest state is animated to.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageButton;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public class ButtonStateAnimator
{
    public ButtonStateAnimator(
        ImageButton button,
        int[] animationDrawableResIds,
        int[] finalDrawableResIds,
        String[] accessibilityTips
    )
    {
        int animationDrawableCount = animationDrawableResIds.length;
        Context context = button.getContext();
        this.accessibilityTips = accessibilityTips;
        this.button = button;
        this.animationDrawables = new AnimatedVectorDrawableCompat[animationDrawableCount];

        // create the animation drawables
        for(int i = 0; i < animationDrawableResIds.length; ++i)
        {
            AnimatedVectorDrawableCompat animatedVectorDrawable = (AnimatedVectorDrawableCompat)AnimatedVectorDrawableCompat.create(
                    context,
                    animationDrawableResIds[i]
            ).mutate();
            // Each drawable reports its end through the shared callback, which is what starts any
            // deferred transition.
            animatedVectorDrawable.registerAnimationCallback(animationCallback);
            animationDrawables[i] = animatedVectorDrawable;
        }

        // create the drawables of the final images
        this.finalStateDrawables = new Drawable[finalDrawableResIds.length];
        for(int i = 0; i < finalDrawableResIds.length; ++i)
        {
            finalStateDrawables[i] = context.getDrawable(finalDrawableResIds[i]);
        }
        
        // -1 matches no state, so moveToState(0, false) below always applies; resumed is still
        // false, so state 0 starts as its static image.
        currentState = -1;
        moveToState(0, false);
    }
    
    public void moveToState(int newState, boolean animate)
    {
        if (newState != currentState)
        {
            // Animating needs the resumed flag and 500 ms since resume: resumed at 10,000 ms, a
            // change at 10,300 ms snaps to the static image, while one at 10,600 ms animates.
            boolean useDrawables = resumed && ((resumeStartTime == 0) || (SystemClock.uptimeMillis() >= (resumeStartTime + NO_ANIMATION_WINDOW_MS)));
            animate = animate && useDrawables;

            // Updated even when the visible change is deferred, so a later onAnimationEnd targets
            // the newest state.
            currentState = newState;

            if (!animate)
            {
                setFinalDrawable(currentState);
            }
            else
            {
                setAnimationDrawable(currentState);
            }

            if (accessibilityTips != null)
            {
                // When tips are given, there must be one entry for every state that is used.
                button.setContentDescription(accessibilityTips[newState]);
            }
        }
    }

    private void setAnimationDrawable(int newState)
    {
        // if an animation is in progress, record the new state as the pending change
        // instead of starting the corresponding animation.
        if (activeAnimation != null)
        {
            // Only a flag is kept; the target is read from currentState when the running animation
            // ends, so intermediate states are skipped.
            pendingStateChange = newState;
            return;
        }

        pendingStateChange = -1;

        // start the animation for the current state
        AnimatedVectorDrawableCompat d = animationDrawables[newState];
        animationTargetState = newState;
        button.setImageDrawable(d);
        activeAnimation = d;
        d.start();
    }

    private void setFinalDrawable(int newState)
    {
        cancelAnimation();
        button.setImageDrawable(finalStateDrawables[newState]);
    }

    private void cancelAnimation()
    {
        final AnimatedVectorDrawableCompat d = activeAnimation;
        if (d != null)
        {
            // Cleared before stop so that from here on the button counts as idle.
            activeAnimation = null;
            d.stop();
            pendingStateChange = -1;
        }
    }

    private void onAnimationEnd(Drawable drawable)
    {
        activeAnimation = null;

        if (pendingStateChange != -1)
        {
            pendingStateChange = -1;

            // E.g. while animating to 1, moves to 2 and then 0 arrive; at the end 1 != 0, so the
            // animation to 0 starts. Had the moves ended back at 1, the finished animation already
            // shows state 1 and nothing more runs.
            if (animationTargetState != currentState)
            {
                setAnimationDrawable(currentState);
            }
        }
    }

    public void setResumed(boolean resumed)
    {
        if (this.resumed != resumed)
        {
            this.resumed = resumed;
            // A change in either direction snaps to the static image of the current state and
            // cancels any running animation.
            setFinalDrawable(currentState);

            if (resumed)
            {
                // Opens the 500 ms window during which moveToState does not animate.
                resumeStartTime = SystemClock.uptimeMillis();
            }
        }
    }

    public boolean isResumed()
    {
        return resumed;
    }

    private final Animatable2Compat.AnimationCallback animationCallback = new Animatable2Compat.AnimationCallback()
    {
        @Override
        public void onAnimationEnd(Drawable drawable)
        {
            ButtonStateAnimator.this.onAnimationEnd(drawable);
        }
    };

    private final ImageButton button;
    private final String[] accessibilityTips;
    private final AnimatedVectorDrawableCompat[] animationDrawables;
    private final Drawable[] finalStateDrawables;
    private AnimatedVectorDrawableCompat activeAnimation;
    private int currentState;
    private int pendingStateChange = -1;
    /**
     * The state the active animation leads to; onAnimationEnd compares it with currentState.
     */
    private int animationTargetState = -1;
    private boolean resumed;
    private long resumeStartTime;
    private static final long NO_ANIMATION_WINDOW_MS = 500;
}
