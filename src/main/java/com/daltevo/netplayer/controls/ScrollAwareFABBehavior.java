/*
 * A coordinator layout behavior that hides a floating action button while content scrolls down and
 * shows it again when content scrolls up. Both onStartNestedScroll overloads accept any purely
 * vertical nested scroll, so onNestedScroll then receives the consumed deltas.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior{
    public ScrollAwareFABBehavior(){}
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // This overload carries the input type and the one below is the older form. Both accept
        // vertical scrolls, so either dispatch path reaches onNestedScroll.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout,child,directTargetChild,target,axes,type);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout,child,directTargetChild,target,nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // A positive consumed dy hides the button and a negative one shows it, while zero leaves
        // it as it is.
        if(dyConsumed > 0) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // hide leaves the button GONE, and CoordinatorLayout skips GONE children when
                    // starting nested scrolls. Setting it INVISIBLE keeps it receiving scrolls so
                    // it can be shown again.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        }
        else if(dyConsumed < 0){
            child.show();
        }
    }
}
