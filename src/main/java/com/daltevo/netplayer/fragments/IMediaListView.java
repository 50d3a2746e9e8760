package com.daltevo.netplayer.fragments;

import com.daltevo.common.GlideHost;
import com.daltevo.media.MediaItemList;
import com.daltevo.netplayer.FragmentInteractionListener;

/**
 * A list of media items shown by a MediaItemViewFragment; MediaItemListView implements it. The
 * host gets it in fixUpFocus, and the fragment listens to its selection count while editing.
 */
public interface IMediaListView
{
    /**
     * Told each time the set of selected items changes.
     */
    interface OnSelectionChangedListener
    {
        void onSelectionChanged();
    }

    void setMediaItemList(MediaItemList list);

    void setEditable(boolean editable);

    void setSearchMode(boolean isInSearchMode);

    void setGlideHost(GlideHost host);

    void onActiveDevicesChanged();

    void setEditMode(boolean editMode);

    void setFragmentInteractionListener(FragmentInteractionListener listener);

    void setUseGrid(boolean useGrid);
}
