/*
 * Base RecyclerView holder that inflates its own item view from a layout resource. Subclasses bind
 * one item of type ITEM_TYPE through bindItem, and the other methods only reach the inflated view
 * and its context.
 */
package com.daltevo.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolderEx<ITEM_TYPE>
extends RecyclerView.ViewHolder
{
    public ViewHolderEx(ViewGroup viewGroup, int layoutId)
    {
        super(createView(viewGroup, layoutId));
    }
    /**
     * Inflates with the parent's context and layout params but does not attach the view, since
     * RecyclerView adds item views to itself later.
     */
    private static View createView(ViewGroup viewGroup, int layoutId)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return layoutInflater.inflate(layoutId, viewGroup, false /* attachToRoot */);
    }
    public View getView() {
        return itemView;
    }
    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }
    abstract public void bindItem(ITEM_TYPE item);
    public Context getContext() {
        return itemView.getContext();
    }
}
