/*
 * Drives a bottom-sheet play bar that shows the current item, transport controls, a seek bar and
 * large artwork, and that moves between hidden, a collapsed peek bar and an expanded panel. A
 * DataModelFragment, bound in maybePrepare once the fragment is started and enabled, sends
 * metadata, player state, progress, session and output-device changes through listeners registered
 * in setDataModel. Those handlers update the views and call updatePlaybarBehaviour, which turns
 * showPlayBar, the metadata and the expanded flag into a requested sheet state. The host's
 * AlbumBottomSheetBehavior reports settles back through bottomSheetCallback, which records
 * settledState, refreshes the views and replays any request that was deferred while the sheet was
 * settling. onStop, setEnabled(false) and onDestroyView unbind the data model again.
 */
package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Log;
import com.daltevo.common.ToastEx;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FragmentInteractionListener;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.netplayer.MediaActivity;
import com.daltevo.netplayer.NowPlayingActivity;
import com.daltevo.netplayer.PlaybarHostListener;
import com.daltevo.netplayer.controls.AlbumBottomSheetBehavior;
import com.daltevo.netplayer.controls.ButtonStateAnimator;
import com.daltevo.netplayer.controls.FloatingActionButtonEx;
import com.daltevo.netplayer.controls.PlaybarConstraintLayout;
import com.daltevo.netplayer.controls.UrlImageView;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.StateImageButton;

import java.util.List;

public class PlayBarFragment extends Fragment implements SubtitleSelectDialogFragment.HostListener, FragmentInteractionListener.BackPressedListener {

    /**
     * Bundle key under which onSaveInstanceState stores the expanded flag.
     */
    private static final String SHOW_EXPANDED_ARG = "show_expanded";
    private static final long TIMED_SEEK_THRESHOLD_MS = 1500;

    /**
     * Indexes into the ButtonStateAnimator arrays: index 0 selects the pause drawables and pause
     * accessibility text, index 1 the play ones; updatePlayerState picks 1 when the player can
     * play and 0 when it can pause.
     */
    private static final int PLAY_BUTTON_PAUSE_STATE = 0;
    private static final int PLAY_BUTTON_PLAY_STATE = 1;

    /**
     * Durations in milliseconds: 15 s, 30 s, 1 min, 5 min, 10 min and 20 min.
     */
    private static final long timeSeekLengths[] = { 15 * 1000, 30 * 1000, 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 20 * 60 * 1000 };

    private TextView mTitleView;
    private TextView mAlbumView;

    private UrlImageView mThumbnailView;
    private AppCompatImageButton mPlayPauseButton;
    private CastButton mCastButton;
    private ImageButton mClosedCaptionButton;
    private ImageButton mPlayNowButton;
    private ProgressBar mPlayBarProgress;
    private ProgressBar mWaitCursor;

    private PlaybarConstraintLayout playbarConstraintsLayout;
    private UrlImageView mLargeArtworkView;
    private MediaItem largeArtworkIcon;
    private FloatingActionButtonEx mLargePlayButton;
    private FrameLayout mToolBarFrame;
    private Toolbar mToolbar;
    private View mPeekBar;
    private View mAlbumScrim;
    private TextView mPositionTextView;
    private TextView mDurationTextView;
    private ImageButton mPreviousTrackButton;
    private ImageButton mNextTrackButton;
    private ImageButton mSeekBackwardButton;
    private ImageButton mSeekForwardButton;

    private View mTitlesPanel;
    private TextView mPanelTitle;
    private TextView mPanelAlbum;
    private TextView mPanelArtist;
    private TextView mPanelCastTo;
    private SeekBar trackSeekBar;
    private StateImageButton loopStateButton;
    private StateImageButton shuffleButton;

    private ButtonStateAnimator playPauseButtonAnimator;
    private ButtonStateAnimator fabPlayPauseButtonAnimator;

    private AlbumBottomSheetBehavior mBottomSheetBehavior;

    /**
     * Set by setBottomSheetState just before it changes the sheet; bottomSheetCallback reads it so
     * that a settle it did not request (a user drag) rewrites mPlayBarExpanded, and clears it on
     * each collapsed or expanded settle.
     */
    private boolean codeRequestedBehaviorChange;

    private AppCompatImageButton mPreviousButton;
    private AppCompatImageButton mNextButton;

    private FragmentInteractionListener mListener;
    private DataModelFragment mDataModel;

    /**
     * Wanted expanded state, mirrored into the data model; maybePrepare seeds it from the data
     * model, and user drags overwrite it through bottomSheetCallback.
     */
    private boolean mPlayBarExpanded;

    /**
     * maybePrepare binds only when started and enabled are both true and prepared is false, and
     * maybeUnprepare releases once either turns false, so binding happens at most once per start.
     */
    private boolean prepared;
    private boolean started;
    private boolean resumed;

    /**
     * Follows PlayerState.showControls() through setShowPlayBar; reset to false in onCreateView
     * and set to false directly when the sheet settles hidden.
     */
    private boolean showPlayBar;
    private boolean enabled = true;
    private boolean isChromecastDevice;
    private boolean isLocalDevice;

    /**
     * Last sheet state other than settling; refreshViewState and onMetadataChanged use it to
     * choose between the peek-bar layout and the expanded layout.
     */
    private int settledState = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * 0 for collapsed or hidden, 1 for fully expanded, with fractions while dragging;
     * setSlideOffset acts only when this value changes.
     */
    private float slideOffset;

    private PlaybarHostListener playbarHostListener;

    private PlayerState lastPlayerState;
    private PlayerMetadata lastMetadata;

    /**
     * Remembers which state the FAB animator was last moved to, so the FAB animates only when
     * play/pause actually flips rather than on every player state update.
     */
    private boolean showPlayingState;
    private boolean wasStateRestored;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress caches
     * values but leaves the seek bar and position text to the user's drag.
     */
    private boolean trackingSeekBar;
    /**
     * Reset to false when a drag starts; if true when the drag ends, no seek is sent.
     */
    private boolean cancelTrackSeek;
    private Toast timedSeekToast;
    /**
     * Last progress values in milliseconds, kept so refreshProgress can redraw after a drag or a
     * layout change.
     */
    private int currentPositionMs;
    private int currentLengthMs;

    /**
     * -1 means no deferred request; otherwise a sheet state asked for while the sheet was
     * settling, applied by a posted runnable after the next non-settling callback.
     */
    private int pendingBottomSheetStateRequest = -1;

    public boolean getShowPlayBar() {
        return showPlayBar;
    }

    /**
     * Re-evaluates the sheet state only on a real change, so repeated player-state updates with
     * the same showControls value do not re-request the sheet state.
     */
    public void setShowPlayBar(boolean showPlayBar) {
        if (this.showPlayBar !=  showPlayBar) {
            this.showPlayBar = showPlayBar;
            updatePlaybarBehaviour();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back only while the panel is expanded and shown, collapsing it; returning false
        // lets the other back-press listeners or the activity handle it.
        if (isPlayBarExpanded() && getShowPlayBar()) {
            setPlayBarExpanded(false);
            return true;
        }
        return false;
    }
    /**
     * Enable or disable this fragment.
     *
     */
    public void setEnabled(boolean enabled) {
        // Enabling binds the data model only if the fragment is already started; disabling
        // releases it only if it was prepared; the same value is ignored.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            if (this.enabled)
                maybePrepare();
            else
                maybeUnprepare();
        }
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean isChromecastDevice() {
        return isChromecastDevice;
    }

    public void setChromecastDevice(boolean chromecastDevice) {
        isChromecastDevice = chromecastDevice;
    }

    private void onOutputDeviceChanged(String deviceID) {
        // A null ID or the "$localDevice$" ID counts as local output; setIsLocalDevice
        // re-evaluates the sheet on change, while the Chromecast flag is stored without
        // re-evaluation.
        setIsLocalDevice(deviceID == null || "$localDevice$".equals(deviceID));
        setChromecastDevice(ClientDeviceInfo.isMediaRouterDevice(deviceID));
    }

    /**
     * Forwards each player callback to the matching private method; kept as one instance so
     * setDataModel can remove exactly what it added.
     */
    private DataModelFragment.PlayerObserver playerObserver = new DataModelFragment.PlayerObserver() {
        @Override
        public void onMetadataChanged(PlayerMetadata metaData) {
            PlayBarFragment.this.onMetadataChanged(metaData);
        }

        @Override
        public void onMediaItemRequested(MediaItem item) {
            PlayBarFragment.this.onMediaItemRequested(item);
        }

        @Override
        public void updatePlayerState(PlayerState playerState) {
            PlayBarFragment.this.updatePlayerState(playerState);
        }

        @Override
        public void updateProgress(long elapsedTimeMs, long durationMs) {
            PlayBarFragment.this.updateProgress(elapsedTimeMs, durationMs);
        }

        @Override
        public void onOutputDeviceChanged(String deviceID) {
            PlayBarFragment.this.onOutputDeviceChanged(deviceID);
        }
    };

    /**
     * Ignores the track list and selection and only re-evaluates whether the closed-caption button
     * should show.
     */
    private DataModelFragment.SubtitleTrackChangedListener mSubtitleTracksChangedListener = new DataModelFragment.SubtitleTrackChangedListener() {
        @Override
        public void onSubtitleTracksChanged(long selectedCachedSubtitleId, List<SubtitleTrack> tracks) {
            refreshClosedCaptionButtonState();
        }
    };

    private View.OnClickListener mBackButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setPlayBarExpanded(false);
        }
    };


    private DataModelFragment.SessionStateListener mSessionStateListener = new DataModelFragment.SessionStateListener() {
        @Override
        public void onSessionStateChanged() {
            PlayBarFragment.this.onSessionStateChanged();
        }

        // Route additions and removals need no play-bar change.
        @Override
        public void onRouteAdded(ClientDeviceInfo clientDevice) {

        }

        @Override
        public void onRouteRemoved(ClientDeviceInfo clientDevice) {

        }
    };

    /**
     * Shows "casting to" with the device name when a remote session is connected, "connecting to"
     * while it connects, and hides the line otherwise; does nothing before the views exist or
     * while no data model is bound.
     */
    private void onSessionStateChanged() {
        DataModelFragment dataModel = getDataModel();
        if (dataModel != null && mPanelCastTo != null) {
            if (dataModel.isRemoteSessionConnected()) {
                mPanelCastTo.setVisibility(View.VISIBLE);
                String template = getContext().getString(R.string.casting_to_device_name);
                // The output device's friendly name fills the format template from string
                // resources.
                String display = String.format(template, dataModel.getOutputDevice().getFriendlyName());
                mPanelCastTo.setText(display);
            } else if (dataModel.isRemoteSessionConnecting()) {
                String template = getContext().getString(R.string.connecting_to_device_name);
                String display = String.format(template, dataModel.getOutputDevice().getFriendlyName());
                mPanelCastTo.setText(display);
                mPanelCastTo.setVisibility(View.VISIBLE);
            } else {
                mPanelCastTo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PlayBarFragment.
     */
    public static PlayBarFragment newInstance() {
        // The arguments bundle starts empty; no factory parameters are passed.
        PlayBarFragment fragment = new PlayBarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Last sheet state requested by code or reached through bottomSheetCallback;
     * setBottomSheetState and the deferred replay both write it.
     */
    private int lastRequestedState = BottomSheetBehavior.STATE_HIDDEN;

    public PlayBarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registered with MainActivity in onCreateView and removed in onDestroyView; padding is reset
     * only when the height differs, to avoid redundant layout passes.
     */
    private MainActivity.StatusBarHeightListener statusBarHeightListener = new MainActivity.StatusBarHeightListener() {
        @Override
        public void onStatusBarHeightChanged(int heightPx) {
            // Keep the toolbar below the status bar.
            if (mToolBarFrame.getPaddingTop() != heightPx)
                mToolBarFrame.setPadding(0, heightPx, 0, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is recreated from saved state, initializeBottomSheetBehaviour keeps the
        // sheet's restored state instead of forcing it hidden.
        wasStateRestored = savedInstanceState != null;

        // Resets sheet tracking so a newly created view starts from hidden with no slide, whatever
        // the previous view left behind.
        slideOffset = 0f;
        lastRequestedState = BottomSheetBehavior.STATE_HIDDEN;
        showPlayBar = false;
        settledState = BottomSheetBehavior.STATE_HIDDEN;

        View rootView = inflater.inflate(R.layout.fragment_play_bar, container, false);


        mClosedCaptionButton = rootView.findViewById(R.id.play_bar_closed_caption_button);
        mPlayNowButton = rootView.findViewById(R.id.play_bar_now_playing);
        mCastButton = rootView.findViewById(R.id.play_bar_cast_button);

        mToolBarFrame = rootView.findViewById(R.id.tool_bar_frame);
        mToolbar = rootView.findViewById(R.id.play_bar_toolbar);

        mAlbumScrim = rootView.findViewById(R.id.album_scrim);

        mThumbnailView = rootView.findViewById(R.id.thumbnail_view);
        mThumbnailView.setGlideHost(new GlideHost(this, getDataModel()));

        mTitleView = rootView.findViewById(R.id.device_name_view);
        mAlbumView = rootView.findViewById(R.id.album_view);


        mPlayPauseButton = rootView.findViewById(R.id.play_pause_button);
        mPlayBarProgress = rootView.findViewById(R.id.play_bar_progress);
        mWaitCursor = rootView.findViewById(R.id.playbar_wait_cursor);

        mLargeArtworkView = rootView.findViewById(R.id.large_artwork_view);
        // The large artwork turns thumbnails off and uses an uncached GlideHost, unlike the
        // peek-bar thumbnail.
        mLargeArtworkView.setUseThumbnails(false);
        mLargeArtworkView.setGlideHost(new GlideHost(this, getDataModel()).unCached());

        mPeekBar = rootView.findViewById(R.id.peek_bar);
        mLargePlayButton = rootView.findViewById(R.id.play_fab);
        mPositionTextView = rootView.findViewById(R.id.position_text_view);
        mDurationTextView = rootView.findViewById(R.id.duration_text_view);

        mTitlesPanel = rootView.findViewById(R.id.titles_panel);
        mPanelTitle = rootView.findViewById(R.id.panel_title);
        mPanelAlbum = rootView.findViewById(R.id.panel_album);
        mPanelArtist = rootView.findViewById(R.id.panel_artist);
        mPanelCastTo =  rootView.findViewById(R.id.panel_cast_to);
        trackSeekBar = rootView.findViewById(R.id.seek_position);
        loopStateButton  = rootView.findViewById(R.id.loop_transport_button);
        shuffleButton  = rootView.findViewById(R.id.shuffle_transport_button);

        mAlbumScrim.setBackground(createScrimGradientDrawable());

        mPreviousTrackButton = rootView.findViewById(R.id.previous_track_button);
        mNextTrackButton = rootView.findViewById(R.id.next_track_button);
        mSeekBackwardButton = rootView.findViewById(R.id.seek_back_button);
        mSeekForwardButton = rootView.findViewById(R.id.seek_forward_button);

        // Tapping the peek bar expands the panel when expansion is allowed, otherwise reports the
        // click and current metadata to the interaction listener.
        mPeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayBarClicked(v);
            }
        });

        mClosedCaptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClosedCaptionButtonClicked();
            }
        });

        mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_down_white_24dp);
        mToolbar.setNavigationOnClickListener(mBackButtonListener);
        // Both the down-arrow navigation icon and the toolbar body collapse the panel.
        mToolbar.setOnClickListener(mBackButtonListener);

        mPreviousTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().previousTrack();
                }
            }
        });

        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().nextTrack();
                }
            }
        });

        // Seek buttons jump 10 seconds relative to the data model's current position.
        mSeekBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSeekBackwardClicked(view);
            }
        });

        mPlayNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NowPlayingActivity.startActivity(getActivity(), view);
            }
        });

        mSeekForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSeekForwardClicked(view);
            }
        });

        loopStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().nextRepeatMode(getContext(), view);
                }
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().toggleShuffleMode(getContext(), view);
                }
            }
        });

        // Seek bar units are milliseconds: updateProgressControls sets max to the duration and
        // progress to the position; for example progress 95000 shows 95 seconds while dragging.
        trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text here; programmatic setProgress calls are drawn
                // by updateProgressControls.
                if (fromUser) {
                    String stime = Utility.secondsToDisplayDuration(progress / 1000);
                    if (mPositionTextView != null)
                        mPositionTextView.setText(stime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingSeekBar = true;
                cancelTrackSeek = false;
            }

            // Clears the tracking flag first so later progress updates redraw again, then seeks to
            // the released position using the listener's data model.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingSeekBar = false;
                long position = (long)seekBar.getProgress();
                DataModelFragment dataModel = mListener.getDataModel();
                if (dataModel != null && !cancelTrackSeek) {
                    dataModel.seek(position);
                }
            }
        });

        mLargePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.getDataModel().togglePause();
            }
        });

        // Arrays are indexed by button state: transition drawables, resting drawables, then
        // accessibility text. Both animators start in the pause state and stay unresumed until
        // onResume.
        playPauseButtonAnimator = new ButtonStateAnimator(
                mPlayPauseButton,
                new int[] {
                        R.drawable.floating_play_to_pause_button,
                        R.drawable.floating_pause_to_play_button
                },
                new int[] {
                        R.drawable.floating_pause,
                        R.drawable.floating_play
                },
                new String[] {
                        getContext().getString(R.string.pause_accessitility_tip),
                        getContext().getString(R.string.play_accessibility_tip)
                }
        );
        playPauseButtonAnimator.setResumed(false);
        playPauseButtonAnimator.moveToState(PLAY_BUTTON_PAUSE_STATE, false);


        fabPlayPauseButtonAnimator = new ButtonStateAnimator(
                mLargePlayButton,
                new int[] {
                        R.drawable.fab_play_to_pause_button,
                        R.drawable.fab_pause_to_play_button
                },
                new int[] {
                        R.drawable.fab_pause,
                        R.drawable.fab_play
                },
                new String[] {
                        getContext().getString(R.string.pause_accessitility_tip),
                        getContext().getString(R.string.play_accessibility_tip)
                }
        );
        fabPlayPauseButtonAnimator.setResumed(false);
        fabPlayPauseButtonAnimator.moveToState(PLAY_BUTTON_PAUSE_STATE, false);

        // A tap anywhere else on the root reports the click with the last metadata, which may be
        // null before any metadata arrives.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPlayBarClicked(lastMetadata);
                }
            }
        });

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.getDataModel().togglePause();
                }
            }
        });

        // These buttons are wired only when the fields are already set; otherwise the block is
        // skipped.
        if (mPreviousButton != null) {
            mPreviousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.getDataModel().previousTrack();
                    }
                }
            });
        }

        if (mNextButton != null) {
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.getDataModel().nextTrack();
                    }
                }
            });
        }

        // The host activity must be a MainActivity; any other activity fails this cast.
        MainActivity activity = (MainActivity) getActivity();

        activity.addStatusBarHeightListener(statusBarHeightListener);

        return rootView;
    }

    private boolean isAlbumPlayBar() {
        return getHostInteractionListener().getPlayerHostType() == HostInteractionListener.HostType.Album;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Expansion is allowed only for metadata with a node ID and, for local output, only for items
     * that are not video or image.
     */
    private void onPlayBarClicked(View v) {
        if (isPlaybarExpansionEnabled()) {
            setPlayBarExpanded(true);
        } else {
            mListener.onPlayBarClicked(lastMetadata);
        }
    }

    /**
     * Prefers a parent fragment that implements the interface and otherwise casts the activity, so
     * a host activity that does not implement it fails with ClassCastException.
     */
    private HostInteractionListener getHostInteractionListener( ) {
        if (getParentFragment() != null && getParentFragment() instanceof HostInteractionListener)
            return (HostInteractionListener)getParentFragment();
        return (HostInteractionListener)getActivity();
    }

    /**
     * Moves the sheet callback from the old behavior to the new one, so events from only one sheet
     * reach this fragment; passing null detaches it. The new sheet's state becomes settledState
     * unless it is mid-settle.
     */
    private void setBottomSheetBehaviour(AlbumBottomSheetBehavior behavior) {
        if (mBottomSheetBehavior != null)
            mBottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);

        mBottomSheetBehavior = behavior;

        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
            if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING)
                settledState = mBottomSheetBehavior.getState();
        }
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Ignore changes while no data model is attached.
            if (getDataModel() == null)
                return;

            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                // A collapse this code did not request came from the user, so the expanded flag is
                // cleared to match what is on screen.
                if (!codeRequestedBehaviorChange)
                {
                    mPlayBarExpanded = false;
                    if (mDataModel != null)
                        mDataModel.setPlaybarExpanded(false);
                }
                codeRequestedBehaviorChange = false;
                lastRequestedState = BottomSheetBehavior.STATE_COLLAPSED;
                getDataModel().setPlaybarExpanded(false);
                // While collapsed the host reserves the peek height so its content is not covered
                // by the peek bar.
                setReserveBottomSheetPeekSpace(getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height));
                setSlideOffset(0);
                setSettledPlaybarState(newState);
            }

            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                // A user drag to expanded sets the expanded flag so later re-evaluation keeps the
                // panel open.
                if (!codeRequestedBehaviorChange)
                {
                    mPlayBarExpanded = true;
                    if (mDataModel != null)
                        mDataModel.setPlaybarExpanded(true);
                }
                codeRequestedBehaviorChange = false;
                lastRequestedState = BottomSheetBehavior.STATE_EXPANDED;
                getDataModel().setPlaybarExpanded(true);
                setSlideOffset(1.0f);
                setSettledPlaybarState(newState);
                mTitlesPanel.setVisibility(View.VISIBLE);
            } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                lastRequestedState = BottomSheetBehavior.STATE_HIDDEN;
                setSlideOffset(0f);
                // Assigned directly rather than through setShowPlayBar, so a hide does not trigger
                // another sheet request.
                showPlayBar = false;
                setSettledPlaybarState(newState);
                // Nothing is visible when hidden, so the host stops reserving space.
                setReserveBottomSheetPeekSpace(0);
            }
            // Each settle is posted so the host hears about it and any deferred request runs after
            // this callback returns. Example: collapsed requested while settling toward expanded
            // is stored, then replayed once expanded is reported.
            if (newState != BottomSheetBehavior.STATE_SETTLING) {
                handler.post(() -> {
                    if (getHostInteractionListener() != null)
                        getHostInteractionListener().onPlaybarStateSettled();
                });
                if (pendingBottomSheetStateRequest != -1)
                    handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because a later setBottomSheetState may already have
                        // cleared or replaced the request before this runnable ran.
                        if (pendingBottomSheetStateRequest != -1) {
                            int deferred = pendingBottomSheetStateRequest;
                            pendingBottomSheetStateRequest = -1;
                            if (mBottomSheetBehavior != null) {
                                lastRequestedState = deferred;
                                setBottomSheetState(deferred);
                            }

                        }
                    }
                });
            }

        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            setSlideOffset(slideOffset);
        }
    };

    /**
     * Refreshes views only when the settled state really changes.
     */
    public void setSettledPlaybarState(int newState) {
        if (settledState != newState) {
            settledState = newState;
            refreshViewState();
        }
    }

    /**
     * View changes run only while a PlaybarHostListener is attached; progress is refreshed either
     * way. A non-expanded state shows the peek bar and hides the toolbar; expanded shows artwork
     * and toolbar; hidden clears the artwork.
     */
    private void refreshViewState() {
        if (playbarHostListener != null) {
            mLargeArtworkView.setAlpha(getSlideOffset());
            if (settledState != BottomSheetBehavior.STATE_EXPANDED) {
                setSlideOffset(0);
                mPeekBar.setVisibility(View.VISIBLE);
                mToolbar.setVisibility(View.GONE);
                mTitlesPanel.setVisibility(View.VISIBLE);
            } else {
                setSlideOffset(1.0f);
                mLargeArtworkView.setMediaItem(largeArtworkIcon);
                mPeekBar.setVisibility(View.GONE);
                mToolbar.setVisibility(View.VISIBLE);
                mTitlesPanel.setVisibility(View.GONE);
            }
            if (settledState == BottomSheetBehavior.STATE_HIDDEN) {
                mLargeArtworkView.setMediaItem(null);
            }
        }
        refreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_EXPANDED_ARG, isPlayBarExpanded());
    }

    /**
     * The host decides how the height is used; collapsed passes the peek height and hidden passes
     * 0.
     */
    private void setReserveBottomSheetPeekSpace(int heightPixels) {
        HostInteractionListener parent = getHostInteractionListener();
        if (parent != null)
            parent.setReserveBottomSheetPeekSpace(heightPixels);
    }

    /**
     * Guards on change and updates the field before notifying, so the setSlideOffset call inside
     * onPlaybarSlideOffsetChanged sees an equal value and returns without recursing. The host
     * needs to be attached here, since its scrim alpha follows the offset.
     */
    private void setSlideOffset(float slideOffset) {
        if (slideOffset != this.slideOffset) {
            this.slideOffset = slideOffset;
            onPlaybarSlideOffsetChanged(slideOffset);
            HostInteractionListener parent = getHostInteractionListener();
            parent.setStatusbarScrimAlpha(slideOffset);
        }
    }

    private float getSlideOffset() {
        return this.slideOffset;
    }

    public void onPlaybarSlideOffsetChanged(float slideOffset) {
        // Fade the peek bar out over the first part of the slide.
        float peekScale = 9f * (1.0f - slideOffset);
        // peekScale is 9 times the remaining distance, capped at 1: the peek bar stays opaque up
        // to about 0.89, e.g. offset 0.95 gives 0.45 and offset 1 gives 0.
        if (peekScale > 1f)
            peekScale = 1f;

        mLargeArtworkView.setAlpha(slideOffset);
        mPeekBar.setAlpha(peekScale);
        // The peek bar is removed only at full expansion, and the toolbar only when fully
        // collapsed.
        mPeekBar.setVisibility(slideOffset == 1.0f ? View.GONE : View.VISIBLE);
        mToolbar.setVisibility(slideOffset == 0f ? View.GONE : View.VISIBLE);

        // Reached from setSlideOffset with the field already equal, so this returns at once;
        // called from elsewhere it stores the offset and updates the host scrim.
        setSlideOffset(slideOffset);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FragmentInteractionListener, and also
        // PlaybarHostListener, or the cast on the next line throws.
        if (context instanceof FragmentInteractionListener) {
            setFragmentInteractionListener((FragmentInteractionListener) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
        setPlaybarHostListener((PlaybarHostListener)context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the interaction listener also removes the back-press registration.
        setPlaybarHostListener(null);
        setFragmentInteractionListener(null);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeStatusBarHeightListener(statusBarHeightListener);
        setBottomSheetBehaviour(null);
        prepared = false;
        mThumbnailView.setGlideHost(null);
        setDataModel(null);
        mTitleView = null;
        mAlbumView = null;
        mThumbnailView = null;
        super.onDestroyView();
    }

    public void setPlaybarHostListener(PlaybarHostListener listener) {
        playbarHostListener = listener;
    }

    public PlaybarHostListener getPlaybarHostListener() {
        return playbarHostListener;
    }

    /**
     * On a fresh start the sheet is made hideable, skips the collapsed state and is forced hidden;
     * after a restore the current state is kept. Either way the sheet is then re-evaluated from
     * the current flags.
     */
    private void initializeBottomSheetBehaviour() {
        if (!wasStateRestored) {
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setSkipCollapsed(true);
            setBottomSheetState(BottomSheetBehavior.STATE_HIDDEN);
            setSettledPlaybarState(BottomSheetBehavior.STATE_HIDDEN);
        }
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING)
            lastRequestedState = mBottomSheetBehavior.getState();
        updatePlaybarBehaviour();
    }


    /**
     * Moves the back-press registration from the old listener to the new one, so onBackPressed is
     * called by at most the current listener.
     */
    public void setFragmentInteractionListener(FragmentInteractionListener listener) {
        if (mListener != null) {
            mListener.removeOnBackPressedListener(this);
        }
        mListener = listener;
        if (mListener != null) {
            mListener.addOnBackPressedListener(this);
        }
    }

    public FragmentInteractionListener getFragmentInteractionListener() {
        return mListener;
    }

    /**
     * Replaces the listener without touching back-press registration, unlike
     * setFragmentInteractionListener.
     */
    public void setFragmentInterationListener(FragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Detaches all three listeners from the previous model before attaching them to the new one,
     * so callbacks come only from the current model; null just detaches.
     */
    public void setDataModel(DataModelFragment dataModel) {
        if (mDataModel != null) {
            mDataModel.removePlayerObserver(playerObserver);
            mDataModel.removeSessionStateListener(mSessionStateListener);
            mDataModel.removeOnSubtitleTrackChangedListener(mSubtitleTracksChangedListener);
        }
        mDataModel = dataModel;
        if (mDataModel != null) {
            mDataModel.addPlayerObserver(playerObserver);
            mDataModel.addSessionStateListener(mSessionStateListener);
            mDataModel.addOnSubtitleTrackChangedListener(mSubtitleTracksChangedListener);
            refreshClosedCaptionButtonState();
        }
    }

    /**
     * The button shows only for video metadata played on local or Chromecast output; audio,
     * missing metadata and other remote devices hide it.
     */
    private void refreshClosedCaptionButtonState() {
        if (mClosedCaptionButton != null && mDataModel != null) {
            mDataModel.getSubtitleTracks();
            boolean isVideo = lastMetadata != null && lastMetadata.isVideo();
            mClosedCaptionButton.setVisibility(isVideo && (isLocalDevice() || isChromecastDevice()) ? View.VISIBLE : View.GONE);
        }
    }

    public DataModelFragment getDataModel() {
        return mDataModel;
    }

    public PlayerMetadata getLastMetadata() {
        return lastMetadata;
    }

    private void updateHiddenControls(PlayerMetadata metadata) {
    }

    /**
     * Metadata is always cached and the sheet always re-evaluated, but views change only while
     * resumed; onResume replays lastMetadata so an update received while paused is still shown.
     */
    private void onMetadataChanged(PlayerMetadata metadata) {
        lastMetadata = metadata;
        if (isResumed() && metadata != null) {
            mTitleView.setText(metadata.getTitle());
            MediaItem.getMediaItemTypeFromUpnpClass(metadata.getUpnpClass());

            // Without an album the second line is hidden; otherwise album and artist are joined
            // into one comma-separated line.
            if (metadata.getAlbum() == null) {
                mAlbumView.setVisibility(View.GONE);
            } else {
                mAlbumView.setText(Utility.commaSeperatedList(metadata.getAlbum(), metadata.getArtist()));
                mAlbumView.setVisibility(View.VISIBLE);
            }

            // An empty UPnP class means no item to show, so both thumbnail and large artwork are
            // cleared.
            if (Utility.isNullOrEmpty(metadata.getUpnpClass())) {
                mThumbnailView.setMediaItem(null);
                largeArtworkIcon = null;
            } else {
                MediaItem item = metadata.makeMediaItem();
                mThumbnailView.setMediaItem(item);

                // A copy of the item gets the metadata's artwork resource, so the thumbnail item
                // itself is left as makeMediaItem built it.
                largeArtworkIcon = new MediaItem(item);
                largeArtworkIcon.setIconResource(metadata.getArtworkResource());
            }
            // Large artwork is loaded only when the sheet is settled expanded; refreshViewState
            // loads largeArtworkIcon later on expansion.
            if (settledState == BottomSheetBehavior.STATE_EXPANDED) {
                mLargeArtworkView.setMediaItem(largeArtworkIcon);
                mTitlesPanel.setVisibility(View.VISIBLE);
            }
            else {
                mLargeArtworkView.setMediaItem(null);
                mTitlesPanel.setVisibility(View.GONE);
            }
            refreshPanelMetadata(metadata);
            updateHiddenControls(lastMetadata);
        }
        updatePlaybarBehaviour();
    }

    /**
     * Album and artist appear only for audio items; any other type clears them so the previous
     * track's values do not linger.
     */
    private void refreshPanelMetadata(PlayerMetadata metadata) {
        if (metadata != null) {
            int itemType = MediaItem.getMediaItemTypeFromUpnpClass(metadata.getUpnpClass());

            mPanelTitle.setText(metadata.getTitle());
            switch (itemType) {
                default:
                    mPanelAlbum.setText("");
                    mPanelArtist.setText("");
                    break;
                case MediaItem.AUDIO_ITEM_TYPE:
                    mPanelAlbum.setText(metadata.getAlbum());
                    mPanelArtist.setText(metadata.getArtist());
                    break;
            }
        }
    }

    /**
     * playerState must be non-null; showControls drives visibility before the buttons are updated.
     */
    private void updatePlayerState(PlayerState playerState) {
        lastPlayerState = playerState;
        setShowPlayBar(playerState.showControls());

        // While transitioning, a wait cursor and progress bar replace the play/pause button.
        if (lastPlayerState.isTransitioning()) {
            mPlayPauseButton.setVisibility(View.GONE);
            mWaitCursor.setVisibility(View.VISIBLE);
            mPlayBarProgress.setVisibility(View.VISIBLE);
        }
        else {
            mPlayPauseButton.setVisibility(View.VISIBLE);
            mWaitCursor.setVisibility(View.GONE);
            mPlayBarProgress.setVisibility(View.GONE);
        }
        if (mPlayPauseButton != null) {
            // canPlay is tested first, so a state that reports both shows the play icon; with
            // neither, the button stays in its last icon but is disabled.
            if (playerState.canPlay()) {
                mPlayPauseButton.setEnabled(true);
			    playPauseButtonAnimator.moveToState(PLAY_BUTTON_PLAY_STATE, true);
            }
            else if (lastPlayerState.canPause()) {
                mPlayPauseButton.setEnabled(true);
			    playPauseButtonAnimator.moveToState(PLAY_BUTTON_PAUSE_STATE, true);
            }
            else
                mPlayPauseButton.setEnabled(false);
        }

        if (loopStateButton != null) {
            // Repeat mode maps to an integer button state; shuffle maps to 1 on and 0 off.
            loopStateButton.setState(playerState.getRepeatMode().toInteger());
        }
        if (shuffleButton != null) {
            shuffleButton.setState(playerState.isShuffleMode() ? 1 : 0);
        }

        if (trackSeekBar != null)
        {
            trackSeekBar.setEnabled(playerState.canSeek());
            // INVISIBLE rather than GONE keeps the seek bar's layout space when seeking is not
            // possible.
            trackSeekBar.setVisibility(playerState.canSeek() ? View.VISIBLE : View.INVISIBLE);
        }

        // The FAB hides while transitioning or when neither play nor pause is possible, and
        // otherwise animates only when the shown state flips.
        if (lastPlayerState.isTransitioning()) {
            mLargePlayButton.hide();
        }
        else if (playerState.canPlay()) {
            mLargePlayButton.show();
            if (!showPlayingState) {
                showPlayingState = true;
                fabPlayPauseButtonAnimator.moveToState(PLAY_BUTTON_PLAY_STATE, true);
            }
        } else if (playerState.canPause()) {
            mLargePlayButton.show();
            if (showPlayingState) {
                showPlayingState = false;
                fabPlayPauseButtonAnimator.moveToState(PLAY_BUTTON_PAUSE_STATE, true);
            }
        } else
            mLargePlayButton.hide();

        if (mNextButton != null) {
            mNextButton.setEnabled(playerState.canNext());
        }
        if (mPreviousButton != null) {
            mPreviousButton.setEnabled(playerState.canPrevious());
        }
        if (mNextTrackButton != null) {
            mPreviousTrackButton.setEnabled(playerState.canPrevious());
            mNextTrackButton.setEnabled(playerState.canNext());
        }
    }

    @Override
    public void onPause() {
        // Cleared before super so onMediaItemRequested stops expanding the panel while paused.
        resumed = false;
        super.onPause();
        playPauseButtonAnimator.setResumed(false);
        fabPlayPauseButtonAnimator.setResumed(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        playPauseButtonAnimator.setResumed(true);
        fabPlayPauseButtonAnimator.setResumed(true);
        // Replays cached metadata, because onMetadataChanged skips view updates while not resumed.
        onMetadataChanged(lastMetadata);
        if (playbarHostListener != null) {
            if (settledState == BottomSheetBehavior.STATE_EXPANDED && largeArtworkIcon != null) {
                mLargeArtworkView.setMediaItem(largeArtworkIcon);
            }
        }
    }

    /**
     * Both values are milliseconds: the caller passes elapsed and
     * duration in ms, and the display divides by 1000. They are stored even while the seek bar is
     * being dragged, so refreshProgress can redraw them after the drag. Values above
     * Integer.MAX_VALUE ms, about 24.8 days, do not fit the int fields.
     */
    public void updateProgress( long positionMs, long duration) {
        currentPositionMs = (int)positionMs;
        currentLengthMs = (int)duration;
        if (trackingSeekBar)
            return;
        updateProgressControls(positionMs, duration);
    }

    /**
     * Redraws from the cached millisecond values; refreshViewState calls this after every layout
     * change.
     */
    public void refreshProgress() {
        updateProgress(currentPositionMs, currentLengthMs);
    }

    private void onSeekBackwardClicked(View view) {
        DataModelFragment dataModel = getDataModel();
        if (dataModel == null)
            return;
        // Clamped at 0: from 4000 ms the seek goes to 0 rather than -6000; seeking forward is not
        // clamped here.
        dataModel.seek(Math.max(0, dataModel.getPlayerPositionMs() - 10 * 1000));
    }

    private void onSeekForwardClicked(View view) {
        DataModelFragment dataModel = getDataModel();
        if (dataModel == null)
            return;
        dataModel.seek(dataModel.getPlayerPositionMs() + 10 * 1000);
    }

    /**
     * Draws only while the panel is expanded and shown. A duration of 0 or less shows "-:--";
     * otherwise both values are divided by 1000, so 245000 ms becomes 245 seconds.
     */
    private void updateProgressControls( long positionMs, long duration) {
        if (isPlayBarExpanded() && getShowPlayBar()) {
            if (mPositionTextView != null) {
                String position = "-:--";
                String length = "-:--";
                if (duration > 0) {
                    position = Utility.secondsToDisplayDuration(positionMs / 1000L);
                    length = Utility.secondsToDisplayDuration(duration / 1000L);
                }
                mDurationTextView.setText(position);
                if (!mDurationTextView.equals(mDurationTextView.getText())) {
                    mDurationTextView.setText(length);
                }
                if (!trackingSeekBar)
                    mPositionTextView.setText(position);
            }

            if (trackSeekBar != null && !trackingSeekBar) {
                // setMax only on change; the duration and position are cast to int milliseconds.
                if (trackSeekBar.getMax() != duration)
                    trackSeekBar.setMax((int)duration);
                trackSeekBar.setProgress((int)positionMs);
            }
        }
    }

    @Override
    public void onStart() {
        // The behavior is fetched from the host before maybePrepare so updatePlaybarBehaviour
        // inside it has a sheet to drive; the sheet's current state then becomes settledState
        // unless it is settling.
        if (getHostInteractionListener() != null)
            setBottomSheetBehaviour(getHostInteractionListener().getPlaybarFragmentBehaviour());
        started = true;
        super.onStart();
        maybePrepare();
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING) {
            settledState = mBottomSheetBehavior.getState();
            refreshViewState();
        }
    }

    /**
     * Requires an interaction listener whose data model is non-null, since the model's expanded
     * flag is read straight after binding.
     */
    private void maybePrepare() {
        if (started && enabled && !prepared) {
            prepared = true;
            setDataModel(mListener.getDataModel());
            mPlayBarExpanded = mDataModel.isPlayBarExpanded();
            initCastButton();
            onSessionStateChanged();
            updatePlaybarBehaviour();
        }
    }

    private void maybeUnprepare() {
        // Releases when either stopped or disabled; the data model listeners and large artwork are
        // cleared.
        if (prepared && !(started & enabled)) {
            prepared = false;
            unInitCastButton();
            setDataModel(null);
            mLargeArtworkView.setMediaItem(null);
        }
    }

    @Override
    public void onStop() {
        // Cancels any toast still showing so it does not outlive the visible fragment.
        ToastEx.cancel();
        started = false;
        maybeUnprepare();
        super.onStop();
    }

    private void initCastButton() {
        mCastButton.prepare(this);
    }

    private void unInitCastButton() {
        mCastButton.unprepare();
    }

    public boolean isPlayBarExpanded() {
        return mPlayBarExpanded;
    }

    /**
     * On change, stores the flag in the data model and re-evaluates the sheet; a data model must
     * be bound.
     */
    public void setPlayBarExpanded(boolean value) {
        if (mPlayBarExpanded != value) {
            mPlayBarExpanded = value;
            getDataModel().setPlaybarExpanded(mPlayBarExpanded);
            updatePlaybarBehaviour();
        }
    }

    /**
     * Shown with a node ID: not hideable and collapsed, or expanded when the flag is set and
     * expansion is allowed. Example: local video with the flag set gives collapsed. Otherwise
     * hideable and hidden. Without a behavior nothing happens.
     */
    private void updatePlaybarBehaviour() {
        if (mBottomSheetBehavior != null) {
            int newState;

            // If the playbar is displayed.
            if (getShowPlayBar() && hasMetadata(lastMetadata)) {
                // Set a hideable false so that it is visible.
                mBottomSheetBehavior.setHideable(false);
                mBottomSheetBehavior.setExpansionEnabled(true);
                if (isPlayBarExpanded() && isPlaybarExpansionEnabled())
                    newState = BottomSheetBehavior.STATE_EXPANDED;
                else
                    newState = BottomSheetBehavior.STATE_COLLAPSED;
            }
            else {
                // Hide the object always.
                mBottomSheetBehavior.setHideable(true);
                mBottomSheetBehavior.setExpansionEnabled(false);
                newState = BottomSheetBehavior.STATE_HIDDEN;
            }
            setBottomSheetState(newState);
        }
    }

    /**
     * Requires a behavior. A request for the current state only updates lastRequestedState.
     * Otherwise it is flagged as code-driven and applied now, or stored to replay once a settling
     * sheet finishes, since a call made mid-settle can be lost.
     */
    private void setBottomSheetState(int newState) {
        logBottomSheetRequest(newState);
        lastRequestedState = newState;
        if (mBottomSheetBehavior.getState() != newState) {
            codeRequestedBehaviorChange = true;
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING)
                pendingBottomSheetStateRequest = newState;
            else {
                pendingBottomSheetStateRequest = -1;
                mBottomSheetBehavior.setState(newState);
            }
        }
    }

    private void logBottomSheetRequest(int newState) {
        Log.debug("Playbar fragment state: " + getBottomSheetStateName(newState) + " Instance: " + getHostInstanceName() +
        " currentState: " + getBottomSheetStateName(mBottomSheetBehavior.getState()));
    }

    /**
     * Readable names for the debug log; any other value, such as dragging, is logged as "Illegal:
     * " plus the number.
     */
    private String getBottomSheetStateName(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_SETTLING:
                return "Settling";
            case BottomSheetBehavior.STATE_EXPANDED:
                return "Expanded";
            case  BottomSheetBehavior.STATE_HIDDEN:
                return "Hidden";
            case BottomSheetBehavior.STATE_COLLAPSED:
                return "Collapsed";
        }
        return "Illegal: " + newState;
    }

    private String getHostInstanceName() {
        if (getHostInteractionListener() == null)
            return "Unattached.";
        return getHostInteractionListener().getPlayerHostName();
    }

    private boolean isPlaybarExpansionEnabled() {
        if (!hasMetadata(lastMetadata))
            return false;
        // Any item may expand on remote output; on local output only items that are neither video
        // nor image may.
        return !lastMetadata.isVideo() && !lastMetadata.isImage() || !getDataModel().isLocalOutputDevice();
    }


    /**
     * Metadata counts only when it has a non-empty node ID.
     */
    private static boolean hasMetadata(PlayerMetadata metadata) {
        return metadata != null && !Utility.isNullOrEmpty(metadata.getNodeID());
    }

    private void onClosedCaptionButtonClicked () {
        SubtitleSelectDialogFragment.show(this);
    }

    private Drawable createScrimGradientDrawable() {
        // The shader is rebuilt on each resize so the gradient always spans the full height: black
        // whose alpha is 0x48 at top and bottom and 0x28 between 20% and 30% of the height,
        // clamped beyond the ends.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height,
                        new int[]{0x48000000, 0x28000000, 0x28000000, 0x48000000},
                        new float[]{0, .2f, .3f, 1},
                        Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory);
        return paint;

    }

    /**
     * Re-evaluates the sheet only on change, since local output disables expansion for video and
     * images.
     */
    public void setIsLocalDevice(boolean isLocalOutputDevice) {
        if (isLocalDevice != isLocalOutputDevice) {
            isLocalDevice = isLocalOutputDevice;
            updatePlaybarBehaviour();
        }
    }

    public boolean isLocalDevice() {
        return isLocalDevice;
    }

    /**
     * Sets the flag without re-evaluating the sheet.
     */
    public void setLocalDevice(boolean localDevice) {
        isLocalDevice = localDevice;
    }

    @Override
    public void onSelectSubtitleFile() {
        // Subtitle dialog actions go to the activity only if it is a MediaActivity; otherwise they
        // are ignored.
        if (getActivity() instanceof MediaActivity)
            ((MediaActivity)getActivity()).onSelectSubtitleFile();
    }

    @Override
    public void onDownloadSubtitles() {
        if (getActivity() instanceof MediaActivity)
            ((MediaActivity)getActivity()).onDownloadSubtitles();
    }

    /**
     * Implemented by the parent fragment or the activity; supplies the sheet behavior and receives
     * peek-space, scrim-alpha and settle notifications from this fragment.
     */
    public interface HostInteractionListener {

        enum HostType { App, Album }

        boolean isPlaybarActive();
        String getPlayerHostName();
        HostType getPlayerHostType();
        void onPlaybarStateSettled();
        AlbumBottomSheetBehavior getPlaybarFragmentBehaviour();
        void setReserveBottomSheetPeekSpace(int heightPixels);
        void setStatusbarScrimAlpha(float value);
    }


    private void onMediaItemRequested(MediaItem item) {
        if (enabled) {
            HostInteractionListener host = getHostInteractionListener();
            if (host != null && host.isPlaybarActive()) {
                // The non-short-circuit | evaluates both checks; item must be non-null.
                boolean isAudio = item.isAudioTrack() | item.isAudioAlbumOrFavoritesAudioAlbum();
                // Expand for audio, or for video that plays on a remote device.
                if ((item.isVideo() && !getDataModel().isLocalOutputDevice()) | isAudio && resumed && enabled) {
                    setPlayBarExpanded(true);
                }
            }
        }
    }

    private TimedSeekTracker mForwardTracker = new TimedSeekTracker(1);
    private TimedSeekTracker mBackwardTracker = new TimedSeekTracker(-1);
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * fragment; the sheet callback uses it to defer host notifications and replayed requests.
     */
    private Handler handler = new Handler();

}
