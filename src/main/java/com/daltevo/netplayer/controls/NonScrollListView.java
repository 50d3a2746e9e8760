/*
 * Lays out one child view per adapter item inside a LinearLayout, with no scrolling, and updates
 * the children whenever the adapter reports a change. Change notifications are merged through
 * changePending into one posted changedRunnable, which waits while the view is in layout or
 * detached and then calls updateChildren. Existing children are handed back to the adapter as
 * reusable views by position.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.daltevo.common.Utility;

public class NonScrollListView extends LinearLayout
{
    private DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onInvalidated()
        {
            notifyDataSetChanged();
        }

        @Override
        public void onChanged()
        {
            notifyDataSetChanged();
        }
    };
    /**
     * changePending is true from the first notification until changedRunnable applies it. It stays
     * set while the view is detached, so the update is posted again on reattach.
     */
    private boolean changePending, firstLayout;
    private Adapter adapter;
    Handler handler = new Handler();

    public NonScrollListView(Context context)
    {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            // Notifying while unregistering makes the old adapter's children go away even when the
            // new adapter is null. A second notify below is absorbed by changePending.
            notifyDataSetChanged();
        }

        this.adapter = adapter;

        if (this.adapter != null)
        {
            this.adapter.registerDataSetObserver(dataSetObserver);
            notifyDataSetChanged();
        }
    }

    private void updateChildren()
    {
        if (adapter == null)
        {
            while (getChildCount() > 0)
            {
                removeView(getChildAt(0));
            }
        }
        else
        {
            // Extra children are removed from the end. For example, with 5 children and 3 items,
            // the child at index 3 is removed twice, leaving 3.
            while (getChildCount() > adapter.getCount())
            {
                removeView(getChildAt(adapter.getCount()));
            }

            for (int i = 0; i < adapter.getCount(); i++)
            {
                View reuseView = null;
                if (i < getChildCount())
                    reuseView = getChildAt(i);
                // The child already at position i is offered as the reusable view, and if the
                // adapter returns a different view, that view replaces the child at the same
                // index.
                View newView = adapter.getView(i, reuseView, this);
                if (i >= getChildCount())
                    addView(newView);
                else if (newView != reuseView)
                {
                    removeViewAt(i);
                    addView(newView, i);
                }

            }
            if (!isLayoutRequested())
                requestLayout();
            invalidate();
        }
    }

    private void notifyDataSetChanged()
    {
        Utility.assertMainThread();
        if (!changePending)
        {
            changePending = true;
            // While detached, the post waits for onAttachedToWindow, and changePending still
            // blocks duplicate posts.
            if (isAttachedToWindow())
                handler.post(changedRunnable);
        }
    }

    private Runnable changedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Children are not changed during a layout pass; the runnable re-posts itself until
            // the pass is over.
            if (isInLayout())
                handler.post(changedRunnable);
            else if (isAttachedToWindow())
            {
                changePending = false;
                updateChildren();
            }
        }
    };

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (changePending)
            handler.post(changedRunnable);
        firstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Dropping the posted runnable leaves changePending set, so onAttachedToWindow posts it
        // again.
        handler.removeCallbacks(changedRunnable);
        super.onDetachedFromWindow();
    }

}
