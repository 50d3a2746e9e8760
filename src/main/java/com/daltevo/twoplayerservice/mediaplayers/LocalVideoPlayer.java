/*
 * Tracks the state of video playback that runs behind an IDatasourceListener. It forwards play,
 * pause, seek, stop and subtitle calls across that interface and reports state, metadata and
 * volume to a StateChangedListener. A requested source waits in pendingDatasource until a listener
 * is set, and setDatasourceListener then delivers it. The remote side feeds position, duration and
 * state back through updateForegroundPlayerPosition and setForegroundState. When the window
 * detaches while playing or paused, the source and position are saved in detachedDatasource and
 * resumed on reattach. Volume goes straight to the music stream, and mute is shared through
 * LocalAudioPlayer.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.LocalPlayerService;

import java.io.IOException;

/** implements an IMediaPlayer and delegates to an IDatasourceListener via IPC */
public class LocalVideoPlayer implements IMediaPlayer
{
    @Override
    public boolean canSeek()
    {
        // Seeking is allowed in the two live states and in their detached counterparts, so a seek
        // while detached is stored for resume rather than refused.
        return state==PLAYING_STATE || state==PAUSED_STATE ||
                state==LOST_FOCUS_STATE || state==LOST_FOCUS_PLAYING_STATE;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy()
    {
        if(this.datasourceListener!=null)
        {
            try {
                // currentDatasource is cleared first so a later detach has nothing to snapshot for
                // resume.
                currentDatasource = null;
                this.datasourceListener.stop();
            } catch (RemoteException e) {}
        }
        // Drops any queued format retry so it cannot report ERROR_STATE after disposal.
        handler.removeCallbacks(delayedTryNextFormat);
        // stop() clears the pending and detached sources and reports STOPPED_STATE, which
        // DISPOSED_STATE then replaces.
        stop();
        setState(DISPOSED_STATE);
    }

    @Override
    public void reset()
    {
        pendingDatasource = null;
    }

    @Override
    public void start()
    {
        // State is set before the UI request, so listeners see PLAYING_STATE, or
        // LOST_FOCUS_PLAYING_STATE while detached, first; the remote start is sent only while a
        // window is attached.
        setState(PLAYING_STATE);
        requestUserInterface();
        if(playerWindowAttached && datasourceListener!=null)
        {
            try {
                datasourceListener.start();
            } catch (RemoteException e) {}
        }
    }

    private void requestUserInterface()
    {
        if(stateChangedListener!=null)
            stateChangedListener.requestUserInterface(MediaItem.VIDEO_ITEM_TYPE, null, true);
    }

    private void tryNextAudioFormat()
    {
        // Posting runs the attempt later on the handler's thread instead of inside the caller.
        handler.post(delayedTryNextFormat);
    }
    private Runnable delayedTryNextFormat = new Runnable() {
        @Override
        public void run() {
            // If the listener has no further format to try, the player ends in ERROR_STATE; with
            // no listener nothing happens.
            if(stateChangedListener!=null && !stateChangedListener.tryNextAudioFormat())
                setState(ERROR_STATE);
        }
    };
    /**
     * The request is recorded as both pending and current. With a listener it is forwarded at
     * once; without one, a PLAYING_STATE request asks for the video UI and any other start state
     * reports LOST_FOCUS_STATE. Exceptions, including RemoteException, are logged rather than
     * thrown. The context argument is not read.
     */
    @Override
    public void setDataSource(Context context,
                              TrackMetadata metadata,
                              MediaResource mediaResource,
                              int position,
                              int startState,
                              boolean isUpnpOperation)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
    {
        detachedDatasource = null;
        this.isUpnpOperation = isUpnpOperation;

        setState(PREPARING_STATE);
        setMetadata(metadata);

        pendingDatasource = new PendingDatasource();
        pendingDatasource.metadata = metadata;
        pendingDatasource.resource = mediaResource;
        pendingDatasource.resumePosition = position;
        pendingDatasource.resumeState = startState;

        currentDatasource = pendingDatasource;
        detachedDatasource = null;

        try
        {
            if(datasourceListener!=null)
            {
                detachedDatasource = null;
                datasourceListener.onSetDatasource(metadata, mediaResource, position, startState, isUpnpOperation);
                // Cleared only after a successful call, so a failure leaves it set for
                // setDatasourceListener to detect.
                pendingDatasource = null;
            }
            else
            {
                if(startState==PLAYING_STATE)
                    requestUserInterface();
                else
                    setState(LOST_FOCUS_STATE);
            }
        }
        catch(Exception ex)
        {
            Log.error("Unexpected error in setDatasource.", ex);
        }
    }

    TrackMetadata metadata;
    /**
     * Position and duration in milliseconds, fed by updateForegroundPlayerPosition and by seeks;
     * the getters return these cached values without asking the remote side.
     */
    int currentPosition;
    int currentDuration;

    @Override
    public void seekTo(int msec)
    {
        // With a listener the position is cached before the call returns. Without one, the target
        // is written into any pending or detached source so playback later starts there, and seek
        // completion is reported at once.
        if(canSeek())
        {
            if(datasourceListener!=null)
            {
                try
                {
                    currentPosition = msec;
                    datasourceListener.seekTo(msec);
                } catch (RemoteException e) {}
            }
            else
            {
                if(pendingDatasource!=null)
                    pendingDatasource.resumePosition = msec;
                if(detachedDatasource!=null)
                    detachedDatasource.resumePosition = msec;
                currentPosition = msec;
                if(stateChangedListener!=null)
                    stateChangedListener.onSeekComplete();
            }
        }
    }

    @Override
    public void setSubtitleTrack(SubtitleTrack t)
    {
        // Subtitle changes are dropped when no listener is set, and remote failures are ignored.
        if(datasourceListener!=null)
        {
            try {
                datasourceListener.setSubtitleTrack(t);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void onSubtitleAdded(String title, String pathOrUrl, long trackid)
    {
        if(datasourceListener!=null)
        {
            try {
                datasourceListener.onSubtitleAdded(title, pathOrUrl, trackid);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void setServerAuthority(String serverAuthority)
    {
    }

    @Override
    public void onSubtitleDeleted(long trackId)
    {
        if(datasourceListener!=null)
        {
            try {
                datasourceListener.onSubtitleDeleted(trackId);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void onCancelSubtitleConversion()
    {
    }

    IMediaPlayer.StateChangedListener stateChangedListener;
    @Override
    public void setOnStateChangedListener(StateChangedListener listener)
    {
        // A new listener immediately receives the raw internal state.
        stateChangedListener = listener;
        if(stateChangedListener!=null)
            stateChangedListener.onStateChanged(state);
    }

    /**
     * state holds the raw value; visibleState holds the last value after the detached mapping.
     */
    int state = INITIALIZING_STATE;
    int visibleState = INITIALIZING_STATE;
    private void setState(int state)
    {
        // The raw value is stored before mapping, so canSeek and setPlayerWindowAttached test the
        // real state.
        this.state = state;
        // without an attached player window, report the detached variants of playing/paused
        if(!playerWindowAttached)
        {
            if(state==PLAYING_STATE)
                state = LOST_FOCUS_PLAYING_STATE;
            else if(state==PAUSED_STATE)
                state = LOST_FOCUS_STATE;
        }
        if(state!=visibleState)
            visibleState = state;

        if(stateChangedListener!=null)
            stateChangedListener.onStateChanged(state);
    }
    private void setMetadata(TrackMetadata metadata)
    {
        this.metadata = metadata;
        if(stateChangedListener!=null)
            stateChangedListener.onMetadataChanged(metadata);
    }

    @Override
    public void pause()
    {
        // Only the remote side is told; pause itself changes no local state.
        if(datasourceListener!=null)
        {
            try {
                datasourceListener.pause();
            } catch (RemoteException e) {}
        }
    }

    @Override
    public void stopNoStatusChange()
    {
        // Forgets all three sources without contacting the remote side or reporting a state.
        currentDatasource = null;
        pendingDatasource = null;
        detachedDatasource = null;
    }

    @Override
    public void stop()
    {
        if(datasourceListener!=null)
        {
            try {
                currentDatasource = null;
                datasourceListener.stop();
            } catch (RemoteException e) {}
        }
        pendingDatasource = null;
        detachedDatasource = null;
        setState(STOPPED_STATE);
    }

    @Override
    public int getCurrentPosition()
    {
        return currentPosition;
    }

    @Override
    public int getDuration()
    {
        return currentDuration;
    }

    @Override
    public boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource mediaResource, boolean stopCurrentTrack)
    {
        // Always returns false, so no next source is queued here.
        return false;
    }

    @Override
    public void stopIfHasFocus()
    {
        // Stops unconditionally, whether or not the window is attached.
        stop();
    }

    @Override
    public boolean hasFocus()
    {
        // Focus is equated with the player window being attached.
        return playerWindowAttached;
    }
    /**
     * Runs only with a listener, a saved source and an attached window. The snapshot is cleared
     * before the call so it resumes at most once, and it resumes in attachedState.
     */
    private void resumeDetachedDatasource()
    {
        if(datasourceListener!=null && detachedDatasource!=null && playerWindowAttached)
        {
            PendingDatasource ds = detachedDatasource;
            detachedDatasource = null;
            try {
                datasourceListener.resume(ds.metadata, ds.resource, ds.resumePosition, attachedState, isUpnpOperation);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Starts attached, so no attach call is needed first; attachedState stays -1 until a detach
     * saves a state.
     */
    private boolean playerWindowAttached = true;
    private int attachedState = -1;
    /**
     * Only real transitions act. Detaching while PLAYING_STATE or PAUSED_STATE with a current
     * source snapshots it at the cached position. For example, detaching paused at 42000 ms saves
     * position 42000 and attachedState PAUSED_STATE, and reports LOST_FOCUS_STATE. Detaching in
     * any other state discards the snapshot; reattaching resumes it.
     */
    public void setPlayerWindowAttached(boolean visible)
    {
        if(playerWindowAttached!=visible){
            playerWindowAttached=visible;
            if(playerWindowAttached)
            {
                resumeDetachedDatasource();
            }
            else
            {
                if(currentDatasource!=null && (state==PLAYING_STATE || state==PAUSED_STATE))
                {
                    detachedDatasource = new PendingDatasource(currentDatasource);
                    detachedDatasource.resumePosition = currentPosition;
                    this.attachedState = state;
                    if(state==PLAYING_STATE)
                        setState(LOST_FOCUS_PLAYING_STATE);
                    else
                        setState(LOST_FOCUS_STATE);
                }
                else
                    detachedDatasource = null;
            }
        }
    }

    private IDatasourceListener datasourceListener;
    @Override
    public void setDatasourceListener(IDatasourceListener listener)
    {
        // A non-null listener attaches the window, delivers any pending source in PLAYING_STATE,
        // then resumes any snapshot. A null listener detaches, which may snapshot the playing
        // source.
        datasourceListener = listener;
        if(datasourceListener!=null)
        {
            // The field is already set, so the resume this triggers can reach the new listener.
            setPlayerWindowAttached(true);
            if(pendingDatasource!=null)
            {
                PendingDatasource pds = pendingDatasource;
                // Cleared before redelivery; setDataSource sets it again and clears it only when
                // forwarding succeeds, so non-null afterwards means delivery failed.
                pendingDatasource = null;
                currentDatasource = pds;
                try {
                    this.setDataSource(null, pds.metadata, pds.resource, pds.resumePosition, PLAYING_STATE, isUpnpOperation);
                    if(pendingDatasource!=null)
                        throw new IllegalStateException("setDatasource was not delivered");
                } catch (Exception e) {
                    // On failure the source is restored and the listener dropped, so a later
                    // setDatasourceListener call retries delivery.
                    pendingDatasource = pds;
                    datasourceListener = null;
                }
            }
            resumeDetachedDatasource();
        }
        else
        {
            setPlayerWindowAttached(false);
        }
    }

    @Override
    public void setForegroundCanSeek(boolean state)
    {
    }

    @Override
    public void joystickChange(float x, float y)
    {
    }

    @Override
    public void updateForegroundPlayerPosition(long positionMS, long lengthMS)
    {
        // Narrowed from long to int; values past Integer.MAX_VALUE milliseconds, about 24.8 days,
        // wrap.
        currentPosition = (int) positionMS;
        currentDuration = (int) lengthMS;
    }

    @Override
    public void setForegroundState(int state)
    {
        // Remote-reported state passes through setState, so it is mapped too while the window is
        // detached.
        setState(state);
    }

    private AudioManager audioManager;
    private int maxVolume;
    private int currentVolume;
    private int currentMute;

    public LocalVideoPlayer(LocalPlayerService service)
    {
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // setVolume does not clamp; volumeUp and volumeDown keep requests between 0 and this
        // maximum.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    @Override
    public void setVolume(int volume)
    {
        if(audioManager!=null)
        {
            // FLAG_SHOW_UI shows the system volume panel; listeners then receive the stream's
            // fresh values.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
            fireVolumeChange();
        }
    }

    @Override
    public int getVolume()
    {
        // Returns the value cached by the last volumeUp or volumeDown, so it can lag changes made
        // through setVolume or elsewhere.
        return currentVolume;
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    @Override
    public void gotoIdleState()
    {
        setState(IDLE_STATE);
    }

    @Override
    public void volumeUp(Context context)
    {
            // Steps are bounded by maxVolume and 0, starting from the current music stream volume.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // For example, with a maximum of 15, a volume of 15 stays put and 14 goes to 15.
            if(currentVolume!=maxVolume)
                setVolume(currentVolume+1);
    }

    @Override
    public void volumeDown(Context context)
    {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(currentVolume>0)
                setVolume(currentVolume-1);
    }

    @Override
    public void toggleMute(Context context)
    {
        // Mute state is shared through LocalAudioPlayer's static accessors; both toggling and
        // setting are ignored without a listener.
        if(datasourceListener!=null)
            setMute(context, !LocalAudioPlayer.getMuted());
    }

    @Override
    public void setMute(Context context, boolean mute)
    {
        if(datasourceListener!=null)
        {
            LocalAudioPlayer.setMuted(audioManager, mute);
            fireVolumeChange();
        }
    }
    private void fireVolumeChange()
    {
        // Sends the music stream's live volume and maximum, tagged VIDEO_STREAM_VOLUME, instead of
        // the cached fields.
        if(stateChangedListener!=null)
            stateChangedListener.onVolumeChanged(LocalPlayerService.VIDEO_STREAM_VOLUME, LocalAudioPlayer.getMuted(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
    /**
     * Bound to the looper of the constructing thread, where delayedTryNextFormat runs.
     */
    Handler handler = new Handler();
    boolean isUpnpOperation;
    /**
     * pendingDatasource waits for a listener, currentDatasource is the last requested source, and
     * detachedDatasource is the snapshot taken on detach.
     */
    PendingDatasource pendingDatasource;
    private PendingDatasource currentDatasource;
    private PendingDatasource detachedDatasource;

    /**
     * The copy constructor copies metadata, resource and position but not resumeState.
     */
    private class PendingDatasource {
        TrackMetadata metadata;
        public PendingDatasource()
        {
        }
        public PendingDatasource(PendingDatasource copy)
        {
            metadata = copy.metadata;
            resource = copy.resource;
            resumePosition = copy.resumePosition;
        }
        MediaResource resource;
        public int resumeState;
        int resumePosition;
    }
}
