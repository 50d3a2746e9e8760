package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Coordinator behaviour of a drag-dismissed pseudo activity (see DragDismissActivityRoot). The
 * album view only holds a field of this type; it adds nothing to the base behaviour.
 */
public class DragDismissActivityBehaviour extends CoordinatorLayout.Behavior<View>
{
    public DragDismissActivityBehaviour()
    {
        super();
    }

    public DragDismissActivityBehaviour(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
