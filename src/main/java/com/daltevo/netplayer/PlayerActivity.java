/*
 * Drives a full-screen media player screen that subclasses specialize by player type and by the
 * fragment they create. The item to play comes from saved state or the launching intent, and
 * setMediaItem either hands it straight to the player fragment or holds it back while its device
 * is offline. A held item gets a wait cursor after one second and a fatal error after ten.
 * Observers are registered with the shared data model in onPostCreate and removed in onDestroy;
 * they feed player state, metadata, UI requests and device arrivals back into setMediaItem or
 * finish the activity. Taps toggle the system bars and controls in two delayed stages, and key and
 * motion events go to registered observers first, then to the data model.
 */
package com.daltevo.netplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import com.daltevo.common.Utility;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.PlayerFragment;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.util.ArrayList;

/**
 * Subclasses supply the player type through getCurrentPlayerType and the player fragment through
 * createFragment.
 */
public abstract class PlayerActivity extends AppCompatActivity
        implements DataModelFragment.OnErrorHandler
{
    protected static final String MEDIA_ITEM_KEY = "com.twoplayer.MEDIA_ITEM";
    protected static final String MEDIA_ITEM_ARG = "com.twoplayer.MEDIA_ITEM";
    /**
     * Layout stays full screen behind the bars even while they show, so hiding them later does not
     * resize or reflow the content.
     */
    private static final int SHOW_SYSTEM_BAR_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    /**
     * Adds hiding of the status and navigation bars; the immersive flag keeps them hidden until
     * the user swipes from an edge instead of bringing them back on the first touch.
     */
    private static final int HIDE_SYTEM_BAR_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private static final int INITIAL_SYSTEM_BAR_FLAGS = SHOW_SYSTEM_BAR_FLAGS;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 6000;
    /**
     * Together with CONNECTION_TIMEOUT_MS this gives a two-stage wait: the cursor appears after
     * 1000 ms, and the second stage is posted 10000 - 1000 = 9000 ms later, so the error shows 10
     * s after the timer starts.
     */
    private static final long SHOW_WAIT_CURSOR_MS = 1000;  // 1 second
    private static final long CONNECTION_TIMEOUT_MS  = 10000;  // 10 seconds
    private static final int INITIAL_HIDE_DELAY = 1500;
    protected static final int UI_ANIMATION_DELAY = 300;

    protected DataModelFragment dataModelFragment;
    /**
     * Second stage of showControls, run UI_ANIMATION_DELAY ms after the system bars are restored;
     * it brings back the action bar and tells the listener that child controls are visible.
     */
    protected final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            setChildControlsVisible(true);
        }
    };
    /**
     * Created during construction on the main thread, so both control stages run on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Second stage of hideControls, run after the action bar has already been hidden.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            mContentView.setSystemUiVisibility(HIDE_SYTEM_BAR_FLAGS);
        }
    };
    private View mContentView;
    protected NetPlayerPreferences sharedPrefs;
    private MediaItem mediaItem;
    /**
     * Item waiting for its device to come online; it stays separate from mediaItem, so the current
     * item is not replaced until the device is reachable.
     */
    private MediaItem deferredMediaItem;
    private ProgressBar mWaitCursor;
    /**
     * Last visibility applied to the wait cursor, so repeated calls with the same value do
     * nothing.
     */
    private boolean mShowWaitCursor;
    /**
     * mControlsVisible follows the system bars and changes at once, while childControlsVisible is
     * what the listener was last told; when controls are shown it catches up 300 ms later.
     */
    private boolean mControlsVisible = true;
    private boolean childControlsVisible = true;
    private ControlVisiblityChangedListener controlVisiblityChangedListener;
    /**
     * Set when an error dialog is shown and not cleared anywhere in this class, so later errors
     * are ignored.
     */
    private boolean inErrorDialog;
    /**
     * Observers are asked in the order they were added, and the first one that consumes a key
     * stops the search.
     */
    ArrayList<PlayerKeyObserver> keyObservers = new ArrayList<>();
    private boolean resumed;
    private PlayerFragment playerFragment;

    private Handler handler = new Handler();
    /**
     * Forwards data model UI requests and UPnP stop commands to the activity's own methods.
     */
    private DataModelFragment.IUserInterfaceRequestHandler userInterfaceRequestHandler =
            new DataModelFragment.IUserInterfaceRequestHandler()
    {
        @Override
        public boolean onRequestUserInterface(int uiType, MediaItem mediaItem, boolean autoStarted) {
            return PlayerActivity.this.onRequestUserInterface(uiType, mediaItem, autoStarted);
        }
        @Override
        public void onUpnpStopCommand() {
            PlayerActivity.this.onUpnpStopCommand();
        }
    };

    /**
     * Player state and metadata arrive separately and in either order, so both are cached;
     * updatePlayerType runs only once both are present.
     */
    PlayerMetadata currentMetadata;

    // The player state received from the service.
    PlayerState currentPlayerState;

    // Receives player state and metadata updates from the data model.
    private DataModelFragment.IPlayerObserver playerObserver = new DataModelFragment.PlayerObserver() {
        @Override
        public void onServiceBinderDied() {
            PlayerActivity.this.onServiceBinderDied();
        }

        @Override
        public void updatePlayerState(PlayerState playerState) {
            PlayerActivity.this.updatePlayerState(playerState);
        }

        @Override
        public void onMetadataChanged(PlayerMetadata metadata) {
            PlayerActivity.this.onMetadataChanged(metadata);
        }
    };

    /**
     * Any device arrival retries the deferred item; deferredSetMediaItem checks whether that
     * item's own device is now online.
     */
    private AvailableDevices.DeviceListObserver contentDirectoryObserver = new AvailableDevices.SimpleDeviceListObserver() {
        @Override
        public void onUpnpDeviceAdded(String udn, ClientDeviceInfo deviceInfo) {
            deferredSetMediaItem();
        }

        @Override
        public void onUpnpDeviceRemoved(String udn) {
        }
    };

    /**
     * Yields null when the intent carries no item, which setMediaItem ignores.
     */
    private MediaItem getMediaItemArg() {

        Intent intent = getIntent();
        return intent.getParcelableExtra(MEDIA_ITEM_ARG);
    }

    protected abstract int getCurrentPlayerType();

    /**
     * The timer is stopped first so neither stage can fire, or open a dialog, after the activity
     * is gone; the observers removed here are the ones added in onPostCreate.
     */
    @Override
    protected void onDestroy() {

        stopNoConnectionTimer();
        if (dataModelFragment != null) {
            dataModelFragment.removeUserInterfaceRequestHandler(userInterfaceRequestHandler);
            dataModelFragment.removePlayerObserver(playerObserver);
            dataModelFragment.removeContentDirectoryDeviceObserver(contentDirectoryObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefs = new NetPlayerPreferences(this);
        dataModelFragment = DataModelFragment.getInstance(this);
        // A saved item takes precedence over the intent extra. On a fresh start the intent extra
        // is passed to setMediaItem once the content view is set.
        MediaItem argMediaItem = getMediaItemArg();
        if (savedInstanceState != null) {
            // A restored item that matches the fragment's item by device and node makes the
            // setMediaItem call below return early, so the kept fragment is not notified again.
            mediaItem = (MediaItem) savedInstanceState.getParcelable(MEDIA_ITEM_KEY);
        }
        setContentView(R.layout.activity_player);
        View contentView = findViewById(R.id.content_frame);
        setPlayerContentView(contentView);
        mWaitCursor = (ProgressBar)findViewById(R.id.wait_cursor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState != null) {
            // The player fragment is added to the content frame in onMediaItemChanged.
            playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // No fragment is found when the item was still deferred at save time, and then nothing
            // is set here.
            if (playerFragment != null) {
                setMediaItem(playerFragment.getMediaItem());
            }
        } else {
            setMediaItem(argMediaItem);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registering after onCreate means callbacks can only arrive once the content view, wait
        // cursor and fragment reference are in place.
        dataModelFragment.addUserInterfaceRequestHandler(userInterfaceRequestHandler);
        dataModelFragment.addPlayerObserver(playerObserver);
        dataModelFragment.addContentDirectoryDeviceObserver(contentDirectoryObserver);
    }
    /**
     * Marks both control states visible and makes a tap anywhere on the content toggle the
     * controls.
     */
    protected void setPlayerContentView(View contentView) {

        mContentView = contentView;
        childControlsVisible = mControlsVisible = true;
        // Set up the user interaction to manually show or hide the system UI.
        mContentView.setSystemUiVisibility(HIDE_SYTEM_BAR_FLAGS);
        mContentView.setSystemUiVisibility(SHOW_SYSTEM_BAR_FLAGS);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

    }

    /**
     * Does nothing until the deferred item's device is online. The deferred item is cleared before
     * setMediaItem, which then takes its online branch and cancels the timer again.
     */
    private void deferredSetMediaItem() {
        if (deferredMediaItem == null || dataModelFragment == null|| !dataModelFragment.isDeviceOnline(deferredMediaItem.getDeviceID())) {
            return;
        }
        stopNoConnectionTimer();
        MediaItem item = deferredMediaItem;
        deferredMediaItem = null;
        setMediaItem(item);
    }
    /**
     * Any pending stage is removed first, so calling this again restarts the full 1 s / 10 s
     * schedule.
     */
    private void startNoConnectionTimer() {
        stopNoConnectionTimer();
        handler.postDelayed(noConnectionRunnable, SHOW_WAIT_CURSOR_MS);
    }
    /**
     * Cancels whichever stage is pending and hides the cursor in case the first stage already ran.
     */
    private void stopNoConnectionTimer() {
        handler.removeCallbacks(noConnectionRunnable);
        handler.removeCallbacks(noConnectionRunnable2);
        showWaitCursor(false);
    }
    private Runnable noConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.showWaitCursor(true);
            handler.postDelayed(noConnectionRunnable2, CONNECTION_TIMEOUT_MS - SHOW_WAIT_CURSOR_MS);
        }
    };


    private Runnable noConnectionRunnable2 = new Runnable() {
        @Override
        public void run() {
            showWaitCursor(false);
            // Passing true makes the dialog finish the activity when the user dismisses it.
            PlayerActivity.this.showPlayerError(getString(R.string.device_offline), true);
        }
    };

    /**
     * Nulls are ignored, as is an item with the same device and node ID as the current one. For
     * example, if an item's device is offline, the item is deferred and the timer starts. A device
     * arrival 4 s later promotes it and stops the timer; if no arrival comes, the error dialog
     * opens at 10 s.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setMediaItem(MediaItem mediaItem) {
        if (mediaItem == null)
            return;
        if (this.mediaItem != null && Utility.compareStrings(mediaItem.getDeviceID(), this.mediaItem.getDeviceID()) &&
            Utility.compareStrings(mediaItem.getNodeID(), this.mediaItem.getNodeID()))
            return;

        if (mediaItem == null) {
            this.mediaItem = mediaItem;
            stopNoConnectionTimer();
            deferredMediaItem = null;
            onMediaItemChanged(null);
            return;
        }

        if (dataModelFragment.isDeviceOnline(mediaItem.getDeviceID())) {
            this.mediaItem = mediaItem;
            deferredMediaItem = null;
            stopNoConnectionTimer();
            onMediaItemChanged(this.mediaItem);
        }
        else {
            deferredMediaItem = mediaItem;
            startNoConnectionTimer();
        }
    }
    /**
     * The fragment is created and added only on the first call; later items go to the same
     * fragment instance.
     */
    protected void onMediaItemChanged(MediaItem mediaItem) {

        if (playerFragment == null) {
            PlayerFragment playerFragment = createFragment(mediaItem);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, playerFragment)
                    .commit();
            this.playerFragment = playerFragment;
        }
        playerFragment.onActivityMediaItemChanged(mediaItem);
    }

    /**
     * Base version returns null; the player fragment comes from a subclass's version of this
     * method.
     */
    protected PlayerFragment createFragment(MediaItem mediaItem) {
        return null;
    }
    /**
     * Title, message and the fatal flag are kept in the arguments Bundle so a recreated dialog
     * still has them.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public static AlertDialogFragment newInstance(Activity activity, String message, boolean fatal) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("fatalError", fatal);
            args.putInt("title", R.string.app_name);
            args.putString("message", message);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Before Honeycomb the platform alert icon is used; from Honeycomb onward the app's
            // holo icon is used.
            int iconId = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ?
                    android.R.drawable.ic_dialog_alert :  R.drawable.ic_dialog_alert_holo_light;
            int title = getArguments().getInt("title");
            String message = getArguments().getString("message");
            boolean fatal = getArguments().getBoolean("fatalError");
            ContextThemeWrapper ctx = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
            return new AlertDialog.Builder(ctx)
                    .setIcon(iconId)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // For a fatal error, both OK and cancel finish the host
                                    // activity; the null check covers a dialog that is no longer
                                    // attached.
                                    if (fatal && getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (fatal && getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    })
                    .create();
        }
    }
    /**
     * Always returns true, meaning the error is treated as handled even when an earlier dialog
     * suppresses this one.
     */
    public boolean showPlayerError(String msg, boolean fatal) {
        if (inErrorDialog)
            return true;
        inErrorDialog = true;
        AlertDialogFragment alert = AlertDialogFragment.newInstance(this, msg, fatal);
        alert.show(getSupportFragmentManager(), "playerAlertDialog");
        return true;
    }

    /**
     * Errors reported by the data model through this one-argument form are always fatal.
     */
    @Override
    public boolean showPlayerError(String msg) {
        return showPlayerError(msg, true);
    }

    public void toggle() {
        if (mControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Any pending show stage is removed so that a quick hide after a show cannot bring the action
     * bar back 300 ms later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideControls() {
        if (mControlsVisible) {
            // Hide UI first
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            mControlsVisible = false;
            setChildControlsVisible(false);

            // Schedule a runnable to remove the status and navigation bar after a delay
            mHideHandler.removeCallbacks(mShowPart2Runnable);
            mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
        }
    }

    /**
     * The system bars return at once, while the action bar and child controls follow
     * UI_ANIMATION_DELAY ms later; a pending hide stage is cancelled so it cannot hide the bars
     * again.
     */
    @SuppressLint("InlinedApi")
    public void showControls() {
        // Show the system bar
        if (!mControlsVisible) {
            mContentView.setSystemUiVisibility(SHOW_SYSTEM_BAR_FLAGS);
            mControlsVisible = true;
            // Schedule a runnable to display UI elements after a delay
            mHideHandler.removeCallbacks(mHidePart2Runnable);
            mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
        }
    }

    public void setControlVisibilityChangedListener(ControlVisiblityChangedListener listener) {
        controlVisiblityChangedListener = listener;
    }
    /**
     * The listener hears only real changes, so the repeated hide and show stages do not notify it
     * twice.
     */
    private void setChildControlsVisible(boolean visible) {
        if (childControlsVisible != visible) {
            childControlsVisible = visible;
            if (controlVisiblityChangedListener != null)
                controlVisiblityChangedListener.onControlVisibilityChanged(childControlsVisible);
        }
    }

    public boolean isChildControlsVisible() {
        return childControlsVisible;
    }

    /**
     * A request is taken only when its UI type equals this activity's player type; otherwise false
     * leaves it unclaimed.
     */
    private boolean onRequestUserInterface(int uiType, MediaItem mediaItem, boolean autoStarted) {
        if (uiType == getCurrentPlayerType()) {
            setMediaItem(mediaItem);
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current item is saved, so an item still waiting for its device is not carried
        // across recreation.
        outState.putParcelable(MEDIA_ITEM_KEY, this.mediaItem);
    }

    /**
     * Auto-seek and key repeat are stopped so they do not keep acting on playback while the screen
     * is in the background.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (dataModelFragment != null) {
            dataModelFragment.cancelAutoSeekTimer();
            dataModelFragment.stopRepeatingKey();
        }
        super.onPause();
    }

    public DataModelFragment getDataModelFragment() {
        return dataModelFragment;
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        dataModelFragment.setPlaybarExpanded(false);
    }

    /**
     * A stop command from UPnP simply closes the player.
     */
    public void onUpnpStopCommand() {
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Goes to the parent activity instead of simply popping back.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void addPlayerKeyObserver(PlayerKeyObserver observer) {
        keyObservers.add(observer);
    }
    public void removePlayerKeyObserver(PlayerKeyObserver observer) {
        keyObservers.remove(observer);
    }
    /**
     * Key observers get the first chance, then the data model, then the default activity handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        for (PlayerKeyObserver observer: keyObservers) {
            if (observer.onPlayerKeyUp(keyCode, event))
                return true;
        }
        if (dataModelFragment != null && dataModelFragment.handleKeyUpEvent(keyCode))
            return true;

        return super.onKeyUp(keyCode, event);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        for (PlayerKeyObserver observer: keyObservers) {
            if (observer.onPlayerKeyDown(keyCode, event))
                return true;
        }

        if (dataModelFragment != null && dataModelFragment.handleKeyDownEvent(keyCode))
            return true;
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Motion events not consumed by the data model fall through to the default handling.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (dataModelFragment== null || !dataModelFragment.handleGenericMotionEvent(event))
            return super.onGenericMotionEvent(event);
        return true;
    }


    protected void updatePlayerState(PlayerState playerState) {

        // The state is cached even while finishing or when it lacks an output device, so a later
        // metadata update uses the newest state.
        currentPlayerState = playerState;
        if (isFinishing())
            return;
        // States with no output device ID are not used to choose the player.
        if (Utility.isNullOrEmpty(playerState.getOutputDeviceID()))
            return;
        if (currentPlayerState == null || currentMetadata == null)
            return;
        updatePlayerType(currentPlayerState, currentMetadata);
    }

    /**
     * If playback is on the local device and the metadata's UPnP class maps to this activity's
     * player type, the item built from the metadata is set; that is a no-op when device and node
     * match. Any other case, such as playback moving to a remote output, finishes the activity.
     */
    private void updatePlayerType(PlayerState playerState, PlayerMetadata metadata) {

        if (playerState == null || metadata == null)
            return;

        if (playerState.getOutputDeviceID() == null)
            return;

        // The local device is recognized by this fixed output device ID.
        boolean localDevice = "$localDevice$".equals(
                playerState.getOutputDeviceID());

        int currentPlayerType = MediaItem.getMediaItemTypeFromUpnpClass(
                currentMetadata.getUpnpClass());

        if (currentPlayerType == getCurrentPlayerType() && localDevice) {
            setMediaItem(new MediaItem(metadata));
        }
        else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data model errors reach this activity only between onStart and onStop.
        dataModelFragment.addErrorHandler(this);
    }

    @Override
    protected void onStop() {
        dataModelFragment.removeErrorHandler(this);
        dataModelFragment.stopRepeatingKey();
        super.onStop();
    }

    @Override
    public boolean onDeleteFilesError(Exception ex, String message, MediaItemList mediaItemList, int index) {
        // Returns false to report delete-file errors as not handled here.
        return false;
    }

    /**
     * Implementations return true to consume a key so that neither later observers nor the data
     * model see it.
     */
    public interface PlayerKeyObserver {
        boolean onPlayerKeyDown(int keyCode, KeyEvent event);
        boolean onPlayerKeyUp(int keyCode, KeyEvent event);
    }

    private void onMetadataChanged(PlayerMetadata metadata) {

        // Cached before the finishing check, for the same reason as in updatePlayerState.
        currentMetadata = metadata;
        if (isFinishing())
            return;
        updatePlayerType(currentPlayerState, currentMetadata);
    }
    public interface ControlVisiblityChangedListener {
        void onControlVisibilityChanged(boolean visible);
    }
    /**
     * The view is touched only when the requested state differs; a missing cursor view just
     * records the state.
     */
    public void showWaitCursor(boolean show) {
        if (mShowWaitCursor != show) {
            mShowWaitCursor = show;
            if (mWaitCursor != null)
                mWaitCursor.setVisibility(show? View.VISIBLE: View.GONE);
        }
    }
    /**
     * When the service connection dies the player cannot continue, so the activity finishes unless
     * it is already finishing.
     */
    protected void onServiceBinderDied() {
        if (!isFinishing()) {
            finish();
        }
    }

}
