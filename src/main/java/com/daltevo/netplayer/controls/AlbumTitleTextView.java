/*
 * AppCompatTextView subclass whose three constructors and onDraw pass straight through to the base
 * class, so it measures and draws exactly like AppCompatTextView.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AlbumTitleTextView extends AppCompatTextView
{
    public AlbumTitleTextView(Context context)
    {
        super(context);
    }

    public AlbumTitleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AlbumTitleTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }


}
