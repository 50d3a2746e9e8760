/*
 * Base fragment for a player screen. It wires the shared transport controls (play/pause, seek bar,
 * shuffle, loop, aspect-ratio and back buttons) to the hosting PlayerActivity, and relays commands
 * from a bound player service to subclass hooks. On resume it registers a player observer with the
 * activity's DataModelFragment and, if a foreground player services object is already held,
 * installs a binder datasource listener; on pause it removes both and releases the services. Every
 * listener callback is reposted through the fragment's Handler, so the abstract on...Command hooks
 * run on the handler's looper rather than on binder threads. One Runnable on that handler
 * auto-hides the controls; touches and showControls restart it.
 */
package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.RepeatMode;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.netplayer.PlayerActivity;
import com.daltevo.netplayer.controls.PlayPauseButton;
import com.daltevo.netplayer.controls.TouchDetectorView;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.xcontrols.StateImageButton;

/**
 * Subclasses implement the command hooks and onControlVisibilityChanged, and must be attached to a
 * PlayerActivity, since onAttach throws for any other host.
 */
public abstract class PlayerFragment extends Fragment
implements PlayerActivity.ControlVisiblityChangedListener
{
  /**
   * Argument key for a parcelable MediaItem; RenameFavoriteDialogFragment uses the same key in its
   * own bundle.
   */
  public static final String ARG_MEDIA_ITEM = "mediaItem";
  /**
   * Null until the activity reports an item through onActivityMediaItemChanged.
   */
  private MediaItem mediaItem;
  /**
   * Host activity, set in onAttach and cleared in onDetach; onResume, onPause and
   * toggleControlVisibility dereference it unchecked, so they only work while attached.
   */
  protected PlayerActivity mListener;
  protected PlayPauseButton mPlayPauseButton;
  protected ImageButton mFastForwardButton;
  private ProgressBar mWaitCursor;
  protected ImageButton mRewindButton;
  protected SeekBar mProgressBar;
  protected TextView mPositionTextView;
  protected TextView mDurationTextView;
  protected TextView mSubtitleView;
  private StateImageButton mAspectRatioButton;
  protected StateImageButton mShuffleButton;
  protected StateImageButton mLoopControls;
  /**
   * Fill-versus-fit choice; it is held here and pushed onto the button in attachToPlayerControls,
   * so it can be set before the views exist.
   */
  private boolean isFillScaleMode = false;
  /**
   * Milliseconds until the first auto-hide after the view is created.
   */
  private static final long INITIAL_HIDE_DELAY = 2500;
  /**
   * Milliseconds until auto-hide after a touch or showControls.
   */
  private static final long AUTO_HIDE_DELAY = 10000;
  private static final String SHOW_CONTROLS_KEY = "show_controls";
  /**
   * Milliseconds after onResume during which canAnimate returns false.
   */
  private static final long NO_ANIMATION_WINDOW_MS = 300;
  /**
   * SystemClock.uptimeMillis() at the last onResume, or 0 while paused.
   */
  private long resumeTime;
  public enum ScaleMode {Disabled, Wide, Tall}
  /**
   * Disabled keeps the aspect-ratio button hidden.
   */
  private ScaleMode scaleMode = ScaleMode.Disabled;

  /**
   * Written to the saved state so a recreated view restores the same visibility.
   */
  private boolean controlsVisible;
  /**
   * Mirrored into the window's FLAG_KEEP_SCREEN_ON by maybeSetWakeLock.
   */
  private boolean wakeLock;
  private View.OnClickListener aspectRatioClickedListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      toggleAspectRatio();
    }
  };
  protected NetPlayerPreferences mPrefs;

  public PlayerFragment()
  {
  }

  public void onActivityMediaItemChanged(MediaItem mediaItem)
  {
    this.mediaItem = mediaItem;
  }

  /**
   * Subclasses call this after inflating their control layout. The wait cursor, aspect-ratio, play
   * and loop views are used without null checks, so they must be in the controls view; the back
   * and shuffle buttons may be absent. The touch detector may sit in either view, and if it is in
   * neither, a NullPointerException is thrown.
   */
  protected void attachToPlayerControls(View exoPlayerControlsView, final View mainView)
  {
    mWaitCursor = exoPlayerControlsView.findViewById(R.id.wait_cursor);
    mProgressBar = exoPlayerControlsView.findViewById(R.id.player_progress);
    mPositionTextView = exoPlayerControlsView.findViewById(R.id.position_text_view);
    mDurationTextView = exoPlayerControlsView.findViewById(R.id.duration_text_view);
    mAspectRatioButton = exoPlayerControlsView.findViewById(R.id.aspect_ratio);
    mAspectRatioButton.setOnClickListener(aspectRatioClickedListener);
    mSubtitleView = exoPlayerControlsView.findViewById(R.id.subtitle_view);
    // Applies a fill mode that may have been set before this view existed; setFillScaleMode skips
    // the button while it is null.
    mAspectRatioButton.setToggled(isFillScaleMode);
    mPlayPauseButton = exoPlayerControlsView.findViewById(R.id.player_play);

    ImageButton backButton =
      exoPlayerControlsView.findViewById(R.id.exo_back);
    if (backButton != null)
    {
      backButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // getActivity() is not null-checked, so this relies on the fragment still being attached
          // when the click arrives.
          getActivity().onBackPressed();
        }
      });
    }

    // The touch detector is looked up in the controls view first;
    // if it isn't there, it is taken from the main view.
    TouchDetectorView touchDetectorView =
        exoPlayerControlsView.findViewById(R.id.touch_detector_view);
    if (touchDetectorView == null)
    {
      touchDetectorView = mainView.findViewById(R.id.touch_detector_view);
    }
    // Any touch pushes auto-hide back to the full AUTO_HIDE_DELAY.
    touchDetectorView.setOnTouchEventDetectedListener(
        new TouchDetectorView.OnTouchEventDetectedListener()
    {
      @Override
      public void onTouchEventDetected(MotionEvent event)
      {
        restartHideTimer();
      }
    });

    // the shuffle button is optional in the layout.
    mShuffleButton = exoPlayerControlsView.findViewById(R.id.player_shuffle);
    if (mShuffleButton != null)
    {
      mShuffleButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // getDataModel returns null once detached, and the click is then ignored.
          DataModelFragment dm = getDataModel();
          if (dm != null)
            dm.setShuffleMode(!dm.isShuffleMode(), v);
        }
      });
    }
    mLoopControls = exoPlayerControlsView.findViewById(R.id.player_loop_state);
    mLoopControls.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DataModelFragment dm = getDataModel();
        // Each tap advances the repeat mode one step; the new state returns through
        // onUpdatePlayerState.
        if (dm != null)
          dm.nextRepeatMode(getContext(), v);
      }
    });
  }

  /**
   * Called through mPlayerObserver. The loop button is updated inside the shuffle null check, so a
   * layout without a shuffle button never has its loop button updated here.
   */
  protected void onUpdatePlayerState(PlayerState playerState)
  {
    if (mShuffleButton != null)
    {
      mShuffleButton.setState(playerState.isShuffleMode() ? 1 : 0);
      RepeatMode repeatMode = playerState.getRepeatMode();
      // When repeat is under UPnP control, the loop button is hidden instead of showing a state.
      if (repeatMode == RepeatMode.UpnpControl)
        mLoopControls.setVisibility(View.GONE);
      else
      {
        mLoopControls.setVisibility(View.VISIBLE);
        mLoopControls.setState(repeatMode.toInteger());
      }
    }
    // While transitioning, the button keeps its current state. Otherwise it shows play if playing
    // is possible, else pause if pausing is possible, and otherwise it is left unchanged.
    if (!playerState.isTransitioning())
    {
      if (playerState.canPlay())
        mPlayPauseButton.setButtonState(PlayPauseButton.PLAY_BUTTON_PLAY_STATE);
      else if (playerState.canPause())
        mPlayPauseButton.setButtonState(PlayPauseButton.PLAY_BUTTON_PAUSE_STATE);
    }
  }

  public ScaleMode getScaleMode()
  {
    return scaleMode;
  }

  /**
   * Icons are refreshed only when the mode actually changes.
   */
  public void setScaleMode(ScaleMode scaleMode)
  {
    if (this.scaleMode != scaleMode)
    {
      this.scaleMode = scaleMode;
      refreshScaleModeButtonIcons();
    }
    this.scaleMode = scaleMode;
  }

  /**
   * In portrait the button is always hidden. In landscape, Disabled hides it, while Wide and Tall
   * each load an opposite fit/fill icon pair and show it.
   */
  protected void refreshScaleModeButtonIcons()
  {
    if (!Utility.isLandscape(getContext()))
      mAspectRatioButton.setVisibility(View.GONE);
    else
    {
      switch (scaleMode)
      {
        case Disabled:
          mAspectRatioButton.setVisibility(View.GONE);
          break;

        case Wide:
          mAspectRatioButton.setImage0(R.drawable.ic_fit_horizontal);
          mAspectRatioButton.setImage1(R.drawable.ic_fill_vertical);
          mAspectRatioButton.setVisibility(View.VISIBLE);
          break;

        case Tall:
          mAspectRatioButton.setImage0(R.drawable.ic_fit_vertical);
          mAspectRatioButton.setImage1(R.drawable.ic_fill_horizontal);
          mAspectRatioButton.setVisibility(View.VISIBLE);
          break;
      }
    }
  }

  /**
   * Hook for subclasses to rescale the video; called only when the fill mode actually flips.
   */
  protected void onFillScaleModeChanged()
  {
    // base class implementation does nothing.
  }

  protected void toggleAspectRatio()
  {
    setFillScaleMode(!getFillScaleMode());
  }

  public boolean getFillScaleMode()
  {
    return isFillScaleMode;
  }

  /**
   * Setting the current value again does nothing and does not call onFillScaleModeChanged.
   */
  public void setFillScaleMode(boolean fillScaleMode)
  {
    if (this.isFillScaleMode != fillScaleMode)
    {
      this.isFillScaleMode = fillScaleMode;
      if (mAspectRatioButton != null)
        mAspectRatioButton.setToggled(isFillScaleMode);
      onFillScaleModeChanged();
    }
  }

  public final MediaItem getMediaItem()
  {
    return mediaItem;
  }

  /**
   * Created with the fragment, so it posts to the looper of the thread that constructed the
   * fragment.
   */
  protected Handler handler = new Handler();

  /**
   * A single instance, so removeCallbacks(hideRunner) cancels whichever hide is pending.
   */
  private Runnable hideRunner = new Runnable()
  {
    @Override
    public void run()
    {
      hideControls();
    }
  };

  private void cancelHideTimer()
  {
    handler.removeCallbacks(hideRunner);
  }

  /**
   * Cancelling first keeps at most one hide pending.
   */
  private void restartHideTimer()
  {
    cancelHideTimer();
    handler.postDelayed(hideRunner, AUTO_HIDE_DELAY);
  }

  private void startInitialHideTimer()
  {
    cancelHideTimer();
    handler.postDelayed(hideRunner, INITIAL_HIDE_DELAY);
  }

  /**
   * Without saved state the controls are shown; with saved state the stored flag is used,
   * defaulting to shown. The initial timer then replaces the 10 s timer started by showControls,
   * so shown controls hide after 2.5 s, not 10 s.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    if (savedInstanceState == null)
      showControls();
    else if (savedInstanceState.getBoolean(SHOW_CONTROLS_KEY, true))
      showControls();
    else
      hideControls();
    startInitialHideTimer();
  }

  /**
   * Null whenever the fragment is not attached to its activity.
   */
  public DataModelFragment getDataModel()
  {
    if (mListener != null)
    {
      return mListener.getDataModelFragment();
    }
    return null;
  }

  /**
   * The timer and activity call need an attached host, but the flag is cleared regardless, so
   * saved state stays in step.
   */
  private void hideControls()
  {
    if (mListener != null)
    {
      cancelHideTimer();
      mListener.hideControls();
    }
    controlsVisible = false;
  }

  /**
   * Showing restarts the 10 s auto-hide; the flag is set even when detached.
   */
  public void showControls()
  {
    if (mListener != null)
    {
      mListener.showControls();
      restartHideTimer();
    }
    controlsVisible = true;
  }

  @Override
  abstract public void onControlVisibilityChanged(boolean controlsVisible);

  protected void toggleControlVisibility()
  {
    mListener.toggle();
  }

  /**
   * Example: after a resume at uptime 1000, a call at 1200 returns false and a call at 1300
   * returns true. While paused, resumeTime is 0 and the result is false.
   */
  public boolean canAnimate()
  {
    if (resumeTime == 0)
      return false;
    long curTime = SystemClock.uptimeMillis();

    return resumeTime + NO_ANIMATION_WINDOW_MS <= curTime;
  }

  protected IForegroundPlayerServices foregroundPlayerServices;

  /**
   * Passing null as the listener unregisters it, as releaseForegroundPlayerServices does.
   */
  protected abstract void setDatasourceListener(
      IForegroundPlayerServices foregroundPlayerServices,
      IDatasourceListener listener)
      throws RemoteException;

  protected abstract void onSeekCommand(int position);

  protected abstract void onPlayCommand();

  protected abstract void onPauseCommand();

  protected abstract void onResumeCommand(TrackMetadata trackMetadata,
                                          MediaResource mediaSource,
                                          int position,
                                          int state,
                                          boolean fromUpnp);

  protected abstract void onSetDatasourceCommand(TrackMetadata trackMetadata,
                                                 MediaResource mediaSource,
                                                 int position,
                                                 int state,
                                                 boolean fromUpnp);

  /**
   * Losing the service binder ends the player activity.
   */
  protected void onServiceBinderDied()
  {
    if (getActivity() != null)
      getActivity().finish();
  }

  protected void onSubtitleAdded(
      String deviceId,
      String nodeId,
      long cachedSubtitleId)
  {
    // derived classes should implement this.
  }

  protected void onSubtitleDeleted(long cachedSubtitleId)
  {
    // derived classes should implement this.
  }

  protected void onSetSubtitleTrack(final SubtitleTrack track)
  {
    // override in derived classes
  }

  /**
   * True while datasourceListener is registered, so release unregisters it at most once.
   */
  private boolean hasDatasourceListener;

  protected boolean hasDatasourceListener()
  {
    return this.hasDatasourceListener;
  }

  private boolean playerStateReady;

  /**
   * The order matters. resumeTime is recorded first for canAnimate; the activity's current
   * visibility is pushed immediately after registering; the player observer is added before the
   * listener. A RemoteException while registering finishes the activity. The wake-lock flag is
   * reapplied because the window may have changed while paused.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    resumeTime = SystemClock.uptimeMillis();
    mListener.setControlVisibilityChangedListener(this);
    onControlVisibilityChanged(mListener.isChildControlsVisible());

    DataModelFragment dataModelFragment = getDataModel();
    dataModelFragment.addPlayerObserver(mPlayerObserver);

    // just indicate that we're attached.
    dataModelFragment.setPlayerAttached(true);

    if (foregroundPlayerServices != null && !hasDatasourceListener)
    {
      try
      {
        setDatasourceListener(foregroundPlayerServices, datasourceListener);
        hasDatasourceListener = true;
      }
      catch (RemoteException e)
      {
        getActivity().finish();
      }
    }

    maybeSetWakeLock();
  }

  /**
   * Setting resumeTime to 0 disables animation while paused. The service and observer are dropped
   * so that no callbacks reach a paused fragment, and the hide timer is cancelled so it cannot
   * fire in the background.
   */
  @Override
  public void onPause()
  {
    resumeTime = 0;
    releaseForegroundPlayerServices();
    DataModelFragment dataModelFragment = getDataModel();
    dataModelFragment.removePlayerObserver(mPlayerObserver);
    mListener.setControlVisibilityChangedListener(null);
    cancelHideTimer();
    super.onPause();
  }

  /**
   * The flag is cleared before the remote call, so it stays false even if that call throws.
   * RemoteException is ignored, and the field is nulled in every case so the services can be
   * acquired again.
   */
  private void releaseForegroundPlayerServices()
  {
    if (foregroundPlayerServices != null)
    {
      try
      {
        if (hasDatasourceListener)
        {
          hasDatasourceListener = false;
          setDatasourceListener(foregroundPlayerServices, null);
        }
        foregroundPlayerServices.release();
      }
      catch (RemoteException e)
      {
      }
      foregroundPlayerServices = null;
    }
  }

  /**
   * Does nothing if services are already held. The flag is set before registering and reset if
   * registering throws, so release then skips the unregister step.
   */
  private void initOnServicePlayerState()
  {
    if (foregroundPlayerServices == null)
    {
      foregroundPlayerServices =
          getDataModel().getForegroundPlayerServices();
      try
      {
        hasDatasourceListener = true;
        setDatasourceListener(foregroundPlayerServices, datasourceListener);
      }
      catch (RemoteException ex)
      {
        hasDatasourceListener = false;
      }
    }
  }

  /**
   * Ready acquires the services and registers the listener; not ready releases them.
   */
  public void onPlayerStateChanged(boolean ready)
  {
    playerStateReady = ready;

    if (playerStateReady)
      initOnServicePlayerState();
    else
      releaseForegroundPlayerServices();
  }

  /**
   * A stop from the service ends the player activity.
   */
  protected void onBackgroundStop()
  {
    if (getActivity() != null)
      getActivity().finish();
  }

  /**
   * Forwards DataModelFragment callbacks to the fragment's overridable methods.
   */
  private DataModelFragment.PlayerObserver mPlayerObserver =
      new DataModelFragment.PlayerObserver()
      {
        @Override
        public void updatePlayerState(PlayerState playerState)
        {
          onUpdatePlayerState(playerState);
        }

        @Override
        public void onServiceBinderDied()
        {
          PlayerFragment.this.onServiceBinderDied();
        }

        @Override
        public void onPlayerStateChanged(boolean ready)
        {
          PlayerFragment.this.onPlayerStateChanged(ready);
        }
      };

  /**
   * Binder stub whose methods run on binder threads; each one reposts its arguments through
   * handler to the matching hook.
   */
  private IDatasourceListener datasourceListener = new IDatasourceListener.Stub()
  {
    // Output-device changes are ignored.
    @Override
    public void onOuputDeviceChanged(String name) throws RemoteException
    {

    }

    @Override
    public void onSetDatasource(final TrackMetadata trackMetadata,
                                final MediaResource mediaSource,
                                final int position,
                                final int flags,
                                final boolean fromUpnp)
    throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The flags argument arrives at the hook as its state parameter.
          onSetDatasourceCommand(trackMetadata, mediaSource,
              position, flags, fromUpnp);
        }
      });
    }

    @Override
    public void start() throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          onPlayCommand();
        }
      });
    }

    @Override
    public void pause() throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          onPauseCommand();
        }
      });
    }

    @Override
    public void seekTo(final int pos) throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          onSeekCommand(pos);
        }
      });
    }

    @Override
    public void stop() throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // A remote stop is handled as a background stop, which finishes the activity.
          onBackgroundStop();
        }
      });
    }

    @Override
    public void resume(final TrackMetadata trackMetadata,
                       final MediaResource mediaSource,
                       final int position,
                       final int state,
                       final boolean fromUpnp) throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          onResumeCommand(trackMetadata, mediaSource, position, state, fromUpnp);
        }
      });
    }

    @Override
    public void onSubtitleAdded(final String deviceId,
                                final String nodeId,
                                final long cachedSubtitleId)
        throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          PlayerFragment.this.onSubtitleAdded(deviceId, nodeId, cachedSubtitleId);
        }
      });
    }

    @Override
    public void onSubtitleDeleted(final long cachedSubtitleId) throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          PlayerFragment.this.onSubtitleDeleted(cachedSubtitleId);
        }
      });
    }

    @Override
    public void setSubtitleTrack(final SubtitleTrack track)
    throws RemoteException
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          PlayerFragment.this.onSetSubtitleTrack(track);
        }
      });
    }
  };

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onViewCreated under the same key.
    outState.putBoolean(SHOW_CONTROLS_KEY, controlsVisible);

  }

  /**
   * Any host that is not a PlayerActivity causes a RuntimeException, so mListener is never null
   * between attach and detach.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    if (context instanceof PlayerActivity)
    {
      mListener = (PlayerActivity) context;
    } else
    {
      throw new RuntimeException(context.toString()
          + " must implement FragmentInteractionListener");
    }
    mPrefs = new NetPlayerPreferences(context);
  }

  @Override
  public void onDetach()
  {
    // Clearing both references makes getDataModel return null after detaching.
    super.onDetach();
    mPrefs = null;
    mListener = null;
  }

  /**
   * Only a real change touches the window; onResume reapplies the value anyway.
   */
  public void setWakeLock(boolean wakeLock)
  {
    if (this.wakeLock != wakeLock)
    {
      this.wakeLock = wakeLock;
      maybeSetWakeLock();
    }
  }

  /**
   * Does nothing without an activity or window; the flag stays stored and is applied on the next
   * onResume.
   */
  private void maybeSetWakeLock()
  {
    if (getActivity() != null)
    {
      Window window = getActivity().getWindow();
      if (window != null)
      {
        if (wakeLock)
        {
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    }
  }

  public boolean getWakeLock()
  {
    return wakeLock;
  }
}
