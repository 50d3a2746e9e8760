/*
 * Draws a translucent black scrim over its whole area. The scrim is darker in bands along the top
 * and bottom edges and lighter through the middle. onLayoutChange rebuilds the gradient and the
 * rectangle it fills only when the height changes to a nonzero value, and onDraw paints nothing
 * until that has happened once.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.daltevo.netcaster.R;

public class GradientOverlayView extends View implements View.OnLayoutChangeListener
{
    /**
     * Null until the first layout with a new nonzero height, and onDraw skips drawing while it is
     * null.
     */
    private Paint paint;
    private Rect rect = new Rect();

    public GradientOverlayView(Context context)
    {
        super(context);
        init();
    }

    public GradientOverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GradientOverlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GradientOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        int hNew = bottom - top;
        // An unchanged height skips reallocating the shader on every layout pass, and a zero
        // height leaves the previous gradient and rectangle in place.
        if (hNew != oldBottom - oldTop && hNew != 0)
        {
            float bandHeight = getContext().getResources().getDimensionPixelSize(R.dimen.scrim_gradient_band_height);
            float fractionBand = bandHeight / hNew;
            // The cap keeps the top band ending before the bottom band starts, so the four stops
            // stay in ascending order. For example, a 96 px band in a 400 px view gives 0.24,
            // while in a 150 px view the 0.64 it would give is cut to 0.48.
            if (fractionBand > 0.48f)
                fractionBand = 0.48f;
            float[] fractions = {0, fractionBand, 1 - fractionBand, 1};
            int[] colors = {0x50000000, 0x30000000, 0x30000000, 0x50000000};
            LinearGradient g = new LinearGradient(0, 0, 0, hNew, colors, fractions, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setShader(g);
            rect.set(0,0,right-left, hNew);

        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (paint != null)
            canvas.drawRect(rect, paint);
    }
}
