/*
 * Fragment that drives the player's transport bar: it inflates the controls, sends their clicks to
 * the shared DataModelFragment, and redraws them from player callbacks. A PlayerObserver is
 * registered in onStart and removed in onStop. It forwards state changes to updatePlayerState and
 * position ticks to updateProgress. Those ticks are held back from the controls while the user
 * drags the seek bar. The seek-forward and seek-backward buttons each use a TimedSeekTracker: one
 * click skips once, then a repeating four-second timer sends growing skips until the next click.
 * The play button's icon switches between two animated states, and the animation runs only while
 * the fragment is resumed.
 */
package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltevo.common.ToastEx;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FragmentInteractionListener;
import com.daltevo.netplayer.controls.ButtonStateAnimator;
import com.daltevo.netplayer.controls.FloatingActionButtonEx;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.StateImageButton;

// Manages the bottom-of-screen button bar in the music player application.
public class NowPlayingPlayBar extends Fragment {

    /**
     * Host activity, set in onAttach; the seek bar's release handler and the play button get their
     * data model from it rather than from mDataModel.
     */
    private FragmentInteractionListener mListener;

    private StateImageButton loopStateButton;
    private StateImageButton shuffleStateButton;
    private ImageButton mPreviousTrackButton;
    private ImageButton mNextTrackButton;
    private ImageButton mSeekForwardButton;
    private ImageButton mSeekBackwardButton;
    private TextView mPositionTextView;
    private SeekBar trackSeekBar;
    private TextView mDurationTextView;
    private FloatingActionButtonEx mLargePlayButton;
    private ButtonStateAnimator fabPlayPauseButtonAnimator;

    private DataModelFragment mDataModel;

    // Secondary progress bar, shown while the player is transitioning.
    private ProgressBar mPlayBarProgress;

    /**
     * Two-click seek for one direction. The first click skips by seekDirection and arms a
     * repeating timer; each tick raises seekCounter and skips further; a second click ends the
     * run. Example, forward: click gives skipTrack(1); at 4 s the counter is 1 and the tick calls
     * skipTrack(2); at 8 s it is 2 and calls skipTrack(3); a click then calls skipTrack(2) and
     * stops the timer.
     */
    class TimedSeekTracker {
        // Seek-forward/backward state machine length, in millis, that must occur before switching state
        private static final long timedSeekInterval = 4000;

        // seek direction is 1 or -1
        TimedSeekTracker(int seekDirection) {
            this.seekDirection = seekDirection;
        }
        /**
         * Number of timer ticks since the timed seek started; zero means no timed seek is running,
         * so the next click starts one instead of ending it.
         */
        private int seekCounter;
        private int seekDirection;
        /**
         * A no-argument Handler binds to the looper of the thread that builds the fragment, so
         * ticks run on that thread.
         */
        private Handler timedSeekHandler = new Handler();
        private Runnable timedSeekRunnable = new Runnable() {
            @Override
            public void run() {
                seekCounter++;
                onTimedSeek();
                // Reposts itself, so the timer keeps running until onClick or onDestroyView removes
                // the callback.
                timedSeekHandler.postDelayed(this, timedSeekInterval);
            }
        };
        void onClick(DataModelFragment service, View view) {
            // A nonzero counter means a timed seek is running: this click sends the final skip
            // scaled by the tick count, then clears the counter and cancels the pending tick.
            if (seekCounter > 0)  {
                service.skipTrack(seekCounter * seekDirection);
                seekCounter = 0;
                timedSeekHandler.removeCallbacks(timedSeekRunnable);
            } else {
                // First click: skip one step now, then arm the timer from the view's queue 200 ms
                // later.
                seekCounter = 0;
                service.skipTrack(seekDirection);
                if (view != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The timer is re-armed only if no tick has run in the meantime, and
                            // the old callback is removed first so just one tick is ever pending.
                            // With a null view no timer starts, so the click is a plain single
                            // skip.
                            if (seekCounter == 0 && timedSeekHandler != null) {
                                timedSeekHandler.removeCallbacks(timedSeekRunnable);
                                timedSeekHandler.postDelayed(timedSeekRunnable, timedSeekInterval);
                            }
                        }
                    }, 200);
                }
            }
        }
        private void onTimedSeek() {
            if (getDataModel() != null) {
                // Uses counter plus one, so each tick skips one step further than the tick count;
                // it does nothing once onDestroyView has cleared the data model.
                getDataModel().skipTrack((seekCounter + 1) * seekDirection);
            }
        }
    }

    private boolean trackingSeekBar;
    private boolean cancelTrackSeek;

    /**
     * Independent trackers, so forward and backward runs keep separate counters and timers.
     */
    private TimedSeekTracker mForwardTracker = new TimedSeekTracker(1);
    private TimedSeekTracker mBackwardTracker = new TimedSeekTracker(-1);

    private Handler handler = new Handler();

    public NowPlayingPlayBar() {
        // Default constructor for fragment.
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionListener; attaching to any other context
        // fails at once with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            this.setFragmentInteractionListener((FragmentInteractionListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    private void setFragmentInteractionListener(FragmentInteractionListener newListener) {
        @SuppressWarnings("unused")
        FragmentInteractionListener disconnectedListener;
        FragmentInteractionListener connectedListener;
        disconnectedListener = mListener;
        mListener = newListener;
        connectedListener = mListener;
    }

    /**
     * Last values received from the observer, kept whether or not the UI is showing.
     */
    private PlayerMetadata lastMetadata;
    private PlayerState lastPlayerState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bottom_bar_controls, container, false);

        // Every button handler reads this data model and does nothing while it is null, which is
        // the case after onDestroyView.
        this.setDataModel(DataModelFragment.getInstance(this.getContext()));

        mPlayBarProgress = (ProgressBar) view.findViewById(R.id.play_bar_progress);
        mLargePlayButton = (FloatingActionButtonEx) view.findViewById(R.id.play_fab);
        mPositionTextView = (TextView) view.findViewById(R.id.position_text_view);
        mDurationTextView = (TextView) view.findViewById(R.id.duration_text_view);
        trackSeekBar = (SeekBar) view.findViewById(R.id.seek_position);

        loopStateButton = (StateImageButton) view.findViewById(R.id.loop_transport_button);
        shuffleStateButton = (StateImageButton) view.findViewById(R.id.shuffle_transport_button);

        mPreviousTrackButton = (ImageButton) view.findViewById(R.id.previous_track_button);
        mNextTrackButton = (ImageButton) view.findViewById(R.id.next_track_button);
        mSeekBackwardButton = (ImageButton) view.findViewById(R.id.seek_back_button);
        mSeekForwardButton = (ImageButton) view.findViewById(R.id.seek_forward_button);

        mPreviousTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().previousTrack();
                }
            }
        });

        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                if (getDataModel() != null) {
                    getDataModel().nextTrack();
                }
            }
        });

        mSeekBackwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                onSeekBackwardClicked(view);
            }
        });

        mSeekForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                    onSeekForwardClicked(view);
            }
        });

        loopStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().nextRepeatMode(getContext(), view);
                }
            }
        });

        shuffleStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getDataModel() != null) {
                    getDataModel().toggleShuffleMode(getContext(), view);
                }
            }
        });

        trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the flag first lets the next updateProgress tick redraw the controls
                // again.
                trackingSeekBar = false;
                long newPos = seekBar.getProgress();

                DataModelFragment dataModel = mListener.getDataModel();
                // The bar's progress is in milliseconds, the same unit updateProgressControls
                // writes, so it passes straight to seek; a set cancelTrackSeek drops the seek.
                if (dataModel != null && !cancelTrackSeek) {
                    dataModel.seek(newPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingSeekBar = true;
                cancelTrackSeek = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here. Progress is in milliseconds, so 125000
                // shows as the display form of 125 seconds while updateProgress is held back.
                if (fromUser) {

                    String text = Utility.secondsToDisplayDuration(progress / 1000);

                    if (mPositionTextView != null) {
                        mPositionTextView.setText(text);
                    }
                }				
            }
        });

        mLargePlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mListener.getDataModel().togglePause();
            }
        });

        // Index 0 of each array pairs the play-to-pause animation, the pause icon and the pause
        // tooltip; index 1 pairs the reverse animation, the play icon and the play tooltip.
        fabPlayPauseButtonAnimator= new ButtonStateAnimator(
            mLargePlayButton,
            new int[] { R.drawable.fab_play_to_pause_button, R.drawable.fab_pause_to_play_button },
            new int[] { R.drawable.fab_pause,                R.drawable.fab_play },
            new String[] {  //tooltips
                getContext().getString(R.string.pause_accessitility_tip),
                getContext().getString(R.string.play_accessibility_tip)
           }
       );

        fabPlayPauseButtonAnimator.setResumed(false);  // animation does not run until we fabPlayPauseButtonAnimator.setResumed(true);
        // Starts on state 0 without animation, which matches showPlayingState starting false.
        fabPlayPauseButtonAnimator.moveToState(0, false);

       return view;
    }

    private void setDataModel(DataModelFragment dataModelFragment) {
        if (mDataModel != dataModelFragment) {
            mDataModel = dataModelFragment;
        }
    }

    private DataModelFragment getDataModel() {
        return mDataModel;
    }

    @Override
    public void onDestroyView() {
        // Clearing the model turns the button handlers and timer ticks into no-ops until the view
        // is created again.
        setDataModel(null);
        // A running timed seek ends with the view, so its runnable no longer holds this fragment.
        mForwardTracker.timedSeekHandler.removeCallbacksAndMessages(null);
        mBackwardTracker.timedSeekHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    private void onSeekForwardClicked(View view)  {
        mForwardTracker.onClick(getDataModel(), view);
    }

    private void onSeekBackwardClicked(View view) {
        mBackwardTracker.onClick(getDataModel(), view);
    }

    private long currentPositionMs;
    private long currentLengthMs;

    public void updateProgress(long positionMs, long lengthMs) {
        // The latest values are stored even during a drag; only the redraw is skipped, so the
        // thumb is not pulled from under the user's finger.
        currentPositionMs = positionMs;
        currentLengthMs = lengthMs;
        if (trackingSeekBar) {
            return;
        }
        updateProgressControls(positionMs, lengthMs);
    }

    private void updateProgressControls(long positionMs, long lengthMs) {

        // The view fields are null until onCreateView runs. A length of zero or less means no
        // known duration, so both labels show the placeholder.
        if (mPositionTextView != null) {
            String positionText = "-:--";
            String durationText = "-:--";

            if (lengthMs <= 0) {
                positionText = "-:--";
                durationText = "-:--";
            } else {
                positionText = Utility.secondsToDisplayDuration(positionMs / 1000);
                durationText  = Utility.secondsToDisplayDuration(lengthMs / 1000);
            }

            mDurationTextView.setText(positionText);
            if (!mDurationTextView.equals(mDurationTextView.getText())) {
                mDurationTextView.setText(durationText);
            }

            if (!trackingSeekBar) {
                mPositionTextView.setText(positionText);
            }
        }

        // Max and progress are both in milliseconds, cast to int, so exact values hold only for
        // lengths up to Integer.MAX_VALUE milliseconds.
        if (trackSeekBar != null && !trackingSeekBar) {
            if (trackSeekBar.getMax() != lengthMs) {
                trackSeekBar.setMax((int)lengthMs);
            }
            trackSeekBar.setProgress((int) positionMs);
        }
    }

    private void onMediaItemRequested(MediaItem item) {
    }

    private void onMetadataChanged(PlayerMetadata playerMetadata) {
        lastMetadata = playerMetadata;

        if (isResumed()) {
        } else {
            // no UI
            return;  // nothing to do
        }
    }

    /**
     * True while the play button is in state 1 (play icon). Comparing against it makes the
     * animator move only when the state actually changes, not on every update.
     */
    private boolean showPlayingState;

    private void updatePlayerState(PlayerState state) {
        lastPlayerState = state;

        // Repeat mode maps straight to the loop button's state index, and shuffle maps to 1 or 0.
        boolean isTransitioning = state.isTransitioning();

        if (loopStateButton != null) {
            loopStateButton.setState(state.getRepeatMode().toInteger());
        }

        if (shuffleStateButton != null) {
            shuffleStateButton.setState(state.isShuffleMode() ? 1 : 0);
        }

        // A stream that cannot seek hides and disables the bar but keeps its space in the layout,
        // because the bar is made INVISIBLE rather than GONE.
        if (trackSeekBar != null) {
            trackSeekBar.setEnabled(state.canSeek());
            trackSeekBar.setVisibility (state.canSeek() ? View.VISIBLE : View.INVISIBLE);
        }

        // While the player is transitioning, the spinner replaces the play button.
        if (state.isTransitioning()) {

            mPlayBarProgress.setVisibility(View.VISIBLE);
            mLargePlayButton.hide();
        } else {
            // canPlay is tested before canPause, so a state that allows both shows the play icon.
            if (state.canPlay()) {
                mLargePlayButton.setAlpha(1.0f);
                mLargePlayButton.setEnabled(true);
                mPlayBarProgress.setVisibility(View.GONE);
                mLargePlayButton.show();
                if (!showPlayingState) {
                    showPlayingState = true;
                    fabPlayPauseButtonAnimator.moveToState(1, true);
                }

            } else if (state.canPause()){
                mLargePlayButton.setAlpha(1.0f);
                mLargePlayButton.setEnabled(true);
                mPlayBarProgress.setVisibility(View.GONE);
                mLargePlayButton.show();

                if (showPlayingState) {
                    showPlayingState = false;
                    fabPlayPauseButtonAnimator.moveToState(0, true);
                }
            } else {
                // With neither play nor pause allowed, the button is dimmed and disabled. It is
                // not shown again here, so if a transition hid it, it stays hidden.
                mPlayBarProgress.setVisibility(View.GONE);
                mLargePlayButton.setEnabled(false);
                mLargePlayButton.setAlpha(0.5f);
            }
        }

        if (mNextTrackButton != null) {
            // Previous and next follow the state's own permissions, and are refreshed on every
            // update.
            mPreviousTrackButton.setEnabled(state.canPrevious());
            mNextTrackButton.setEnabled(state.canNext());
        }
    }

    /**
     * Forwards each data-model callback to the matching fragment method; it is attached only
     * between onStart and onStop.
     */
    private DataModelFragment.PlayerObserver playerObserver = new DataModelFragment.PlayerObserver() {

        @Override
        public void onMetadataChanged(PlayerMetadata playerMetadata) {
            NowPlayingPlayBar.this.onMetadataChanged(playerMetadata);
        }

        @Override
        public void onMediaItemRequested(MediaItem mediaItem) {
            NowPlayingPlayBar.this.onMediaItemRequested(mediaItem);
        }

        @Override
        public void updatePlayerState(PlayerState playerState) {
            NowPlayingPlayBar.this.updatePlayerState(playerState);
        }

        @Override
        public void updateProgress(long positionMs, long lengthMs) {
            NowPlayingPlayBar.this.updateProgress(positionMs, lengthMs);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having already set mDataModel, which the lifecycle runs before
        // onStart.
        mDataModel.addPlayerObserver(playerObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button animation runs only while the fragment is resumed; onPause turns it off
        // before the superclass pause.
        fabPlayPauseButtonAnimator.setResumed(true);
    }

    @Override
    public void onPause() {
        fabPlayPauseButtonAnimator.setResumed(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        ToastEx.cancel();
        // After this the fragment gets no further player callbacks until onStart registers the
        // observer again.
        mDataModel.removePlayerObserver(playerObserver);
        super.onStop();
    }
}
