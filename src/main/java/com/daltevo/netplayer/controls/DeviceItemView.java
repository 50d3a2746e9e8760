/*
 * LinearLayout for device list rows. Every constructor routes through init, which obtains the
 * DeviceItemView styled attributes for the given attribute set and default style and then recycles
 * the TypedArray.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltevo.netcaster.R;

public class DeviceItemView extends LinearLayout
{
    public DeviceItemView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public DeviceItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public DeviceItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
            attrs, R.styleable.DeviceItemView, defStyle, 0);

        // TypedArray instances are pooled, so each obtain is paired with a recycle.
        a.recycle();
    }

}
