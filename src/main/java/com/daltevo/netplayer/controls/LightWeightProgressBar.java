/*
 * Paints a solid bar from the left edge whose width is the played fraction of the view's width,
 * and redraws only when setProgress receives new values.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.daltevo.netcaster.R;

public class LightWeightProgressBar extends View
{
    private Paint paint;
    private long progress;
    private long duration;

    public LightWeightProgressBar(Context context)
    {
        super(context);
        init();
    }

    public LightWeightProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public LightWeightProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public  LightWeightProgressBar (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Clears the will-not-draw flag so the framework calls onDraw for this plain View.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(getContext().getColor(R.color.video_progress_bar_color));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
    }

    public void setProgress(long progress, long duration)
    {
        // Unchanged values skip invalidate, so frequent calls that repeat the same position cause
        // no redraw.
        if (this.progress != progress || this.duration != duration)
        {
            this.progress = progress;
            this.duration = duration;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // A zero duration would divide by zero below, and a zero progress would draw nothing
        // anyway.
        if (progress == 0 || duration == 0)
            return;
        // Because progress is a long, the product is computed in long arithmetic before dividing.
        // For example, width 1000, progress 30000 and duration 120000 give 1000*30000/120000 = 250
        // pixels.
        int w = (int)(getWidth() * progress / duration);
        if (w == 0)
            return;

        canvas.drawRect(0,0, w, getHeight(), paint);
    }
}
