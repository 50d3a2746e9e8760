/*
 * BottomSheetBehavior variant that passes window insets on to the sheet view and runs
 * onDetachedFromLayoutParams after restoring saved state. Its other overrides defer to the base
 * class.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AlbumBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V>
{
    public AlbumBottomSheetBehavior()
    {
        super();
    }

    public AlbumBottomSheetBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, final WindowInsetsCompat insets)
    {

        // The child receives a copy of the insets, and the coordinator gets back the same insets
        // object it passed in.
        ViewCompat.dispatchApplyWindowInsets(child, new WindowInsetsCompat(insets));
        return insets;
    }

    @Override
    public void onDetachedFromLayoutParams()
    {
        super.onDetachedFromLayoutParams();
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state)
    {
        super.onRestoreInstanceState(parent, child, state);
        // Runs after super, so it acts on the state that was just restored rather than the state
        // before it.
        onDetachedFromLayoutParams();
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child)
    {
        return super.onSaveInstanceState(parent, child);
    }

    public void setExpansionEnabled(boolean allowExpansion)
    {
    }
}
