/*
 * FloatingActionButton whose show and hide are replaced by zoom animations loaded from resources.
 * A shown flag makes repeated calls do nothing. hide keeps the view visible until the zoom-out
 * finishes and only then sets it GONE.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltevo.netcaster.R;

public class FloatingActionButtonEx extends FloatingActionButton
{
    public FloatingActionButtonEx(Context context)
    {
        super(context);
        init();
    }

    public FloatingActionButtonEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FloatingActionButtonEx(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Loaded once per view and reused by every show and hide.
        zoomIn = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_up);
        zoomOut = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_down);
    }

    @Override
    public void show()
    {
        // The flag starts true, so show on a button that has not been hidden does nothing.
        if (!shown)
        {
            shown = true;
            setVisibility(VISIBLE);
            startAnimation(zoomIn);
        }
    }

    @Override
    public void hide()
    {
        if (shown)
        {
            shown = false;
            // A new listener is attached on every hide; it sets GONE only after the animation
            // ends, so the zoom-out remains visible.
            zoomOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            startAnimation(zoomOut);
        }
    }

    private Animation zoomIn;
    private Animation zoomOut;

    private boolean shown = true;
}
