/*
 * Base activity that hosts ActionModeEx on a shared action bar frame and toolbar from its layout.
 * The frame fades in when the first mode starts and fades out when the outermost mode finishes,
 * while nested modes reuse the frame that is already visible. ActionModeEx reads and rewrites
 * currentActionMode, and the back key is offered to the current mode before the default handling.
 */
package com.daltevo.netplayer.controls;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;

import com.daltevo.lifecycle.ObservableActivity;
import com.daltevo.netcaster.R;

public class ActivityEx extends ObservableActivity
{
    /**
     * Innermost live mode, or null when none; ActionModeEx.finish resets it to the enclosing mode.
     */
    ActionModeEx currentActionMode;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_out);
    }

    public ActionModeEx startActionModeEx(ActionModeEx.Callback callback, Toolbar toolbar)
    {
        View actionBarFrame = findViewById(R.id.action_bar_frame);
        if (currentActionMode == null)
        {
            // Only the first mode sets up the frame. Its elevation copies the summed elevation of
            // the caller's toolbar so the frame sits at the same height; that toolbar is used for
            // nothing else, because the mode draws on action_bar_toolbar.
            actionBarFrame.setElevation(getEffectiveElevation(toolbar));
            actionBarFrame.setVisibility(View.VISIBLE);
            actionBarFrame.startAnimation(fadeInAnimation);
        }

        Toolbar actionModeToolbar = (Toolbar)findViewById(R.id.action_bar_toolbar);
        currentActionMode = new ActionModeEx(this, actionModeToolbar, callback);

        return currentActionMode;
    }

    private float getEffectiveElevation(View view)
    {
        float elevation = 0;

        // Adds up the elevation of the view and each ancestor, e.g. a toolbar at 4 inside a parent
        // at 8 gives 12; the walk stops at the first parent that is not a View.
        while(view != null)
        {
            elevation += view.getElevation();

            ViewParent parent = view.getParent();
            if (parent instanceof View)
            {
                view = (View)parent;
            }
            else
            {
                break;
            }
        }

        return elevation;
    }


    // TODO should ActivityEx keep a stack of the ActionModeEx objects?
    protected void onActionModeExFinished(ActionModeEx actionMode)
    {
        final View actionBarFrame = findViewById(R.id.action_bar_frame);
        // The listener is replaced on every call and hides the frame only once the fade has
        // completed.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                actionBarFrame.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        actionBarFrame.startAnimation(fadeOutAnimation);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only a tracked back key release that was not canceled is offered to the mode; if the
        // mode declines, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled())
        {
            if ((currentActionMode != null) && currentActionMode.onActivityBackPressed())
            {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
