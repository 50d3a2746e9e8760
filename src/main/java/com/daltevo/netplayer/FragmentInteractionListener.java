/*
 * Contract between the host activity and its media-list fragments. Fragments report selections and
 * long clicks, ask the host for action modes, focus fixes, playback and item operations such as
 * playlist, favorite and download actions, and reach the shared DataModelFragment. The nested
 * interfaces let fragments subscribe to the host's back presses, search text changes and layout
 * animations.
 */
package com.daltevo.netplayer;

import android.view.View;

import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netplayer.controls.ActionModeEx;
import com.daltevo.netplayer.fragments.IMediaListView;
import com.daltevo.twoplayerservice.PlayerMetadata;

public interface FragmentInteractionListener
{
    boolean onMediaItemSelected(MediaItemList list, MediaItem item);

    /**
     * Has the same shape as onMediaItemSelected, so the host gets both the list and the item that
     * was pressed.
     */
    boolean onMediaItemLongClicked(MediaItemList list, MediaItem item);

    boolean shouldSaveListState(MediaItem item);

    ActionModeEx startFragmentActionMode(ActionModeEx.Callback callback);

    void fixUpFocus(IMediaListView fromFragment);

    DataModelFragment getDataModel();

    void onPlayNowPlayingItemNow(View mediaView, MediaItem item);

    boolean isLayoutAnimating();

    void setInEditMode(boolean isInEditMode);

    /**
     * Each add method here has a matching remove method, so a fragment can undo its registration
     * when it goes away.
     */
    void addOnBackPressedListener(BackPressedListener listener);

    void removeOnBackPressedListener(BackPressedListener listener);

    void addSearchTextChangedListener(SearchTextChangedListener listener);

    void removeSearchTextChanged(SearchTextChangedListener listener);

    void playVideo(MediaItem m);

    void onPlayBarClicked(PlayerMetadata metadata);

    void restoreSearchViewText(String searchText);

    void onBackPressed();

    void addLayoutAnimationListener(LayoutAnimationListener layoutAnimationListener);

    void removeLayoutAnimationListener(LayoutAnimationListener layoutAnimationListener);

// Interfaces

    public interface OnRootNodeChangedListener
    {
        void onRootNodeChanged(MediaItem rootNode);
    }

    public interface SearchTextChangedListener
    {
        /**
         * submit separates a query that was submitted from one that is still being typed.
         */
        void onSearchTextChanged2(String text, boolean submit);
    }

    public interface LayoutAnimationListener
    {
        /**
         * Start and end come as a pair around each layout animation; isLayoutAnimating lets
         * callers ask about the state between them.
         */
        void onLayoutAnimationStart();

        void onLayoutAnimationEnd();
    }

    public interface BackPressedListener
    {
        boolean onBackPressed();
    }

    void renamePlaylist(MediaItem selectedItem);

    void deletePlaylist(MediaItem selectedItem);

    void addToFavorites(MediaItem selectedItem);

    void deleteMediaItem(MediaItem selectedItem);

    void downloadMediaItem(MediaItem selectedItem);

    void renameFavoriteLocation(MediaItem selectedItem);

    void removeFavoriteLocation(MediaItem selectedItem);

    void setAsHome(MediaItem selectedItem);

    void removeSmbLocation(MediaItem selectedItem);

    void removeFromPlaylist(MediaItem playlist, MediaItem selectedItem);

    void addToPlaylist(MediaItem selectedItem);
}
