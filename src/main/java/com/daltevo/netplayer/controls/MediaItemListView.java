/*
 * Shows a MediaItemList as a RecyclerView, either as a plain list, a numbered track list, or a
 * grid of album or video covers, and handles selection, per-item popup menus, edit-mode drag and
 * swipe deletion, and video resume progress. Data enters through setMediaItemList, which picks a
 * DisplayStyle, rebuilds the layout manager and Glide preloader when the style changes, and passes
 * the list to MyAdapter. MyAdapter keeps the full list plus a visible list filtered by active
 * devices, and each view type's holder binds from the visible list. Holders share the outer view's
 * selectedIds, edit mode, metadataFetcher and progressUpdater. setGlideHost must come before any
 * non-null list, and a FragmentInteractionListener must be set before metadata-fetching rows bind.
 */
package com.daltevo.netplayer.controls;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FragmentInteractionListener;
import com.daltevo.netplayer.fragments.IMediaListView;
import com.daltevo.netplayer.fragments.MediaItemViewFragment;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.SavedVideoPosition;
import com.daltevo.twoplayerservice.SmbDeviceInfo;
import com.daltevo.twoplayerservice.VideoPositionDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MediaItemListView extends RecyclerView implements IMediaListView{
    private static final String TAG = MediaItemListView.class.getSimpleName();

    private MyAdapter mAdapter;
    /**
     * Holds MediaItem.getID() values rather than adapter positions, so a selection survives
     * reordering and list replacement. getSelection returns this same set object, and setSelection
     * replaces it with the caller's set instead of copying entries into it.
     */
    private HashSet<Long> selectedIds = new HashSet<Long>();
    private OnSelectionChangedListener selectionChangedListener;

    private FragmentInteractionListener mFragmentInteractionListener;
    private boolean mEditable;
    private GlideHost mGlideHost;
    /**
     * Starts as None, which chooseDisplayStyle never returns, so the first non-null list always
     * counts as a style change and builds a layout manager and preloader.
     */
    private DisplayStyle mCurrentDisplayStyle = DisplayStyle.None;

    private boolean editMode = false;
    /**
     * When set, edits are handed to this listener as deleted items plus the new visible list; when
     * null, commitEdit falls back to saving playlists or favorite locations itself.
     */
    private CommitEditListener commitEditListener;
    /**
     * Original items removed by swipe or by removeSelectedItems, collected only while
     * commitEditListener is non-null. commitEdit passes this list to the listener and then clears
     * it.
     */
    private List<MediaItem> deletedItems = new ArrayList<>();

    /**
     * The scroll listener currently registered with the RecyclerView; setPreloader removes the old
     * one before adding a new one so only one preloader runs per display style.
     */
    private RecyclerViewPreloader<String> preloader;

    /**
     * Exists only while a FragmentInteractionListener is set. Album cover and media item rows call
     * it without a null check when they bind, so a listener has to be set before those rows are
     * bound.
     */
    private MetadataFetcher metadataFetcher;
    /**
     * Resumed in onAttachedToWindow and suspended in onDetachedFromWindow; its database reference
     * is only valid between those two calls.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();

    public MediaItemListView(Context context) {
        super(context);
        init(null, 0);
    }

    public MediaItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MediaItemListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Flips membership of the item's ID in the selection and always notifies the listener, even
     * though only the caller updates the row's visuals.
     */
    private void toggleSelection(MediaItem item) {
        if (selectedIds.contains(item.getID())) {
            selectedIds.remove(item.getID());
        } else {
            selectedIds.add(item.getID());
        }
        dispatchSelectionChanged();
    }

    /**
     * Used when a row is swiped away so a deleted item does not stay counted as selected; notifies
     * only when the ID was actually present.
     */
    private void unselectMediaItem(MediaItem item) {
        if (selectedIds.contains(item.getID())) {
            selectedIds.remove(item.getID());
            dispatchSelectionChanged();
        }
    }

    /**
     * Returns early on an empty selection so no needless full rebind happens. The full rebind is
     * what lets every visible row reset its check mark through updateControls.
     */
    public void clearSelection() {
        if (selectedIds.size() == 0) {
            return;
        }
        selectedIds.clear();
        mAdapter.notifyDataSetChanged();
        dispatchSelectionChanged();
    }

    public int getSelectedItemCount() {
        return selectedIds.size();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * Copies the listener into a local before the null test, so the call goes to the same object
     * that passed the check.
     */
    private void dispatchSelectionChanged() {
        OnSelectionChangedListener listener = selectionChangedListener;
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    private boolean isSelected(MediaItem item) {
        return selectedIds.contains(item.getID());
    }

    /**
     * Runs from every constructor. The adapter is created before setAdapter, and edit mode is
     * pushed into it first so its touch helper and disabled-item filter match the view's state.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MediaItemListView, defStyle, 0);
        // The typed array is released right after it is obtained; no attribute values are read
        // from it.
        a.recycle();

        mAdapter = new MyAdapter();
        mAdapter.setEditMode(getEditMode());

        // Fixed size tells RecyclerView that item changes never change the view's own size, so it
        // can skip a full layout on adapter updates.
        setHasFixedSize(true);
        setAdapter(mAdapter);

        // Start with an empty list.
        setMediaItemList(null);
    }

    /**
     * True after a row has been moved, swiped or removed; setItemList resets it, and callers can
     * reset it through setHasListChanged.
     */
    public boolean hasListChanged() {
        return mAdapter.isDirty();
    }

    public void setHasListChanged(boolean value) {
        mAdapter.setDirty(value);
    }

    public HashSet<Long> getSelection() {
        return selectedIds;
    }

    /**
     * When both the old and new sets are empty, the rebind is skipped. The listener is still
     * notified in every case, so callers can rely on one callback per call.
     */
    public void setSelection(HashSet<Long> selection) {
        if (selection.size() != 0 || selectedIds.size() != 0) {
            selectedIds = selection;
            refreshSelectionState();
        }
        dispatchSelectionChanged();
    }

    private void refreshSelectionState() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the selection and the first completely visible adapter position. The layout manager
     * reports -1 (RecyclerView.NO_POSITION) when no row is fully visible, and that value is stored
     * unchanged.
     */
    public void saveState(MediaItemViewFragment.SavedSelectionState state) {
        state.setSelection(selectedIds);
        int scrollItem = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            scrollItem = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            scrollItem = ((GridLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
        }
        state.setScrollItem(scrollItem);
    }

    /**
     * Selection is restored first so rows bound after the scroll already show their check marks.
     * The scroll jumps straight to the saved position without animation.
     */
    public void restoreState(MediaItemViewFragment.SavedSelectionState state) {
        setSelection(state.getSelection());
        int scrollItem = state.getScrollItem();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            layoutManager.scrollToPosition(scrollItem);
        } else if (layoutManager instanceof GridLayoutManager) {
            layoutManager.scrollToPosition(scrollItem);
        }
    }

    /**
     * The adapter removes rows using the current set before clearSelection empties that same set;
     * reversing these two calls would remove nothing.
     */
    public void removeSelectedItems() {
        HashSet<Long> selectedIds = this.selectedIds;
        mAdapter.removeSelectedItems(selectedIds);
        clearSelection();
    }

    /**
     * findById selects matching by ID, removing the first match; otherwise every row with the same
     * node ID and device ID is removed.
     */
    public void onMediaItemDeleted(MediaItem mediaItem, boolean findById) {
        if (mAdapter != null) {
            mAdapter.onMediaItemDeleted(mediaItem, findById);
        }
    }

    public void clearSwipeItems() {
        if (mAdapter != null) {
            mAdapter.clearSwipeItems();
        }
    }

    public void setActiveDevices(AvailableDevices devices) {
        mAdapter.setActiveDevices(devices);
    }

    /**
     * Forwards the now-playing track to the adapter's visible list, which updates the items; rows
     * react through their OnPlayStateChangedListener registrations.
     */
    public void setNowPlaying(long tid, String providerId,  String cid, boolean isPaused) {
        if (mAdapter != null) {
            mAdapter.setNowPlaying(tid, providerId, cid, isPaused);
        }
    }

    /**
     * Throws for a non-null list when no Glide host is set, because the preloaders built below
     * need mGlideHost.with().
     */
    @Override
    public void setMediaItemList(MediaItemList list) {
        if (list != null && mGlideHost == null) {
            throw new RuntimeException("Must call setGlidHost first.");
        }

        // Update the display style if it has changed.
        if (list != null) {
            // The layout manager, padding, preloader and adapter display style are rebuilt only
            // when the chosen style differs from the current one, so reloading a list of the same
            // kind keeps the scroll setup.
            DisplayStyle displayStyle = chooseDisplayStyle(list);
            if (displayStyle != mCurrentDisplayStyle) {
                mCurrentDisplayStyle = displayStyle;

                RecyclerView.LayoutManager layoutManager;
                // Both grid styles share one column calculation; AlbumCovers and Videos differ
                // only in the view holders the adapter creates.
                if (displayStyle == DisplayStyle.AlbumCovers || displayStyle == DisplayStyle.Videos) {

                    // We want to read the actual width in pixels.
                    Activity activity =  (Activity) getContext();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Example: a 1080x1920 px screen at density 2.625 gives screenDps = 411.4 and
                    // a height of 731.4 dp. minScreenDps = min(411.4, 731.4) - 16 = 395.4,
                    // maxItemsPerRow = (int)(395.4 / 180) = 2, and tileWidthDps = (int)(395.4 / 2)
                    // = 197.
                    float screenDps = displayMetrics.widthPixels / displayMetrics.density;
                    float safetyGuard = 16;
                    // Size tiles from the smaller screen dimension.
                    float minScreenDps = Math.min(screenDps, displayMetrics.heightPixels / displayMetrics.density)
                            - safetyGuard;
                    float minItemDps = 180;
                    // Fewer than two tiles per row is raised to two, so on a very narrow screen
                    // the tiles shrink below 180 dp instead of showing one column. Example:
                    // minScreenDps 300 gives (int)(300 / 180) = 1, forced to 2, so tiles are 150
                    // dp wide.
                    int maxItemsPerRow = (int)(minScreenDps / minItemDps);
                    if (maxItemsPerRow < 2) {
                        maxItemsPerRow = 2;
                    }

                    int tileWidthDps = (int)(minScreenDps / maxItemsPerRow);
                    // The cast applies to screenDps before the integer division. Continuing the
                    // phone example, 411 / 197 = 2 columns; on an 800 by 1280 dp tablet, min is
                    // 784, 784 / 180 gives 4 per row, tiles are 196 dp and 800 / 196 = 4 columns.
                    int columns = (int) screenDps / tileWidthDps;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns);
                    layoutManager = gridLayoutManager;
                    mAdapter.setTileWidth(tileWidthDps);

                    int padding = getContext().getResources().getDimensionPixelSize(
                            R.dimen.album_item_margin
                    );
                    // Centres the grid by splitting the leftover width between the two sides,
                    // converted back to pixels. Phone example: (411.4 - 394) / 2 * 2.625 = 22.8,
                    // truncated to 22 px on each side; vertical padding comes from the
                    // album_item_margin dimension.
                    int marginsPx = (int)((screenDps - tileWidthDps * columns) / 2 * displayMetrics.density);
                    setPadding(marginsPx, padding, marginsPx, padding);

                    ViewPreloadSizeProvider<String> sizeProvider = new ViewPreloadSizeProvider<>();
                    ListPreloader.PreloadModelProvider<String> modelProvider = new MyPreloadModelProvider();
                    // The preloader's look-ahead equals the column count, so roughly one row of
                    // cover URLs is fetched ahead of scrolling.
                    setPreloader( new RecyclerViewPreloader<>(mGlideHost.with(), modelProvider,
                            sizeProvider, columns));
                } else {
                    // Every non-grid style uses a vertical linear list with no padding and a fixed
                    // ten-item preload window.
                    layoutManager = new LinearLayoutManager(getContext());
                    ((LinearLayoutManager)layoutManager).setOrientation(RecyclerView.VERTICAL);
                    setPadding(0,0,0,0);

                    ViewPreloadSizeProvider<String> sizeProvider = new ViewPreloadSizeProvider<>();
                    ListPreloader.PreloadModelProvider<String> modelProvider = new MyPreloadModelProvider();
                    setPreloader(  new RecyclerViewPreloader<>(mGlideHost.with(), modelProvider,
                            sizeProvider, 10)) ;

                }

                // The layout manager is swapped before the adapter learns the new style, so the
                // view types created afterward match the new layout.
                setLayoutManager(layoutManager);
                mAdapter.setDisplayStyle(displayStyle);
            }
        }

        // If this is an Album, sort the tracks to show the proper order.
        if (mCurrentDisplayStyle == DisplayStyle.Tracks && list != null) {
            list = DataModelFragment.sortAlbumTracks(list);
        }

        // Update the list.
        mAdapter.setItemList(list);
    }

    /**
     * Accepts null to simply unregister. The old preloader is removed first so two preloaders
     * never listen to the same scroll events.
     */
    private void setPreloader(RecyclerViewPreloader<String> preloader) {
        if (this.preloader != null) {
            removeOnScrollListener(this.preloader);
        }
        this.preloader = preloader;
        if (this.preloader != null) {
            addOnScrollListener(this.preloader);
        }
    }

    /**
     * Each row layout is wrapped in a new FrameLayout. BaseMediaItemViewHolder reads child 0 of
     * this wrapper as actualItemView, so the dimming alpha applies to the inner layout and not to
     * the wrapper.
     */
    protected static View inflateViewholderView(ViewGroup parent, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutId, parent, false);

        // Wrap the inflated view in a FrameLayout container.
        FrameLayout parentView = new FrameLayout(parent.getContext());
        // Inflating with the parent but without attaching gives the layout RecyclerView-generated
        // params; the wrapper takes those, and the inner view gets FrameLayout params of the same
        // width and height.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        parentView.setLayoutParams(params);
        v.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height));
        parentView.addView(v);
        return  parentView;
    }

    private void undoSwipe(RecyclerView.ViewHolder viewHolder, MediaItem item) {
        mAdapter.undoSwipe(viewHolder, item);
    }

    /**
     * A size of -1 yields an empty caption; any other value is formatted by
     * Utility.formatFileSize.
     */
    private static String getFileSizeString( Context context, long sizeBytes) {
        if (sizeBytes == -1) {
            return "";
        }
        return Utility.formatFileSize(context, sizeBytes);
    }

    /**
     * Toggles the selection and then animates only this row, so the rest of the list is not
     * rebound.
     */
    private void onSelectItem(BaseMediaItemViewHolder viewHolder, MediaItem mediaItem) {
        toggleSelection(mediaItem);
        viewHolder.setSelected(isSelected(mediaItem), true);
    }

    /**
     * Starts an ItemTouchHelper drag immediately on touch down; the adapter's touch helper is
     * attached only in edit mode.
     */
    private boolean onDragHandleClicked(RecyclerView.ViewHolder viewHolder, MediaItem mediaItem) {
        mAdapter.startDrag(viewHolder);
        return true; // Handled.
    }

    private void onEditClick(MediaItemViewHolder mediaItemViewHolder, MediaItem mediaItem) {}

    /**
     * True for albums, tracks, images, playlists, videos and containers; rows use it to decide
     * whether to show the overflow button, and long clicks open the menu only when that button is
     * visible.
     */
    private boolean  hasPopupMenu(MediaItem mediaItem) {
        boolean result = false;
        result |= mediaItem.isAudioAlbum();
        result |= mediaItem.isAudioTrack();
        result |= mediaItem.isImage();
        result |= mediaItem.isPlaylist();
        result |= mediaItem.isVideo();
        result |= mediaItem.isContainer();
        return result;
    }

    /**
     * Called before opening a popup because onMediaItemPopupMenu reads the data model and routes
     * every action through this listener.
     */
    private void ensureFragmentInteractionListener() {
        if (mFragmentInteractionListener == null) {
            throw new RuntimeException("No FragmentInteractionListener");
        }
    }

    public MediaItemList getMediaItemList() {
        return mAdapter.getItemList();
    }

    /**
     * The list's own container item is passed as the parent, which decides the playlist and
     * favorite-location menu entries.
     */
    private void onItemPopupMenu(View anchorView,  MediaItem mediaItem) {
        ensureFragmentInteractionListener();
        onMediaItemPopupMenu(getContext(), anchorView, getMediaItemList().getMediaItem(), this.mFragmentInteractionListener, mediaItem);
    }

    /**
     * Static so other screens can open the same menu. Visibility is set in stages:
     * favorite-location entries, then per item type, then per category, then overrides for
     * disabled items, containers and favorite containers. Later stages override earlier ones, so
     * moving a block changes what is shown.
     */
    public static void onMediaItemPopupMenu(Context context, View anchorView, MediaItem parent,
                                            FragmentInteractionListener  fragmentInteractionListener, final MediaItem mediaItem) {

        // Inside a playlist, typed items offer removal from the playlist instead of download or
        // delete.
        boolean isInPlaylist = parent != null && parent.isPlaylist();
        PopupMenu popup = new PopupMenu(context, anchorView, Gravity.END);

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.media_item_popup, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        DataModelFragment dataModelFragment = fragmentInteractionListener.getDataModel();

        boolean isFavoriteContainer = parent != null && parent.isFavoriteLocationContainer();
        if (isFavoriteContainer) {
            menu.findItem(R.id.rename_favorite_location).setVisible(true);
            menu.findItem(R.id.remove_favorite_location).setVisible(true);
        }

        // In a favorite-locations list each row stands for a saved target, so the actions operate
        // on the item that PlaylistMediaProvider resolves from the row's node ID rather than on
        // the row itself.
        MediaItem effectiveMediaItem  = isFavoriteContainer
                ? new PlaylistMediaProvider(context).getFavoriteLocationTargetItem(mediaItem.getNodeID())
                : mediaItem;

        // Queueing is offered only when getSongsRemaingInQueue is non-zero and, per type below,
        // the data model accepts that media type.
        boolean canEnqueue = dataModelFragment.getSongsRemaingInQueue() != 0;
        // Item types: 1 = audio, 2 = video, 3 = image.
        switch (effectiveMediaItem.getItemType()) {
            case MediaItem.AUDIO_ITEM_TYPE:
                canEnqueue = canEnqueue && dataModelFragment.canAddAudioToQueue();
                // Play next is hidden while shuffle is on, since a position after the current item
                // is not meaningful then.
                menu.findItem(R.id.play_next).setVisible(canEnqueue && !dataModelFragment.isShuffleMode());
                menu.findItem(R.id.add_to_queue).setVisible(canEnqueue);
                menu.findItem(R.id.add_to_playlist).setVisible(true);
                menu.findItem(R.id.add_to_slideshow).setVisible(false);
                // Download is offered for remote content and delete for local content, so at most
                // one of the two is shown.
                if (isInPlaylist) {
                    menu.findItem(R.id.remove_from_playlist).setVisible(true);
                } else {
                    menu.findItem(R.id.download).setVisible(!effectiveMediaItem.isLocalContent());
                    menu.findItem(R.id.delete).setVisible(effectiveMediaItem.isLocalContent());
                }
                break;
            case MediaItem.VIDEO_ITEM_TYPE:
                canEnqueue = canEnqueue && dataModelFragment.canAddVideoToQueue();
                menu.findItem(R.id.play_next).setVisible(canEnqueue  && !dataModelFragment.isShuffleMode());
                menu.findItem(R.id.add_to_queue).setVisible(canEnqueue);
                menu.findItem(R.id.add_to_playlist).setVisible(true);
                menu.findItem(R.id.add_to_slideshow).setVisible(false);
                if (isInPlaylist) {
                    menu.findItem(R.id.remove_from_playlist).setVisible(true);
                } else {
                    menu.findItem(R.id.download).setVisible(!effectiveMediaItem.isLocalContent());
                    menu.findItem(R.id.delete).setVisible(effectiveMediaItem.isLocalContent());
                }
                break;
            case MediaItem.IMAGE_ITEM_TYPE:
                canEnqueue = canEnqueue && dataModelFragment.canAddImageToQueue();
                menu.findItem(R.id.play_next).setVisible(canEnqueue  && !dataModelFragment.isShuffleMode());
                menu.findItem(R.id.add_to_queue).setVisible(canEnqueue);
                menu.findItem(R.id.add_to_playlist).setVisible(false);
                menu.findItem(R.id.add_to_slideshow).setVisible(true);
                if (isInPlaylist) {
                    menu.findItem(R.id.remove_from_playlist).setVisible(true);
                } else {
                    menu.findItem(R.id.download).setVisible(!effectiveMediaItem.isLocalContent());
                    menu.findItem(R.id.delete).setVisible(effectiveMediaItem.isLocalContent());
                }
                break;
        }


        // Audio Album
        if (effectiveMediaItem.isAudioAlbum()) {
            // Albums recompute canEnqueue with the audio check and override the queue and playlist
            // entries set by the type switch; delete is additionally hidden when the row itself is
            // a favorite location.
            menu.findItem(R.id.set_as_home).setVisible(false);
            menu.findItem(R.id.add_to_favorite_locations).setVisible(true);

            canEnqueue = canEnqueue && dataModelFragment.canAddAudioToQueue();
            menu.findItem(R.id.play_next).setVisible(canEnqueue && !dataModelFragment.isShuffleMode());
            menu.findItem(R.id.add_to_queue).setVisible(canEnqueue);
            menu.findItem(R.id.add_to_playlist).setVisible(true);
            menu.findItem(R.id.add_to_slideshow).setVisible(false);

            menu.findItem(R.id.delete).setVisible(effectiveMediaItem.isLocalContent() && !mediaItem.isFavoriteLocation());
        } else if (effectiveMediaItem.isDevice()) {
            // Devices and plain containers hide play now, add to playlist and download but offer
            // set as home and add to favorites.
            menu.findItem(R.id.play_now).setVisible(false);
            menu.findItem(R.id.add_to_playlist).setVisible(false);
            menu.findItem(R.id.download).setVisible(false);
            menu.findItem(R.id.set_as_home).setVisible(true);
            menu.findItem(R.id.add_to_favorite_locations).setVisible(true);
        } else if (effectiveMediaItem.isPlaylist()) {
            menu.findItem(R.id.rename_playlist).setVisible(true);
            menu.findItem(R.id.delete_playlist).setVisible(true);
            menu.findItem(R.id.set_as_home).setVisible(false);
            menu.findItem(R.id.add_to_favorite_locations).setVisible(true);
        } else if (effectiveMediaItem.isContainer()) {
            menu.findItem(R.id.play_now).setVisible(false);
            menu.findItem(R.id.add_to_playlist).setVisible(false);
            menu.findItem(R.id.download).setVisible(false);
            menu.findItem(R.id.set_as_home).setVisible(true);
            menu.findItem(R.id.add_to_favorite_locations).setVisible(true);
            // Only containers with this exact content type string get the SMB location removal
            // entry.
            if ("object.container.$smbStaticDevice$".equals(effectiveMediaItem.getContentType())) {
                menu.findItem(R.id.remove_smb_location).setVisible(true);
            }
        }

        // Runs after the category blocks so a disabled item loses its play and queue entries even
        // when an earlier stage made them visible.
        if (!effectiveMediaItem.isEnabled()) {
            menu.findItem(R.id.play_now).setVisible(false);
            menu.findItem(R.id.play_next).setVisible(false);
            menu.findItem(R.id.add_to_queue).setVisible(false);
            menu.findItem(R.id.download_file).setVisible(false);
            menu.findItem(R.id.play_now).setVisible(false);
            menu.findItem(R.id.add_to_slideshow).setVisible(false);
        }

        // Containers get download for remote content here, which overrides the earlier hiding in
        // the container and device branches for containers.
        if (effectiveMediaItem.isContainer()) {
            menu.findItem(R.id.download).setVisible(!effectiveMediaItem.isLocalContent());
        }

        // In a favorite-locations list a resolved playlist target cannot be renamed or deleted
        // from this menu; only the favorite-location rename and removal remain.
        if (isFavoriteContainer) {
            menu.findItem(R.id.rename_playlist).setVisible(false);
            menu.findItem(R.id.delete_playlist).setVisible(false);
        }

        // Playback, queue, playlist, favorite, home, download and delete actions use the resolved
        // effectiveMediaItem. Favorite-location, playlist rename or delete, SMB removal and
        // playlist removal act on the row's own mediaItem, because they edit the list entry
        // itself.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play_now:
                        dataModelFragment.playNow(effectiveMediaItem);
                        return true;
                    case R.id.play_next:
                        dataModelFragment.playNext(effectiveMediaItem);
                        return true;
                    case R.id.add_to_queue:
                        dataModelFragment.addToQueue(effectiveMediaItem);
                        return true;
                    case R.id.add_to_playlist:
                        fragmentInteractionListener.addToPlaylist(effectiveMediaItem);
                        return true;
                    case R.id.add_to_favorite_locations:
                        fragmentInteractionListener.addToFavorites(effectiveMediaItem);
                        return true;
                    case R.id.remove_favorite_location:
                        fragmentInteractionListener.removeFavoriteLocation(mediaItem);
                        return true;
                    case R.id.remove_from_playlist:
                        fragmentInteractionListener.removeFromPlaylist(parent, mediaItem);
                        return true;
                    case R.id.add_to_slideshow:
                        // Slideshow additions go through the same addToPlaylist call as audio and
                        // video items.
                        fragmentInteractionListener.addToPlaylist(effectiveMediaItem);
                        return true;
                    case R.id.set_as_home:
                        fragmentInteractionListener.setAsHome(effectiveMediaItem);
                        return true;
                    case R.id.download:
                        fragmentInteractionListener.downloadMediaItem(effectiveMediaItem);
                        return true;
                    case R.id.delete:
                        fragmentInteractionListener.deleteMediaItem(effectiveMediaItem);
                        return true;
                    case R.id.rename_favorite_location:
                        fragmentInteractionListener.renameFavoriteLocation(mediaItem);
                        return true;
                    case R.id.rename_playlist:
                        fragmentInteractionListener.renamePlaylist(mediaItem);
                        return true;
                    case R.id.delete_playlist:
                        fragmentInteractionListener.deletePlaylist(mediaItem);
                        return true;
                    case R.id.remove_smb_location:
                        fragmentInteractionListener.removeSmbLocation(mediaItem);
                        return true;
                    // Unknown entries return false so the popup menu treats the click as
                    // unhandled.
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Checks run in a fixed order and the first match wins. A cover grid is returned only in
     * portrait, and only when every item matches the kind of the first item. Example: album,
     * album, album gives AlbumCovers; album, album, track gives List.
     */
    private DisplayStyle chooseDisplayStyle(MediaItemList mediaItems) {
        if (mediaItems.size() == 0) {
            return DisplayStyle.List;
        }

        // Search results in landscape are always a list, before the album-track check can select
        // Tracks.
        if (mediaItems.getMediaItem().isSearch() && Utility.isLandscape(getContext())) {
            return DisplayStyle.List;
        }
        if (mediaItems.getMediaItem().isAudioAlbumOrFavoritesAudioAlbum()) {
            return DisplayStyle.Tracks;
        }
        if (mediaItems.getMediaItem().isNowPlayingContainer()) {
            return DisplayStyle.List;
        }
        if (mediaItems.getMediaItem().isPlaylist()) {
            return DisplayStyle.List;
        }
        // Any status message anywhere in the list forces List, because the grid holders cannot
        // show messages.
        if (isStatusMessage(mediaItems)) {
            return DisplayStyle.List;
        }
        // SMB device contents are always shown as a list.
        if (mediaItems.getMediaItem().isSmbDevice()) {
            DisplayStyle style = DisplayStyle.AlbumCovers;
            return DisplayStyle.List;
        }
        if (Utility.isLandscape(getContext())) {
            return DisplayStyle.List;
        }
        if (mediaItems.get(0).isAudioAlbum()) {
            boolean result = true;
            // The loop stops at the first item of another kind, so a mixed list costs no more than
            // a scan up to that item.
            for (int i = 0; result && i < mediaItems.size(); i++) {
                result &= mediaItems.get(i).isAudioAlbum();
            }
            if (result) {
                return DisplayStyle.AlbumCovers;
            }
        } else if (mediaItems.get(0).isVideo()) {
            boolean result = true;
            for (int i = 0; result && i < mediaItems.size(); i++) {
                result &= mediaItems.get(i).isVideo();
            }
            if (result) {
                return DisplayStyle.Videos;
            }
        }

        return DisplayStyle.List;
    }

    /**
     * Linear scan; returns true as soon as one item is a status message.
     */
    private boolean isStatusMessage(MediaItemList mediaItems) {
        for (int i = 0; i < mediaItems.size(); i++) {
            if (mediaItems.get(i).isStatusMessage()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setEditable(boolean mEditable) {
        this.mEditable = mEditable;
    }

    @Override
    public void setSearchMode(boolean isInSearchMode) {
    }

    /**
     * The adapter keeps its own reference, which view holders created later receive through their
     * constructors.
     */
    @Override
    public void setGlideHost(GlideHost host) {
        mGlideHost = host;
        mAdapter.setGlideHost(mGlideHost);
    }

    /**
     * Only rebinds rows; the enabled and disabled states themselves are recalculated by
     * setActiveDevices.
     */
    @Override
    public void onActiveDevicesChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Ignores repeated values. The adapter call switches disabled-item filtering, attaches or
     * detaches the drag and swipe helper, and on leaving edit mode clears the selection and
     * commits pending swipes.
     */
    @Override
    public void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            if (mAdapter != null) {
                mAdapter.setEditMode(this.editMode);
            }
        }
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * Safe on an empty view: false when there is no list or no container item.
     */
    private boolean isNowPlayingContainer() {
        MediaItemList list = getMediaItemList();
        if (list != null && list.getMediaItem() != null) {
            return list.getMediaItem().isNowPlayingContainer();
        }
        return false;
    }

    public void setCommitEditListener(CommitEditListener commitEditListener) {
        this.commitEditListener = commitEditListener;
    }

    /**
     * Replacing a listener destroys the old metadata fetcher first, so pending fetches for the
     * previous data model are dropped. Setting null leaves metadataFetcher null.
     */
    @Override
    public void setFragmentInteractionListener(FragmentInteractionListener listener) {
        if (mFragmentInteractionListener != null) {
            metadataFetcher.destroy();
            metadataFetcher = null;
        }
        mFragmentInteractionListener = listener;
        if (mFragmentInteractionListener != null) {
            metadataFetcher = new MetadataFetcher();
            metadataFetcher.create(getContext(), listener.getDataModel());
        }
    }

    @Override
    public void setUseGrid(boolean useGrid) {
    }

    /**
     * Resuming on attach means any progress requests made while detached are answered as soon as
     * the view is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        progressUpdater.resume();
    }

    /**
     * Pending swiped rows are removed and committed right away instead of waiting for the undo
     * timer, whose handler is no longer available once detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        progressUpdater.suspend();
        clearSwipeItems();
        super.onDetachedFromWindow();
    }

    /**
     * Pairs a row's listener with the item whose resume position it displays; cancelRequest nulls
     * the listener so a pending update is skipped.
     */
    private static class ProgressRequest {
        ProgressRequestListener listener;
        MediaItem mediaItem;

        public ProgressRequest(ProgressRequestListener listener, MediaItem mediaItem) {
            this.listener = listener;
            this.mediaItem = mediaItem;

        }
    }

    private interface ProgressRequestListener {
        void onProgressUpdateCancelled();
        void onProgressUpdated(MediaItem mediaItem, long progress, long duration);
    }

    /**
     * Tracks which rows want video resume progress and answers them from VideoPositionDatabase,
     * both when a row asks and when the database reports a change. The watcher list and database
     * reference are guarded by LOCK.
     */
    private class ProgressUpdater implements VideoPositionDatabase.Listener {
        private final Object LOCK = new Object();
        VideoPositionDatabase videoPositionDatabase;
        ArrayList<ProgressRequest> watchers = new ArrayList<>();
        private boolean resumed;

        /**
         * Removes only the first request with this listener; holders cancel before every new
         * request, so each holder has at most one entry.
         */
        void cancelRequest(ProgressRequestListener listener) {
            synchronized (LOCK){
                for (int i = 0; i < watchers.size(); i++) {
                    ProgressRequest info = watchers.get(i);
                    if (info.listener == listener) {
                        info.listener = null;
                        watchers.remove(i);
                        break;
                    }
                }
            }
        }

        /**
         * Registers the request and answers it at once from the database. updateRequest reads
         * videoPositionDatabase, so this depends on resume having run since the last suspend.
         */
        void requestProgress(ProgressRequestListener listener, MediaItem mediaItem) {
            ProgressRequest info;
            synchronized (LOCK) {
                info = new ProgressRequest(listener, mediaItem);
                watchers.add(info);
            }
            updateRequest(info);
        }

        /**
         * With no saved record, progress is 0 and the duration comes from the item itself;
         * otherwise both values come from the saved record.
         */
        private void updateRequest(ProgressRequest request) {
            if (request.listener != null) {
                MediaItem mediaItem = request.mediaItem;
                VideoPositionDatabase.ViewRecord record = videoPositionDatabase.getViewRecord(mediaItem.getDeviceID(),
                        mediaItem.getNodeID(), mediaItem.getTitle());
                if (record == null) {
                    request.listener.onProgressUpdated(request.mediaItem, 0L, request.mediaItem.getDuration());
                } else {
                    request.listener.onProgressUpdated(request.mediaItem, record.getPosition(), record.getDuration());
                }
            }
        }

        /**
         * Unregisters from the database and drops the reference, but keeps the watchers so resume
         * can answer them again.
         */
        void suspend() {
            synchronized (LOCK) {
                resumed = false;
                videoPositionDatabase.removeListener(this);
                videoPositionDatabase = null;
            }
        }

        /**
         * The watcher list is copied under the lock and answered outside it, so listeners can call
         * back into cancelRequest or requestProgress without changing the array being iterated.
         */
        void resume() {
            ProgressRequest[] requests;
            synchronized (LOCK) {
                videoPositionDatabase = VideoPositionDatabase.getInstance(getContext());
                resumed = true;
                videoPositionDatabase.addListener(this);
                requests = new ProgressRequest[watchers.size()];
                requests = watchers.toArray(requests);
            }
            for (int i = 0; i < requests.length; i++) {
                updateRequest(requests[i]);
            }
        }

        /**
         * A saved position matches a row only when node ID, device ID and title all agree; titles
         * are compared with Utility.compareStrings. Called on the main thread, as
         * Utility.assertMainThread checks.
         */
        @Override
        public void onResumePositionUpdated(SavedVideoPosition position) {
            Utility.assertMainThread();
            synchronized (LOCK) {
                for (ProgressRequest request : watchers) {
                    if (position.getKey().getNodeId().equals(request.mediaItem.getNodeID()) &&
                       (position.getKey().getDeviceId().equals(request.mediaItem.getDeviceID()))) {
                            if (Utility.compareStrings(position.getKey().getTitle(), request.mediaItem.getTitle())) {
                                if (request.listener != null) {
                                    request.listener.onProgressUpdated(request.mediaItem,
                                            position.getResumePosition(), position.getDuration());
                                }
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the items removed by swipe or selection removal together with the list as it now
     * stands, after a drag, swipe timeout or removal completes.
     */
    public interface CommitEditListener {
        void onCommitEdit(List<MediaItem> deletedItems, MediaItemList newList);

    }

    /**
     * None is only the initial value; chooseDisplayStyle returns one of the other four.
     */
    private enum DisplayStyle {
        None,
        List,
        AlbumCovers,
        Videos,
        Tracks
    };

    /**
     * Album track row: a track number that the now-playing animation replaces while the item
     * plays, a caption built from the item type, and an overflow menu button.
     */
    private class TrackViewHolder extends BaseMediaItemViewHolder implements MediaItem.OnPlayStateChangedListener {
        private final TextView mTrackNumberView;
        private final UrlImageView mIconView;
        private final TextView mTextView;
        private final TextView mCaptionView;
        private final ImageButton mMoreButton;
        private final View mIconPosition;
        private final NowPlayingAnimation mNowPlayingView;

        public TrackViewHolder(GlideHost host, ViewGroup parent) {
            super(host, inflateViewholderView(parent, R.layout.item_track_list_media_item));
            mTrackNumberView = (TextView) itemView.findViewById(R.id.track_number_view);
            mIconView = (UrlImageView) itemView.findViewById(R.id.item_icon);
            mIconView.setGlideHost(mGlideHost);

            mTextView = (TextView) itemView.findViewById(R.id.item_text);
            mCaptionView = (TextView) itemView.findViewById(R.id.item_caption_view);
            mMoreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
            mIconPosition = itemView.findViewById(R.id.more_button_position);
            mNowPlayingView =  (NowPlayingAnimation) itemView.findViewById(R.id.now_playing_animation);
            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemPopupMenu(mIconPosition, mMediaItem);
                }
            });

            // The icon stays hidden and the number visible by default; updateNowPlaying swaps the
            // number for the animation.
            mIconView.setVisibility(View.INVISIBLE);
            mTrackNumberView.setVisibility(View.VISIBLE);
        }

        /**
         * The base class's long-click handler gets the first chance; the popup opens only when the
         * item has a menu.
         */
        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }

            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(v, mMediaItem);
                return true;
            }
            return false;
        }

        /**
         * Paused playback keeps the animation visible but stopped; not playing hides it and shows
         * the track number again.
         */
        private void updateNowPlaying(MediaItem item) {
            if (item.isNowPlaying()) {
                mNowPlayingView.setVisibility(VISIBLE);
                mTrackNumberView.setVisibility(INVISIBLE);
                if (item.isPaused()) {
                    mNowPlayingView.stopAnimation();
                } else {
                    mNowPlayingView.startAnimation();
                }
            } else {
                mTrackNumberView.setVisibility(VISIBLE);
                mNowPlayingView.stopAnimation();
                mNowPlayingView.setVisibility(GONE);
            }
        }

        /**
         * Unregisters from the item so a recycled row is not updated by an item it no longer
         * shows.
         */
        public void onRecycled() {
            if (mMediaItem != null) {
                mMediaItem.removeOnPlayStateChangedListener(this);
            }
            if (mNowPlayingView != null) {
                mNowPlayingView.stopAnimation();
            }
        }

        /**
         * Unregisters from the previous item before super.bindItem replaces mMediaItem; after that
         * the old item could no longer be reached.
         */
        public void bindItem(MediaItem mediaItem) {
            if (this.mMediaItem != null) {
                this.mMediaItem.removeOnPlayStateChangedListener(this);
            }
            super.bindItem(mediaItem);

            Context context = mTextView.getContext();
            mTextView.setText(mediaItem.getTitle(context));

            String subTitle = null;
            if (mediaItem.isAudioAlbum()) {
                subTitle = mediaItem.getAlbumArtist();
            } else if (mediaItem.isImage()) {
                subTitle = Utility.upnpDateToLocaleDate(getContext(), mediaItem.getDate());
            } else if (mediaItem.isVideo()) {
                subTitle = Utility.millisecondsToDisplayDuration(mediaItem.getDuration());
            } else if (mediaItem.isAudioTrack()) {
                // Tracks show the duration when it is non-zero, followed by the track artist only
                // when it differs from the album artist, joined with a space by
                // Utility.makeStringList.
                String durationText = "";
                String trackArtist = null;
                if (mediaItem.getDuration() != 0) {
                    durationText = Utility.millisecondsToDisplayDuration(mediaItem.getDuration());
                }
                if (mediaItem.getTrackArtist() != null &&
                        !Utility.compareStrings(mediaItem.getTrackArtist(), mediaItem.getAlbumArtist())) {
                    trackArtist = mediaItem.getTrackArtist();
                }
                subTitle = Utility.makeStringList(" ", durationText, trackArtist);
            } else {
                subTitle = "";
            }

            mCaptionView.setText(subTitle);

            int trackNumber = mediaItem.getTrackNumber();
            // Numbers from 1 up to 100999 are shown, since (trackNumber / 1000) <= 100 uses
            // integer division. Example: 7 gives 0 and is shown; 101000 gives 101 and is blank, as
            // are 0 and negative values.
            if (trackNumber > 0 && (trackNumber / 1000) <= 100) {
                mTrackNumberView.setText(mediaItem.getTrackNumberText(getContext()));
            } else {
                mTrackNumberView.setText("");
            }

            if (hasPopupMenu(mediaItem)) {
                mMoreButton.setVisibility(VISIBLE);
            } else {
                mMoreButton.setVisibility(GONE);
            }
            // Registered after every caption is set, then the now-playing state is applied once so
            // the row is correct without waiting for a change.
            mMediaItem.addOnPlayStateChangedListener(this);
            updateNowPlaying(mMediaItem);
        }

        @Override
        public void onMediaItemPlayStateChanged(boolean isPlaying, boolean isPaused) {
            updateNowPlaying(mMediaItem);
        }
    }

    /**
     * Row for plain menu entries and containers, with only icon, title and an overflow button that
     * appears for containers.
     */
    private class DefaultMediaItemViewHolder extends BaseMediaItemViewHolder {

        private final UrlImageView mIconView;
        private final TextView mTextView;
        private final View mMoreButton;
        private final View mIconPosition;

        DefaultMediaItemViewHolder(GlideHost host, ViewGroup parent) {
            super(host, inflateViewholderView(parent, R.layout.item_default_media_item));
            mIconView = (UrlImageView) itemView.findViewById(R.id.item_icon);
            mIconView.setGlideHost(mGlideHost);
            mTextView = (TextView) itemView.findViewById(R.id.item_text);
            mMoreButton = itemView.findViewById(R.id.item_more_button);
            mIconPosition = itemView.findViewById(R.id.more_button_position);
            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemPopupMenu(mIconPosition,  mMediaItem);
                }
            });

        }

        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }
            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(mIconPosition, mMediaItem);
                return true;
            }
            return false;
        }

        @Override
        public void bindItem(MediaItem mediaItem) {
            super.bindItem(mediaItem);
            Context context = mTextView.getContext();
            mTextView.setText(mediaItem.getTitle(context));
            mIconView.setMediaItem(mediaItem);
            mMoreButton.setVisibility(mediaItem.isContainer() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stands in for a swiped-away row until the undo timer runs out. Clicks and long clicks do
     * nothing; only the undo button acts.
     */
    private class SwipePlaceholderViewHolder extends BaseMediaItemViewHolder {

        SwipePlaceholderViewHolder(GlideHost host, ViewGroup parent) {
            super(host, inflateViewholderView(parent, R.layout.item_swipe_placeholder));
            Button undoButton = (Button)itemView.findViewById(R.id.undo_button);
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaItem != null) {
                        // The bound item is always a SwipedPlaceholderItem for this view type, so
                        // the cast recovers the original item to put back.
                        undoSwipe(SwipePlaceholderViewHolder.this, ((SwipedPlaceholderItem)mMediaItem).getOldItem());
                    }
                }
            });

        }

        /**
         * Takes the height of the row that was swiped so the list does not jump while the
         * placeholder is shown.
         */
        @Override
        public void bindItem(MediaItem mediaItem) {
            super.bindItem(mediaItem);
            this.mMediaItem = mediaItem;
            SwipedPlaceholderItem item = (SwipedPlaceholderItem) mediaItem;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = item.getHeight();
            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View view) {
            // Don't do anything since this is a temporary, selectionless row.
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * Row for status messages: icon and text only; the base onClick ignores message items.
     */
    private class MessageItemViewHolder extends BaseMediaItemViewHolder {
        private final UrlImageView mIconView;
        private final TextView mTextView;

        MessageItemViewHolder(GlideHost host, ViewGroup parent) {
            super(host, inflateViewholderView(parent, R.layout.item_message_item));
            mIconView = (UrlImageView) itemView.findViewById(R.id.item_icon);
            mIconView.setGlideHost(mGlideHost);
            mTextView = (TextView) itemView.findViewById(R.id.item_text);
        }

        @Override
        public void bindItem(MediaItem mediaItem) {
            super.bindItem(mediaItem);
            Context context = mTextView.getContext();
            mTextView.setText(mediaItem.getTitle(context));
            mIconView.setMediaItem(mediaItem);
        }
    }

    /**
     * Grid tile for an album cover with title and album artist; the artist is fetched
     * asynchronously when the item lacks it.
     */
    private class AlbumCoverMediaItemViewHolder extends BaseMediaItemViewHolder implements  MetadataFetcher.MetadataFetchedCallback {

        private final UrlImageView mIconView;
        private final TextView mTitleView;
        private final TextView mArtistView;
        private final View mIconPosition;
        private final ImageButton mMoreButton;

        AlbumCoverMediaItemViewHolder(GlideHost host, ViewGroup parent, float tileWidthDps) {
            super(host, inflateViewholderView(parent, R.layout.item_album_cover_media_item));

            mIconView = (UrlImageView) itemView.findViewById(R.id.item_album_image);
            mIconView.setGlideHost(mGlideHost);
            mTitleView = (TextView) itemView.findViewById(R.id.item_caption_view);
            mArtistView = (TextView) itemView.findViewById(R.id.item_artist);
            mIconPosition = itemView.findViewById(R.id.button_position);
            mMoreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
            Resources resources = mTitleView.getContext().getResources();
            float density = resources.getDisplayMetrics().density;

            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemPopupMenu(mIconPosition, mMediaItem);
                }
            });
        }

        @Override
        public void bindItem(MediaItem mediaItem) {
            // Cancels the metadata request for the previous album so a late result is not applied
            // to the newly bound one.
            if (this.mMediaItem != null) {
                metadataFetcher.cancelRequest(this.mMediaItem);
            }
            super.bindItem(mediaItem);

            if (this.mMediaItem != null) {
                updateControls(this.mMediaItem);
            }
        }

        private void updateControls(MediaItem mediaItem) {
            Context context = mTitleView.getContext();
            mTitleView.setText(mediaItem.getTitle(context));

            // The artist text is cleared while a fetch is pending, so a recycled tile never shows
            // the previous album's artist.
            int requestFlags = 0;
            // Metadata flag 2: album artist.
            if (!mediaItem.hasMetadata(MediaItem.METADATA_REQUEST_ALBUM_ARTIST)) {
                requestFlags |= MediaItem.METADATA_REQUEST_ALBUM_ARTIST;
                mArtistView.setText("");
            } else {
                mArtistView.setText(mediaItem.getAlbumArtist());
            }
            if (requestFlags != 0) {
                metadataFetcher.fetchMetadata(mMediaItem, requestFlags, this, 1);
            }
            mIconView.setMediaItem(mediaItem);
        }

        /**
         * Copies the fetched fields into the bound item and redraws; the metadata is then present,
         * so no further fetch is made.
         */
        @Override
        public void onMediaItemMetadataFetched(MediaItem copy, int requestFlags) {
            mMediaItem.copyMetadata(copy, requestFlags);
            updateControls(mMediaItem);
        }

        /**
         * Marks every metadata field as valid, so the updateControls call below does not request
         * the same data again and end in a loop.
         */
        @Override
        public void onMetadataError(Exception cause) {
            mMediaItem.setValidMetadataFlags(MediaItem.METADATA_REQUEST_ALL);
            updateControls(mMediaItem);

        }

        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }
            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(v, mMediaItem);
                return true;
            }
            return false;
        }
    }

    /**
     * Grid tile for a video cover with title and a resume progress bar fed by progressUpdater.
     */
    private class VideoCoverMediaItemViewHolder extends BaseMediaItemViewHolder implements ProgressRequestListener{

        private final UrlImageView mIconView;
        private final TextView mTitleView;
        private final LightWeightProgressBar mProgress;
        private final View mIconPosition;
        private final ImageButton mMoreButton;

        VideoCoverMediaItemViewHolder(GlideHost host, ViewGroup parent, float tileWidthDps) {
            super(host, inflateViewholderView(parent, R.layout.item_video_cover_media_item));

            mIconView = (UrlImageView) itemView.findViewById(R.id.item_album_image);
            mIconView.setGlideHost(mGlideHost);
            mTitleView = (TextView) itemView.findViewById(R.id.item_caption_view);
            mProgress = (LightWeightProgressBar)itemView.findViewById(R.id.video_progress);
            mIconPosition = itemView.findViewById(R.id.button_position);
            mMoreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
            Resources resources = mTitleView.getContext().getResources();
            float density = resources.getDisplayMetrics().density;

            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemPopupMenu(mIconPosition, mMediaItem);
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }
            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(v, mMediaItem);
                return true;
            }
            return false;
        }

        /**
         * The previous request is cancelled and the bar reset to zero before the new request, so a
         * recycled tile never shows another video's progress.
         */
        public void bindItem(MediaItem mediaItem) {
            super.bindItem(mediaItem);
            Context context = mTitleView.getContext();
            mTitleView.setText(mediaItem.getTitle(context));
            progressUpdater.cancelRequest(this);
            mProgress.setProgress(0,0);
            progressUpdater.requestProgress(this, mediaItem);
            mIconView.setMediaItem(mediaItem);
        }

        @Override
        public void onRecycled() {
            progressUpdater.cancelRequest(this);
        }

        /**
         * Stores the values on the item and draws the bar from what the item then reports.
         */
        @Override
        public void onProgressUpdated(MediaItem mediaItem, long progress, long duration) {
            mediaItem.setProgress(progress);
            mediaItem.setDuration(duration);
            mProgress.setProgress(mediaItem.getProgress(), mediaItem.getDuration());
         }

        @Override
        public void onProgressUpdateCancelled() {

        }
    }

    /**
     * Row for a device: its name, the caption from getAlbum, and an overflow button that is always
     * shown.
     */
    private class DeviceItemViewHolder extends BaseMediaItemViewHolder {
        private final UrlImageView mIconView;
        private final TextView mTextView;
        private final TextView mCaptionView;
        private final ImageButton mMoreButton;
        private final View mIconPosition;

        public DeviceItemViewHolder(GlideHost host, ViewGroup parent) {
            super(host, inflateViewholderView(parent, R.layout.item_list_device_item));
            mIconView = (UrlImageView) itemView.findViewById(R.id.item_icon);
            mIconView.setGlideHost(mGlideHost);
            mTextView = (TextView) itemView.findViewById(R.id.item_text);
            mCaptionView = (TextView) itemView.findViewById(R.id.item_caption_view);
            mMoreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
            mIconPosition =  itemView.findViewById(R.id.more_button_position);
            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemPopupMenu(mIconPosition, mMediaItem);
                }
            });
        }

        public void bindItem(MediaItem mediaItem) {
            super.bindItem(mediaItem);
            mMediaItem = mediaItem;
            updateControls();
        }

        private void updateControls() {
            MediaItem mediaItem = mMediaItem;

            Context context = mTextView.getContext();
            mTextView.setText(mediaItem.getTitle(context));
            mCaptionView.setText(mediaItem.getAlbum());
            mIconView.setMediaItem(mediaItem);
            mMoreButton.setVisibility(VISIBLE);
        }

        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }
            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(v, mMediaItem);
                return true;
            }
            return false;
        }

        @Override
        public void onRecycled() {
        }
    }

    /**
     * General list row for tracks, albums, images, favorite locations and, through a subclass,
     * videos. It shows a checkable icon, a caption from the item type, now-playing state, and a
     * button that is an overflow menu normally and a drag handle in edit mode.
     */
    private class MediaItemViewHolder extends BaseMediaItemViewHolder implements MediaItem.OnPlayStateChangedListener, MetadataFetcher.MetadataFetchedCallback {
        private  final View mCheckView;
        /**
         * Length in milliseconds of each half of the flip animation; two halves make 150 ms.
         */
        private static final long SELECT_SPIN_ANIMATION_DURATION = 75;
        private final UrlImageView mIconView;
        private final TextView mTextView;
        private final TextView mCaptionView;
        private final ImageButton mMoreButton;
        private final View mIconPosition;
        private final NowPlayingAnimation mNowPlayingView;
        private boolean isSelected;
        private AnimatorSet animation;

        public MediaItemViewHolder(GlideHost host, ViewGroup parent) {
            this(host, parent, R.layout.item_list_media_item);
        }

        protected MediaItemViewHolder(GlideHost host, ViewGroup parent, int layoutId) {
            super(host, inflateViewholderView(parent, layoutId));
            mCheckView = itemView.findViewById(R.id.check_image);
            mIconView = (UrlImageView) itemView.findViewById(R.id.item_icon);
            mIconView.setGlideHost(mGlideHost);
            mTextView = (TextView) itemView.findViewById(R.id.item_text);
            mCaptionView = (TextView) itemView.findViewById(R.id.item_caption_view);
            mMoreButton = (ImageButton) itemView.findViewById(R.id.item_more_button);
            mIconPosition =  itemView.findViewById(R.id.more_button_position);
            mNowPlayingView =  (NowPlayingAnimation) itemView.findViewById(R.id.now_playing_animation);
            // In edit mode a tap on the icon toggles selection; otherwise it acts like a tap on
            // the row.
            mIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getEditMode()) {
                        onSelectItem(MediaItemViewHolder.this, mMediaItem);
                    } else {
                        MediaItemViewHolder.this.onClick(v);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getEditMode()) {
                        // In a now-playing list in edit mode, tapping a row with nothing selected
                        // plays that item instead of starting a selection.
                        if (isNowPlayingContainer() && getSelectedItemCount() == 0) {
                            onPlayNowPlayingItemNow(view, mMediaItem);
                            return;
                        }
                        onSelectItem(MediaItemViewHolder.this, mMediaItem);
                    } else {
                        MediaItemViewHolder.this.onClick(view);
                    }
                }
            });
            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getEditMode()) {
                        onSelectItem(MediaItemViewHolder.this, mMediaItem);
                    } else {
                        onItemPopupMenu(mIconPosition, mMediaItem);
                    }
                }
            });
            // On touch down in edit mode the drag starts at once. Returning false lets the button
            // still receive the click, so a tap on the handle also toggles selection.
            mMoreButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (getEditMode() && event.getAction() == MotionEvent.ACTION_DOWN) {
                       onDragHandleClicked(MediaItemViewHolder.this, mMediaItem);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onRecycled() {
            if (mMediaItem != null) {
                mMediaItem.removeOnPlayStateChangedListener(this);
            }
            if (mNowPlayingView != null) {
                mNowPlayingView.stopAnimation();
            }
        }

        /**
         * Cancels the previous item's metadata request and play-state listener before rebinding,
         * so callbacks for the old item cannot change this row.
         */
        public void bindItem(MediaItem mediaItem) {
            if (this.mMediaItem != null) {
                metadataFetcher.cancelRequest(this.mMediaItem);
                mMediaItem.removeOnPlayStateChangedListener(this);
            }
            super.bindItem(mediaItem);
            this.mMediaItem = mediaItem;
            mMediaItem.addOnPlayStateChangedListener(this);
            updateControls();
        }

        @Override
        public boolean onLongClick(View v) {
            if (super.onLongClick(v)) {
                return true;
            }
            // In edit mode a long click is not consumed here, so it falls through to the row's
            // default handling.
            if (getEditMode()) {
                return false;
            }
            if (mMoreButton.getVisibility() == View.VISIBLE) {
                onItemPopupMenu(v, mMediaItem);
                return true;
            }
            return false;
        }


        @Override
        public void onClick(View view) {
            if (getEditMode()) {
                onEditClick(this, mMediaItem);
            } else {
                super.onClick(view);
            }
        }

        /**
         * Uses the cached isSelected to skip rebinding to an unchanged state. A running flip is
         * cancelled first so two animations never rotate the same views.
         */
        public void setSelected(boolean selected, boolean animate) {
            if (selected != isSelected) {
                if (animation != null) {
                    animation.cancel();
                    animation = null;
                }
                isSelected = selected;
                // The row's own selected state is read from the selection set rather than the
                // argument, so it follows selectedIds.
                itemView.setSelected(isSelected(mMediaItem));
                if (!animate) {
                    // No animation, just set the view options.
                    mIconView.setRotationY(0f);
                    mCheckView.setRotationY(0f);
                    if (isSelected) {
                        mIconView.setVisibility(INVISIBLE);
                        mCheckView.setVisibility(VISIBLE);
                    } else {
                        mIconView.setVisibility(VISIBLE);
                        mCheckView.setVisibility(INVISIBLE);
                    }
                } else {
                    mIconView.setVisibility(VISIBLE);
                    mCheckView.setVisibility(VISIBLE);
                    ObjectAnimator turnOut = null;
                    ObjectAnimator turnIn = null;
                    if (isSelected) {
                        // Selecting turns the icon out (0 to 90 degrees) and the check in (-80 to
                        // 0 degrees); deselecting does the reverse with the icon coming in from
                        // -90. Both views stay visible while the flip plays.
                        turnOut = ObjectAnimator.ofFloat(mIconView, "RotationY", 0f, 90f);
                        turnIn = ObjectAnimator.ofFloat(mCheckView, "RotationY", -80f, 0f);
                    } else {
                        turnOut = ObjectAnimator.ofFloat(mCheckView, "RotationY", 0f, 90f);
                        turnIn = ObjectAnimator.ofFloat(mIconView, "RotationY", -90f, 0f);
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    // AnimatorSet.setDuration applies to each child, and playSequentially runs
                    // them one after another, so the flip takes 2 x 75 = 150 ms.
                    animatorSet.setDuration(SELECT_SPIN_ANIMATION_DURATION);
                    animatorSet.playSequentially(turnOut, turnIn);
                    animatorSet.start();
                    animation = animatorSet;
                }
            }
        }

        /**
         * Resets the selection state without animation, then sets the caption and icon scale by
         * item type. Missing caption data is requested through metadataFetcher while the caption
         * stays empty.
         */
        private void updateControls() {
            setSelected(isSelected(mMediaItem), false);
            MediaItem mediaItem = this.mMediaItem;

            Context context = mTextView.getContext();
            mTextView.setText(mediaItem.getTitle(context));

            ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
            int requestFlags = 0;

            // Devices and favorite locations use getAlbum as the caption; favorite locations keep
            // the default CENTER_INSIDE scaling.
            if (mediaItem.isDevice()) {
                mCaptionView.setText(mediaItem.getAlbum());
            } else if (mediaItem.isFavoriteLocation()) {
                mCaptionView.setText(mediaItem.getAlbum());
            } else if (mediaItem.isAudioTrack()) {
                 scaleType = ImageView.ScaleType.CENTER_CROP;
                // Tracks, images and videos from an SMB device show the file size and never fetch
                // metadata.
                if (mediaItem.isSmbDevice()) {
                    mCaptionView.setText(getFileSizeString(MediaItemListView.this.getContext(), mediaItem.getFileSize()));
                } else {
                    if (!mediaItem.hasMetadata(6)) {
                        requestFlags |= 6;
                        mCaptionView.setText("");
                    } else {
                        mCaptionView.setText(mediaItem.getSubTitle(context));
                    }
                }
            } else if (mediaItem.isAudioAlbum()) {
                scaleType = ImageView.ScaleType.CENTER_CROP;
                if (!mediaItem.hasMetadata(MediaItem.METADATA_REQUEST_ALBUM_ARTIST)) {
                    requestFlags |= MediaItem.METADATA_REQUEST_ALBUM_ARTIST;
                    mCaptionView.setText("");
                } else {
                    mCaptionView.setText(mediaItem.getAlbumArtist());
                }
            } else if (mediaItem.isImage()) {
                scaleType = ImageView.ScaleType.CENTER_CROP;
                if (mediaItem.isSmbDevice()) {
                    mCaptionView.setText(getFileSizeString(MediaItemListView.this.getContext(), mediaItem.getFileSize()));
                } else {
                    if (!mediaItem.hasMetadata(MediaItem.METADATA_REQUEST_DATE)) {
                        requestFlags |= MediaItem.METADATA_REQUEST_DATE;
                        mCaptionView.setText("");
                    } else {
                        mCaptionView.setText(Utility.upnpDateToLocaleDate(getContext(), mediaItem.getDate()));
                    }
                }
            } else if (mediaItem.isVideo()) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
                if (mediaItem.isSmbDevice()) {
                    mCaptionView.setText(getFileSizeString(MediaItemListView.this.getContext(), mediaItem.getFileSize()));
                } else {
                    if (!mediaItem.hasMetadata(MediaItem.METADATA_REQUEST_DURATION)) {
                        requestFlags |= MediaItem.METADATA_REQUEST_DURATION;
                        mCaptionView.setText("");
                    } else {
                        mCaptionView.setText(Utility.millisecondsToDisplayDuration(mediaItem.getDuration()));
                    }
                }
            }
            // One combined fetch per bind; the result comes back through
            // onMediaItemMetadataFetched, which rebinds this row.
            if (requestFlags != 0) {
                metadataFetcher.fetchMetadata(mediaItem, requestFlags, this, 1);
            }

            mIconView.setScaleType(scaleType);
            mIconView.setMediaItem(mediaItem);

            // Edit mode shows the drag handle for every row, including items that have no popup
            // menu.
            if (getEditMode()) {
                mMoreButton.setVisibility(VISIBLE);
                mMoreButton.setImageResource(R.drawable.ic_drag_handle_black_24dp);
            } else if (hasPopupMenu(mediaItem)) {
                mMoreButton.setVisibility(VISIBLE);
                mMoreButton.setImageResource(R.drawable.ic_more_vert_black_16dp);
            } else {
                mMoreButton.setVisibility(GONE);
            }

            updateNowPlaying(mediaItem);
        }

        /**
         * Unlike the track row, this row does not hide its icon while playing; only the animation
         * is shown or hidden.
         */
        private void updateNowPlaying(MediaItem item) {
            if (item.isNowPlaying()) {
                mNowPlayingView.setVisibility(VISIBLE);
                if (item.isPaused()) {
                    mNowPlayingView.stopAnimation();
                } else {
                    mNowPlayingView.startAnimation();
                }
            } else {
                mNowPlayingView.stopAnimation();
                mNowPlayingView.setVisibility(GONE);
            }
        }

        @Override
        public void onMediaItemPlayStateChanged(boolean isPlaying, boolean isPaused) {
            updateNowPlaying(mMediaItem);
        }

        @Override
        public void onMediaItemMetadataFetched(MediaItem copy, int requestFlags) {
            mMediaItem.copyMetadata(copy, requestFlags);
            updateControls();
        }

        /**
         * Marks all metadata as valid so the next bind does not retry the fetch. The caption keeps
         * the empty text set before the fetch.
         */
        @Override
        public void onMetadataError(Exception cause) {
            Log.e(TAG, "Failed to update metadata. " + cause.getMessage());
            mMediaItem.setValidMetadataFlags(MediaItem.METADATA_REQUEST_ALL);
        }
    }

    /**
     * List row for videos: the normal media row plus a resume progress bar.
     */
    private class VideoMediaItemViewHolder extends MediaItemViewHolder implements ProgressRequestListener {

        private LightWeightProgressBar progressBar;

        public VideoMediaItemViewHolder(GlideHost host, ViewGroup parent) {
            super(host, parent, R.layout.item_list_video_media_item);
            progressBar = (LightWeightProgressBar) itemView.findViewById(R.id.video_progress);
        }

        @Override
        public void bindItem(MediaItem mediaItem) {
            // The base bind runs first, then the previous progress request is cancelled and the
            // bar reset to zero before the new request, so stale progress is never shown.
            super.bindItem(mediaItem);
            progressUpdater.cancelRequest(this);
            progressBar.setProgress(0, 0 );
            progressUpdater.requestProgress(this, mediaItem);
        }

        @Override
        public void onRecycled() {
            super.onRecycled();
            progressUpdater.cancelRequest(this);
        }

        @Override
        public void onProgressUpdated(MediaItem mediaItem, long progress, long duration) {
            progressBar.setProgress(progress,duration);
        }

        @Override
        public void onProgressUpdateCancelled() {

        }

    }

    /**
     * Common base for all rows. It handles the item tap (open container, play video, or play the
     * list from this item) and the long click passed to the fragment listener, and dims rows for
     * disabled items.
     */
    private abstract class BaseMediaItemViewHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener {
        /**
         * Child 0 of the FrameLayout wrapper made by inflateViewholderView, so every holder must
         * be created through that method.
         */
        View actualItemView = ((ViewGroup)itemView).getChildAt(0);
        MediaItem mMediaItem;
        GlideHost mGlideHost;

        BaseMediaItemViewHolder(GlideHost host, View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mGlideHost = host;
        }
        public void onRecycled() {
        }

        public void bindItem(MediaItem mediaItem) {
            this.mMediaItem = mediaItem;
            // Disabled items are drawn at 40% opacity; the wrapper itself stays opaque.
            actualItemView.setAlpha(mediaItem.isEnabled() ? 1f : .4f);
        }

        public void setSelected(boolean selected, boolean animate) {
        }

        /**
         * Called by media item rows when a tap in edit mode should play an entry in the
         * now-playing list.
         */
        void onPlayNowPlayingItemNow(View view, MediaItem mediaItem) {
            if (mFragmentInteractionListener != null) {
                mFragmentInteractionListener.onPlayNowPlayingItemNow(view, mediaItem);
            }
        }

        /**
         * Does nothing without a fragment listener or a bound item. In a favorite-locations list
         * the tap acts on the resolved target. Messages are ignored, containers are opened, and
         * disabled items are ignored when a data model is present.
         */
        public void onClick(View v) {
            if (mFragmentInteractionListener != null) {
                MediaItem mediaItem = mMediaItem;
                if (mediaItem != null) {

                    boolean isFavoriteContainer = getMediaItemList().getMediaItem().isFavoriteLocationContainer();
                    if (isFavoriteContainer) {
                        PlaylistMediaProvider provider = new PlaylistMediaProvider(getContext());
                        mediaItem = provider.getFavoriteLocationTargetItem(mediaItem.getNodeID());
                    }
                    if (mediaItem.isMessage()) {
                        // Ignore.
                        return;
                    }
                    if (mediaItem.isContainer()) {
                        mFragmentInteractionListener.onMediaItemSelected(mAdapter.getItemList(), mediaItem);
                        return;
                    } else {
                        DataModelFragment dataModel = mFragmentInteractionListener.getDataModel();
                        if (dataModel != null) {
                            if (mediaItem.isEnabled()) {
                                if (mediaItem.isVideo()) {
                                    if (mFragmentInteractionListener != null) {
                                        mFragmentInteractionListener.playVideo(mediaItem);
                                    }
                                } else {
                                        // The index is looked up in the adapter's full list, which
                                        // is also what is handed to playNow; an item missing from
                                        // it (index -1) is not played.
                                        MediaItemList mediaItems = mAdapter.getItemList();
                                        int index = mediaItems.getIndexOf(mediaItem);
                                        if (index != -1) {
                                            dataModel.playNow(mediaItems, index);
                                        }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Message items and rows with no listener return false, leaving the long click unhandled.
         */
        public boolean onLongClick(View v) {
            if (mFragmentInteractionListener != null) {
                MediaItem mediaItem = mMediaItem;
                if (mediaItem != null && !mediaItem.isMessage())  {
                    if (mFragmentInteractionListener.onMediaItemLongClicked(mAdapter.getItemList(), mMediaItem)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private View wrapItemView(View inflate) {
            return inflate;
        }

    }

    /**
     * Owns the data behind the view: xitemList holds every item, and visibleItemList is either the
     * same object or a filtered copy with only enabled items. Edit operations require
     * showDisabledItems, which edit mode turns on, so in edit mode both references point to the
     * full list.
     */
    private class MyAdapter extends RecyclerView.Adapter<BaseMediaItemViewHolder> implements DragTouchHelper.ItemTouchHelperContract{
        /**
         * View type codes for getItemViewType and onCreateViewHolder; each code maps to exactly
         * one holder class.
         */
        private static final int MENU_VIEW_TYPE = 0;
        private static final int ALBUM_COVER_VIEW_TYPE = 2;
        private static final int VIDEO_COVER_VIEW_TYPE = 3;
        private static final int MEDIA_ITEM_VIEW_TYPE = 4;
        private static final int TRACK_VIEW_TYPE = 5;
        private static final int MESSAGE_VIEW_TYPE = 6;
        private static final int DEVICE_VIEW_TYPE = 7;
        private static final int SWIPE_PLACEHOLDER_VIEW_TYPE = 8;
        private static final int VIDEO_MEDIA_ITEM_VIEW_TYPE = 9;

        /**
         * Null means the filtered view must be rebuilt; getItemCount returns 0 while it is null.
         */
        MediaItemList visibleItemList;
        /**
         * Created once in the constructor and reused, so its object identity decides whether
         * visibleItemList is filtered.
         */
        MediaItemList xitemList;
        private int tileWidth;
        private GlideHost mGlideHost;
        private DisplayStyle displayStyle;
        private boolean editMode;
        DragTouchHelper touchHelperCallback;
        /**
         * Device IDs whose items are enabled; null until setActiveDevices is first called, and no
         * filtering happens before then.
         */
        private HashSet<String> activeDevices;
        private boolean showDisabledItems = false;
        private boolean dirty;
        private boolean rowMoved;
        private final ItemTouchHelper touchHelper;
        private boolean rowSwiped;
        private boolean swipePending;
        private boolean moving;

        MediaItemList getItemList() {
            return xitemList;
        }

        MyAdapter() {
            xitemList = new MediaItemList();
            // Stable IDs come from MediaItem.getID, which lets RecyclerView keep row views across
            // notifyDataSetChanged and animate moves.
            setHasStableIds(true);
            touchHelperCallback = new DragTouchHelper(this);
            touchHelper = new ItemTouchHelper(touchHelperCallback);
        }

        @Override
        public void onViewRecycled(BaseMediaItemViewHolder holder) {
            holder.onRecycled();
        }

        boolean showDisabledItems() {
            return showDisabledItems;
        }

        /**
         * Clearing visibleItemList forces updateEnabledItems to rebuild the filtered list or to
         * point it at the full list.
         */
        void setShowDisabledItems(boolean show) {
            if (this.showDisabledItems != show) {
                this.showDisabledItems = show;
                visibleItemList = null;
                updateEnabledItems();
                notifyDataSetChanged();
            }
        }

        /**
         * Every client and SMB device ID is enabled, plus the literal "$localDevice$" and the
         * playlist provider's device ID. Rows rebind only if some item's enabled state changed or
         * a filtered list was rebuilt.
         */
        public void setActiveDevices(AvailableDevices devices) {
            Utility.assertMainThread();
            activeDevices = new HashSet<>();
            for (ClientDeviceInfo deviceInfo : devices.getDevices()) {
                activeDevices.add(deviceInfo.getDeviceId());
            }
            for (SmbDeviceInfo deviceInfo : devices.getSmbDevices()) {
                activeDevices.add(deviceInfo.getDeviceId());
            }
            activeDevices.add("$localDevice$");
            activeDevices.add(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID);
            if (updateEnabledItems()) {
                notifyDataSetChanged();
            }
        }

        /**
         * Sets each item's enabled flag from its device ID, then picks the visible list. Example:
         * with active devices {A} and items from A, B, A, the middle item is disabled; with
         * showDisabledItems off the filtered list holds two items, and with it on all three
         * remain. Returns true when something changed or a filtered list was rebuilt.
         */
        private boolean updateEnabledItems() {
            if (xitemList == null || activeDevices == null) {
                return false;
            }
            boolean changed = false;
            for (int i = 0; i < xitemList.size(); i++) {
                MediaItem mediaItem = xitemList.get(i);
                boolean enabled = activeDevices.contains(mediaItem.getDeviceID());
                if (mediaItem.isEnabled() != enabled) {
                    mediaItem.setEnabled(enabled);
                    changed = true;
                }
            }

            if (showDisabledItems){
                visibleItemList = xitemList;
            } else {
                if (visibleItemList == null) {
                    changed = true;
                }
                if (changed) {
                    MediaItemList enabledItems = new MediaItemList(xitemList.getMediaItem());
                    for (int i = 0; i < xitemList.size(); i++) {
                        MediaItem mediaItem = xitemList.get(i);
                        if (mediaItem.isEnabled()) {
                            enabledItems.add(mediaItem);
                        }
                    }
                    visibleItemList = enabledItems;
                }
            }

            return changed;
        }

        /**
         * Edits change visibleItemList by position, which is only the full list when disabled
         * items are shown.
         */
        private void ensureEditMode() {
            if (!showDisabledItems) {
                throw new IllegalStateException("Can't modify list when showDisabledItems is false.");
            }
        }

        /**
         * A null list clears the items and container only when something was shown. A new list is
         * loaded into the same xitemList object and then refiltered. Either way the dirty flag is
         * reset, since the list now matches its source.
         */
        void setItemList(MediaItemList itemList) {
            Utility.assertMainThread();
            if (itemList == null) {
                if (xitemList.size() != 0) {
                    xitemList.setMediaItem(null);
                    xitemList.clear();
                    visibleItemList = xitemList;
                    notifyDataSetChanged();
                }
            } else {
                xitemList.setMediaItem(itemList.getMediaItem());
                xitemList.setList(itemList);
                visibleItemList = null;
                updateEnabledItems();
                notifyDataSetChanged();
            }
            dirty = false;
        }

        @Override
        public long getItemId(int position) {
            return visibleItemList.get(position).getID();
        }

        /**
         * A swipe placeholder takes precedence over every style. Cover grids use one type for all
         * rows, Tracks separates messages, and the list style picks by message, device, video,
         * then media kind, falling back to the plain menu row.
         */
        @Override
        public int getItemViewType(int position) {
            MediaItem mediaItem = visibleItemList.get(position);
            if (mediaItem instanceof SwipedPlaceholderItem) {
                return SWIPE_PLACEHOLDER_VIEW_TYPE;
            }
            switch (displayStyle) {
                case AlbumCovers:
                    return ALBUM_COVER_VIEW_TYPE;
                case Videos:
                    return VIDEO_COVER_VIEW_TYPE;
                case Tracks:
                    if (mediaItem.isStatusMessage()) {
                        return MESSAGE_VIEW_TYPE;
                    }
                    return TRACK_VIEW_TYPE;

                default:
                    if (mediaItem.isStatusMessage()) {
                        return MESSAGE_VIEW_TYPE;
                    }
                    if (mediaItem.isDevice()) {
                        return DEVICE_VIEW_TYPE;
                    }
                    if (mediaItem.isVideo()) {
                        return VIDEO_MEDIA_ITEM_VIEW_TYPE;
                    }
                    if (mediaItem.isAudioTrack() || mediaItem.isAudioAlbum() || mediaItem.isImage() || mediaItem.isFavoriteLocation()) {
                        return MEDIA_ITEM_VIEW_TYPE;
                    }
                    return MENU_VIEW_TYPE;
            }
        }

        /**
         * Any code not listed throws, which keeps getItemViewType and this switch in step.
         */
        @Override
        public BaseMediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case MENU_VIEW_TYPE:
                    return new DefaultMediaItemViewHolder(mGlideHost,parent);
                case MEDIA_ITEM_VIEW_TYPE:
                    return new MediaItemViewHolder(mGlideHost,parent);
                case TRACK_VIEW_TYPE:
                    return new TrackViewHolder(mGlideHost,parent);
                case ALBUM_COVER_VIEW_TYPE:
                    return new AlbumCoverMediaItemViewHolder(mGlideHost,parent, tileWidth);
                case VIDEO_COVER_VIEW_TYPE:
                    return new VideoCoverMediaItemViewHolder(mGlideHost,parent, tileWidth);
                case MESSAGE_VIEW_TYPE:
                    return new MessageItemViewHolder(mGlideHost,parent);
                case DEVICE_VIEW_TYPE:
                    return new DeviceItemViewHolder(mGlideHost,parent);
                case SWIPE_PLACEHOLDER_VIEW_TYPE:
                    return new SwipePlaceholderViewHolder(mGlideHost,parent);
                case VIDEO_MEDIA_ITEM_VIEW_TYPE:
                    return new VideoMediaItemViewHolder(mGlideHost,parent);
            }
            throw new RuntimeException("Not implemented.");
        }

        @Override
        public void onBindViewHolder(BaseMediaItemViewHolder holder, int position) {
            MediaItem mediaItem = visibleItemList.get(position);
            holder.bindItem(mediaItem);
        }

        @Override
        public int getItemCount() {
            if (visibleItemList == null) {
                return 0;
            }
            return visibleItemList.size();
        }

        void setGlideHost(GlideHost glideHost) {
            mGlideHost = glideHost;
        }

        void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }

        public int getTileWidth() {
            return tileWidth;
        }

        public ArtworkResource getItemIcon(int index) {
            return visibleItemList.get(index).getIconResource();
        }

        public void setDisplayStyle(DisplayStyle displayStyle) {
            this.displayStyle = displayStyle;
        }

        public DisplayStyle getDisplayStyle() {
            return displayStyle;
        }

        /**
         * Edit mode also shows disabled items and attaches the drag and swipe helper. Leaving it
         * clears the selection and commits pending swipes immediately.
         */
        public void setEditMode(boolean editMode) {
            if (this.editMode != editMode) {
                this.editMode = editMode;
                setShowDisabledItems(this.editMode);
                if (this.editMode) {
                    touchHelper.attachToRecyclerView(MediaItemListView.this);
                } else {
                    touchHelper.attachToRecyclerView(null);
                    clearSelection();
                    mAdapter.clearSwipeItems();
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Moves the item inside the visible list, which in edit mode is the full list. The commit
         * waits until the drag ends in onRowClear.
         */
        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            ensureEditMode();
            visibleItemList.moveItem(fromPosition, toPosition);
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            dirty = true;
            rowMoved = true;
        }

        /**
         * Marks a drag in progress so maybeCommitEdit does not commit while the row is still
         * moving.
         */
        @Override
        public void onRowSelected(RecyclerView.ViewHolder viewHolder) {
            moving = true;
            viewHolder.itemView.setActivated(true);
        }

        /**
         * A drag that actually moved a row commits when it ends; a drag that was dropped in place
         * commits nothing.
         */
        @Override
        public void onRowClear(RecyclerView.ViewHolder viewHolder) {
            moving = false;
            viewHolder.itemView.setActivated(false);
            if (rowMoved) {
                maybeCommitEdit();
            }
        }

        /**
         * Commits only when no drag or swipe-undo is pending and something changed, then clears
         * both change flags so the same edit is not committed twice.
         */
        private void maybeCommitEdit() {
            if (!moving && !swipePending && (rowMoved || rowSwiped)) {
                rowMoved = false;
                rowSwiped = false;
                commitEdit();
            }
        }

        /**
         * The listener receives the deletedItems list object itself, which is cleared right after
         * the call, so a listener that keeps it must copy it.
         */
        private void commitEdit() {
            if (commitEditListener != null) {
                commitEditListener.onCommitEdit(deletedItems, visibleItemList);
            } else {
                MediaItem mediaItem = getItemList().getMediaItem();
                if (mediaItem.isPlaylistContainer()) {
                    commitPlaylist();
                } else if (mediaItem.isFavoriteLocationContainer()) {
                    mAdapter.commitFavoriteLocations();
                }
            }
            deletedItems.clear();
        }

        private void commitPlaylist() {
        }

        /**
         * Saves the whole current list as the new favorite locations.
         */
        private void commitFavoriteLocations() {
            new PlaylistMediaProvider(getContext()).updateFavorites(getItemList());

        }

        /**
         * Swiping an existing placeholder removes it outright. Otherwise the row is replaced in
         * place by a placeholder of the same height, so the user can undo within the timer.
         */
        @Override
        public void onRowSwiped(RecyclerView.ViewHolder viewHolder) {
            ensureEditMode();
            int height = viewHolder.itemView.getHeight();
            int position = viewHolder.getAdapterPosition();

            MediaItem mediaItem = visibleItemList.get(position);
            if (mediaItem instanceof SwipedPlaceholderItem) {
                visibleItemList.remove(position);
                notifyItemRemoved(position);
                return;
            }

            MediaItem placeHolder = new SwipedPlaceholderItem(height, mediaItem);
            visibleItemList.set(position, placeHolder);
            notifyItemChanged(position);
            startSwipeUndoTimer();
            rowSwiped = true;
            unselectMediaItem(mediaItem);
            dirty = true;
        }

        private void onSwipedItemsRemoved() {
        }

        /**
         * Removes every placeholder and commits the result; it runs when the undo timer fires, on
         * detach and on leaving edit mode. Clearing swipePending and the pending callback first
         * lets the commit at the end go through.
         */
        void clearSwipeItems() {
            swipePending = false;
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(swipeUndoRunnable);
            }
            int firstIndex = -1;
            boolean removedMultiple = false;
            // Now-playing index shift example: with placeholders at 1 and 3 and now-playing at 4,
            // removing index 1 gives 3; the second placeholder is then at 2 and removing it gives
            // 2, which is where the playing item now sits.
            int nowPlayingIndex = xitemList.getNowPlaying();
            for (int i = 0; i < xitemList.size(); i++) {
                if (xitemList.get(i)instanceof SwipedPlaceholderItem) {
                    MediaItem oldItem = ((SwipedPlaceholderItem) xitemList.get(i)).getOldItem();
                    if (commitEditListener != null) {
                        deletedItems.add(oldItem);
                    }
                    if (firstIndex == -1) {
                        firstIndex = i;
                    } else {
                        removedMultiple = true;
                    }
                    xitemList.remove(i);

                    if (nowPlayingIndex != -1 && i < nowPlayingIndex) {
                        nowPlayingIndex--;
                    }
                    i--;
                }
            }
            if (nowPlayingIndex >= xitemList.size()) {
                xitemList.setNowPlaying(-1);
            } else if (nowPlayingIndex != -1) {
                xitemList.setNowPlaying(nowPlayingIndex);
            }

            // Only when a filtered list is in use do placeholders there have to be removed too,
            // with their original items removed from the full list.
            if (visibleItemList != xitemList && visibleItemList != null) {
                nowPlayingIndex = visibleItemList.getNowPlaying();

                for (int i = 0; i < visibleItemList.size() ; i++) {
                    if (visibleItemList.get(i) instanceof SwipedPlaceholderItem) {
                        MediaItem oldItem = ((SwipedPlaceholderItem) visibleItemList.get(i)).getOldItem();
                        xitemList.remove(oldItem);
                        if (commitEditListener != null) {
                            deletedItems.add(oldItem);
                        }
                        if (firstIndex == -1) {
                            firstIndex = i;
                        } else {
                            removedMultiple = true;
                        }
                        visibleItemList.remove(i);
                        i--;
                        if (nowPlayingIndex != -1 && i < nowPlayingIndex) {
                            nowPlayingIndex--;
                        }
                    }
                }

                if (nowPlayingIndex > visibleItemList.size()) {
                    visibleItemList.setNowPlaying(-1);
                } else if (nowPlayingIndex != -1) {
                    visibleItemList.setNowPlaying(nowPlayingIndex);
                }
            }

            // One removed row gets a targeted removal animation; several fall back to a full
            // rebind.
            if (removedMultiple) {
                notifyDataSetChanged();
                onSwipedItemsRemoved();
            } else if (firstIndex != -1) {
                notifyItemRemoved(firstIndex);
                onSwipedItemsRemoved();
            }
            maybeCommitEdit();
        }

        private Runnable swipeUndoRunnable = new Runnable() {
            @Override
            public void run() {
                clearSwipeItems();
            }
        };

        /**
         * Each new swipe or undo restarts this 3000 ms window, so several swipes in quick
         * succession are committed together.
         */
        private static final long SWIPE_UNDO_DELAY_MS = 3000;

        /**
         * Uses the view's handler, so it has to run while the view is attached.
         */
        private void startSwipeUndoTimer() {
            getHandler().removeCallbacks(swipeUndoRunnable);
            swipePending = true;
            getHandler().postDelayed(swipeUndoRunnable, SWIPE_UNDO_DELAY_MS);

        }

        public void startDrag(RecyclerView.ViewHolder viewHolder) {
            touchHelper.startDrag(viewHolder);
        }

        /**
         * Puts the original item back at the placeholder's current adapter position and restarts
         * the timer, so other pending swipes still wait the full delay.
         */
        public void undoSwipe(RecyclerView.ViewHolder viewHolder, MediaItem oldItem) {
            ensureEditMode();
            xitemList.set(viewHolder.getAdapterPosition(), oldItem);
            mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
            startSwipeUndoTimer();
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /**
         * Removes every item whose ID is selected from the full list, then refilters if a separate
         * visible list exists. Deletions are recorded, and a commit is marked as needed, only when
         * a commit listener is set.
         */
        public void removeSelectedItems(HashSet<Long> selectedIds) {
            ensureEditMode();
            boolean itemMoved = false;

            for (int i = 0; i < xitemList.size(); i++) {
                if (selectedIds.contains(xitemList.get(i).getID())) {
                    MediaItem item = xitemList.remove(i);
                    i--;
                    if (commitEditListener != null) {
                        rowSwiped = true;
                        deletedItems.add(item);
                    }
                    itemMoved = true;
                }
            }
            if (xitemList != visibleItemList && visibleItemList != null) {
                updateEnabledItems();
            }

            if (itemMoved) {
                notifyDataSetChanged();
            }
            maybeCommitEdit();
        }

        /**
         * Keeps both lists in step when an item is deleted elsewhere. When the item is not visible
         * because it is disabled, it is still removed from the full list so it does not reappear
         * later.
         */
        public void onMediaItemDeleted(MediaItem mediaItem, boolean findById) {
            if (visibleItemList == null) {
                return;
            }
            if (findById) {
                for (int i = 0; i < visibleItemList.size(); i++) {
                    if (visibleItemList.get(i).getID() == mediaItem.getID()) {
                        MediaItem removed = visibleItemList.remove(i);
                        if (visibleItemList != xitemList) {
                            xitemList.remove(removed);
                        }
                        notifyItemRemoved(i);
                        return;
                    }
                }
                if (!showDisabledItems) {
                    for (int i = 0; i < xitemList.size(); i++) {
                        if (xitemList.get(i).getID() == mediaItem.getID()) {
                            xitemList.remove(i);
                            return;
                        }
                    }
                }

            } else {
                // Every row with the same node ID and device ID is removed, and i is moved back so
                // the item that shifts into place is checked too.
                for (int i = 0; i < visibleItemList.size(); i++) {
                    MediaItem other = visibleItemList.get(i);
                    if (other.getNodeID().equals(mediaItem.getNodeID()) && other.getDeviceID().equals(mediaItem.getDeviceID())) {
                        visibleItemList.remove(i);
                        notifyItemRemoved(i);
                        i--;
                    }
                }
                if (!showDisabledItems) {
                    for (int i = 0; i < xitemList.size(); i++) {
                        MediaItem other = xitemList.get(i);
                        if (other.getNodeID().equals(mediaItem.getNodeID()) && other.getDeviceID().equals(mediaItem.getDeviceID())) {
                            xitemList.remove(i);
                            i--;
                        }
                    }

                }
            }
        }

        public void setNowPlaying(long tid, String providerId, String cid, boolean isPaused) {
            if (visibleItemList != null) {
                visibleItemList.setNowPlaying(tid, providerId, cid, isPaused);
            }
        }


    }

    /**
     * Takes the place of a swiped row until the undo window closes, keeping the row height and the
     * original item to restore or delete.
     */
    private static class SwipedPlaceholderItem extends MediaItem {
        private final int height;
        private final MediaItem oldItem;

        SwipedPlaceholderItem(int height, MediaItem oldItem) {
            super(MediaItem.SWIPE_PLACEHOLDER_ITEM_TYPE);
            this.height = height;
            this.oldItem = oldItem;
        }
        int getHeight() {
            return height;
        }

        MediaItem getOldItem() {
            return oldItem;
        }
    }

    /**
     * Provides Glide with cover URLs for rows just ahead of the scroll position.
     */
    private class MyPreloadModelProvider
            implements ListPreloader.PreloadModelProvider<String> {
        @NonNull
        @Override
        public List<String> getPreloadItems(int position) {
            // The position refers to the visible list. Built-in resource icons and items without
            // artwork are skipped, since they need no network load.
            ArtworkResource iconResource = mAdapter.getItemIcon(position);
            if (iconResource == null || ResourceIconUrls.isResourceIconUrl(iconResource)) {
                return Collections.emptyList();
            }
            return Collections.singletonList(iconResource.getUrl());
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull String url) {
            // Loads the same URL through the same Glide host that the rows use.
            return mGlideHost.with().load(url);
        }
    }
}
