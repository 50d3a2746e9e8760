/*
 * Plays audio inside an Android Service behind the IMediaPlayer interface, using a PcmPlayer for
 * "audio/L16" resources and the platform MediaPlayer for everything else. setDataSource picks the
 * backend and prepares it asynchronously; the prepare callback then applies a stored resume
 * position and resume state, and all state, position, metadata, volume and error changes go out
 * through the single StateChangedListener. Playback is gated on audio focus: the becoming-noisy
 * receiver is registered only while focus is held, and a transient loss pauses playback and starts
 * a five-minute timer that gives focus up. setNextDatasource prepares a second MediaPlayer and
 * links it with setNextMediaPlayer so the next track starts when the current one ends, trying the
 * track's other resources if one fails. The mute flag is static and shared by every instance.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.daltevo.common.Log;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.smb.AuthenticationRequiredException;
import com.daltevo.smb.SmbException;
import com.daltevo.smb.SmbProvider;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.PcmPlayer;

import java.io.IOException;
import java.util.List;

public class LocalAudioPlayer implements IMediaPlayer
{
    /**
     * Creates an initial MediaPlayer and snapshots the music stream's volume and maximum; after
     * this, the cached volume changes only through setVolume.
     */
    public LocalAudioPlayer(Service context)
    {
        this.context = context;
        setMediaPlayer(new MediaPlayer());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Passing null just releases the current player. Listeners are cleared before release so a
     * released player's late callbacks cannot reach this object.
     */
    private void setMediaPlayer(MediaPlayer newPlayer)
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.setOnErrorListener(null);
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnInfoListener(null);
            this.mediaPlayer.setOnSeekCompleteListener(null);
            this.mediaPlayer.setOnPreparedListener(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        this.mediaPlayer = newPlayer;
        if (this.mediaPlayer != null)
        {
            // PARTIAL_WAKE_LOCK keeps the CPU running while audio plays with the screen off; the
            // platform requires the WAKE_LOCK permission for this call.
            this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            this.mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
            setMediaPlayerListeners(this.mediaPlayer);
        }
    }

    private void setMediaPlayerListeners(MediaPlayer aMediaPlayer)
    {
        aMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Returning false from onError makes the platform also call the completion
                // listener, so after ERROR_STATE the state moves on to PLAYBACK_COMPLETE_STATE.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                {
                    setState(ERROR_STATE);
                    firePlayerError(LocalAudioPlayer.this.context.getResources().getString(R.string.server_died_media_error));
                    return false;
                }
                else
                {
                    // Any other error first asks the listener to switch format; returning true
                    // marks the error as handled, so no completion callback follows.
                    if (tryNextAudioFormat())
                    {
                        return true;
                    }
                    setState(ERROR_STATE);
                }
                return false;
            }
        });
        aMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                setState(PLAYBACK_COMPLETE_STATE);
            }
        });

        aMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
            {
                // Metadata updates are consumed; every other info code is left unhandled by
                // returning false.
                if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE)
                {
                    return true;
                }
                return false;
            }
        });

        aMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                LocalAudioPlayer.this.onSeekComplete();
            }
        });

        aMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer player)
            {
                // Order matters: the resume seek is issued before start(), so playback begins at
                // the restored position rather than at zero.
                setState(PREPARED_STATE);
                if (resumePosition != 0)
                {
                    aMediaPlayer.seekTo(resumePosition);
                    resumePosition = 0;
                }
                // Reports the position to the listener, falling back to (0, 0) when no duration is
                // known.
                int duration = getDuration();
                if (duration > 0)
                {
                    int position = aMediaPlayer.getCurrentPosition();
                    onSetPosition(position, duration);
                }
                else
                {
                    onSetPosition(0, 0);
                }

                // When playback was requested but focus is refused, the player stays prepared but
                // not started. Example: resumeState PLAYING with focus denied ends in
                // LOST_FOCUS_STATE, which a later focus gain or start() can resume.
                if (resumeState == PLAYING_STATE && !takeAudioFocus())
                {
                    resumeState = LOST_FOCUS_STATE;
                }

                if (resumeState == PLAYING_STATE)
                {
                    aMediaPlayer.start();
                    setState(PLAYING_STATE);
                }
                else
                {
                    // Any other resume state, such as PAUSED_STATE, is only reported; the player
                    // is left prepared and not started.
                    setState(resumeState);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
    }

    /**
     * Focus is released first, which also stops the loss timer and unregisters the noisy receiver;
     * then the chained player and both backends are released before DISPOSED_STATE is reported.
     */
    @Override
    public void onDestroy()
    {
        releaseAudioFocus();
        cancelNextTrack();
        setMediaPlayer(null);
        setPcmPlayer(null);
        setState(DISPOSED_STATE);
    }

    /**
     * The MediaPlayer returns to its idle state but keeps the same object, while the PCM player is
     * closed and dropped; the reported state is not changed.
     */
    @Override
    public void reset()
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.reset();
        }
        setPcmPlayer(null);
    }

    /**
     * Only paused and lost-focus states can be resumed, so start() does nothing in PREPARED_STATE,
     * STOPPED_STATE or while preparing.
     */
    public boolean canPlay()
    {
        boolean value = (this.state == PAUSED_STATE ||
                this.state == LOST_FOCUS_STATE);
        return value;
    }

    /**
     * If focus is refused, start() returns quietly and leaves the state unchanged.
     */
    @Override
    public void start()
    {
        if (!canPlay())
        {
            return;
        }
        if (!takeAudioFocus())
        {
            return;
        }
        // The PCM backend takes precedence whenever one exists; the user-interface request only
        // reaches the listener for UPnP operations.
        if(this.pcmPlayer != null)
        {
            requestUserInterface(null);
            this.pcmPlayer.play();
            setState(PLAYING_STATE);
        }
        else if (this.mediaPlayer != null)
        {
            Log.debug("Start");
            this.mediaPlayer.start();
            setState(PLAYING_STATE);
        }
    }

    /**
     * The MediaPlayer is released first, so only one backend exists at a time. resumePosition is
     * zeroed because resumeTime goes straight to beginPlay, and a seekTo made while preparing
     * refills it for onPrepared below.
     */
    private void pcmPlay(final TrackMetadata metaData, MediaResource r, int resumeTime, int aResumeState)
    {
        this.resumeState = aResumeState;
        this.resumePosition = 0;
        setMediaPlayer(null);
        setPcmPlayer(new PcmPlayer(this.context));
        setState(PREPARING_STATE);

        this.pcmPlayer.beginPlay(r, aResumeState,resumeTime, new PcmPlayer.EndPlay()
        {
            @Override
            public void onPrepared(int preparedState)
            {
                // Works out the target state from resumeState, downgrading PLAYING to
                // LOST_FOCUS_STATE when focus is refused, as the MediaPlayer path does.
                int nextState = resumeState;
                if(nextState == PLAYING_STATE && !takeAudioFocus())
                {
                    nextState = LOST_FOCUS_STATE;
                }

                if(nextState == PLAYING_STATE)
                {
                    requestUserInterface(null);
                }
                // PcmPlayer is told to play or pause only when its prepared state differs from the
                // target. Example: resumeState PAUSED and preparedState PLAYING leads to pause().
                if(nextState != preparedState)
                {
                    if( nextState == PLAYING_STATE)
                    {
                        pcmPlayer.play();
                    }
                    else if(nextState == PAUSED_STATE)
                    {
                        pcmPlayer.pause();
                    }
                    else if(nextState == LOST_FOCUS_STATE)
                    {
                        pcmPlayer.pauseForFocusLoss();
                    }
                }
                // A seek requested through seekTo while preparing is applied once, after the play
                // or pause call.
                if (resumePosition != 0)
                {
                    pcmPlayer.seek(resumePosition);
                    resumePosition = 0;
                }
                setState(nextState);
            }

            @Override
            public void onError(Exception e)
            {
                // The error becomes terminal only when the listener cannot supply another format.
                if(!tryNextAudioFormat())
                {
                    setState(ERROR_STATE);
                }
            }
        });
    }


    @Override
    public void setDataSource( Context context, TrackMetadata track, MediaResource resource, int resumeTime, int aResumeState, boolean isUpnpOperation) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
    {
        // Remembered so that requestUserInterface forwards requests only for UPnP-driven playback.
        this.isUpnpOperation = isUpnpOperation;

        String  mimeType = resource.getMimeType();
        // Any MIME type starting with "audio/L16" (raw 16-bit PCM) goes to the PcmPlayer; null or
        // other types use MediaPlayer.
        if(mimeType != null && mimeType.startsWith("audio/L16"))
        {
            setState(PREPARING_STATE);
            setMetadata(track);
            pcmPlay(track, resource, resumeTime, aResumeState);
            return;
        }

        // Drops any PCM backend and replaces the MediaPlayer with a fresh one; setMediaPlayer
        // releases the old one with its listeners detached.
        setPcmPlayer(null);
        Uri uri = Uri.parse(resource.getUrl());
        setMediaPlayer(new MediaPlayer());
        setState(PREPARING_STATE);
        setMetadata(track);

        setPlayerDataSource(this.mediaPlayer, uri);

        // Resume values are stored before prepareAsync so that the prepared callback sees them;
        // exceptions from setPlayerDataSource propagate to the caller before this point.
        this.resumePosition = resumeTime;
        this.resumeState = aResumeState;
        this.mediaPlayer.prepareAsync();
    }

    /* 
     * set the data source for a sound, which may be SMB
     */
    private void setPlayerDataSource(MediaPlayer player, Uri uri) throws IOException
    {
        // SMB URIs are served through a MediaDataSource, which exists only from API 23 (M); older
        // versions get an unchecked RuntimeException instead of an IOException.
        if(uri.getScheme().equals("smb"))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                throw new RuntimeException("SMB not supported on Version < M.");
            }
            MediaDataSource mds = createSmbMediaDataSource(uri);
            player.setDataSource(mds);
        }
        else
        {
            player.setDataSource(this.context, uri);
        }
    }

    /**
     * Delegates to the current SmbProvider instance; authentication and SMB errors propagate to
     * the caller.
     */
    private MediaDataSource createSmbMediaDataSource(Uri uri) throws AuthenticationRequiredException, SmbException
    {
        SmbProvider smb = SmbProvider.getCurrentInstance(this.context);
        return smb.createMediaDataSource(uri);
    }

    @Override
    public void seekTo(int msec)
    {
        // While preparing, the position is stored and applied by the prepared callback. Example:
        // seekTo(30000) during preparation makes onPrepared seek to 30000 before starting. A
        // request for 0 is indistinguishable from no request.
        if (this.state == PREPARING_STATE)
        {
            this.resumePosition = msec;
            return;
        }

        // Otherwise the seek goes to whichever backend exists; with neither one it is ignored.
        if(this.pcmPlayer != null)
        {
            this.pcmPlayer.seek(msec);
        }
        else if (this.mediaPlayer != null)
        {
            this.mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void pause()
    {
        // When nothing is playing, resumeState is set to PAUSED so a preparation in progress ends
        // paused instead of starting. Focus is released in both cases.
        if(this.state == PLAYING_STATE)
        {

            // The PCM branch does not set the state here; it changes only when the PcmPlayer
            // reports a status to pcmStatusListener.
            if(this.pcmPlayer != null)
            {
                this.pcmPlayer.pause();
            }
            else
            {
                this.mediaPlayer.pause();
                setState(PAUSED_STATE);
            }
        }
        else
        {
            this.resumeState = PAUSED_STATE;
        }
        releaseAudioFocus();

    }


    @Override
    public int getCurrentPosition()
    {
        if(this.pcmPlayer != null)
        {
            return(int) this.pcmPlayer.getPositionInMilliseconds();
        }

        if (this.mediaPlayer != null)
        {
            // MediaPlayer is queried only in states where a position exists; idle, preparing,
            // stopped and error states report 0.
            if (this.state == PLAYING_STATE
                    || this.state == PAUSED_STATE
                    || this.state == PLAYBACK_COMPLETE_STATE
                    || this.state == LOST_FOCUS_STATE
                    || this.state == LOST_FOCUS_PLAYING_STATE)
            {
                return this.mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    @Override
    public int getDuration()
    {
        if(this.pcmPlayer != null)
        {
            // PCM duration comes from the PcmPlayer whatever the state.
            return (int) this.pcmPlayer.getDurationInMilliseconds();
        }
        
        if (this.mediaPlayer != null)
        {
            if (this.state == PLAYING_STATE
                    | this.state == PAUSED_STATE
                    | this.state == LOST_FOCUS_PLAYING_STATE
                    | this.state == LOST_FOCUS_STATE)
            {
                // MediaPlayer returns a negative value when the duration is unknown, for example
                // for live streams. Negative values and values at or above MAX_DURATION are both
                // reported as 0, which canSeek treats as unseekable.
                int duration = this.mediaPlayer.getDuration();
                if (duration >= 0 && duration < MAX_DURATION)
                {
                    return duration;
                }
            }
        }
        return 0;
    }

    /**
     * A newly set listener immediately receives the current state and volume, so it starts out in
     * sync.
     */
    @Override
    public void setOnStateChangedListener(StateChangedListener onStateChangedListener)
    {
        this.stateChangedListener = onStateChangedListener;
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onStateChanged(this.state);
            fireVolumeChange();
        }
    }

    private void firePlayerError(String message)
    {
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onError(message);
        }
    }

    /**
     * Stores the metadata and pushes it to the listener; without a listener it is only stored.
     */
    private void setMetadata(TrackMetadata metadata)
    {
        this.metadata = metadata;
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onMetadataChanged(metadata);
        }
    }

    /**
     * The listener is notified on every call, even when the state is unchanged, so repeated calls
     * produce repeated notifications.
     */
    private void setState(int newState)
    {
        if (this.state != newState)
        {
            if (this.state == PLAYING_STATE && this.hasAudioFocus)
            {
            }

            this.state = newState;
        }
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onStateChanged(this.state);
        }
    }

    /**
     * Without a listener there is no other format to try, so callers treat the error as final.
     */
    private boolean tryNextAudioFormat()
    {
        Log.debug("tryNextAudioFormat");

        if (this.stateChangedListener != null)
        {
            return this.stateChangedListener.tryNextAudioFormat();
        }
        return false;
    }

    private void onSeekComplete()
    {
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onSeekComplete();
        }
    }

    private void onSetPosition(int position, int duration)
    {
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onPositionChanged(position, duration);
        }
    }

    /**
     * Stops either backend without reporting a state; gotoIdleState relies on this and reports
     * IDLE_STATE itself.
     */
    @Override
    public void stopNoStatusChange()
    {
        if(this.pcmPlayer != null)
        {
            this.pcmPlayer.stopNoStatusChange();
        }

        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.reset();
        }
    }

    /**
     * For PCM the state change is left to the PcmPlayer's status callback; the MediaPlayer path
     * reports STOPPED_STATE directly after reset.
     */
    @Override
    public void stop()
    {
        if(this.pcmPlayer != null)
        {
            this.pcmPlayer.stop();
        }

        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.reset();
            setState(STOPPED_STATE);
        }
    }

    /**
     * Non-null means the PCM backend is active; every playback method checks it before the
     * MediaPlayer.
     */
    private PcmPlayer pcmPlayer;

    /**
     * The listener is detached before close so status events raised while closing are not
     * reported. The finally block clears the field even if close throws.
     */
    private void setPcmPlayer(PcmPlayer player)
    {

        if(this.pcmPlayer !=null)
        {
            this.pcmPlayer.setListener(null);
            try
            {
                this.pcmPlayer.close();
            }
            finally
            {
                this.pcmPlayer = null;
            }
        }

        this.pcmPlayer = player;
        if(this.pcmPlayer != null)
        {
            this.pcmPlayer.setListener(pcmStatusListener);
        }
    }

    // maps PCM player status codes to player state codes
    private PcmPlayer.PcmStatusListener pcmStatusListener = new PcmPlayer.PcmStatusListener() { @Override
        public void onStatusChanged(int state)
        {
            // Status codes not listed here are ignored and leave the state unchanged.
            switch(state)
            {
                case PcmPlayer.STATUS_STOPPED:
                    setState(STOPPED_STATE);
                    break;
                case PcmPlayer.STATUS_TRANSITIONING:
                    setState(SEEK_TRANSITIONING_STATE);
                    break;
                case PcmPlayer.STATUS_PLAYING:
                    setState(PLAYING_STATE);
                    break;
                case PcmPlayer.STATUS_END_OF_STREAM:
                    setState(PLAYBACK_COMPLETE_STATE);
                    break;
                case PcmPlayer.STATUS_PAUSED:
                    setState(PAUSED_STATE);
                    break;
                case PcmPlayer.STATUS_LOST_FOCUS:
                    setState(LOST_FOCUS_STATE);
                    break;
            }
        }
        @Override
        public void onError(Exception e)
        {
            // The message is sent before ERROR_STATE, so the listener has the reason when it sees
            // the error state.
            firePlayerError(e.getMessage());
            setState(ERROR_STATE);
        }

        @Override
        public void onSeekComplete()
        {
            LocalAudioPlayer.this.onSeekComplete();
        }
    };

    @Override
    public boolean canSeek()
    {
        // PCM seekability is decided entirely by the PcmPlayer.
        if(this.pcmPlayer != null)
        {
            return this.pcmPlayer.canSeek();
        }

        if (this.mediaPlayer != null)
        {
            // A MediaPlayer counts as seekable only in these states and only when getDuration
            // reports a positive, plausible length.
            if ((this.state == PLAYING_STATE
                    || this.state == PAUSED_STATE
                    || this.state == STOPPED_STATE)
                    && getDuration() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Idempotent: a second call returns true without requesting focus again.
     */
    private boolean takeAudioFocus()
    {
        if (this.hasAudioFocus)
        {
            return true;
        }

        int result = this.audioManager.requestAudioFocus(
                this.audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // The noisy receiver is registered only on a grant; hasAudioFocus then pairs each
        // registration with exactly one unregister in releaseAudioFocus.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            this.hasAudioFocus = true;

            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.context.registerReceiver(this.gettingNoisyReceiver, intentFilter);

            return true;
        }

        return false;
    }

    /**
     * The loss timer is always cancelled. The receiver is unregistered only while focus is held,
     * since unregisterReceiver throws for a receiver that is not registered.
     */
    private void releaseAudioFocus()
    {
        stopAudioFocusLossTimer();
        if (this.hasAudioFocus)
        {
            this.hasAudioFocus = false;
            this.audioManager.abandonAudioFocus(this.audioFocusChangeListener);
            this.context.unregisterReceiver(this.gettingNoisyReceiver);
        }
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener()
            {
                public void onAudioFocusChange(int focusChange)
                {
                    switch (focusChange)
                    {
                        // Regaining focus cancels the pending give-up and resumes only playback
                        // that was paused for focus loss, never a user pause.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            stopAudioFocusLossTimer();
                            unpauseForFocusLoss();
                            break;
                        // pause() already releases focus synchronously, so by the time the posted
                        // release runs it finds hasAudioFocus false and only clears the timer.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lose audio focus for a long time, release audio manager
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    releaseAudioFocus();
                                }
                            });
                            pause();
                            break;
                        // Transient loss keeps focus and pauses; 5 * 60 * 1000 = 300000 ms later
                        // the timer gives focus up if it has not returned. Focus-change codes not
                        // listed here are ignored.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // lost audio focus for a short time
                            pauseForFocusLoss();
                            startAudioFocusLossTimer(5 * 60 * 1000);
                            break;
                    }
                }
            };

    /**
     * Any pending timer is removed first, so at most one give-up is ever queued.
     */
    private void startAudioFocusLossTimer(int millisecondsUntilKill)
    {
        stopAudioFocusLossTimer();
        this.handler.postDelayed(this.audiofocusLossRunnable, millisecondsUntilKill);

    }

    private void stopAudioFocusLossTimer()
    {
        this.handler.removeCallbacks(this.audiofocusLossRunnable);
    }

    /**
     * Runs on handler after the transient-loss delay and gives up audio focus.
     */
    Runnable audiofocusLossRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            releaseAudioFocus();
        }
    };


    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * posted work and timers run on that thread.
     */
    Handler handler = new Handler();

    private BroadcastReceiver gettingNoisyReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Fires when audio output is about to switch to the speaker, such as headphones being
            // unplugged; pausing is posted so it runs on the handler's thread.
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onGettingNoisy();
                    }
                });
            }
        }
    };

    private void onGettingNoisy()
    {
        // pause() also releases audio focus, which unregisters this receiver.
        pause();
    }

    private void unpauseForFocusLoss()
    {
        // Resumes only a focus-loss pause. For PCM the PLAYING state arrives through the status
        // listener, not from here.
        if (this.state == LOST_FOCUS_STATE)
        {
            if(this.pcmPlayer != null)
            {
                this.pcmPlayer.play();
            }
            else
            {
                this.mediaPlayer.start();
                setState(PLAYING_STATE);
            }
        }
        else if (this.resumeState == LOST_FOCUS_STATE)
        {
            this.resumeState = PLAYING_STATE;
        }
    }

    private void pauseForFocusLoss()
    {
        // LOST_FOCUS_STATE marks this pause as focus-driven, so a later AUDIOFOCUS_GAIN can resume
        // it without undoing a user pause.
        if (this.state == PLAYING_STATE)
        {
            if(this.pcmPlayer != null)
            {
                this.pcmPlayer.pauseForFocusLoss();
            }
            else
            {
                this.mediaPlayer.pause();
                setState(LOST_FOCUS_STATE);
            }
        }
        else if (this.resumeState == PLAYING_STATE)
        {
            this.resumeState = LOST_FOCUS_STATE;
        }
    }

    @Override
    public void joystickChange(float x, float y)
    {
    }

    @Override
    public void onSubtitleAdded(String path, String name, long bytesRead)
    {
    }

    @Override
    public void onSubtitleDeleted(long bytesDeleted)
    {
    }

    @Override
    public void onCancelSubtitleConversion()
    {
    }

    @Override
    public void setForegroundState(int state)
    {

    }

    @Override
    public void updateForegroundPlayerPosition(long positionMs, long durationMs)
    {
    }

    @Override
    public void setForegroundCanSeek(boolean canSeek)
    {
    }

    @Override
    public void setDatasourceListener(IDatasourceListener listener)
    {
    }

    /**
     * hasFocus always returns true, so this always stops.
     */
    @Override
    public void stopIfHasFocus()
    {
        stop();
    }

    @Override
    public void setVolume(int value)
    {
        // Sets the stream volume with no flags, so no system volume UI is shown; the value is not
        // clamped here, unlike volumeUp and volumeDown.
        if (this.audioManager != null)
        {
            this.volume = value;
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            fireVolumeChange();
        }
    }

    @Override
    public int getVolume()
    {
        return this.volume;
    }

    @Override
    public int getMaxVolume()
    {
        return this.maxVolume;
    }

    @Override
    public boolean hasFocus()
    {
        // This player reports focus unconditionally.
        return true;
    }

    private void requestUserInterface(MediaItem track)
    {
        // Asks the listener for the audio user interface only when the current source came from a
        // UPnP operation.
        if (this.stateChangedListener != null && this.isUpnpOperation)
        {
            this.stateChangedListener.requestUserInterface(MediaItem.AUDIO_ITEM_TYPE, null, false);
        }
    }

    @Override
    public void gotoIdleState()
    {
        // Stops without a status change and then reports IDLE_STATE once.
        stopNoStatusChange();
        setState(IDLE_STATE);
    }

    @Override
    public void setServerAuthority(String serverAuthority)
    {
    }

    @Override
    public void setSubtitleTrack(SubtitleTrack track)
    {
    }

    @Override
    public boolean setNextDatasource(Context context, TrackMetadata track, MediaResource resource, boolean isUpnpOperation)
    {
        // Chaining needs MediaPlayer.setNextMediaPlayer, which exists from API 16 (JELLY_BEAN).
        // The method returns false whether or not chaining starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            chainNextTrack(track, resource);
        }
        return false;
    }

    /**
     * Releases the pending chained player and unlinks it from the current player, restoring the
     * plain completion listener that the chaining code replaced.
     */
    private void cancelNextTrack()
    {
        this.pendingTrackItem = null;
        if (this.nextMediaPlayer != null)
        {
            this.nextMediaPlayer.setOnErrorListener(null);
            this.nextMediaPlayer.setOnPreparedListener(null);
            this.nextMediaPlayer.setOnSeekCompleteListener(null);

            this.nextMediaPlayer.release();
            this.nextMediaPlayer = null;
        }
        if (this.mediaPlayer != null)
        {
            // Errors from setNextMediaPlayer(null), for example when the current player's state
            // does not allow the call, are ignored so cleanup continues.
            try
            {
                this.mediaPlayer.setNextMediaPlayer(null);
            }
            catch (Exception e)
            {
            }
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    setState(PLAYBACK_COMPLETE_STATE);
                }
            });
        }
        this.nextTrackPrepared = false;
        this.nextTrackItem = null;

    }

    /**
     * Cleared by cancelNextTrack and set again when a chained player finishes preparing.
     */
    boolean nextTrackPrepared = true;

    /**
     * The player currently in use; replaced through setMediaPlayer, including when a chained track
     * takes over.
     */
    MediaPlayer mediaPlayer;
    /**
     * The chained player being prepared or waiting to start; null when nothing is chained.
     */
    MediaPlayer nextMediaPlayer;

    private boolean chainNextTrack(TrackMetadata track, MediaResource resource)
    {
        // Tracks are compared by identity, so requesting the same object again keeps the chain
        // already in progress.
        if (track == this.nextTrackItem)
        {
            return false; //we're already set up to chain this one...
        }
        cancelNextTrack();

        this.nextTrackItem = track;
        // A null track just cancels any existing chain.
        if (track == null)
        {
            return false;
        }

        List<MediaResource> resources = track.getResources();
        if (resource == null)
        {
            resource = resources.get(0);
        }

        this.nextTrackResource = -1;
        // The requested resource is located by identity in the track's list; if it is not in the
        // list, no chain is started.
        for (int i = 0; i < resources.size(); i++)
        {
            if (resources.get(i) == resource)
            {
                this.nextTrackResource = i;
                break;
            }
        }
        if (this.nextTrackResource == -1)
        {
            return false;
        }
        // Remembers where the search started, so the error handler can tell when it has come back
        // around.
        this.nextTrackStartingResource = this.nextTrackResource;

        resource = getResource(track, this.nextTrackResource);
        if (resource == null)
        {
            cancelNextTrack();
            return false;
        }

        this.nextMediaPlayer = new MediaPlayer();

        try
        {
            Uri uri = Uri.parse(resource.getUrl());
            setPlayerDataSource(this.nextMediaPlayer, uri);
        }
        catch (Exception ex)
        {
            Log.error("chainNextTrack failed.", ex);
            cancelNextTrack();
            return false;
        }

        this.nextMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer aMediaPlayer, int what, int extra)
            {
                // An error on the player that is already current is reported as ERROR_STATE
                // instead of trying other resources.
                if (mediaPlayer == aMediaPlayer)
                {
                    setState(ERROR_STATE);
                    return true;
                }

                while (true)
                {
                    //we're trying to start the next track, but it hit an error.  Try the next resource
                    List<MediaResource> resources = nextTrackItem.getResources();
                    // Advances to the next resource, capped at the list size. Example with two
                    // resources starting at 0: an error moves to 1 and retries; a second error
                    // gives 2, which is not the start, so getResource returns null and the chain
                    // is cancelled.
                    nextTrackResource += 1;
                    if (nextTrackResource >= resources.size())
                    {
                        nextTrackResource = resources.size();
                    }
                    if (nextTrackResource == nextTrackStartingResource)
                    {
                        //Exhausted all resources
                        cancelNextTrack();
                        return false;
                    }
                    MediaResource nextResource = getResource(nextTrackItem, nextTrackResource);
                    if (nextResource == null)
                    {
                        cancelNextTrack();
                        return true;
                    }

                    // MediaPlayer accepts a new data source only in the idle state, so the failed
                    // attempt is reset first.
                    nextMediaPlayer.reset();

                    try
                    {
                        Uri uri = Uri.parse(nextResource.getUrl());
                        setPlayerDataSource(nextMediaPlayer, uri);
                    }
                    catch (Exception ex)
                    {
                        Log.error(ex);
                        // A resource whose data source cannot be set is skipped by looping to the
                        // next index.
                        continue;
                    }
                    nextMediaPlayer.prepareAsync();
                    return true;
                }
            }
        });

        this.nextMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer player)
            {
                // The link is made only if this player is still the pending one and a current
                // player exists, so a late callback after cancelNextTrack has no effect.
                if (mediaPlayer != null && player == nextMediaPlayer)
                {
                    mediaPlayer.setNextMediaPlayer(player);
                    // Replaces the plain completion listener, so the end of the current track
                    // hands over to the chained player instead of reporting
                    // PLAYBACK_COMPLETE_STATE.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            onStartingChainedTrack(nextMediaPlayer);
                        }
                    });
                    nextTrackPrepared = true;
                }
            }
        });

        // Returns true once preparation has begun; the outcome arrives later through the listeners
        // above.
        this.nextMediaPlayer.prepareAsync();
        return true;
    }

    private Object pendingTrackItem;
    /**
     * Metadata of the track now playing, updated by setMetadata.
     */
    TrackMetadata metadata;

    /**
     * Index at which the resource search began for the chained track.
     */
    private int nextTrackStartingResource;
    /**
     * Index of the resource the chained player is loading.
     */
    int nextTrackResource = 0;
    /**
     * Track being chained; compared by identity in chainNextTrack.
     */
    TrackMetadata nextTrackItem;

    private void onStartingChainedTrack(MediaPlayer player)
    {
        TrackMetadata track = this.nextTrackItem;

        // Fields are cleared before setMediaPlayer, so a later cancelNextTrack cannot release the
        // player that has just become current.
        this.nextTrackItem = null;
        this.nextMediaPlayer = null;
        this.pendingTrackItem = null;

        // The chained player is already playing. setMediaPlayer releases the finished player and
        // installs the standard listeners, including the plain completion listener, so the next
        // chain needs another setNextDatasource call.
        setMediaPlayer(player);
        setMetadata(track);

        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onNextTrackStarted(track);
        }
    }


    /**
     * Utility function to return a media resource from a track
     * @param track     track to check
     * @param index     resource index
     * @return MediaResource for the index, or null if does not exist
     */
    private MediaResource getResource(TrackMetadata track,int index){
        // A null list or an index past the end yields null.
        List<MediaResource>resources = track.getResources();
        MediaResource ret = null;
        if(resources != null && index < resources.size()){
            ret=resources.get(index);
        }
        return ret;
    }


    @Override
    public void volumeUp(Context context)
    {
        // Reads the live stream volume rather than the cached one, so changes made elsewhere
        // count. Example: volume 14 with max 15 becomes 15; at 15 nothing happens.
        int vol = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (vol < max)
        {
            vol += 1;
            setVolume(vol);
        }
    }

    @Override
    public void volumeDown(Context context)
    {
        // Steps down by one and stops at 0.
        int vol = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (vol > 0)
        {
            vol -= 1;
            setVolume(vol);
        }
    }

    @Override
    public void toggleMute(Context context)
    {
        // Toggles based on the shared static flag, not on the platform's mute state.
        setMute(context, !getMuted());
    }

    /**
     * Static, so every instance and every static caller shares it; it reflects only mutes made
     * through setMuted.
     */
    private static boolean isMuted = false;

    @Override
    public void setMute(Context context, boolean value)
    {
        setMuted(this.audioManager, value);
        fireVolumeChange();
    }

    public static boolean getMuted()
    {
        return isMuted;
    }

    public static void setMuted(AudioManager audioManager, boolean value)
    {
        // Acts only when the value changes, so repeated mute requests issue a single setStreamMute
        // call; a null AudioManager leaves the flag unchanged.
        if (audioManager != null && value != isMuted)
        {
            isMuted = value;
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, value);
        }
    }

    private void fireVolumeChange()
    {
        if (this.stateChangedListener != null)
        {
            // Reports the cached volume and the shared mute flag with the stream type used by
            // LocalPlayerService.
            this.stateChangedListener.onVolumeChanged(LocalPlayerService.AUDIO_STREAM_VOLUME, getMuted(), this.volume, this.maxVolume);
        }
    }

    // upper bound for a plausible media duration, in milliseconds
    private static long MAX_DURATION = 1742400000L;

    /**
     * Milliseconds to seek to once preparation finishes; 0 means no pending seek.
     */
    int resumePosition;
    /**
     * State to enter once preparation finishes, adjusted by pause and by focus changes made during
     * preparation.
     */
    int resumeState;
    int volume;
    int maxVolume;
    StateChangedListener stateChangedListener;
    /**
     * True exactly while focus is held, which is also while gettingNoisyReceiver is registered.
     */
    boolean hasAudioFocus;
    // player state code reported to the state listener
    int state;
    /**
     * Service used for resources, receiver registration, wake mode and data sources.
     */
    Service context;
    AudioManager audioManager;
    /**
     * Set by each setDataSource call; setNextDatasource receives its own flag but does not store
     * it.
     */
    boolean isUpnpOperation;
}
