/*
 * Runs as an Android service that owns a playback queue and drives one IMediaPlayer at a time. The
 * player is a local audio, image or video player, a UPnP renderer or a media-router player, chosen
 * from the current output device and media type. Binder stubs post client commands onto the
 * main-thread handler, and player state changes pass through setState. setState calls
 * updateControlState, which rewrites the shared PlayerState and notifies observers, then
 * performStateActions, which advances the queue, cues tracks and requests metadata. Metadata is
 * fetched per queue item, with resources ranked by calculateFitness so a failed format can fall
 * back to the next. A reference count, a wake lock and a wifi lock, each released after a delay,
 * keep the service and radio alive during playback, and video positions are saved on pause, stop,
 * completion and device change.
 */
package com.daltevo.twoplayerservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.util.Util;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.IteratorSafeList;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.didl.Didl;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.NetworkDeviceDirectory;
import com.daltevo.media.RepeatMode;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.SubtitleTrackProvider;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;
import com.daltevo.twoplayerservice.mediaplayers.LocalAudioPlayer;
import com.daltevo.twoplayerservice.mediaplayers.LocalImagePlayer;
import com.daltevo.twoplayerservice.mediaplayers.LocalVideoPlayer;
import com.daltevo.twoplayerservice.mediaplayers.MediaRouterPlayer;
import com.daltevo.twoplayerservice.mediaplayers.UpnpMediaPlayer;
import com.daltevo.upnp.VttFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.xml.sax.SAXException;

public class LocalPlayerService extends Service
{
    public static final int AUDIO_STREAM_VOLUME = 2;
    public static final int VIDEO_STREAM_VOLUME = 1;
    /**
     * Intent extra read by onStartCommand; a nonzero int value is handled like a media key press,
     * in addition to any KeyEvent carried in EXTRA_KEY_EVENT.
     */
    public static final String EXTRA_KEYCODE = "com.daltevo.twoplayer2.KEYCODE";
    /**
     * previousTrack seeks back to the start instead of changing track once positionMs is at or
     * past 10 000 ms. setPosition compares against the same value with a strict greater-than to
     * decide when to rebuild the previous/next flags.
     */
    private static final int PREVIOUS_DOES_REWIND_THRESHOLD_MS = 10 * 1000;
    /**
     * Delay before the partial wake lock is released after updateLocks stops wanting it. A state
     * that wants the lock again within these 60 000 ms cancels the pending release and keeps using
     * the lock that is still held.
     */
    private static final int WAKE_LOCK_DELAY = 60 * 1000;
    private ServicePreferences servicePreferences;

    /**
     * Snapshot of an item, its position, its duration and whether to resume playing or paused.
     * startTrack applies it the next time it starts an equivalent item. It is built by
     * getResumePlaybackItem on a device change, and by updateTrackQueue when a start position is
     * given.
     */
    private class ResumeRecord
    {
        public PlaybackItem playbackItem;
        public int resumePosition;
        public int resumeState;
        public int resumeDuration;

        public ResumeRecord()
        {
        }

        public ResumeRecord(PlaybackItem playbackItem, int resumePosition, int resumeDuration, int resumeState)
        {
            this.playbackItem = playbackItem;
            this.resumePosition = resumePosition;
            this.resumeState = resumeState;
            this.resumeDuration = resumeDuration;
        }
    }

    /**
     * Rebuilt as a whole by setSupportedAudioFormats. While it is null, maybeStartMetadataRequest
     * does nothing, and onCreate fills it before any request can start.
     */
    MimeTypeList supportedMimeTypes = null;
    int supportedAudioFormats;

    private AvailableDevices availableDevices;
    private AudioManager audioManager_t;
    /**
     * Looked up by reflection once, in the static initializer. Either field stays null when
     * AudioManager lacks the method, and the matching register or unregister call then returns
     * without acting.
     */
    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;
    ComponentName remoteControlResponder;
    /**
     * Set only after a successful reflective register, so unregister invokes only when a register
     * actually happened.
     */
    boolean mediaButtonReceiverRegistered;

    public static final int UPNP_STREAM_VOLUME = AudioManager.STREAM_MUSIC;

    /**
     * firePlayerError shows at most one toast per this many milliseconds. allowErrors resets the
     * timer, so the first error after a user action is shown.
     */
    private static final long MAXIMUM_ERROR_MESSAGERATE_MS = 1000;

    /**
     * Player type code chosen by getMediaPlayerType and switched on in createMediaPlayer. Its
     * default of 0 equals NULL_PLAYER_TYPE, so the player created in onCreate is null until a
     * device or queue picks a real type.
     */
    private int m_currentPlayerType;
    /**
     * Media type of the queue. updateTrackQueue keeps only items of this type, and the type picks
     * the local player kind and whether the position timer runs.
     */
    private int m_currentMediaType = MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE;
    private final int NULL_PLAYER_TYPE = 0;
    private final int LOCAL_AUDIO_PLAYER_TYPE = 1;
    private final int LOCAL_IMAGE_PLAYER_TYPE = 2;
    private final int LOCAL_VIDEO_PLAYER_TYPE = 3;
    private final int DLNA_PLAYER_TYPE = 4;
    private final int MEDIA_ROUTER_PLAYER_TYPE = 5;

    /**
     * Item already handed to the player as its next data source. setNextPlaybackItem compares by
     * identity, so the player is told only about an actual change.
     */
    PlaybackItem nextPlaybackItem;
    /**
     * Item the player was last started on; it is cleared on stop and idle. startTrack and
     * getSavedVideoPosition change or read it together with positionMs under videoPositionSync,
     * because getSavedVideoPosition runs on binder threads.
     */
    PlaybackItem currentPlaybackItem;
    private ArrayList<PlaybackItem> playbackQueue = new ArrayList<>();
    /**
     * Index in playbackQueue of the current item, or -1 when there is none. After removals it can
     * also point past the end, which maybeCueTrack treats as an exhausted queue.
     */
    int currentPlaybackPosition = -1;

    private RepeatMode repeatMode;
    /**
     * Set by startNextTrackRequest once a track starts and cleared by cancelCueNextTrack. Only
     * while it is set does maybeCueNextTrack hand the following item to the player in advance.
     */
    private boolean nextTrackRequested;

    /**
     * Prevents more than one switch back to the local device from being posted when a remote
     * session ends. The posted runnable clears it before calling setDevice.
     */
    private boolean revertingToLocalDevice;
    String[] serverAddresses;
    /**
     * First entry of serverAddresses, or empty when there are none;
     * updateWebServerAddressForDevice pushes it to the current player.
     */
    String serverAuthority;
    IMediaPlayer currentMediaPlayer;
    private IMediaItemProvider currentMediaItemProvider;

    /**
     * Last state accepted by setState; previousState keeps the one before it, and
     * getResumePlaybackItem falls back to it while transitioning.
     */
    private int state;
    int playerObserverID;
    /**
     * Keep-alive count guarded by stateLock. When it drops to zero, a 30 s death timer calls
     * stopSelf unless a new reference arrives first.
     */
    int references;
    /**
     * Ensures at most one metadata request runs at a time. It is set before the provider is called
     * and cleared in the callback or by cancelMetadataRequest.
     */
    private boolean metadataRequestInProgress;
    private long lastErrorMessageTime;
    /**
     * Pending resume snapshot consumed by startTrack. It is discarded when a different item
     * starts, when a new queue arrives, and when UPnP control begins.
     */
    private ResumeRecord mResumeRecord;
    /**
     * Last reported progress; setPosition rounds positionMs down to whole seconds. Both values are
     * pushed to observers and used for resume records and saved video positions.
     */
    int trackLengthMs;
    int positionMs;
    Random r = new Random();
    WifiManager.WifiLock wifiLock;
    /**
     * Bits of wifiLockFlags naming why the shared wifi lock is held: internet content, a DLNA
     * target, or UPnP remote control. The single platform lock stays acquired while any bit is
     * set, and wifiLockTimer releases it three minutes after the last bit clears.
     */
    private static final int WIFI_CONTENT_LOCK = 1;
    private static final int WIFI_TARGET_LOCK = 2;
    private static final int WIFI_UPNP_LOCK = 4;
    int wifiLockFlags;

    /**
     * Created when the service object is constructed on the main thread. Binder calls post their
     * work here, so state changes run where setState asserts the main thread.
     */
    Handler handler = new Handler();

    /**
     * Whether updateLocks currently wants the wake lock; the lock object can outlive this flag
     * until wakeLockRunnable fires.
     */
    private boolean hasWakeLock;

    /**
     * True when the current resource URL does not start with content:, which makes
     * refreshWifiContentLock request the content bit.
     */
    boolean playingInternetContent;
    boolean playingAudio;

    public static final int UNINITIALIZED_STREAM_VOLUME = 0;

    private int previousState;

    /**
     * Records a pause asked for before playback began. updateControlState turns the next
     * PLAYING_STATE into a pause, and play or a second toggle clears it.
     */
    private boolean pausePending;

    /**
     * Output target. The id $localDevice$ means this device; getMediaPlayerType picks DLNA for any
     * other id unless the device is a media-router device.
     */
    ClientDeviceInfo currentOutputDevice;

    /**
     * True while playback is driven by an incoming UPnP AVTransport request rather than the queue.
     * While it is set, queue handling is skipped in many paths and repeat mode is forced to
     * UpnpControl.
     */
    public boolean upnpHasFocus;

    private INetCasterService netCasterService;

    /**
     * Handle returned by addNetworkStatusObserver; 0 means no observer is registered, and
     * disconnect and unbind then skip removal.
     */
    int networkStatusObserverHandle;

    PlayerNotification m_playerNotification;

    /**
     * Maps handles returned by addPlayerStateObserver to observers so removePlayerStateObserver
     * can find them. The playerObservers monitor guards it.
     */
    public SparseArray<IPlayerStateObserver> handleToPlayerObserver = new SparseArray<>();


    /**
     * Posted 30 s after the reference count reaches zero. It rechecks the count, so a reference
     * taken after the timer was posted keeps the service running.
     */
    Runnable deathTimerHandler = new Runnable()
    {
        @Override
        public void run()
        {
            if(references == 0)
                stopSelf();

        }
    };


    /**
     * Releases the shared wifi lock after the three-minute grace period that starts when no reason
     * bit remains. aquireWifiLock cancels this timer, so a reacquire inside that window reuses the
     * lock still held.
     */
    Runnable wifiLockTimer = new Runnable()
    {
        @Override
        public void run()
        {
            if(wifiLock != null)
            {
                wifiLock.release();
                wifiLock = null;
            }
        }
    };


    PowerManager.WakeLock wakeLock;
    /**
     * Delayed wake lock release. Any Throwable thrown by release is ignored, and the reference is
     * dropped either way so the next acquisition creates a fresh lock.
     */
    private Runnable wakeLockRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(wakeLock != null)
            {
                try
                {
                    wakeLock.release();
                }
                catch(Throwable t)
                {
                }
                wakeLock = null;

            }

        }
    };

    /**
     * Whether the current state holds one playback reference on the service; setKeepServiceAlive
     * adds or removes exactly that one reference when the flag flips.
     */
    boolean mKeepServiceAlive;

    /**
     * Builds the snapshot used to resume after a device switch. It refreshes positionMs first and
     * reads through a transitioning state to the state before it. Paused-like states map to
     * PAUSED, and preparing or playing states map to PLAYING. When idle or complete it returns the
     * next queued item at position 0, so a switch between tracks starts the following one. Any
     * other state, or no current item, gives null.
     */
    private ResumeRecord getResumePlaybackItem()
    {
        if(currentPlaybackItem == null)
            return null;

        // updatePosition polls the player only in playing, paused and session-ended states, and
        // never while a seek is outstanding. Otherwise positionMs stays at its last reported
        // value.
        updatePosition();
        int state = this.state;
        // TRANSITIONING is a passing state, so the state before it decides between resuming
        // playing and resuming paused.
        if (state == IMediaPlayer.TRANSITIONING_STATE)
            state = previousState;

        switch( state)
        {
            case IMediaPlayer.PAUSED_STATE:
            case IMediaPlayer.LOST_FOCUS_STATE:
            case IMediaPlayer.DISPOSED_STATE:
            case IMediaPlayer.LOST_FOCUS_PLAYING_STATE:
            case IMediaPlayer.SESSION_ENDED_STATE:
                return new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, IMediaPlayer.PAUSED_STATE);

            case IMediaPlayer.PREPARING_STATE:
            case IMediaPlayer.PREPARED_STATE:
            case IMediaPlayer.PLAYING_STATE:
                return new ResumeRecord(currentPlaybackItem, positionMs, trackLengthMs, IMediaPlayer.PLAYING_STATE);

            case IMediaPlayer.IDLE_STATE:
            case IMediaPlayer.PLAYBACK_COMPLETE_STATE:
                // This is null under UPnP focus or at the end of a non-repeating queue, and the
                // method then falls through to return null.
                PlaybackItem nextPlaybackItem = peekNextPlaybackItem();
                if(nextPlaybackItem != null)
                    return new ResumeRecord(nextPlaybackItem, 0, 0, IMediaPlayer.PLAYING_STATE);

        }

        return null;
    }

    public static Intent makeIntent( Context context)
    {
        return new Intent( context, LocalPlayerService.class);
    }

    /**
     * Registered with the Cast framework in onCreate and removed in onDestroy. It tells the
     * notification whether the app's UI is in the foreground.
     */
    private AppVisibilityListener appVisibilityListener = new AppVisibilityListener()
    {
        @Override
        public void onAppEnteredForeground()
        {
            if(m_playerNotification != null)
                m_playerNotification.setUiVisible( true);
        }

        @Override
        public void onAppEnteredBackground()
        {
            if(m_playerNotification != null)
                m_playerNotification.setUiVisible( false);
        }
    };

    /**
     * Handles media-button intents. A KeyEvent extra is acted on only for ACTION_DOWN, so a press
     * followed by a release counts once, and a nonzero EXTRA_KEYCODE is acted on directly. The
     * reference pair around the work means that, when nothing else holds the service, the 30 s
     * death timer restarts after each command. START_STICKY asks the system to recreate the
     * service if it is killed.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {


        super.onStartCommand( intent, flags, startId);

        addReference();
        if( intent != null)
        {
            Bundle extras = intent.getExtras();
            if( extras != null)
            {
                KeyEvent keyEvent = (KeyEvent) extras.getParcelable( Intent.EXTRA_KEY_EVENT);
                if( keyEvent != null)
                {
                    if( keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        handleKeyEvent( keyEvent.getKeyCode());
                }

                // A KeyEvent and an EXTRA_KEYCODE in the same intent are both handled, one after
                // the other.
                int keyCode = extras.getInt( EXTRA_KEYCODE, 0);
                if( keyCode != 0)
                    handleKeyEvent( keyCode);

            }
        }
        int result = START_STICKY;
        removeReference();
        return result;
    }


    /**
     * Maps media keys to actions. Fast-forward and rewind share next and previous. Stop goes
     * through upnpStopCommand, which notifies observers before stopping. Unknown codes are
     * ignored.
     */
    private void handleKeyEvent( int keyCode)
    {
        switch( keyCode)
        {

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                togglePause();
                break;


            case KeyEvent.KEYCODE_MEDIA_PLAY:

                play();
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                pause();
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                upnpStopCommand();
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                nextTrack();
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                previousTrack();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. Supported formats are set before anything can start a metadata request.
     * The player state is seeded with the repeat mode and the local device, then marked unchanged
     * so nothing is fired yet. The first player is created while m_currentPlayerType is still the
     * null type, so currentMediaPlayer starts out null.
     */
    @Override
    public void onCreate()
    {
        availableDevices = new AvailableDevices(this);

        servicePreferences = new ServicePreferences(this);
        int supportFlags = SupportedAudioFormats.getFlags(this);
        setSupportedAudioFormats(supportFlags);

        super.onCreate();
        audioManager_t = (AudioManager) getSystemService( Context.AUDIO_SERVICE);

        videoPositionDatabase = VideoPositionDatabase.getInstance(this);

        m_playerNotification = new PlayerNotification(this);

        CastContext.getSharedInstance(this).addAppVisibilityListener(appVisibilityListener);

        repeatMode = servicePreferences.getRepeatMode();

        playerState.setRepeatMode( repeatMode);
        // createMediaPlayer and setDevice read currentOutputDevice without a null check, so it
        // must be set before the first player is created below.
        currentOutputDevice = ClientDeviceInfo.getLocalDeviceInfo(this);
        playerState.setOutputDeviceID( "$localDevice$");
        playerState.setChanged(false);

        // Component passed to the reflective register call each time play runs.
        remoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        setMediaPlayer(createMediaPlayer());
        // If this changes the state, the IDLE actions then run; with the empty queue and index -1,
        // maybeCueTrack moves on to STOPPED.
        setState(IMediaPlayer.IDLE_STATE);

        // Announces readiness to any observers already present; addPlayerStateObserver also sends
        // readyState to each new observer.
        setReadyState(true);

        bindToTwoPlayerService();

    }

    /**
     * Looks up the two AudioManager media-button methods by name. Only fields that are still null
     * are looked up. A missing method leaves its field null, and the matching call then becomes a
     * no-op.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void initializeRemoteControlRegistrationMethods()
    {
        try
        {
            if( mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[]{ComponentName.class});
            }
            if( mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[]{ComponentName.class});
            }
        }
        catch( NoSuchMethodException x)
        {
            // Methods not available; registration is skipped.
        }
    }

    static {
        initializeRemoteControlRegistrationMethods();
    }

    /**
     * Runs on every play. An unchecked exception thrown inside the reflected call is rethrown as
     * itself, and a checked one is wrapped in a RuntimeException, so callers see the real failure
     * rather than InvocationTargetException. IllegalAccessException is only logged.
     */
    private void registerMediaButtonReceiver()
    {
        try
        {
            if (mRegisterMediaButtonEventReceiver == null)
            {
                return;
            }
            mRegisterMediaButtonEventReceiver.invoke(audioManager_t, remoteControlResponder);
            mediaButtonReceiverRegistered = true;
        }
        catch (InvocationTargetException ite)
        {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw(RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw(Error)cause;
            } else {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        }
        catch( IllegalAccessException x)
        {
            Log.error("Unexpected exception.", x);
        }

    }

    /**
     * Invokes only after a successful register, then clears the flag so a second call does
     * nothing. Exceptions are unwrapped the same way as in registerMediaButtonReceiver.
     */
    private void unregisterMediaButtonReceiver()
    {
        try
        {
            if (!mediaButtonReceiverRegistered)
                return;

            if (mUnregisterMediaButtonEventReceiver == null)
                return;

            mUnregisterMediaButtonEventReceiver.invoke(audioManager_t, remoteControlResponder);
            mediaButtonReceiverRegistered = false;
        }
        catch (InvocationTargetException ite)
        {
            // unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw(RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw(Error)cause;
            } else {
                // unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        }
        catch( IllegalAccessException x)
        {
            System.err.println( "unexpected " + x);
        }

    }

    /**
     * The video position is saved first, while the player and current item still exist, because
     * setMediaPlayer(null) below destroys the player. A failed save is ignored so teardown
     * continues. The notification, metadata request, subtitle operation, player, timers, locks and
     * the network service binding are then released in turn.
     */
    @Override
    public void onDestroy()
    {
        try{ saveCurrentVideoPosition();}catch(Exception x){}

        CastContext.getSharedInstance(this).removeAppVisibilityListener(appVisibilityListener);
        unregisterMediaButtonReceiver();
        Log.debug("LocalPlayerService destroyed.");
        if(m_playerNotification != null)
        {
            m_playerNotification.release();
            m_playerNotification = null;
        }
        cancelMetadataRequest();
        setSubtitleConversionOperation(null);
        setMediaPlayer(null);
        stopDeathTimer();
        stopPositionTimer();
        cancelWifiLock();
        cancelWakeLock();
        unbindFromTwoPlayerService();
        super.onDestroy();

    }

    /**
     * The single entry point for state changes; it must run on the main thread. A repeated state
     * is ignored, so the state actions run once per change. updateControlState publishes the new
     * state before performStateActions, which may call setState again and recurse; for example
     * COMPLETE leads to IDLE, which leads to STOPPED when the queue runs out.
     */
    private void setState( int newState)
    {
        Util.assertMainThread();
        if( state == IMediaPlayer.LOST_FOCUS_STATE && newState == IMediaPlayer.STOPPED_STATE)
            newState = IMediaPlayer.STOPPED_STATE;

        if( state == newState)
            return;

        previousState = state;
        state = newState;

        updateControlState( state);
        performStateActions();
    }

    /**
     * Translates a player state into the capability flags of playerState: can play, pause, stop,
     * seek, previous and next. It saves the video position for pausing and stopping states, then
     * refreshes the notification and locks and fires the state to observers. Observers receive an
     * update only when some flag changed, because firePlayerStateChanges checks the changed mark.
     */
    private void updateControlState( int state)
    {
        // A pause requested while preparing is applied now that playback has begun. In this pass
        // no flags, notification or locks are updated.
        if( pausePending && state == IMediaPlayer.PLAYING_STATE)
        {
            pausePending = false;
            lastTrackWasBad = false;

            pause();
        }
        else
        {
            playerState.setStopped(state == IMediaPlayer.STOPPED_STATE);
            if( state == IMediaPlayer.ERROR_STATE)
            {
                // Under UPnP focus the error is shown as stopped, and performStateActions then
                // moves to STOPPED. Otherwise it is shown as transitioning while
                // performStateActions drops the item and returns to IDLE.
                if( getUpnpHasFocus())
                    playerState.setState( PlayerState.IS_STOPPED_FLAG);
                else
                    playerState.setIsTransitioning( true);
            }
            else if( state == IMediaPlayer.IDLE_STATE)
            {
                playerState.setIsTransitioning(true);
                clearPreviousNextFlags(playerState);
                playerState.setCanStop(false);
                playerState.setCanSeek( false);
                playerState.setIsPlaying( false);
                playerState.setIsPaused( false);
                playerState.setCanPause(false);
                playerState.setCanPlay( false);
            }
            else if( state == IMediaPlayer.PREPARED_STATE || state == IMediaPlayer.PREPARING_STATE)
            {
                playerState.setState( 2304);
            }
            else if( state == IMediaPlayer.INITIALIZING_STATE)
            {
                playerState.setIsTransitioning(true);
            }
            else if ( state == IMediaPlayer.PLAYING_STATE)
            {
                playerState.setIsTransitioning(false);
                setPreviousNextFlags(playerState);
                playerState.setCanStop(true);
                playerState.setCanSeek( canSeek());
                playerState.setIsPlaying(true);
                playerState.setIsPaused(false);
                playerState.setCanPause(true);
                playerState.setCanPlay(false);
            }
            else if( state == IMediaPlayer.LOST_FOCUS_PLAYING_STATE)
            {
                // Losing audio focus is shown as paused with play available. lastTrackWasBad is
                // reset so a later bad track produces its detailed message again.
                saveCurrentVideoPosition();
                lastTrackWasBad = false;
                playerState.setCanPlay( true);
                playerState.setCanPause(false);
                playerState.setIsPlaying(false);
                playerState.setIsPaused(true);
                playerState.setCanStop(true);
                playerState.setCanSeek(canSeek());
                setPreviousNextFlags(playerState);
            }
            else if( state == IMediaPlayer.PAUSED_STATE)
            {
                saveCurrentVideoPosition();
                playerState.setIsTransitioning(false);
                setPreviousNextFlags(playerState);
                playerState.setCanStop(true);
                playerState.setCanSeek( canSeek());
                playerState.setIsPlaying(false);
                playerState.setIsPaused(true);
                playerState.setCanPause(false);
                playerState.setCanPlay(true);
                stopPositionTimer();
            }
            else if( state == IMediaPlayer.LOST_FOCUS_STATE)
            {
                saveCurrentVideoPosition();
                lastTrackWasBad = false;
                playerState.setCanPlay( true);
                playerState.setCanPause(false);
                playerState.setIsPlaying(false);
                playerState.setIsPaused(true);
                playerState.setCanStop(true);
                playerState.setCanSeek( canSeek());
                playerState.setIsTransitioning(false);
                setPreviousNextFlags(playerState);
            }
            else if( state == IMediaPlayer.STOPPED_STATE)
            {
                // The position is saved before currentPlaybackItem is cleared, because the save
                // reads that item.
                saveCurrentVideoPosition();
                currentPlaybackItem = null;
                stopPositionTimer();
                playerState.setState( PlayerState.IS_STOPPED_FLAG);
            }
            else if( state == IMediaPlayer.PLAYBACK_COMPLETE_STATE)
            {
                // Saves the video's full duration as its position, marking it as watched.
                saveCurrentVideoPositionCompleted();
                lastTrackWasBad = false;
                playerState.setCanPlay(false);
                playerState.setCanPause(false);
                playerState.setIsPlaying(false);
                playerState.setIsPaused(false);
                playerState.setCanStop(true);
                playerState.setCanSeek( false);
                clearPreviousNextFlags(playerState);
                playerState.setIsTransitioning(true);
            }
            else if( state == IMediaPlayer.ERROR_STATE)
            {
                playerState.setIsError(true);
            }
            else if( state == IMediaPlayer.TRANSITIONING_STATE)
            {
                playerState.setIsTransitioning(true);
            }
            else if( state == IMediaPlayer.SEEK_TRANSITIONING_STATE)
            {
                playerState.setCanSeek( canSeek());
            }

            // Only STOPPED leaves the stopped mark set; every other state clears it here.
            if( state != IMediaPlayer.STOPPED_STATE)
                playerState.setStopped(false);
            playerState.setMediaPlayerState(this.state);

            if(m_playerNotification != null)
            {
                // With no player, the notification is told the player is disposed, whatever the
                // service state is.
                int notificationState = this.state;
                if( currentMediaPlayer == null)
                    notificationState = IMediaPlayer.DISPOSED_STATE;

                m_playerNotification.onStateChanged( notificationState, playerState);
            }
            updateLocks();
            firePlayerStateChanges();
        }
    }

    /**
     * Reacts to the state just set. Completion advances the queue, an error drops the failing
     * item, a stop clears the pre-cued next item, and an ended remote session switches back to the
     * local device on a later handler turn. In the paths that reach the end, maybeCueNextTrack
     * then hands a ready next item to the player.
     */
    private void performStateActions()
    {
        if( state == IMediaPlayer.PLAYBACK_COMPLETE_STATE)
        {
            saveCurrentVideoPositionCompleted();

            // Under UPnP focus the controller owns the sequence, so completion just stops.
            if( getUpnpHasFocus())
            {
                setState( IMediaPlayer.STOPPED_STATE);
                return;
            }

            // The index advances by repeat mode. Index 2 of 3 with NoRepeat becomes -1, and the
            // IDLE that follows stops playback; with RepeatAll it wraps to 0 and the first item is
            // cued.
            currentPlaybackPosition = getNextTrackNumber(currentPlaybackPosition);
            setState(IMediaPlayer.IDLE_STATE);
            maybeCueTrack();
        }

        // Position polling runs only while playing; every other state stops it.
        if( state == IMediaPlayer.PLAYING_STATE)
            startPositionTimer();
        else
            stopPositionTimer();


        if( state == IMediaPlayer.IDLE_STATE) {
            maybeCueTrack();
        }

        if( state == IMediaPlayer.ERROR_STATE)
        {
            // The failing item is removed at the current index, so the same index now names the
            // following item, which the IDLE transition cues; past the end, IDLE stops. The return
            // skips the rest of this method because the nested setState has already run its own
            // actions.
            deleteCurrentPlaybackItem();

            if( getUpnpHasFocus())
                setState(IMediaPlayer.STOPPED_STATE);
            else
                setState( IMediaPlayer.IDLE_STATE);

            return;
        }

        // Clears the player's queued next source so nothing starts after the stop.
        if( state == IMediaPlayer.STOPPED_STATE)
            setNextPlaybackItem(null);

        // The switch is posted rather than called, so it runs after this state change finishes.
        // The flag stops repeated session-end states from queueing more than one switch.
        if(( state == IMediaPlayer.SESSION_ENDED_STATE || state == IMediaPlayer.SESSION_CONNECTION_FAILED_STATE) && !revertingToLocalDevice)
        {
            revertingToLocalDevice = true;
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    revertingToLocalDevice = false;
                    setDevice( ClientDeviceInfo.getLocalDeviceInfo(LocalPlayerService.this), false);
                }
            });
        }


        maybeCueNextTrack();
    }

    /**
     * Returns the queue index to step back to, or -1 for none. NoRepeat simply subtracts one, so
     * index 0 gives -1. RepeatAll wraps index 0 to the last index, so 0 of 5 gives 4. RepeatTrack
     * keeps the same index, and any other mode, such as UpnpControl, gives -1.
     */
    private int getPreviousTrackNumber(int currentTrackNumber)
    {
        if( currentTrackNumber == -1)
            return -1;

        if( playbackQueue.size() == 0)
            return -1;

        switch( playerState.getRepeatMode())
        {
            case NoRepeat:
                return currentTrackNumber - 1;
            case RepeatAll:
                currentTrackNumber = currentTrackNumber - 1;

                if( currentTrackNumber < 0)
                    currentTrackNumber = playbackQueue.size() - 1;

                return currentTrackNumber;
            case RepeatTrack:
                return currentTrackNumber;
            default:
                return -1;
        }
    }

    /**
     * Mirror of getPreviousTrackNumber. With NoRepeat, stepping past the last index gives -1, so 4
     * of 5 gives -1. RepeatAll wraps to 0, RepeatTrack repeats the same index, and other modes
     * give -1. Callers read -1 as no next track.
     */
    private int getNextTrackNumber( int currentTrackNumber)
    {
        if( currentTrackNumber == -1)
            return -1;

        if( playbackQueue.size() == 0)
            return -1;

        switch( playerState.getRepeatMode())
        {
            case NoRepeat:
                currentTrackNumber = currentTrackNumber + 1;
                if( currentTrackNumber >= playbackQueue.size())
                    currentTrackNumber = -1;

                return currentTrackNumber;

            case RepeatAll:
                currentTrackNumber = currentTrackNumber + 1;

                if( currentTrackNumber >= playbackQueue.size())
                    currentTrackNumber = 0;

                return currentTrackNumber;
            case RepeatTrack:
                return currentTrackNumber;
            default:
                return -1;
        }
    }

    private void clearPreviousNextFlags(PlayerState playerState)
    {
        playerState.setCanPrevious(false);
        playerState.setCanNext(false);
    }

    /**
     * Copies the can-previous and can-next bits computed by getPreviousNextFlags into the given
     * state.
     */
    private void setPreviousNextFlags(PlayerState playerState)
    {
        int previousNextFlags = getPreviousNextFlags();
        playerState.setCanPrevious((previousNextFlags & PlayerState.CAN_PREVIOUS_FLAG) != 0);
        playerState.setCanNext( (previousNextFlags & PlayerState.CAN_NEXT_FLAG) != 0);
    }

    private int getCanSeekFlag()
    {
        return canSeek() ? PlayerState.CAN_SEEK_FLAG : 0;
    }

    /**
     * Derives lock needs from the state. Paused only keeps the service referenced. Active and
     * transitioning states also want the wake lock and the wifi locks. Every other state lets both
     * go: the wake lock after WAKE_LOCK_DELAY and the wifi lock after its three-minute timer.
     */
    private void updateLocks()
    {
        boolean wakeLock = false;
        boolean keepServiceAlive = false;
        switch( state)
        {
            case IMediaPlayer.PAUSED_STATE:
                keepServiceAlive = true;
                break;

            case IMediaPlayer.SEEK_TRANSITIONING_STATE:
            case IMediaPlayer.PREPARING_STATE:
            case IMediaPlayer.PREPARED_STATE:
            case IMediaPlayer.PLAYING_STATE:
            case IMediaPlayer.PLAYBACK_COMPLETE_STATE:
            case IMediaPlayer.TRANSITIONING_STATE:
                wakeLock = true;
                keepServiceAlive = true;
                break;

        }

        if( wakeLock)
        {
            // Each refresh sets or clears its own reason bit, so the shared wifi lock follows UPnP
            // focus, internet content and a DLNA target together.
            refreshWifiUpnpLock();
            refreshWifiContentLock();
            refreshWifiTargetLock();
            setWakeLock(true);
        }
        else
        {
            releaseAllWifiLocks();
            setWakeLock(false);
        }

        setKeepServiceAlive(keepServiceAlive);
    }


    /**
     * Holds at most one reference for playback. It is called on every published state, but only a
     * change of the flag touches the count, so repeated calls neither inflate nor drain it.
     */
    private void setKeepServiceAlive( boolean keepAlive) // affects the reference counter.
    {
        if( mKeepServiceAlive != keepAlive)
        {
            mKeepServiceAlive = keepAlive;
            if(mKeepServiceAlive)
                addReference();
            else
                removeReference();
        }
    }

    /**
     * Acquires a partial wake lock the first time it is wanted and cancels any pending delayed
     * release. When the lock is no longer wanted it only schedules the release. Because an
     * existing lock object is reused, acquire runs once per lock, and the single later release
     * balances it.
     */
    private void setWakeLock( boolean haveWakeLock)
    {
        if( haveWakeLock != hasWakeLock)
        {
            hasWakeLock = haveWakeLock;
            if(hasWakeLock)
            {
                stopWakeLockTimer();
                if (wakeLock == null)
                {
                    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.netcaster:LocalPlayerservice");
                    wakeLock.setReferenceCounted(true);
                    wakeLock.acquire();
                }
            }
            else
            {
                startWakeLockTimer();
            }
        }


    }

    private void stopWakeLockTimer()
    {
        handler.removeCallbacks(wakeLockRunnable);
    }

    private void startWakeLockTimer()
    {
        handler.postDelayed(wakeLockRunnable, WAKE_LOCK_DELAY);
    }

    /**
     * Immediate release used on destroy. It cancels the delayed release, releases the lock now and
     * clears hasWakeLock, so a later setWakeLock(true) would create a fresh lock.
     */
    private void cancelWakeLock()
    {
        stopWakeLockTimer();
        if( wakeLock != null)
        {
            try
            {
                wakeLock.release();
            }
            catch(Throwable t)
            {
            }
            wakeLock = null;

        }

        hasWakeLock = false;
    }

    /**
     * Can-next follows getNextTrackNumber. Can-previous is also set when previous would rewind
     * instead, that is at 10 s or later in a playing, paused or completed track without UPnP
     * focus. For example, 15 s into the first track of a NoRepeat queue still allows previous,
     * although no earlier track exists.
     */
    private int getPreviousNextFlags()
    {
        int flags = 0;
        if(getNextTrackNumber(currentPlaybackPosition) != -1)
            flags |= PlayerState.CAN_NEXT_FLAG;

        if( (state == IMediaPlayer.PLAYING_STATE || state == IMediaPlayer.PAUSED_STATE || state == IMediaPlayer.PLAYBACK_COMPLETE_STATE) &&
            previousDoesRewind() && !getUpnpHasFocus())
            flags |= PlayerState.CAN_PREVIOUS_FLAG;
        else
            if(getPreviousTrackNumber(currentPlaybackPosition) != -1)
                flags |= PlayerState.CAN_PREVIOUS_FLAG;

        return flags;
    }

    // Set up the current playback item or cue it up.
    private void maybeCueTrack() {
        if( state == IMediaPlayer.IDLE_STATE || state == IMediaPlayer.STOPPED_STATE) {
            if( currentPlaybackPosition == -1 || currentPlaybackPosition >= playbackQueue.size()) {
                // Queue exhausted.
                if( state != IMediaPlayer.STOPPED_STATE) {
                    setState(IMediaPlayer.STOPPED_STATE);
                    cancelCueNextTrack();
                }
                return;
            }

            PlaybackItem playbackItem = peekCurrentPlaybackItem();
            if(playbackItem != null) {
                if(playbackItem.metadata != null) {
                    startTrack(playbackItem);
                    return;
                }
            }

            maybeStartMetadataRequest();

        }
        maybeCueNextTrack();
    }

    /**
     * Called after a track starts. It marks that the following item should be pre-cued and forgets
     * the remembered next item, then requests its metadata if missing and cues it if ready.
     */
    private void startNextTrackRequest()
    {
        nextTrackRequested = true;

        nextPlaybackItem = null;
        maybeStartMetadataRequest();
        maybeCueNextTrack();
    }

    /**
     * Stops pre-cueing and tells the player to drop any next data source it was given.
     */
    private void cancelCueNextTrack()
    {
        nextTrackRequested = false;
        setNextPlaybackItem(null);
    }

    /**
     * Works only while a next track is requested and the player is playing or paused. An item with
     * metadata is handed over, a missing next item clears the player's next source, and an item
     * still without metadata waits for the request started below.
     */
    private void maybeCueNextTrack()
    {
        if( nextTrackRequested)
        {
            if( state == IMediaPlayer.PLAYING_STATE || state == IMediaPlayer.PAUSED_STATE) {
                PlaybackItem playbackItem = peekNextPlaybackItem();
                if( playbackItem != null) {
                    if( playbackItem.metadata != null)
                        setNextPlaybackItem( playbackItem);
                }
                else
                    setNextPlaybackItem(null);
            }

            maybeStartMetadataRequest();
        }

    }

    /**
     * Immediate release used on destroy, skipping the three-minute grace period.
     */
    private void cancelWifiLock()
    {
        stopWifiLockTimer();
        if( wifiLock != null)
        {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Adds a reason bit and cancels any pending delayed release. The platform lock is created and
     * acquired only when none is held, so its one acquire is balanced by the single release in
     * wifiLockTimer or cancelWifiLock.
     */
    private void aquireWifiLock(int wifiLockFlag)
    {
        wifiLockFlags |= wifiLockFlag;
    	stopWifiLockTimer();
        if( wifiLock != null)
        	return;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, "PlayerService");

        wifiLock.setReferenceCounted(true);
        wifiLock.acquire();
    }

    /**
     * Clears a reason bit only if it was set, and delays the release through wifiLockTimer once
     * the last bit is gone. For example, flags 5 (content and UPnP) losing the content bit become
     * 4 and the lock stays; losing UPnP next gives 0 and starts the timer.
     */
    private void releaseWifiLock(int wifiLockFlag)
    {
        if((wifiLockFlags & wifiLockFlag) != 0)
        {
            wifiLockFlags &= ~wifiLockFlag;
            if(wifiLockFlags == 0)
            {
            	// The wifi lock is released later by the wifi lock timer.
            	startWifiLockTimer();
            }
        }
    }

    private void refreshWifiContentLock()
    {
        if(playingInternetContent)
            aquireWifiLock(WIFI_CONTENT_LOCK);
        else
            releaseWifiLock(WIFI_CONTENT_LOCK);
    }

    private void refreshWifiUpnpLock()
    {
        if( getUpnpHasFocus())
            aquireWifiLock(WIFI_UPNP_LOCK);
        else
            releaseWifiLock(WIFI_UPNP_LOCK);
    }

    /**
     * Drops every reason at once when the state no longer needs the locks. The timer starts only
     * if some reason was set.
     */
    private void releaseAllWifiLocks()
    {
    	if( wifiLockFlags != 0)
    	{
    		wifiLockFlags = 0;
    		startWifiLockTimer();
    	}
    }

    /**
     * Holds the wifi lock for as long as a DLNA renderer is the active player type.
     */
    private void refreshWifiTargetLock()
    {
    	if(m_currentPlayerType == DLNA_PLAYER_TYPE)
            aquireWifiLock( WIFI_TARGET_LOCK);
    	else
            releaseWifiLock(WIFI_TARGET_LOCK);

    }


    /**
     * Any scheme other than content:, such as http, counts as network content and sets the content
     * bit.
     */
    private void refreshWifiContentLock( String contentUri)
    {
        playingInternetContent = !contentUri.startsWith( "content:");
        refreshWifiContentLock();
    }

    /**
     * Starts an item whose metadata is known. It cancels pre-cueing, publishes the playlist
     * position, creates a player if none exists, picks the preferred resource and applies a
     * matching resume record. It then hands the resource to the player and begins pre-cueing the
     * following item. A failure reports an error, moves to ERROR and removes the item from the
     * queue.
     */
    private void startTrack( PlaybackItem playbackItem)
    {
        try
        {
            cancelCueNextTrack();
            setState( IMediaPlayer.INITIALIZING_STATE);
            playerState.setPlaylistPosition( playbackItem.playlistPosition);
            playerState.setPlaylistItemID( playbackItem.id);
            playerState.setPlaylistItems( playbackQueue.size());
            if( currentMediaPlayer == null)
            {
                setMediaPlayer( createMediaPlayer());
                setState( IMediaPlayer.INITIALIZING_STATE);
            }

            TrackMetadata metadata = playbackItem.metadata;
            metadata.setMediaItemId( playbackItem.id);
            metadata.setPlaylistPosition( playbackItem.id, playbackItem.playlistPosition, playbackQueue.size());
            int preferredResource = metadata.getPreferredResource();
            List<MediaResource> resources = metadata.getResources();
            if( resources == null)
            {
                setState( IMediaPlayer.ERROR_STATE);
                return;
            }

            // A preferred index beyond the list falls back to the first resource; for example
            // index 2 with two resources, left after tryNextAudioFormat stepped past the end,
            // becomes 0.
            if( preferredResource >= resources.size())
            {
                metadata.setPreferredResource( 0);
                preferredResource = 0;
            }

            // The empty-list check comes after the clamp. An empty list throws, and the catch
            // below reports it.
            if( resources.size() == 0)
                throw new Exception( getString( R.string.no_resource_url_provided_error));

            MediaResource mediaResource = metadata.getResources().get( preferredResource);
            refreshWifiContentLock( mediaResource.getUrl());

            int startPosition = 0;
            int startState = IMediaPlayer.PLAYING_STATE;
            // The resume record applies only to an equivalent item, meaning the same device, node
            // and id. For any other item it is discarded, so a stale position is not applied to a
            // different track. The stored duration is restored so a saved position has a length
            // before the player reports one.
            if( mResumeRecord != null)
            {
                if( playbackItem.isEquivalent( mResumeRecord.playbackItem))
                {
                    startPosition = mResumeRecord.resumePosition;
                    startState = mResumeRecord.resumeState;
                    trackLengthMs = mResumeRecord.resumeDuration;
                }
                else
                    mResumeRecord = null;
            }

            // The item and position change together under videoPositionSync, so
            // getSavedVideoPosition on a binder thread cannot pair the new item with the old
            // position.
            synchronized( videoPositionSync)
            {
                currentPlaybackItem = playbackItem;
                positionMs = startPosition;
            }

            playbackItem.metadata.setPlaylistPosition( playerState.getItemId(), playerState.getPlaylistPosition(), playerState.getPlaylistItems());
            // The last argument tells the player whether this is UPnP-controlled playback;
            // startState says whether to begin playing or paused.
            currentMediaPlayer.setDataSource( this, playbackItem.metadata, mediaResource, startPosition, startState, upnpHasFocus);
            // startNextTrackRequest also asks for metadata; that second ask is skipped while a
            // request is already running.
            maybeStartMetadataRequest();
            startNextTrackRequest();
        }
        catch( IllegalArgumentException x)
        {
            firePlayerError( "Illegal argument. " + x.getMessage());
            setState( IMediaPlayer.ERROR_STATE);
            removePlaybackItem( playbackItem);
        }
        catch( SecurityException x)
        {
            firePlayerError( getString( R.string.permission_denied_error) + " " + x.getMessage());
            setState( IMediaPlayer.ERROR_STATE);
            removePlaybackItem( playbackItem);
        }
        catch( IllegalStateException x)
        {
            firePlayerError( getString( R.string.illegal_player_state_error) + " " + x.getMessage());
            setState( IMediaPlayer.ERROR_STATE);
            removePlaybackItem( playbackItem);
        }
        catch( IOException x)
        {
            firePlayerError( getString( R.string.cant_open_media_file_error) + " " + x.getMessage());
            setState( IMediaPlayer.ERROR_STATE);
            removePlaybackItem( playbackItem);
        }
        catch( Exception x)
        {
            firePlayerError( x.getMessage());
            setState( IMediaPlayer.ERROR_STATE);
            removePlaybackItem( playbackItem);
        }
    }

    /**
     * Cancels a pending death timer and increments the count under stateLock. Binder threads call
     * it directly through PlayerService.addReference and getForegroundPlayerServices.
     */
    private int addReference()
    {
        stopDeathTimer();
        synchronized( stateLock)
        {
            return ++references;
        }
    }

    /**
     * Acts only on a real change. The volume reported to observers is read back from the player,
     * together with the last stream type and mute state, so observers see the value the player
     * actually holds.
     */
    protected void setVolume( int newVolume)
    {
        if( currentMediaPlayer == null)
            return;
        if (currentMediaPlayer.getVolume() != newVolume)
        {
            currentMediaPlayer.setVolume(newVolume);
            fireVolumeChange(lastVolumeType, lastIsMuted, currentMediaPlayer.getVolume(), currentMediaPlayer.getMaxVolume());
        }
    }

    /**
     * Ignored unless the current player can seek.
     */
    protected void joystickChange( float x, float y)
    {
        if( currentMediaPlayer != null && currentMediaPlayer.canSeek())
            currentMediaPlayer.joystickChange( x, y);
    }

    protected void setMute( boolean mute)
    {
        if( currentMediaPlayer != null)
            currentMediaPlayer.setMute( this, mute);
    }

    protected void toggleMute()
    {
        if( currentMediaPlayer != null)
            currentMediaPlayer.toggleMute(this);
    }

    /**
     * allowErrors lets an error caused by this user action show its toast at once; volumeDown does
     * the same.
     */
    protected void volumeUp()
    {
        allowErrors();
        if( currentMediaPlayer != null)
            currentMediaPlayer.volumeUp( this);
    }

    protected void volumeDown()
    {
        allowErrors();
        if( currentMediaPlayer != null)
            currentMediaPlayer.volumeDown(this);
    }

    /**
     * Resets the player and returns to IDLE, which then tries to cue the item at the current
     * index.
     */
    protected void reset()
    {
        if( currentMediaPlayer == null)
            return;

        currentMediaPlayer.reset();
        setState( IMediaPlayer.IDLE_STATE);
    }

    /**
     * The error is stored in playerState before the ERROR transition publishes it to observers.
     */
    protected void onForegroundUpnpError( int errorCode, String errorMessage)
    {
        playerState.setForegroundUpnpErrorCode( errorCode);
        playerState.setForegroundUpnpErrorMessage( errorMessage);
        setState(IMediaPlayer.ERROR_STATE);

    }

    public int getVolume()
    {
        if( currentMediaPlayer != null)
            return currentMediaPlayer.getVolume();

        return 0;
    }

    public int getMaxVolume()
    {
        if( currentMediaPlayer != null)
            return currentMediaPlayer.getMaxVolume();

        return 0;
    }

    /**
     * Called from binder threads. For the item now playing, the live position is used, passed
     * through VideoPositionDatabase.getSavePosition with the track length, so a caller sees
     * progress not yet written. Any other video is looked up in the database. Both branches read
     * under videoPositionSync.
     */
    public long getSavedVideoPosition( String deviceID, String nodeID, String videoTitle)
    {
        synchronized(videoPositionSync)
        {
            if(currentPlaybackItem != null)
                if(currentPlaybackItem.deviceID.equals(deviceID) && currentPlaybackItem.nodeID.equals(nodeID))
                    return VideoPositionDatabase.getSavePosition( positionMs, trackLengthMs);

            return videoPositionDatabase.getVideoPosition(deviceID, nodeID, videoTitle);
        }
    }

    /**
     * Also runs on the binder thread; the lock orders it with the reads in getSavedVideoPosition.
     */
    public void saveVideoPosition(String deviceID, String nodeID, String videoTitle, long position, long fileLength)
    {
        synchronized(videoPositionSync)
        {
            videoPositionDatabase.saveVideoPosition( deviceID, nodeID, videoTitle, position, fileLength);
        }

    }

    /**
     * This method and the two after it forward state, seekability and progress reported by a
     * foreground player UI to the current player; without a player they do nothing.
     */
    protected void setForegroundState( int mediaPlayerState)
    {
        if( currentMediaPlayer != null)
            currentMediaPlayer.setForegroundState( mediaPlayerState);
    }

    private void setForegroundCanSeek( boolean canSeek)
    {
        if( currentMediaPlayer != null)
            currentMediaPlayer.setForegroundCanSeek(canSeek);
    }

    protected void updateForegroundPlayerPosition( long position, long duration)
    {
        if( currentMediaPlayer != null)
            currentMediaPlayer.updateForegroundPlayerPosition( position, duration);
    }

    /**
     * Accepted only while preparing, so a late notice cannot pull the state back from playing or
     * paused.
     */
    protected void onPrepared()
    {
        if( state == IMediaPlayer.PREPARING_STATE)
            setState( IMediaPlayer.PREPARED_STATE);
    }

    /**
     * Stored so createMediaPlayer can attach it to later local image players; it is attached now
     * only when the current player is a LocalImagePlayer.
     */
    protected void setImageDatasourceListener( IDatasourceListener imageDatasourceListener)
    {
        this.imageDatasourceListener = imageDatasourceListener;

        if( currentMediaPlayer != null)
            if( currentMediaPlayer instanceof LocalImagePlayer)
                currentMediaPlayer.setDatasourceListener( imageDatasourceListener);
    }

    /**
     * Stored for later local video players created by createMediaPlayer, and attached now only to
     * a current LocalVideoPlayer.
     */
    protected void setVideoDatasourceListener( IDatasourceListener videoDatasourceListener )
    {
        this.videoDatasourceListener = videoDatasourceListener;

        if( currentMediaPlayer != null)
            if( currentMediaPlayer instanceof LocalVideoPlayer)
                currentMediaPlayer.setDatasourceListener( videoDatasourceListener);
    }

    /**
     * Stored, and attached now only when the current player is a MediaRouterPlayer.
     */
    protected void setChromecastDatasourceListener( IDatasourceListener chromecastDatasourceListener)
    {
        this.chromecastDatasourceListener = chromecastDatasourceListener;

        if( currentMediaPlayer != null)
            if( currentMediaPlayer instanceof MediaRouterPlayer)
                currentMediaPlayer.setDatasourceListener( chromecastDatasourceListener);
    }

    /**
     * True only for the reserved $localDevice$ id; with no device at all, the result is false.
     */
    public boolean isLocalDevice() {
        if( currentOutputDevice == null)
            return false;
        String deviceID = currentOutputDevice.getDeviceId();
        return deviceID.equals( "$localDevice$");
    }

    /**
     * Switches the output device. The same device id only refreshes the device info and server
     * address, leaving playback alone. A different device saves the video position, records a
     * resume point unless UPnP has focus, and destroys the old player. It then picks the player
     * type for the new device and media type, creates the player and goes IDLE so the resumed or
     * current item is cued. A null device only tells observers there is no output.
     */
    public void setDevice( ClientDeviceInfo upnpDevice, boolean userAction)
    {
        if( currentOutputDevice != null && upnpDevice != null)
        {
            if(currentOutputDevice.getDeviceId().equals(upnpDevice.getDeviceId()))
            {
                currentOutputDevice = upnpDevice;
                updateWebServerAddressForDevice();
                return;
            }
        }

        currentOutputDevice = upnpDevice;

        updateWebServerAddressForDevice();
        if(currentOutputDevice != null)
        {
            playerState.setOutputDeviceID(currentOutputDevice.getDeviceId());
            ResumeRecord resumePlaybackItem = getResumePlaybackItem();
            if( resumePlaybackItem != null)
                saveCurrentVideoPosition(resumePlaybackItem.playbackItem, resumePlaybackItem.resumePosition, resumePlaybackItem.resumeDuration);

            // Under UPnP focus nothing is resumed on the new device.
            if( getUpnpHasFocus())
                resumePlaybackItem = null;

            mResumeRecord = resumePlaybackItem;
            setMediaPlayer( null);
            fireSubtitleTrackChanged(-1, null);
            resetNextAudioFormat();

            // A switch not made by the user, such as the fallback after a remote session ends,
            // resumes paused instead of playing.
            if( resumePlaybackItem != null && !userAction && resumePlaybackItem.resumeState == IMediaPlayer.PLAYING_STATE)
                resumePlaybackItem.resumeState = IMediaPlayer.PAUSED_STATE;

            if( resumePlaybackItem != null)
            {
                m_currentMediaType = resumePlaybackItem.playbackItem.itemType;
                m_currentPlayerType = getMediaPlayerType( resumePlaybackItem.playbackItem.itemType, currentOutputDevice);
                // indexOf matches by reference, since PlaybackItem keeps identity equality. The
                // index is found only if the snapshot's item is still in the queue; otherwise it
                // becomes -1, and IDLE then stops.
                currentPlaybackPosition = playbackQueue.indexOf(resumePlaybackItem.playbackItem);
                // Moving playback onto this device resumes paused as well.
                if (isLocalDevice() && resumePlaybackItem.resumeState == IMediaPlayer.PLAYING_STATE)
                    resumePlaybackItem.resumeState = IMediaPlayer.PAUSED_STATE;
            }
            else
                m_currentPlayerType = getMediaPlayerType( m_currentMediaType, currentOutputDevice);

            setMediaPlayer( createMediaPlayer());

            fireOutputDeviceChanged( currentOutputDevice.getDeviceId());
            setState( IMediaPlayer.IDLE_STATE);
        }
        else
        {
            fireOutputDeviceChanged( null);
        }

        maybeStartMetadataRequest();
        maybeCueTrack();
        firePlayerStateChanges();
    }

    /**
     * Marks a finished video by saving its first resource's duration as both position and length.
     * Any failure, such as a missing resource, is logged and ignored.
     */
    private void saveCurrentVideoPositionCompleted()
    {
        if( currentPlaybackItem == null)
            return;
        if( currentPlaybackItem.metadata == null)
            return;
        if( !currentPlaybackItem.isVideo())
            return;

        try
        {
            MediaResource mediaResource = currentPlaybackItem.metadata.getResources().get(0);
            long fileLength = mediaResource.getDuration();
            saveCurrentVideoPosition( currentPlaybackItem, fileLength, fileLength);
        }
        catch( Exception x)
        {
            Log.error("Can't mark video as played.", x);
        }
    }

    /**
     * Writes to the database only for video items that have metadata. A nonzero position with an
     * unknown length of 0 is dropped, while position 0 is saved even without a length.
     */
    private void saveCurrentVideoPosition( PlaybackItem playbackItem, long position, long fileLength)
    {
        if( playbackItem == null)
            return;

        if ( playbackItem.metadata == null)
            return;

        if( !playbackItem.isVideo())
            return;

        TrackMetadata track = playbackItem.metadata;

        if( playbackItem.itemType == MediaItem.VIDEO_ITEM_TYPE) {
            // A position without a known length is not saved.
            if( position != 0 && fileLength == 0)
                return;

            videoPositionDatabase.saveVideoPosition( track.getDeviceID(), track.getNodeID(), track.getTitle(), position, fileLength);
        }
    }

    /**
     * Uses the same snapshot as a device switch, so the saved item and position depend on the
     * state; when idle or complete the snapshot is the next item at position 0.
     */
    private void saveCurrentVideoPosition()
    {
        ResumeRecord resumePlaybackItem = getResumePlaybackItem();
        if( resumePlaybackItem == null)
            return;

        if( !resumePlaybackItem.playbackItem.isVideo())
            return;

        saveCurrentVideoPosition( resumePlaybackItem.playbackItem, resumePlaybackItem.resumePosition, resumePlaybackItem.resumeDuration);
    }

    /**
     * A media-router device wins first, and any non-local device id means a DLNA renderer. Only
     * the local device splits by media type, and unknown types fall back to the local audio
     * player.
     */
    private int getMediaPlayerType( int mediaType, ClientDeviceInfo device) {
        if( device.isMediaRouterDevice())
            return MEDIA_ROUTER_PLAYER_TYPE;

        String deviceID = device.getDeviceId();
        if( !"$localDevice$".equals( deviceID))
            return DLNA_PLAYER_TYPE;

        switch( mediaType) {
            case MediaItem.AUDIO_ITEM_TYPE:
                return LOCAL_AUDIO_PLAYER_TYPE;
            case MediaItem.IMAGE_ITEM_TYPE:
                return LOCAL_IMAGE_PLAYER_TYPE;
            case MediaItem.VIDEO_ITEM_TYPE:
                return LOCAL_VIDEO_PLAYER_TYPE;
            default:
                return LOCAL_AUDIO_PLAYER_TYPE;

        }
    }

    /**
     * Receives progress and lifecycle callbacks from a subtitle conversion and reposts them to the
     * handler before notifying observers. started records whether a start was seen, so stop and
     * error are each reported only after a start.
     */
    private class SubtitleStatusHandler implements SubtitleTrackProvider.SubtitleProgressCallback {
        private boolean cancelled;
        private boolean started;

        /**
         * Each progress report is posted to the main thread and forwarded once to every observer.
         */
        @Override
        public boolean onSubtitleProgress(final long max, final long progress, final long total) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireOnSubtitleProgress(max, progress, total);
                }
            });
            return cancelled;
        }

        public void release() {
            cancel();
        }

        /**
         * Runs the stop path when a conversion had started, so observers see it end.
         */
        public void cancel()
        {
            synchronized (this)
            {
                if(started)
                    onStopSubtitleConversion();

                started = false;
            }
        }

        @Override
        public boolean isCancelled()
        {
            synchronized (this)
            {
                return false;
            }
        }

        /**
         * started is set on the main thread when the posted runnable runs, so the stop and error
         * runnables posted after it see the flag.
         */
        @Override
        public void onStartSubtitleConversion() {
            LocalPlayerService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    started = true;
                    if( !cancelled)
                        fireOnStartSubtitleConversion();
                }
            });
        }

        @Override
        public void onStopSubtitleConversion() {
            LocalPlayerService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if( started) {
                        started = false;
                        if (!cancelled)
                            fireOnStopSubtitleConversion();
                    }
                }
            });
        }

        @Override
        public void onSubtitleConversionError(final String errorMessage) {
            LocalPlayerService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        started = false;
                        fireOnSubtitleConversionError(errorMessage);
                    }
                }
            });
        }

    }

    /**
     * Notification pattern shared by the fire methods below. Observers are iterated with the
     * list's iterator lock held, any observer whose binder call throws RemoteException is
     * collected, and those are removed only after iteration ends.
     */
    private void fireOnSubtitleProgress( long max, long progress, long total) {
        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onSubtitleProgress( max, progress, total);
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers(badObservers);
    }

    /**
     * Forwards a conversion error message to every observer; failing observers are dropped
     * afterwards.
     */
    private void fireOnSubtitleConversionError(String errorMessage) {
        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers) {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers) {
                    try {
                        observer.onSubtitleConversionError(errorMessage);
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }
        removeBadObservers(badObservers);
    }

    /**
     * Tells observers a conversion ended; failing observers are dropped afterwards.
     */
    private void fireOnStopSubtitleConversion()
    {
        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers) {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onStopSubtitleConversion();
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }
        removeBadObservers(badObservers);
    }

    /**
     * Tells observers a conversion began; failing observers are dropped afterwards.
     */
    private void fireOnStartSubtitleConversion() {
        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onStartSubtitleConversion();
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }
        removeBadObservers(badObservers);
    }

    /**
     * Builds the player for m_currentPlayerType, or null for the null type, after clearing seek
     * bookkeeping that belonged to the old player. It tells the notification whether the player is
     * a media router, and it attaches the stored video or image datasource listener to local video
     * and image players. The caller must pass the result to setMediaPlayer, which wires the state
     * listener.
     */
    private IMediaPlayer createMediaPlayer()
    {
        seekOutstanding = false;
        pendingSeekPosition = -1;
        IMediaPlayer mediaPlayer = null;

        switch( m_currentPlayerType)
        {
            case LOCAL_AUDIO_PLAYER_TYPE:
                mediaPlayer = new LocalAudioPlayer(this);
                break;
            case LOCAL_IMAGE_PLAYER_TYPE:
                mediaPlayer = new LocalImagePlayer(this);
                break;
            case LOCAL_VIDEO_PLAYER_TYPE:
                mediaPlayer = new LocalVideoPlayer(this);
                break;
            case DLNA_PLAYER_TYPE:
                mediaPlayer = new UpnpMediaPlayer(this, currentOutputDevice);
                break;
            case MEDIA_ROUTER_PLAYER_TYPE:
                mediaPlayer = new MediaRouterPlayer( this, currentOutputDevice);
                break;
            case NULL_PLAYER_TYPE:
                mediaPlayer = null;
                break;

        }

        PlayerNotification playerNotification = m_playerNotification;
        if( playerNotification != null)
            playerNotification.setIsMediaRouter(m_currentPlayerType == MEDIA_ROUTER_PLAYER_TYPE);

        // Requires a current output device; onCreate sets the local device before the first call.
        playerState.setOutputDeviceID(currentOutputDevice.getDeviceId());
        if( mediaPlayer != null)
        {
            if( m_currentPlayerType == LOCAL_VIDEO_PLAYER_TYPE)
                mediaPlayer.setDatasourceListener(videoDatasourceListener);
            else
                if( m_currentPlayerType == LOCAL_IMAGE_PLAYER_TYPE)
                    mediaPlayer.setDatasourceListener(imageDatasourceListener);
        }
        return mediaPlayer;
    }

    /**
     * Binder interface for a foreground player UI. Calls arrive on binder threads and are posted
     * to the main handler, so they run in order with other state changes. release drops the
     * reference taken when getForegroundPlayerServices handed this object out.
     */
    public IForegroundPlayerServices foregroundPlayerServices = new IForegroundPlayerServices.Stub() {
        @Override
        public void release() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.removeReference();
                }
            });
        }

        @Override
        public void onPrepared() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.onPrepared();
                }
            });
        }

        @Override
        public void setVideoDatasourceListener(final IDatasourceListener videoDatasourceListener) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setVideoDatasourceListener(videoDatasourceListener);
                }
            });
        }

        @Override
        public void setImageDatasourceListener(final IDatasourceListener imageDatasourceListener) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setImageDatasourceListener(imageDatasourceListener);
                }
            });
        }

        @Override
        public void setForegroundState(final int state) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setForegroundState(state);
                }
            });
        }

        @Override
        public void setCanSeek(final boolean canSeek) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setForegroundCanSeek(canSeek);
                }
            });
        }

        @Override
        public void seekComplete() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.seekComplete();
                }
            });
        }

        @Override
        public void updatePosition(final long position, final long duration) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.updateForegroundPlayerPosition( position, duration);
                }
            });
        }

        @Override
        public void setCurrentVolume(final int streamType, final boolean mute, final int currentVolume, final int maxVolume) throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    setForegroundVolumeSettings(streamType, mute, currentVolume, maxVolume);
                }
            });
        }

        @Override
        public int getVersion() throws RemoteException {
            return 100;
        }
    };

    /**
     * Binder object returned from onBind. Commands that touch playback are posted to the main
     * handler. Observer registration, video position reads and writes, volume reads, MIME checks
     * and reference counting run directly on the calling binder thread.
     */
    public class PlayerService extends IPlayerService.Stub implements IBinder.DeathRecipient
    {

        public PlayerService()
        {
            linkToDeath( this, 0);
        }

        @Override
        public void play() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.play();
                }
            });
        }


        @Override
        public void stop() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.stop();
                }
            });
        }

        @Override
        public void stopIfHasFocus() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.stopIfHasFocus();
                }
            });
        }

        @Override
        public void upnpStopCommand() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.upnpStopCommand();
                }
            });

        }

        @Override
        public void pause() throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.pause();
                }
            });
        }

        /**
         * Registers the observer under the observers' monitor and immediately replays the current
         * ready state, progress, metadata, a copy of the player state, volume, subtitle tracks and
         * output device, so a new observer needs no separate query.
         */
        @Override
        public int addPlayerStateObserver(IPlayerStateObserver observer)
                throws RemoteException {

            int id;

            synchronized( playerObservers) {
                id = ++playerObserverID;
                handleToPlayerObserver.put(id, observer);
                playerObservers.add(observer);
                observer.onReadyStateChanged( readyState);
                observer.updateProgress( (long) positionMs, (long) trackLengthMs);
                PlayerState playerState = new PlayerState( LocalPlayerService.this.playerState);
                observer.onMetadataChanged( currentPlayerMetadata);
                observer.updateState( playerState);
                observer.onVolumeChanged( lastVolumeType, lastIsMuted, lastVolume, lastMaxVolume);
                observer.onSubtitleTracksChanged( activeSubtitleTrack, subtitleTracks);
                if( currentOutputDevice != null)
                    observer.onOutputDeviceChanged( currentOutputDevice.getDeviceId());
            }
            return id;
        }

        /**
         * Returns false for an unknown or already removed handle.
         */
        @Override
        public boolean removePlayerStateObserver(
                int observerHandle) throws RemoteException {

            synchronized( playerObservers) {
                IPlayerStateObserver observer = handleToPlayerObserver.get(observerHandle);
                if(observer != null)
                {
                    handleToPlayerObserver.remove(observerHandle);
                    playerObservers.remove(observer);
                    return true;
                }
                return false;
            }
        }


        @Override
        public void setRepeatMode(final RepeatMode repeatMode) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setRepeatMode(repeatMode);
                }
            });
        }


        /**
         * Only records the mode in playerState and publishes it; the queue order is not changed
         * here.
         */
        @Override
        public void setShuffleMode(final boolean shuffleMode) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playerState.setShuffleMode(shuffleMode);
                    firePlayerStateChanges();
                }
            });
        }


        @Override
        public void nextTrack() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.nextTrack();
                }
            });
        }


        @Override
        public void previousTrack() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.previousTrack();
                }
            });
        }


        @Override
        public void seek( long positionMs) throws RemoteException {
            // The position is narrowed to int before posting; values past Integer.MAX_VALUE ms,
            // about 24.8 days, wrap around.
            final int p = (int) positionMs;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.seek(p);
                }
            });
        }

        @Override
        public void seekToTrack(int track) throws RemoteException {
            final int t = track;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.seekToTrack(t);
                }
            });
        }

        @Override
        public void setSupportedAudioFormats(int supportFlags) throws RemoteException {
            final int s = supportFlags;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setSupportedAudioFormats(s);
                }
            });
        }

        @Override
        public void setVolume(int volume) throws RemoteException {
            final int v = volume;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setVolume(v);
                }
            });
        }


        @Override
        public void updateTrackQueue( final MediaItem[] mediaItems, final int selectedTrack, final long positionMs, final boolean changingMediaSource) throws RemoteException {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.updateTrackQueue(mediaItems, selectedTrack, positionMs, changingMediaSource);
                }
            });
        }

        @Override
        public void setDevice(final ClientDeviceInfo clientDeviceInfo, final boolean userChangedDevice) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setDevice(clientDeviceInfo, userChangedDevice);
                }
            });
        }

        @Override
        public void setPlayerAttached(final boolean value) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setPlayerAttached(value);
                }
            });
        }

        /**
         * Takes a reference that the foreground client gives back through release on the returned
         * object.
         */
        @Override
        public IForegroundPlayerServices getForegroundPlayerServices() throws RemoteException
        {
            addReference();
            return LocalPlayerService.this.foregroundPlayerServices;
        }

        /**
         * Runs on the binder thread; the service method holds videoPositionSync around the
         * database write.
         */
        @Override
        public void saveVideoPosition(final String deviceID, final String nodeID, final String title, final long position, final long fileLength) throws RemoteException {
            LocalPlayerService.this.saveVideoPosition( deviceID, nodeID, title, position, fileLength);
        }

        @Override
        public long getSavedVideoPostion(String deviceID, String nodeID, String title) throws RemoteException {
            return LocalPlayerService.this.getSavedVideoPosition( deviceID, nodeID, title);
        }

        @Override
        public int getMaxVolume() throws RemoteException {
            return LocalPlayerService.this.getMaxVolume();
        }

        @Override
        public int getVolume() throws RemoteException {
            return LocalPlayerService.this.getVolume();
        }

        @Override
        public void setAVTransport(final MediaResource mediaResource, final String metadata, final int resumeState)
                throws RemoteException {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setAVTransport( mediaResource, metadata, resumeState);
                }
            });
        }


        @Override
        public void onForegroundUpnpError( final int errorCode, final String errorMessage) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.onForegroundUpnpError(errorCode, errorMessage);
                }
            });
        }

        @Override
        public void reset() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.reset();
                }
            });
        }

        /**
         * audio/L16 PCM is accepted whatever the format flags are. Other types are checked against
         * the list last built by setSupportedAudioFormats, read once into a local so one whole
         * list is used.
         */
        @Override
        public boolean isSupportedMimeType(String mimeType) throws RemoteException {
            MimeTypeList supportedMimeTypes = LocalPlayerService.this.supportedMimeTypes;
            if( mimeType.startsWith("audio/L16"))
                return true;

            return supportedMimeTypes.containsMimeType(mimeType);
        }

        @Override
        public void setChromecastDatasourceListener(final IDatasourceListener chromecastDatasourceListener) throws RemoteException {

            handler.post( new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setChromecastDatasourceListener(chromecastDatasourceListener);
                }
            });
        }

        @Override
        public void setSubtitleTrack(final SubtitleTrack track) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setSubtitleTrack(track);
                }
            });
        }

        @Override
        public void cancelSubtitleConversion() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.cancelSubtitleConversion();
                }
            });
        }

        @Override
        public void onSubtitleDownloaded(final PlayerMetadata mediaMetadata, final String fileName, final String languageCode) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.addDownloadedSubtitle( mediaMetadata, fileName, languageCode);
                }
            });
        }

        @Override
        public void removeCachedSubtitle(final long id) throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.removeCachedSubtitle( id);
                }
            });

        }

        @Override
        public void importSubtitleUri(final String deviceID, final String nodeID, final String subtitleUri) throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.importSubtitleUri( deviceID, nodeID, subtitleUri);
                }
            });
        }

        @Override
        public void setNextAVTransportURI(final MediaResource mediaResource, final String metadata) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setNextAVTransportURI( mediaResource, metadata);
                }
            });
        }

        @Override
        public void volumeUp() throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.volumeUp();
                }
            });

        }

        @Override
        public void volumeDown() throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.volumeDown();
                }
            });
        }

        /**
         * Direct reference counting for clients. Each addReference must be paired with
         * releaseReference, or the count never reaches zero and the death timer never starts.
         */
        @Override
        public void addReference() throws RemoteException {
            LocalPlayerService.this.addReference();
        }

        @Override
        public void releaseReference() throws RemoteException {
            LocalPlayerService.this.removeReference();
        }

        @Override
        public void toggleMute() throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.toggleMute();
                }
            });
        }

        @Override
        public void setMute(final boolean mute) throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.setMute( mute);
                }
            });
        }

        @Override
        public void joystickChange( final float thumbstickX, final float thumbstickY) throws RemoteException
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalPlayerService.this.joystickChange(thumbstickX, thumbstickY);
                }
            });
        }

        @Override
        public void binderDied() {

        }

        @Override
        public int getVersion() throws RemoteException {
            return 100;
        }
    }

    /**
     * Shared capability and status flags published to observers. Setters mark it changed, and
     * firePlayerStateChanges sends a copy.
     */
    PlayerState playerState = new PlayerState();

    /**
     * Only one seek is sent to the player at a time. While one is outstanding, the latest
     * requested position waits in pendingSeekPosition (-1 when none) and is sent on seekComplete,
     * so intermediate positions from rapid requests are dropped.
     */
    boolean seekOutstanding;
    int pendingSeekPosition = -1;

    /**
     * The shown position is updated at once, rounded to whole seconds, without waiting for the
     * player. updatePosition skips polling while the seek is outstanding, so the old position does
     * not overwrite it.
     */
    protected void seek( int positionMs)
    {
        allowErrors();
        if( canSeek())
        {
            if( seekOutstanding)
                pendingSeekPosition = positionMs;
            else
            {
                seekOutstanding = true;
                currentMediaPlayer.seekTo(positionMs);
            }
            setPosition( positionMs, trackLengthMs);
        }
    }

    private boolean canSeek()
    {
        if( currentMediaPlayer != null)
            return currentMediaPlayer.canSeek();

        return false;
    }

    /**
     * Under UPnP focus any requested mode becomes UpnpControl. A real change is stored in
     * preferences and published to observers.
     */
    protected void setRepeatMode( RepeatMode repeatMode)
    {
        if( upnpHasFocus)
            repeatMode = RepeatMode.UpnpControl;
        if( repeatMode == this.repeatMode)
            return;

        this.repeatMode = repeatMode;
        allowErrors();
        servicePreferences.setRepeatMode(repeatMode);

        playerState.setRepeatMode( repeatMode);
        firePlayerStateChanges();
    }

    /**
     * Playing pauses, and paused or focus-lost resumes. While preparing, each toggle flips
     * pausePending, so two quick presses cancel out. Other states ignore the key.
     */
    private void togglePause()
    {
        switch( state)
        {
            case IMediaPlayer.PLAYING_STATE:
                pause();
                break;

            case IMediaPlayer.PREPARING_STATE:
            case IMediaPlayer.PREPARED_STATE:
                pausePending = !pausePending;
                break;

            case IMediaPlayer.PAUSED_STATE:
            case IMediaPlayer.LOST_FOCUS_STATE:
                play();
        }
    }

    /**
     * Allowed only when can-next is set. The index always steps one forward and wraps to 0 at the
     * end. Under RepeatTrack, where can-next is set because the same index repeats, this still
     * moves on to the following item. The player is sent to idle, and the new item's metadata is
     * requested and cued.
     */
    private void nextTrack()
    {
        if( (getPreviousNextFlags() & PlayerState.CAN_NEXT_FLAG) == 0)
            return;

        allowErrors();
        setUpnpHasFocus(false);
        currentPlaybackPosition++;
        if(currentPlaybackPosition >= playbackQueue.size())
            currentPlaybackPosition = 0;
        goToIdle();
        maybeStartMetadataRequest();
        maybeCueTrack();
    }


    /**
     * Jumps to the given queue index without a range check. An index of -1 or past the end leads
     * maybeCueTrack to stop once the state is IDLE.
     */
    protected void seekToTrack( int trackPosition)
    {
        allowErrors();

        currentPlaybackPosition = trackPosition;
        goToIdle();
        maybeStartMetadataRequest();
        maybeCueTrack();
    }

    private boolean previousDoesRewind()
    {
        return positionMs >= PREVIOUS_DOES_REWIND_THRESHOLD_MS;
    }

    /**
     * At 10 s or more, or under UPnP focus, previous means seeking to 0. Otherwise the index steps
     * back by repeat mode, and positionMs is reset to 0 at once, so a quick second press is not
     * taken as a rewind. At the start of a NoRepeat queue nothing happens.
     */
    private void previousTrack()
    {
        allowErrors();
        if(previousDoesRewind() || getUpnpHasFocus())
            seek( 0);
        else
        {
            setUpnpHasFocus(false);
            int previousPosition = getPreviousTrackNumber( currentPlaybackPosition);
            if(previousPosition < 0)
                return;
            currentPlaybackPosition = previousPosition;
            positionMs = 0;

            goToIdle();
            maybeStartMetadataRequest();
            maybeCueTrack();
        }
    }

    /**
     * Returns true when the request is taken. Playing states pause at once, stop polling, and
     * refresh and save the position. Initializing and preparing states record a pending pause,
     * applied when playback starts. Other states return false.
     */
    protected boolean pause()
    {
        allowErrors();
        switch( state)
        {
            case IMediaPlayer.PLAYING_STATE:
            case IMediaPlayer.LOST_FOCUS_PLAYING_STATE:
            {
                if( currentMediaPlayer != null) {
                    currentMediaPlayer.pause();
                    stopPositionTimer();
                    updatePosition();
                    saveCurrentVideoPosition();
                }
                return true;
            }

            case IMediaPlayer.INITIALIZING_STATE:
            case IMediaPlayer.PREPARING_STATE:
            case IMediaPlayer.PREPARED_STATE:
                pausePending = true;
                return true;
        }
        return false;

    }

    /**
     * Polls the player every 250 ms on a fixed grid anchored at the start time. The next run time
     * is advanced in 250 ms steps past now, so a late run skips missed slots instead of running
     * repeatedly to catch up. For example, start 1000 and now 1610 give a next run at 1750.
     */
    Runnable positionRunnable = new Runnable() {


        @Override
        public void run() {
            LocalPlayerService.this.updatePosition();
            long currentTime = SystemClock.uptimeMillis();
            while(positionTimerStartTime <= currentTime)
                positionTimerStartTime += 250;
            handler.postAtTime( positionRunnable, positionTimerStartTime);
        }
    };
    private void stopWifiLockTimer()
    {
        handler.removeCallbacks(wifiLockTimer);
    }

    /**
     * Grace period before the wifi lock is dropped: 3 * 60 * 1000 = 180 000 ms.
     */
    private void startWifiLockTimer()
    {
        handler.postDelayed(wifiLockTimer, 3 * 60 * 1000);
    }

    /**
     * Registers the media-button receiver on every call, then resumes from paused or focus-lost
     * states and restarts polling. While a pause is pending, play only cancels it. From STOPPED it
     * turns any resume record into a playing resume and goes IDLE, which cues the current index or
     * stops again if the index is -1.
     */
    protected void play()
    {
        allowErrors();
        registerMediaButtonReceiver();
        if( state == IMediaPlayer.PAUSED_STATE || state == IMediaPlayer.LOST_FOCUS_STATE || state == IMediaPlayer.LOST_FOCUS_PLAYING_STATE)
        {
            currentMediaPlayer.start();
            startPositionTimer();
        }
        else if( pausePending)
        {
            pausePending = false;
        }
        else if( state == IMediaPlayer.STOPPED_STATE)
        {
            if( mResumeRecord != null)
                mResumeRecord.resumeState = IMediaPlayer.PLAYING_STATE;

            setState(IMediaPlayer.IDLE_STATE);
        }
    }

    int attachedPlayers;
    protected void setPlayerAttached( boolean value)
    {
        if(value)
            attachedPlayers++;
        else
            attachedPlayers--;
    }

    /**
     * Clears the current item and asks the player to go idle. With a player, the state change is
     * left to the player; without one, IDLE is set here directly.
     */
    private void goToIdle()
    {
        stopPositionTimer();
        currentPlaybackItem = null;
        if( currentMediaPlayer != null)
            currentMediaPlayer.gotoIdleState();
        else
            setState(IMediaPlayer.IDLE_STATE);
    }

    /**
     * Stops the player without going through setState; updateTrackQueue uses it on a media source
     * change, before the new queue's idle transition.
     */
    private void stopNoStatusChange()
    {
        saveCurrentVideoPosition();
        currentPlaybackItem = null;
        if( currentMediaPlayer != null)
            currentMediaPlayer.stopNoStatusChange();
    }

    /**
     * Unlike stop, keeps the queue. The player's stopIfHasFocus is called instead of stop, mute is
     * reset, and the service moves to STOPPED.
     */
    protected void stopIfHasFocus()
    {
        saveCurrentVideoPosition();
        currentPlaybackItem = null;
        if( currentMediaPlayer != null)
        {
            currentMediaPlayer.stopIfHasFocus();
            resetMute();
        }

        setState( IMediaPlayer.STOPPED_STATE);
    }

    /**
     * Full stop. It saves the video position, empties the queue, stops the player and resets mute
     * before publishing STOPPED. A later play then finds the index past the end and has nothing to
     * cue.
     */
    private void stop()
    {
        saveCurrentVideoPosition();
        currentPlaybackItem = null;
        clearPlaybackQueue();
        if( currentMediaPlayer != null)
        {
            currentMediaPlayer.stop();
            resetMute();
        }

        setState( IMediaPlayer.STOPPED_STATE);
    }

    /**
     * Copies the observers under the monitor and calls them after releasing it, so these binder
     * calls happen without holding the list's lock. Failing observers are only logged, then a full
     * stop follows.
     */
    private void upnpStopCommand()
    {
        IPlayerStateObserver[] playerObserversArray;
        synchronized( playerObservers)
        {
            playerObserversArray = new IPlayerStateObserver[playerObservers.size()];
            playerObserversArray = playerObservers.toArray(playerObserversArray);
        }
        for( IPlayerStateObserver observer : playerObserversArray)
        {
            try
            {
                observer.onUpnpStopCommand();

            }
            catch( RemoteException x)
            {
                Log.error( "IPlayerStateObserver callback error.", x);
            }
        }

        stop();
    }

    private void clearPlaybackQueue()
    {
        playbackQueue.clear();
    }

    /**
     * Removes the item at currentPlaybackPosition without moving the index, so the index now names
     * the following item. Nothing is removed under UPnP focus or for an out-of-range index.
     */
    public void deleteCurrentPlaybackItem()
    {
        if( getUpnpHasFocus())
            return;

        if( currentPlaybackPosition >= 0 && currentPlaybackPosition < playbackQueue.size())
        {
            playbackQueue.remove( currentPlaybackPosition);
        }
    }

    /**
     * Under UPnP focus there is no queue-based next item.
     */
    private PlaybackItem peekNextPlaybackItem()
    {
        if( getUpnpHasFocus())
            return null;

        return peekNextPlaybackItemIgnoreUpnp();
    }

    /**
     * Without an output device nothing can be cued, so null is returned.
     */
    private PlaybackItem peekNextPlaybackItemIgnoreUpnp()
    {
        if( currentOutputDevice == null)
            return null;

        int nextPlaybackPosition = getNextTrackNumber(currentPlaybackPosition);
        if( nextPlaybackPosition == -1)
            return null;

        return playbackQueue.get(nextPlaybackPosition);
    }

    /**
     * Returns the item at the current index, or null for an empty queue or an out-of-range index.
     */
    private PlaybackItem peekCurrentPlaybackItem()
    {
        if( playbackQueue.size() == 0)
            return null;

        if( currentPlaybackPosition < 0 || currentPlaybackPosition >= playbackQueue.size())
            return null;

        return playbackQueue.get( currentPlaybackPosition);
    }

    /**
     * Sets the media type from a UPnP class and returns true when the needed player type differs
     * from the current one. In that case the old player is destroyed here, leaving
     * currentMediaPlayer null for the caller to recreate.
     */
    private boolean updatePlayerType( String upnpClass)
    {
        boolean almostForegroundMode = false;

        m_currentMediaType = MediaItem.getMediaItemTypeFromUpnpClass(upnpClass);

        int nextPlayerType = getMediaPlayerType(m_currentMediaType, currentOutputDevice);
        if(nextPlayerType != m_currentPlayerType)
        {
            almostForegroundMode = true;
            setMediaPlayer( null);
        }

        m_currentPlayerType = nextPlayerType;

        return almostForegroundMode;
    }

    private void shufflePlaybackQueue( int startingTrack)
    {
        if( startingTrack != -1 && startingTrack < playbackQueue.size())
        {
            swap( playbackQueue, 0, startingTrack);
            for( int i = 1; i < playbackQueue.size() - 2; i++)
            {
                int j = r.nextInt(playbackQueue.size() - i) + i;
                swap( playbackQueue, i, j);
            }
            swap( playbackQueue, 0, startingTrack);
        }
        else
            for( int i = 0; i < playbackQueue.size() - 2; i++)
            {
                int j = r.nextInt(playbackQueue.size() - i) + i;
                swap( playbackQueue, i, j);
            }

        for( int i = 0; i < playbackQueue.size(); i++ )
            playbackQueue.get(i).playlistPosition = i;
    }

    private static void swap( ArrayList<PlaybackItem> playbackQueue, int i, int j)
    {
        PlaybackItem temp = playbackQueue.get(i);
        playbackQueue.set(i, playbackQueue.get(j));
        playbackQueue.set(j, temp);
    }

    /**
     * Replaces the queue with the items of the selected item's media type, renumbered from 0, and
     * points at the selected one. A source change stops the old item and sends the player to idle;
     * this covers a new player type, a different selected item, or no player. Otherwise the
     * current track keeps playing, with its metadata carried over by rescueMetadata. A nonzero
     * position on a changed source becomes a playing resume record for the selected item.
     */
    protected void updateTrackQueue(MediaItem[] newPlaybackQueue, int selectedTrack, long position, boolean changingMediaSource)
    {
        allowErrors();
        resetMute();

        mResumeRecord = null;

        // Only a valid selected index updates the media type; with an invalid one, the previous
        // type filters the new items.
        if(selectedTrack >= 0 && selectedTrack < newPlaybackQueue.length)
            if( updatePlayerType(newPlaybackQueue[selectedTrack].getContentType()))
                changingMediaSource = true;


        cancelMetadataRequest();
        playerState.setFocusLostFlag(false);

        PlaybackItem oldCurrentTrack = peekCurrentPlaybackItem();
        clearPlaybackQueue();

        // A new queue from a client takes control back from a UPnP controller.
        if( getUpnpHasFocus())
            setUpnpHasFocus( false);

        if( changingMediaSource)
        {
            pausePending = false;
            lastTrackWasBad = false;
            stopNoStatusChange();
            currentPlaybackItem = null;
        }

        // Items of other media types are skipped and the rest renumbered. For example, selected
        // index 3 in audio, video, audio, audio with the audio type keeps source items 0, 2 and 3
        // as positions 0 to 2, with currentPlaybackPosition 2.
        int playbackIndex = 0;
        for( int i = 0; i < newPlaybackQueue.length; i++)
        {
            MediaItem item = newPlaybackQueue[i];
            if( item.getItemType() != m_currentMediaType)
                continue;
            if( i == selectedTrack)
            {
                currentPlaybackPosition = playbackIndex;
                long itemID = item.getID();
                playerState.setPlaylistItemID( itemID);
                playerState.setPlaylistPosition(playbackIndex);

                // The old current item's id is compared, not its old index, so a reordered queue
                // that still selects the same item keeps playing it.
                if(oldCurrentTrack == null || oldCurrentTrack.id != itemID)
                    changingMediaSource = true;
            }
            addTrackToQueue(playbackIndex, item);
            playbackIndex++;

        }

        // The position is narrowed to int. The record has no duration yet, and startTrack matches
        // it against the selected item.
        if( position != 0 && changingMediaSource)
        {
            PlaybackItem mediaItem = peekCurrentPlaybackItem();
            mResumeRecord = new ResumeRecord( mediaItem, (int) position, 0, IMediaPlayer.PLAYING_STATE);

        }

        rescueMetadata();
        playerState.setPlaylistPosition(currentPlaybackPosition);
        playerState.setPlaylistItems(playbackQueue.size());

        playingAudio = m_currentMediaType == MediaItem.AUDIO_ITEM_TYPE;
        if(currentMediaPlayer == null) {
            setMediaPlayer( createMediaPlayer());
            changingMediaSource = true;
        }
        if(changingMediaSource)
            goToIdle();


        maybeStartMetadataRequest();
        maybeCueTrack();

        // Refreshes the flags for the unchanged state, so can-next, can-previous and the playlist
        // size match the new queue.
        updateControlState(state);

    }

    // Used by updateTrackQueue to keep the metadata of the current playback item.
    private void rescueMetadata()
    {
        if(currentPlaybackItem == null)
            return;

        if( currentPlaybackPosition < 0 || currentPlaybackPosition >= playbackQueue.size()) {
            currentPlaybackItem = null;
            return;
        }

        PlaybackItem playbackItem = playbackQueue.get( currentPlaybackPosition);
        if( playbackItem.isEquivalent( currentPlaybackItem))
        {
            playbackItem.metadata = currentPlaybackItem.metadata;
            playbackItem.metadata.setMediaItemId(currentPlaybackItem.id);
            currentPlaybackItem = playbackItem;
        }
        else
            currentPlaybackItem = null;
    }

    /**
     * New items carry no metadata; maybeStartMetadataRequest fetches it when the item becomes
     * current or next.
     */
    private void addTrackToQueue( int playlistPosition, MediaItem item)
    {
        PlaybackItem playbackItem = new PlaybackItem( playlistPosition, item);
        this.playbackQueue.add( playbackItem);
    }

    /**
     * Decrements under stateLock. The zero check uses the value read inside the lock, and reaching
     * zero starts the 30 s death timer.
     */
    private int removeReference()
    {
        int refCount;
        synchronized( stateLock)
        {
            refCount = --references;
        }

        if( refCount == 0)
            startDeathTimer();

        return refCount;
    }

    /**
     * Any earlier pending timer is removed first, so only one stopSelf check is queued.
     */
    private void startDeathTimer()
    {
        stopDeathTimer();
        handler.postDelayed( deathTimerHandler, 30 * 1000);
    }

    private void stopDeathTimer()
    {
        handler.removeCallbacks(deathTimerHandler);
    }

    /**
     * Builds a new list from the flag bits. MP3 and misc types are always added; FLAC, WMA, M4A
     * and Vorbis are added only when their flag is set. The finished list replaces the field in
     * one assignment, so readers on binder threads see either the old list or the new one.
     */
    protected void setSupportedAudioFormats( int supportedAudioFormats)
    {
        this.supportedAudioFormats = supportedAudioFormats;
        MimeTypeList supportedMimeTypes = new MimeTypeList();
        supportedMimeTypes.addMp3Types();

        if((supportedAudioFormats & SupportedAudioFormats.FLAC_FLAG) != 0)
            supportedMimeTypes.addFlacTypes();

        if((supportedAudioFormats & SupportedAudioFormats.WMA_FLAG) != 0)
            supportedMimeTypes.addWmaTypes();

        if((supportedAudioFormats & SupportedAudioFormats.M4A_FLAG) != 0)
            supportedMimeTypes.addM4aTypes();

        if((supportedAudioFormats & SupportedAudioFormats.VORBIS_FLAG) != 0)
            supportedMimeTypes.addVorbisTypes();

        supportedMimeTypes.addMiscTypes();
        this.supportedMimeTypes = supportedMimeTypes;
    }

    /**
     * Each bind gets a new PlayerService binder, and all of them share this service's state.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new PlayerService();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind( Intent intent )
    {
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onRebind( Intent intent )
    {
        super.onRebind(intent);
    }

    /**
     * Tells the player about a change of next item, passing only its metadata, no resource, and
     * never asking it to play now. Passing the same object again is ignored.
     */
    private void setNextPlaybackItem( PlaybackItem nextPlaybackItem)
    {
        if( nextPlaybackItem == this.nextPlaybackItem)
            return;

        this.nextPlaybackItem = nextPlaybackItem;
        if( currentMediaPlayer != null)
        {
            if( nextPlaybackItem == null)
                currentMediaPlayer.setNextDatasource(this, null, null, false);
            else
                currentMediaPlayer.setNextDatasource(this, nextPlaybackItem.metadata, null, false);
        }

    }

    /**
     * UPnP next-URI variant. It records a placeholder item so later identity checks see a next
     * item, and passes the explicit resource and playNow to the player, which must exist.
     */
    private void setNextPlaybackItem( TrackMetadata trackMetadata, MediaResource mediaResource, boolean playNow)
    {
        nextPlaybackItem = new PlaybackItem();
        currentMediaPlayer.setNextDatasource(this, trackMetadata, mediaResource, playNow);
    }

    /**
     * Notifies observers only on a change. An observer whose call fails is removed during
     * iteration, while the list's iterator lock is held.
     */
    void setReadyState( boolean readyState)
    {
        if( this.readyState != readyState)
        {
            this.readyState = readyState;

            synchronized( playerObservers) {
                playerObservers.lockIterator();
                for(IPlayerStateObserver observer : playerObservers)
                {
                    try
                    {
                        observer.onReadyStateChanged( readyState);
                    }
                    catch( RemoteException x)
                    {
                        Log.error("IPlayerStateObserver binder died.", x);
                        playerObservers.remove(observer);
                    }
                }
                playerObservers.unlockIterator();
            }
        }
    }

    boolean readyState;

    /**
     * Rounds the position down to whole seconds, so 12 345 ms becomes 12 000, and notifies
     * observers only when the rounded position or the duration changes. When the position crosses
     * the rewind threshold in either direction, the control state is rebuilt so can-previous
     * reflects rewinding.
     */
    void setPosition( int positionMs, int durationMs)
    {
        positionMs = ( positionMs / 1000) * 1000;
        if( positionMs == this.positionMs && durationMs == this.trackLengthMs)
            return;
        boolean wasPastRewind = this.positionMs > PREVIOUS_DOES_REWIND_THRESHOLD_MS;
        boolean isPastRewind = positionMs > PREVIOUS_DOES_REWIND_THRESHOLD_MS;

        this.positionMs = positionMs;
        this.trackLengthMs = durationMs;

        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();

        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers)
                {
                    try
                    {
                        observer.updateProgress( positionMs, durationMs);
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers( badObservers);

        if( isPastRewind != wasPastRewind)
            updateControlState(state);
    }

    /**
     * Sends nothing unless something changed. The changed mark is cleared first, and every
     * observer gets the same copy taken under the monitor, so later edits to playerState do not
     * alter what is being sent.
     */
    private void firePlayerStateChanges()
    {
        if(!playerState.getChanged())
            return;

        playerState.setChanged(false);

        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            PlayerState playerState = new PlayerState( this.playerState);

            try
            {
                for( IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.updateState( playerState);
                    }
                    catch( RemoteException x)
                    {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers( badObservers);

    }

    /**
     * Last subtitle state, -1 meaning no active track; it is replayed to each new observer.
     */
    private int activeSubtitleTrack = -1;
    private List<SubtitleTrack> subtitleTracks;

    /**
     * Stores the tracks for replay to later observers, then notifies the current ones.
     */
    private void fireSubtitleTrackChanged( int activeTrack, List<SubtitleTrack> subtitleTracks)
    {
        this.activeSubtitleTrack = activeTrack;
        this.subtitleTracks = subtitleTracks;

        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try
            {
                for( IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onSubtitleTracksChanged( activeSubtitleTrack, subtitleTracks);
                    } catch( RemoteException x) {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers( badObservers);
    }

    /**
     * Last volume report. fireVolumeChange compares against these values to skip duplicates, and
     * addPlayerStateObserver replays them.
     */
    int lastVolumeType;
    int lastVolume;
    int lastMaxVolume;
    boolean lastIsMuted;

    /**
     * Sends only when one of the four values differs from the last report.
     */
    private void fireVolumeChange( int streamType, boolean isMuted, int currentVolume, int maxVolume)
    {
        if( lastVolumeType != streamType || isMuted != lastIsMuted || currentVolume != lastVolume || maxVolume != lastMaxVolume)
        {
            lastVolumeType = streamType;
            lastIsMuted = isMuted;
            lastVolume = currentVolume;
            lastMaxVolume = maxVolume;

            ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
            synchronized (playerObservers)
            {
                playerObservers.lockIterator();

                try
                {
                    for (IPlayerStateObserver observer : playerObservers)
                    {
                        try
                        {
                            observer.onVolumeChanged(streamType, isMuted, currentVolume, maxVolume);
                        } catch (RemoteException x)
                        {
                            Log.error("IPlayerObserver callback error.", x);
                            badObservers.add(observer);
                        }
                    }
                } finally
                {
                    playerObservers.unlockIterator();
                }
            }

            removeBadObservers(badObservers);
        }

    }

    /**
     * A null id tells observers there is no output device.
     */
    private void fireOutputDeviceChanged( String deviceID)
    {
        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try
            {
                for( IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onOutputDeviceChanged( deviceID);
                    } catch( RemoteException x) {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers( badObservers);
    }

    /**
     * Resets the toast rate limit; user-initiated actions call it first.
     */
    private void allowErrors()
    {
        lastErrorMessageTime = 0;
    }

    /**
     * Under UPnP focus the error becomes an ERROR state that the remote controller can see.
     * Otherwise a toast is shown unless another was shown less than a second ago. The message is
     * logged either way.
     */
    public void firePlayerError( String errorMessage)
    {
        Log.error( "Player error: " + errorMessage);

        if( upnpHasFocus)
        {
            setState( IMediaPlayer.ERROR_STATE);
        }
        else
        {
            long currentTime = SystemClock.uptimeMillis();
            if (currentTime - lastErrorMessageTime >= MAXIMUM_ERROR_MESSAGERATE_MS) {
                lastErrorMessageTime = currentTime;
                Toast.makeText( this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void firePlayerError( Throwable x)
    {
        firePlayerError( Utility.getExceptionMessage( x));
    }

    /**
     * Reused metadata object, filled by onMetadataChanged and replayed to new observers.
     */
    PlayerMetadata currentPlayerMetadata = new PlayerMetadata();


    /**
     * Before publishing, stamps the metadata with its queue place. Under UPnP focus it is a single
     * item: id -1, position 0 of 1. A valid index gives the queue item's id, index and size. An
     * index past the end keeps the index and size with id -1, and no index gives 0 of 0.
     */
    protected void onMetadataChanged( TrackMetadata metadata)
    {
        if(m_playerNotification != null)
            m_playerNotification.onMetadataChanged( metadata);

        ArrayList<IPlayerStateObserver> badObservers = new ArrayList<>();

        if( getUpnpHasFocus())
            metadata.setPlaylistPosition(-1, 0, 1);
        else
        {
            if(playbackQueue != null && currentPlaybackPosition != -1)
            {
                if(currentPlaybackPosition >= playbackQueue.size())
                    metadata.setPlaylistPosition(-1, currentPlaybackPosition, playbackQueue.size());
                else
                    metadata.setPlaylistPosition(playbackQueue.get( currentPlaybackPosition).id, currentPlaybackPosition, playbackQueue.size());
            }
            else
                metadata.setPlaylistPosition(-1, 0, 0);
        }

        metadata.setIsRemoteControl( getUpnpHasFocus());
        currentPlayerMetadata.setMetadata(this, metadata);

        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try
            {
                for( IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        observer.onMetadataChanged( currentPlayerMetadata);
                    } catch( RemoteException x) {
                        Log.error( "IPlayerObserver callback error.", x);
                        badObservers.add(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        removeBadObservers( badObservers);
        firePlayerStateChanges();
    }

    /**
     * Takes the monitor again after iteration has ended; an empty list returns without locking.
     */
    private void removeBadObservers(List<IPlayerStateObserver> badObservers)
    {
        if( badObservers.size() == 0)
            return;

        synchronized( playerObservers)
        {
            playerObservers.removeAll(badObservers);
        }
    }

    private void removeBadObserver( IPlayerStateObserver badObserver)
    {
        synchronized( playerObservers)
        {
            playerObservers.remove(badObserver);
        }

    }

    /**
     * Observer list. Its monitor also guards handleToPlayerObserver and playerObserverID, and
     * lockIterator/unlockIterator bracket each iteration.
     */
    private final IteratorSafeList<IPlayerStateObserver> playerObservers = new IteratorSafeList<>();
    /**
     * Guards references, which binder threads change directly.
     */
    private final Object stateLock = new Object();
    private final Object videoPositionSync = new Object();
    IDatasourceListener imageDatasourceListener;
    IDatasourceListener videoDatasourceListener;
    IDatasourceListener chromecastDatasourceListener;

    private VideoPositionDatabase videoPositionDatabase;
    /**
     * On connect, the service is handed to availableDevices and a network status observer is
     * registered. On disconnect, the observer is removed if one was registered, and the service is
     * cleared.
     */
    ServiceConnection netCasterServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            setNetCasterService(INetCasterService.Stub.asInterface(service));
            try
            {
                networkStatusObserverHandle = netCasterService.addNetworkStatusObserver(networkStatusObserver);
            } catch (RemoteException x)
            {
                Log.error("Failed to connect to UPNP browser service.", x);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if (networkStatusObserverHandle != 0)
            {
                try
                {
                    netCasterService.removeNetworkStatusObserver(networkStatusObserverHandle);
                } catch (RemoteException x)
                {
                }
                networkStatusObserverHandle = 0;
            }

            setNetCasterService(null);
        }
    };

    /**
     * Detaches the old service from availableDevices before attaching the new one; null only
     * detaches.
     */
    private void setNetCasterService(INetCasterService browserService)
    {
        if(netCasterService != null)
            availableDevices.setUpnpService(null);

        netCasterService = browserService;
        if(netCasterService != null)
            availableDevices.setUpnpService(netCasterService);

    }

    /**
     * BIND_AUTO_CREATE starts the bound service if needed; BIND_WAIVE_PRIORITY keeps this binding
     * from raising that service's process priority.
     */
    void bindToTwoPlayerService()
    {
        bindService( NetCasterService.createIntent(this), netCasterServiceConnection, Context.BIND_WAIVE_PRIORITY | Context.BIND_AUTO_CREATE);
    }

    /**
     * The network observer is removed before unbinding, while the interface can still be called;
     * exceptions from the removal are ignored.
     */
    void unbindFromTwoPlayerService()
    {
        if (networkStatusObserverHandle != 0)
        {
            try
            {
                netCasterService.removeNetworkStatusObserver(networkStatusObserverHandle);
            } catch (RemoteException x)
            {
            }
            networkStatusObserverHandle = 0;
        }

        unbindService( netCasterServiceConnection);
        setNetCasterService(null);
    }

    /**
     * Callbacks come from the bound service on binder threads. Connectivity goes straight to
     * availableDevices, while address changes are posted to the main thread.
     */
    private INetworkStatusObserver networkStatusObserver = new INetworkStatusObserver.Stub()
    {
        @Override
        public void onMediaServerStarted(boolean started) throws RemoteException
        {
        }

        @Override
        public void onNetworkStatusChanged(String wifiName, int flags) {
            // Either wifi or ethernet counts as connected.
            boolean wifiConnected = ( flags & NetworkWatcher.WIFI_CONNECTED) != 0;
            boolean ethernetConnected = ( flags & NetworkWatcher.ETHERNET_CONNECTED) != 0;
            availableDevices.setConnected( wifiConnected || ethernetConnected);
        }

        @Override
        public void onWebServerAddressChanged(final String[] serverAddresses) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setServerAddresses(serverAddresses);
                }
            });

        }
    };


    /**
     * Polls the player only in states where it has a meaningful position, and not during a seek. A
     * duration of -1 means the player does not know it yet, and nothing is updated.
     */
    private void updatePosition()
    {
        if(seekOutstanding)
            return;

        if(state == IMediaPlayer.PLAYING_STATE || state == IMediaPlayer.LOST_FOCUS_PLAYING_STATE || state == IMediaPlayer.PAUSED_STATE || state == IMediaPlayer.SESSION_ENDED_STATE) {
            if(currentMediaPlayer != null) {

                int newDuration = currentMediaPlayer.getDuration();
                if( newDuration != -1) {
                    int newPosition = currentMediaPlayer.getCurrentPosition();
                    setPosition(newPosition, newDuration);
                }
            }
        }
    }

    /**
     * Uptime in milliseconds of the next scheduled poll; positionRunnable advances it on its 250
     * ms grid.
     */
    long positionTimerStartTime;
    boolean positionTimerStarted;

    /**
     * Calling it again while started does nothing. For images the started flag is set but no poll
     * is posted, so stopPositionTimer still finds the flag. The first poll runs one second after
     * start.
     */
    private void startPositionTimer()
    {
        if( positionTimerStarted)
            return;

        positionTimerStarted = true;
        if( m_currentMediaType == MediaItem.IMAGE_ITEM_TYPE)
            return;
        positionTimerStartTime = SystemClock.uptimeMillis() + 1000;
        handler.postAtTime( positionRunnable, positionTimerStartTime);
    }

    private void stopPositionTimer()
    {
        if( !positionTimerStarted)
            return;

        positionTimerStarted = false;
        handler.removeCallbacks( positionRunnable);
    }

    /**
     * Queue entry identified by device, node and id. metadata starts null and is filled by the
     * metadata request callback, and playlistPosition is the index given when the queue was built.
     */
    private class PlaybackItem
    {
        public String deviceID;
        public String nodeID;
        int playlistPosition;
        int itemType;
        long id;
        public TrackMetadata metadata;

        PlaybackItem()
        {

        }

        PlaybackItem( int playlistPosition, MediaItem item)
        {
            deviceID = item.getDeviceID();
            nodeID = item.getNodeID();
            this.playlistPosition = playlistPosition;
            itemType = item.getItemType();
            id = item.getID();
        }

        /**
         * Compares the identifying fields instead of object identity, so an item rebuilt in a new
         * queue matches the one playing; deviceID and nodeID must not be null.
         */
        public boolean isEquivalent( PlaybackItem playbackItem)
        {
            return deviceID.equals( playbackItem.deviceID) && nodeID.equals( playbackItem.nodeID) && id == playbackItem.id;
        }

        public boolean isVideo() {
            return itemType == MediaItem.VIDEO_ITEM_TYPE;
        }
    }

    /**
     * Volume reported by a foreground player goes through the same duplicate filter as reports
     * from the current player.
     */
    protected void setForegroundVolumeSettings( int streamType, boolean mute, int currentVolume, int maxVolume)
    {
        onVolumeChanged(streamType, mute, currentVolume, maxVolume);
    }


    protected void onVolumeChanged( int streamType, boolean mute, int currentVolume, int maxVolume) {
        fireVolumeChange( streamType, mute, currentVolume, maxVolume);
    }

    private void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        if(currentMediaPlayer != null)
            currentMediaPlayer.setSubtitleTrack(subtitleTrack);
    }

    public NetworkDeviceDirectory getNetworkDeviceDirectory() {
        return availableDevices;
    }

    /**
     * Copies a user-picked subtitle document into the subtitle cache in a background task,
     * converting SRT to VTT, then tells the current player in onPostExecute. The type comes only
     * from the file name's extension, and anything other than .vtt or .srt fails as an unknown
     * file type, shown as a player error.
     */
    private void importSubtitleUri( final String deviceID, final String nodeID, String subtitleUri)
    {
        allowErrors();
        final Uri uri = Uri.parse(subtitleUri);
        new AsyncIoTask()
        {
            private String fileName;
            private long idCachedSubtitle;

            @Override
            protected void doInBackground() throws Exception
            {
                fileName = getFileName( uri);
                String mimeType = getMimeType( uri, fileName);
                File tempFile = null;
                try
                {
                    if( mimeType.equals("text/vtt"))
                        tempFile = copyVtt( uri);
                    else
                        if( mimeType.equals("application/x-subrip"))
                            tempFile = copySrt( uri);
                        else
                            throw new Exception( getString(R.string.unknow_file_type));
                }
                catch( Exception x)
                {
                    throw x;
                }

                try
                {
                    // If the cache rejects the file, the copied temp file is deleted before
                    // rethrowing.
                    idCachedSubtitle = SubtitleCacheManager.getInstance(LocalPlayerService.this).addSelectedSubtitle(deviceID, nodeID, tempFile, fileName);
                } catch (Exception x)
                {
                    tempFile.delete();
                    throw x;
                }
            }

            @Override
            protected void onPostExecute()
            {
                if( currentMediaPlayer != null)
                    currentMediaPlayer.onSubtitleAdded( deviceID, nodeID, idCachedSubtitle);
            }

            @Override
            protected void onPostExecuteException(Exception x) {
                firePlayerError( x);
            }

            // Tries UTF-8 first. If validation reports a character set problem, the copy is redone
            // as ISO-8859-1 and kept even if it fails validation again.
            private File copySrt(Uri uri) throws IOException
            {
                File result = copySrt( uri, StandardCharsets.UTF_8);
                try
                {
                    VttFile.validateVtt(result);
                }
                catch( VttFile.CharSetException x)
                {
                    result.delete();
                    result = copySrt( uri, StandardCharsets.ISO_8859_1);
                    try
                    {
                        VttFile.validateVtt(result);
                    }
                    catch( VttFile.CharSetException y)
                    {

                    }
                }
                return result;
            }

            // Reads the document in the given charset and writes VTT as UTF-8 into a freshly
            // allocated cache file. On any failure the partial file is deleted and the exception
            // rethrown, and try-with-resources closes the streams.
            private File copySrt( Uri uri, Charset charset) throws IOException
            {
                File outputFile = SubtitleCacheManager.allocateFile( LocalPlayerService.this);
                try
                {

                    try (
                            InputStream inputStream = getContentResolver().openInputStream(uri);
                            BufferedReader reader = new BufferedReader( new InputStreamReader( new BufferedInputStream(inputStream), charset));
                            OutputStream outputStream = new FileOutputStream(outputFile, true);
                            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new BufferedOutputStream( outputStream), StandardCharsets.UTF_8));
                    ) {
                        VttFile.convertSrtToVtt(reader, writer);
                        writer.flush();

                        return outputFile;
                    }
                }
                catch( Exception x)
                {
                    try
                    {
                        outputFile.delete();
                    }
                    catch( Exception y)
                    {

                    }
                    throw x;
                }
            }

            // Same UTF-8-then-ISO-8859-1 fallback as copySrt, without format conversion.
            private File copyVtt(Uri uri) throws IOException
            {
                File result = copyVtt( uri, StandardCharsets.UTF_8);
                try
                {
                    VttFile.validateVtt(result);
                }
                catch( VttFile.CharSetException x)
                {
                    result.delete();
                    result = copyVtt( uri, StandardCharsets.ISO_8859_1);
                    try
                    {
                        VttFile.validateVtt(result);
                    }
                    catch( VttFile.CharSetException y)
                    {

                    }
                }
                return result;
            }

            // Copies characters in 4096-char chunks, re-encoding from the given charset to UTF-8
            // without changing the content.
            private File copyVtt(Uri uri, Charset charset) throws IOException
            {
                File outputFile = SubtitleCacheManager.allocateFile( LocalPlayerService.this);
                try
                {
                    char[] buffer = new char[4096];
                    try (
                            InputStream inputStream = getContentResolver().openInputStream(uri);
                            BufferedReader reader = new BufferedReader( new InputStreamReader( new BufferedInputStream(inputStream), charset));
                            OutputStream outputStream = new FileOutputStream(outputFile, true);
                            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new BufferedOutputStream( outputStream), StandardCharsets.UTF_8));
                    ) {
                        while (true) {
                            int readCount = reader.read(buffer, 0, buffer.length);
                            if (readCount == -1)
                                break;
                            writer.write(buffer, 0, readCount);
                        }
                        writer.flush();

                        return outputFile;
                    }
                }
                catch( Exception x)
                {
                    try
                    {
                        outputFile.delete();
                    }
                    catch( Exception y)
                    {

                    }
                    throw x;
                }
            }

            private String getMimeType(Uri subtitleUri, String fileName)
            {
                // The extension is lowercased and compared with its leading dot, so a name ending
                // in .SRT is treated as SubRip.
                String extension = Utility.getFileExtension(new File(fileName)).toLowerCase();
                if( ".vtt".equals( extension))
                    return "text/vtt";

                if(".srt".equals( extension))
                    return "application/x-subrip";


                return "";
            }

            // Reads the display name from the first row. A missing or empty cursor is reported as
            // a read error, and the cursor is closed in every case.
            private String getFileName(Uri subtitleUri) throws Exception
            {
                Cursor cursor = getContentResolver().query(subtitleUri, null, null, null, null, null);
                try {
                    if (cursor == null || !cursor.moveToFirst())
                        throw new Exception( getString(R.string.read_document_error));

                    return cursor.getString( cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }
            }

        }.execute();
    }

    /**
     * Deletes the entry from the cache first, then lets the player drop the track.
     */
    private void removeCachedSubtitle( long id)
    {
        allowErrors();
        SubtitleCacheManager.getInstance(this).deleteSubtitle(id);
        if(currentMediaPlayer != null)
            currentMediaPlayer.onSubtitleDeleted(id);
    }

    /**
     * A null entry reports an invalid format error. After an IOException the entry is still null,
     * so the format error follows as well; under the one-second rate limit it does not show as a
     * second toast.
     */
    private void addDownloadedSubtitle( PlayerMetadata mediaMetadata, String fileName, String languageCode)
    {
        allowErrors();
        SubtitleCacheManager subtitleCacheManager = SubtitleCacheManager.getInstance(this);
        SubtitleCacheDatabase.SubtitleCacheEntry subtitleCacheEntry = null;
        try
        {
            subtitleCacheEntry = subtitleCacheManager.addDownloadedSubtitle(mediaMetadata, fileName, languageCode);
        }
        catch (IOException x)
        {
            firePlayerError(x);
        }

        if( subtitleCacheEntry == null)
        {
            firePlayerError( getString(R.string.invalid_subtitle_file_format));
        }
        else
        {
            if( currentMediaPlayer != null)
                currentMediaPlayer.onSubtitleAdded( mediaMetadata.getDeviceID(), mediaMetadata.getNodeID(), subtitleCacheEntry.getId());
        }
    }

    /**
     * Cancels and detaches the running conversion operation before telling the player.
     */
    private void cancelSubtitleConversion( )
    {
        setSubtitleConversionOperation(null);
        if( currentMediaPlayer != null)
            currentMediaPlayer.onCancelSubtitleConversion();
    }


    /**
     * Bridge from the active IMediaPlayer into the service. setMediaPlayer installs it on each new
     * player and detaches it from the old one.
     */
    private IMediaPlayer.StateChangedListener playerStateChangedListener = new IMediaPlayer.StateChangedListener()
    {
        @Override
        public void onStateChanged(int state)
        {
            setState( state);
        }

        @Override
        public void onVolumeChanged(int streamType, boolean mute, int currentVolume, int maxVolume) {

            LocalPlayerService.this.onVolumeChanged( streamType, mute, currentVolume, maxVolume);
        }

        @Override
        public void onSubtitleTracksChanged(int activeTrack, List<SubtitleTrack> subtitleTracks)
        {
            fireSubtitleTrackChanged( activeTrack, subtitleTracks);
        }

        @Override
        public void onMetadataChanged(TrackMetadata metadata)
        {
            LocalPlayerService.this.onMetadataChanged( metadata);
        }

        // Clears the seek flag so a failed seek does not keep blocking position polling.
        @Override
        public void onError(String message)
        {
            seekOutstanding = false;
            firePlayerError(message);
        }

        @Override
        public void onPositionChanged(int timeMs, int lengthMs)
        {
            setPosition( timeMs, lengthMs);
        }

        // Asked by the player when a resource cannot be played, and acts only while a queue item
        // is preparing. It restarts on the next acceptable resource if there is one. Otherwise it
        // reports the unsupported format, removes the item, and shows the detailed bad-track
        // message once per run of bad tracks. Returning false means no alternative was started.
        @Override
        public boolean tryNextAudioFormat()
        {
            if (getUpnpHasFocus())
                return false;

            if (currentPlaybackItem == null)
                return false;

            if (state != IMediaPlayer.PREPARING_STATE)
                return false;

            if( LocalPlayerService.this.tryNextAudioFormat(currentPlaybackItem))
                return true;

            giveMediaNotSupportedError(currentPlaybackItem);
            PlaybackItem badPlaybackItem = currentPlaybackItem;
            if( currentPlaybackItem != null)
            {
                removePlaybackItem(currentPlaybackItem);
                currentPlaybackItem = null;
            }
            if( !lastTrackWasBad)
            {
                lastTrackWasBad = true;
                giveBadTrackMessage(badPlaybackItem);
            }
            return false;
        }

        @Override
        public void onSeekComplete()
        {
            seekComplete();
        }

        @Override
        public void requestUserInterface(int mediaItemType, MediaItem mediaItem, boolean fullScreen) {
            LocalPlayerService.this.requestUserInterface( mediaItemType, mediaItem, fullScreen);
        }

        @Override
        public void onNextTrackStarted(TrackMetadata metadata) {
            LocalPlayerService.this.onNextTrackStarted(metadata);
        }
    };

    /**
     * Cancels both the metadata fetch and pre-cueing before a player change.
     */
    private void cancelMetadataRequests()
    {
        cancelMetadataRequest();
        cancelCueNextTrack();
    }

    /**
     * Set after the first detailed bad-track message. It is reset by states that show working
     * playback and by a new source, so consecutive bad tracks produce a single detailed message.
     */
    boolean lastTrackWasBad;

    /**
     * Swaps the active player. Pending metadata and pre-cueing are cancelled first. The old player
     * is unmuted, has its subtitle conversion cancelled, and is destroyed and detached. The new
     * one receives the server address and the shared state listener before onCreate, so reports
     * made during its creation reach the service.
     */
    private void setMediaPlayer( IMediaPlayer mediaPlayer)
    {
        cancelMetadataRequests();

        if( currentMediaPlayer != null)
        {
            resetMute();
            currentMediaPlayer.onCancelSubtitleConversion();
            currentMediaPlayer.onDestroy();
            currentMediaPlayer.setOnStateChangedListener(null);
            currentMediaPlayer = null;
        }

        currentMediaPlayer = mediaPlayer;
        if( currentMediaPlayer != null)
        {
            updateWebServerAddressForDevice();
            currentMediaPlayer.setOnStateChangedListener( playerStateChangedListener);
            currentMediaPlayer.onCreate();
        }
    }

    /**
     * Unmutes the player except for message or unknown media types.
     */
    private void resetMute() {
        if( currentMediaPlayer != null) {
            if( m_currentMediaType != MediaItem.MESSAGE_ITEM_TYPE && m_currentMediaType != MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE)
                currentMediaPlayer.setMute(this, false);
        }
    }

    /**
     * Accepted only when the metadata the player started is the very object pre-cued as the next
     * item. The index then advances by repeat mode, the playlist fields and metadata are
     * published, and pre-cueing starts for the item after it.
     */
    protected void onNextTrackStarted(TrackMetadata metadata)
    {
        PlaybackItem playbackItem = peekNextPlaybackItem();
        if( playbackItem == null)
            return;

        if( playbackItem.metadata != metadata)
            return;

        currentPlaybackPosition = getNextTrackNumber(currentPlaybackPosition);
        playbackItem = peekCurrentPlaybackItem();
        if( playbackItem != null)
        {
            playerState.setPlaylistItemID(playbackItem.id);
            playerState.setPlaylistPosition(currentPlaybackPosition);
            onMetadataChanged(metadata);
        }

        startNextTrackRequest();
    }

    /**
     * A newer position requested during the seek is sent now, and the seek stays outstanding.
     * Otherwise polling resumes with an immediate position refresh.
     */
    protected void seekComplete()
    {
        seekOutstanding = false;
        if( pendingSeekPosition != -1)
        {
            int seekPosition = pendingSeekPosition;
            pendingSeekPosition = -1;
            if( currentMediaPlayer != null) {
                seekOutstanding = true;
                currentMediaPlayer.seekTo(seekPosition);
            }
        }
        else
            updatePosition();


    }
    /**
     * Offers the request to observers in turn; the first that returns true handles it and the
     * search stops. If none accepts, the player activity is launched directly. An observer whose
     * binder call fails is removed.
     */
    protected void requestUserInterface( int playerType, MediaItem mediaItem, boolean forceNewInstance)
    {
        synchronized( playerObservers)
        {
            playerObservers.lockIterator();
            try {
                for (IPlayerStateObserver observer : playerObservers) {
                    try
                    {
                        if (observer.onRequestUserInterface(playerType, mediaItem, forceNewInstance))
                            return;
                    } catch (RemoteException x) {
                        Log.error("onRequestUserinterface binder died.", x);
                        playerObservers.remove(observer);
                    }
                }
            } finally {
                playerObservers.unlockIterator();
            }
        }

        ForegroundIntegration.launchPlayerActivity( this, playerType, mediaItem);
    }

    /**
     * The error names the title and, when known, the first resource's MIME type.
     */
    protected void giveMediaNotSupportedError( PlaybackItem playbackItem)
    {
        String title = playbackItem.metadata.getTitle();
        List<MediaResource> resources = playbackItem.metadata.getResources();
        String mimeType = null;
        if(resources != null)
            if( resources.size() > 0)
                mimeType = resources.get(0).getMimeType();

        if( mimeType != null)
            firePlayerError( String.format( getString( R.string.bad_format_error_1track_name_2mime_type), title, mimeType));
        else
            firePlayerError( String.format( getString( R.string.bad_format_error_1track_name), title));
    }

    /**
     * Resets the current item to its best-ranked resource, so a new device starts from the top of
     * the fitness order.
     */
    private void resetNextAudioFormat()
    {
        if( currentPlaybackItem == null)
            return;

        if( currentPlaybackItem.metadata == null)
            return;

        currentPlaybackItem.metadata.setPreferredResource(0);
    }

    /**
     * Moves the preferred index to the next resource and restarts the track, but only when both
     * the current and the next resource have nonnegative fitness. With fitness values 5000, 300
     * and -1 and preferred 0, it moves to 1 and restarts. A later call at 1 moves the index to 2,
     * finds -1 and returns false. The stepped index is stored even when no restart follows.
     */
    protected boolean tryNextAudioFormat( PlaybackItem playbackItem)
    {
        TrackMetadata metadata = playbackItem.metadata;
        int preferredResource = metadata.getPreferredResource();

        if( preferredResource >= metadata.getResources().size())
            return false;

        List<MediaResource> resources = metadata.getResources();
        if( resources.get(preferredResource).getFitness() < 0)
            return false;

        preferredResource++;
        metadata.setPreferredResource(preferredResource);
        if( preferredResource >= resources.size())
            return false;

        MediaResource mediaResource = metadata.getResources().get(preferredResource);
        if( mediaResource.getFitness() < 0)
            return false; // No compatible streams left.

        startTrack( playbackItem);
        return true;
    }


    /**
     * Builds one message: the unknown-media text, then each distinct MIME type once (skipping
     * audio/L16) joined by commas, then the title and album. For example, an original audio/flac
     * and a transcoded audio/mpeg list as audio/flac*,audio/mpeg.
     */
    protected void giveBadTrackMessage( PlaybackItem playbackItem)
    {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append( getString( R.string.unknown_media_error_message));
        if( playbackItem != null && playbackItem.metadata != null)
        {
            errorBuilder.append("\r\r");
            List<MediaResource> resources = playbackItem.metadata.getResources();
            if( resources != null)
            {
                StringBuilder resourceBuilder = new StringBuilder();
                HashSet<String> mimeTypesSet = new HashSet<>();
                boolean firstLoop = true;
                for( MediaResource resource : resources)
                {
                    String mimeType = resource.getMimeType();
                    if( mimeType == null)
                        continue;

                    if( mimeTypesSet.contains(mimeType))
                        continue;

                    mimeTypesSet.add( mimeType);
                    if( mimeType.startsWith("audio/L16"))
                        continue;
                    if( !firstLoop)
                        resourceBuilder.append(",");
                    firstLoop = false;
                    resourceBuilder.append( resource.getMimeType());
                    if(!resource.isTranscoded())
                        resourceBuilder.append( "*"); // marks formats that are not transcoded
                }
                if( resourceBuilder.length() != 0) {
                    errorBuilder.append(getString(R.string.bad_mime_format_label));
                    errorBuilder.append(" ");
                    errorBuilder.append(resourceBuilder.toString());
                    errorBuilder.append("\n");

                }
            }
            errorBuilder.append( getString( R.string.bad_track_label));
            errorBuilder.append( " ");
            errorBuilder.append( playbackItem.metadata.getTitle());
            errorBuilder.append( "/");
            errorBuilder.append( playbackItem.metadata.getAlbum());
        }

        firePlayerError( errorBuilder.toString());
    }


    /**
     * Recomputes the server authority and pushes it to the current player; it is called when the
     * device, the player or the address list changes.
     */
    private void updateWebServerAddressForDevice()
    {
        serverAuthority = getServerAuthority( currentOutputDevice);
        if( currentMediaPlayer != null)
            currentMediaPlayer.setServerAuthority( serverAuthority);
    }

    /**
     * Posts the address update to the main thread, like the network observer callback.
     */
    public void onServerAddressChanged( final String[] serverAddresses) throws RemoteException
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setServerAddresses(serverAddresses);
            }
        });
    }

    public String[] getServerAddresses() {
        return serverAddresses;
    }

    /**
     * An unchanged list is ignored, so the player is not updated for nothing.
     */
    public void setServerAddresses( String[] serverAddresses) {
        if( !Utility.compareStringArray( this.serverAddresses, serverAddresses)) {
            this.serverAddresses = serverAddresses;
            updateWebServerAddressForDevice();
        }
    }

    /**
     * Uses the first address; an empty string means no address is known.
     */
    private String getServerAuthority( ClientDeviceInfo outputDevice)
    {
        if( serverAddresses == null || serverAddresses.length == 0)
            return "";

        return serverAddresses[0];
    }

    /**
     * Entering UPnP control forces UpnpControl repeat mode, and leaving restores the mode from
     * preferences. The flag is set before setRepeatMode because setRepeatMode reads it.
     */
    private void setUpnpHasFocus( boolean upnpFocus)
    {
        if( upnpHasFocus == upnpFocus)
            return;

        upnpHasFocus = upnpFocus;
        if( upnpHasFocus) {
            setRepeatMode( RepeatMode.UpnpControl);
            firePlayerStateChanges();
        }
        else
        {

            setRepeatMode( servicePreferences.getRepeatMode());
            firePlayerStateChanges();
        }


    }

    private boolean getUpnpHasFocus()
    {
        return upnpHasFocus;
    }

    /**
     * Works only under UPnP focus. It parses the DIDL metadata, tags it with the $remoteControl$
     * device id, replaces its resources with the given one, and hands it to the player as the next
     * source to play. Invalid DIDL is ignored.
     */
    protected void setNextAVTransportURI( MediaResource mediaResource, String metadata)
    {
        allowErrors();
        if( !upnpHasFocus)
            return;

        TrackMetadata trackMetadata;
        try
        {
            trackMetadata = getTrackMetadataFromDidl( metadata);
            trackMetadata.setDeviceID( "$remoteControl$");
        }
        catch( SAXException x)
        {
            return;
        }

        List<MediaResource> list = trackMetadata.getResources();

        list.clear();
        list.add( mediaResource);

        setNextPlaybackItem(trackMetadata, mediaResource, true);
    }

    /**
     * Entry point for a UPnP controller setting the current URI. Invalid DIDL moves to ERROR, with
     * the parse message stored for the controller. Otherwise playback moves to the local device
     * and a one-item playlist is published. The player type is chosen from the item's UPnP class,
     * focus is taken, and the resource goes to the player at position 0 with the requested resume
     * state. A player failure moves to ERROR.
     */
    public void setAVTransport( MediaResource mediaResource, String metadata, int resumeState)
    {
        playerState.setForegroundUpnpErrorMessage( null);
        playerState.setForegroundUpnpErrorCode( 0);
        seekOutstanding = false;
        setNextPlaybackItem(null);

        TrackMetadata trackMetadata;
        try
        {
            trackMetadata = getTrackMetadataFromDidl( metadata);
            trackMetadata.setDeviceID( "$remoteControl$");
        }
        catch( SAXException x)
        {
            playerState.setForegroundUpnpErrorMessage( x.getMessage());
            setState(IMediaPlayer.ERROR_STATE);
            return;
        }

        trackMetadata.setPlaylistPosition(-1, 0, 1);
        if(!isLocalDevice())
            setDevice( ClientDeviceInfo.getLocalDeviceInfo(this), false);
        playerState.setPlaylistItems(1);
        playerState.setPlaylistPosition(0);

        setState( IMediaPlayer.TRANSITIONING_STATE);
        updatePlayerType( trackMetadata.getUpnpClass());
        refreshWifiContentLock(mediaResource.getUrl());
        refreshWifiTargetLock();

        if( currentMediaPlayer == null)
            setMediaPlayer( createMediaPlayer());

        // Focus is taken after any player swap and before PREPARING, so the PREPARING publish and
        // the player's reports already see UPnP control.
        setUpnpHasFocus(true);
        setState( IMediaPlayer.PREPARING_STATE);
        mResumeRecord = null;
        try
        {
            currentMediaPlayer.setDataSource(this, trackMetadata, mediaResource, 0, resumeState, true);
        }
        catch( Exception x)
        {
            setState( IMediaPlayer.ERROR_STATE);
            return;
        }
    }


    /**
     * Accepts DIDL-Lite with exactly one object that is an item rather than a container. Anything
     * else throws SAXException, which callers treat as invalid metadata.
     */
    private TrackMetadata getTrackMetadataFromDidl(String metadata) throws SAXException {
        ArrayList<DidlObject> didlObjects = Didl.parse( metadata).getItems();
        if( didlObjects.size() != 1)
            throw new SAXException( "Invalid Metadata");

        DidlObject didlObject = didlObjects.get(0);
        if( !( didlObject instanceof DidlItem))
            throw new SAXException( "Invalid Metadata");

        return UpnpMediaProvider.getTrackMetadata( null, (DidlItem) didlObject);
    }

    public void onCastSessionFinished()
    {
    }

    /**
     * Cancels and forgets the provider; a failing cancel is logged and ignored. The in-progress
     * flag is cleared even when no provider was set.
     */
    private void cancelMetadataRequest()
    {
        if( currentMediaItemProvider != null)
        {
            Log.debug( "Metadata: cancelling request.");

            try
            {
                currentMediaItemProvider.cancel();
            }
            catch( Exception x)
            {
                Log.error( "Metadata cancel request failed.", x);
            }

            currentMediaItemProvider = null;
        }
        metadataRequestInProgress = false;
    }

    /**
     * Fetches missing metadata one request at a time, the current item first and the next item
     * second. Nothing is fetched before formats are known or under UPnP focus. The player's next
     * source is cleared before each request.
     */
    private void maybeStartMetadataRequest()
    {
        if( supportedMimeTypes == null)
            return;

        if( metadataRequestInProgress)
            return;

        if( getUpnpHasFocus())
            return;

        PlaybackItem item = peekCurrentPlaybackItem();
        if( item != null && item.metadata == null)
        {
            setNextPlaybackItem(null);
            startMetadataRequest(item);
            return;
        }

        item = peekNextPlaybackItem();
        if(item != null && item.metadata == null)
        {
            setNextPlaybackItem(null);
            startMetadataRequest(item);
        }
    }

    /**
     * Starts an asynchronous fetch from the provider for the item's device; a device with no
     * provider has its item removed from the queue. The callback is posted to the main thread.
     * There the resources are ranked and stored on the item, or the item is removed on failure,
     * and cueing and the next fetch then continue.
     */
    private boolean startMetadataRequest( final PlaybackItem myPlaybackItem)
    {
        if( myPlaybackItem.metadata != null)
            return true;

        if( metadataRequestInProgress)
            return true;

        Log.debug( "Metadata: starting request.");


        currentMediaItemProvider = availableDevices.getMediaProvider( myPlaybackItem.deviceID);
        if( currentMediaItemProvider == null)
        {
            removePlaybackItem(myPlaybackItem);
            return false;
        }

        IMediaItemProvider.TrackMetadataCallback getMetadataCallback = new IMediaItemProvider.TrackMetadataCallback()
        {
            @Override
            public void onGetTrackMetadata(final Exception x, final TrackMetadata metadata)
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if( x == null)
                            {
                                Log.debug( "Metadata: request complete.");
                                sortMetadataResources(metadata);
                                metadata.setMediaItemId(myPlaybackItem.id);
                                myPlaybackItem.metadata = metadata;
                            }
                            else
                            {
                                Log.debug( "Metadata: request failed.");
                                removePlaybackItem( myPlaybackItem);
                            }

                        }
                        catch( Exception e)
                        {
                        }
                        // The flag is cleared even if storing failed, so later requests are not
                        // blocked.
                        metadataRequestInProgress = false;

                        maybeCueTrack();
                        maybeStartMetadataRequest();
                    }
                });

            }
        };

        metadataRequestInProgress = true;
        currentMediaItemProvider.getTrackMetadata( this, myPlaybackItem.nodeID, getMetadataCallback);

        return true;
    }

    /**
     * Ranks resources by calculateFitness and gives earlier entries in their original order a
     * larger tiebreak, so with 3 entries the first gets 3 and the last 1. It then sorts best first
     * and resets the preferred index to 0. A list of one or no resources is left unchanged.
     */
    private void sortMetadataResources(TrackMetadata metadata)
    {
        if( metadata.getResources().size() <= 1)
            return;

        List<MediaResource> resources = metadata.getResources();

        int maxCount = resources.size();

        for( int i = 0; i < maxCount; i++)
        {
            MediaResource resource = resources.get(i);
            int userA = maxCount - i;
            int fitness = calculateFitness( resource, userA);
            resource.setFitness( fitness);
        }

        Collections.sort( resources, new Comparator<MediaResource>() {
            @Override
            public int compare(MediaResource a, MediaResource b) {
                int aFitness = a.getFitness();
                int bFitness = b.getFitness();

                return Integer.compare( bFitness, aFitness);
            }
        });
        metadata.setPreferredResource(0);
    }

    // A higher value indicates a better matched audio stream.
    private int calculateFitness( MediaResource resource, int userA)
    {
        int userB = 0;
        int userC = 0;

        if( !resource.isTranscoded()) // Prefer original audio.
            userB = 40;

        int height = resource.getHeight();
        int width = resource.getWidth();
        // Over 4000 pixels in either dimension drops the untranscoded bonus and leaves C at 0,
        // ranking such resources below smaller ones with otherwise equal scores.
        if( height > 4000 || width > 4000)
            userB = 0;
        else
            userC = height;


        String mimeType = resource.getMimeType();
        if( mimeType != null)
        {
            // L16 at the device's native output rate for the music stream earns one extra point.
            int nativeSampleFrequency = AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_MUSIC);

            if( mimeType.startsWith( "audio/L16"))
            {
                userB += 20;
                if( resource.getChannels() == 2) // Prefer stereo.
                    userB += 10;
                int streamFrequency = resource.getSampleFrequency();
                if( streamFrequency == nativeSampleFrequency)
                    userB += 1;
            }
            else
            {
                if( mimeType.equals( "audio/x-flac") || mimeType.equals( "audio/flac"))
                    userB += 10;

                if( mimeType.equals( "audio/mpeg"))
                    userB += 2;

                // A type the device supports earns one more point than an unsupported one with
                // otherwise equal scores.
                if( supportedMimeTypes.containsMimeType( mimeType))
                    userB += 1;
            }
        }

        return (userB * 4000 + userC) * 30 + userA;
    }

    /**
     * Finds the item by identity and removes it. If it sat before the current index, the index
     * moves down so it still names the same item; removing index 1 while current is 3 makes
     * current 2. Removing the current item itself leaves the index on the following item.
     */
    private void removePlaybackItem( PlaybackItem playbackItem)
    {
        Log.debug("Removing playback item.");
        int playbackItemIndex = -1;
        for( int i = 0; i < playbackQueue.size(); i++)
        {
            PlaybackItem item = playbackQueue.get(i);
            if( item == playbackItem)
            {
                playbackItemIndex = i;
                break;
            }
        }

        if( playbackItemIndex == -1)

            return;

        playbackQueue.remove( playbackItemIndex);

        if( currentPlaybackPosition > playbackItemIndex)
            currentPlaybackPosition--;
    }

    /**
     * One listener shared by every conversion operation.
     */
    private SubtitleStatusHandler subtitleStatusHandler = new SubtitleStatusHandler();
    SubtitleTrackProvider.SubtitleProgressOperation subtitleConversionOperation;

    /**
     * At most one conversion runs: the previous operation is cancelled and detached before the new
     * one is attached, and null only cancels.
     */
    public void setSubtitleConversionOperation( SubtitleTrackProvider.SubtitleProgressOperation subtitleConversionOperation)
    {
        if( this.subtitleConversionOperation != null)
        {
            this.subtitleConversionOperation.cancel();
            this.subtitleConversionOperation.setListener(null);
            this.subtitleConversionOperation = null;
        }

        this.subtitleConversionOperation = subtitleConversionOperation;

        if( this.subtitleConversionOperation != null)
            this.subtitleConversionOperation.setListener(subtitleStatusHandler);
    }


}
