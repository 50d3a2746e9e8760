/*
 * Plays images as a slideshow without decoding anything itself: each data source is forwarded to
 * an attached IDatasourceListener, and a Handler timer reports PLAYBACK_COMPLETE_STATE after a
 * delay read from the "imagePlayerDelay" preference. Every state change goes through setState,
 * which keeps the requested state but reports LOST_FOCUS_STATE for PLAYING_STATE while no listener
 * is attached, and runs the timer only while the reported state is PLAYING_STATE. A source set
 * with no listener is held until setDatasourceListener delivers it, and a source that was playing
 * or paused when the listener detaches is saved and resumed on reattach. Volume, seek position and
 * subtitle calls do nothing or return 0.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.ServiceUtility;

import java.io.IOException;

public class LocalImagePlayer implements IMediaPlayer {

    private SharedPreferences sharedPreferences;

    /**
     * Only the delay key matters; a running timer is restarted so the new delay counts from now
     * rather than waiting for the old one to fire.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if("imagePlayerDelay".equals(key)) {
                updateSlideshowRate(sharedPreferences);
                if(slideshowTimerStarted) {
                    stopSlideshowTimer();
                    startSlideshowTimer();
                }
            }
        }
    };
    /**
     * The preference holds seconds as a string, so "10" gives 10000 ms and a missing value gives
     * the default "30", i.e. 30000 ms; text that does not parse is logged and falls back to 15000
     * ms.
     */
    private void updateSlideshowRate(SharedPreferences sharedPreferences) {
        try {
            imagePlayerDelay = Integer.parseInt(sharedPreferences.getString("imagePlayerDelay", "30")) * 1000;
        } catch(Exception ex) {
            Log.warning(new Exception("Can't read imagePlayerDelay", ex));
            imagePlayerDelay = 15000;
        }
    }

    /**
     * Milliseconds; the constructor overwrites this at once, so 15000 only matters as the fallback
     * on read errors.
     */
    int imagePlayerDelay = 15000;
    /**
     * Fires once per postDelayed; it does not clear slideshowTimerStarted itself, but moving the
     * visible state away from PLAYING_STATE makes setState call stopSlideshowTimer.
     */
    private Runnable slideshowTimerCallback = new Runnable() {
        @Override
        public void run() {
            setState(PLAYBACK_COMPLETE_STATE);
        }
    };
    /**
     * True while a callback is queued; it guards removeCallbacks and tells the preference listener
     * whether to restart.
     */
    boolean slideshowTimerStarted;
    /**
     * Created with no Looper argument, so callbacks run on the thread that constructed this
     * player.
     */
    Handler handler = new Handler();
    /**
     * With no state listener nothing happens; only an explicit false result moves the player to
     * ERROR_STATE.
     */
    private Runnable delayedTryNextFormat = new Runnable() {
        @Override
        public void run() {
            if(stateChangedListener != null && !stateChangedListener.tryNextAudioFormat()) {
                setState(ERROR_STATE);
            }
        }
    };


    @Override
    public void onCreate() {

    }

    /**
     * The last requested state, which can differ from visibleState when LOST_FOCUS_STATE is
     * substituted.
     */
    int state = INITIALIZING_STATE;

    /**
     * The preference listener lives in a field so the same instance can be unregistered in
     * onDestroy.
     */
    public LocalImagePlayer(LocalPlayerService localPlayerService) {
        sharedPreferences = ServiceUtility.getDefaultServicePreferences(localPlayerService);
        updateSlideshowRate(sharedPreferences);
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangedListener);
    }

    /**
     * Queued callbacks and the preference listener are removed before DISPOSED_STATE is reported,
     * so no timer or preference change fires afterwards.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(delayedTryNextFormat);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangedListener);
        stopSlideshowTimer();
        setState(DISPOSED_STATE);
    }


    /**
     * The timer is stopped explicitly because setState only touches it when the visible state
     * changes, and setForegroundState can start it outside such a change.
     */
    @Override
    public void reset() {
        stopSlideshowTimer();

        setState(IDLE_STATE);
    }

    /**
     * Cancelling first keeps at most one callback queued; UPnP operations never get a timer. With
     * a 30000 ms delay, PLAYBACK_COMPLETE_STATE is reported 30 s after the start.
     */
    private void startSlideshowTimer() {
        stopSlideshowTimer();
        if(isUpnpOperation)
            return;
        slideshowTimerStarted = true;
        handler.postDelayed(slideshowTimerCallback, imagePlayerDelay);
    }

    private void stopSlideshowTimer() {
        if(slideshowTimerStarted) {
            handler.removeCallbacks(slideshowTimerCallback);
            slideshowTimerStarted = false;
        }
    }

    /**
     * slideShowRunning is set first so any later data source is forwarded with PLAYING_STATE;
     * without a listener setState reports LOST_FOCUS_STATE and the interface request gives a
     * window a chance to attach.
     */
    @Override
    public void start() {
        slideShowRunning = true;
        setState(PLAYING_STATE);
        requestUserInterface();
    }

    private void requestUserInterface() {
        if(stateChangedListener != null)
            stateChangedListener.requestUserInterface(MediaItem.IMAGE_ITEM_TYPE, null, true);
    }

    /**
     * Defers the check to the handler thread; onDestroy removes a run that is still queued.
     */
    private void tryNextAudioFormat() {
        handler.post(delayedTryNextFormat);
    }

    /**
     * The state is reported before the remote stop, and a RemoteException from it is ignored.
     */
    @Override
    public void stop() {
        setState(STOPPED_STATE);
        if(datasourceListener != null) {
            try {
                datasourceListener.stop();
            } catch (RemoteException e) {
            }
        }
    }


    @Override
    public void gotoIdleState() {
        stopSlideshowTimer();

        setState(IDLE_STATE);
    }

    /**
     * Only cancels the timer; the state and the listener are left as they are.
     */
    @Override
    public void stopNoStatusChange() {
        stopSlideshowTimer();
    }

    /**
     * Images have no position, so the target is ignored and completion is reported at once.
     */
    @Override
    public void seekTo(int pos) {
        if(stateChangedListener != null)
            stateChangedListener.onSeekComplete();
    }

    @Override
    public boolean hasFocus() {
        return datasourceListener != null;
    }

    /**
     * Calls stop without checking hasFocus; stop skips the remote call when no listener is
     * attached.
     */
    @Override
    public void stopIfHasFocus() {
        stop();
    }



    @Override
    public void setMute(Context context, boolean mute) {

    }
    /**
     * Sends the stored state, not visibleState, so with no datasource listener a new listener may
     * receive PLAYING_STATE.
     */
    public void setOnStateChangedListener(StateChangedListener listener) {
        stateChangedListener = listener;
        if(listener!=null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Example: start with no datasource listener stores PLAYING_STATE but reports LOST_FOCUS_STATE
     * and stops the timer. The listener is told on every call, even when nothing changed.
     */
    private void setState(int theState) {
        state = theState;
        if(state == PLAYING_STATE && datasourceListener == null)
            theState = LOST_FOCUS_STATE;  // without a datasource listener the player is reported as not visible
        if(theState != visibleState) {
            visibleState = theState;
            if(visibleState == PLAYING_STATE)
                startSlideshowTimer();
            else
                stopSlideshowTimer();
        }
        if(stateChangedListener!=null) {
            stateChangedListener.onStateChanged(theState);
        }
    }

    StateChangedListener stateChangedListener;

    TrackMetadata metadata;
    private void setMetadata(TrackMetadata theMetadata) {
        metadata = theMetadata;
        if(stateChangedListener!=null) {
            stateChangedListener.onMetadataChanged(theMetadata);
        }
    }

    /**
     * Images have no audio, so volume calls do nothing and the getters return 0.
     */
    @Override
    public void setVolume(int volume) {

    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void volumeUp(Context context) {

    }

    @Override
    public void volumeDown(Context context) {

    }

    @Override
    public void toggleMute(Context context) {

    }

    @Override
    public int getMaxVolume() {
        return 0;
    }

    @Override
    public void joystickChange(float x, float y) {

    }

    @Override
    public void setServerAuthority(String authority) {

    }

    @Override
    public void setSubtitleTrack(SubtitleTrack track) {

    }

    @Override
    public void onCancelSubtitleConversion() {

    }

    @Override
    public void onSubtitleAdded(String trackType, String language, long id) {

    }

    @Override
    public void onSubtitleDeleted(long id) {

    }

    /**
     * No next source is queued; false is always returned.
     */
    @Override
    public boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource mediaResource, boolean isUpnpOperation) {
        return false;
    }

    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    /**
     * setState runs before slideShowRunning is cleared, and leaving PLAYING_STATE stops the timer.
     */
    public void pause() {
        setState(PAUSED_STATE);
        slideShowRunning = false;
    }

    /**
     * Decides the state sent with each forwarded source; the resumeState argument is not used for
     * that.
     */
    private boolean slideShowRunning;


    /**
     * Starts the timer whenever PLAYING_STATE is requested, even if setState reported
     * LOST_FOCUS_STATE; startSlideshowTimer cancels any queued run first.
     */
    public void setForegroundState(int state) {
        setState(state);
        if(state == PLAYING_STATE)
            startSlideshowTimer();
    }

    @Override
    public void setForegroundCanSeek(boolean canSeek) {

    }

    @Override
    public void updateForegroundPlayerPosition(long currentPosition, long duration) {
    }

    /**
     * Non-null means a player window is attached and the player has focus.
     */
    IDatasourceListener datasourceListener;
    private int visibleState = INITIALIZING_STATE;
    /**
     * A source waiting for a listener; cleared once onSetDatasource returns, which
     * setDatasourceListener uses as proof of delivery.
     */
    private PendingDatasource pendingDatasource;
    private class PendingDatasource {
        TrackMetadata metadata;
        MediaResource resource;
        int resumePosition;
        public int resumeState;

        public PendingDatasource() {
        }

        /**
         * resumeState is not copied and stays 0; the detach path keeps its state in attachedState
         * instead.
         */
        public PendingDatasource(PendingDatasource pendingDatasource) {
            metadata = pendingDatasource.metadata;
            resource = pendingDatasource.resource;
            resumePosition = pendingDatasource.resumePosition;
        }
    }

    /**
     * Kept after delivery so it can be copied into detachedDatasource when the window detaches.
     */
    private PendingDatasource currentDatasource;
    private boolean playerWindowAttached;
    private PendingDatasource detachedDatasource;

    /**
     * Exceptions, including a RemoteException from onSetDatasource, are logged rather than thrown,
     * so pendingDatasource stays set when delivery fails. Without a listener the source is held;
     * PLAYING_STATE as resumeState asks for a window, and any other value reports
     * LOST_FOCUS_STATE.
     */
    @Override
    public void setDataSource(Context context, TrackMetadata metadata, MediaResource mediaResource, int resumePosition, int resumeState, boolean isUpnpOperation) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        stopSlideshowTimer();
        detachedDatasource = null;
        this.isUpnpOperation = isUpnpOperation;
            setState(PREPARING_STATE);

        setMetadata(metadata);
        pendingDatasource = new PendingDatasource();
        PendingDatasource pd = pendingDatasource;
        pd.metadata = metadata;
        pd.resource = mediaResource;
        pd.resumePosition = resumePosition;
        pd.resumeState = resumeState;

        currentDatasource = pendingDatasource;
        detachedDatasource = null;
        try {
            if (datasourceListener != null) {
                detachedDatasource = null;
                // The state sent follows slideShowRunning, so a paused slideshow opens its next
                // image as PAUSED_STATE.
                datasourceListener.onSetDatasource(metadata, mediaResource, resumePosition,
                        (slideShowRunning ? PLAYING_STATE: PAUSED_STATE), isUpnpOperation);
                pendingDatasource = null;
                return;
            }
            if(resumeState == PLAYING_STATE) {
                requestUserInterface();
            } else {
                setState(LOST_FOCUS_STATE);
            }
        } catch(Exception ex) {
            Log.error("Unexpected error in setDatasource.", ex);
        }

    }

    private boolean isUpnpOperation;

    /**
     * Attaching first resumes any detached source; if the listener was only replaced,
     * setPlayerWindowAttached does nothing and the resume comes from the final call instead.
     */
    public void setDatasourceListener(IDatasourceListener datasourceListener) {
        this.datasourceListener = datasourceListener;
        if(datasourceListener != null) {
            setPlayerWindowAttached(true);
            if(pendingDatasource != null) {
                PendingDatasource pendingDatasource = this.pendingDatasource;
                this.pendingDatasource = null;
                currentDatasource = pendingDatasource;
                try {
                    // setDataSource clears detachedDatasource, so delivering a held source drops
                    // any saved detached one.
                    setDataSource(null, pendingDatasource.metadata, pendingDatasource.resource, pendingDatasource.resumePosition, (slideShowRunning ? PLAYING_STATE: PAUSED_STATE), isUpnpOperation);
                    // A non-null value here means the forwarding branch was not reached or failed;
                    // the exception sends control to the rollback, which keeps the source and
                    // clears the listener.
                    if(this.pendingDatasource != null)
                        throw new IllegalStateException("setDatasource was not delivered");
                } catch (Exception e) {
                    this.pendingDatasource = pendingDatasource;
                    this.datasourceListener = null;
                }
            }
            resumeDetachedDatasource();
        } else {
            setPlayerWindowAttached(false);
        }
    }


    /**
     * All three conditions must hold; the field is cleared before the remote call, so a source is
     * sent at most once and dropped if a RemoteException occurs.
     */
    private void resumeDetachedDatasource() {
        if(datasourceListener != null && detachedDatasource != null && playerWindowAttached) {
            PendingDatasource detachedDatasource = this.detachedDatasource;
            this.detachedDatasource = null;
            try {
                datasourceListener.resume(detachedDatasource.metadata, detachedDatasource.resource, detachedDatasource.resumePosition, attachedState, isUpnpOperation);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * PLAYING_STATE or PAUSED_STATE as they stood at detach time, sent back on resume.
     */
    private int attachedState;
    /**
     * Acts only on a real change. On detach, only a playing or paused source is saved, with
     * position 0; the reported state becomes LOST_FOCUS_PLAYING_STATE or LOST_FOCUS_STATE, which
     * also replaces the stored state.
     */
    private void setPlayerWindowAttached(boolean theplayerWindowAttached) {
        if(this.playerWindowAttached != theplayerWindowAttached) {
            this.playerWindowAttached = theplayerWindowAttached;
            if(playerWindowAttached) {
                resumeDetachedDatasource();
            } else {
                if(currentDatasource != null) {
                    if(state == PLAYING_STATE || state == PAUSED_STATE) {
                        detachedDatasource = new PendingDatasource(currentDatasource);
                        detachedDatasource.resumePosition = 0;
                        attachedState = state;
                        if(attachedState == PLAYING_STATE) {
                            setState(LOST_FOCUS_PLAYING_STATE);
                        } else {
                            setState(LOST_FOCUS_STATE);
                        }
                    } else {
                        detachedDatasource = null;
                    }
                } else {
                    detachedDatasource = null;
                }
            }
        }
    }
}
