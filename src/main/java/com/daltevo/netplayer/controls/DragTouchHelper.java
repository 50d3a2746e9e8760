/*
 * Adapts RecyclerView's ItemTouchHelper to a small adapter contract. Dragging after a long press
 * reorders rows vertically, and a rightward swipe is reported through onRowSwiped. Selection start
 * and the end of each interaction are forwarded as well, so the adapter can react to them.
 */
package com.daltevo.netplayer.controls;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragTouchHelper extends ItemTouchHelper.Callback
{
    private final ItemTouchHelperContract mAdapter;

    public DragTouchHelper(ItemTouchHelperContract mAdapter)
    {
        this.mAdapter = mAdapter;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        mAdapter.onRowSwiped(viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Only right swipes and up/down drags are allowed; left swipes and horizontal drags are
        // ignored.
        final int swipeFlags = ItemTouchHelper.RIGHT;
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Called for each step past a neighbouring row; returning true tells the helper the move
        // took place, so onRowMoved has to move the adapter's data as well.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionMode)
    {
        // Selection is reported only when a drag or swipe begins; the return to idle is reported
        // through clearView instead.
        if (actionMode != ItemTouchHelper.ACTION_STATE_IDLE)
        {
            mAdapter.onRowSelected(viewHolder);
        }

        super.onSelectedChanged(viewHolder, actionMode);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // super resets the row's drawing state first, and only then is the adapter told that the
        // interaction ended.
        super.clearView(recyclerView, viewHolder);
        mAdapter.onRowClear(viewHolder);
    }

    public interface ItemTouchHelperContract
    {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(RecyclerView.ViewHolder viewHolder);
        void onRowClear(RecyclerView.ViewHolder viewHolder);
        void onRowSwiped(RecyclerView.ViewHolder viewHolder);
    }
}
