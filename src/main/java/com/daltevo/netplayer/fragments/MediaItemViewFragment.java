/*
 * Shows one level of a media browsing stack as a list, driven by a MediaItemDataModel taken from
 * the shared MediaItemsDataModel at the stack position given in the arguments, or by the
 * now-playing list. Results reach the fragment through dataModelListener while it is started.
 * showResult either holds them back while a layout animation runs or the fragment is stopped, or
 * routes them to the list view, a status text, an error panel or a sign-in panel, with
 * setDisplayState choosing the one visible panel. Player observer callbacks keep the now-playing
 * highlight current, and typed search text is debounced before it is sent to the data model. Edit
 * mode is mirrored between the data model, the action-mode toolbars and the list view, and pending
 * playlist edits are written when edit mode ends or the fragment pauses.
 */
package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemDataModel;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaItemsDataModel;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.PlaylistType;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FragmentInteractionListener;
import com.daltevo.netplayer.controls.ActionModeEx;
import com.daltevo.netplayer.controls.MediaItemListView;
import com.daltevo.smb.AuthenticationRequiredException;
import com.daltevo.smb.SmbLoginActivity;
import com.daltevo.smb.SmbPath;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MediaItemViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaItemViewFragment extends Fragment
                                   implements FragmentInteractionListener.SearchTextChangedListener,
                                              FragmentInteractionListener.BackPressedListener ,
                                              FragmentInteractionListener.LayoutAnimationListener {

    /**
     * Argument key for the stack position; onCreate reads it back to pick the item data model and
     * keeps it as stackPosition.
     */
    protected static final String ARG_MEDIA_ITEM_INDEX = "mediaItemIndex";
    /**
     * Sentinel stack position: onCreate uses the data model's now-playing items instead of a stack
     * entry when it sees this value.
     */
    public static final int PLAY_NOW_LIST_INDEX = -2;
    public static final String SEARCH_STRING_ARG = "searchString";

    private static final String ARG_IS_TRACK_VIEW = "isTrackView";
    private static final String SEARCH_STRING_KEY = "mSearchKey";

    /**
     * Passed to SmbLoginActivity by onSignIn and matched in onActivityResult, where RESULT_OK
     * triggers a reload of the data model.
     */
    private static final int SIGN_IN_REQUEST_CODE = 39;

    /**
     * Each state matches one panel in the layout; refreshDisplayState shows the matching panel and
     * hides the others.
     */
    private enum  DisplayState {
        List,
        WaitCursor,
        StatusMessage,
        AuthenticationRequired,
        ErrorMessage
    };

    /**
     * Paired by index with displayStateIds, not by enum ordinal: entry i is the state that makes
     * view displayStateIds[i] visible, so both arrays must keep the same length and order.
     */
    private static Enum [] displayStates =
            { DisplayState.List,
              DisplayState.WaitCursor,
              DisplayState.StatusMessage,
              DisplayState.ErrorMessage,
              DisplayState.AuthenticationRequired
            };


    private static int [] displayStateIds =
            { R.id.media_item_list_view,
              R.id.wait_indicator,
              R.id.status_text_view,
              R.id.error_message_panel,
              R.id.authentication_required_panel
            };

    /**
     * Builds a normal, non-track view for the given stack position.
     */
    public static MediaItemViewFragment newInstance(int mediaItemIndex) {
        return newInstance(mediaItemIndex, false);
    }

    /**
     * Both values go into the arguments bundle so they survive fragment re-creation; onCreate and
     * onCreateView read them back.
     */
    public static MediaItemViewFragment newInstance(int mediaItemIndex, boolean isTrackView) {

        MediaItemViewFragment fragment = new MediaItemViewFragment();

        // Pass the mediaItemIndex to the object to search for its value in OnCreate().
        Bundle args = new Bundle();
        args.putInt(ARG_MEDIA_ITEM_INDEX, mediaItemIndex);
        args.putBoolean(ARG_IS_TRACK_VIEW, isTrackView);

        fragment.setArguments(args);
        return fragment;
    }

    public int getStackPosition(){
        return this.stackPosition;
    }

    /**
     * Milliseconds between the last search text change and the search request; each change
     * restarts the wait.
     */
    private static final long SEARCH_UPDATE_DELAY = 1000;

    /**
     * True from onStart until onStop; refreshDisplayState and result delivery do nothing, or
     * defer, while it is false.
     */
    private boolean mStarted;

    private int stackPosition;

    private MediaItem mMediaItem;    // The MediaItem associated with this fragment.

    private boolean editMode;
    private boolean mIsPlaying;


    private boolean isDefaultView;

    private MediaItemDataModel itemDataModel;

    private DataModelFragment mDataModelFragment;
    /**
     * Raised while the device observer is added or removed, so callbacks fired during registration
     * are ignored; setDataModelFragment then calls onDevicesChanged itself once.
     */
    private boolean lockDeviceUpdates;

    /**
     * Last list accepted by showResult or read from the data model; set to null after empty, error
     * or status results so the next non-empty list is treated as new.
     */
    private MediaItemList mostRecentMediaItemList;

    /**
     * Latest trimmed search text from the search view, saved in the instance state bundle.
     */
    private String searchString;
    /**
     * Text last sent to the data model's search; applySearchString compares against it to skip
     * repeat requests.
     */
    private String appliedSearchString;
    private boolean searchPending;

    /**
     * Set when the item is a search container; onDestroyView uses it to unregister the search text
     * listener.
     */
    boolean searchMode;
    /**
     * True when the latest search text change did not ask for focus, which stops setFocusToList
     * from pulling focus away from the search field.
     */
    private boolean searchActive;

    /**
     * Bound to the looper of the thread that constructs the fragment; carries the search delay and
     * the deferred swipe indicator reset.
     */
    private Handler handler = new Handler();

    private FragmentInteractionListener mListener;
    private ActionModeEx mActionMode;

    /**
     * Selection count seen at the previous change, used to detect the step from zero to some
     * selection.
     */
    private int mSelectionCount;

    /**
     * Set while the edit action mode is being destroyed, so finishActionMode does not call finish
     * on a mode that is already closing.
     */
    private boolean inActionDestroy;

    private MediaItemListView mediaItemListView;
    private boolean mIsTrackView;
    private boolean useAlbumGridView;

    /**
     * Holds the newest result that arrived while a layout animation ran or the fragment was
     * stopped; a later result replaces it, so only the last one is shown.
     */
    private MediaItemList deferredResult;
    private TextView statusTextView;
    private TextView errorTextView;
    private TextView loginTextView;
    private long loadStartTime;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True until a non-empty list is shown; while true the list fades in. Pull-to-refresh sets it
     * again.
     */
    private boolean firstLoad = true;
    private Animation fadeInAnimation;
    /**
     * Server id and path taken from the last AuthenticationRequiredException; onSignIn needs them
     * to open the login screen.
     */
    private UUID sbmUidForAuthentication;
    private SmbPath smbPathForAuthentication;

    private DownloadSubtitlesDataModel licenseSnooper;

    /**
     * Latest player metadata and state; metadata is cleared when the player stops so no older
     * track stays highlighted.
     */
    private PlayerMetadata lastPlayerMetadata;
    private PlayerState lastPlayerState;


    /**
     * Forwards device list changes to the fragment unless registration is in progress.
     */
    private AvailableDevices.DeviceListObserver deviceObserver = new AvailableDevices.SimpleDeviceListObserver() {
        @Override
        public void onDevicesChanged() {
            if (!lockDeviceUpdates) {
                MediaItemViewFragment.this.onDevicesChanged();
            }
        }
    };

    /**
     * Pushes the current content devices to the list view; does nothing before the view exists or
     * without a data model fragment.
     */
    void onDevicesChanged() {
        if (mediaItemListView != null && mDataModelFragment != null) {
            mediaItemListView.setActiveDevices(mDataModelFragment.getAvailableContentDevices());
        }
    }


    public MediaItemViewFragment() {
        // Required empty public constructor
    }

    /**
     * Throws a RuntimeException when the host does not implement FragmentInteractionListener, so
     * mListener is set from attach until onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    /**
     * Moves the device observer from the old data model fragment to the new one; the same instance
     * is a no-op and null only unregisters. The list view gets the new device list right away.
     */
    public void setDataModelFragment(DataModelFragment dataModelFragment) {
        if (dataModelFragment != mDataModelFragment) {
            if (mDataModelFragment != null) {
                lockDeviceUpdates = true;
                mDataModelFragment.removeContentDirectoryDeviceObserver(deviceObserver);
                lockDeviceUpdates = false;
            }
            mDataModelFragment = dataModelFragment;
            if (mDataModelFragment != null) {
                lockDeviceUpdates = true;
                mDataModelFragment.addContentDirectoryDeviceObserver(deviceObserver);
                lockDeviceUpdates = false;
                onDevicesChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When the host declines to save this list, the method returns before the super call, so
        // no fragment state or search text is saved and a restored search starts empty.
        if (mListener != null && !mListener.shouldSaveListState(getMediaItem())) {
            return;
        }
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_STRING_KEY, searchString);
    }

    private void fixUpFocus(IMediaListView view) {
        if (mListener != null) {
            mListener.fixUpFocus(view);
        }
    }

    /**
     * Throws IllegalStateException outside the now-playing view; without a data model fragment the
     * request is dropped.
     */
    public void onPlayNowPlayingItemNow(View view, MediaItem item) {
        if (!isNowPlayingView()) {
            throw new IllegalStateException("Not a NowPlaying view.");
        }
        DataModelFragment dataModelFragment = getDataModelFragment();
        if (dataModelFragment != null) {
            dataModelFragment.playNowPlayingItemNow(item);
        }
    }

    /**
     * Registered on the list view only while edit mode is on, see maybeRefreshEditModeControls.
     */
    private IMediaListView.OnSelectionChangedListener onSelectionCountChangedListener = new IMediaListView.OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged() {
            MediaItemViewFragment.this.onSelectionChanged();
        }
    };

    /**
     * Added in onStart and removed in onStop, so player updates arrive only while the fragment is
     * started.
     */
    private DataModelFragment.IPlayerObserver playerObserver =
    new DataModelFragment.PlayerObserver() {

        @Override
        public void onMetadataChanged(PlayerMetadata metadata) {
            lastPlayerMetadata = metadata;
            refreshMediaListNowPlayingState();
        }

        @Override
        public void onDownloadComplete(){
            // Only lists of a local device are reloaded when a download completes.
            if (getMediaItem().isLocalDevice()){
                if (itemDataModel != null){
                    itemDataModel.requestRefresh();
                }
            }
        }

        @Override
        public void onMediaItemDeleted(MediaItem mediaItem, boolean byUser){
            if (mediaItemListView != null){
                mediaItemListView.onMediaItemDeleted(mediaItem, byUser);
            }
            if (itemDataModel != null){
                itemDataModel.onMediaItemDeleted(mediaItem);
            }
            if (mostRecentMediaItemList != null){
                mostRecentMediaItemList.removeById(mediaItem.getID());
            }
        }

        @Override
        public void updatePlayerState(PlayerState state) {
            lastPlayerState = state;
            // A change in playing state redraws the highlight through setIsPlaying, since the
            // paused flag passed to the list view depends on it.
            setIsPlaying(state.isPlaying());

            if (state.isStopped()) {
                // State may arrive before metadata.
                // Don't highlight older tracks.
                if (lastPlayerMetadata != null) {
                    lastPlayerMetadata = null;
                    refreshMediaListNowPlayingState();
                }
            }
        }
    };

    /**
     * Told the size of each list shown as items, and of the current list when the listener is set.
     */
    public static interface OnTrackCountListener{
        void onTrackCountChanged(int trackCount);
    }

    private OnTrackCountListener mTrackCountListener;

    /**
     * Reports the current count at once when a list is already present, so a late listener still
     * gets a value.
     */
    public void setTrackCountListener(OnTrackCountListener trackCountListener){
        mTrackCountListener = trackCountListener;
        if (mTrackCountListener != null){
            if (mostRecentMediaItemList != null){
                mTrackCountListener.onTrackCountChanged(mostRecentMediaItemList.size());
            }
        }
    }

    /**
     * Runs during attach alongside onAttach(Context); uses the shared data model fragment instance
     * when none has been set yet.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getDataModelFragment() == null) {
            DataModelFragment dataModelFragment = DataModelFragment.getInstance(this.getContext());
            setDataModelFragment(dataModelFragment);
        }
    }

    private DataModelFragment getDataModelFragment() {
        return mDataModelFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        licenseSnooper = new DownloadSubtitlesDataModel(this.getContext());
        mIsTrackView = getArguments().getBoolean(ARG_IS_TRACK_VIEW, false);

        //
        // Locate  The MediaItem object.
        // Passed to us as an ItemList in a data model.
        //

        stackPosition = getArguments().getInt(ARG_MEDIA_ITEM_INDEX);

        // The shared data model holds one MediaItemDataModel per stack level plus the now-playing
        // items.
        MediaItemsDataModel mediaItemsDataModel =
            DataModelFragment.getInstance(this.getContext()).getMediaItemsDataModel();


        MediaItemDataModel itemDataModel =
            (stackPosition == PLAY_NOW_LIST_INDEX) ?
                 mediaItemsDataModel.getNowPlayingItems() :
                 mediaItemsDataModel.getMediaItemModel(stackPosition);

        // Registers the edit mode listener, so edit mode changes in the data model reach
        // setEditMode.
        setItemDataModel(itemDataModel);

        // Don't wait to show something.

        mMediaItem = itemDataModel.getMediaItem();
        // Cached list from the data model lets the view show content before the first result
        // arrives.
        mostRecentMediaItemList = itemDataModel.getMediaItemList();
        refreshMediaListNowPlayingState();

        // Restore search state.

        searchString = getSavedSearchString(savedInstanceState);
        // Treating the restored text as already applied keeps the debounced search from sending
        // the same query again.
        appliedSearchString = searchString;

        //
        // Restore Edit State
        //

        setEditMode(getItemDataModel().getEditMode()) ;

        // Passes the hosting activity to the DownloadSubtitlesDataModel created above; onDestroy
        // releases it.
        licenseSnooper.load(this.getActivity());
    }

    /**
     * Moves the edit mode listener from the old data model to the new one; null only unregisters.
     */
    private void setItemDataModel(MediaItemDataModel itemDataModel) {
        if (this.itemDataModel != null) {
            this.itemDataModel.removeOnEditModeChangedListener(editModeChangedListener);
        }
        this.itemDataModel = itemDataModel;
        if (this.itemDataModel != null) {
            this.itemDataModel.addOnEditModeChangedListener(editModeChangedListener);
        }
    }

    private MediaItemDataModel getItemDataModel() {
        return  itemDataModel;
    }


    /**
     * Returns an empty string on a fresh start or when the key is absent.
     */
    private String getSavedSearchString(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return  "";
        } else {
            return savedInstanceState.getString(SEARCH_STRING_KEY, "");
        }
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host supplies the data model fragment here, replacing any one set during attach.
        setDataModelFragment(mListener.getDataModel());

        if (mListener != null) {
            mListener.addOnBackPressedListener(this);
        }
        mListener.addLayoutAnimationListener(this);

        SharedPreferences prefs = Utility.getDefaultSharedPreferences(this.getActivity());
        // A stored "0", or no stored value, selects the album grid style.
        this.useAlbumGridView  = ("0".equals(prefs.getString("albumViewStyle", "0")));

        // Cleared so the view waits for a fresh player state notification rather than using an old
        // one.
        lastPlayerState = null;  // will be populated by the player state change notification.


        super.onCreateView(inflater, container, savedInstanceState);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        View view = inflater.inflate(R.layout.fragment_media_item_view, container, false);

        // Handle the case when track view is represented directly in a an already visible
        // container fragment,   like now playing view.  In this case there's a slight
        // layout difference where the swipe refresh layout view gets in the way.
        // for now just null out the background, and remove the swipe refresh layout object


        if (mIsTrackView) {
            // Track views sit inside an already visible container, so the swipe layout is removed
            // and only the list stays.
            removeSwipeView(view);
        }

        // Search View is Special certain parts of view are common
        // View components are initiallized in different order.

        if (mMediaItem.getContentType().contains("$search$")) {

            // Search containers get search mode and are always handed the cached list, even when
            // it is null.
            mediaItemListView = (MediaItemListView) view.findViewById(R.id.media_item_list_view);
            mediaItemListView.setGlideHost(new GlideHost(this, getDataModelFragment()));

            if (mMediaItem.getContentType().startsWith("object.container.playlistContainer")) {
                mediaItemListView.setEditable(true);
            }

            mediaItemListView.setSearchMode(true);
            searchMode = true;

            giveListToListView(mostRecentMediaItemList);
            mListener.addSearchTextChangedListener(this);

        } else {

            // Default View type.
            // Determine if this is and editable container based on content type.

            isDefaultView = true;

            mediaItemListView = (MediaItemListView) view.findViewById(R.id.media_item_list_view);
            mediaItemListView.setGlideHost(new GlideHost(this, getDataModelFragment()));
            mediaItemListView.setEditMode(getEditMode());

            // Playlist containers are editable and are not counted as the default view.
            if (mMediaItem.getContentType().startsWith("object.container.playlistContainer")) {
                mediaItemListView.setEditable(true);
                isDefaultView = false;
            }

            if (mostRecentMediaItemList != null) {
                giveListToListView(mostRecentMediaItemList);
            }

        }

        // Handle pull down to refresh.

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The swipe layout is absent after removeSwipeView, so no refresh listener is set for
        // track views.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (itemDataModel != null) {
                                // Marks the next list for a fade-in and shows the list panel
                                // before asking the data model to reload.
                                firstLoad = true;
                                setDisplayState(DisplayState.List);
                                itemDataModel.requestRefresh();
                            }

                            //
                            // Hide the swipe refresh icon

                            clearSwipeRefreshIndicator();
                        }
                    }
            );
        }

        if (mIsTrackView) {
            view.setBackground(null);
        }

        // Edits in the now-playing list are applied through the data model fragment; other views
        // get no commit listener.
        if (mMediaItem.isNowPlayingContainer()) {
            mediaItemListView.setCommitEditListener(new MediaItemListView.CommitEditListener(){
                @Override
                public void onCommitEdit(List<MediaItem> deletedItems, MediaItemList itemList){
                    getDataModelFragment().applyNowPlayingEdits(deletedItems, itemList);
                }
            });
        } else {
            mediaItemListView.setCommitEditListener(null);
        }

        statusTextView = (TextView)view.findViewById(R.id.status_text_view);
        errorTextView = (TextView)view.findViewById(R.id.error_message);
        loginTextView = (TextView)view.findViewById(R.id.login_text_view);

        fixUpFocus(mediaItemListView);

        mediaItemListView.setFragmentInteractionListener(mListener);

        MaterialButton signInButton = (MaterialButton)view.findViewById(R.id.sign_in_button);
        // Opens the login screen for the server recorded by the last authentication error.
        signInButton.setOnClickListener((View v) -> onSignIn(v));

        // Has no effect until onStart sets mStarted, where the panels are refreshed again.
        refreshDisplayState();

        //
        // Set device list to initial state.
        //

        onDevicesChanged();
        maybeRefreshEditModeControls();

        return view;
    }

    /**
     * Moves the list view out of the swipe layout into the host at index 0 and drops the swipe
     * layout, so later lookups of swipe_refresh return null.
     */
    private void removeSwipeView(View hostView){
        ViewGroup swipeGroup = (ViewGroup)hostView.findViewById(R.id.swipe_refresh);
        View contentView = swipeGroup.findViewById(R.id.media_item_list_view);
        swipeGroup.removeView(contentView);
        ViewGroup parent = (ViewGroup)hostView;
        parent.removeView(swipeGroup);
        parent.addView(contentView, 0);
    }

    /**
     * Does nothing unless an authentication error has recorded a path.
     */
    private void onSignIn(View signInButton){
        if (smbPathForAuthentication != null) {
            SmbLoginActivity.launchForResult(
                    this,
                    sbmUidForAuthentication,
                    smbPathForAuthentication,
                    SIGN_IN_REQUEST_CODE
                    );
        }
    }

    private boolean isFadeInRequired(){
        return firstLoad;
    }

    /**
     * Attaching the listener starts result delivery; stopLoad detaches it, and the two are paired
     * in onStart and onStop.
     */
    private void startLoad() {
        loadStartTime = SystemClock.uptimeMillis();
        itemDataModel.addListener(dataModelListener);
    }

    private void stopLoad() {
        itemDataModel.removeListener(dataModelListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        startLoad();
        mStarted = true;
        refreshDisplayState();
        showDeferredResult();

        getDataModelFragment().addPlayerObserver(playerObserver);

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        restoreSelectionState();
    }

    /**
     * Posted so the reset runs after the current callback; the field is checked again because the
     * view may be gone by then.
     */
    private void clearSwipeRefreshIndicator() {
        if (swipeRefresh != null) {
            handler.post(() -> {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onStop() {
        saveSelectionState();

        if (mHasSelectionActionMode != null) {
            mHasSelectionActionMode.finish();
            mHasSelectionActionMode = null;
        }

        //
        // Leaving edit mode writes any pending playlist changes.

        if (getEditMode()){
            setEditMode(false);
        }

        // Removed here to match the registration in onStart.
        getDataModelFragment().removePlayerObserver(playerObserver);
        stopLoad();
        // Drops any pending search so it cannot run while the fragment is stopped.
        stopSearchTimer();

        mStarted = false;
        super.onStop();
    }

    /**
     * Edit mode, selected item ids and scroll position kept on the item data model between onStop
     * and onStart.
     */
    public static class SavedSelectionState {

        private boolean editMode;
        private long ids[];
        private int scrollItem;

        public boolean isEditMode() {
            return editMode;
        }

        /**
         * Rebuilds a set from the stored id array.
         */
        public HashSet<Long> getSelection (){
            HashSet<Long> selectionSet = new HashSet<Long>();
            for (long id : ids){
                selectionSet.add(id);
            }
            return selectionSet;
        }

        /**
         * Copies the set into an array sized to it, in the set's iteration order.
         */
        public void setSelection(HashSet<Long> selection){
            ids = new long[selection.size()];
            int i = 0;
            for (long id : selection){
                ids[i++] = id;
            }
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        public int getScrollItem() {
            return scrollItem;
        }

        public void setScrollItem(int scrollItem){
            this.scrollItem = scrollItem;
        }
    }

    /**
     * Stores edit mode and the list view's selection and scroll on the data model, which outlives
     * the fragment's view.
     */
    private void saveSelectionState() {
        SavedSelectionState state = new SavedSelectionState();
        state.setEditMode(getEditMode());
        mediaItemListView.saveState(state);
        itemDataModel.setSelectionState(state);
    }

    private void restoreSelectionState() {
        // Null when nothing was saved, in which case current state is left alone.
        SavedSelectionState state = (SavedSelectionState)itemDataModel.getSelectionState();
        if (state != null) {
            setEditMode(state.isEditMode());
            mediaItemListView.restoreState(state);
        }
    }

    /**
     * A no-op when the mode does not change; turning it off also writes any pending playlist
     * edits.
     */
    public void setEditMode(boolean editMode){
        if (this.editMode != editMode) {

            this.editMode = editMode;
            maybeRefreshEditModeControls();

            //
            // Just in case it's been a
            // while send off the pending
            // changes.

            if (!this.editMode) {
                writePlaylistIfRequired();
            }
        }
    }

    /**
     * Sets the flag and list view without touching action modes or writing the playlist.
     */
    private void setEditModeInner(boolean editMode) {
        this.editMode = editMode;
        if (mediaItemListView != null) {
            mediaItemListView.setEditMode(this.editMode);
        }
    }

    /*
    * explicit reflection of selection change from list view
    */
    private void onSelectionChanged() {
        // With a selection toolbar open, its title follows the count and it closes when the count
        // reaches zero.
        if (mHasSelectionActionMode != null) {
            mSelectionCount = mediaItemListView.getSelectedItemCount();

            if (mediaItemListView.getSelectedItemCount() == 0) {
                mHasSelectionActionMode.finish();
            } else {
                mHasSelectionActionMode.setTitle(getSelectionCountMessage());
            }
        }
        else if(mActionMode != null || isNowPlayingView()){

            //
            // Activate selection menu if started with a selection.

            int prevItemCount = mSelectionCount;
            mSelectionCount = mediaItemListView.getSelectedItemCount();
            // Example: a count going from 0 to 2 opens the selection toolbar; going from 2 to 3
            // only updates mSelectionCount.
            if (mSelectionCount != 0 && prevItemCount == 0) {
                // Set while the selection toolbar starts, so that if the edit action mode is
                // destroyed meanwhile, its onDestroyActionMode skips clearing the selection and
                // leaving edit mode.
                startingHasSelectionActionBar = true;
                mHasSelectionActionMode =  mListener.startFragmentActionMode(hasSelectionActionModeCallback);
                startingHasSelectionActionBar = false;
            }

        }
    }

    /**
     * Formats the selected count with the playlist ordinal strings.
     */
    private String getSelectionCountMessage() {
        return Utility.formatCountString(
            this.getContext(),
            R.array.playlist_items_ordinal_format_strings,
            mediaItemListView.getSelectedItemCount());
    }

    private boolean isNowPlayingView() {
        return  getMediaItem().isNowPlayingContainer();
    }

    /*
    * Called on any activation of edit mode.
    */
    private void maybeRefreshEditModeControls(){

        // The now-playing view never opens the edit action mode; in other views edit mode opens it
        // once and leaving edit mode closes it.
        if (this.mListener != null && !isNowPlayingView()){
            if (this.editMode){
                if (mActionMode == null) {
                    mActionMode = this.mListener.startFragmentActionMode(mActionModeCallback);
                    this.mListener.setInEditMode(true);
                }
            } else if (!isNowPlayingView()) {
                if (mActionMode != null) {
                    finishActionMode();
                }
            }
        }

        if (mediaItemListView != null){
            // The selection listener is attached only in edit mode, so selections outside edit
            // mode do not drive toolbars.
            mediaItemListView.setOnSelectionChangedListener(editMode ? this.onSelectionCountChangedListener : null);
            mediaItemListView.setEditMode(editMode);
        }
    }

    private boolean getEditMode() {
        return  editMode;
    }

    @Override
    public boolean onBackPressed() {
        // Back first clears a selection, then leaves edit mode outside the now-playing view;
        // otherwise it is left to the host.
        if (mediaItemListView==null) {return false;}
        if (mediaItemListView.getSelectedItemCount() != 0) {
            mediaItemListView.clearSelection();
            return true;
        }
        if (getEditMode() && !isNowPlayingView()){
            setEditMode(false);
            return true;
        }
        return false;
    }

     @Override
     public void onDestroyView(){
         // Unregisters from the host and detaches the list before the view reference is cleared,
         // so no callback reaches a destroyed view.
         finishActionMode();

         if (mListener != null) {
             mListener.removeLayoutAnimationListener(this);
             mListener.removeOnBackPressedListener(this);
             if (searchMode) {
                 mListener.removeSearchTextChanged(this);
             }
         }

         mediaItemListView.setFragmentInteractionListener(null);
         // Also resets listViewList.
         giveListToListView(null);
         setDataModelFragment(null);

         mediaItemListView = null;

         super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Releases the DownloadSubtitlesDataModel and detaches the edit mode and device listeners.
        if (licenseSnooper != null) {
            licenseSnooper.onDestroy();
        }

        setItemDataModel(null);
        setDataModelFragment(null);
        super.onDestroy();
    }


    /**
     * Shows the held result only when no layout animation runs and the fragment is started;
     * otherwise it stays held.
     */
    private void showDeferredResult() {
        // Accept new results only when layout is stationary.
        // Otherwise defer until animations complete.

        if (deferredResult != null) {
            if (!mListener.isLayoutAnimating() && mStarted) {
                MediaItemList mediaItemList = deferredResult;
                deferredResult = null;
                showResult(mediaItemList);
            }
        }
    }


    private void showResult(MediaItemList mediaItemList) {

        // Defer results when layout is changing.

        if (mListener.isLayoutAnimating() || !mStarted) {
            deferredResult = mediaItemList;
            return;
        }

        // Can happen if request takes a long time.

        if (getActivity() == null || !mStarted) {
            deferredResult = mediaItemList;
            return;
        }

        // Must run before mostRecentMediaItemList is replaced, since it copies ids from the old
        // list.
        mergeKnownItemIds(mediaItemList);

        // Any result ends a pending search.
        searchPending = false;
        mostRecentMediaItemList = mediaItemList;

        refreshMediaListNowPlayingState();

        // A null list shows the empty list panel; an empty list shows a status hint; message lists
        // show their first item; anything else is shown as items.
        if (mediaItemList == null) {

            setDisplayState(DisplayState.List);
            giveListToListView(null);
        } else if (mediaItemList.isEmpty()) {

            giveListToListView(null);

            if (mMediaItem != null && mMediaItem.isSearch()){

                // Handle search failure or an empty search.

                if (appliedSearchString != null && appliedSearchString.length() != 0) {
                    showStatusMessage(getString(R.string.search_item_not_found));
                } else {
                    showStatusMessage("");
                }
            } else {

                if (mMediaItem.isFavoriteLocationContainer()) {
                    showStatusMessage(getString(R.string.empty_favorite_locations_hint));
                } else {
                    showStatusMessage(getString(R.string.no_content_message));
                }
            }

            // invalidate the list so that the next
            // request will restart the loading animation.

            mostRecentMediaItemList = null;
        } else if (mostRecentMediaItemList.isErrorMessageList()) {
            // Handle errors indicated by getting a error message in place of items.
            giveListToListView(null);
            // The first item's title carries the error text; no exception is passed, so the plain
            // error panel is used.
            showErrorMessage(mediaItemList.get(0).getTitle(getContext()), null);
            mostRecentMediaItemList = null;
        } else if (mostRecentMediaItemList.isStatusMessageList()) {
            // Status lists carry their message as the first item's title.
            giveListToListView(null);
            showStatusMessage(mediaItemList.get(0).getTitle());
            mostRecentMediaItemList = null;
        } else {

            // Give the list to the mediaItemListView
            // The list will reflect the current MediaItem once refreshMediaListNowPlayingState is called.

            if (mediaItemListView != null){

                // Fades in only the first list after creation or a pull-to-refresh.
                if (this.isFadeInRequired()) {
                    mediaItemListView.startAnimation(fadeInAnimation);
                }

                firstLoad = false;

                setDisplayState(DisplayState.List);
                giveListToListView(mediaItemList);
                setFocusToList();
            }

            if (mTrackCountListener != null){
                mTrackCountListener.onTrackCountChanged(mostRecentMediaItemList.size());
            }
        }
    }

    /**
     * Keeps item ids stable across reloads by matching node ids. Example: old item with node "a"
     * and id 7, new item with node "a" gets id 7; unmatched new items keep their own id. Playlists
     * and the now-playing list are skipped.
     */
    private void mergeKnownItemIds(MediaItemList newList) {
        if(newList == null || newList.getMediaItem().isPlaylist() || newList.getMediaItem().isNowPlayingContainer()){
            // Playlists should be fully saved if they change.
            return;
        }
        if (mostRecentMediaItemList == null || newList == null ) {
            return;
        }
        HashMap<String, Long> idMap = new HashMap<String,Long>();
        for (MediaItem item : mostRecentMediaItemList) {
            idMap.put(item.getNodeID(), item.getID());
        }
        for (MediaItem newItem : newList) {
            if (idMap.containsKey(newItem.getNodeID())){
                newItem.setID(idMap.get(newItem.getNodeID()));
            }
        }
    }

    /**
     * Skipped in touch mode and while the search field keeps focus.
     */
    private void setFocusToList() {
        if (mediaItemListView != null && !mediaItemListView.isInTouchMode() && !searchActive) {
            mediaItemListView.requestFocusFromTouch();
        }
    }

    /**
     * Closes the edit action mode unless it is already closing, detaches the selection listener
     * and tells the host edit mode ended.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            if (!inActionDestroy) {
                mActionMode.finish();
            }
            mediaItemListView.setOnSelectionChangedListener(null);
            mActionMode = null;
            mListener.setInEditMode(false);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A successful sign-in reloads the data model so the list is fetched with the new
        // credentials.
        if (request==SIGN_IN_REQUEST_CODE) {
            if (result==Activity.RESULT_OK) {
                refreshData();
            }
        }
    }

    private void refreshData() {
        if(itemDataModel != null){
            itemDataModel.requestRefresh();
        }
    }


    /**
     * Edit mode toolbar: title depends on whether favorites or a playlist is edited, and its
     * navigation button acts as back.
     */
    private ActionModeEx.Callback mActionModeCallback = new ActionModeEx.Callback() {

        @Override
        public boolean onCreateActionMode(ActionModeEx mode, Menu menu) {
            if (getMediaItem().isFavoriteLocation() ||
                    getMediaItem().isFavoriteLocationContainer()) {
                mode.setTitle(R.string.edit_favorites_action);
            } else {
                mode.setTitle(R.string.edit_playlist_action);
            }

            mode.setIconTint(getContext().getResources().getColor(R.color.toolbarText));

            mode.setNavigationOnClickListener(new ActionModeEx.OnClickListener(){

                @Override
                public boolean onBackPressed(){
                    MediaItemViewFragment.this.onBackPressed();
                    return true;
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionModeEx mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionModeEx mode, MenuItem item) {
            item.getItemId();
            return  false;
        }

        @Override
        public void onDestroyActionMode(ActionModeEx mode) {

            // Skipped while the selection toolbar is starting; otherwise clears the selection and
            // turns off edit mode in the data model, which returns here through
            // editModeChangedListener.
            if (!startingHasSelectionActionBar) {
                mediaItemListView.clearSelection();
                inActionDestroy = true;

                //
                // Exiting edit mode
                //

                itemDataModel.setEditMode(false);
                inActionDestroy = false;
            }
        }
    };


    /**
     * Writes the list view's edited list when it changed: playlist containers with a valid
     * playlist type are saved through PlaylistMediaProvider, and the data model gets the edited
     * list.
     */
    private void writePlaylistIfRequired(){

        // After edit mode is ended or edits are otherwise decidede.

        if (mediaItemListView == null) {
            return;
        }

        if (mediaItemListView.hasListChanged()){
            mediaItemListView.clearSwipeItems();

            MediaItemList savedList = mediaItemListView.getMediaItemList();
            if (savedList != null){
                if (savedList.getMediaItem()!=null){

                    // Only playlist containers are written to storage; other edited lists update
                    // the data model only.
                    if (savedList.getMediaItem().getContentType().startsWith("object.container.playlistContainer")){

                        PlaylistType playlistType = PlaylistMediaProvider.getPlaylistType(savedList.getMediaItem());
                        if (playlistType != PlaylistType.Invalid ) {

                            PlaylistMediaProvider playlistMediaProvider = new PlaylistMediaProvider(getContext());
                            try {
                                playlistMediaProvider.setPlaylist(playlistType, savedList.getMediaItem().getTitle(), savedList);
                            } catch (Exception ex) {
                                // A failed save is logged and the edited list is still handed to
                                // the data model.
                                Log.error("Unexpected error saving playlist.", ex);
                            }
                        }
                    }

                    if (itemDataModel != null) {
                        itemDataModel.setMediaItemList(savedList);
                        // Reads back from the data model so the cached list matches what it
                        // stores.
                        mostRecentMediaItemList = itemDataModel.getMediaItemList();
                    }
                }

                // Cleared after handling so the same edits are not written again at the next
                // pause.
                mediaItemListView.setHasListChanged(false);
            }
        }
    }


    @Override
    public void onPause(){
        // Writes pending edits before the fragment loses the foreground.
        writePlaylistIfRequired();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restores focus, puts the saved search text back in the host's search field and redraws
        // the now-playing highlight.
        setFocusToList();

        mListener.restoreSearchViewText(this.searchString);

        refreshMediaListNowPlayingState();
    }


    /*
    * As play state changes update UI to indicate
    * the currently playing song
    *
    */

    private void refreshMediaListNowPlayingState(){

        // This call can come at any time regardless of states.

        if (mostRecentMediaItemList != null && mediaItemListView != null) {
            if (lastPlayerMetadata != null) {

                mediaItemListView.setNowPlaying(
                    lastPlayerMetadata.getPlaylistItemId(),
                    lastPlayerMetadata.getDeviceID(),
                    lastPlayerMetadata.getNodeID(),
                    !mIsPlaying
                    );
            } else {
                mediaItemListView.setNowPlaying(-1, null, null, false);
            }
        }
    }

    // Update UI When Active State Changes

    private void setIsPlaying(boolean isPlaying){
        // Redraws only on an actual change.
        if (mIsPlaying != isPlaying) {
            mIsPlaying = isPlaying;
            refreshMediaListNowPlayingState();
        }
    }

    @Override
    public void onLayoutAnimationStart(){
    }

    /**
     * Delivers a result held back during the animation, if the fragment is still attached.
     */
    @Override
    public void onLayoutAnimationEnd(){
        if (getActivity() != null){
            showDeferredResult();
        }
    }



    //
    // Handle search string updates.
    // The search is applied after a short delay.
    //


    @Override
    public void onSearchTextChanged2(String searchString, boolean setFocus) {
        // A change that does not request focus marks the search field as active.
        this.searchActive = !setFocus;
        this.searchString = searchString.trim();

        startSearchTimer();
    }

    /**
     * Example: typing "ab" then "abc" within one second cancels the first wait, so only "abc" is
     * applied.
     */
    private void startSearchTimer(){
        stopSearchTimer();
        handler.postDelayed(searchTimerRunnable, SEARCH_UPDATE_DELAY);
    }

    private void stopSearchTimer(){
        handler.removeCallbacks(searchTimerRunnable);
    }

    private Runnable searchTimerRunnable = new Runnable() {

        @Override
        public void run() {
            applySearchString();
        }
    };

    private void applySearchString() {

        // Only search items send queries, and text equal to the applied text is skipped.
        if (mMediaItem.isSearch() && !Utility.compareStrings(searchString, appliedSearchString)){
            appliedSearchString = searchString;
            itemDataModel.search(appliedSearchString);
        }
    }


    /**
     * Exception of the current error state; set together with the display state.
     */
    private Exception errorException;

    private DisplayState displayState = DisplayState.List;

    public DisplayState getDisplayState(){
        return this.displayState;
    }

    public void setDisplayState(DisplayState displayState) {
        setDisplayState(displayState, null);
    }

    /**
     * The exception is stored even when the state is unchanged; panels are redrawn only on a state
     * change.
     */
    public void setDisplayState(DisplayState displayState, Exception errorException) {
        if (this.displayState != displayState) {
            this.displayState = displayState;
            refreshDisplayState();
        }
        this.errorException = errorException;
    }

    /**
     * Hidden panels are INVISIBLE, not GONE, so they keep their layout space; nothing happens
     * before onStart.
     */
    private  void refreshDisplayState() {

        if (mStarted) {
            for (int i = 0; i < displayStateIds.length; ++i) {
                View view = getView().findViewById(displayStateIds[i]);
                view.setVisibility(displayStates[i] == this.displayState ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private MediaItemList listViewList;

    /**
     * The list view redraws the highlight after each new list, since the highlight is tied to list
     * contents.
     */
    private void giveListToListView(MediaItemList mediaItemList) {

        this.listViewList = mediaItemList;

        if (this.mediaItemListView != null) {
            mediaItemListView.setMediaItemList(mediaItemList);
            refreshMediaListNowPlayingState();
        }
    }

    public void showWaitCursor(String message) {
        setDisplayState(DisplayState.WaitCursor);
    }

    /**
     * The panel is shown before the text is set; the text view exists only after onCreateView.
     */
    public void showStatusMessage(String message) {
        setDisplayState(DisplayState.StatusMessage);
        statusTextView.setText(message);
    }

    public void showErrorMessage(String message, Exception error) {
        // Authentication errors show the sign-in panel and record server id and path for onSignIn;
        // other errors show the plain error panel.
        if(error instanceof AuthenticationRequiredException ){
            setDisplayState(DisplayState.AuthenticationRequired, error);
            AuthenticationRequiredException authenticationRequiredException =
                (AuthenticationRequiredException)error;
            SmbPath smbPath = authenticationRequiredException.getPath();
            this.sbmUidForAuthentication = authenticationRequiredException.getServerUid();
            this.smbPathForAuthentication = smbPath;
            String host = smbPath.getServerName();
            // The format takes the message first and the host name second.
            String formatedMessage = String.format(getString(R.string.login_prompt_1error_2hostname), message, host);
            loginTextView.setText(formatedMessage);
        }
        else{
            setDisplayState(DisplayState.ErrorMessage, error);
            errorTextView.setText(message);
        }
    }

    /**
     * Attached only between startLoad and stopLoad; each callback first stops the pull-to-refresh
     * indicator.
     */
    private MediaItemDataModel.Listener dataModelListener =
    new MediaItemDataModel.Listener() {

        @Override
        public void onShowErrorMessage(String mesage, Exception error) {
            clearSwipeRefreshIndicator();
            showErrorMessage(mesage, error);
        }

        @Override
        public void onShowStatusMessage(String message, boolean showWait) {
            clearSwipeRefreshIndicator();
            // A null message without a wait request leaves the display unchanged; a wait request
            // shows the wait panel.
            if (message != null || showWait) {
                if (showWait) {
                    showWaitCursor(message);
                } else {
                    showStatusMessage(message);
                }
            }
        }

        @Override
        public void onDeviceNotFound(){
            clearSwipeRefreshIndicator();
            showErrorMessage(getString(R.string.device_not_found_error), null);
        }

        @Override
        public void onResultsReady(MediaItemList mediaItemList, boolean ignoreMatch) {
            clearSwipeRefreshIndicator();
            showResult(mediaItemList);
        }
    };

    private boolean startingHasSelectionActionBar;

    /**
     * Selection toolbar: shows the selected count, a close icon acting as back, and the list edit
     * menu.
     */
    private ActionModeEx.Callback hasSelectionActionModeCallback = new ActionModeEx.Callback() {

        @Override
        public boolean onCreateActionMode(ActionModeEx mode, Menu menu) {

            mode.setNavigationOnClickListener(new ActionModeEx.OnClickListener(){

                @Override
                public boolean onBackPressed(){
                    MediaItemViewFragment.this.onBackPressed();
                    return true;
                }
            });

            mode.setTitle(getSelectionCountMessage());
            mode.setNavigationIcon(R.drawable.ic_close_white_24dp);
            mode.setIconTint(getContext().getResources().getColor(R.color.toolbarText));

            mode.getMenuInflater().inflate(R.menu.edit_media_item_list_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionModeEx mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionModeEx mode, MenuItem item) {
            // Remove deletes the selected items from the list view; every item returns false.
            switch (item.getItemId()) {
                case R.id.remove_from_playlist:
                    mediaItemListView.removeSelectedItems();
                    break;

                default:
                   break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionModeEx mode) {
            // Clears the reference first so onSelectionChanged can open a new selection toolbar,
            // then drops the selection.
            mHasSelectionActionMode = null;
            mediaItemListView.clearSelection();
        }
    };


    private ActionModeEx mHasSelectionActionMode = null;
    /**
     * Relays edit mode changes from the data model into setEditMode, which ignores values that
     * match the current mode.
     */
    private MediaItemDataModel.OnEditModeChangedListener editModeChangedListener =
        new MediaItemDataModel.OnEditModeChangedListener(){

        @Override
        public void onEditModeChanged(boolean editMode) {
            setEditMode(editMode);
        }
    };
}
