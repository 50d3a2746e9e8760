package com.daltevo.twoplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.daltevo.twoplayer.Upnp.DlnaProtocolInfo;
import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.Upnp.UpnpHttpException;
import com.daltevo.twoplayer.Upnp.UpnpService;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpAVTransport;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.UpnpProtocolInfo;
import com.daltevo.twoplayer.UpnpMedia.UpnpRenderingControl;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlAlbumArtURI;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer.didl.DidlResource;
import com.daltevo.twoplayer.localmedia.LocalMediaProvider;
import com.daltevo.twoplayer.localmedia.LocalMediaWebServer;
import com.daltevo.twoplayer.pcmplayer.PcmPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.http.client.HttpClient;

public class AVTransportService extends Service implements TransportControls {

    /**
     * Bluetooth broadcast actions added to the media button filter alongside the framework's own
     * headset and battery actions.
     */
    static final String BLUETOOTH_HEADSET_SINK_STATE_CHANGED_ACTION = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
    static final String BLUETOOTH_HEADSET_STATE_CHANGED_ACTION = "android.bluetooth.intent.action.HEADSET_STATE_CHANGED";
    public static final String CMDAPPWIDGETSTART = "appWidgetStart";
    public static final String CMDAPPWIDGETSTOP = "appWidgetStop";
    public static final String CMDAPPWIDGETUPDATE = "appWidgetGetUpdate";
    public static final String CMDBECOMINGNOISY = "becomingnoisy";
    public static final String CMDHEADSET = "headset";
    public static final String CMDHEADSETHOOK = "headsethook";
    /**
     * Extra key holding the command name read by onStartCommand and mIntentReceiver; its values
     * are the CMD constants here, and HEADSETNAME and HEADSETSTATE are the extra keys that go with
     * CMDHEADSET.
     */
    public static final String CMDNAME = "command";
    public static final String CMDNEXT = "next";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPOWER = "plugState";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDSTOP = "stop";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    /**
     * Default for the PREF_STREAM_MP3 setting; it is neither "PROXY" nor "NO", so by default
     * proxyStreamRequired and localCopyRequired both answer false and MP3 streams play straight
     * from their URL.
     */
    static final String DEFAULT_STREAM_MODE = "YES";
    public static final String HEADSETNAME = "name";
    public static final String HEADSETSTATE = "state";
    static final int ILLEGAL_STATE = -1;
    /**
     * Pseudo device ID for the phone itself: setSelectedDevice starts the local MediaPlayer for it
     * and beginGetContentDirectory serves it from LocalMediaProvider instead of a discovered
     * device.
     */
    public static final String LOCAL_DEVICE_ID = "uri:LocalDevice";
    /**
     * Play modes kept in localPlayMode; nextPlayMode cycles 0, 1, 2 and back, so VIDEO_PLAY_MODE
     * is reached only through setPlayMode.
     */
    public static final int LOOP_PLAY_MODE = 2;
    public static final int MAX_PLAY_MODE = 2;
    // Transport states
    static final int NO_MEDIA_PRESENT = 6;
    /**
     * These values equal the positions of the matching names in StateNames, which is how
     * setTransportState turns a renderer's state string into one of them.
     */
    static final int PAUSED_PLAYBACK = 3;
    static final int PAUSED_RECORDING = 4;
    static final int PLAYING = 1;
    // Increasing version number of the parsed track metadata.
    static long MetadataVersionNumber;

    static final int RECORDING = 5;
    public static final int REGULAR_PLAY_MODE = 0;

    public static final String SERVICECMD = "com.daltevo.twoplayer.musicservicecommand";
    public static final int SHUFFLE_PLAY_MODE = 1;

    static final int STOPPED = 0;
    static final int TRANSITIONING = 2;

    /**
     * States of kickTrickSeek's loop for speed-emulating trick play: idle, waiting for the
     * renderer to report a transition after a seek, then waiting for the next report to issue the
     * following seek.
     */
    static final int TRICK_SEEK_IDLE_STATE = 0;
    static final int TRICK_SEEK_WAITING_FOR_PLAY = 2;
    static final int TRICK_SEEK_WAITING_FOR_TRANSITION = 1;

    public static final int VIDEO_PLAY_MODE = 3;
    /**
     * Wake lock levels chosen by updateWakeLock and applied by setWakeLock; WAKE_LOCK_NONE holds
     * no lock.
     */
    private static final int WAKE_LOCK_DIM = 2;
    private static final int WAKE_LOCK_FULL = 3;
    private static final int WAKE_LOCK_NONE = 0;
    private static final int WAKE_LOCK_PARTIAL = 1;
    /**
     * Snapshot published whenever no renderer is connected; being static it is shared by all
     * instances, and setStatusMessage and setPlayMode write into it directly.
     */
    private static TransportInfo nullTransportInfo = new TransportInfo();

    // UPnP transport state names, indexed by the state constants above.
    static final String[] StateNames = { "STOPPED", "PLAYING", "TRANSITIONING", "PAUSED_PLAYBACK", "PAUSED_RECORDING",
            "RECORDING", "NO_MEDIA_PRESENT" };
    /**
     * Key in the preferences file named after this class, holding localPlayMode between runs.
     */
    private static final String PLAYMODE_PREFERENCE = "playMode";
    /**
     * Cap on recentlyPlayedList; FireOnPlayTrack drops the oldest entry once it holds 50 items.
     */
    private static final int RECENTLY_PLAYED_LIST_SIZE = 50;
    /**
     * Milliseconds the service lingers after its last client unbinds before closeTimer cleans up
     * and stops it.
     */
    private final int CLOSE_DELAY = 10000;
    /**
     * Period in milliseconds of updateTick, which tracks location changes and refreshes the local
     * player state.
     */
    private static final int UPDATE_RATE = 1000;
    /**
     * Wrapper that parseTrackMetadata puts around metadata that arrives as a bare item fragment,
     * so Didl.parse always gets a full DIDL-Lite document.
     */
    static String didlItemPreamble = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\"  xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
    static String didlItemPostamble = "</DIDL-Lite>";
    /**
     * Guards the static MetadataVersionNumber counter, which is shared by all instances.
     */
    static Object mvSyncLock = new Object();
    /**
     * Speed list used for trick play when the renderer lists no X_DLNA_PS speeds and
     * allowTrickSeekModes is set.
     */
    private static List<Integer> trickPlaySpeeds = createTrickPlaySpeeds();
    Drawable albumArtwork;
    /**
     * True from a play request until the queue runs out or a pause is reported after playback
     * started; while true the service never counts as idle and polls every second.
     */
    boolean contentWaitingToPlay;
    /**
     * Rotating suffix for temporary copy files; getTemporaryCopyFileName keeps it within 0 to 2.
     */
    int copyNumber;
    UpnpDevice currentDevice;
    String currentLocation;
    int currentPlaySpeed = 1;
    /**
     * Position in seconds that startSkip's timer moves and seeks to; its trick controller reports
     * this value times 1000.
     */
    long currentTrickSeekPosition;
    int currentUpdateRate;
    protected Object eventObserver;
    /**
     * Set when the event subscription reports an error; PollForPositionTask then also polls
     * transport state and actions instead of relying on events.
     */
    boolean eventSubscriptionFailed;
    Handler ffHandler;
    String headsetName;
    /**
     * True while a SetAVTransportURI request is outstanding; pollForPosition skips and
     * PollForPositionTask discards results during it, since the renderer may still report the
     * previous track.
     */
    public boolean inSetAVTransportUri;
    boolean isPlayNotificationVisible;
    MediaButtonIntentReceiver mMediaButtonReceiver;
    int notPlayingUpdateCount;
    /**
     * Number of bound clients counted by onOpen and onClose; reaching zero starts the shutdown
     * timer.
     */
    int referenceCount;
    /**
     * Set by disconnect when our track was playing so that checkForNewTrack restarts it at
     * resumePosition on the next connected device.
     */
    boolean resumeRequested;
    AudioManager audioManager;
    boolean serviceStarted;
    protected boolean supportPlayLists = true;
    /**
     * Power state: -1 before any power command, then 0 unplugged or 1 plugged; updateWakeLock
     * treats any nonzero value, including -1, as powered.
     */
    int plugState = -1;
    private String currentDeviceID;
    VolumePanel volumePanel;
    private UpnpRenderingControl avRenderingControl;
    TwoPlayerServiceConnection<UpnpBrowserService> mBrowserServiceConnection;
    MediaPlayer localMediaPlayer;
    private LocalMediaWebServer recodingServer;
    boolean shutdownTimerActive;
    PowerManager.WakeLock wakeLock;
    /**
     * Speed shown while trick play runs; 0 means no trick play, and setPlayActions forces the
     * play, seek and playing flags while it is nonzero.
     */
    int trickPlaySpeed;
    boolean widgetActive;

    private TelephonyManager telephonyManager;
    TrickTimerController trickTimerController;
    Drawable suspendedArtworkChange;
    int mWakeLockType;
    String currentMediaType = "";
    /**
     * Handler for all service timers; it posts to the looper of the thread that constructed the
     * service.
     */
    Handler timerHandler = new Handler();

    /**
     * Posted by startShutdownTimer and removed by cancelShutdownTimer, so it runs only if no
     * client rebinds within CLOSE_DELAY.
     */
    Runnable closeTimer = new Runnable() {
        @Override
        public void run() {
            cleanUp();
            stopSelf();
        }
    };

    public AVTransportService() {
        // The queue and the recently played list exist for the whole life of the service, so
        // getNowPlayingList and getRecentlyPlayedList never return null; playAlbum compares lists
        // against them by reference.
        transportMediaList = new MediaList(this, getMediaType(), "uri:nowPlaying");
        transportMediaList.setMediaClass("object.container.avTransportStatus");
        transportMediaList.setIsReady(true);
        transportMediaList.setTitle("Queue");
        recentlyPlayedList = new MediaList(this, getMediaType(), "uri:recentlyPlayed");
        recentlyPlayedList.setMediaClass("object.container.avTransportStatus");
        recentlyPlayedList.setIsReady(true);
        recentlyPlayedList.setTitle("Recently Played");
    }

    // a class to hold the state of the local media player
    private class LocalMediaState {
        /**
         * Flags for the local MediaPlayer or PcmPlayer, written by the player callbacks and the
         * transport commands and copied into a fresh TransportInfo by updateLocalMediaPlayer on
         * each tick.
         */
        public boolean isDownloading;
        public boolean isPaused;
        public boolean isPlaying;
        public boolean isPrepared;
        protected boolean isStopped;
        public boolean isTransitioning;
        /**
         * Seconds to seek to once the MediaPlayer is prepared; onPrepared consumes it and resets
         * it to 0.
         */
        public int resumePosition;
    }

    /**
     * One round of polling a remote renderer: GetPositionInfo, then, unless events are working,
     * GetTransportInfo and GetCurrentTransportActions, all writing into the shared
     * avTransportInfo, which is published only when the round completes.
     */
    public class PollForPositionTask implements UpnpAVTransport.EndGetPositionInfo, UpnpAVTransport.EndGetTransportInfo {

        /**
         * Transport this round was started for; replies are dropped once avTransport has been
         * replaced by a reconnect.
         */
        UpnpAVTransport myTransport;
        TransportInfo result;

        public PollForPositionTask(UpnpAVTransport myTransport) {
            this.myTransport = myTransport;
        }

        public void execute() {
            Log.debug("Polling for position");
            // result is the same object that updateTransportState fills from events, so polled and
            // evented values merge into one snapshot rather than replacing each other.
            result = avTransportInfo;
            try {
                avTransport.beginGetPositionInfo(0, this);
            } catch (Exception e) {
                onError(e);
            }
        }

        /**
         * Replies are valid only while this task is still currentPollingTask on the same transport
         * and no URI change is in progress; the last case also clears currentPollingTask so the
         * next timer tick can start a fresh round.
         */
        private boolean isCancelled() {
            // Check for stale completions from earlier sessions.
            //
            if (myTransport != avTransport) {
                return true;
            }

            // Make sure we only have one position request pending at a time.
            //
            if (currentPollingTask != this) {
                return true;
            }

            // Throw away state that was acquired in the middle of a SetAVTransportUri
            //
            if (inSetAVTransportUri) {
                currentPollingTask = null;
                return true;
            }

            return false;
        }

        @Override
        public void endGetPositionInfo(int track, String trackDuration, String trackMetadata, String trackURI,
                String relTime, String absTime, int relCount, int absCount) {
            if (isCancelled()) {
                return;
            }

            // An empty duration leaves the previous value in place rather than zeroing it.
            if (!isNullOrEmpty(trackDuration)) {
                result.trackDuration = Utility.durationToSeconds(trackDuration);
            }

            // While transitioning the renderer's position is not trusted, so the last known time
            // stays.
            if (!result.isTransitioning) {
                result.relTime = Utility.durationToSeconds(relTime);
                result.relCount = relCount;
            }

            // During trick play the emulated position wins; for example a trick controller at
            // 90500 ms shows 90 seconds whatever the renderer reports.
            if (trickTimerController != null) {
                result.relTime = (int) (trickTimerController.getPositionInMilliseconds() / 1000);
            }

            result.canNext = canNext();
            // canPrevious needs the fresh relTime, since within the first PREVIOUS_TIME_THRESHOLD
            // seconds previous goes to the prior track instead of restarting this one.
            result.canPrevious = canPrevious(result.relTime);

            updateMetadata(result, trackURI, trackMetadata);

            // With a working event subscription, state and actions come from updateTransportState,
            // so only position is polled here.
            if (avTransport.getUseEvents() && !eventSubscriptionFailed) {
                onComplete();
            } else {
                pollForExtraInfo();
            }

        }

        private void pollForExtraInfo() {
            myTransport.beginGetTransportInfo(0, this);
        }

        @Override
        public void endGetTransportInfo(String currentTransportState, String currentTransportStatus,
                String currentSpeed) {
            if (isCancelled()) {
                return;
            }

            setTransportState(result, currentTransportState);
            result.currentTransportStatus = currentTransportStatus;

            myTransport.beginGetCurrentTransportActions(0, new UpnpAVTransport.EndGetCurrentTransportActions() {

                @Override
                public void endGetCurrentTransportActions(String actions) {
                    if (PollForPositionTask.this.isCancelled()) {
                        return;
                    }
                    // Renderers that report no action list get actions inferred from the play
                    // state just set.
                    if (isNullOrEmpty(actions)) {
                        inferPlayActionsFromPlayState(result);
                    } else {
                        setPlayActions(result, actions);
                    }
                    PollForPositionTask.this.onComplete();
                }

                @Override
                public void onError(Exception e) {
                    if (PollForPositionTask.this.isCancelled()) {
                        return;
                    }

                    // A failed action query is not fatal; the round still completes with inferred
                    // actions.
                    inferPlayActionsFromPlayState(result);
                    PollForPositionTask.this.onComplete();
                }
            });
        }

        private void onComplete() {
            if (isCancelled()) {
                return;
            }

            // Cleared before publishing so a poll started from within FireTransportInfoChanged is
            // not blocked by this finished task.
            currentPollingTask = null;
            FireTransportInfoChanged(result);
        }

        @Override
        public void onError(Exception e) {
            // Clearing the task lets the next timer tick retry; the failure is only logged, not
            // shown to observers.
            currentPollingTask = null;
            Log.error("Position polling failed.", e);
        }

    }

    /**
     * Drives one track from request to playing: Execute, FetchMetadata, then PerformSetPlayMode or
     * PerformStop, PerformUpdateUrl, PerformPlay and onPlayComplete. Each asynchronous step first
     * checks checkCancelled, so starting another task makes the older one stop at its next step.
     */
    private class PlaySongTask implements UpnpContentDirectory.EndGetTrackMetadata, UpnpAVTransport.EndStop,
            UpnpAVTransport.EndSetAVTransportURI, UpnpAVTransport.EndPlay, UpnpAVTransport.EndSetPlayMode {

        UpnpAVTransport avTransport;
        boolean cancelled;
        PreparedMediaItem item;
        MediaPlayer localMediaPlayer;
        Runnable postPlayTimeout;
        int seekPosition;
        boolean sendStop;
        boolean timeoutCancelled;

        public void Execute(int seekPosition, TrackMediaItem item, boolean sendStop) {
            regenerateNextShuffleTrack();

            PreparedMediaItem prepItem;
            // Reuses the item prefetched by generateNextTrackMetadata when it is the same queue
            // object, so its metadata and any local copy need not be fetched again.
            if (nextPreparedTrack != null && nextPreparedTrack.getTrackMediaItem() == item) {
                prepItem = nextPreparedTrack;
                nextPreparedTrack = null;
            } else {
                prepItem = new PreparedMediaItem(item);
            }

            localMediaPlayer = AVTransportService.this.localMediaPlayer;
            // On the local player the current track is stopped at once and the state marked
            // transitioning, which updateLocalMediaPlayer shows until the new track is prepared.
            if (localMediaPlayer != null) {
                AVTransportService.this.stop();
                localState.isTransitioning = true;
            }
            // Called before any network step, so the recently played list changes even if playback
            // later fails.
            FireOnPlayTrack(prepItem.getTrackMediaItem());

            setIsContentWaitingToPlay(true);
            // playingMySong becomes true again only once updateMetadata sees our URI or the local
            // player prepares, and the immediate-play request counts as served from here on.
            playingMySong = false;
            playImmediatelyRequested = false;
            avTransport = AVTransportService.this.avTransport;
            this.seekPosition = seekPosition;
            this.item = prepItem;
            this.sendStop = sendStop;
            // Any earlier task is cancelled before this one is installed, so at most one task
            // moves forward at a time.
            CancelCurrentPlayTask();
            currentPlayTask = this;
            FetchMetadata();
        }

        /**
         * A task is stale when another task replaced it or cancel was called; a cancelled task
         * that is still current also clears currentPlayTask so checkForNewTrack can run again.
         */
        public boolean checkCancelled() {
            if (currentPlayTask != this) {
                return true;
            }

            if (cancelled) {
                currentPlayTask = null;
            }
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Removing the pending play timeout keeps a cancelled task from calling onPlayComplete
            // and resetting the state of a newer one.
            if (postPlayTimeout != null) {
                timerHandler.removeCallbacks(postPlayTimeout);
                postPlayTimeout = null;
            }
        }

        @Override
        public void onError(Throwable t) {
            // Ends the local transitioning state even for a stale task, so the local display does
            // not stay in transition.
            if (localMediaPlayer != null) {
                localState.isTransitioning = false;
            }

            if (checkCancelled()) {
                return;
            }

            currentPlayTask = null;

            if (t instanceof Exception) {
                // A null transport makes fireError report this error whatever transport is
                // current.
                fireError(null, (Exception) t);
            } else {
                fireError(null, new Exception("Failed to play item.", t));
            }
        }

        @Override
        public void onError(Exception e) {
            if (checkCancelled()) {
                return;
            }

            currentPlayTask = null;
            // Passing the task's transport makes fireError drop the error if the device changed
            // meanwhile.
            fireError(avTransport, e);
        }

        private void FetchMetadata() {
            if (checkCancelled()) {
                return;
            }
            // Prepared items answer at once; otherwise this waits for the content directory's full
            // metadata and the resource choice.
            item.beginPrepare(new EndPrepare() {

                @Override
                public void onError(Throwable t) {
                    PlaySongTask.this.onError(t);
                }

                @Override
                public void endPrepare(PreparedMediaItem preparedItem) {
                    PlaySongTask.this.onEndGetFullMetadata(preparedItem);
                }

                @Override
                public void onProgress(int percentDone) {
                }

                @Override
                public void onBufferingComplete(PreparedMediaItem preparedItem) {
                }

            });
        }

        @Override
        public void onEndGetTrackMetadata() {
        }

        public void onEndGetFullMetadata(PreparedMediaItem item) {
            if (checkCancelled()) {
                return;
            }
            try {
                // A renderer in any play mode other than NORMAL is first switched to NORMAL; a
                // null mode counts as NORMAL and skips that step.
                if (getTransportInfo().playMode == null || getTransportInfo().playMode.equals("NORMAL")) {
                    PerformStop();
                } else {
                    PerformSetPlayMode();
                }
            } catch (Throwable t) {
                // Anything thrown while reading the play mode or starting the next step is
                // reported as invalid metadata from the source.
                onError(new UpnpException("Source device returned invalid metadata.", t));
            }
        }

        private void PerformSetPlayMode() {
            // Renderers whose service does not list SetPlayMode skip straight to the stop step.
            if (avTransport.getService().supportsAction("SetPlayMode")) {
                avTransport.beginSetPlayMode(0, "NORMAL", this);
            } else {
                PerformStop();
            }
        }

        @Override
        public void endSetPlayMode() {
            PerformStop();
        }

        private void PerformStop() {
            if (checkCancelled()) {
                return;
            }
            TransportInfo info = getTransportInfo();
            // Stop is sent only when the caller asked for it, the output is remote, the renderer
            // is not already stopped and isWDTVDevice is false; every other case moves directly to
            // setting the URI.
            if (sendStop && localMediaPlayer == null && !info.isStopped && !isWDTVDevice()) {
                avTransport.beginStop(0, this);
            } else {
                PerformUpdateUrl();
            }
        }

        private void waitForTransportChange(Runnable r) {
            // Only one step can wait at a time; this replaces any other pending one-shot step,
            // such as a trick seek waiting for the renderer.
            tickOnceOnUpdate = r;
        }

        private void cancelTransportChange() {
            tickOnceOnUpdate = null;
        }

        @Override
        public void endStop() {
            if (checkCancelled()) {
                return;
            }

            TransportInfo info = getTransportInfo();
            // After Stop succeeds the task retries on each transport update until the renderer
            // actually reports Stopped, then sets the URI.
            if (info.isStopped) {
                PerformUpdateUrl();
            } else {
                // The renderer hasn't reported Stopped yet; check again on the next transport update.
                //
                Runnable retry = new Runnable() {

                    @Override
                    public void run() {
                        PlaySongTask.this.endStop();
                    }
                };
                waitForTransportChange(retry);
            }
        }

        private void PerformUpdateUrl() {
            if (checkCancelled()) {
                return;
            }
            final DidlResource resource = item.getDidlResource();
            // getBestResource falls back to the first resource, so this is reached only when the
            // item ended up with no resource at all.
            if (resource == null) {
                onError(new Exception("Media format not supported."));
            } else {
                if (localMediaPlayer != null) {
                    // The local path finishes here; local progress is tracked by localState and
                    // the player callbacks, not by the task.
                    currentPlayTask = null;
                    try {
                        // A registered intercept takes over local playback; the item becomes
                        // current first so it is freed on the next change.
                        if (localPlayerIntercept != null) {
                            setCurrentMediaItem(item);
                            localPlayerIntercept.play(seekPosition, resource, item);
                        } else {
                            playOnLocalPlayer(seekPosition, resource, item);
                        }
                    } catch (Throwable t) {
                        onError(t);
                    }
                } else {
                    // Made current before the request so updateMetadata can recognise our URI in
                    // the renderer's next report.
                    setCurrentMediaItem(item);
                    // The renderer receives metadata naming only the chosen resource, so the
                    // metadata it reports back points at this URI.
                    String transportMetadata = makeMetadata(item.getDidlMetadata(), resource);
                    // Blocks position polling until the reply, because the renderer may still
                    // report the old track meanwhile.
                    inSetAVTransportUri = true;
                    avTransport.beginSetAVTransportURI(0, resource.getURL(), transportMetadata,
                            new UpnpAVTransport.EndSetAVTransportURI() {

                                @Override
                                public void endSetAVTransportURI() {
                                    inSetAVTransportUri = false;
                                    PlaySongTask.this.endSetAVTransportURI();
                                }

                                @Override
                                public void onError(Exception e) {
                                    inSetAVTransportUri = false;
                                    PlaySongTask.this.TryPCMResource(e);
                                }
                            });
                }
            }
        }

        private void TryPCMResource(Exception e) {
            if (checkCancelled()) {
                return;
            }
            if (e instanceof UpnpHttpException) {
                UpnpHttpException upnpException = (UpnpHttpException) e;
                // Codes from 700 up are AVTransport-specific errors; for them the item's fallback
                // resource is tried once before giving up.
                if (upnpException.getCode() >= 700) {
                    // The original resource was rejected; try the fallback resource, if any.
                    //
                    DidlResource resource = item.useFallbackResource();
                    if (resource != null) {
                        // Reset until the renderer reports the replacement URI, so updateMetadata
                        // decides anew whether the track is ours.
                        playingMySong = false;
                        String metadata = makeMetadata(item.getDidlMetadata(), resource);
                        inSetAVTransportUri = true;
                        avTransport.beginSetAVTransportURI(0, resource.getURL(), metadata,
                                new UpnpAVTransport.EndSetAVTransportURI() {

                                    @Override
                                    public void endSetAVTransportURI() {
                                        inSetAVTransportUri = false;
                                        PlaySongTask.this.endSetAVTransportURI();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        inSetAVTransportUri = false;
                                        onError(e);
                                    }
                                });
                        return;
                    }
                }
            }
            // filterUpnpErrors replaces known codes with readable text; preventAutoStart drops the
            // current item and resume request so the failed track does not restart on the next
            // update.
            e = filterUpnpErrors(e);
            preventAutoStart();
            onError(e);
        }

        @Override
        public void endSetAVTransportURI() {
            if (checkCancelled()) {
                return;
            }
            // Hands the seek position, in seconds, to onPlayComplete and checkForNewTrack, which
            // seek once playback is seen.
            resumePosition = seekPosition;
            PerformPlay();
        }

        private void PerformPlay() {
            // If the renderer never reports Playing within 10 seconds, onPlayComplete runs anyway
            // so the task ends and releases currentPlayTask.
            postPlayTimeout = new Runnable() {

                @Override
                public void run() {
                    PlaySongTask.this.cancelPlayWait();
                }
            };
            timerHandler.postDelayed(postPlayTimeout, 10000);
            // Play speed "1" is normal speed; other speeds go through play(int) instead.
            avTransport.beginPlay(0, "1", this);
        }

        private void cancelPlayWait() {
            this.onPlayComplete();
        }

        @Override
        public void endPlay() {
            if (timeoutCancelled || checkCancelled()) {
                return;
            }
            TransportInfo info = getTransportInfo();
            // Play replies can come before the renderer's state changes, so the task keeps waiting
            // on transport updates until isPlaying is seen.
            if (info.isPlaying) {
                timerHandler.removeCallbacks(postPlayTimeout);
                onPlayComplete();
            } else {
                // The renderer hasn't reported Playing yet; check again on the next transport update.
                //
                Runnable retry = new Runnable() {

                    @Override
                    public void run() {
                        PlaySongTask.this.endPlay();
                    }
                };
                waitForTransportChange(retry);
            }
        }

        private void onPlayComplete() {
            TransportInfo transportInfo = getTransportInfo();
            // The seek waits for a seekable playing state; for example resumePosition 42 becomes
            // seek(42000) in milliseconds, and -1 marks the position as used.
            if (transportInfo.isPlaying && transportInfo.canSeek) {
                if (resumePosition > 0 && !resumeRequested) {
                    int t = resumePosition;
                    resumePosition = -1;
                    seek(t * 1000);
                }
            }
            // Cleared even on the timeout path, which lets checkForNewTrack take the queue over
            // again.
            currentPlayTask = null;
        }
    }

    /**
     * @brief A track prepared for playback: full metadata, the chosen resource and an optional local copy.
     */
    public class PreparedMediaItem {
        /**
         * Holds a track's full metadata, its chosen resource and an optional downloaded copy,
         * handing results to EndPrepare listeners. beginPrepare and copyFileIfRequired each start
         * their work only for the first waiting listener, and cancel drops the listeners and
         * deletes the copy.
         */
        HttpFileCopyOperation copyOperation;
        DidlItem didlItem;
        DidlResource didlResource;
        /**
         * Listeners waiting for the local copy; fireEndCopy empties this list and endListeners is
         * emptied after metadata is delivered, so each listener is called once.
         */
        List<EndPrepare> endCopyListeners;
        List<EndPrepare> endListeners;
        /**
         * Null until metadata arrives; beginPrepare uses a non-null value as the sign that the
         * item is already prepared.
         */
        List<DidlResource> fullResources;
        boolean isCancelled;
        String rawMetadata;
        /**
         * Path of the finished local copy, set only after a complete download; prepareMediaPlayer
         * plays from it instead of the network.
         */
        String temporaryFileName;
        TrackMediaItem item;

        public PreparedMediaItem(TrackMediaItem item) {
            this.endCopyListeners = new Vector<EndPrepare>();
            this.endListeners = new Vector<EndPrepare>();
            this.item = item;
        }

        /**
         * Moves to the best PCM resource after the current one fails; false when there is none or
         * it is the one already in use, so tryAlternateMediaOnLocalPlayer cannot loop on the same
         * resource.
         */
        public boolean selectSecondaryMediaFormat() {
            DidlResource nextResource = getSecondBestResource(didlResource, fullResources);
            if (nextResource == null) {
                return false;
            }
            didlResource = nextResource;
            return true;
        }

        public String getItemID() {
            return item.getID();
        }

        public String getSourceDeviceID() {
            return item.getDeviceUniqueName();
        }

        public void setDidlResource(DidlResource didlResource) {
            this.didlResource = didlResource;
        }

        public DidlResource getDidlResource() {
            return didlResource;
        }

        public String getTrackUri() {
            // Null until a resource is chosen; updateMetadata and updateLocalMediaPlayer both
            // check for that case.
            return this.didlResource != null ? this.didlResource.getURL() : null;
        }

        public void cancel() {
            // Marking the item cancelled makes late metadata and copy callbacks return early; the
            // temporary file is deleted here along with the reference to it.
            isCancelled = true;
            endListeners.clear();
            if (copyOperation != null) {
                copyOperation.cancel();
                copyOperation = null;
            }

            if (temporaryFileName != null) {
                File f = new File(temporaryFileName);
                f.delete();
                temporaryFileName = null;
            }
        }

        public void close() {
            cancel();
        }

        public String getRawMetadata() {
            return rawMetadata;
        }

        public DidlItem getDidlMetadata() {
            return this.didlItem;
        }

        public TrackMediaItem getTrackMediaItem() {
            return this.item;
        }

        public List<DidlResource> getFullResources() {
            return fullResources;
        }

        private void fireMetadataError(Throwable t) {
            // Listeners are cleared after notifying, so any later error or success reaches only
            // listeners added afterwards.
            if (isCancelled) {
                return;
            }
            for (EndPrepare h : endListeners) {
                h.onError(t);
            }
            endListeners.clear();
        }

        private void firePrepared() {
            if (isCancelled) {
                return;
            }
            for (EndPrepare h : endListeners) {
                h.endPrepare(PreparedMediaItem.this);
            }
            endListeners.clear();
        }

        public void beginPrepare(EndPrepare endGetMetadata) {
            // Already prepared: answer at once and still run the copy check, since a prefetched
            // item may need its copy for local playback.
            if (fullResources != null) {
                endGetMetadata.endPrepare(this);
                copyFileIfRequired(endGetMetadata);
                return;
            }
            endListeners.add(endGetMetadata);
            // A fetch is already running for an earlier listener; this one is answered when it
            // finishes.
            if (endListeners.size() > 1) {
                return;
            }

            final EndPrepare myCallback = endGetMetadata;
            beginGetContentDirectory(item.getDeviceUniqueName(), new EndGetContentDirectory() {

                @Override
                public void onEndGetContentDirectory(IContentDirectory contentDirectory) {
                    if (isCancelled) {
                        return;
                    }

                    contentDirectory.beginGetFullMetadata(item.getID(),
                            new IContentDirectory.EndGetFullMetadata() {

                                @Override
                                public void onEndGetFullMetadata(String rawMetadata, Didl parsedMetadata) {
                                    PreparedMediaItem.this.rawMetadata = rawMetadata;
                                    fullResources = null;
                                    // Only the first parsed object is used, and only if it is an
                                    // item; containers or empty results count as missing metadata.
                                    if (parsedMetadata.getItems().size() != 0) {
                                        DidlObject oItem = (DidlObject) parsedMetadata.getItems().get(0);
                                        if (oItem instanceof DidlItem) {
                                            didlItem = (DidlItem) oItem;
                                            fullResources = didlItem.getResources();
                                        }
                                    }

                                    if (fullResources == null) {
                                        fireMetadataError(new Exception("Server failed to return detailed metadata."));
                                    } else {
                                        // The choice depends on the renderer connected at this
                                        // moment, so the same track may get a different resource
                                        // on another device.
                                        didlResource = getBestResource(getFullResources());
                                        if (didlResource == null) {
                                            fireMetadataError(new Exception("Media type not supported."));
                                        } else {
                                            firePrepared();
                                            // The copy is started with the first caller's
                                            // callback; callers that joined later received
                                            // endPrepare but are not registered for buffering
                                            // completion.
                                            PreparedMediaItem.this.copyFileIfRequired(myCallback);
                                        }
                                    }

                                }

                                @Override
                                public void onError(Throwable e) {
                                    fireMetadataError(e);
                                }

                            }, localMediaPlayer != null);
                }

                @Override
                public void onError(Exception e) {
                    fireMetadataError(e);
                }

            });
        }

        private void fireEndCopy() {
            // The list is swapped before iterating so callbacks that add new copy listeners land
            // in the fresh list and do not disturb this loop.
            List<EndPrepare> t = endCopyListeners;
            endCopyListeners = new Vector<EndPrepare>();
            for (EndPrepare eh : t) {
                eh.onBufferingComplete(PreparedMediaItem.this);
            }
        }

        public void copyFileIfRequired(EndPrepare endGetMetadata) {
            if (isCancelled) {
                return;
            }
            endCopyListeners.add(endGetMetadata);
            // A copy check or download is already running for an earlier listener; this one will
            // hear from the same fireEndCopy.
            if (endCopyListeners.size() > 1) {
                return;
            }

            // Each check below either finishes at once through fireEndCopy or falls through to one
            // download, which happens only for local playback of a remote resource the preferences
            // say to copy.
            if (temporaryFileName != null) {
                fireEndCopy();
                return;
            }
            if (localMediaPlayer == null) {
                fireEndCopy();
                return; // Remote media copy is only done for local media playback.
            }

            if (!localCopyRequired(didlResource)) {
                fireEndCopy();
                return;
            }

            if (item.getDeviceUniqueName().equals(LOCAL_DEVICE_ID)) {
                fireEndCopy();
                return;
            }
            // The names rotate among three files, so the current copy and a prefetched next copy
            // do not share a name.
            final String myFileName = getTemporaryCopyFileName();
            copyOperation = new HttpFileCopyOperation(getHttpClient(),
                    didlResource.getURL(), myFileName);

            copyOperation.beginCopy(new HttpFileCopyOperation.EndCopyListener() {

                @Override
                public void onEndCopy(HttpFileCopyOperation copyOperation) {
                    // Recorded only after a successful download, so a partial file is never used
                    // as the playback source.
                    temporaryFileName = myFileName;
                    fireEndCopy();
                }

                @Override
                public void onError(Exception e) {
                    fireMetadataError(e);
                }

            });
        }

        public String getLocalFileName() {
            return temporaryFileName;
        }

        public DidlResource useFallbackResource() {
            // Alternate resource tried by PlaySongTask when the renderer rejects the first one;
            // null makes it report the error instead.
            return null;
        }

    }

    /**
     * Snapshot of the renderer or local player state passed to observers. relTime and
     * trackDuration are whole seconds, the metadata fields come from parseTrackMetadata, and
     * several snapshots such as avTransportInfo are changed in place and published again.
     */
    public static class TransportInfo {

        public String album;
        public String albumArtworkUri;
        public String artist;
        Bitmap artworkBitmap;
        public String cacheKey;
        /**
         * canDeviceNext and canDevicePrevious say the renderer itself offers Next and Previous;
         * canNext and canPrevious say this service's queue can move.
         */
        public boolean canDeviceNext;
        public boolean canDevicePrevious;
        public boolean canNext;
        public boolean canPause;
        public boolean canPlay;
        public boolean canPrevious;
        public boolean canSeek;
        public boolean canSetPlaySpeed;
        public boolean canStop;
        public String currentItemID;
        public String currentSourceDevice;
        public String currentTransportState;
        public String currentTransportStatus;
        public String date;
        public boolean errorOccured;
        public boolean isConnected;
        public boolean isDownloading;
        public boolean isPaused;
        public boolean isPlaying;
        public boolean isRecording;
        public boolean isStopped;
        public boolean isTransitioning;
        public boolean isTrickPlayMode;
        public String itemID;
        public int localPlayMode;
        public String location;
        public String mediaClass;
        public String mediaType;
        /**
         * Version of the parsed metadata; updateTrackBitmap and UpdateArtworkTask compare it to
         * tell whether artwork still belongs to the current track.
         */
        public long metadataVersion;
        public boolean noMedia;
        public String playMode;
        /**
         * Speeds parsed from the renderer's X_DLNA_PS action, or null when it lists none, in which
         * case trick play is emulated with seeks.
         */
        public List<Integer> playSpeeds;
        public int relCount;
        public int relTime;
        protected UpnpService service;
        public boolean showStatusProgress;
        public String sourceDeviceID;
        public String statusMessage;
        public String title;
        public int trackDuration;
        public String trackMetadata;
        public String trackURI;
        public int currentPlaySpeed = 1;

    }

    /**
     * @brief Connection state of the selected output device.
     */
    enum TransportState {
        /**
         * Moves to Connecting in connect, to Connected when the transport or rendering control
         * finishes initializing or the local player starts, and to Disconnected in disconnect or
         * when transport initialization fails.
         */
        Disconnected, Connecting, Connected
    }

    public interface EndPrepare {
        /**
         * Called once metadata is fetched and a resource chosen.
         */
        void endPrepare(PreparedMediaItem preparedMediaItem);

        /**
         * Called once any needed local copy is complete, or at once when no copy is needed.
         */
        void onBufferingComplete(PreparedMediaItem preparedMediaItem);

        void onError(Throwable t);

        void onProgress(int percent);
    }

    public int getWakeLock() {
        return mWakeLockType;
    }

    public void setWakeLock(int value) {
        // Only a change of level touches the lock: the old one is released before a new one is
        // made, and each new lock is acquired once so one release frees it.
        if (mWakeLockType != value) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            mWakeLockType = value;
            switch (mWakeLockType) {
            case WAKE_LOCK_PARTIAL:
                // A partial lock keeps only the CPU awake, which is enough for playback with the
                // screen off.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2Player transport");
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
                break;
            case WAKE_LOCK_DIM:
                wakeLock = powerManager.newWakeLock(
                        PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "2Player transport");
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
                break;
            case WAKE_LOCK_FULL:
                wakeLock = powerManager.newWakeLock(
                        PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "2Player transport");
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
                break;
            default:
                break;
            }
        }
    }

    private void updateWakeLock() {
        SharedPreferences preferences = getDefaultSharedPreferences();
        String currentSetting = preferences.getString(getSharedPreferenceKey("PREF_WAKE_LOCK"), "NORMAL");
        // WAKE_IF_POWERED keeps the screen fully on while playing on power, WAKE_IF_PLAYING keeps
        // it dim while playing, and any other playing case holds a partial lock; when not playing,
        // no lock is held. On battery the WAKE_IF_POWERED setting falls through to the partial
        // lock.
        if (currentSetting.equals("WAKE_IF_POWERED") && plugState != 0 && getTransportInfo().isPlaying) {
            setWakeLock(WAKE_LOCK_FULL);
        } else if (currentSetting.equals("WAKE_IF_PLAYING") && getTransportInfo().isPlaying) {
            setWakeLock(WAKE_LOCK_DIM);
        } else if (getTransportInfo().isPlaying) {
            setWakeLock(WAKE_LOCK_PARTIAL);
        } else {
            setWakeLock(WAKE_LOCK_NONE);
        }
    }

    private void setPlugState(int value) {
        if (plugState != value) {
            plugState = value;
            updateWakeLock();
        }
    }

    int getMediaType() {
        // Media type given to both media lists built in the constructor.
        return 0;
    }

    public UpnpRenderingControl getAVRenderingControl() {
        return avRenderingControl;
    }

    public VolumePanel getVolumePanel() {
        if (volumePanel == null) {
            // Created on first use and dropped in cleanUp.
            volumePanel = new VolumePanel(this);
        }
        return volumePanel;
    }

    /**
     * @brief Called when a client binds to the service.
     */

    private void onOpen() {
        // The shutdown timer is cancelled first so a rebind during the CLOSE_DELAY grace period
        // keeps the service running.
        cancelShutdownTimer();

        referenceCount++;
    }

    /**
     * @brief Called when a client unbinds from the service.
     */

    private void onClose() {
        // Only the last client to leave saves preferences and starts the countdown to shutdown.
        if (--referenceCount == 0) {
            savePreferences();
            startShutdownTimer();
        }
    }

    /**
     * @brief Starts a timer for shutting down the service.
     */

    private void startShutdownTimer() {
        // Cancelling first keeps a single closeTimer pending, so repeated calls restart the delay
        // rather than stacking.
        cancelShutdownTimer();
        shutdownTimerActive = true;
        timerHandler.postDelayed(closeTimer, CLOSE_DELAY);
    }

    private void cleanUp() {
        // Releases everything the service holds; it ends by publishing nullTransportInfo and
        // dropping the current item, so widgets and observers show a disconnected state.
        removePlayNotification();
        if (httpClient != null) {
            httpClient = null;
        }
        if (recodingServer != null) {
            recodingServer.shutdown();
            recodingServer = null;
        }
        setWakeLock(WAKE_LOCK_NONE);
        unregisterMediaButtonReceiver();

        if (licenseReceiver != null) {
            licenseReceiver.close();
            licenseReceiver = null;
        }

        stopUpdateTimer();
        unbindFromBrowserService();
        setPcmPlayer(null);

        if (nextPreparedTrack != null) {
            nextPreparedTrack.cancel();
            nextPreparedTrack = null;
        }
        if (localMediaPlayer != null) {
            localMediaPlayer.release();
            localMediaPlayer = null;
        }
        if (avTransport != null) {
            avTransport.close();
            avTransport = null;
        }

        stopAVPositionTimer();

        if (avRenderingControl != null) {
            avRenderingControl.close();
            avRenderingControl = null;
        }

        if (volumePanel != null) {
            volumePanel = null;
        }

        if (localMediaProvider != null) {
            localMediaProvider.stopWebServer();
            localMediaProvider.close();
            localMediaProvider = null;
            // Removed from the cache so a later request builds a fresh LocalMediaProvider instead
            // of reusing the closed one.
            availableContentDirectories.remove(LOCAL_DEVICE_ID);
        }
        disconnectWidgets();
        setCurrentMediaItem(null);
    }

    private void disconnectWidgets() {
        FireTransportInfoChanged(nullTransportInfo);
    }

    /**
     * Cancels the shutdown timer. This is called when someone re-attaches to this service.
     */

    private void cancelShutdownTimer() {
        timerHandler.removeCallbacks(closeTimer);
        shutdownTimerActive = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with a command runs that command; a plain start sets up the media button
        // receiver and the browser connection instead.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(CMDNAME)) {
            String command = intent.getExtras().getString(CMDNAME);
            if (command.equals(CMDHEADSET)) {
                setHeadsetState(intent.getExtras().getString(AVTransportService.HEADSETNAME),
                        intent.getExtras().getInt(AVTransportService.HEADSETSTATE));
            } else {
                executeServiceCommand(command, intent.getExtras());
            }
            // A command intent alone does not keep the service alive; without bound clients it
            // shuts down after CLOSE_DELAY.
            checkForTemporaryStartup();
        } else {
            registerMediaButtonReceiver();
            udpateMediaButtonReceiverState();
            bindToBrowserService();
            checkForTemporaryStartup();
        }

        // Restart the service if the system kills it.
        //
        return START_STICKY;
    }

    private void checkForTemporaryStartup() {
        // If no one bound to us, then we will shut down momentarily.
        //
        if (referenceCount == 0) {
            // referenceCount counts bound clients only, so a started but unbound service lives for
            // CLOSE_DELAY.
            startShutdownTimer();
        }
    }

    private void udpateMediaButtonReceiverState() {
        if (mMediaButtonReceiver == null) {
            return;
        }
        if (telephonyManager == null) {
            return;
        }
        int state = telephonyManager.getCallState();
        // The receiver is told the phone has priority whenever the call state is anything other
        // than idle.
        mMediaButtonReceiver.setPhoneHasPriority(state != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * @brief Determines if a wired headset is plugged in.
     */

    private boolean isWiredHeadsetOn() {
        // Set by headset command intents; while set, detectLocation uses the headset name as the
        // location when Wi-Fi is not up.
        return headsetName != null;
    }

    private void setHeadsetState(String name, int state) {
        if (state != 0) {
            // A nonzero state means plugged in; an unnamed headset is called "Headphones", which
            // then becomes the location name.
            headsetName = name == null ? "Headphones" : name;
        } else {
            headsetName = null;
        }
    }

    private void registerMediaButtonReceiver() {
        // Registered only once; the same receiver handles media buttons, headset and Bluetooth
        // changes and battery updates at priority 200.
        if (mMediaButtonReceiver == null) {
            mMediaButtonReceiver = new MediaButtonIntentReceiver();
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            mediaFilter.addAction(BLUETOOTH_HEADSET_STATE_CHANGED_ACTION);
            mediaFilter.addAction(BLUETOOTH_HEADSET_SINK_STATE_CHANGED_ACTION);
            mediaFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mediaFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mediaFilter.setPriority(200);
            registerReceiver(mMediaButtonReceiver, mediaFilter);
        }
    }

    private void unregisterMediaButtonReceiver() {
        if (mMediaButtonReceiver != null) {
            // Releases the phone-priority setting before the receiver is dropped.
            mMediaButtonReceiver.setPhoneHasPriority(true);
            unregisterReceiver(mMediaButtonReceiver);
            mMediaButtonReceiver = null;
        }
    }

    private void executeServiceCommand(String command, Bundle extras) {
        TransportInfo info = getTransportInfo();

        if (CMDPOWER.equals(command)) {
            // The "plugged" extra is collapsed to 0 for unplugged and 1 for any other value.
            int plugState = extras.getInt("plugged");
            setPlugState(plugState == 0 ? 0 : 1);
            return;
        }
        // Power changes are handled even when disconnected; every other command needs a connected
        // snapshot.
        if (info == null || !info.isConnected) {
            return;
        }
        if (CMDBECOMINGNOISY.equals(command)) {
            // Audio becoming noisy only matters for the phone's own output; a remote renderer
            // keeps playing.
            if (isLocalPlayer()) {
                pause();
            }
        } else if (command.equals(CMDPAUSE)) {
            pause();
        } else if (CMDNEXT.equals(command)) {
            next();
        } else if (CMDSTOP.equals(command)) {
            // Stop from a widget or button pauses rather than stops, so the track can be resumed.
            pause();
        } else if (CMDPREVIOUS.equals(command)) {
            previous();
        } else if (CMDTOGGLEPAUSE.equals(command) || CMDHEADSETHOOK.equals(command)) {
            if (info.isPlaying) {
                pause();
            } else {
                play();
            }
        } else if (CMDAPPWIDGETUPDATE.equals(command)) {
            setWidgetActive(true);

            TwoPlayerWidgetProvider widgetProvider = TwoPlayerWidgetProvider.getInstance();
            if (widgetProvider != null) {
                // true asks the widget to redraw even if nothing changed.
                widgetProvider.notifyChange(this, true);
            }
            TwoPlayerSmallWidgetProvider smallWidgetProvider = TwoPlayerSmallWidgetProvider.getInstance_2();
            if (smallWidgetProvider != null) {
                smallWidgetProvider.notifyChange(this, true);
            }

        } else if (CMDAPPWIDGETSTART.equals(command)) {
            setWidgetActive(true);
        } else if (CMDAPPWIDGETSTOP.equals(command)) {
            setWidgetActive(false);
        }
    }

    private void setWidgetActive(boolean value) {
        if (value != widgetActive) {
            widgetActive = value;
        }
    }

    private void bindToBrowserService() {
        // The connection only learns when browsing starts and stops; device lists are attached in
        // browserServiceNotification.onBrowsingStarted.
        mBrowserServiceConnection = new TwoPlayerServiceConnection<UpnpBrowserService>(this, UpnpBrowserService.class,
                new ServiceConnectionListener<UpnpBrowserService>() {

                    @Override
                    public void onDisconnected() {
                        if (connectingBrowserService != null) {
                            connectingBrowserService.unobserve(browserServiceNotification);
                            connectingBrowserService = null;
                        }
                    }

                    @Override
                    public void onConnected(UpnpBrowserService s) {
                        connectingBrowserService = s;
                        connectingBrowserService.observe(browserServiceNotification);
                    }
                });
    }

    int wifiAddress;
    UpnpBrowserService mBrowserService;
    /**
     * Renderers keyed by unique name; the map decides whether an arriving device replaces one
     * already known.
     */
    HashMap<String, UpnpDevice> deviceMap = new HashMap<String, UpnpDevice>();
    /**
     * Renderers in display-name order, as kept by AddSortedDevice.
     */
    ObservableList<UpnpDevice> devices = new ObservableList<UpnpDevice>();
    /**
     * Content directory devices used to resolve items in beginGetContentDirectory.
     */
    ObservableList<UpnpDevice> inputDevices = new ObservableList<UpnpDevice>();
    private String defaultDeviceID;

    UpnpBrowserService.BrowserServiceObserver browserObserver = new UpnpBrowserService.BrowserServiceObserver() {

        @Override
        public void onWifiDisconnected() {
        }

        @Override
        public void onWifiConnected(String name) {
        }

        @Override
        public void onWifiChanged(String ssid, int wifiAddress) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onBrowsingStopped(UpnpBrowserService s) {
        }

        @Override
        public void onBrowsingStarted(String ssid, UpnpBrowserService s) {
        }
    };

    public UpnpDeviceObserver browserNotification = new UpnpDeviceObserver() {

        @Override
        public void DeviceAdded(UpnpDevice device) {
            // The same object announced again is ignored, while a new object under a known name
            // replaces the old one, disconnecting from it if it was in use.
            if (deviceMap.containsKey(device.getDeviceUniqueName())) {
                UpnpDevice oldDevice = deviceMap.get(device.getDeviceUniqueName());
                if (oldDevice == device) {
                    return;
                }
                DeviceRemoved(oldDevice);
            }
            deviceMap.put(device.getDeviceUniqueName(), device);
            AddSortedDevice(device);
            // A renderer that was selected earlier, or saved for this location, is connected as
            // soon as it appears.
            if (device.getDeviceUniqueName().equals(getDefaultDeviceID())) {
                AVTransportService.this.connect(device);
            }
        }

        @Override
        public void DeviceRemoved(UpnpDevice device) {
            String deviceUniqueName = device.getDeviceUniqueName();
            deviceMap.remove(deviceUniqueName);
            devices.remove(device);
            if (device == AVTransportService.this.getDevice()) {
                AVTransportService.this.disconnect();
            }
            // The same device may also serve content, so its cached content directory is closed
            // too.
            removeContentDirectory(device);
        }
    };

    public UpnpDeviceObserver browserContentDirectoryNotification = new UpnpDeviceObserver() {

        @Override
        public void DeviceAdded(UpnpDevice device) {
            inputDevices.add(device);
        }

        @Override
        public void DeviceRemoved(UpnpDevice device) {
            removeContentDirectory(device);
            inputDevices.remove(device);
        }
    };

    private UpnpBrowserService connectingBrowserService;

    public int getWifiAddress() {
        return wifiAddress;
    }

    public void setWifiAddress(int newValue) {
        if (wifiAddress != newValue) {
            // The local media web server is bound to the Wi-Fi address, so it is stopped and
            // started again on the new one; 0 means no address and leaves it stopped.
            if (wifiAddress != 0 && localMediaProvider != null) {
                localMediaProvider.stopWebServer();
            }
            wifiAddress = newValue;
            if (wifiAddress != 0 && localMediaProvider != null) {
                try {
                    localMediaProvider.startWebServer(wifiAddress);
                } catch (Exception e) {
                    Log.error(e);
                }
            }

        }
    }

    UpnpBrowserService.BrowserServiceObserver browserServiceNotification = new UpnpBrowserService.BrowserServiceObserver() {

        @Override
        public void onWifiDisconnected() {
        }

        @Override
        public void onWifiConnected(String name) {
        }

        @Override
        public void onWifiChanged(String ssid, int wifiAddress) {
            // The message is kept in nullTransportInfo, so it shows only while that snapshot is
            // current.
            if (Utility.isNullOrEmpty(ssid)) {
                setStatusMessage("Wi-Fi not connected.", false);
            } else {
                if (wifiAddress == 0) {
                    setStatusMessage(String.format("Waiting for %s to connect.", ssid), true);
                } else {
                    setStatusMessage(null, false);
                }
            }
            setWifiAddress(wifiAddress);
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onBrowsingStopped(UpnpBrowserService s) {
            // Drops all device subscriptions so no device events arrive between browsing sessions.
            if (mBrowserService != null) {
                mBrowserService.unwatch(browserNotification);
                mBrowserService.unwatch(browserContentDirectoryNotification);

                mBrowserService.unobserve(browserObserver);
                mBrowserService = null;
            }
        }

        @Override
        public void onBrowsingStarted(String ssid, UpnpBrowserService s) {
            mBrowserService = s;
            mBrowserService.observe(browserObserver);
            // Renderers are found by their AVTransport service and content sources by their
            // ContentDirectory service, each into its own observer.
            mBrowserService.watch("urn:schemas-upnp-org:service:AVTransport:1", browserNotification);
            mBrowserService.watch("urn:schemas-upnp-org:service:ContentDirectory:1", browserContentDirectoryNotification);
        }
    };

    private void unbindFromBrowserService() {
        if (mBrowserService != null) {
            // Tells the browser service playback has stopped before disconnecting from it.
            mBrowserService.setIsPlaying(false);
        }
        if (this.mBrowserServiceConnection != null) {
            this.mBrowserServiceConnection.Disconnect();
        }
    }

    public ObservableList<UpnpDevice> getOutputDevices() {
        return devices;
    }

    public UpnpDevice getOutputDevice(String deviceUniqueName) {
        // Linear search of the sorted renderer list; null when no renderer has that name.
        for (UpnpDevice device : devices) {
            if (device.getDeviceUniqueName().equals(deviceUniqueName)) {
                return device;
            }
        }
        return null;
    }

    private UpnpDevice getInputDevice(String deviceUniqueName) {
        for (UpnpDevice device : inputDevices) {
            if (device.getDeviceUniqueName().equals(deviceUniqueName)) {
                return device;
            }
        }
        return null;
    }

    private void AddSortedDevice(UpnpDevice device) {
        // Keep the output devices sorted by display name.
        int ix;
        // Inserts before the first device whose name sorts after the new one, ignoring case; for
        // names Bedroom and Kitchen, a new Den goes to index 1, and equal names go after those
        // already present.
        for (ix = 0; ix < devices.size(); ix++) {
            UpnpDevice d = devices.get(ix);
            if (d.getDisplayName().compareToIgnoreCase(device.getDisplayName()) > 0) {
                break;
            }
        }
        devices.add(ix, device);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind counts as a client and gets its own binder wrapping this service.
        onOpen();
        return new LocalBinder<AVTransportService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        onClose();
        // Returning true makes the system call onRebind for later binds, which counts the client
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        onOpen();
    }

    public String getDefaultDeviceID() {
        return defaultDeviceID;
    }

    public String getCurrentDeviceID() {
        return currentDeviceID;
    }

    public void setSelectedDevice(String newDeviceName) {
        // Selecting the same ID does nothing; a new ID disconnects first, and a null ID
        // disconnects while keeping the previous default.
        if (!Utility.compareStrings(newDeviceName, currentDeviceID)) {
            disconnect();
            currentDeviceID = newDeviceName;
            if (currentDeviceID != null) {
                defaultDeviceID = currentDeviceID;
            }
            FireSelectedDeviceChanged(newDeviceName);
            // A device not yet discovered is not an error: it connects later through DeviceAdded,
            // since defaultDeviceID now names it.
            UpnpDevice device = deviceMap.get(currentDeviceID);
            if (device != null) {
                connect(device);
            } else if (LOCAL_DEVICE_ID.equals(currentDeviceID)) {
                startLocalMediaPlayer();
            }
        }
    }

    private void startLocalMediaPlayer() {
        // The update tick is stopped here and started again at the end, once the new player and
        // localState are in place.
        stopUpdateTimer();
        setPcmPlayer(null);
        this.localState = new LocalMediaState();
        localState.isStopped = true;
        this.localMediaPlayer = new MediaPlayer();
        localMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // what and extra are the MediaPlayer error codes; the player is reset so it can
                // take a new data source.
                Log.info("Media error (%d,%d)", what, extra);

                localState.isPlaying = false;
                localState.isStopped = true;
                localState.isPaused = false;
                localState.isPrepared = false;
                localState.isTransitioning = false;

                mp.reset();

                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    // Server died
                    fireError(null, new Exception(
                            "The media server died while trying to play the current track."));
                    if (localMediaPlayer != null) {
                        localMediaPlayer = new MediaPlayer();
                    }
                } else {
                    // Errors other than a server death try the item's PCM resource before giving
                    // up.
                    tryAlternateMediaOnLocalPlayer();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        localMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.info("Media info (%d,%d)", what, extra);
                return false;
            }

        });
        localMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.info("Media prepared.");
                localState.isPrepared = true;
                localState.isStopped = false;
                localState.isPaused = false;
                localState.isPlaying = true;
                localState.isTransitioning = false;
                playingMySong = true;
                // Seconds from playOnLocalPlayer; the service resumePosition is also cleared so
                // checkForNewTrack does not seek a second time.
                int resume = localState.resumePosition;
                resumePosition = -1;
                localState.resumePosition = 0;
                if (resume != 0) {
                    // seekTo takes milliseconds, so a resume at 42 seconds seeks to 42000.
                    mp.seekTo(resume * 1000);
                }
                mp.start();
                localState.isPlaying = true;
                playingMySong = true;
            }

        });
        localMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.info("Media seek complete.");
            }

        });
        localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.info("Media finished.");
                // Marks the track stopped; the next tick publishes that state and checkForNewTrack
                // then starts the next queued track.
                localState.isPrepared = true;
                localState.isPlaying = false;
                localState.isPaused = false;
                localState.isStopped = true;
                localState.isTransitioning = false;
            }
        });
        // The local player needs no initialization, so it is Connected at once and updateTick
        // drives its state.
        setTransportState(TransportState.Connected);
        startUpdateTimer();
    }

    protected void tryAlternateMediaOnLocalPlayer() {
        // Retry with the next best resource of the current item, if there is one.
        //
        PreparedMediaItem item = myCurrentMediaItem;
        // With no current item or no PCM alternative the error is final; otherwise playback
        // restarts on the alternative at the saved resume position.
        if (item == null || !item.selectSecondaryMediaFormat()) {
            this.localState.isStopped = false;
            this.localState.isPrepared = false;
            this.localState.isPlaying = false;
            this.localState.isPaused = false;
            this.localState.isTransitioning = false;
            playingMySong = false;

            fireError(null, new Exception("Unsupported file format, or media not found."));
            return;
        }
        try {
            playOnLocalPlayer(localState.resumePosition, item.getDidlResource(), item);
        } catch (Exception e) {
            fireError(null, e);
        }
    }

    protected UpnpAVTransport.AVTransportEventObserver transportEventObserver = new UpnpAVTransport.AVTransportEventObserver() {

        @Override
        public void onStateChanged(UpnpAVTransport.AVTransportEventState state) {
            // Evented state replaces polling for transport state and actions.
            updateTransportState(state);
        }

        @Override
        public void onError(UpnpService.UpnpEventListener sender, Exception e) {
            Log.error("Event Observer error.", e);
            // From now on the poll round also asks for transport state and actions, and polling is
            // restarted at once.
            eventSubscriptionFailed = true;
            pollForPosition();
        }

    };

    Vector<TransportControlObserver> observers = new Vector<TransportControlObserver>();
    /**
     * Last snapshot published; getTransportInfo returns it and many methods change it in place
     * before publishing again.
     */
    TransportInfo currentTransportInfo = nullTransportInfo;
    private UpnpAVTransport avTransport;

    @Override
    public synchronized void observe(TransportControlObserver observer) {
        observers.add(observer);
        // A new observer gets the current state at once instead of waiting for the next change.
        observer.onTransportInfoChanged(getTransportInfo());
    }

    @Override
    public synchronized void unobserve(TransportControlObserver observer) {
        observers.remove(observer);
    }

    private void FireOnLocationChanged(String newLocation) {
        for (TransportControlObserver observer : observers) {
            try {
                observer.onLocationChanged(newLocation, newLocation);
            } catch (Throwable t) {
                Log.error("Unexpected error in AVTransportService.FireOnLocationChanged.", t);
            }
        }
    }

    private void FireAlbumArtworkChanged(Drawable albumArtwork) {
        for (TransportControlObserver observer : observers) {
            try {
                observer.onAlbumArtworkChanged(albumArtwork);
            } catch (Throwable t) {
                Log.error("Unexpected error in AVTransportService.FireAlbumArtworkChanged.", t);
            }
        }
    }

    private void FireTransportInfoChanged(TransportInfo transportInfo) {
        // A successful publish resets the server error streak and the once-only error flag.
        consecutiveServerStateErrors = 0;
        currentTransportInfo = transportInfo;
        transportInfo.localPlayMode = localPlayMode;
        updateErrorGiven = false;
        updateWakeLock();
        TwoPlayerWidgetProvider widgetProvider = TwoPlayerWidgetProvider.getInstance();
        // Widget providers report whether any widget is placed; setWidgetActive records whether
        // either one is.
        boolean hasWidget = widgetProvider != null && widgetProvider.notifyChange(this, false);

        playNotificationNotifyChange(transportInfo);
        TwoPlayerSmallWidgetProvider smallWidgetProvider = TwoPlayerSmallWidgetProvider.getInstance_2();
        hasWidget |= smallWidgetProvider != null && smallWidgetProvider.notifyChange(this, false);
        setWidgetActive(hasWidget);

        for (TransportControlObserver o : observers) {
            try {
                o.onTransportInfoChanged(transportInfo);
            } catch (Throwable t) {
                Log.error("Unexpected error in RemoteTransportServer.FireTransportInfoChanged.", t);
            }
        }
        // The one-shot step is cleared before running so it can set itself again to wait for the
        // following update, as endStop, endPlay and the skip timer do.
        if (tickOnceOnUpdate != null) {
            Runnable t = tickOnceOnUpdate;
            tickOnceOnUpdate = null;
            t.run();
        }

        if (transportInfo.isConnected) {
            // Each published update of a connected output gives the queue a chance to start,
            // resume or advance.
            checkForNewTrack();
        }
        if (transportInfo.isPlaying) {
            // A pause reported after play was requested but before playback began does not end
            // contentWaitingToPlay; only a pause after a Playing report does.
            waitingForPlayState = false;
        } else if (transportInfo.isPaused) {
            if (!waitingForPlayState) {
                setIsContentWaitingToPlay(false);
            }
        }

        kickTrickSeek(transportInfo);
        generateNextTrackMetadata(transportInfo);
        // Runs last so the timer rate reflects the playing state just published.
        updateAVPositionTimer(false);
    }

    public Runnable tickOnceOnUpdate;

    private void generateNextTrackMetadata(TransportInfo transportInfo) {
        // Prefetching waits until our own track has played for more than 20 seconds.
        if (!playingMySong) {
            return;
        }
        if (transportInfo.relTime <= 20) {
            return;
        }
        int nextTrack = getNextTrack();
        if (transportMediaList == null || nextTrack < 0 || nextTrack >= transportMediaList.size()) {
            return;
        }
        MediaObject nextMediaItem = transportMediaList.get(nextTrack);
        TrackMediaItem item = null;
        if (nextMediaItem instanceof TrackMediaItem) {
            item = (TrackMediaItem) nextMediaItem;
        }
        if (item == null) {
            return;
        }
        if (nextPreparedTrack != null) {
            // A prefetch for the same queue item is kept; one for a different item is cancelled
            // and replaced.
            if (nextPreparedTrack.getTrackMediaItem() == item) {
                return;
            } else {
                nextPreparedTrack.cancel();
                nextPreparedTrack = null;
            }
        }
        nextPreparedTrack = new PreparedMediaItem(item);
        nextPreparedTrack.beginPrepare(new EndPrepare() {

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void endPrepare(PreparedMediaItem item) {

            }

            @Override
            public void onProgress(int percentDone) {
            }

            @Override
            public void onBufferingComplete(PreparedMediaItem preparedMediaItem) {
            }

        });
    }

    private void FireSelectedDeviceChanged(String deviceId) {
        for (TransportControlObserver o : observers) {
            try {
                o.onSelectedDeviceChanged(deviceId);
            } catch (Throwable t) {
                Log.error("Unexpected error in RemoteTransportServer.FireSelectedDeviceChanged.", t);
            }
        }
    }

    private void FireLocationChanged(String location, String description) {
        for (TransportControlObserver o : observers) {
            try {
                o.onLocationChanged(location, description);
            } catch (Throwable t) {
                Log.error("Unexpected error in RemoteTransportServer.FireError.", t);
            }
        }
    }

    private void fireError(UpnpAVTransport activeTransport, Exception e) {
        // activeTransport is null if this error is global in nature, and should ignore any transport value
        if (activeTransport != null && activeTransport != avTransport) {
            // A null transport marks an error that is reported whatever device is current;
            // otherwise errors from a replaced transport are dropped.
            return;
        }
        for (TransportControlObserver o : observers) {
            try {
                o.onError(e);
            } catch (Throwable t) {
                Log.error("Unexpected error in RemoteTransportServer.FireError.", t);
            }
        }
    }

    private void FireTransportStateChanged() {
        for (TransportControlObserver o : observers) {
            try {
                o.onTransportStateChanged(this.state);
                // Any state other than Connected also publishes nullTransportInfo, once per
                // observer.
                if (state != TransportState.Connected) {
                    FireTransportInfoChanged(nullTransportInfo);
                }
            } catch (Throwable t) {
                Log.error("Unexpected error in RemoteTransportServer.FireTransportStateChanged.", t);
            }
        }
    }

    private void setStatusMessage(String statusMessage, boolean showProgress) {
        // Compared by reference, so only a different string object, or a change to or from null,
        // triggers an update.
        if (nullTransportInfo.statusMessage != statusMessage) {
            nullTransportInfo.statusMessage = statusMessage;
            nullTransportInfo.showStatusProgress = showProgress;
            // Republished only when the null snapshot is the one on show; with a device connected
            // the message waits in the null snapshot.
            if (getTransportInfo() == nullTransportInfo) {
                FireTransportInfoChanged(nullTransportInfo);
            }
        }
    }

    TransportState state = TransportState.Disconnected;

    private void setTransportState(TransportState value) {
        if (state != value) {
            this.state = value;
            FireTransportStateChanged();
        }
    }

    public TransportState getTransportState() {
        return this.state;
    }

    public void stopAndClose() {
        if (avTransport != null) {
            // The renderer is stopped only when it plays our track; other playback is left alone
            // and only our connection is closed.
            if (playingMySong) {
                avTransport.stopAndClose();
            } else {
                avTransport.close();
            }
            avTransport = null;
        }
        if (avRenderingControl != null) {
            avRenderingControl.close();
            avRenderingControl = null;
        }
        setPcmPlayer(null);
        if (localMediaPlayer != null) {
            try {
                localMediaPlayer.stop();
            } catch (Exception e) {
                // The player may not be in a stoppable state.
            }
            localMediaPlayer.release();
            localMediaPlayer = null;
        }
        // Drops the current item and any resume request, so nothing restarts on the next
        // connection.
        preventAutoStart();
    }

    public void pauseAndClose() {
        if (avTransport != null) {
            if (playingMySong) {
                // Unlike stopAndClose this keeps the resume state, which disconnect relies on to
                // resume on the next device.
                avTransport.pauseAndClose();
            } else {
                avTransport.close();
            }
            avTransport = null;
        }
        if (avRenderingControl != null) {
            avRenderingControl.close();
            avRenderingControl = null;
        }
        setPcmPlayer(null);
        if (localMediaPlayer != null) {
            try {
                localMediaPlayer.stop();
            } catch (Exception e) {
                // The player may not be in a stoppable state.
            }
            localMediaPlayer.release();
            localMediaPlayer = null;
        }
    }

    private void disconnect() {
        TransportInfo ti = getTransportInfo();
        currentPlayTask = null;
        if (avTransport != null) {
            if (ti.isPlaying && playingMySong) {
                // Our playing track is paused and its position remembered, so checkForNewTrack
                // resumes it at resumePosition after the next connect.
                resumeRequested = true;
                resumePosition = ti.relTime;
                pauseAndClose();
                avTransport = null;
            } else {
                avTransport.close();
                avTransport = null;
            }
        }
        // Any poll round still running belongs to the closed transport and must not block the next
        // one.
        currentPollingTask = null;

        if (localMediaPlayer != null) {

            setPcmPlayer(null);
            if (ti.isPlaying && playingMySong) {
                resumeRequested = true;
                // Same rule for the local player: resume if our track was playing, otherwise drop
                // the current item.
                resumePosition = ti.relTime;
            } else {
                preventAutoStart();
            }
            localMediaPlayer.release();
            localMediaPlayer = null;
        }
        if (device != null) {
            device.setIsActive(false);
        }
        device = null;
        setTransportState(TransportState.Disconnected);
    }

    LocalMediaState localState = new LocalMediaState();

    private void setTransportState(TransportInfo result, String currentTransportState) {
        result.currentTransportState = currentTransportState;
        // Resets every state flag then sets those the state implies; any index outside the listed
        // cases counts as no media and stopped.
        int state = Utility.getStringIndex(currentTransportState, StateNames);

        result.isTransitioning = false;
        result.isStopped = false;
        result.isPaused = false;
        result.isPlaying = false;
        result.noMedia = false;
        switch (state) {
        case STOPPED:
            result.isStopped = true;
            break;
        case PLAYING:
        case RECORDING:
            result.isPlaying = true;
            break;
        case TRANSITIONING:
            result.isTransitioning = true;
            break;

        case PAUSED_PLAYBACK:
        case PAUSED_RECORDING:
            result.isPaused = true;
            break;

        default:
        case NO_MEDIA_PRESENT:
            result.noMedia = true;
            result.isStopped = true;
            break;
        }
    }

    TransportInfo avTransportInfo = new TransportInfo();

    private void updateTransportState(UpnpAVTransport.AVTransportEventState state) {
        // Event updates merge into the same avTransportInfo the poller writes, so values an event
        // omits keep their last known value.
        TransportInfo result = avTransportInfo;
        updateLocation(result);

        result.isConnected = true;
        result.playMode = state.CurrentPlayMode;
        result.isRecording = false;
        setTransportState(result, state.TransportState);
        result.currentTransportStatus = state.TransportStatus;
        if (state.CurrentTrackDuration != null) {
            result.trackDuration = Utility.durationToSeconds(state.CurrentTrackDuration);
        }

        // Metadata is parsed again only when the track URI changes; CurrentTrackMetaData is
        // preferred and the embedded metadata is used when it is missing.
        if (!Utility.compareStrings(result.trackURI, state.CurrentTrackURI)) {
            // Track has changed.
            String metadata;
            if (state.CurrentTrackMetaData == null) {
                metadata = state.CurrentTrackEmbeddedMetaData;
            } else {
                metadata = state.CurrentTrackMetaData;
            }
            updateMetadata(result, state.CurrentTrackURI, metadata);
        }

        // A renderer error status replaces the title, so it shows wherever the title is shown.
        if (state.TransportStatus != null && state.TransportStatus.equals("ERROR_OCCURRED")) {
            // Used to indicate critical device errors to the user.
            result.title = "ERROR_OCCURRED";
        }

        if (isNullOrEmpty(state.CurrentTransportActions)) {
            inferPlayActionsFromPlayState(result);
        } else {
            setPlayActions(result, state.CurrentTransportActions);
        }
        result.mediaType = state.PlaybackStorageMedium;
        // Renderers that name no storage medium but report a track URI are treated as network
        // playback.
        if (result.mediaType == null && result.trackURI != null) {
            result.mediaType = "NETWORK";
        }

        FireTransportInfoChanged(result);
    }

    boolean positionTimerRunning;
    PollForPositionTask currentPollingTask;

    private void pollForPosition() {
        // The timer is rescheduled first, so polling continues even when this call returns early.
        updateAVPositionTimer(true);
        // PcmPlayer state comes from its own listener and updateTick, not from the renderer.
        if (pcmPlayer != null) {
            return;
        }

        if (avTransport == null) {
            return;
        }
        if (inSetAVTransportUri) {
            return; // PositionInfo may display previous track.
        }
        // Only one position request at a time.
        //
        if (currentPollingTask == null) {
            currentPollingTask = new PollForPositionTask(avTransport);
            currentPollingTask.execute();
        }
    }

    private void stopAVPositionTimer() {
        this.currentUpdateRate = 0;
        // Clearing currentUpdateRate makes the next updateAVPositionTimer call post a new task.
        positionTimerRunning = false;
        timerHandler.removeCallbacks(positionTimerTask);
    }

    Runnable positionTimerTask = new Runnable() {
        @Override
        public void run() {
            pollForPosition();
        }
    };

    private void updateAVPositionTimer(boolean forceUpdate) {
        int updateRate = 0;
        TransportInfo transportInfo = getTransportInfo();
        if (transportInfo == null) {
            updateRate = 0;
        } else if (isIdle) {
            updateRate = 0;
        } else {
            if (!transportInfo.isPlaying && !contentWaitingToPlay) {
                // Slower if we have have been polling for a while.
                //
                if (notPlayingUpdateCount < 10) {
                    // Not playing: the first ten ticks poll every second, then every 3 seconds if
                    // the renderer sends no events, or not at all if it does.
                    updateRate = 1000;
                    notPlayingUpdateCount++;
                } else {
                    // If the device supports NOTIFY events, then no polling for position.
                    //
                    if (avTransport != null && !avTransport.getUseEvents()) {
                        updateRate = 3000;
                    }
                }
            } else {
                // Playing or waiting to play polls every second and resets the slow-down count.
                updateRate = 1000;
                notPlayingUpdateCount = 0;
            }
        }
        // The task is reposted only on a rate change or when forced, so calls made on every update
        // do not keep pushing the next poll back.
        if (updateRate != currentUpdateRate || forceUpdate) {
            currentUpdateRate = updateRate;
            timerHandler.removeCallbacks(positionTimerTask);
            if (updateRate != 0) {
                timerHandler.postDelayed(positionTimerTask, currentUpdateRate);
            }
        }
    }

    private void updateMetadata(TransportInfo result, String trackURI, String trackMetadata) {
        // Decides whether the renderer plays our track and which metadata to show: ours when it is
        // our track, the renderer's otherwise.
        if (!isNullOrEmpty(trackURI)) {
            // Some renderers report an unknown track URI; match the metadata against our own track instead.
            try {
                // Renderers that report this placeholder are matched by finding our URI inside the
                // metadata they return.
                if (trackURI.startsWith("unknown track uri")) {
                    if (isNullOrEmpty(trackMetadata)) {
                        return;
                    }
                    if (myCurrentMediaItem == null) {
                        return;
                    }
                    if (!trackMetadata.contains(myCurrentMediaItem.getTrackUri())) {
                        return;
                    }
                    trackURI = myCurrentMediaItem.getTrackUri();
                }
            } catch (Throwable t) {
            }
            // The query string is cut from the reported URI and ours is tested for starting with
            // what remains; for example a report of a/b.mp3?x=1 matches our a/b.mp3?t=2.
            String baseURI = trackURI;
            int nPos = baseURI.lastIndexOf('?');
            if (nPos != -1) {
                baseURI = baseURI.substring(0, nPos);
            }
            if (myCurrentMediaItem != null && myCurrentMediaItem.getTrackUri() != null) {
                if (myCurrentMediaItem.getTrackUri().startsWith(baseURI)) {
                    playingMySong = true;
                    result.currentItemID = myCurrentMediaItem.getItemID();
                    result.currentSourceDevice = myCurrentMediaItem.getSourceDeviceID();
                    // For our own track the full metadata we fetched is shown rather than the
                    // renderer's copy.
                    result.trackMetadata = myCurrentMediaItem.getRawMetadata();
                } else {
                    playingMySong = false;
                    result.trackMetadata = trackMetadata;
                }
            } else {
                playingMySong = false;
                result.trackMetadata = trackMetadata;
            }

        }

        // Always runs, even with an empty URI, so the snapshot gets the cached metadata fields.
        parseTrackMetadata(result, trackURI, result.trackMetadata);

        if (result.noMedia && Utility.isNullOrEmpty(result.title)) {
            result.title = "No media";
        }
    }

    /**
     * @brief Derives the available actions from the renderer's list of transport actions.
     */

    private void setPlayActions(TransportInfo result, String actions) {
        // Action names are found by substring, so a list such as Play,Pause,Seek sets canPlay,
        // canPause and canSeek.
        result.canPause = actions.contains("Pause");
        result.canStop = actions.contains("Stop");
        // A seek offered only through the DLNA extension still counts as seekable.
        result.canSeek = actions.contains("Seek") || actions.contains("X_DLNA_SEEK");
        result.canPlay = actions.contains("Play");

        result.playSpeeds = getDlnaPlaySpeeds(actions);
        result.canSetPlaySpeed = result.playSpeeds != null;
        result.currentPlaySpeed = currentPlaySpeed;
        result.isTrickPlayMode = false;
        // While trick play runs the snapshot shows playing, playable and seekable whatever the
        // renderer reports.
        if (trickPlaySpeed != 0) {
            result.currentPlaySpeed = trickPlaySpeed;
            result.isTrickPlayMode = true;
            result.canPlay = true;
            result.canSeek = true;
            result.isPlaying = true;
        }

        result.canDeviceNext = actions.contains("Next");
        result.canDevicePrevious = actions.contains("Previous");
        // Queue navigation comes from this service, separately from whether the renderer offers
        // Next or Previous.
        result.canNext = canNext();
        result.canPrevious = canPrevious(result.relTime);
    }

    private void inferPlayActionsFromPlayState(TransportInfo result) {
        // Without an action list the renderer's own Next and Previous are not assumed; the state
        // flags are checked in the order transitioning, playing, stopped, paused, recording.
        result.canDeviceNext = false;
        result.canDevicePrevious = false;
        if (result.isTransitioning) {
            result.canPlay = false;
            result.canPause = false;
            result.canStop = false;
            result.canSeek = false;

        } else if (result.isPlaying) {
            result.canPlay = false;
            result.canPause = true;
            result.canStop = true;
            result.canSeek = true;

        } else if (result.isStopped) {
            result.canPlay = true;
            result.canPause = false;
            result.canStop = false;
            result.canSeek = false;

        } else if (result.isPaused) {
            result.canPlay = true;
            result.canPause = false;
            result.canStop = true;
            result.canSeek = false;

        } else if (result.isRecording) {
            result.canPlay = false;
            result.canPause = true;
            result.canStop = true;
            result.canSeek = false;

        } else {
            result.canPlay = false;
            result.canPause = false;
            result.canStop = false;
            result.canSeek = false;
        }
    }

    // Set when content was requested to play and the player hasn't reported Playing yet.
    //
    boolean waitingForPlayState;

    UpnpDevice device;

    public UpnpDevice getDevice() {
        return device;
    }

    private void connect(UpnpDevice device) {
        // Counters are reset on each call, even when reconnecting to the same device changes
        // nothing else.
        consecutiveServerStateErrors = 0;
        updateErrorGiven = false;

        // Reconnecting to the current device keeps the existing transport; a new one first
        // disconnects, which may pause and record our track for resume.
        if (device != this.device) {
            disconnect();
            device.setIsActive(true);
            this.device = device;
            avTransport = new UpnpAVTransport(device);
            setTransportState(TransportState.Connecting);

            try {
                // A rendering control that cannot be created only means no volume control; the
                // transport still connects.
                avRenderingControl = new UpnpRenderingControl(device);
            } catch (UpnpException e1) {
                avRenderingControl = null;
            }

            if (avRenderingControl != null) {
                avRenderingControl.beginInitialize(new UpnpRenderingControl.EndInitializeListener() {

                    @Override
                    public void onEndInitialize() {
                        // Either initializer finishing moves the state to Connected.
                        setTransportState(TransportState.Connected);
                    }

                    @Override
                    public void onError(Exception e) {
                        avRenderingControl = null;
                    }
                });
            }

            // The update tick is stopped while the transport initializes and started again only if
            // initialization fails.
            stopUpdateTimer();
            final UpnpAVTransport myAvTransport = avTransport;
            avTransport.beginInitialize(new UpnpAVTransport.EndInitializeListener() {
                @Override
                public void onError(Exception e) {
                    setTransportState(TransportState.Disconnected);
                    fireError(myAvTransport, e);
                    startUpdateTimer();
                }

                @Override
                public void onEndInitialize(UpnpDevice device) {
                    // A reply for a device that was replaced in the meantime is ignored.
                    if (device != AVTransportService.this.device) {
                        return;
                    }
                    // A fresh snapshot, so no state from a previous renderer carries over to this
                    // one.
                    avTransportInfo = new TransportInfo();
                    avTransportInfo.isConnected = true;
                    setTransportState(TransportState.Connected);
                    FireTransportInfoChanged(avTransportInfo);
                    // Cleared so the first poll on the new transport is not blocked by a round
                    // from the old one.
                    currentPollingTask = null;
                    updateAVPositionTimer(true);
                    eventSubscriptionFailed = false;
                    if (myAvTransport.getUseEvents()) {
                        // Subscribed with the Wi-Fi address, which the renderer needs to reach the
                        // event callback.
                        myAvTransport.observeEvents(wifiAddress, transportEventObserver);
                    } else {
                        pollForPosition();
                    }

                }

            });
        }
    }

    private boolean isPlaying() {
        TransportInfo ti = getTransportInfo();
        return ti.isPlaying;
    }

    private boolean isLocalPlayer() {
        return this.localMediaPlayer != null;
    }

    PowerManager powerManager;
    TransportNotification transportNotification;
    private LicenseReceiver licenseReceiver;

    public LicenseReceiver getLicenseReceiver() {
        return licenseReceiver;
    }

    @Override
    public void onCreate() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        licenseReceiver = LicenseReceiver.getInstance(this);
        cancelShutdownTimer();
        if (!serviceStarted) {
            // Starting itself lets the service run beyond its bound clients; the shutdown timer
            // then decides when it ends.
            startService(new Intent(this, AVTransportService.this.getClass()));
            serviceStarted = true;
        }

        // Loading preferences may already select the device saved for the current location.
        loadPreferences();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICECMD);
        registerReceiver(mIntentReceiver, commandFilter);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Call state changes pause and resume playback through mPhoneStateListener.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        udpateMediaButtonReceiverState();

        // Pre-load the local content directory
        beginGetContentDirectory(LOCAL_DEVICE_ID, new EndGetContentDirectory() {

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onEndGetContentDirectory(IContentDirectory contentDirectory) {
            }

        });

    }

    private boolean pauseOnCallEnabled() {
        // Off by default; a remote renderer keeps playing through calls unless this is enabled.
        SharedPreferences tmpprefs = getDefaultSharedPreferences();
        return tmpprefs.getBoolean(getSharedPreferenceKey("PREF_PAUSE_ON_CALL"), false);
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            String cmd = intent.getStringExtra(CMDNAME);
            if (CMDNEXT.equals(cmd)) {
                next();
            } else if (CMDPREVIOUS.equals(cmd)) {
                previous();
            } else if (CMDTOGGLEPAUSE.equals(cmd)) {
                // The toggle resumes only from paused; a stopped renderer ignores it here.
                if (getTransportInfo().isPlaying) {
                    pause();
                } else if (getTransportInfo().isPaused) {
                    play();
                }
            } else if (CMDPAUSE.equals(cmd)) {
                pause();
            } else if (CMDSTOP.equals(cmd)) {
                // Stop is a pause plus a seek to the start, so the track stays loaded.
                pause();
                seek(0L);
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing phone pauses only when the ringer is audible; the local player always
            // pauses, a remote renderer only with PREF_PAUSE_ON_CALL.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringvolume > 0) {
                    boolean pauseOnCall = isLocalPlayer() || pauseOnCallEnabled();
                    // The flag stays set from ringing through the answered call, so playback
                    // resumes only when the call ends.
                    mResumeAfterCall = (isPlaying() && pauseOnCall) || mResumeAfterCall;
                    if (mResumeAfterCall) {
                        pause();
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                boolean pauseOnCall = isLocalPlayer() || pauseOnCallEnabled();
                mResumeAfterCall = (isPlaying() && pauseOnCall) || mResumeAfterCall;
                if (mResumeAfterCall) {
                    pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mResumeAfterCall) {
                    // Resumes playback that the call paused, once the phone is idle again.
                    play();
                    mResumeAfterCall = false;
                }
            }
            udpateMediaButtonReceiverState();
        }
    };

    @Override
    public void onDestroy() {
        stopUpdateTimer();
        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(mIntentReceiver);
    }

    List<Integer> getDlnaPlaySpeeds(String actions) {

        // Speeds follow the X_DLNA_PS= marker, separated by escaped commas; a plain comma ends the
        // list. For example X_DLNA_PS=-2\,2\,4,Seek gives -2, 2 and 4.
        int ix = actions.indexOf("X_DLNA_PS=");
        if (ix == -1) {
            return null;
        }

        // Parse the list of play speeds that follows X_DLNA_PS=.
        //
        ix += 10;
        // The index starts just past the 10-character X_DLNA_PS= marker.
        Vector<Integer> result = new Vector<Integer>(20);
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                sb.setLength(0);
                if (ix >= actions.length()) {
                    break;
                }
                if (actions.charAt(ix) == ',') {
                    break;
                }
                for (; ix < actions.length(); ix++) {
                    char c = actions.charAt(ix);
                    // A backslash ends a value; the comma after it is skipped so the next value
                    // starts cleanly.
                    if (c == '\\') {
                        ix++;
                        if (ix < actions.length()) {
                            if (actions.charAt(ix) == ',') {
                                ix++;
                            }
                        }
                        break;
                    }
                    if (c == ',') {
                        break;
                    }
                    sb.append(c);
                }
                // An empty or non-numeric value throws, and the whole list becomes null as if the
                // renderer listed no speeds.
                int value = Integer.parseInt(sb.toString());
                result.add(value);
            }
        } catch (Throwable t) {
            // Malformed speed list.
            result = null;
        }
        return result;
    }

    private boolean updateErrorGiven;
    private Runnable updateTick = new Runnable() {
        @Override
        public void run() {
            // A location change is handled alone on that tick; the local player refresh waits for
            // the next one.
            if (updateLocationSettings()) {
                timerHandler.postDelayed(this, UPDATE_RATE);
            } else {
                if (pcmPlayer != null) {
                    updateLocalMediaPlayer();
                } else if (AVTransportService.this.localMediaPlayer != null) {
                    updateLocalMediaPlayer();
                }
                if (timerHandler != null) {
                    // The tick reposts itself every UPDATE_RATE until stopUpdateTimer removes it.
                    timerHandler.postDelayed(this, UPDATE_RATE);
                }
            }
        }

        private void fireUpdateError(UpnpAVTransport transport, Exception e) {
            updateInProgress = false;
            if (e instanceof UpnpHttpException) {
                // Some devices return HTTP errors while resuming from sleep, so only
                // report an error after several of these in a row.
                //
                UpnpHttpException he = (UpnpHttpException) e;
                if (he.getCode() == 500 || he.getCode() == 501) {
                    if (consecutiveServerStateErrors < 5) {
                        consecutiveServerStateErrors++;
                        return;
                    }
                }
            }
            if (!updateErrorGiven) {
                updateErrorGiven = true;
                fireError(transport, e);
            }
        }
    };

    private void updateLocalMediaPlayer() {
        // Built anew each tick from localState and the player positions, with metadata from the
        // current item.
        TransportInfo result = new TransportInfo();
        updateLocation(result);
        result.isConnected = true;
        result.mediaType = "NETWORK";
        result.currentPlaySpeed = 1;
        result.isConnected = true;
        result.isPlaying = localState.isPlaying;
        result.isPaused = localState.isPaused;
        result.isStopped = localState.isStopped;
        result.isDownloading = localState.isDownloading;
        // During a transition the position shows zero and play and pause are unavailable.
        if (localState.isTransitioning) {
            result.relTime = 0;
            result.trackDuration = 0;
            result.canPlay = false;
            result.canPause = false;
            result.canSeek = true;
        } else {
            result.isStopped = localState.isStopped;
            if (localState.isPlaying) {
                result.isPlaying = true;
                result.canPause = true;
                result.canPlay = false;
                result.canSeek = true;
                result.canStop = true;
            } else if (localState.isPaused) {
                result.canPlay = true;
                result.canPause = false;
                result.canSeek = true;
                result.canStop = true;
            } else {
                result.canPlay = true;
                result.canSeek = true;
                result.canPause = false;
                result.canStop = false;
            }
        }
        if (localState.isPrepared) {
            if (pcmPlayer != null) {
                // Player positions are in milliseconds and the snapshot uses whole seconds, so
                // 95400 ms shows as 95.
                result.relTime = (int) (pcmPlayer.getPositionInMilliseconds() / 1000);
                result.trackDuration = (int) (pcmPlayer.getDurationInMilliseconds() / 1000);
            } else {
                result.relTime = localMediaPlayer.getCurrentPosition() / 1000;
                result.trackDuration = localMediaPlayer.getDuration() / 1000;
            }
        } else {
            result.relTime = 0;
            result.trackDuration = 0;
        }
        // Seeking is finally allowed only when a duration is known, whatever the branches above
        // set.
        result.canSeek = false;
        if (result.trackDuration != 0) {
            result.canSeek = true;
        }
        result.canNext = canNext();
        result.canPrevious = canPrevious(result.relTime);
        result.trackURI = null;
        result.currentSourceDevice = null;
        result.currentItemID = null;
        if (myCurrentMediaItem != null) {
            result.trackURI = myCurrentMediaItem.getTrackUri();
            result.currentSourceDevice = myCurrentMediaItem.getSourceDeviceID();
            result.currentItemID = myCurrentMediaItem.getItemID();
            parseTrackMetadata(result, myCurrentMediaItem.getTrackUri(), myCurrentMediaItem.getRawMetadata());
        } else {
            parseTrackMetadata(result, null, null);
        }
        FireTransportInfoChanged(result);
    }

    private boolean updateLocationSettings() {
        // Returns true when the location changed; the old location's device is saved before the
        // new location's device is loaded and selected.
        boolean result = false;
        String detectedLocation = detectLocation();
        if (!Utility.compareStrings(currentLocation, detectedLocation)) {
            result = true;
            if (currentLocation != null) {
                saveLocationSettings(currentLocation);
            }
            currentLocation = detectedLocation;
            if (currentLocation != null) {
                loadLocationSettings(currentLocation);
            }
            FireOnLocationChanged(currentLocation);
        }
        return result;
    }

    private void loadPreferences() {
        String filename = getClass().getName();
        SharedPreferences preferences = this.getSharedPreferences(filename, 0);
        // Shuffle is the default play mode when nothing is stored.
        int playMode = preferences.getInt(PLAYMODE_PREFERENCE, SHUFFLE_PLAY_MODE);
        setPlayMode(playMode);
        loadLocationSettings();
    }

    public void savePreferences() {
        String filename = getClass().getName();
        SharedPreferences preferences = this.getSharedPreferences(filename, 0);
        SharedPreferences.Editor editor = null;

        saveLocationSettings();

        // Written only when the stored mode differs, so an unchanged mode causes no disk write.
        if (preferences.getInt(PLAYMODE_PREFERENCE, SHUFFLE_PLAY_MODE) != localPlayMode) {
            if (editor == null) {
                editor = preferences.edit();
            }
            editor.putInt(PLAYMODE_PREFERENCE, localPlayMode);
        }

        if (editor != null) {
            editor.commit();
        }
    }

    int localPlayMode = SHUFFLE_PLAY_MODE;

    public void fastForward() {
        // Each call steps to the next faster speed, and past the fastest returns to normal.
        int speed = getNextFastForwardSpeed();
        play(speed);
    }

    private static List<Integer> createTrickPlaySpeeds() {
        // Negative speeds play in reverse; there is no 0, and 1 is normal speed.
        List<Integer> result = new Vector<Integer>();
        result.add(-16);
        result.add(-8);
        result.add(-4);
        result.add(-2);

        result.add(1);
        result.add(2);
        result.add(4);
        result.add(8);
        result.add(16);
        return result;
    }

    private int getNextFastForwardSpeed() {
        int bestSpeed = Integer.MAX_VALUE;

        TransportInfo ti = getTransportInfo();
        if (ti != null) {
            List<Integer> playSpeeds = ti.playSpeeds;
            if (playSpeeds == null) {
                // A renderer without its own speed list gets emulated speeds only when
                // allowTrickSeekModes is set; otherwise it stays at normal speed.
                if (!allowTrickSeekModes) {
                    return 1;
                }
                playSpeeds = trickPlaySpeeds;
            }
            for (Integer v : playSpeeds) {
                // Picks the smallest speed above both the current speed and 1; for example from 2
                // with the fallback list the next is 4, and from 16 there is none so it returns 1.
                if (v > this.currentPlaySpeed && v > 1) {
                    if (v < bestSpeed) {
                        bestSpeed = v;
                    }
                }
            }

            if (bestSpeed == Integer.MAX_VALUE) {
                return 1;
            }

            return bestSpeed;
        }
        return 1;
    }

    public void reverse() {
        int speed = getNextReverseSpeed();
        play(speed);
    }

    private int getNextReverseSpeed() {
        int bestSpeed = Integer.MIN_VALUE;

        TransportInfo ti = getTransportInfo();
        if (ti != null) {
            List<Integer> playSpeeds = ti.playSpeeds;
            if (playSpeeds == null) {
                if (!allowTrickSeekModes) {
                    return 1;
                }
                playSpeeds = trickPlaySpeeds;
            }

            for (Integer v : playSpeeds) {
                // Picks the largest speed below both the requested and the reported speed; from 1
                // with the fallback list this is -2, and from -16 nothing is left so it returns
                // -1.
                if (v < this.currentPlaySpeed && v < ti.currentPlaySpeed) {
                    if (v > bestSpeed) {
                        bestSpeed = v;
                    }
                }
            }

            if (bestSpeed == Integer.MIN_VALUE) {
                return -1;
            }
            return bestSpeed;
        }
        return 1;

    }

    public Drawable getAlbumArtwork() {
        return albumArtwork;
    }

    private void setAlbumArtwork(Drawable newValue) {
        // Observers are told only when the drawable object changes.
        if (newValue != albumArtwork) {
            albumArtwork = newValue;
            FireAlbumArtworkChanged(albumArtwork);
        }
    }

    // Identifies the track whose artwork was last requested, to avoid reloading the same image.

    String lastBitmapAlbum = "#NotInitialized";
    /**
     * The -1 and the #NotInitialized markers make the first snapshot differ from them, so artwork
     * is looked up the first time.
     */
    long lastBitmapMetadataVersion = -1;
    String lastBitmapArtist = "#NotInitialized";

    private void updateTrackBitmap(TransportInfo info) {
        try {
            // The same metadata version was already handled; nothing to do.
            if (info.metadataVersion == lastBitmapMetadataVersion) {
                return;
            }
            final String album = Utility.NonNull(info.album);
            final String artist = Utility.NonNull(info.artist);
            // Artwork is reloaded only when album or artist changes, so tracks of one album keep
            // the image without another download; the image is cleared until the new one arrives.
            if (!lastBitmapAlbum.equals(album) || !lastBitmapArtist.equals(artist)) {
                lastBitmapMetadataVersion = info.metadataVersion;
                lastBitmapAlbum = album;
                lastBitmapArtist = artist;
                setAlbumArtwork(null);

                new UpdateArtworkTask().execute(info);
            }
        } catch (Throwable t) {
            Log.error("Unexpected error in updateTrackBitmap.", t);
        }
    }

    private class UpdateArtworkTask extends AsyncTask<TransportInfo, Void, Bitmap> {

        TransportInfo transportInfo;

        @Override
        protected Bitmap doInBackground(TransportInfo... params) {
            transportInfo = params[0];
            // No artwork URI still reaches onPostExecute with null, which picks a default image.
            if (Utility.isNullOrEmpty(transportInfo.albumArtworkUri)) {
                return null;
            }

            try {
                // A leading slash marks a local file path, decoded directly without a network
                // request.
                if (transportInfo.albumArtworkUri.startsWith("/")) {
                    return BitmapFactory.decodeFile(transportInfo.albumArtworkUri);
                }

                URL url = new URL(transportInfo.albumArtworkUri);
                URLConnection connection = url.openConnection();
                connection.setUseCaches(true);
                Object response = connection.getContent();
                if (response instanceof InputStream) {
                    InputStream stream = (InputStream) response;
                    try {
                        return BitmapFactory.decodeStream(stream);
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException closeError) {
                            // The bitmap has already been decoded.
                        }
                    }
                }
            } catch (Exception e) {
                Log.error("Unexpected error fetching " + transportInfo.albumArtworkUri, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // It is possible that multiple artwork downloads are running simultaneously.
            if (lastBitmapMetadataVersion != transportInfo.metadataVersion) {
                // Results for an older metadata version are discarded so they cannot overwrite the
                // current track's artwork.
                return;
            }

            Drawable newAlbumDrawable;
            if (result != null) {
                newAlbumDrawable = new BitmapDrawable(getResources(), result);
            } else {
                // If no artwork was loaded,
                // choose a default image based on the media class
                Resources r = getResources();
                // Without artwork, the default image is chosen from the item's media class, then
                // from the storage medium, with the CD cover as the last resort.
                if (transportInfo.mediaClass.startsWith("object.item.video")) {
                    newAlbumDrawable = r.getDrawable(R.drawable.ic_video_large);
                } else if (transportInfo.mediaClass.startsWith("object.item.audio")) {
                    newAlbumDrawable = r.getDrawable(R.drawable.default_cd_cover);
                } else if (Utility.compareStrings(transportInfo.mediaType, "DVD-VIDEO")) {
                    newAlbumDrawable = r.getDrawable(R.drawable.ic_video_large);
                } else {
                    newAlbumDrawable = r.getDrawable(R.drawable.default_cd_cover);
                }
            }

            setAlbumArtwork(newAlbumDrawable);
        }
    }

    public void scanForDevices() {
        if (mBrowserService != null) {
            mBrowserService.scanForDevices();
        }
    }

    /**
     * Content directories cached by device unique name or LOCAL_DEVICE_ID; entries are closed when
     * their device disappears.
     */
    Hashtable<String, IContentDirectory> availableContentDirectories = new Hashtable<String, IContentDirectory>();

    protected String getSharedPreferenceKey(String key) {
        // Hook for preference key names; here the key is used unchanged.
        return key;
    }

    protected SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    String getLocationPreferenceKey(String locationName) {
        // Per-location key; a location named HomeNet is stored under LOCATION.HomeNet.
        return getSharedPreferenceKey("LOCATION." + locationName);
    }

    private void loadLocationSettings() {
        currentLocation = detectLocation();
        loadLocationSettings(currentLocation);
    }

    private void loadLocationSettings(String locationName) {
        SharedPreferences tmpprefs = getDefaultSharedPreferences();
        // Reads the key of currentLocation; both callers assign currentLocation first, so it
        // matches locationName.
        String deviceName = tmpprefs.getString(getLocationPreferenceKey(currentLocation), "");
        // A location with no saved device leaves the selected device as it is.
        if (!isNullOrEmpty(deviceName)) {
            this.setSelectedDevice(deviceName);
        }
    }

    private void saveLocationSettings() {
        if (currentLocation != null) {
            saveLocationSettings(currentLocation);
        }
    }

    private void saveLocationSettings(String locationName) {
        if (locationName == null) {
            return;
        }
        String newValue = getDefaultDeviceID();
        // Nothing is saved until some device has been selected, and an unchanged value is not
        // written again.
        if (newValue == null) {
            return;
        }
        SharedPreferences tmpprefs = getDefaultSharedPreferences();
        String oldValue = tmpprefs.getString(getLocationPreferenceKey(locationName), "");
        if (Utility.compareStrings(newValue, oldValue)) {
            return;
        }
        tmpprefs.edit().putString(getLocationPreferenceKey(locationName), newValue).commit();
    }

    private void updateLocation(TransportInfo transportInfo) {
        transportInfo.location = currentLocation;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    private String detectLocation() {
        // The Wi-Fi network name is the location when the browser service has an address;
        // otherwise the output route names it: Bluetooth, the wired headset's name, or
        // Disconnected.
        if (mBrowserService != null && mBrowserService.getCurrentWifiAddress() != 0) {
            return mBrowserService.getCurrentSSID();
        }
        return audioManager.isBluetoothA2dpOn() ? "Bluetooth" : isWiredHeadsetOn() ? headsetName : "Disconnected";
    }

    private static long getNextMetadataVersionNumber() {
        synchronized (mvSyncLock) {
            // Incremented under the lock, so versions stay unique across all instances and
            // threads.
            return ++MetadataVersionNumber;
        }
    }

    private void parseTrackMetadata(TransportInfo result, String trackURI, String trackMetadata) {
        // Null URI and metadata are treated as empty, so the cache comparison below works.
        if (trackURI == null) {
            trackURI = "";
        }
        if (trackMetadata == null) {
            trackMetadata = "";
        }
        // The parse result is cached in transportInfoBuffer keyed by the metadata text; each
        // update with the same text reuses it and keeps the same metadata version.
        if (!trackMetadata.equals(currentMetadata)) {
            currentTrackURI = trackURI;
            currentMetadata = trackMetadata;
            transportInfoBuffer.metadataVersion = getNextMetadataVersionNumber();
            transportInfoBuffer.title = "";
            transportInfoBuffer.album = "";
            transportInfoBuffer.artist = "";
            transportInfoBuffer.date = "";
            transportInfoBuffer.albumArtworkUri = "";
            transportInfoBuffer.cacheKey = "";
            transportInfoBuffer.mediaClass = "";
            if (trackMetadata.length() != 0) {
                String document;
                // Renderers may send a full DIDL-Lite document or a bare item; bare items are
                // wrapped with the preamble and postamble.
                if (trackMetadata.startsWith("<DIDL-Lite")) {
                    document = trackMetadata;
                } else {
                    StringBuilder sb = new StringBuilder(didlItemPreamble.length() + didlItemPostamble.length()
                            + trackMetadata.length());
                    sb.append(didlItemPreamble);
                    sb.append(trackMetadata);
                    sb.append(didlItemPostamble);
                    document = sb.toString();
                }

                Didl didl;
                try {
                    didl = Didl.parse(document);
                    if (didl != null) {
                        Vector<DidlObject> items = didl.getItems();
                        // Only a document with exactly one item fills in the fields; anything else
                        // leaves them empty under the new version.
                        if (items.size() == 1) {
                            DidlObject obj = items.get(0);
                            if (obj instanceof DidlItem) {
                                DidlItem item = (DidlItem) obj;
                                transportInfoBuffer.title = nullToEmptyString(item.getTitle());
                                transportInfoBuffer.itemID = nullToEmptyString(item.getID());
                                transportInfoBuffer.album = nullToEmptyString(item.getAlbum());
                                transportInfoBuffer.artist = nullToEmptyString(item.getAlbumArtist());
                                transportInfoBuffer.date = nullToEmptyString(item.getDate());
                                transportInfoBuffer.mediaClass = nullToEmptyString(item.getDidlClass());
                                // Dates starting with 1900- are treated as placeholders and
                                // blanked.
                                if (transportInfoBuffer.date.startsWith("1900-")) {
                                    transportInfoBuffer.date = "";
                                }
                                transportInfoBuffer.sourceDeviceID = item.getSourceDeviceID();
                                // Artwork is chosen by DLNA profile in the listed order.
                                transportInfoBuffer.albumArtworkUri = TrackMediaItem.getArtworkURI(item, "JPEG_SM",
                                        "", "JPEG_LRG", "PNG_LRG", "JPEG_TN");
                                transportInfoBuffer.cacheKey = item.makeCacheKey(transportInfoBuffer.albumArtworkUri);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A document that does not parse still gets a new version, titled Unknown.
                    transportInfoBuffer.title = "Unknown";
                }
            } else {
                transportInfoBuffer.title = "";
            }
        }
        // Every call copies the cached fields into the snapshot, then checks whether artwork needs
        // loading.
        result.metadataVersion = transportInfoBuffer.metadataVersion;
        result.title = transportInfoBuffer.title;
        result.itemID = transportInfoBuffer.itemID;
        result.album = transportInfoBuffer.album;
        result.date = transportInfoBuffer.date;
        result.artist = transportInfoBuffer.artist;
        result.albumArtworkUri = transportInfoBuffer.albumArtworkUri;
        result.sourceDeviceID = transportInfoBuffer.sourceDeviceID;
        result.cacheKey = transportInfoBuffer.cacheKey;
        result.mediaClass = transportInfoBuffer.mediaClass;
        updateTrackBitmap(result);
    }

    private static String nullToEmptyString(String s) {
        return s == null ? "" : s;
    }

    String currentTrackURI;
    String currentMetadata;
    TransportInfo transportInfoBuffer = new TransportInfo();

    private void startUpdateTimer() {
        // The flag keeps a single updateTick posted at a time.
        if (updateTimerActive) {
            return;
        }
        updateTimerActive = true;
        updateInProgress = false;
        timerHandler.postDelayed(updateTick, UPDATE_RATE);
    }

    boolean updateTimerActive;

    private void stopUpdateTimer() {
        timerHandler.removeCallbacks(updateTick);
        updateTimerActive = false;
    }

    public void stop() {
        // Trick play ends first so its timer does not seek again after the stop.
        stopTrickPlay();
        Log.debug("Stop command.");
        if (localMediaPlayer != null) {
            // The local player is stopped only once; PcmPlayer stops asynchronously and its
            // results are ignored here.
            if (!localState.isStopped) {
                if (pcmPlayer != null) {
                    pcmPlayer.beginStop(new PcmPlayer.EndStop() {

                        @Override
                        public void onStop() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }

                    });
                } else {
                    localMediaPlayer.stop();
                }
                localState.isPlaying = false;
                localState.isPaused = false;
                localState.isStopped = true;
                localState.isTransitioning = false;
            }
            return;
        }
        // A remote stop goes straight to the transport without a completion callback.
        avTransport.stop();
    }

    @Override
    public void play() {
        Log.debug("Play command.");
        // Marked as waiting so polling runs every second and the service stays out of idle until
        // playback is reported.
        setIsContentWaitingToPlay(true);
        play(1);
    }

    PcmPlayer pcmPlayer;
    private int consecutiveServerStateErrors;

    public void play(int playSpeed) {
        stopTrickPlay();
        // Recorded before dispatch so getNextFastForwardSpeed and getNextReverseSpeed step from
        // the requested speed.
        currentPlaySpeed = playSpeed;
        if (pcmPlayer != null) {
            pcmPlayer.play();
            return;
        }
        if (localMediaPlayer != null) {
            // The local player only resumes from paused; in any other local state the call does
            // nothing.
            if (localState.isPaused) {
                localMediaPlayer.start();
                localState.isPlaying = true;
                localState.isPaused = false;
                localState.isStopped = false;
            }
            return;
        }
        final int myPlaySpeed = playSpeed;
        TransportInfo ti = getTransportInfo();
        // A stopped renderer with a next queued track plays that track instead of sending Play.
        if (ti.isStopped && canNext()) {
            next();
            return;
        }

        // When the renderer cannot play now, or a non-normal speed is asked of a renderer with no
        // speed list, speed is emulated with seeks if it is playing or seekable; otherwise Play is
        // sent with the speed as text.
        if (!getTransportInfo().canPlay || (playSpeed != 1 && ti.playSpeeds == null)) {
            if (ti.isPlaying || ti.canSeek) {
                // Try Trick Play Mode (starts at time now)
                startTrickPlay(playSpeed);
            }
        } else {
            stopTrickPlay();

            final UpnpAVTransport myTransport = avTransport;
            avTransport.beginPlay(0, Integer.toString(playSpeed), new UpnpAVTransport.EndPlay() {

                @Override
                public void onError(Exception e) {
                    fireError(myTransport, e);
                }

                @Override
                public void endPlay() {
                    // After success the snapshot's speed is updated and republished if it differs.
                    if (getTransportInfo().isConnected && getTransportInfo().currentPlaySpeed != myPlaySpeed) {
                        getTransportInfo().currentPlaySpeed = myPlaySpeed;
                        FireTransportInfoChanged(getTransportInfo());
                    }
                }

            });
        }

    }

    public interface TrickTimerController {
        /**
         * Position in milliseconds during trick play; PollForPositionTask shows it instead of the
         * renderer's position.
         */
        long getPositionInMilliseconds();

    }

    public void startSkipForward() {
        // Skips move 30 seconds at first, then further each step.
        startSkip(30);
    }

    public void startSkipBackward() {
        startSkip(-30);
    }

    public void stopSkip() {
        stopTrickPlay();
    }

    int trickSeekVelocity;
    int trickSeekAcceleration;

    /**
     * @brief Skips forward or backward by seeking repeatedly; each step moves further than the last.
     */
    public void startSkip(int increment) {
        // Example: increment 30 from relTime 100 seeks to 130, then 1.2 seconds later to 190, then
        // to 280, because the step grows by 30 each time; positions stay between 0 and one second
        // before the end.
        stopSkip();
        final TransportInfo transportInfo = getTransportInfo();
        if (transportInfo == null) {
            return;
        }
        if (!transportInfo.canSeek) {
            return;
        }

        currentTrickSeekPosition = transportInfo.relTime;
        trickSeekVelocity = increment;
        trickSeekAcceleration = increment;

        // trickPlaySpeed 1 makes setPlayActions keep the snapshot in trick mode while skipping.
        transportInfo.isTrickPlayMode = true;
        trickPlaySpeed = 1;

        trickTimerController = new TrickTimerController() {

            @Override
            public long getPositionInMilliseconds() {
                return currentTrickSeekPosition * 1000;
            }
        };
        trickPlayTimer = new Runnable() {

            @Override
            public void run() {
                if (avTransport == null) {
                    return;
                }
                TransportInfo ti = getTransportInfo();
                if (ti == null) {
                    return;
                }

                currentTrickSeekPosition += trickSeekVelocity;
                trickSeekVelocity += trickSeekAcceleration;
                if (currentTrickSeekPosition > ti.trackDuration - 1) {
                    currentTrickSeekPosition = ti.trackDuration - 1;
                }
                if (currentTrickSeekPosition < 0) {
                    currentTrickSeekPosition = 0;
                }

                // If avTransport state is transitioning, schedule a seek.
                if (ti.isTransitioning) {
                    // During a transition the seek waits for an update that shows the renderer
                    // seekable, and rearms itself until then.
                    final long mySeekPosition = currentTrickSeekPosition * 1000;
                    tickOnceOnUpdate = new Runnable() {

                        @Override
                        public void run() {
                            if (getTransportInfo().canSeek) {
                                trick_seek(mySeekPosition);
                            } else {
                                tickOnceOnUpdate = this;
                            }
                        }

                    };
                } else {
                    tickOnceOnUpdate = null;
                    trick_seek(currentTrickSeekPosition * 1000);
                }
                // Reposts itself so skipping continues until stopSkip or another command calls
                // stopTrickPlay.
                trickPlayHandler.removeCallbacks(this);
                trickPlayHandler.postDelayed(this, 1200);
            }

        };
        // The first step runs at once, so a skip responds without waiting for the timer.
        trickPlayTimer.run();
        FireTransportInfoChanged(transportInfo);

    }

    private void startTrickPlay(int playSpeed) {
        stopTrickPlay();
        // Speed 1 is normal play, so there is nothing to emulate.
        if (playSpeed == 1) {
            return;
        }

        // Try Trick Play
        final TransportInfo ti = getTransportInfo();
        ti.isTrickPlayMode = true;
        trickPlaySpeed = playSpeed;
        ti.currentPlaySpeed = playSpeed;
        trickPlaySpeed = playSpeed;
        final int myPlaySpeed = playSpeed;

        // Let the seeks do the work for now
        final long startTime = SystemClock.uptimeMillis();
        // Position = start position + elapsed real time × speed; starting at 60 seconds at speed
        // 4, after 3 seconds the seek goes to 60000 + 3000 × 4 = 72000 ms.
        final int mediaStartTimeMs = getTransportInfo().relTime * 1000;

        // Position = Start_time + (real_time_elapsed * playspeed)
        trickTimerController = new TrickTimerController() {

            @Override
            public long getPositionInMilliseconds() {
                long dt = (SystemClock.uptimeMillis() - startTime) * myPlaySpeed;
                return mediaStartTimeMs + dt;
            }
        };
        trickPlayTimer = new Runnable() {

            @Override
            public void run() {
                long seekPosition = trickTimerController.getPositionInMilliseconds();
                if (avTransport == null) {
                    return;
                }
                // After each seek the loop waits for the renderer to report a transition before
                // kickTrickSeek triggers the next seek.
                trickSeekState = TRICK_SEEK_WAITING_FOR_TRANSITION;
                trick_seek(seekPosition);
                trickPlayHandler.removeCallbacks(this);
                // The 3-second timer keeps seeking even when the renderer reports no transition.
                trickPlayHandler.postDelayed(this, 3000);
            }

        };

        // The first seek waits 500 ms.
        trickPlayHandler.postDelayed(trickPlayTimer, 500); // First seek after 500 ms
        FireTransportInfoChanged(ti);
    }

    private void kickTrickSeek(TransportInfo transportInfo) {
        // Each published update advances the trick seek loop: a transition moves to waiting for
        // play, and the next update after that runs the trick timer again, which seeks and waits
        // for a transition once more.
        switch (trickSeekState) {

        case TRICK_SEEK_WAITING_FOR_TRANSITION:
            if (transportInfo.isTransitioning) {
                trickSeekState = TRICK_SEEK_WAITING_FOR_PLAY;
            }
            break;

        case TRICK_SEEK_WAITING_FOR_PLAY:
            trickSeekState = TRICK_SEEK_WAITING_FOR_TRANSITION;
            trickPlayTimer.run(); // Restart seek
            break;

        case TRICK_SEEK_IDLE_STATE:
        default:
            break;
        }
    }

    public interface LocalPlayerIntercept {
        /**
         * Replaces the built-in local playback in PlaySongTask when set through
         * setLocalPlayerIntercept.
         */
        void play(int seekPosition, DidlResource didlResource, PreparedMediaItem item) throws Throwable;
    }

    int trickSeekState;

    private void stopTrickPlay() {
        // Acts only while a trick timer exists; it restores normal speed and publishes the change.
        if (trickPlayTimer != null) {
            TransportInfo ti = getTransportInfo();
            ti.currentPlaySpeed = 1;
            currentPlaySpeed = 1;
            ti.isTrickPlayMode = false;
            trickPlaySpeed = 0;
            trickSeekState = TRICK_SEEK_IDLE_STATE;
            trickPlayHandler.removeCallbacks(trickPlayTimer);
            trickPlayTimer = null;
            trickTimerController = null;
            FireTransportInfoChanged(ti);
        }
    }

    protected boolean allowTrickSeekModes;
    Runnable trickPlayTimer;
    Handler trickPlayHandler = new Handler();

    @Override
    public void previous() {
        // While a queued track is waiting to start, next and previous are ignored, matching
        // canNext and canPrevious answering false.
        if (playImmediatelyRequested) {
            return;
        }
        // When someone else's track plays and the renderer offers Previous, the renderer handles
        // it; results are ignored.
        if (!playingMySong && getTransportInfo().canDevicePrevious) {
            // Request the device skip to the previous track.
            avTransport.beginPrevious(0, new UpnpAVTransport.EndPrevious() {

                @Override
                public void onError(Exception e) {

                }

                @Override
                public void endPrevious() {

                }
            });
        } else {
            // Near the beginning of the track (outside shuffle mode), go to the previous track;
            // otherwise go back to the beginning of the current track.
            //
            if (getTransportInfo().relTime <= PREVIOUS_TIME_THRESHOLD && localPlayMode != SHUFFLE_PLAY_MODE) {
                // Within PREVIOUS_TIME_THRESHOLD seconds of the start and outside shuffle,
                // previous goes to the prior track; later, or in shuffle, it restarts the current
                // track.
                int newTrack = getPreviousTrack();
                if (newTrack != -1) {
                    nudgePlayQueue(newTrack, true);
                } else {
                    seek(0);
                }
            } else {
                seek(0);
            }
        }
    }

    @Override
    public void next() {
        if (playImmediatelyRequested) {
            return;
        }

        // Same rule as previous: the renderer's Next for other playback, the queue for ours.
        if (!playingMySong && getTransportInfo().canDeviceNext) {
            // Request the device skip to the next track
            avTransport.beginNext(0, new UpnpAVTransport.EndNext() {

                @Override
                public void onError(Exception e) {

                }

                @Override
                public void endNext() {

                }
            });
        } else {
            // -1 means the queue has no next track, and nothing happens.
            int newTrack = getNextTrack();
            if (newTrack != -1) {
                nudgePlayQueue(newTrack, true);
            }
        }
    }

    @Override
    public void pause() {
        stopTrickPlay();
        // Pause is refused when the current snapshot does not allow it.
        if (!getTransportInfo().canPause) {
            return;
        }
        Log.debug("Pause command.");
        if (pcmPlayer != null) {
            pcmPlayer.pause();
            return;
        }
        if (localMediaPlayer != null) {
            // Pausing the local player only acts while it plays.
            if (localState.isPlaying) {
                localMediaPlayer.pause();
                localState.isPaused = true;
                localState.isPlaying = false;
            }
            return;
        }
        final UpnpAVTransport myTransport = avTransport;
        avTransport.beginPause(0, new UpnpAVTransport.EndPause() {

            @Override
            public void onError(Exception e) {
                fireError(myTransport, e);
            }

            @Override
            public void endPause() {
            }

        });
    }

    @Override
    public void seek(long position) {
        // A user seek ends trick play; trick timers call trick_seek directly to keep their state.
        stopTrickPlay();
        trick_seek(position);
    }

    public void trick_seek(long position) {
        // Positions are in milliseconds; a snapshot that cannot seek ignores the request.
        if (!getTransportInfo().canSeek) {
            return;
        }
        if (pcmPlayer != null) {
            pcmPlayer.beginSeek(position, new PcmPlayer.EndSeek() {

                @Override
                public void onError(Exception e) {
                    fireError(null, e);
                }

                @Override
                public void endSeek() {
                }

            });
        } else if (localMediaPlayer != null) {
            localMediaPlayer.seekTo((int) position);
        } else {
            // The renderer takes whole seconds, capped at one second before the end; 125500 ms
            // becomes 125.
            int value = (int) (position / 1000);
            if (value > getTransportInfo().trackDuration - 1) {
                value = getTransportInfo().trackDuration - 1;
            }
            UpnpAVTransport avTransport = this.avTransport;
            // The snapshot's time is set at once, so the display jumps before the renderer
            // confirms.
            getTransportInfo().relTime = value;
            this.avTransport.beginSeek(0, "REL_TIME", Utility.secondsToDuration(value), new UpnpAVTransport.EndSeek() {

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void endSeek() {
                }

            });

        }
    }

    public int getPlayMode() {
        return this.localPlayMode;
    }

    Random random = new Random();

    public void setPlayMode(int playMode) {
        // The mode is written into the null snapshot and the current one, so widgets show it even
        // when disconnected.
        localPlayMode = playMode;
        nullTransportInfo.localPlayMode = playMode;
        TransportInfo t = getTransportInfo();
        if (t != null) {
            t.localPlayMode = playMode;
            FireTransportInfoChanged(t);
        }
        // A new mode drops the cached shuffle choice.
        regenerateNextShuffleTrack();
    }

    public void nextPlayMode() {
        // Steps through modes 0 to MAX_PLAY_MODE and wraps to REGULAR_PLAY_MODE.
        int v = localPlayMode + 1;
        if (v > MAX_PLAY_MODE) {
            v = REGULAR_PLAY_MODE;
        }
        setPlayMode(v);
    }

    private int getPreviousTrack() {
        // no skipping in video mode
        if (localPlayMode == VIDEO_PLAY_MODE) {
            // Video mode and shuffle have no previous track, and neither does a service without
            // playlist support.
            return -1;
        }
        if (!supportPlayLists) {
            return -1;
        }
        // no previous track in shuffle mode
        if (localPlayMode == SHUFFLE_PLAY_MODE) {
            return -1;
        }
        int newPosition = currentPlayPosition;
        // Before the first track, loop mode wraps to the last one; other modes give -1.
        if (--newPosition < 0) {
            if (localPlayMode == LOOP_PLAY_MODE && transportMediaList.size() > 0) {
                newPosition = transportMediaList.size() - 1;
            } else {
                newPosition = -1;
            }
        }
        return newPosition;
    }

    int cachedNextShuffleTrack = -1;

    private void regenerateNextShuffleTrack() {
        // Outside shuffle the cache is not used, so only shuffle needs it cleared.
        if (localPlayMode == SHUFFLE_PLAY_MODE) {
            cachedNextShuffleTrack = -1;
        }
    }

    private int getNextTrack() {
        // no skipping in video mode
        if (localPlayMode == VIDEO_PLAY_MODE) {
            // Returns the queue index to play after the current one, or -1 when there is none.
            return -1;
        }
        if (!supportPlayLists) {
            return -1;
        }

        int newPosition;
        if (localPlayMode == SHUFFLE_PLAY_MODE) {
            if (transportMediaList.size() > 0) {
                newPosition = 0;
                if (transportMediaList.size() > 1) {
                    if (cachedNextShuffleTrack == -1 || cachedNextShuffleTrack >= transportMediaList.size()) {
                        // Picks uniformly among the other indexes: for 5 tracks with current 2,
                        // nextInt(4) gives 0 to 3 and values from 2 up shift by one, giving 0, 1,
                        // 3 or 4.
                        newPosition = random.nextInt(transportMediaList.size() - 1);
                        if (newPosition >= currentPlayPosition) {
                            newPosition += 1;

                        }
                        // The choice is cached so canNext, prefetching and the actual advance
                        // agree on the same track until regenerateNextShuffleTrack clears it.
                        cachedNextShuffleTrack = newPosition;
                    }
                    newPosition = cachedNextShuffleTrack;
                }
            } else {
                newPosition = -1;
            }
        } else if (currentPlayPosition == -1) {
            newPosition = -1;
        } else {
            // In order, past the last track loop mode wraps to 0 and other modes end with -1.
            newPosition = currentPlayPosition + 1;
            if (newPosition >= transportMediaList.size()) {
                if (localPlayMode == LOOP_PLAY_MODE && transportMediaList.size() > 0) {
                    newPosition = 0;
                } else {
                    newPosition = -1;
                }
            }
        }
        return newPosition;
    }

    private boolean canPrevious(int relTime) {
        if (playImmediatelyRequested) {
            return false;
        }
        // Past the threshold, previous restarts the track, which is always possible; in shuffle it
        // restarts as well.
        if (relTime >= PREVIOUS_TIME_THRESHOLD) {
            return true;
        }
        if (localPlayMode == SHUFFLE_PLAY_MODE) {
            return true;
        }
        return getPreviousTrack() != -1;
    }

    private boolean canNext() {
        if (playImmediatelyRequested) {
            return false; // Must wait for result
        }
        return getNextTrack() != -1;
    }

    /**
     * Index of the current track in transportMediaList, or -1 when none is chosen.
     */
    int currentPlayPosition = -1;
    int PlayPosition = -1;
    boolean playImmediately = true;

    private void nudgePlayQueue(int newPlayPosition, boolean playImmediately) {

        // Leaving idle restarts the update timer and polling so the request is picked up.
        setIsIdle(false);

        // With playImmediately, the track starts regardless of the current play state.
        // Otherwise it only starts if nothing of ours is playing.

        if (playImmediately) {
            // The flags make checkForNewTrack start the track, now or on a later update when the
            // renderer is ready.
            currentPlayPosition = newPlayPosition;

            playImmediatelyRequested = true;
            playingMySong = true;
            checkForNewTrack();
        } else {
            // A deferred request only takes effect when nothing of ours is current and no other
            // immediate request is pending.
            if ((currentPlayPosition == -1) || !playingMySong) {
                if (!playImmediatelyRequested) {
                    currentPlayPosition = newPlayPosition;
                    playImmediatelyRequested = true;
                    playingMySong = true;
                    checkForNewTrack();
                }
            }
        }
    }

    // True while the renderer plays a track queued by this service.
    boolean playingMySong;

    // True while a queued track is waiting to be started.
    boolean playImmediatelyRequested;

    int startDowncounter;
    boolean updateInProgress;
    boolean mResumeAfterCall;
    private PreparedMediaItem myCurrentMediaItem;
    PreparedMediaItem nextPreparedTrack;
    /**
     * Seconds into a track during which previous goes to the prior track instead of restarting.
     */
    int PREVIOUS_TIME_THRESHOLD = 5;

    private void resetAutoStartCounter() {
        startDowncounter = 2;
    }

    private void setBrowserPlayState(boolean isPlaying) {
        if (mBrowserService != null) {
            mBrowserService.setIsPlaying(isPlaying);
        }
    }

    protected boolean isAutoPlayEnabled() {
        return true;
    }

    private void checkForNewTrack() {
        // Decides from the latest snapshot whether to start, resume or advance the queue; with a
        // play task running it only reports playing to the browser service.
        if (currentPlayTask != null) {
            setBrowserPlayState(true);
            return;
        }
        TransportInfo transportInfo = getTransportInfo();
        setBrowserPlayState(transportInfo.isPlaying);
        // Nothing starts while disconnected or while the renderer is changing state.
        if (!transportInfo.isConnected || transportInfo.isTransitioning) {
            return;
        }
        if (resumeRequested) {
            // A resume needs a renderer that can take a new track, shown by any of these flags.
            boolean readyForPlay = transportInfo.noMedia || transportInfo.canStop || transportInfo.canPlay
                    || transportInfo.isStopped || transportInfo.isPaused;
            if (!readyForPlay) {
                return;
            }
            resumeRequested = false;
            resetAutoStartCounter();
            // The track at currentPlayPosition restarts at the remembered position, stopping the
            // renderer first.
            if (transportMediaList.size() != 0 && currentPlayPosition != -1) {
                performStopSeekAndPlaySequence(resumePosition,
                        (TrackMediaItem) transportMediaList.get(currentPlayPosition));
            }
        } else if (playImmediatelyRequested) {
            boolean readyForPlay = transportInfo.noMedia || transportInfo.canStop || transportInfo.canPlay
                    || transportInfo.isStopped || transportInfo.isPaused;
            resetAutoStartCounter();
            if (!readyForPlay) {
                return;
            }
            // resumePosition 0 means onPlayComplete will not seek.
            resumePosition = 0;
            playImmediatelyRequested = false;
            if (transportMediaList.size() != 0 && currentPlayPosition != -1) {
                // A stopped renderer needs no Stop before the new URI.
                if (transportInfo.isStopped) {
                    performPlaySequence((TrackMediaItem) transportMediaList.get(currentPlayPosition));
                } else {
                    performStopAndPlaySequence((TrackMediaItem) transportMediaList.get(currentPlayPosition));
                }
            }
        } else if ((!transportInfo.isStopped && !transportInfo.noMedia) || !playingMySong) {
            // While the renderer is not stopped, or what it has loaded is not ours, there is
            // nothing to advance.
            if (transportInfo.isPlaying) {
                resetAutoStartCounter();
                if (pendingURLRequest != null && pendingURLRequest.equals(transportInfo.trackURI)) {
                    pendingURLRequest = null;
                }
            }
        } else {
            // Our track has ended; advance to the next one.
            boolean readyForPlay = (transportInfo.noMedia || transportInfo.canPlay) && transportInfo.isStopped;
            // Our track counts as ended only if the renderer is stopped and can play or has no
            // media.
            if (!readyForPlay) {
                return;
            }
            resumePosition = 0;
            currentPlayPosition = getNextTrack();
            regenerateNextShuffleTrack();
            playImmediatelyRequested = false;
            if (transportMediaList.size() != 0 && currentPlayPosition != -1) {
                performPlaySequence((TrackMediaItem) transportMediaList.get(currentPlayPosition));
            } else {
                // The queue ran out, so the service may go idle.
                setIsContentWaitingToPlay(false);
            }
        }
        // A resume position left over is applied once the track plays and can seek; -1 marks it
        // used.
        if (transportInfo.isPlaying && transportInfo.canSeek && resumePosition > 0 && !resumeRequested) {
            int t = resumePosition;
            resumePosition = -1;
            seek(t * 1000);
        }
    }

    private String translateLocalMediaUrlToFile(String trackUri) {
        // URLs are given to MediaPlayer unchanged.
        return trackUri;
    }

    PcmPlayer.PcmStatusListener pcmStatusListener = new PcmPlayer.PcmStatusListener() {
        @Override
        public void onStatusChanged(int status) {
            // Every PcmPlayer status change republishes the local snapshot.
            updatePcmTransportInfo();
        }

        @Override
        public void onError(Exception e) {
            localState.isTransitioning = false;
            localState.isPlaying = false;
            localState.isStopped = true;
            localState.isPaused = false;
            fireError(null, e);
        }

    };
    String previousMediaListID = "";

    public void setVisible(boolean value) {
        // Visibility of the UI decides idling and whether the notification shows.
        if (isVisible != value) {
            isVisible = value;
            updateIsIdle();
            updatePlayNotification();
        }
    }

    private void setIsIdle(boolean state) {
        // Idle stops the update timer and puts the transport in idle mode; leaving idle reverses
        // both, then polling is rescheduled.
        if (isIdle != state) {
            isIdle = state;
            if (isIdle) {
                stopUpdateTimer();
                if (avTransport != null) {
                    avTransport.setIdle(true);
                }
            } else {
                if (avTransport != null) {
                    avTransport.setIdle(false);
                }
                startUpdateTimer();
            }
            updatePlayNotification();
            updateAVPositionTimer(true);
        }
    }

    private void updateIsIdle() {
        // Idle only when no UI is visible and nothing waits to play.
        setIsIdle(!isVisible && !contentWaitingToPlay);
    }

    private boolean isIdle;
    boolean isVisible;

    public void setIsContentWaitingToPlay(boolean value) {
        if (contentWaitingToPlay != value) {
            contentWaitingToPlay = value;
            if (contentWaitingToPlay) {
                // Set together with the flag so a pause seen before playback begins does not clear
                // it in FireTransportInfoChanged.
                waitingForPlayState = true;
            }
            updateIsIdle();
        }
    }

    private void playNotificationNotifyChange(TransportInfo transportInfo) {
        updatePlayNotification();
    }

    void addPlayNotification() {
        if (transportNotification == null) {
            transportNotification = new TransportNotification(this);
        }
        transportNotification.show(getTransportInfo());
    }

    void removePlayNotification() {
        if (transportNotification != null) {
            transportNotification.hide();
        }
    }

    private void updatePlayNotification() {
        // The notification shows only while the UI is hidden, a device is connected and there is a
        // title, an artist or a transition to show; unchanged visibility just refreshes it.
        boolean isPlayNotificationVisible = !isVisible;
        TransportInfo transportInfo = getTransportInfo();
        if (!transportInfo.isConnected) {
            isPlayNotificationVisible = false;
        }
        if (Utility.isNullOrEmpty(transportInfo.title) && Utility.isNullOrEmpty(transportInfo.artist)
                && !transportInfo.isTransitioning) {
            isPlayNotificationVisible = false;
        }
        if (this.isPlayNotificationVisible != isPlayNotificationVisible) {
            this.isPlayNotificationVisible = isPlayNotificationVisible;
            if (isPlayNotificationVisible) {
                addPlayNotification();
            } else {
                removePlayNotification();
            }
        } else if (isPlayNotificationVisible) {
            transportNotification.notifyChange(getTransportInfo());
        }
    }

    public boolean canHandleVolume() {
        return avRenderingControl != null && avRenderingControl.isVolumeSupported();
    }

    private void updatePcmTransportInfo() {
        if (pcmPlayer == null) {
            return;
        }
        int pcmStatus = pcmPlayer.getStatus();
        // The state counts as transitioning until PcmPlayer says otherwise, then follows its
        // status; end of stream counts as stopped, which lets checkForNewTrack advance the queue.
        localState.isPrepared = pcmPlayer.getIsPrepared();

        localState.isPlaying = localState.isStopped = localState.isPaused = false;
        localState.isTransitioning = true;

        if (!pcmPlayer.isTransitioning()) {
            localState.isTransitioning = false;
            switch (pcmStatus) {
            case PcmPlayer.STATUS_PAUSED:
                localState.isPaused = true;
                break;
            case PcmPlayer.STATUS_PLAYING:
                localState.isPlaying = true;
                playingMySong = true;
                break;
            case PcmPlayer.STATUS_STOPPED:
            case PcmPlayer.STATUS_END_OF_STREAM:
                localState.isStopped = true;
                break;
            default:
                break;
            }
        }
        updateLocalMediaPlayer();
    }

    protected void playOnPcmPlayer(DidlResource myResource) {
        // The previous PcmPlayer is closed by setPcmPlayer before this one takes its place.
        setPcmPlayer(new PcmPlayer(myResource.getURL(), myResource.getProtocolInfo()));
        final PcmPlayer myPlayer = pcmPlayer;
        pcmPlayer.beginPlay(new PcmPlayer.EndPlay() {

            @Override
            public void onPlay() {
                // Callbacks from a player that has since been replaced are ignored.
                if (myPlayer == pcmPlayer) {
                    updatePcmTransportInfo();
                }
            }

            @Override
            public void onError(Exception e) {
                if (myPlayer == pcmPlayer) {
                    fireError(null, e);
                }
            }

        });
    }

    private void setPcmPlayer(PcmPlayer value) {
        // The listener is removed before closing so the closing player does not send status
        // updates.
        if (pcmPlayer != null) {
            pcmPlayer.setListener(null);
            pcmPlayer.close();
            pcmPlayer = null;
        }
        pcmPlayer = value;
        if (pcmPlayer != null) {
            pcmPlayer.setListener(pcmStatusListener);
        }
    }

    private void playOnLocalPlayer(int seekPosition, final DidlResource didlResource, final PreparedMediaItem item)
            throws Exception {
        // Local playback waits for any copy to finish, then plays L16 audio through PcmPlayer and
        // everything else through MediaPlayer.
        pendingURLRequest = didlResource;
        setCurrentMediaItem(item);
        final DidlResource myResource = didlResource;
        final PreparedMediaItem myItem = item;
        // Shown as downloading and transitioning until the copy step finishes.
        localState.isDownloading = true;
        localState.isStopped = false;
        localState.isPrepared = false;
        localState.isPlaying = false;
        localState.isPaused = false;
        localState.isTransitioning = true;
        final int mySeekPosition = seekPosition;
        item.copyFileIfRequired(new EndPrepare() {

            @Override
            public void onError(Throwable t) {
                localState.isDownloading = false;
                localState.isStopped = false;
                localState.isPrepared = false;
                localState.isPlaying = false;
                localState.isPaused = false;
                localState.isTransitioning = false;
                fireError(null, new Exception("Unable to download track.", t));
            }

            @Override
            public void endPrepare(PreparedMediaItem item) {
            }

            @Override
            public void onProgress(int percentDone) {
            }

            @Override
            public void onBufferingComplete(PreparedMediaItem preparedMediaItem) {
                // The local player may have been released while copying; then nothing is played.
                if (localMediaPlayer != null) {
                    localState.isDownloading = false;
                    String mimeType = myResource.getMimeType();
                    // The resource's MIME type decides: raw L16 PCM goes to PcmPlayer.
                    if (mimeType != null && mimeType.startsWith("audio/L16")) {
                        playOnPcmPlayer(myResource);
                        return;
                    }
                    setPcmPlayer(null);

                    localMediaPlayer.reset();
                    localState.isStopped = false;
                    localState.isPrepared = false;
                    localState.isPlaying = false;
                    localState.isPaused = false;
                    localState.isTransitioning = true;
                    playingMySong = false;
                    // onPrepared seeks to this position, in seconds.
                    localState.resumePosition = mySeekPosition;
                    try {
                        prepareMediaPlayer(localMediaPlayer, myItem);
                    } catch (Exception e) {
                        fireError(null, e);
                    }
                }

            }
        });
    }

    private void prepareMediaPlayer(MediaPlayer mp, PreparedMediaItem item) throws IllegalArgumentException,
            IllegalStateException, IOException {
        String url;
        // Source order: the local copy if one was made, then the proxy if required, then the
        // resource URL itself.
        if (item.getLocalFileName() != null) {
            url = item.getLocalFileName();//Use local file if buffered
        } else if (proxyStreamRequired(item.didlResource)) {
            url = makeProxyUrl(item.didlResource);
        } else {
            url = translateLocalMediaUrlToFile(item.getTrackUri());
        }
        mp.reset();
        mp.setDataSource(url);
        // Preparation is asynchronous; onPrepared starts playback.
        mp.prepareAsync();
    }

    private String makeProxyUrl(DidlResource didlResource) {
        Uri uri = Uri.parse(didlResource.getURL());
        // Without a local player the resource URL is used as given.
        if (localMediaPlayer == null) {
            return uri.toString();
        }
        return localMediaProvider.getProxyUrl(didlResource.getURL());
    }

    private boolean isWDTVDevice() {
        // False whenever there is no transport, service or device to ask.
        if (avTransport != null) {
            UpnpService service = avTransport.getService();
            if (service != null) {
                UpnpDevice device = service.getDevice();
                if (device != null) {
                    return device.getIsWDTVDevice();
                }
            }
        }
        return false;
    }

    private String makeMetadata(DidlItem item, DidlResource selectedResource) {
        // Builds a DIDL-Lite document with one item and only the chosen resource, so the
        // renderer's reported metadata can be matched back to this URI.
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite");
        sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        sb.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"");
        sb.append(" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
        sb.append(">");
        sb.append("<item ");
        sb.append("id=");
        sb.append(XmlHelpers.encodeXmlAttribute(item.getID()));
        sb.append(" restricted=\"1\">\r\n");
        XmlHelpers.appendElement(sb, "dc:title", item.getTitle());
        if (!isNullOrEmpty(item.getCreator())) {
            XmlHelpers.appendElement(sb, "dc:creator", item.getCreator());
        }
        sb.append("<res");
        if (selectedResource.getSize() > 0) {
            AppendAttribute(sb, "size", Long.toString(selectedResource.getSize()));
        }
        // A resource without a duration gets an explicit zero duration.
        if (selectedResource.getDuration() == null) {
            AppendAttribute(sb, "duration", "0:00:00.000");
        } else {
            AppendAttribute(sb, "duration", selectedResource.getDuration());
        }
        AppendAttribute(sb, "bitrate", selectedResource.getBitrate(), -1);
        AppendAttribute(sb, "protocolInfo", selectedResource.getProtocolInfo());
        AppendAttribute(sb, "sampleFrequency", selectedResource.getSampleFrequency(), -1);
        if (selectedResource.getBitsPerSample() > 0) {
            AppendAttribute(sb, "bitsPerSample", selectedResource.getBitsPerSample(), -1);
        }
        AppendAttribute(sb, "nrAudioChannels", selectedResource.getNumberOfAudioChannels(), -1);
        sb.append(">");
        sb.append(selectedResource.getURL());
        sb.append("</res>\r\n");
        XmlHelpers.appendElement(sb, "upnp:class", item.getDidlClass());
        if (item.getGenre() != null) {
            XmlHelpers.appendElement(sb, "upnp:genre", item.getGenre());
        }
        if (!isNullOrEmpty(item.getAlbumArtist())) {
            XmlHelpers.appendElement(sb, "upnp:artist", "role=\"albumArtist\"", item.getAlbumArtist());
        }
        if (!isNullOrEmpty(item.getAlbum())) {
            XmlHelpers.appendElement(sb, "upnp:album", item.getAlbum());
        }
        if (item.getOriginalTrackNumber() != 0) {
            XmlHelpers.appendElement(sb, "upnp:originalTrackNumber", Integer.toString(item.getOriginalTrackNumber()));
        }
        if (!isNullOrEmpty(item.getDate())) {
            XmlHelpers.appendElement(sb, "dc:date", item.getDate());
        }
        // WDTV devices get album art URIs without the DLNA profile attribute.
        boolean hackForWDTV = false;
        // An error while asking the device is treated as false.
        try {
            hackForWDTV = avTransport.getService().getDevice().getIsWDTVDevice();
        } catch (Throwable e) {
        }
        if (item.getAlbumArtURIs() != null) {
            for (DidlAlbumArtURI uri : item.getAlbumArtURIs()) {
                String attribute = "";
                // A profile attribute is added only when the album art has a profile and the
                // device is not one that gets the plain form.
                if (!hackForWDTV && !isNullOrEmpty(uri.getProfileID())) {
                    attribute = String.format("dlna:profileID=%s xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"",
                            XmlHelpers.encodeXmlAttribute(uri.getProfileID()));
                }
                XmlHelpers.appendElement(sb, "upnp:albumArtURI", attribute, uri.getURI());
            }
        }
        sb.append("</item>");
        sb.append("</DIDL-Lite>");
        return sb.toString();
    }

    private void AppendAttribute(StringBuilder sb, String attributeName, int value, int defaultValue) {
        // -1 means the value is unknown and the attribute is left out.
        if (value != defaultValue) {
            sb.append(' ');
            sb.append(attributeName);
            sb.append("=\"");
            sb.append(Integer.toString(value));
            sb.append('"');
        }
    }

    private void AppendAttribute(StringBuilder sb, String attributeName, String value) {
        // Null or empty values leave the attribute out.
        if (!isNullOrEmpty(value)) {
            sb.append(" ");
            sb.append(attributeName);
            sb.append('=');
            sb.append(XmlHelpers.encodeXmlAttribute(value));
        }
    }

    private void AppendAlbumArtUri(StringBuilder sb, String artworkUri, String dlnaProfile) {
        if (!isNullOrEmpty(artworkUri)) {
            sb.append("<upnp:albumArtURI");
            if (!isNullOrEmpty(dlnaProfile)) {
                sb.append(" dlna:profileID=");
                sb.append(XmlHelpers.encodeXmlAttribute(dlnaProfile));
                sb.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
            }
            sb.append('>');
            sb.append(XmlHelpers.encodeXmlText(artworkUri));
            sb.append("</upnp:albumArtURI>");
        }
    }

    LocalMediaProvider localMediaProvider;

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private DidlResource getTypedResource(List<DidlResource> list, String resourceType) {
        for (DidlResource r : list) {
            if (!Utility.compareStrings(resourceType, r.getMimeType())) {
                continue;
            }
            return r;
        }
        return null;
    }

    private DidlResource pendingURLRequest;
    Object transportInfoLock = new Object();

    private synchronized void setTransportInfo(TransportInfo transportInfo) {
        synchronized (transportInfoLock) {
            currentTransportInfo = transportInfo;
        }
    }

    @Override
    public TransportInfo getTransportInfo() {
        // Read under transportInfoLock so the reference is read consistently across threads.
        synchronized (transportInfoLock) {
            return currentTransportInfo;
        }
    }

    public interface OnPlayTrackListener {
        void onPlayTrack(TrackMediaItem item);
    }

    MediaList transportMediaList;
    MediaList recentlyPlayedList;

    public MediaList getNowPlayingList() {
        return transportMediaList;
    }

    public MediaList getRecentlyPlayedList() {
        return recentlyPlayedList;
    }

    OnPlayTrackListener onPlayTrackListener;

    public void setOnPlayTrackListener(OnPlayTrackListener listener) {
        this.onPlayTrackListener = listener;
    }

    private void FireOnPlayTrack(TrackMediaItem item) {
        // The listener hears of the track before it moves to the front of the recently played
        // list.
        if (onPlayTrackListener != null) {
            onPlayTrackListener.onPlayTrack(item);
        }
        // Transfer to recently played list.
        for (int i = 0; i < recentlyPlayedList.size(); i++) {
            TrackMediaItem thisItem = (TrackMediaItem) recentlyPlayedList.get(i);
            // An entry with the same ID from the same device is removed first, so a replayed track
            // appears once, at the top.
            if (thisItem.getID().equals(item.getID())
                    && thisItem.getDeviceUniqueName().equals(item.getDeviceUniqueName())) {
                recentlyPlayedList.remove(i);
                break;
            }
        }
        // At the 50-item cap the last entry, the oldest, is dropped before the new one is added.
        if (recentlyPlayedList.size() >= RECENTLY_PLAYED_LIST_SIZE) {
            recentlyPlayedList.remove(recentlyPlayedList.size() - 1);
        }
        recentlyPlayedList.add(0, item);
    }

    HttpClient httpClient;

    public HttpClient getHttpClient() {
        // Created on first use and dropped in cleanUp.
        if (httpClient != null) {
            return httpClient;
        }
        httpClient = TwoPlayerHttpClient.getInstance();
        return httpClient;
    }

    private void performStopAndPlaySequence(TrackMediaItem item) {
        performStopSeekAndPlaySequence(0, item);
    }

    private Exception filterUpnpErrors(Exception e) {
        // Only UPnP HTTP errors are rewritten; other exceptions pass through.
        if (!(e instanceof UpnpHttpException)) {
            return e;
        }
        UpnpHttpException he = (UpnpHttpException) e;
        String errorText = null;
        switch (he.getCode()) {
        case 701:
            errorText = "Transition not available.";
            break;
        case 702:
            errorText = "The currently loaded media can't be played.";
            break;
        case 703:
            errorText = "The media cannot be read (e.g. because of dust or a scratch).";
            break;
        case 704:
            errorText = "The format of the currently loaded media is not supported by this device.";
            break;
        case 705:
            errorText = "The transport is 'hold locked', or is in use by another process.";
            break;
        case 710:
            errorText = "Operation not supported by the target device.";
            break;
        case 714:
            errorText = "Media type not supported by the target device.";
            break;
        case 715:
            errorText = "The source file is current in use by another process.";
            break;
        case 716:
            errorText = "Resource not found, or file format not supported by target device.";
            break;
        case 717:
            errorText = "Play speed not supported.";
            break;
        case 718:
            errorText = "Invalid device instance ID.";
            break;
        default:
            break;
        }

        // Known codes keep their number with a readable message; unknown codes keep the original
        // exception.
        if (errorText != null) {
            e = new UpnpHttpException(he.getCode(), errorText);
        }
        return e;
    }

    public String getTemporaryCopyFileName() {
        File tempPath = Utility.getTemporaryDirectory(this);
        // Names cycle TempFile0, TempFile1, TempFile2, then back to TempFile0, so at most three
        // copies exist.
        String name = String.format("TempFile%d", copyNumber++);
        if (copyNumber >= 3) {
            copyNumber = 0;
        }
        return new File(tempPath, name).toString();
    }

    public boolean proxyStreamRequired(DidlResource largestResource) {

        String mimeType = largestResource.getMimeType();
        // Only MP3 is ever proxied, and local file paths never are; then the PREF_STREAM_MP3
        // setting must be PROXY.
        if (mimeType == null) {
            return false;
        }
        if ("audio/mpeg".equals(mimeType)) {
            // Local files are not proxied.
            //
            if (largestResource.getURL().startsWith("/")) {
                return false;
            }
            SharedPreferences tmpprefs = getDefaultSharedPreferences();
            String streamVal = tmpprefs.getString(getSharedPreferenceKey("PREF_STREAM_MP3"), DEFAULT_STREAM_MODE);
            return streamVal.equals("PROXY");
        }
        return false;
    }

    public boolean localCopyRequired(DidlResource largestResource) {
        String mimeType = largestResource.getMimeType();
        if (mimeType == null) {
            return false;
        }
        // Only MP3 is copied, and only when PREF_STREAM_MP3 is NO.
        if ("audio/mpeg".equals(mimeType)) {
            SharedPreferences tmpprefs = getDefaultSharedPreferences();
            String streamVal = tmpprefs.getString(getSharedPreferenceKey("PREF_STREAM_MP3"), DEFAULT_STREAM_MODE);
            if (!streamVal.equals("NO")) {
                return false;
            }
            long streamBytes = largestResource.getSize();
            // Copies larger than 25 MiB are skipped; a known smaller size is enough to copy.
            if (streamBytes > (1024 * 1024 * 25)) {
                return false; // Too large
            }
            if (streamBytes > 0) {
                return true;
            }
            // With no size, the duration decides: up to 15 hours copies, for example a four-minute
            // track, while an unknown duration does not.
            String duration = largestResource.getDuration();
            if (isNullOrEmpty(duration)) {
                return false;
            }
            long durationInMilliseconds = Utility.durationToMilliseconds(duration);
            return durationInMilliseconds <= 1000L * 60 * 60 * 15; // 15 hours maximum
        }
        return false;
    }

    /**
     * @brief Plays the indicated track, stopping the renderer first and seeking to the given position.
     */

    private void performStopSeekAndPlaySequence(int seekPosition, TrackMediaItem item) {
        // sendStop true makes the task stop the renderer before setting the new URI.
        PlaySongTask task = new PlaySongTask();
        task.Execute(seekPosition, item, true);
    }

    private void performPlaySequence(TrackMediaItem item) {
        performPlaySequence(0, item);
    }

    private void performPlaySequence(int seekPosition, TrackMediaItem item) {
        PlaySongTask task = new PlaySongTask();
        // Marked as waiting before the task starts so polling and idling react at once; sendStop
        // false skips the stop.
        setIsContentWaitingToPlay(true);
        task.Execute(seekPosition, item, false);
    }

    LocalPlayerIntercept localPlayerIntercept;

    PlaySongTask currentPlayTask;

    public void CancelCurrentPlayTask() {
        // Cancelling also removes the task's play timeout.
        if (currentPlayTask != null) {
            currentPlayTask.cancel();
            currentPlayTask = null;
        }
    }

    private void removeContentDirectory(UpnpDevice device) {
        // Removed from the cache before closing, so no later lookup gets the closed directory.
        if (availableContentDirectories.containsKey(device.getDeviceUniqueName())) {
            IContentDirectory cd = availableContentDirectories.get(device.getDeviceUniqueName());
            availableContentDirectories.remove(device.getDeviceUniqueName());
            cd.close();
        }
    }

    private interface EndGetContentDirectory {

        void onError(Exception e);

        void onEndGetContentDirectory(IContentDirectory contentDirectory);

    }

    private void beginGetContentDirectory(String deviceHandle, final EndGetContentDirectory callback) {
        final EndGetContentDirectory myCallback = callback;
        // A cached directory is initialized again before use, and the caller gets it only if that
        // succeeds.
        final IContentDirectory directory = availableContentDirectories.get(deviceHandle);
        if (directory != null) {
            directory.beginInitialize(new UpnpContentDirectory.EndInitializeListener() {

                @Override
                public void onEndInitialize(Exception e) {
                    if (e != null) {
                        myCallback.onError(e);
                    } else {
                        myCallback.onEndGetContentDirectory(directory);
                    }
                }
            });
            return;
        }
        IContentDirectory newDirectory = null;
        UpnpDevice device = getInputDevice(deviceHandle);
        if (device == null) {
            // Only the local pseudo-device can be built without discovery; any other unknown
            // device is offline.
            if (!deviceHandle.equals(LOCAL_DEVICE_ID)) {
                callback.onError(new UpnpException("Device is offline."));
                return;
            }
            try {
                if (localMediaProvider != null) {
                    newDirectory = localMediaProvider;
                } else {
                    LocalMediaProvider provider = new LocalMediaProvider(this, getContentResolver());
                    newDirectory = provider;
                    localMediaProvider = provider;
                    // The local web server starts only with a Wi-Fi address; setWifiAddress starts
                    // it later otherwise.
                    if (getWifiAddress() != 0) {
                        localMediaProvider.startWebServer(wifiAddress);
                    }
                }
            } catch (Exception e) {
                callback.onError(new UpnpException("Local device startup failed.", e));
                return;
            }
        } else {
            try {
                newDirectory = new UpnpContentDirectory(device);
            } catch (UpnpException e1) {
                myCallback.onError(e1);
                return;
            }
        }
        final IContentDirectory contentDirectory = newDirectory;
        // Cached before initialization completes, so another request made meanwhile reuses this
        // object instead of creating a second.
        this.availableContentDirectories.put(deviceHandle, newDirectory);
        contentDirectory.beginInitialize(new UpnpContentDirectory.EndInitializeListener() {

            @Override
            public void onEndInitialize(Exception e) {
                if (e != null) {
                    myCallback.onError(e);
                } else {
                    myCallback.onEndGetContentDirectory(contentDirectory);
                }
            }
        });
    }

    /**
     * @brief Adds a media list to the playback queue and plays the chosen item immediately.
     *
     * @param list
     *            The list to add to the queue.
     * @param chosen
     *            The chosen track to initially play.
     */

    public void playAlbum(MediaList list, TrackMediaItem chosen) {
        // Plays the chosen track immediately, replacing the queue.
        playAlbum(list, chosen, true);
    }

    public void playAlbum(MediaList list, boolean playImmediately) {
        if (list.size() == 0) {
            return;
        }
        TrackMediaItem chosen = null;
        // The first track item in the list is played; a list with no tracks does nothing.
        for (int i = 0; i < list.size(); i++) {
            MediaObject o = list.get(i);
            if (o instanceof TrackMediaItem) {
                chosen = (TrackMediaItem) o;
                break;
            }
        }
        if (chosen != null) {
            playAlbum(list, chosen, playImmediately);
        }
    }

    public void playAlbum(MediaList list, MediaObject chosen, boolean playImmediately) {

        // Special case: Don't create a playlist for recently played or playing now lists.
        //
        if (list == getRecentlyPlayedList() || list == getNowPlayingList()) {
            // Choosing from the queue or recently played list only jumps within the current queue,
            // found by reference; the last matching index wins, and a track no longer queued does
            // nothing.
            if (!playImmediately) {
                return;
            }
            int newIndex = -1;
            for (int i = 0; i < getNowPlayingList().size(); i++) {
                if (getNowPlayingList().get(i) == chosen) {
                    newIndex = i;
                }
            }
            if (newIndex == -1) {
                return;
            }
            nudgePlayQueue(newIndex, true);
            return;
        }

        // Playing now replaces the queue; otherwise the list is added after what is already
        // queued.
        if (playImmediately) {
            transportMediaList.clear();
            regenerateNextShuffleTrack();
        }
        previousMediaListID = list.getQuery();
        if (supportPlayLists) {
            // With playlist support the whole list is added at the end of the queue; without it
            // only the chosen item is.
            transportMediaList.add(transportMediaList.size(), list);
        } else {
            transportMediaList.add(chosen);
        }

        // Find the chosen item in the queue.
        int newIndex = -1;
        // Searching from the end finds the copy just added even if the same object was queued
        // earlier.
        for (int i = transportMediaList.size() - 1; i >= 0; i--) {
            if (chosen == this.transportMediaList.get(i)) {
                newIndex = i;
                break;
            }
        }
        nudgePlayQueue(newIndex, playImmediately);
    }

    public void addToQueue(TrackMediaItem item) {
        transportMediaList.add(item);
        // Start playing if nothing is queued yet.
        if (currentPlayPosition == -1) {
            // A queue with no current track starts playing the added track at once.
            nudgePlayQueue(transportMediaList.size() - 1, true);
        }
    }

    public void playTrack(TrackMediaItem item) {
        playTrack(item, playImmediately);
    }

    public void playTrack(TrackMediaItem item, boolean playImmediately) {
        // Immediate play replaces the queue with this single track; otherwise it is appended and
        // only starts if nothing of ours is current.
        if (playImmediately) {
            transportMediaList.clear();
            transportMediaList.add(item);
            regenerateNextShuffleTrack();
            nudgePlayQueue(0, true);
        } else {
            transportMediaList.add(item);
            nudgePlayQueue(this.transportMediaList.size() - 1, false);
        }
    }

    /**
     * @brief Checks whether the current renderer accepts the given protocol info.
     */
    private boolean currentDeviceSupportsFormat(String protocolInfoString) {

        DlnaProtocolInfo pi;
        pi = new DlnaProtocolInfo(protocolInfoString);

        if (avTransport == null) {
            // With no transport, or no protocol list from the renderer, every format is assumed
            // supported.
            return true;
        }
        // isXbmc renderers are assumed to play audio/mp4.
        if (isXbmc(avTransport) && pi.getMimeType().equals("audio/mp4")) {
            return true;
        }

        UpnpProtocolInfo[] info = avTransport.getProtocolInfo();
        if (info == null) {
            return true; // Unable to compare, so we just assume match.
        }
        String mimeType = pi.getMimeType();
        String profile = pi.getProfileName();
        for (UpnpProtocolInfo target : info) {
            if (target == null || mimeType == null) {
                continue;
            }
            if (Utility.compareStrings(target.getMimeType(), mimeType)) {
                String otherProfile = target.getDlnaProfileName();
                // Same MIME type matches unless both sides name different DLNA profiles.
                if (profile == null || otherProfile == null || profile.equals(otherProfile)) {
                    return true;
                }
            }

            // Consider PCM of different rates and channels as matching.
            if (target.getMimeType().startsWith("audio/L16")) {
                // L16 PCM matches any L16 the renderer lists, whatever its rate or channel count.
                if (mimeType.startsWith("audio/L16")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @brief Detects if the device is an XBMC device.
     */
    private boolean isXbmc(UpnpAVTransport thisTransport) {
        UpnpService service = thisTransport.getService();
        if (service == null) {
            return false;
        }
        // Identified by the model URL prefix of the device.
        String url = service.getDevice().getModelURL();
        if (url != null && url.startsWith("http://www.xbmc.org/")) {
            return true;
        }
        return false;
    }

    /**
     * @brief Returns the best PCM resource, or null if it is the current resource or there is none.
     */
    public DidlResource getSecondBestResource(DidlResource currentResource, List<DidlResource> fullResources) {
        if (fullResources == null) {
            return null;
        }
        // The PCM pass; returns null when it gives the resource already in use, so the caller
        // knows there is nothing new to try.
        DidlResource nextResource = getBestResource(fullResources, true);
        if (nextResource == currentResource) {
            return null;
        }
        return nextResource;
    }

    private DidlResource getBestResource(List<DidlResource> resourcesList) {
        DidlResource result;
        // Normal search first, then a PCM-only search, then the first resource even if the
        // renderer may not support it.
        result = getBestResource(resourcesList, false);
        if (result == null) {
            result = getBestResource(resourcesList, true);
        }

        // If no valid format found, fall back to the first resource.
        if (result == null) {
            // If neither search finds anything, the first listed resource is used so playback is
            // at least attempted.
            result = resourcesList.get(0);
        }
        return result;
    }

    private DidlResource getBestResource(List<DidlResource> resourcesList, boolean uncompressedOnly) {
        DidlResource result = null;

        // Select a supported 44.1 kHz PCM resource, preferring stereo.
        if (uncompressedOnly) {
            // Among 44.1 kHz L16 resources the first supported stereo one wins; a supported mono
            // one is kept only as a fallback, and the last such mono wins.
            for (DidlResource resource : resourcesList) {
                String protocolInfo = resource.getProtocolInfo();
                if (protocolInfo == null) {
                    continue;
                }
                if (!protocolInfo.contains("audio/L16;")) {
                    continue;
                }
                if (!protocolInfo.contains("rate=44100;")) {
                    continue;
                }

                if (protocolInfo.contains("channels=2")) {
                    if (currentDeviceSupportsFormat(protocolInfo)) {
                        return resource;
                    }
                } else if (protocolInfo.contains("channels=1")) {
                    if (currentDeviceSupportsFormat(protocolInfo)) {
                        result = resource;
                    }
                }
            }
            return result;
        }

        // Select the first supported resource that isn't a converted copy (DLNA.ORG_CI=1).
        for (DidlResource resource : resourcesList) {
            // First pass: the first supported resource that is not flagged as converted with
            // DLNA.ORG_CI=1.
            String protocolInfo = resource.getProtocolInfo();
            if (protocolInfo == null) {
                continue;
            }
            if (protocolInfo.contains("DLNA.ORG_CI=1")) {
                continue;
            }
            if (currentDeviceSupportsFormat(protocolInfo)) {
                return resource;
            }

            // Accept audio/mp4 on renderers that take video/mp4.
            if (protocolInfo.contains(":audio/mp4")) {
                // audio/mp4 is also accepted when the renderer takes video/mp4.
                if (currentDeviceSupportsFormat("http-get:*:video/mp4:*")) {
                    return resource;
                }
            }
        }

        // Then a supported 44.1 kHz PCM resource, preferring stereo.
        for (DidlResource resource : resourcesList) {
            // Second pass: 44.1 kHz L16, stereo preferred, as in the PCM-only branch.
            String protocolInfo = resource.getProtocolInfo();
            if (protocolInfo == null) {
                continue;
            }
            if (!protocolInfo.contains("audio/L16;")) {
                continue;
            }
            if (!protocolInfo.contains("rate=44100;")) {
                continue;
            }
            if (protocolInfo.contains("channels=2")) {
                if (currentDeviceSupportsFormat(protocolInfo)) {
                    return resource;
                }
            } else if (protocolInfo.contains("channels=1")) {
                if (currentDeviceSupportsFormat(protocolInfo)) {
                    result = resource;
                }
            }
        }
        if (result != null) {
            return result;
        }

        // Then any supported resource, including converted copies.
        //
        for (DidlResource resource : resourcesList) {
            // Third pass: any supported resource, converted copies included.
            String protocolInfo = resource.getProtocolInfo();
            if (protocolInfo == null) {
                continue;
            }
            if (currentDeviceSupportsFormat(protocolInfo)) {
                return resource;
            }

        }

        // Finally the first resource that isn't a converted copy, supported or not.
        for (DidlResource resource : resourcesList) {
            // Last pass: the first non-converted resource even if unsupported, leaving the
            // renderer to decide; null if all are converted or lack protocol info.
            String protocolInfo = resource.getProtocolInfo();
            if (protocolInfo == null) {
                continue;
            }
            if (protocolInfo.contains("DLNA.ORG_CI=1")) {
                continue;
            }
            return resource;
        }
        return null;
    }

    private void freeCurrentMediaItem() {
        if (myCurrentMediaItem == null) {
            return;
        }
        // Closing cancels any download and deletes the item's temporary copy.
        myCurrentMediaItem.close();
        myCurrentMediaItem = null;

    }

    private void setCurrentMediaItem(PreparedMediaItem value) {
        // Setting the same item again must not close it.
        if (value == myCurrentMediaItem) {
            return;
        }
        freeCurrentMediaItem();
        myCurrentMediaItem = value;
    }

    private void preventAutoStart() {
        // Clears everything checkForNewTrack uses to restart our track.
        resumeRequested = false;
        freeCurrentMediaItem();
        playingMySong = false;
        resumePosition = 0;
    }

    /**
     * Position in seconds to seek to after the next start; -1 once consumed, 0 for none.
     */
    int resumePosition;

    public void doExit() {
        // Saves preferences, disconnects and forgets the selected device, so nothing resumes
        // afterward.
        savePreferences();
        disconnect();
        currentDeviceID = null;
        preventAutoStart();
    }

    public void setLocalPlayerIntercept(LocalPlayerIntercept intercept) {
        // Set to route local playback through the intercept; null restores the built-in player.
        localPlayerIntercept = intercept;
    }
}
