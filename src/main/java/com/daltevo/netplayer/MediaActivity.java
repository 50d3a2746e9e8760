/*
 * Serves as the shared base for media-browsing screens. It owns a DataModelFragment, registers
 * player, subtitle-progress, error and user-interface-request observers on it across the
 * lifecycle, and turns list actions from fragments into dialogs and background work. Deleting
 * files and resuming video go through confirmation dialog fragments that call back into the
 * hosting MediaActivity. Adding to a playlist prompts for a name, then an EnumerateChildrenTask
 * flattens containers and fills in metadata in the background before the playlist is written.
 * Subtitle download and file selection return through onActivityResult, which also forwards every
 * result to the BackgroundIntentManager, while back presses, search text and layout animation
 * state fan out to listener lists that fragments register.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.BackgroundIntentManager;
import com.daltevo.common.DeleteMediaItemTask;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.DeviceNotFoundException;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.PlaylistInfo;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.PlaylistType;
import com.daltevo.media.SubtitleTrackProvider;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.ActivityEx;
import com.daltevo.netplayer.controls.UpnpVolumeControl;
import com.daltevo.netplayer.fragments.ConfirmDeletePlaylistDialogFragment;
import com.daltevo.netplayer.fragments.IMediaListView;
import com.daltevo.netplayer.fragments.PromptForFavoriteNameDialogFragment;
import com.daltevo.netplayer.fragments.PromptForPlaylistNameDialogFragment;
import com.daltevo.netplayer.fragments.RenamePlaylistDialogFragment;
import com.daltevo.netplayer.fragments.SubtitleProgressDialog;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.copyservice.CopyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract so each screen subclass supplies its own intent-manager id through the constructor; the
 * empty or constant-returning listener methods below are defaults a subclass can override.
 */
public abstract class MediaActivity extends ActivityEx
        implements FragmentInteractionListener,
        DataModelFragment.OnErrorHandler, PlaybarHostListener,
        RenamePlaylistDialogFragment.Listener,
        PromptForFavoriteNameDialogFragment.Listener,
        PromptForPlaylistNameDialogFragment.Listener,
        ConfirmDeletePlaylistDialogFragment.Listener {


    /**
     * Asks before deleting an item; the item travels in the fragment arguments so the dialog can
     * be rebuilt after recreation, and confirmation is routed to the hosting MediaActivity.
     */
    public static class ConfirmDeleteFilesDialogFragment extends DialogFragment {

        private static final String TITLE_ARG = "title";
        private static final String MEDIA_ITEM_ARG = "media_item";

        /**
         * Packs the title id and the parcelled item into the arguments so they outlive a
         * recreation of the fragment.
         */
        public static ConfirmDeleteFilesDialogFragment newInstance(MediaItem mediaItem) {
            ConfirmDeleteFilesDialogFragment fragment = new ConfirmDeleteFilesDialogFragment();
            Bundle args = new Bundle();
            args.putInt(TITLE_ARG, R.string.app_name);
            args.putParcelable(MEDIA_ITEM_ARG, mediaItem);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int api_level = android.os.Build.VERSION.SDK_INT;

            int titleResId = getArguments().getInt(TITLE_ARG);
            final MediaItem mediaItem = (MediaItem) getArguments().getParcelable(MEDIA_ITEM_ARG);

            int messageResId;
            int buttonTextResId;
            // Checks run album first, then container, so an item that is an audio album gets the
            // album wording even if it also reports being a container; anything else is treated as
            // a single file.
            if (mediaItem.isAudioAlbum()) {
                messageResId = R.string.delete_album_dialog_message;
                buttonTextResId = R.string.alert_dialog_delete_album_button;
            } else if (mediaItem.isContainer()) {
                messageResId = R.string.delete_container_dialog_message;
                buttonTextResId = R.string.alert_dialog_delete_container_button;
            } else {
                messageResId = R.string.delete_single_file_dialog_message;
                buttonTextResId = R.string.alert_dialog_delete_single_file_button;
            }

            return new AlertDialog.Builder(getActivity())
                    .setMessage(messageResId)
                    .setPositiveButton(buttonTextResId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((MediaActivity) getActivity()).onConfirmDeleteFiles(mediaItem);
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        // Cancel adds nothing of its own; the AlertDialog button dismisses the
                        // dialog by itself.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
        }
    }

    /**
     * Request code for the system file picker; onActivityResult matches it to import the chosen
     * subtitle Uri.
     */
    private static final int SELECT_SUBTITLE_REQUEST_CODE = 71;

    /**
     * The shared data model; replaced only through setDataModel so the observers move with it, and
     * null after onDestroy.
     */
    private DataModelFragment mDataModelFragment;

    /**
     * Last text passed to onSearchTextChanged.
     */
    private String mSearchText;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Current layout animation state; listeners are told only when it flips.
     */
    private boolean isLayoutAnimating;

    /**
     * Created on the first progress report of a conversion and reused for later reports until
     * hideSubtitleProgress cancels it and clears the field.
     */
    private SubtitleProgressDialog subtitleProgressDialog;

    /**
     * Keeps playerMetadata in step with the data model; attached and detached in setDataModel.
     */
    private DataModelFragment.IPlayerObserver playerObserver = new DataModelFragment.PlayerObserver() {
        @Override
        public void onMetadataChanged(PlayerMetadata metadata) {
            setPlayerMetadata(metadata);
        }
    };
    private PlayerMetadata playerMetadata;

    /**
     * Bridges subtitle conversion events from the data model to the progress dialog and the error
     * toast.
     */
    private SubtitleTrackProvider.SubtitleProgressCallback subtitleProgressObserver = new SubtitleTrackProvider.SubtitleProgressCallback() {
        @Override
        public void onStartSubtitleConversion() {

        }

        @Override
        public boolean onSubtitleProgress(long position, long total, long data) {
            showSubtitleProgress(position, total, data);
            return true;
        }

        @Override
        public void onStopSubtitleConversion() {
            hideSubtitleProgress();
        }

        @Override
        public void onSubtitleConversionError(String message) {
            hideSubtitleProgress();
            showPlayerError(message);
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Request code for DownloadSubtitleActivity; its result carries file name, metadata and
     * language extras.
     */
    private static final int DOWNLOAD_SUBTITLE_REQUEST_CODE = 70;
    /**
     * Playlist enumeration tasks started by preparePlaylistItems; every one is cancelled and the
     * list cleared in onDestroy.
     */
    private List<EnumerateChildrenTask> pendingOperations = new ArrayList<>();

    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper, normally the main one.
     */
    protected Handler handler = new Handler();

    /**
     * Key under which the BackgroundIntentManager is stored, so a recreated activity finds the
     * same manager.
     */
    private final int mIntentManagerId;

    protected NetPlayerPreferences mPreferences;

    /**
     * Runs background tasks and receives forwarded activity results; paused in onPause and
     * restarted in onResume.
     */
    private BackgroundIntentManager mBackgroundIntentManager;
    /**
     * Passed to makeInstance as the first request code given to the manager; it differs from the
     * 70 and 71 codes this class handles itself.
     */
    private static final int FIRST_FREE_REQUEST_CODE = 200;
    /**
     * Shown when the data model consumes a volume key; destroyed in onPause and onDestroy.
     */
    private UpnpVolumeControl upnpVolumeControl;

    /**
     * Subclasses pass a fixed id so each screen type keeps its own BackgroundIntentManager across
     * recreation.
     */
    protected MediaActivity(int intentManagerId) {
        mIntentManagerId = intentManagerId;
    }

    @Override
    public boolean showPlayerError(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void onPlayBarClicked(PlayerMetadata playerMetadata) {
        int itemType = MediaItem.getMediaItemTypeFromUpnpClass(playerMetadata.getUpnpClass());

        switch (itemType) {
            case MediaItem.VIDEO_ITEM_TYPE:
                VideoPlayerActivity.launch(this, null);
                break;
            case MediaItem.IMAGE_ITEM_TYPE:
                ImagePlayerActivity.launch(this, null);
                break;
            default:
                break;
        }
    }

    /**
     * Set by playerObserver on each metadata change; null until the first change arrives.
     */
    public final PlayerMetadata getPlayerMetadata() {
        return playerMetadata;
    }

    public final void setPlayerMetadata(PlayerMetadata playerMetadata) {
        this.playerMetadata = playerMetadata;
    }

    @Override
    protected void onPause() {

        if (upnpVolumeControl != null) {
            upnpVolumeControl.destroy();
        }
        mDataModelFragment.removeUserInterfaceRequestHandler(userInterfaceRequestHandler);
        mDataModelFragment.stopRepeatingKey();
        resumed = false;
        mBackgroundIntentManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        resumed = true;
        mBackgroundIntentManager.start(this);
        mDataModelFragment.addUserInterfaceRequestHandler(userInterfaceRequestHandler);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setDataModel(DataModelFragment.createInstance(this, savedInstanceState != null));

        super.onCreate(savedInstanceState);

        // Only a fresh start collapses the playbar; a recreated activity leaves the setting as it
        // was.
        if (savedInstanceState == null) {
            DataModelFragment dataModelFragment = getDataModel();
            dataModelFragment.setPlaybarExpanded(false);
        }

        mPreferences = new NetPlayerPreferences(this);

        // create the background intent manager.
        if (savedInstanceState == null) {
            // A fresh start makes a new manager under the id; recreation fetches the one kept from
            // before, which onDestroy removes only when finishing.
            mBackgroundIntentManager = BackgroundIntentManager.makeInstance(mIntentManagerId, this, FIRST_FREE_REQUEST_CODE);
        } else {
            mBackgroundIntentManager = BackgroundIntentManager.getInstance(mIntentManagerId);
        }

        SupportedAudioFormats supportedAudioFormats = new SupportedAudioFormats(this);
        // Format flags are passed on only when the probe data is valid; otherwise
        // setSupportedAudioFormats is not called.
        if (supportedAudioFormats.isDataValid()) {
            mDataModelFragment.setSupportedAudioFormats(supportedAudioFormats.getFlags());
        }

        upnpVolumeControl = new UpnpVolumeControl(this);
    }


    @Override
    public void deleteMediaItem(MediaItem mediaItem) {
        // confirm first.

        ConfirmDeleteFilesDialogFragment newFragment = ConfirmDeleteFilesDialogFragment.newInstance(mediaItem);
        // Deletion happens only from the dialog's positive button, through onConfirmDeleteFiles.
        newFragment.show(getSupportFragmentManager(), "deleteDlg");
    }

    /**
     * Does nothing once the data model is gone, such as after onDestroy.
     */
    public void cancelSubtitleConversion() {

        if (mDataModelFragment != null) {
            mDataModelFragment.cancelSubtitleConversion();
        }
    }


    /**
     * The result comes back through onActivityResult with DOWNLOAD_SUBTITLE_REQUEST_CODE.
     */
    public void onDownloadSubtitles() {

        DownloadSubtitleActivity.startActivityForResult(this, DOWNLOAD_SUBTITLE_REQUEST_CODE);
    }

    /**
     * Called with the picked document Uri; subclasses may override it.
     */
    protected void onSelectSubtitleComplete(Uri subtitleUri) {
        getDataModel().importSubtitle(subtitleUri);
    }

    public void onSelectSubtitleFile() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_SUBTITLE_REQUEST_CODE);
    }

    /**
     * Runs the delete as a background task owned by the intent manager; skipped when the data
     * model has been cleared.
     */
    private void onConfirmDeleteFiles(MediaItem mediaItem) {

        if (mDataModelFragment != null) {
            mBackgroundIntentManager.startTask(this, new DeleteMediaItemTask(mediaItem, mDataModelFragment));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(mDataModelFragment != null && mDataModelFragment.handleKeyDownEvent(keyCode)) {

            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                upnpVolumeControl.show();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ordered newest first, since addOnBackPressedListener inserts at the front.
     */
    private ArrayList<FragmentInteractionListener.BackPressedListener> backPressedListenerList = new ArrayList<>();
    /**
     * Notified in add order whenever setLayoutAnimating changes the state.
     */
    private ArrayList<LayoutAnimationListener> layoutAnimationListeners = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // intercept...
        if (!handleOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void removeOnBackPressedListener(FragmentInteractionListener.BackPressedListener listener) {
        backPressedListenerList.remove(listener);
    }

    @Override
    public void addOnBackPressedListener(FragmentInteractionListener.BackPressedListener listener) {
        // Inserting at index 0 gives the latest listener the first chance: after adding A then B
        // the order is B, A.
        backPressedListenerList.add(0, listener);
    }

    protected boolean handleOnBackPressed() {
        // default implementation.
        for (FragmentInteractionListener.BackPressedListener listener : backPressedListenerList) {
            if (listener.onBackPressed()) {
                return true;
            }
        }

        return false;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        if (upnpVolumeControl != null) {
            upnpVolumeControl.destroy();
            upnpVolumeControl = null;
        }

        cancelEnumerateChildrenOperations();

        if (isFinishing()) {
            BackgroundIntentManager.removeInstance(mIntentManagerId);
        }
        setDataModel(null);

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (mDataModelFragment != null && mDataModelFragment.handleKeyUpEvent(keyCode)) {
            return true;
        }

        boolean handled = super.onKeyUp(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                handled = true;
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void downloadMediaItem(MediaItem mediaItem) {
        try {
            CopyService.downloadMediaItem(this, mediaItem);
        } catch (Exception e) {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    @Override
    public DataModelFragment getDataModel() {
        return mDataModelFragment;
    }

    /**
     * Moves both observers from the old fragment to the new one; passing null only detaches them,
     * as onDestroy does.
     */
    protected void setDataModel(DataModelFragment dataModelFragment) {

        if (mDataModelFragment != null) {
            mDataModelFragment.removeSubtitleProgressObserver(subtitleProgressObserver);
            mDataModelFragment.removePlayerObserver(playerObserver);
        }

        mDataModelFragment = dataModelFragment;

        if (mDataModelFragment != null) {
            mDataModelFragment.addPlayerObserver(playerObserver);
            mDataModelFragment.addSubtitleProgressObserver(subtitleProgressObserver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DOWNLOAD_SUBTITLE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only RESULT_OK is read; a cancelled download returns without touching the
                // extras, which may then be absent.
                String fileName = data.getStringExtra(
                        "com.daltevo.netplayer.FILENAME_RESULT");

                PlayerMetadata metadata = data.getParcelableExtra("com.daltevo.netplayer.METADATA_RESULT");
                String language = data.getStringExtra("com.daltevo.netplayer.LANGUAGE_CODE_RESULT");

                onSubtitleDownloaded(metadata, fileName, language);
            }
        } else if (requestCode == SELECT_SUBTITLE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // getData holds the picked document Uri.
                onSelectSubtitleComplete(data.getData());
            }
        }

        mBackgroundIntentManager.onIntentResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        // Error handler registration spans onStart to onStop, wider than the resume-time UI
        // request handler.
        mDataModelFragment.addErrorHandler(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        mDataModelFragment.removeErrorHandler(this);
        super.onStop();
    }

    /**
     * Answers the data model's requests to open a full-screen player.
     */
    private DataModelFragment.IUserInterfaceRequestHandler userInterfaceRequestHandler = new DataModelFragment.IUserInterfaceRequestHandler() {
        @Override
        public boolean onRequestUserInterface(int itemType, final MediaItem mediaItem, boolean returnToAppOnFinish) {

            boolean ok;
            switch (itemType) {
                case MediaItem.VIDEO_ITEM_TYPE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            VideoPlayerActivity.launch(MediaActivity.this, mediaItem);
                        }
                    });
                    ok = true;
                    break;

                case MediaItem.IMAGE_ITEM_TYPE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImagePlayerActivity.launch(MediaActivity.this, mediaItem);
                        }
                    });
                    ok = true;
                    break;

                default:
                    ok = false;
            }

            return ok;
        }

        @Override
        public void onUpnpStopCommand() {
        }
    };

    public boolean isLayoutAnimating() {
        return isLayoutAnimating;
    }

    public void setLayoutAnimating(boolean layoutAnimating) {
        // Fires only on a real change: calling with true twice notifies start once; listeners get
        // start when it becomes true and end when it becomes false.
        if (this.isLayoutAnimating != layoutAnimating) {
            this.isLayoutAnimating = layoutAnimating;
            if (isLayoutAnimating) {
                for (LayoutAnimationListener listener : layoutAnimationListeners) {
                    listener.onLayoutAnimationStart();
                }
            } else {
                for (LayoutAnimationListener listener : layoutAnimationListeners) {
                    listener.onLayoutAnimationEnd();
                }
            }
        }
    }

    @Override
    public void addLayoutAnimationListener(LayoutAnimationListener listener) {
        layoutAnimationListeners.add(listener);
    }

    @Override
    public void removeLayoutAnimationListener(LayoutAnimationListener listener) {
        layoutAnimationListeners.remove(listener);
    }

    /**
     * Notified by onSearchTextChanged in the order added.
     */
    private List<SearchTextChangedListener> searchTextChangedListeners = new ArrayList<>();

    @Override
    public void restoreSearchViewText(String searchText) {
    }

    @Override
    public boolean shouldSaveListState(MediaItem mediaItem) {
        return true;
    }

    @Override
    public boolean onMediaItemSelected(MediaItemList mediaItems, MediaItem mediaItem) {
        return false;
    }

    @Override
    public boolean onMediaItemLongClicked(MediaItemList mediaItems, MediaItem mediaItem) {
        return false;
    }

    @Override
    public boolean onDeleteFilesError(Exception e, String filename, MediaItemList mediaItems, int numFailedFiles) {
        return false;
    }

    @Override
    public void fixUpFocus(IMediaListView mediaListView) {
    }

    @Override
    public void removeSearchTextChanged(SearchTextChangedListener listener) {
        searchTextChangedListeners.remove(listener);
    }

    @Override
    public void addSearchTextChangedListener(SearchTextChangedListener listener) {
        searchTextChangedListeners.add(listener);
    }

    protected void onSearchTextChanged(String newText, boolean isTextSubmitted) {
        // Stores the text, then passes it with the submitted flag to each listener in add order.
        mSearchText = newText;
        for (SearchTextChangedListener listener : searchTextChangedListeners) {
            listener.onSearchTextChanged2(newText, isTextSubmitted);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void playVideo(MediaItem mediaItem) {
        promptForVideoResumeIfRequired(mediaItem);
    }

    private void promptForVideoResumeIfRequired(MediaItem mediaItem) {

        try {
            if (getDataModel() != null) {
                long videoPosition = getDataModel().getSavedVideoPosition(mediaItem);

                if (videoPosition <= 0) {
                    startVideo(mediaItem, 0);
                } else {
                    // prompt for start from beginning or resuming.
                    promptForResume(mediaItem, videoPosition);
                }
            }
        } catch (RemoteException e) {
            Log.error("Error geting saved video position.", e);
        }
    }

    private void startVideo(MediaItem mediaItem, long resumePosition) {

        MediaItemList mediaItems = new MediaItemList();
        mediaItems.add(mediaItem);

        getDataModel().playNow(mediaItem, resumePosition);
    }

    private void promptForResume(MediaItem mediaItem, long resumePosition) {
        ResumePromptDialogFragment newFragment = ResumePromptDialogFragment.newInstance(mediaItem, resumePosition);
        newFragment.show(getSupportFragmentManager(), "resumeDialog");
    }


    /**
     * Asks whether to resume a video at its saved position or start over; the answer goes back to
     * the host through resumePromptHandler.
     */
    public static class ResumePromptDialogFragment extends DialogFragment {

        /**
         * Filled from the arguments in onCreateDialog so the click listeners see the values after
         * recreation too.
         */
        MediaItem mediaItem;
        long resumePosition;

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }

        /**
         * Uses the outer class keys, which differ from the delete dialog's own keys;
         * onCreateDialog reads them back with the same names.
         */
        public static ResumePromptDialogFragment newInstance(MediaItem mediaItem, long resumePosition) {
            ResumePromptDialogFragment fragment = new ResumePromptDialogFragment();
            Bundle args = new Bundle();
            args.putInt(MediaActivity.TITLE_ARG, R.string.app_name);
            args.putParcelable(MediaActivity.MEDIA_ITEM_ARG, mediaItem);
            args.putLong(MediaActivity.RESUME_POS_ARG, resumePosition);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();
            String message = activity.getString(R.string.prompt_for_resume);

            // retrieve the arguments.
            mediaItem = (MediaItem) getArguments().getParcelable(MEDIA_ITEM_ARG);
            resumePosition = getArguments().getLong(RESUME_POS_ARG);

            // Resume replays the saved position; restart sends 0.
            DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    resumePromptHandler(getActivity(), mediaItem, resumePosition);
                }
            };

            DialogInterface.OnClickListener restartListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    resumePromptHandler(getActivity(), mediaItem, 0);
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            };

            // setCancelable(false) blocks back presses and outside taps, so the dialog closes only
            // through one of its two buttons.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.restart_video_button, restartListener)
                    .setPositiveButton(R.string.resume_video_button, resumeListener)
                    .setOnCancelListener(cancelListener)
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Static so the dialog can call it with whatever activity it is attached to; a host that is
     * not a MediaActivity only logs an error.
     */
    private static void resumePromptHandler(Activity activity, MediaItem mediaItem, long resumePosition) {
        if (activity instanceof MediaActivity) {
            ((MediaActivity) activity).handleResumePromptResult(mediaItem, resumePosition);
        } else {
            Log.error("Can't locate PlayerActivity");
        }
    }

    private void handleResumePromptResult(MediaItem mediaItem, long resumePosition) {
        startVideo(mediaItem, resumePosition);
    }

    /**
     * Cancels the dialog and clears the field so the next conversion builds a fresh one; does
     * nothing when none is shown.
     */
    private void hideSubtitleProgress() {

        if (subtitleProgressDialog != null) {
            subtitleProgressDialog.cancel();
            subtitleProgressDialog = null;
        }
    }

    /**
     * Creates the dialog lazily on the first report, then updates it on each one.
     */
    private void showSubtitleProgress(long position, long total, long data) {

        if (subtitleProgressDialog == null) {
            subtitleProgressDialog = SubtitleProgressDialog.show(this);
        }
        subtitleProgressDialog.setProgress(position, total, data);
    }

    /**
     * Hands the downloaded file name, its metadata and language code to the data model.
     */
    private void onSubtitleDownloaded(PlayerMetadata metadata, String filename, String languageCode) {
        getDataModel().onSubtitleDownloaded(metadata, filename, languageCode);
    }

    /**
     * Argument keys for ResumePromptDialogFragment.
     */
    private static final String TITLE_ARG = "title";
    private static final String MEDIA_ITEM_ARG = "mediaItem";
    private static final String RESUME_POS_ARG = "resumePosition";

    @Override
    public void removeFromPlaylist(MediaItem playlistItem, MediaItem mediaItem) {
        PlaylistMediaProvider mediaProvider = new PlaylistMediaProvider(this);
        try {
            mediaProvider.removeItemFromPlaylist(playlistItem, mediaItem);
        } catch (IOException e) {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    @Override
    public void addToPlaylist(MediaItem mediaItem) {
        PlaylistType playlistType = PlaylistMediaProvider.getPlaylistType(mediaItem);
        if (playlistType != PlaylistType.Invalid) {
            promptForPlaylist(playlistType, mediaItem);
        }
    }

    /**
     * Wraps one item in a list for the list-based prompt.
     */
    private void promptForPlaylist(final PlaylistType playlistType, final MediaItem mediaItem) {

        List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mediaItem);

        promptForPlaylist(playlistType, mediaItems);
    }

    /**
     * Shows the name dialog with a PlaylistInfo of the given type and no name; the chosen name
     * comes back through onPromptForPlaylistResult together with the same item list.
     */
    private void promptForPlaylist(final PlaylistType playlistType, final List<MediaItem> mediaItems) {

        PlaylistMediaProvider mediaProvider = new PlaylistMediaProvider(this);

        String[] playlistNames = mediaProvider.getCurrentPlaylistNames(playlistType);

        PlaylistType pictureType = PlaylistType.Picture;

        PlaylistInfo playlistInfo = new PlaylistInfo(playlistType, null);

        PromptForPlaylistNameDialogFragment.showDialog(getSupportFragmentManager(), playlistInfo, mediaItems);
    }

    @Override
    public void onPromptForPlaylistResult(final PlaylistInfo playlistInfo, final List<MediaItem> mediaItems) {

        try {
            preparePlaylistItems(playlistInfo.getPlaylistTYpe(), mediaItems, new OnEnumerateChildrenResult() {
                @Override
                public void onResult(Exception e, MediaItemList mediaItems) {

                    if (e != null) {
                        Utility.showErrorDialog(getSupportFragmentManager(), e);
                        return;
                    }

                    try {
                        PlaylistMediaProvider mediaProvider = new PlaylistMediaProvider(MediaActivity.this);

                        if (!mediaProvider.doesPlaylistExist(playlistInfo.getPlaylistTYpe(), playlistInfo.getName())) {
                            mediaProvider.createPlaylist(playlistInfo);
                        }
                        mediaProvider.addToPlaylist(playlistInfo.getPlaylistTYpe(), playlistInfo.getName(), mediaItems);

                        // The count toast is shown for zero or several tracks but not for exactly
                        // one.
                        if (mediaItems.size() != 1) {
                            String toastText = Utility.formatCountString(MediaActivity.this,
                                    R.array.tracks_added_ordinal_format_strings, mediaItems.size());
                            Toast.makeText(MediaActivity.this, toastText, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Utility.showErrorDialog(getSupportFragmentManager(), ex);
                    }
                }
            });
        } catch (Exception e) {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    /**
     * cancel(true) is requested on every task, then the list is emptied so none is cancelled
     * twice.
     */
    private void cancelEnumerateChildrenOperations() {
        for (EnumerateChildrenTask op : pendingOperations) {
            op.cancel(true);
        }
        pendingOperations.clear();
    }


    /**
     * On success the exception is null; on failure the list is null.
     */
    private interface OnEnumerateChildrenResult {
        void onResult(Exception e, MediaItemList mediaItemList);
    }

    /**
     * Flattens the chosen items into playable leaves and makes sure each has the metadata its type
     * needs before it is written to a playlist; doInBackground makes all provider calls and the
     * outcome goes to the callback.
     */
    private static class EnumerateChildrenTask extends AsyncIoTask {

        private final Context context;
        private final List<MediaItem> items;
        private final PlaylistType playlistType;
        private final OnEnumerateChildrenResult callback;
        private final DataModelFragment dataModel;
        /**
         * Built by doInBackground and handed to the callback by onPostExecute.
         */
        MediaItemList result;

        public EnumerateChildrenTask(Context context, PlaylistType playlistType, List<MediaItem> items, OnEnumerateChildrenResult callback) {
            this.context = context;
            this.playlistType = playlistType;
            this.items = items;
            this.callback = callback;
            // Looks the data model up from the context, since the task is static and holds no
            // reference to the activity's field.
            dataModel = DataModelFragment.getInstance(context);
        }

        @Override
        protected void doInBackground() throws Exception {

            result = new MediaItemList();

            for (MediaItem mediaItem : items) {
                getChildNodes(result, mediaItem);
            }

            for (MediaItem mediaItem : result) {
                fetchPlaylistMetadata(mediaItem);
            }
        }

        /**
         * Items that already hold the requested metadata are left alone. Otherwise the provider is
         * asked for the item again and each requested group is copied across; a missing provider
         * throws DeviceNotFoundException, which fails the whole task.
         */
        private void fetchPlaylistMetadata(MediaItem mediaItem) throws Exception {
            // The mask depends on the item type, and any other type keeps 0. For example, 22 is 16
            // + 4 + 2, so type 1 runs the bit-16, bit-4 and bit-2 copies below. 8 runs only the
            // date copy, and 16 only the duration copy.
            int metadata = 0;

            switch (mediaItem.getItemType()) {
                case MediaItem.AUDIO_ITEM_TYPE:
                    metadata = 22;
                    break;

                case MediaItem.VIDEO_ITEM_TYPE:
                    metadata = MediaItem.METADATA_REQUEST_DURATION;
                    break;

                case MediaItem.IMAGE_ITEM_TYPE:
                    metadata = MediaItem.METADATA_REQUEST_DATE;
                    break;
            }

            if (!mediaItem.hasMetadata(metadata)) {
                IMediaItemProvider mediaItemProvider = MediaProvider.getMediaProvider(context, dataModel, mediaItem);
                if (mediaItemProvider == null) {
                    throw new DeviceNotFoundException(context);
                }

                MediaItem updatedItem = mediaItemProvider.getMediaItem(context, mediaItem.getNodeID(), mediaItem.getNodeID(), metadata);

                if ((metadata & MediaItem.METADATA_REQUEST_DURATION) != 0) {
                    mediaItem.setDuration(updatedItem.getDuration());
                }

                if ((metadata & MediaItem.METADATA_REQUEST_ALBUM) != 0) {
                    mediaItem.setAlbumNodeID(updatedItem.getAlbumNodeID());
                    mediaItem.setAlbum(updatedItem.getAlbum());
                }

                if ((metadata & MediaItem.METADATA_REQUEST_DATE) != 0) {
                    mediaItem.setDate(updatedItem.getDate());
                    mediaItem.setLastModifiedDate(updatedItem.getLastModifiedDate());
                }

                if ((metadata & 2) != 0) {
                    mediaItem.setTrackArtist(updatedItem.getTrackArtist());
                    mediaItem.setAlbumArtist(updatedItem.getAlbumArtist());
                }
            }
        }

        /**
         * Leaf items are added as they are, whatever the playlist type; a container is listed
         * through its provider, album children are put in track order, sub-containers are walked
         * recursively, and leaf children are kept only when the playlist type is Invalid or
         * matches theirs. A container whose provider cannot be found is skipped without error.
         */
        private void getChildNodes(MediaItemList result, MediaItem mediaItem) throws Exception {

            // recursively get the child nodes for the provided MediaItem

            if (isCancelled()) {
                return;
            }

            if (!mediaItem.isContainer()) {
                result.add(mediaItem);
            } else {
                IMediaItemProvider mediaItemProvider = MediaProvider.getMediaProvider(context, dataModel, mediaItem);
                if (mediaItemProvider == null) {
                    return;
                }

                // Lets the provider poll this task's cancel state during a long listing; interim
                // results are ignored.
                mediaItemProvider.setInterimResultsListener(new IMediaItemProvider.InterimResultsListener() {
                    @Override
                    public boolean isCancelled() {
                        return EnumerateChildrenTask.this.isCancelled();
                    }

                    @Override
                    public void onInterimResults(MediaItemList mediaItemList) {

                    }
                });

                MediaItemList mediaItemList = mediaItemProvider.getMediaItemList(context, mediaItem, MediaItem.METADATA_REQUEST_ALL);

                // Only albums are reordered; other containers keep the provider's order.
                if (mediaItem.isAudioAlbumOrFavoritesAudioAlbum()) {
                    sortByTrackNumber(mediaItemList);
                }

                for (int index = 0; index < mediaItemList.size(); ++index) {

                    MediaItem childItem = mediaItemList.get(index);

                    if (childItem.isContainer()) {
                        // recurse and check for children
                        getChildNodes(result, childItem);
                    } else if (playlistType == PlaylistType.Invalid || (playlistType == PlaylistMediaProvider.getPlaylistType(childItem))) {
                        result.add(childItem);
                    }
                }
            }
        }

        /**
         * Nulls sort first and equal track numbers compare as 0; for example tracks 3, 1, 2 come
         * out 1, 2, 3. The explicit less and greater checks avoid the overflow a subtraction could
         * hit with extreme values.
         */
        private static void sortByTrackNumber(MediaItemList mediaItemList) {

            mediaItemList.sort(new Comparator<MediaItem>() {
                                   @Override
                                   public int compare(MediaItem lhs, MediaItem rhs) {
                                       if (lhs == null) {
                                           return (rhs == null) ? 0 : -1;
                                       }

                                       if (rhs == null) {
                                           return 1;
                                       } else {
                                           int lhsTrackNumber = lhs.getTrackNumber();
                                           int rhsTrackNumber = rhs.getTrackNumber();

                                           if (lhsTrackNumber < rhsTrackNumber) {
                                               return -1;
                                           }

                                           if (lhsTrackNumber > rhsTrackNumber) {
                                               return 1;
                                           }

                                           return 0;
                                       }
                                   }
                               }
            );
        }

        @Override
        protected void onPostExecute() {
            callback.onResult(null, result);
        }

        @Override
        protected void onPostExecuteException(Exception e) {
            callback.onResult(e, null);
        }
    }

    /**
     * Registers the task in pendingOperations before starting it so onDestroy can cancel it.
     */
    private void preparePlaylistItems(PlaylistType playlistType, List<MediaItem> mediaItems, OnEnumerateChildrenResult getChildrenCallback) {

        EnumerateChildrenTask task = new EnumerateChildrenTask(this, playlistType, mediaItems, getChildrenCallback);
        pendingOperations.add(task);
        task.execute();
    }

    @Override
    public void renamePlaylist(MediaItem mediaItem) {
        PlaylistType playlistType = PlaylistMediaProvider.getPlaylistType(mediaItem);
        PlaylistInfo playlistInfo = new PlaylistInfo(playlistType, mediaItem.getArtworkResource(), mediaItem.getTitle());
        RenamePlaylistDialogFragment.showDialog(getSupportFragmentManager(), playlistInfo, mediaItem);
    }

    @Override
    public void onRenamePlaylistDialogResult(MediaItem mediaItem, PlaylistInfo playlistInfo) {

        PlaylistMediaProvider mediaProvider = new PlaylistMediaProvider(this);
        String newName = playlistInfo.getName();

        if (!mediaItem.getTitle().equals(newName)) {
            // check if this playlist name exists...

            String[] playlistNames = mediaProvider.getCurrentPlaylistNames(playlistInfo.getPlaylistTYpe());
            for (String name : playlistNames) {
                if (name.equals(newName)) {
                    String message = getString(R.string.error_playlist_already_exists);
                    RenamePlaylistDialogFragment.showDialog(getSupportFragmentManager(), message, playlistInfo, mediaItem);
                    return;
                }
            }
        }

        try {
            mediaProvider.renamePlayList(playlistInfo.getPlaylistTYpe(), mediaItem.getTitle(), playlistInfo);
        } catch (Exception e) {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }


    @Override
    public void deletePlaylist(MediaItem mediaItem) {
        ConfirmDeletePlaylistDialogFragment.showDialog(getSupportFragmentManager(), mediaItem);
    }

    @Override
    public void onConfirmDeletePlaylistDialogResult(MediaItem mediaItem) {
        PlaylistMediaProvider mediaProvider = new PlaylistMediaProvider(this);
        try {
            mediaProvider.deletePlaylist(mediaItem);
        } catch (Exception e) {
            Utility.showErrorDialog(getSupportFragmentManager(), e);
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected void setReserveBottomSheetPeekSpace(int reservedSpace) {

    }

}
