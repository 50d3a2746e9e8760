/*
 * Plays media on a remote cast receiver through the AndroidX MediaRouter and the Cast framework,
 * and turns receiver events into IMediaPlayer state for the local player service. onCreate ends
 * any existing cast session and selects the route whose id matches the device; once a CastSession
 * arrives, setCastSession attaches the RemoteMediaClient listeners and prepareCastSession replays
 * any request deferred while connecting. setDataSource builds a MediaInfo on a background task,
 * including subtitle tracks taken from cached subtitle ids, then stops the receiver and loads a
 * one-item queue. setNextDatasource preloads the following track as a second queue item; the
 * NextDatasourceState machine, queue callbacks and a one-second watchdog detect when the receiver
 * moves onto it. Status, progress and route callbacks feed the state, position, subtitle and
 * volume notifications sent to the StateChangedListener.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Log;
import com.daltevo.common.LongList;
import com.daltevo.common.MimeTypes;
import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleConversionBehaviour;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.SubtitleTrackProvider;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.ServicePreferences;
import com.daltevo.upnp.ChromecastContentServer;
import com.daltevo.upnp.ContentReservations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRouterPlayer implements IMediaPlayer {
    /**
     * Bundles one load request: the track, its resource, where and in which state to resume, and
     * which subtitle index to load. Instances sit in the deferred, current, being-prepared and
     * next-track slots, and async results are compared to them by identity so that a newer request
     * wins.
     */
    private class PendingDatasource {
        TrackMetadata metadata;
        MediaResource resource;
        int resumePosition;
        int resumeState;
        int selectedSubtitleIndex;

        public PendingDatasource() {
        }

        /**
         * Copies the fields one by one, so the copy refers to the same metadata and resource
         * objects as the source.
         */
        public PendingDatasource(PendingDatasource datasource) {
            this.metadata = datasource.metadata;
            this.resource = datasource.resource;
            this.resumePosition = datasource.resumePosition;
            this.resumeState = datasource.resumeState;
            this.selectedSubtitleIndex = datasource.selectedSubtitleIndex;
        }
    }
    private CastSession castSession;
    private CastSessionManagerListener mCastSessionManagerListener;
    private SessionManager mCastSessionManager;
    private IMediaPlayer.StateChangedListener stateChangedListener;
    private static final boolean USE_SUBTITLE_CACHE = true;
    private final LocalPlayerService playerService;
    Context context;
    /**
     * Sentinel subtitle index meaning "choose from the saved preferences";
     * buildFilteredSubtitleTracks turns it into a real index or -1.
     */
    private int AUTO_SELECT_SUBTITLE = -2;
    /**
     * Subtitle index meaning subtitles off; it has the same value as the -1 that the index lookups
     * return when nothing matches.
     */
    private int NO_SUBTITLE_SELECTED = -1;
    private ClientDeviceInfo device;
    private boolean isVolumeControlAvailable;
    private int maxVolume;
    private int currentVolume;
    private boolean isMuted;
    private MediaRouter mediaRouter;
    private MediaRouter.RouteInfo mRouteInfo;
    private RemoteMediaClient mRemoteMediaClient;
    private TrackMetadata metadata;
    private ServicePreferences servicePreferences;
    private boolean inRouteVolumeChanged;
    private NetPlayerPreferences netPlayerPreferences;
    /**
     * Active track ids exactly as the receiver last reported them; trackInfoDifferent compares new
     * status against this array.
     */
    private long[] currentActiveTracks;
    /**
     * Tracks listed in the receiver's current MediaInfo; its subtitle entries carry ids derived
     * from cached subtitle ids.
     */
    private List<MediaTrack> currentTracksThatChromecastKnowsAbout;
    /**
     * Every subtitle known locally for the current item; listeners receive indexes into this list,
     * and it is rebuilt on each load.
     */
    private List<SubtitleTrack> allSubtitleTracks;
    /**
     * Identity token for the load in flight: setDataSource sets it, and stop, stopNoStatusChange
     * or a newer load replace or clear it, which makes the background result be discarded.
     */
    PendingDatasource datasourceBeingPrepared;
    /**
     * Period in milliseconds of queueWatchdogTimer, which re-runs the preload checks while a next
     * track is pending.
     */
    private static long QUEUE_WATCHDOG_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_RATE_MS = 500;
    /**
     * Custom cast metadata key that holds the "deviceId@nodeId" string from makeCastTrackId, used
     * to tell which queue item belongs to which datasource.
     */
    private String KEY_METADATA_TRACK_ID = "com.daltevo.TRACK_ID";
    private static final int CACHED_ID_OFFSET = 200;
    /**
     * Mask for cached subtitle ids; with the long value of Integer.MAX_VALUE it keeps the low 31
     * bits, so a negative id becomes non-negative before the modulo in getTrackIdFromCacheId.
     */
    private static final long MAX_ULONG = (long) Integer.MAX_VALUE;
    /**
     * Requests received while the state is SESSION_CONNECTING_STATE; only the latest of each is
     * kept, and prepareCastSession replays them once a session exists.
     */
    private PendingDatasource deferredSetDatasource;
    private PendingDatasource deferredSetNextDatasource;
    /**
     * The datasource the receiver is expected to be playing; isCurrentMediaItem compares queue
     * metadata with it, and onNextTrackStarted replaces it with the preloaded one.
     */
    private PendingDatasource currentDatasource;
    /**
     * Position and duration in milliseconds, as last reported by the progress listener or set by
     * seekTo; getCurrentPosition and getDuration return these without asking the receiver.
     */
    private int currentPosition;
    private int currentDuration;
    /**
     * Set by onDestroy so that background tasks which finish later drop their result instead of
     * touching the released client.
     */
    private boolean destroyed;
    /**
     * Forwards route events only for the route chosen in connect; before connect sets mRouteInfo,
     * every event is ignored.
     */
    private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mRouteInfo != null && mRouteInfo.getId().equals(route.getId()))
                MediaRouterPlayer.this.onRouteSelected(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mRouteInfo != null && mRouteInfo.getId().equals(route.getId()))
                MediaRouterPlayer.this.onRouteUnselected(route);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mRouteInfo != null && mRouteInfo.getId().equals(route.getId()))
                MediaRouterPlayer.this.onRouteVolumeChanged(route);
        }
    };

    /**
     * Preload lifecycle: Requested by setNextDatasource, Processing while maybeQueueNextItem
     * builds the MediaInfo, Prepared once the item sits at queue index 1, AtEndofTrack once the
     * current item finishes, and back to Idle on promotion or cancelPreload. The field starts
     * null, and every check treats that like Idle.
     */
    private MediaRouterPlayer.NextDatasourceState nextDatasourceState;

    /**
     * Registered with a 1000 ms interval in setCastSession; it only copies the receiver's progress
     * into currentPosition and currentDuration.
     */
    private RemoteMediaClient.ProgressListener mProgressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            updateForegroundPlayerPosition(progressMs, durationMs);
        }
    };

    /**
     * True from a queueLoad or queueInsertItems call until its result arrives; meanwhile
     * maybeQueueNextItem waits and an idle-error status shows no message.
     */
    private boolean addInProgress;
    /**
     * True while a seek is pending on the receiver; maybeQueuedTrackHasStarted does nothing until
     * the seek result arrives.
     */
    private boolean seekOutstanding;
    /**
     * Uptime in milliseconds when the current item finished with a preload prepared; it starts the
     * ten-minute limit in maybeQueuedTrackHasStarted.
     */
    private long timeAtEndOfLastTrack;

    /**
     * Each receiver callback re-runs the preload checks; the status callbacks first map the player
     * state, so onPlaybackFinished can move to AtEndofTrack before maybeQueuedTrackHasStarted
     * looks for that state.
     */
    private RemoteMediaClient.Callback mRemoteMediaClientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onPreloadStatusUpdated() {
            if (mRemoteMediaClient != null) {
                onRemoteClientStatusUpdated();
                maybeQueueNextItem();
            }
        }

        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            if (mRemoteMediaClient != null) {
                onRemoteClientStatusUpdated();
                maybeQueueNextItem();
                maybeQueuedTrackHasStarted();
            }
        }

        @Override
        public void onMetadataUpdated() {
            onRemoteClientMetadataUpdated();
            maybeQueuedTrackHasStarted();
            maybeQueueNextItem();
        }

        @Override
        public void onQueueStatusUpdated() {
            maybeQueueNextItem();
            maybeQueuedTrackHasStarted();
        }
    };

    /**
     * mediaQueueChanging is true between mediaQueueWillChange and mediaQueueChanged, and
     * maybeQueueNextItem waits for it to clear so that it never reads a queue that is half
     * updated; every other event just re-runs the queue checks.
     */
    private MediaQueue.Callback mMediaQueueListener = new MediaQueue.Callback() {

        @Override
        public void mediaQueueWillChange() {
            mediaQueueChanging = true;
        }

        @Override
        public void mediaQueueChanged() {
            mediaQueueChanging = false;
            onMediaQueueChanged();
        }

        @Override
        public void itemsReloaded() {
            onMediaQueueChanged();
        }

        @Override
        public void itemsInsertedInRange(int insertIndex, int insertCount) {
            onMediaQueueChanged();
        }

        @Override
        public void itemsUpdatedAtIndexes(int[] indexes) {
            traceItems(indexes);
            onMediaQueueChanged();
        }

        @Override
        public void itemsRemovedAtIndexes(int[] indexes) {
            onMediaQueueChanged();
        }

    };

    public MediaRouterPlayer(LocalPlayerService playerService, ClientDeviceInfo device) {
        context = playerService.getApplicationContext();
        this.playerService = playerService;
        this.device = device;
    }

    /**
     * Logs index, title and track id for each updated queue item; an index whose item is not yet
     * available is logged as null.
     */
    private void traceItems(int[] indexes) {

        if (mRemoteMediaClient == null)
            return;
        MediaQueue queue = mRemoteMediaClient.getMediaQueue();
        if (queue == null)
            return;

        for (int i = 0; i < indexes.length; i++) {
            int ixItem = indexes[i];
            MediaQueueItem item = queue.getItemAtIndex(ixItem);
            if (item == null) {
                Log.error("Track updated: " + ixItem + " MediaQueueItem: null");
            } else {
                MediaMetadata metaData = item.getMedia().getMetadata();
                String trackId = metaData.getString(KEY_METADATA_TRACK_ID);
                Log.error("Track updated: " + ixItem + " MediaQueueItem: " + metaData.getString(MediaMetadata.KEY_TITLE) + " " + trackId);
            }
        }
    }

    private boolean mediaQueueChanging;
    private boolean playingTrack;
    private boolean queuingNextItem;
    private int requestItem;
    private PendingDatasource executingNextDataSource;
    private PendingDatasource nextDataSource;
    private PendingDatasource pendingNextDataSource;
    /**
     * Clears waitingForPlayMetadata once queue index 0 carries the track id of currentDatasource,
     * which means the load from setDataSource has reached the queue; only after that can
     * maybeQueueNextItem add a second item.
     */
    private void onMediaQueueChanged() {
        if (mRemoteMediaClient == null)
            return;
        MediaQueue queue = mRemoteMediaClient.getMediaQueue();
        if (waitingForPlayMetadata) {
            MediaQueueItem item = queue.getItemAtIndex(0);
            if (item != null) {
                MediaInfo mediaInfo = item.getMedia();
                MediaMetadata meta = mediaInfo.getMetadata();
                if (isCurrentMediaItem(meta)) {
                    waitingForPlayMetadata = false;
                }
            }
        }
        int count = queue.getItemCount();
        for (int i = 0; i < count; i++) {
            MediaQueueItem mediaQueueItem = queue.getItemAtIndex(i);
        }
        maybeQueueNextItem();
        maybeQueuedTrackHasStarted();
    }

    /**
     * The comparison string comes from makeCastTrackId on both sides, so only an item whose
     * metadata holds the same "deviceId@nodeId" value counts as current.
     */
    private boolean isCurrentMediaItem(MediaMetadata meta) {
         // is meta data for current playing media information.
        if (currentDatasource == null || currentDatasource.metadata == null)
            return false;
        String id = makeCastTrackId(currentDatasource.metadata);
        String currentMediaId = meta.getString(KEY_METADATA_TRACK_ID);
        return id.equals(currentMediaId);
    }

    private boolean waitingForPlayMetadata;
    /**
     * Acts only in AtEndofTrack with no seek pending. An empty queue, or more than 600000 ms (10 *
     * 60 * 1000) since the track ended, drops the preload and reports playback complete: with the
     * end at uptime 1,000,000, a check at 1,600,001 gives up. Otherwise the preloaded item is
     * promoted as soon as isPlayingNextItem confirms it is playing.
     */
    private void maybeQueuedTrackHasStarted() {
        if (mRemoteMediaClient != null) {
            MediaQueue queue = mRemoteMediaClient.getMediaQueue();
            int count = queue.getItemCount();
            Log.debug("QueuedTrack: QueueItems: " + count);
        }
        if (nextDatasourceState != NextDatasourceState.AtEndofTrack)
            return;
        if (seekOutstanding)
            return;
        MediaQueue queue = mRemoteMediaClient.getMediaQueue();
        int count = queue.getItemCount();
        if (count == 0 || timeAtEndOfLastTrack + 10 * 60 * 1000 < SystemClock.uptimeMillis()) {
            // something is _REALLY_ wrong.
            // the remote device should have started the next track, so we're now waiting on this
            // one to finish. That finished ten minutes ago. So perhaps it's not going to finish
            // and all is not well with our remote chromecast.
            cancelPreload();
            setState(PLAYBACK_COMPLETE_STATE);
            return;
        }
        if (mRemoteMediaClient != null) {
            if (isPlayingNextItem(mRemoteMediaClient)) {
                onNextTrackStarted();
            }
        }
        else {
            cancelPreload();
        }

    }

    private enum NextDatasourceState {
        Idle,
        Requested,
        Processing,
        Prepared,
        AtEndofTrack
    }
    /**
     * Promotes the preloaded datasource to current and tells the listeners about its metadata. It
     * then removes the finished item at index 0 from the receiver queue, which leaves the new
     * track alone at index 0, where maybeQueueNextItem can put the next preload behind it at index
     * 1.
     */
    private void onNextTrackStarted() {

        nextDatasourceState = NextDatasourceState.Idle;
        MediaQueue queue = mRemoteMediaClient.getMediaQueue();
        int queueItemId = queue.itemIdAtIndex(0);
        currentDatasource = pendingNextDataSource;
        nextDataSource = null;
        pendingNextDataSource = null;
        // this should get the metadata updated for the state change listeners.
        setMetadata(currentDatasource.metadata);
        PendingResult<RemoteMediaClient.MediaChannelResult> result = mRemoteMediaClient.queueRemoveItem(queueItemId, null);
        result.addStatusListener(new PendingResult.StatusListener() {
            @Override
            public void onComplete(com.google.android.gms.common.api.Status status) {
                if (status.isSuccess()) {
                    // Re-arms onPlaybackFinished, which reacts only while playingTrack is true, so
                    // the end of the promoted track is handled as well.
                    playingTrack = true;
                    if (stateChangedListener != null)
                        stateChangedListener.onNextTrackStarted(currentDatasource.metadata);
                }
                else {
                    cancelPreload();
                    logStatusError("onNextTrackStarted", status);
                    Log.error("Failed to start pre-loaded media item.");
                    // On failure the promoted track is dropped and playback is reported complete,
                    // the same outcome as a track that ends without a preload.
                    pendingNextDataSource = null;
                    setState(PLAYBACK_COMPLETE_STATE);
                }
            }
        });

    }

    /**
     * The preloaded item counts as playing only if all of these hold: the preload reached
     * Prepared or AtEndofTrack; the queue holds exactly two items; the current item is the one at index 1; and its
     * track id matches the preloaded datasource. Anything else, including a queue that has not
     * caught up yet, returns false and is re-evaluated on the next callback.
     */
    private boolean isPlayingNextItem(RemoteMediaClient remoteMediaClient) {
        if (remoteMediaClient == null)
            return false;
        if (nextDatasourceState != NextDatasourceState.Prepared && nextDatasourceState != NextDatasourceState.AtEndofTrack)
            return false;
        if (nextDataSource == null)
            return false;
        MediaQueue queue = remoteMediaClient.getMediaQueue();
        MediaQueueItem item = remoteMediaClient.getCurrentItem();

        // is this the next item playing?
        if (item != null) {
            MediaInfo mediaInfo = item.getMedia();
            MediaMetadata metadata = mediaInfo.getMetadata();
            int count = queue.getItemCount();
            // A count of two means the finished item is still at index 0 and the preload at index
            // 1; after onNextTrackStarted removes index 0, this test fails, so the same promotion
            // does not run twice.
            if (count != 2)
                return false;
            int itemId = queue.itemIdAtIndex(1);
            if (itemId != item.getItemId())
                return false;

            String mediaId = metadata.getString(KEY_METADATA_TRACK_ID);
            String nextMediaID = makeCastTrackId(nextDataSource.metadata);
            if (nextMediaID.equals(mediaId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the "deviceId@nodeId" string stored under KEY_METADATA_TRACK_ID. Null metadata yields
     * "#err", which has no "@" and so can never equal an id built from real metadata.
     */
    private String makeCastTrackId(TrackMetadata metadata) {
        if (metadata == null)
            return "#err";
        return metadata.getDeviceID() + "@" + metadata.getNodeID();
    }

    /**
     * Reads the "daltevo_itemId" tag from the current item's custom data and logs it; a missing or
     * unreadable tag logs -1.
     */
    private void onRemoteClientMetadataUpdated() {
        if (mRemoteMediaClient == null)
            return;
        MediaQueueItem item = mRemoteMediaClient.getCurrentItem();
        if (item == null)
            return;
        MediaInfo mediaInfo = item.getMedia();
        int itemId = item.getItemId();

        JSONObject json = mediaInfo.getCustomData();
        if (json != null) {
            int id = -1;
            if (json.has("daltevo_itemId"))
                try {
                    id = json.getInt("daltevo_itemId");
                } catch (JSONException e) {
                }
            Log.debug("itemID = " + id);
        }
    }
    /**
     * Maps the receiver player state: playing and paused map to the matching states; idle acts on
     * its reason, where finished goes to onPlaybackFinished and an error sets ERROR_STATE, shown
     * to the user only when no queue load or insert is pending. Cancelled, interrupted and other
     * player states leave the state as it is. Track changes are then pushed to the subtitle
     * listeners, and the preloaded item is promoted if it is now playing.
     */
    private void onRemoteClientStatusUpdated() {
        if (mRemoteMediaClient != null) {
            MediaStatus status = mRemoteMediaClient.getMediaStatus();
            if (status != null) {
                switch (status.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        setState(PLAYING_STATE);
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE: {
                        int reason = status.getIdleReason();
                        switch (reason) {
                            case MediaStatus.IDLE_REASON_FINISHED:
                                onPlaybackFinished();
                                break;
                            case MediaStatus.IDLE_REASON_ERROR:
                                setState(ERROR_STATE);
                                if (!addInProgress)
                                    showError(context.getString(R.string.playback_failed_error));
                                break;
                            case MediaStatus.IDLE_REASON_CANCELED:
                                break;
                            case MediaStatus.IDLE_REASON_INTERRUPTED:
                                break;
                        }
                    }
                    break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        setState(PAUSED_STATE);
                        break;
                }

                MediaInfo mediaInfo = status.getMediaInfo();
                String contentId = mediaInfo != null ? mediaInfo.getContentId() : null;
                long[] activeTrackIds = null;
                List<MediaTrack> mediaTracks = null;
                // Without MediaInfo both values stay null, so a receiver that has dropped its
                // media counts as a track change and clears the cached track info.
                if (mediaInfo != null) {
                    activeTrackIds = status.getActiveTrackIds();
                    mediaTracks = mediaInfo.getMediaTracks();
                }
                if (trackInfoDifferent(mediaTracks, activeTrackIds)) {
                    currentTracksThatChromecastKnowsAbout = mediaTracks;
                    currentActiveTracks = activeTrackIds;
                    fireTrackInfoChanged();
                }

                if (isPlayingNextItem(mRemoteMediaClient))
                    onNextTrackStarted();
            }
        }
    }

    /**
     * Returns the first known track, in the order of the known-track list, whose id is among the
     * active ids, or null when either list is missing.
     */
    private MediaTrack getActiveMediaTrack() {
        if (currentTracksThatChromecastKnowsAbout == null || currentActiveTracks == null)
            return null;

        for (MediaTrack subtitleTrack : currentTracksThatChromecastKnowsAbout) {
            for (long id : currentActiveTracks) {
                if (subtitleTrack.getId() == id)
                    return subtitleTrack;
            }
        }
        return null;
    }

    /**
     * Maps active ids back to cache ids, the last match winning, then finds the local subtitle
     * with that cache id. For example, active ids [1, 205] give -1 for 1 (below 200) and cache id
     * 5 for 205; if allSubtitleTracks holds cache id 5 at index 2, listeners get index 2. With no
     * active array they get -1 and a null list.
     */
    private void fireTrackInfoChanged() {
        if (currentActiveTracks != null) {
            int ixActiveTrack = -1;
            long cacheId = -1;
            for (long id : currentActiveTracks) {
                long cachedId = getCacheIdFromMediaTrackId(id);
                if (cachedId != -1)
                    cacheId = cachedId;
            }
            if (cacheId != -1) {
                if (allSubtitleTracks != null) {
                    for (int i = 0; i < allSubtitleTracks.size(); i++) {
                        SubtitleTrack track = allSubtitleTracks.get(i);
                        if (track.getCachedSubtitleId() == cacheId)
                            ixActiveTrack = i;
                    }
                }
            }
            notifySubtitleTracksChanged(ixActiveTrack, allSubtitleTracks);
        }
        else {
            notifySubtitleTracksChanged(-1, null);
        }
    }

    /**
     * Treats null against non-null as a change, and compares both the active ids and the track ids
     * position by position, so [3, 4] against [4, 3] counts as different even though the sets
     * match.
     */
    private boolean trackInfoDifferent(List<MediaTrack> mediaTracks, long[] activeTrackIds) {
        if ((currentActiveTracks != null && activeTrackIds == null) || (currentActiveTracks == null && activeTrackIds != null))
            return true;
        if (currentActiveTracks != null && activeTrackIds != null) {
            if (currentActiveTracks.length != activeTrackIds.length)
                return true;
            for (int i = 0; i < activeTrackIds.length; i++) {
                if (activeTrackIds[i] != currentActiveTracks[i])
                    return true;
            }
        }
        if ((currentTracksThatChromecastKnowsAbout != null && mediaTracks == null) || (currentTracksThatChromecastKnowsAbout == null && mediaTracks != null))
            return true;
        if (currentTracksThatChromecastKnowsAbout != null && mediaTracks != null) {
            if (currentTracksThatChromecastKnowsAbout.size() != mediaTracks.size())
                return true;
            for (int i = 0; i < currentTracksThatChromecastKnowsAbout.size(); i++) {
                if (currentTracksThatChromecastKnowsAbout.get(i).getId() != mediaTracks.get(i).getId())
                    return true;
            }
        }
        return false;
    }

    private void notifySubtitleTracksChanged(int ixActiveTrack, List<SubtitleTrack> allSubtitleTracks) {
        if (stateChangedListener != null)
            stateChangedListener.onSubtitleTracksChanged(ixActiveTrack, allSubtitleTracks);
    }

    @Override
    public void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        if (currentTracksThatChromecastKnowsAbout == null || currentActiveTracks == null)
            return;

        int index = -1;
        for (int i = 0; i < allSubtitleTracks.size(); i++) {
            SubtitleTrack track = allSubtitleTracks.get(i);
            if (isEquivalentTrack(track, subtitleTrack)) {
                index = i; break;
            }
        }
        if (index != -1)
            setSubtitleTrack(index, true);
    }

    private boolean isEquivalentTrack(SubtitleTrack track, SubtitleTrack track1) {
        if (track.equals(track1)) return true;
        return false;
    }

    /**
     * Reloads the current track at its present position and play or pause state with the given
     * subtitle index. It is used when the subtitle is not among the tracks the receiver knows, so
     * makeMediaInfo rebuilds a MediaInfo that includes it.
     */
    private void restartTrackForSubtitle(final int ixActiveTrack) {
        if (mRemoteMediaClient == null)
            return;
        boolean wasPlaying = mRemoteMediaClient.isPlaying();
        int position = getCurrentPosition();
        if (currentDatasource == null || currentDatasource.metadata == null)
            return;
        setDataSource(context, currentDatasource.metadata, currentDatasource.resource, position, wasPlaying ? PLAYING_STATE : PAUSED_STATE, false, ixActiveTrack);
    }

    @Override
    public void onSubtitleAdded(String deviceId, String nodeId, long idCachedSubtitle) {
        if (currentDatasource == null || currentDatasource.metadata == null)
            return;
        if (!Utility.compareStrings(currentDatasource.metadata.getNodeID(), metadata.getNodeID()) ||
                !Utility.compareStrings(currentDatasource.metadata.getDeviceID(), metadata.getDeviceID()))
            return;

        new AsyncIoTask() {
            private int trackIndex;

            @Override
            protected void doInBackground() throws Exception {
                trackIndex = -1;
                List<SubtitleTrack> tracks = getSubtitleTracks(currentDatasource.metadata);
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).getCachedSubtitleId() == idCachedSubtitle) {
                        trackIndex = i;
                        break;
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                if (trackIndex != -1)
                    restartTrackForSubtitle(trackIndex);
            }

            @Override
            protected void onPostExecuteException(Exception e) {

            }
        }.execute();
    }

    @Override
    public void onSubtitleDeleted(long ixCachedSubtitle) {
        if (allSubtitleTracks == null)
            return;
        SubtitleTrack existingTrack = null;
        for (SubtitleTrack track: allSubtitleTracks) {
            if (track.getCachedSubtitleId() == ixCachedSubtitle) {
                existingTrack = track;
            }
        }
        MediaTrack activeTrack = getActiveMediaTrack();
        if (existingTrack != null) {
            allSubtitleTracks.remove(existingTrack);
            removeCachedId(currentTracksThatChromecastKnowsAbout, ixCachedSubtitle);
            boolean subtitleCurrentlyShown = activeTrack != null && getCachedSubtitleId(activeTrack) == ixCachedSubtitle;
            fireTrackInfoChanged();
            if (subtitleCurrentlyShown)
                setSubtitleTrack(-1, false);
        }
    }

    /**
     * Stops after the first removal; carrying on with the for-each after removing from the list
     * would raise ConcurrentModificationException.
     */
    private void removeCachedId(List<MediaTrack> currentTracksThatChromecastKnowsAbout, long ixCachedSubtitle) {
        if (currentTracksThatChromecastKnowsAbout == null)
            return;
        for (MediaTrack track : currentTracksThatChromecastKnowsAbout) {
            long cachedId = getCachedSubtitleId(track);
            if (cachedId != -1 && cachedId == ixCachedSubtitle) {
                currentTracksThatChromecastKnowsAbout.remove(track);
                break;
            }
        }
    }

    private static long getCachedSubtitleId(MediaTrack track) {
        return getCacheIdFromMediaTrackId(track.getId());
    }

    /**
     * Removes the first track with the given id and returns at once, again so that the loop never
     * goes on after changing the list.
     */
    private static boolean removeTrack(List<MediaTrack> tracks, long trackId) {
        for (MediaTrack track : tracks) {
            if (track.getId() == trackId) {
                tracks.remove(track);
                return true;
            }
        }
        return false;
    }

    /**
     * Index -1 turns subtitles off; any other index selects that local subtitle. When the choice
     * is saved, off disables auto-selection and on stores the language and type. A subtitle with
     * no matching receiver track forces a reload through restartTrackForSubtitle. Otherwise the
     * active ids are rebuilt: with active [1, 203] and chosen id 207, the text id 203 is stripped
     * and 207 added, giving [1, 207]. If the id is already active, or turning off removes nothing,
     * no request is sent.
     */
    private void setSubtitleTrack(int ixActiveTrack, boolean storeInPreferences) {
        if (allSubtitleTracks == null)
            return;
        SubtitleTrack subtitle = ixActiveTrack != -1 ? allSubtitleTracks.get(ixActiveTrack) : null;
        if (storeInPreferences) {
            if (ixActiveTrack == -1) {
                servicePreferences.setAutoselectSubtitles(false);
            }
            else if (subtitle != null) {
                try {
                    servicePreferences.setAutoselectSubtitles(true, subtitle.getLanguage(), subtitle.getSubtitleTrackType());
                }
                catch (Exception ex) {
                    Log.error("Failed to load subtitle uri.", ex);
                }
            }
        }
        long trackId = -1;
        if (ixActiveTrack != -1) {
            MediaTrack track = getMatchingMediaTrack(currentTracksThatChromecastKnowsAbout, subtitle);
            if (subtitle != null && track == null) {
                restartTrackForSubtitle(ixActiveTrack);
                return;
            }

            // Reached only with a matching track, since a null track with a non-null subtitle
            // returned above.
            trackId = track.getId();
        }
        if (currentActiveTracks == null)
            return;

        LongList newTracks = new LongList(currentActiveTracks); // starts with current tracks.

        if (ixActiveTrack != NO_SUBTITLE_SELECTED) {
            for (int i = 0; i < currentActiveTracks.length; i++) {
                if (currentActiveTracks[i] == trackId)
                    return; // already set.
            }
            removeSubtitleTracks(newTracks, currentTracksThatChromecastKnowsAbout);
            newTracks.add(trackId);
        }
        else {
            if (!removeSubtitleTracks(newTracks, currentTracksThatChromecastKnowsAbout))
                return; // no change necessary.
        }
        PendingResult<RemoteMediaClient.MediaChannelResult> result = mRemoteMediaClient.setActiveMediaTracks(newTracks.toArray());
        result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                if (!mediaChannelResult.getStatus().isSuccess()) {
                    // Only failures are reported; the new active ids show up later through the
                    // status callback, which updates currentActiveTracks.
                    showCastError(R.string.failed_to_set_subtitle, mediaChannelResult.getStatus());
                }
            }
        });
    }

    /**
     * Matches by cache id, so a subtitle that has not been cached (-1) never matches and leads to
     * a reload instead.
     */
    private MediaTrack getMatchingMediaTrack(List<MediaTrack> availableTracks, SubtitleTrack subtitle) {
        long cachedId = subtitle.getCachedSubtitleId();
        if (cachedId == -1)
            return null;
        if (availableTracks == null)
            return null;
        for (MediaTrack track : availableTracks) {
            if (getCachedSubtitleId(track) == cachedId)
                return track;
        }
        return null;
    }

    /**
     * Removes every text track id known to the receiver from the list and keeps audio and video
     * ids; it returns whether any id was removed.
     */
    private boolean removeSubtitleTracks(LongList tracks, List<MediaTrack> chromecastKnowsAbout) {
        boolean removed = false;
        for (MediaTrack track: chromecastKnowsAbout) {
            if (track.getType() == MediaTrack.TYPE_TEXT) {
                removed |= tracks.removeLong(track.getId());
            }
        }
        return removed;
    }

    private static MediaTrack getMediaTrackById(List<MediaTrack> mediaTracks, long trackId) {
        for (MediaTrack track : mediaTracks) {
            if (track.getId() == trackId)
                return track;
        }
        return null;
    }

    /**
     * An empty or missing list gives NO_SUBTITLE_SELECTED. When the conversion behaviour for this
     * source is UserSelected, only forced subtitles may be auto-selected; the choice itself is
     * made by SubtitleTrackProvider from the saved preferences.
     */
    private int getAutoSelectedSubtitleTrack(TrackMetadata metadata, List<SubtitleTrack> allTracks) {
        if (allTracks == null || allTracks.size() == 0)
            return NO_SUBTITLE_SELECTED;
        boolean showForcedOnly = false;
        SubtitleConversionBehaviour behaviour = metadata.isLocalDevice() ? netPlayerPreferences.getLocalSubtitleConversionBehavior() : netPlayerPreferences.getRemoteSubtitleConversionBehavior();
        if (behaviour == SubtitleConversionBehaviour.UserSelected)
            showForcedOnly = true;
        return SubtitleTrackProvider.getAutoSelectedSubtitleTrack(servicePreferences, allTracks, showForcedOnly);
    }

    /**
     * Volume can be set only when the route reports PLAYBACK_VOLUME_VARIABLE; fixed-volume routes
     * are shown as volume 0 of 0.
     */
    private boolean isVolumeControlAvailable(MediaRouter.RouteInfo routeInfo) {
        return routeInfo.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE;
    }

    private boolean isVolumeControlAvailable() { return isVolumeControlAvailable; }

    /**
     * Copies the route volume and treats volume 0 as muted. While inRouteVolumeChanged is set,
     * setVolume updates currentVolume without sending a request to the route, so a listener that
     * answers fireVolumeChange by calling setVolume does not echo the value back.
     */
    private void onRouteVolumeChanged(MediaRouter.RouteInfo routeInfo) {
        if (routeInfo.getId().equals(mRouteInfo.getId())) {
            inRouteVolumeChanged = true;
            isVolumeControlAvailable = isVolumeControlAvailable(routeInfo);
            if (isVolumeControlAvailable) {
                maxVolume = routeInfo.getVolumeMax();
                currentVolume = routeInfo.getVolume();
                isMuted = currentVolume == 0;
                fireVolumeChange();
            }
            else {
                maxVolume = 0;
                currentVolume = 0;
                isMuted = false;
                fireVolumeChange();
            }
            inRouteVolumeChanged = false;
        }
    }

    private void onRouteUnselected(MediaRouter.RouteInfo routeInfo) {
    }

    private void onRouteSelected(MediaRouter.RouteInfo routeInfo) {
        updateisVolumeAvailable(routeInfo);
    }

    /**
     * Reads the volume range when the route is selected, so the first notification reflects the
     * route's real level or 0 of 0 for fixed volume.
     */
    private void updateisVolumeAvailable(MediaRouter.RouteInfo routeInfo) {
        isVolumeControlAvailable = isVolumeControlAvailable(routeInfo);
        if (isVolumeControlAvailable) {
            maxVolume = routeInfo.getVolumeMax();
            currentVolume = routeInfo.getVolume();
            isMuted = currentVolume == 0;
            fireVolumeChange();
        }
        else {
            maxVolume = 0;
            currentVolume = 0;
            isMuted = false;
            fireVolumeChange();
        }
    }

    /**
     * The connecting state makes setDataSource and setNextDatasource defer their requests. When no
     * router route has the device's id, the connection fails at once. Otherwise the route is
     * selected, and an existing cast session is attached now; if there is none, onSessionStarted
     * attaches one later.
     */
    private void connect() {
        setState(SESSION_CONNECTING_STATE);

        final MediaRouter.RouteInfo route = getMediaRoute(device.getMediaRouterDeviceId());
        if (route == null) {
            fireConnectionFailed();
            return;
        }
        mRouteInfo = route;
        MediaRouteSelector castSelector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
        mediaRouter.addCallback(castSelector, mediaRouterCallback);
        mediaRouter.selectRoute(route);
        CastSession session = mCastSessionManager.getCurrentCastSession();
        if (session != null) {
            setCastSession(session);
        }
    }

    /**
     * Detaches every listener from the old client before switching, so callbacks from a previous
     * session do not reach this player. Attaching a new session syncs the state at once and runs
     * prepareCastSession; passing null only detaches.
     */
    private void setCastSession(CastSession castSession) {
        if (this.castSession != null) {
            mRemoteMediaClient.getMediaQueue().unregisterCallback(mMediaQueueListener);
            mRemoteMediaClient.unregisterCallback(mRemoteMediaClientCallback);
            mRemoteMediaClient.removeProgressListener(mProgressListener);
            mRemoteMediaClient = null;
        }
        this.castSession = castSession;
        if (this.castSession != null) {
            mRemoteMediaClient = castSession.getRemoteMediaClient();
            mRemoteMediaClient.addProgressListener(mProgressListener, 1000);
            mRemoteMediaClient.registerCallback(mRemoteMediaClientCallback);
            mRemoteMediaClient.getMediaQueue().registerCallback(mMediaQueueListener);
            onRemoteClientStatusUpdated();
            prepareCastSession();
        }
    }

    /**
     * Formats a message as the resource text followed by the cast status code name in parentheses.
     */
    private String getCastError(int resourceId, int statusCode) {
        return context.getString(resourceId) + " (" + CastStatusCodes.getStatusCodeString(statusCode) + ")";
    }

    private String getConnectionErrorMessage(int statusCode) {
        return getCastError(R.string.cast_connection_error, statusCode);
    }

    private void fireConnectionFailed(int statusCode) {
        String message = getConnectionErrorMessage(statusCode);
        setState(SESSION_CONNECTION_FAILED_STATE);
        showError(message);
    }
    private void fireConnectionFailed() {
        setState(SESSION_CONNECTION_FAILED_STATE);
        showError(context.getString(R.string.failed_to_connect));
    }

    private MediaRouter.RouteInfo getMediaRoute(String mediaRouterDeviceId) {
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (route.getId().equals(mediaRouterDeviceId))
                return route;
        }
        return null;
    }

    private void showCastError(int resourceId, com.google.android.gms.common.api.Status status) {
        showCastError(context.getString(resourceId), status);
    }

    /**
     * Every failure is logged, but cancelled or replaced requests, which a later request causes,
     * are not shown to the user.
     */
    private void showCastError(String errorMessage, com.google.android.gms.common.api.Status status) {
        String statusMessage = status.getStatusMessage();
        String message = errorMessage + " (" + (statusMessage == null ? CastStatusCodes.getStatusCodeString(status.getStatusCode()) : statusMessage) + ")";
        Log.error(message);
        int statusCode = status.getStatusCode();
        if (statusCode != CastStatusCodes.CANCELED && statusCode != CastStatusCodes.REPLACED)
            showError(message);
    }

    private void showError(String error) {
        playerService.firePlayerError(error);
    }

    /**
     * Seeking is allowed only while playing, paused or in either lost-focus state; in every other
     * state seekTo just reports completion.
     */
    @Override
    public boolean canSeek() {
        return state == PLAYING_STATE || state == PAUSED_STATE || state == LOST_FOCUS_STATE || state == LOST_FOCUS_PLAYING_STATE;
    }

    @Override
    public void onCreate() {
        servicePreferences = new ServicePreferences(context);
        netPlayerPreferences = new NetPlayerPreferences(context);

        mediaRouter = MediaRouter.getInstance(context);

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            mCastSessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (mCastSessionManager.getCurrentCastSession() != null) {
                mCastSessionManager.endCurrentSession(true);
            }
            mCastSessionManagerListener = new CastSessionManagerListener();
            mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
            connect();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopNoStatusChange();
        cancelPreload();
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
            mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        setCastSession(null);

        if (mCastSessionManager != null)
            mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        handler.removeCallbacks(delayedTryNextFormat);
        setState(SESSION_ENDED_STATE);
        setState(DISPOSED_STATE);
    }

    @Override
    public void reset() {
        cancelPreload();
    }

    @Override
    public void start() {
        if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
            mRemoteMediaClient.play();
        }
    }

    /**
     * Created with the constructing thread's Looper, so the watchdog and format retry run on that
     * thread and the player must be constructed on a thread that has one.
     */
    private Handler handler = new Handler();

    /**
     * Asks the listener to try another audio format and falls back to ERROR_STATE when it cannot;
     * with no listener, nothing happens.
     */
    private Runnable delayedTryNextFormat = new Runnable() {
        @Override
        public void run() {
            if (stateChangedListener != null && !stateChangedListener.tryNextAudioFormat()) {
                setState(ERROR_STATE);
            }
        }
    };

    /**
     * visibleState is kept equal to state whenever setState changes it.
     */
    private int state = INITIALIZING_STATE;
    private int visibleState = INITIALIZING_STATE;
    private void tryNextAudioFormat() {
        handler.post(delayedTryNextFormat);
    }

    /**
     * Resets only the local preload bookkeeping and the watchdog; an item already inserted on the
     * receiver stays there, and removing it is left to setNextDatasource(null) or the next
     * maybeQueueNextItem. A queueing task still running sees the state is no longer Processing and
     * drops its result.
     */
    private void cancelPreload() {
        nextDatasourceState = NextDatasourceState.Idle;
        pendingNextDataSource = null;
        nextDataSource = null;
        queuingNextItem = false;
        stopQueueWatchdogTimer();
    }

    @Override
    public void setDataSource(Context context, TrackMetadata metadata, MediaResource resource, int resumePosition, int resumeState, boolean autoPlay) {
       setDataSource(context, metadata, resource, resumePosition, resumeState, autoPlay, AUTO_SELECT_SUBTITLE);
    }


    /**
     * Clears all subtitle state and tells listeners there are none, then cancels any preload,
     * because a preload queued behind the old track no longer applies. While connecting, the
     * request is only stored. Otherwise it becomes both the current datasource and the load token,
     * unsupported formats fail at once, and a fresh subtitle conversion callback is installed for
     * any conversion the background task runs.
     */
    private void setDataSource(Context context, TrackMetadata metadata, MediaResource resource, int resumePosition, int resumeState, boolean autoPlay, int ixSubtitleTrackToLoad) {
        PendingDatasource myDatasource;

        setSubtitleConversionCallback(null);

        allSubtitleTracks = null;
        currentTracksThatChromecastKnowsAbout = null;
        currentActiveTracks = null;
        notifySubtitleTracksChanged(-1, null);
        cancelPreload();

        myDatasource = new PendingDatasource();
        myDatasource.metadata = metadata;
        myDatasource.resource = resource;
        myDatasource.resumePosition = resumePosition;
        myDatasource.resumeState = resumeState;
        myDatasource.selectedSubtitleIndex = ixSubtitleTrackToLoad;

        if (state == SESSION_CONNECTING_STATE) {
            // set our datasource and start playing etc. after we've established the Chromecast connection.
            deferredSetDatasource = myDatasource;
            return;
        }

        deferredSetDatasource = null;
        datasourceBeingPrepared = myDatasource;
        currentDatasource = myDatasource;

        setState(PREPARING_STATE);
        if (!isSupportedMediaFormat(metadata)) {
            showError(context.getString(R.string.unsupported_chromecast_media_format));
            setState(ERROR_STATE);
            return;
        }

        final SubtitleConversionCallback mySubtitleConversionCallback = new SubtitleConversionCallback(this);
        setSubtitleConversionCallback(mySubtitleConversionCallback);

        if(mRemoteMediaClient != null) {
            try {
                final RemoteMediaClient myClient = mRemoteMediaClient;
                final PendingDatasource myDatasource1 = myDatasource;
                final int ixSubtitleTrackToLoad1 = ixSubtitleTrackToLoad;
                // No-op, since setState ignores repeats and the state was set to PREPARING_STATE
                // above.
                setState(PREPARING_STATE);
                setMetadata(metadata);
                AsyncIoTask scanner = new AsyncIoTask() {
                    public MediaInfoResult mediaInfoResult;

                    @Override
                    protected void doInBackground() {
                        // Runs off the main thread because it may read subtitle files and convert
                        // a subtitle, which can take a while; the conversion callback lets the
                        // service show and cancel that progress.
                        mediaInfoResult = makeMediaInfo(myDatasource1.metadata, ixSubtitleTrackToLoad1, mySubtitleConversionCallback, false);
                    }

                    @Override
                    protected void onPostExecute() {
                        if (destroyed)
                            return;
                        // Drops a stale result: if calls A and B arrive before A's scan ends, A
                        // sees the token is now B and returns, so only B reaches the receiver.
                        if (myDatasource1 != datasourceBeingPrepared)
                            return;
                        if (mRemoteMediaClient == null)
                            return;
                        if (mediaInfoResult == null) {
                            datasourceBeingPrepared = null;
                            setState(ERROR_STATE);
                            return;
                        }
                        allSubtitleTracks = mediaInfoResult.allAvailableTracks;
                        datasourceBeingPrepared = null;
                        // The receiver is stopped first and the load is issued in the stop result
                        // whether or not the stop succeeded.
                        PendingResult<RemoteMediaClient.MediaChannelResult> result = myClient.stop();
                        result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                // Set before loading so that maybeQueueNextItem waits until
                                // onMediaQueueChanged sees the new item at index 0 and does not
                                // insert a preload behind the old queue.
                                waitingForPlayMetadata = true;
                                addToMediaQueue(0, myDatasource1.metadata, myDatasource1.resumePosition, mediaInfoResult, new PendingResult.StatusListener() {
                                    @Override
                                    public void onComplete(com.google.android.gms.common.api.Status status) {
                                        if (status.isSuccess()) {
                                            playingTrack = true;
                                            setState(PREPARED_STATE);
                                            // Reports the requested resume state, for example
                                            // PAUSED_STATE after a subtitle reload while paused;
                                            // onRemoteClientStatusUpdated just below overwrites it
                                            // when the receiver reports playing, paused or idle.
                                            setState(resumeState);
                                            MediaQueue queue = myClient.getMediaQueue();
                                            int queueCount = queue.getItemCount();
                                            int itemId = queue.itemIdAtIndex(0);
                                            Log.debug("setDataSource complete.");
                                            onRemoteClientStatusUpdated();
                                            maybeQueueNextItem();

                                        }
                                        else {
                                            int statusCode = status.getStatusCode();
                                            // A cancelled or replaced load comes from a newer
                                            // request and leaves the state alone; any other
                                            // failure shows its message only once, not when an
                                            // error is already showing.
                                            if (statusCode != CastStatusCodes.CANCELED && statusCode != CastStatusCodes.REPLACED) {
                                                if (state != ERROR_STATE)
                                                    showCastError(R.string.cast_play_error, status);
                                                setState(ERROR_STATE);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    protected void onPostExecuteException(Exception ex) {
                        if (destroyed || myDatasource1 != datasourceBeingPrepared)
                            return;
                        datasourceBeingPrepared = null;
                        showError(Utility.getExceptionMessage(ex));
                        setState(ERROR_STATE);
                    }
                };

                Log.debug("starting setDataSource.");
                scanner.execute();
            }
            catch (Exception ex) {
                Log.error("Unexpected error in setDatasource.", ex);
            }
        }

    }

    /**
     * Only the first resource's MIME type is checked; AVI and Flash video are rejected, and an
     * item with no resources passes.
     */
    private static boolean isSupportedMediaFormat(TrackMetadata metadata) {
        List<MediaResource> resources = metadata.getResources();
        int resourceCount = resources.size();
        if (resourceCount > 0) {
            String mimeType = resources.get(0).getMimeType();
            if (MimeTypes.isAviFile(mimeType))
                return false;// doesn't work with chromecast.
            if (MimeTypes.isFlashVideo(mimeType))
                return false;// doesn't work with chromecast.
        }
        return true;
    }

    @Override
    public void onCancelSubtitleConversion() {
        if (servicePreferences != null) {
            servicePreferences.setAutoselectSubtitles(false);
        }
    }

    /**
     * Each call takes the next value of requestItem, so tags count upward per request; a
     * JSONException leaves the object empty.
     */
    private JSONObject makeJsonTag(PendingDatasource datasource) {
        JSONObject json = new JSONObject();
        try {
            json.put("daltevo_itemId", requestItem++);
        }
        catch (JSONException ex) {
        }
        return json;
    }

    /**
     * Chooses the cast metadata and proxy URL by item type; UPnP sources are proxied directly
     * unless a video needs a subtitle, which requires the unified content server. With no selected
     * subtitle, a video from a non-local device gets no text tracks. Returns null when subtitle
     * selection fails or a preload would need a conversion; an unknown type yields a result with
     * null MediaInfo.
     */
    private MediaInfoResult makeMediaInfo(TrackMetadata metadata, int ixSubtitleTrackToLoad, SubtitleTrackProvider.SubtitleProgressCallback progressCallback, boolean setAutoPlay) {

        MediaInfoResult result = null;
        MediaResource resource = getBestResource(metadata);
        int netPlayerItemType = MediaItem.getMediaItemTypeFromUpnpClass(metadata.getUpnpClass());
        switch (netPlayerItemType) {

            case MediaItem.AUDIO_ITEM_TYPE: {
                // audio item
                boolean needsUnifiedContentServer = !metadata.isUpnpDevice();
                MediaMetadata trackMetaData = makeCastMetadata(metadata, needsUnifiedContentServer);
                Uri music = ChromecastContentServer.makeProxyUrl(context, getContentServerAddress(), metadata, needsUnifiedContentServer);
                MediaInfo mediaInfo = new MediaInfo.Builder(music.toString())
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(resource.getMimeType())
                        .setMetadata(trackMetaData)
                        .setStreamDuration(resource.getDuration())
                        .build();
                result = new MediaInfoResult(mediaInfo, null, null, -1);
            }
            break;

            case MediaItem.VIDEO_ITEM_TYPE: {
                // video item
                SubtitleSelection selection = buildFilteredSubtitleTracks(metadata, ixSubtitleTrackToLoad, progressCallback, setAutoPlay);
                if (selection == null)
                    return result;
                boolean hasSubtitles = selection.cachedSubtitles != null && selection.cachedSubtitles.size() != 0;
                // A selected subtitle forces the unified server, which is where the cached
                // subtitle URIs built in makeMediaTrack are served.
                boolean needsUnifiedContentServer = !metadata.isUpnpDevice() || selection.selectedTrackIndex != -1;
                MediaMetadata trackMetaData = makeCastMetadata(metadata, needsUnifiedContentServer);
                if (selection.selectedTrackIndex == -1) {
                    if (!metadata.isLocalDevice()) {
                        hasSubtitles = false;
                        selection.cachedSubtitles.clear();
                    }
                }
                Uri trackUri = ChromecastContentServer.makeProxyUrl(context, getContentServerAddress(), metadata, needsUnifiedContentServer);
                MediaInfo.Builder builder = new MediaInfo.Builder(trackUri.toString())
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(resource.getMimeType())
                        .setMetadata(trackMetaData)
                        .setStreamDuration(resource.getDuration());

                if (hasSubtitles)
                    builder.setMediaTracks(selection.cachedSubtitles);
                MediaInfo mediaInfo = builder.build();
                result = new MediaInfoResult(mediaInfo, selection.allSubtitles, selection.cachedSubtitles, selection.selectedTrackIndex);
            }
            break;

            case MediaItem.IMAGE_ITEM_TYPE: {
                // image item
                boolean needsUnifiedContentServer = !metadata.isUpnpDevice();
                MediaMetadata trackMetaData = makeCastMetadata(metadata, needsUnifiedContentServer);
                Uri image = ChromecastContentServer.makeProxyUrl(context, getContentServerAddress(), metadata, needsUnifiedContentServer);
                MediaInfo mediaInfo = new MediaInfo.Builder(image.toString())
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(resource.getMimeType())
                        .setMetadata(trackMetaData)
                        .setStreamDuration(resource.getDuration())
                        .build();
                result = new MediaInfoResult(mediaInfo, null, null, -1);
            }
            break;

            default:
                result = new MediaInfoResult(null, null, null, -1);
                break;
        }
        return result;
    }

    /**
     * Uses the explicit index or, for AUTO_SELECT_SUBTITLE, the preference-based choice. If the
     * chosen subtitle has no cache id, a preload (setAutoPlay) gives up with null, while a normal
     * load converts it; a failed conversion means no subtitle, and a successful one re-reads both
     * lists, since the new cache id exists only in fresh data. Exceptions show an error and return
     * null.
     */
    private SubtitleSelection buildFilteredSubtitleTracks(TrackMetadata metadata, int ixSubtitleTrackToLoad, SubtitleTrackProvider.SubtitleProgressCallback callback, boolean setAutoPlay) {

        SubtitleSelection selection = new SubtitleSelection();

        List<SubtitleTrack> allSubtitles = getSubtitleTracks(metadata);
        selection.allSubtitles = allSubtitles;
        List<MediaTrack> cachedTracks = getCachedTracks(metadata, allSubtitles);
        int selectedTrackIndex = ixSubtitleTrackToLoad != AUTO_SELECT_SUBTITLE ? ixSubtitleTrackToLoad : getAutoSelectedSubtitleTrack(metadata, allSubtitles);
        // now load the required subtitle conversion if necessary.
        try {
            // An index of -1 skips the lookup entirely, so get is never called with -1.
            if (selectedTrackIndex != -1 && allSubtitles.get(selectedTrackIndex).getCachedSubtitleId() == -1) {
                if (setAutoPlay)
                    return null;// don't try to cache the subtitle if we're setting next media.
                if (!SubtitleTrackProvider.cacheSubtitle(context, metadata, callback))
                    selectedTrackIndex = -1;
                else {
                    allSubtitles = getSubtitleTracks(metadata);
                    cachedTracks = getCachedTracks(metadata, allSubtitles);
                }
            }
        } catch (Exception ex) {
            showError(Utility.getExceptionMessage(ex));
            Log.error("Error converting subtitle.", ex);
            return null;
        }
        selection.allSubtitles = allSubtitles;
        selection.cachedSubtitles = cachedTracks;
        selection.selectedTrackIndex = selectedTrackIndex;
        return selection;
    }

    /**
     * Finds a track by id in a possibly null list and returns null when there is none.
     */
    private MediaTrack getTrack(List<MediaTrack> tracks, long id) {
        if (tracks == null) return null;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getId() == id)
                return tracks.get(i);
        }
        return null;
    }

    /**
     * Result of subtitle selection: every local subtitle, the cast tracks built for the cached
     * ones, and the chosen index into the first list or -1.
     */
    private static class SubtitleSelection {
        List<SubtitleTrack> allSubtitles;
        List<MediaTrack> cachedSubtitles;
        int selectedTrackIndex;
    }

    /**
     * What addToMediaQueue needs to build a queue item; selectedSubtitleTrack indexes
     * allAvailableTracks, and the matching cast track is found in cachedTracks by cache id.
     */
    private static class MediaInfoResult {
        MediaInfo mediaInfo;
        List<MediaTrack> cachedTracks;
        List<SubtitleTrack> allAvailableTracks;
        int selectedSubtitleTrack;

        private MediaInfoResult(MediaInfo mediaInfo, List<SubtitleTrack> allSubtitleTracks, List<MediaTrack> cachedTracks, int selectedSubtitleTrack) {
            this.mediaInfo = mediaInfo;
            this.cachedTracks = cachedTracks;
            this.allAvailableTracks = allSubtitleTracks;
            this.selectedSubtitleTrack = selectedSubtitleTrack;
        }
    }

    private static boolean containsTrack(List<MediaTrack> tracks, long cachedId) {
        for (MediaTrack track : tracks) {
            if (track.getId() == cachedId)
                return true;
        }
        return false;
    }

    /**
     * Makes a content reservation for the item, clears its cached data, and builds one cast track
     * per cached subtitle, in the order of the subtitle list; subtitles without a cache id are
     * skipped.
     */
    private List<MediaTrack> getCachedTracks(TrackMetadata metadata, List<SubtitleTrack> allSubtitles) {
        List<MediaTrack> tracks = new ArrayList<>();
        ContentReservations contentReservations = ChromecastContentServer.getContentReservations();
        ContentReservations.Reservation reservation = contentReservations.makeReservation(context, metadata);
        reservation.clearCachedData();
        for (SubtitleTrack subtitle: allSubtitles) {
            if (subtitle.getCachedSubtitleId() != -1) {
                tracks.add(makeMediaTrack(subtitle, reservation));
            }
        }
        return tracks;
    }

    /**
     * Each cached subtitle becomes a WebVTT text track served from the content server, with a
     * track id derived from its cache id so that it can be mapped back later.
     */
    private MediaTrack makeMediaTrack(SubtitleTrack track, ContentReservations.Reservation reservation) {
        Uri uri = ChromecastContentServer.makeCachedSubtitleUri(getContentServerAddress(), reservation, track);
        long trackId = getTrackIdFromCacheId(track.getCachedSubtitleId());
        MediaTrack mediaTrack = new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                .setName(track.getDisplayName(context))
                .setContentType("text/vtt")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setLanguage(track.getLanguage())
                .setContentId(uri.toString())
                .build();
        return mediaTrack;
    }

    /**
     * Cache id 5 gives 5 masked, 5 % 2147483446 = 5, plus 200 = 205. The result always lies
     * between 200 and 2147483645, within int range, and getCacheIdFromMediaTrackId reverses it
     * exactly for cache ids from 0 to 2147483445.
     */
    private static long getTrackIdFromCacheId(long idCachedSubtitle) {
        // media track ids of cached subtitles start at 200.
        return 200 + ((idCachedSubtitle & MAX_ULONG) % 2147483446);
    }

    /**
     * Ids below 200 belong to other tracks and map to -1; any other id has 200 subtracted, so 205
     * gives cache id 5.
     */
    private static long getCacheIdFromMediaTrackId(long mediaTrackId) {
        return mediaTrackId < 200 ? -1 : mediaTrackId - 200;
    }

    /**
     * Conversion is allowed unless the behaviour for a local or remote source, whichever applies,
     * is Never; the track list itself comes from SubtitleTrackProvider.
     */
    private List<SubtitleTrack> getSubtitleTracks(TrackMetadata metadata) {
        boolean perform;
        if (metadata.isLocalDevice())
            perform = netPlayerPreferences.getLocalSubtitleConversionBehavior() != SubtitleConversionBehaviour.Never;
        else
            perform = netPlayerPreferences.getRemoteSubtitleConversionBehavior() != SubtitleConversionBehaviour.Never;

        return SubtitleTrackProvider.getMediaSubtitleTracks(context, metadata, perform);
    }

    /**
     * Builds receiver metadata by item type: music with artists, album, numbers and artwork at 640
     * and 160 pixels; movies with a title and thumbnail; photos with a title, date and thumbnail.
     * Only the audio branch stores the KEY_METADATA_TRACK_ID value that isCurrentMediaItem and
     * isPlayingNextItem compare against. Other types return null.
     */
    private MediaMetadata makeCastMetadata(TrackMetadata metadata, boolean needsUnifiedContentServer) {
        int type = MediaItem.getMediaItemTypeFromUpnpClass(metadata.getUpnpClass());
        switch (type) {

            case MediaItem.AUDIO_ITEM_TYPE: {
                // audio item
                MediaMetadata trackMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                trackMetaData.putString(MediaMetadata.KEY_TITLE, metadata.getTitle());
                trackMetaData.putString(MediaMetadata.KEY_ALBUM_ARTIST, filterUnknown(metadata.getAlbumArtist()));
                trackMetaData.putString(MediaMetadata.KEY_ARTIST, filterUnknown(metadata.getTrackArtist()));
                trackMetaData.putString(KEY_METADATA_TRACK_ID, makeCastTrackId(metadata));

                // Track numbers above 100 encode the disc in the hundreds: 203 gives disc 2, track
                // 3; 7 gives only track 7.
                int trackId = metadata.getOriginalTrackNumber();
                if (trackId > 0) {
                    if (trackId > 100)
                        trackMetaData.putInt(MediaMetadata.KEY_DISC_NUMBER, trackId / 100);
                    trackMetaData.putInt(MediaMetadata.KEY_TRACK_NUMBER, trackId % 100);
                }
                trackMetaData.putString(MediaMetadata.KEY_ALBUM_TITLE, filterUnknown(metadata.getAlbum()));

                WebImage image = ChromecastContentServer.makeAlbumArtworkWebImage(context, getContentServerAddress(), metadata, 640, 640, needsUnifiedContentServer);
                trackMetaData.addImage(image);
                image = ChromecastContentServer.makeAlbumArtworkWebImage(context, getContentServerAddress(), metadata, 160, 160, needsUnifiedContentServer);
                trackMetaData.addImage(image);
                return trackMetaData;
            }

            case MediaItem.VIDEO_ITEM_TYPE: {
                // video item
                MediaMetadata trackMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                trackMetaData.putString(MediaMetadata.KEY_TITLE, metadata.getTitle());
                WebImage image = ChromecastContentServer.makeVideoThumbnail(context, getContentServerAddress(), metadata, 160, 160, needsUnifiedContentServer);
                trackMetaData.addImage(image);

                return trackMetaData;
            }

            case MediaItem.IMAGE_ITEM_TYPE: {
                // image item
                MediaMetadata trackMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
                trackMetaData.putString(MediaMetadata.KEY_TITLE, metadata.getTitle());
                try {
                    // Any error while storing the date is ignored, so the photo still loads
                    // without it.
                    trackMetaData.putString(MediaMetadata.KEY_CREATION_DATE, metadata.getDate());
                }
                catch (Throwable th) {
                }
                WebImage image = ChromecastContentServer.makeImageThumbnail(context, getContentServerAddress(), metadata, 160, 160, needsUnifiedContentServer);
                trackMetaData.addImage(image);
                return trackMetaData;
            }

        }

        return null;
    }

    /**
     * Replaces the library's "unknown" placeholder with an empty string so that the receiver shows
     * nothing instead.
     */
    private static String filterUnknown(String val) {
        if (LocalMediaItemProvider.isUnknown(val))
            return "";
        return val;
    }
    /**
     * Every proxy and artwork URI is built on the first server address the player service returns.
     */
    private String getContentServerAddress() {
        return playerService.getServerAddresses()[0];
    }

    /**
     * Handles each track's end only once, through playingTrack. Without a prepared preload,
     * playback is complete. With one, the state moves to AtEndofTrack with a timestamp and the
     * preload is checked at once, since the receiver may already be playing it.
     */
    private void onPlaybackFinished() {
        if (playingTrack) {
            playingTrack = false;
            if (nextDatasourceState != NextDatasourceState.Prepared) {
                cancelPreload();
                setState(PLAYBACK_COMPLETE_STATE);
                return;
            }
            Log.debug("Chromecast Track finished.");

            nextDatasourceState = NextDatasourceState.AtEndofTrack;
            timeAtEndOfLastTrack = SystemClock.uptimeMillis();
            maybeQueuedTrackHasStarted();
        }
    }

    /**
     * Uses the resource text only when no error message is given.
     */
    private void showMediaClientError(String error, int resourceId) {
        if (error == null)
            error = context.getString(resourceId);
        showError(error);
    }

    /**
     * Always the first resource, the same one isSupportedMediaFormat checked; null when there are
     * none.
     */
    private MediaResource getBestResource(TrackMetadata metaData) {
        if (metaData.getResources().size() == 0)
            return null;

        return metaData.getResources().get(0);
    }

    private void showMediaClientError(String error) {
        showMediaClientError(error, R.string.unexpected_error);
    }

    @Override
    public void seekTo(int msec) {
        if (canSeek()) {
            if (msec < 0) msec = 0;
            if (mRemoteMediaClient != null) {
                if (mRemoteMediaClient.hasMediaSession()) {
                    currentPosition = msec;
                    seekOutstanding = true;
                    // seek no closer than one second to the end of the track.
                    int durationMs = currentDuration;
                    if (durationMs > 1000 && msec >= durationMs - 1000)
                        msec = durationMs - 1000;
                    mRemoteMediaClient.seek(msec).addStatusListener(new PendingResult.StatusListener() {
                        @Override
                        public void onComplete(com.google.android.gms.common.api.Status status) {
                            seekOutstanding = false;
                            if (!status.isSuccess())
                                logStatusError("seekTo", status);
                            if (stateChangedListener != null)
                                stateChangedListener.onSeekComplete();
                            // The end-of-track check was held back during the seek, so it is
                            // re-run now that the queue state can be trusted.
                            maybeQueuedTrackHasStarted();
                        }
                    });
                }
                else {
                    stateChangedListener.onSeekComplete();
                }
                return;
            }
            if (datasourceBeingPrepared != null)
                // make sure when the datasource is ready, we start from the correct position
                datasourceBeingPrepared.resumePosition = msec;
            currentPosition = msec;
            if (stateChangedListener != null)
                stateChangedListener.onSeekComplete();
        }
        else {
            // report seek completion even when seeking isn't possible.
            if (stateChangedListener != null)
                stateChangedListener.onSeekComplete();
        }
    }

    /**
     * Shows the status message or a formatted cast error to the user, and logs it under the
     * operation name.
     */
    private void logStatusError(String operation, com.google.android.gms.common.api.Status status) {
        String message = status.getStatusMessage();
        if (message == null)
            message = getCastError( R.string.cast_play_error, status.getStatusCode());
        showError(message);
        Log.error(operation + " media router error: " + message);
    }

    @Override
    public void setOnStateChangedListener(StateChangedListener listener) {
        stateChangedListener = listener;
        if (stateChangedListener != null)
            stateChangedListener.onStateChanged(state);
    }

    /**
     * Only real changes are passed on; repeated calls with the same state, such as the second
     * PREPARING_STATE in setDataSource, notify no one.
     */
    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (state != visibleState)
                visibleState = state;
            if (stateChangedListener != null)
                stateChangedListener.onStateChanged(newState);
        }
    }

    /**
     * Stores the metadata that onSubtitleAdded compares against and passes it on to the listener.
     */
    private void setMetadata(TrackMetadata metadata) {
        this.metadata = metadata;
        if (stateChangedListener != null)
            stateChangedListener.onMetadataChanged(metadata);
    }

    @Override
    public void pause() {
        if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
            mRemoteMediaClient.pause();
        }
    }

    @Override
    public void stopNoStatusChange() {
        if (mRemoteMediaClient != null) {
            if (state == PLAYING_STATE || state == PAUSED_STATE) {
                mRemoteMediaClient.stop();
            }
        }
        currentDatasource = null;
        datasourceBeingPrepared = null;
    }

    @Override
    public void stop() {
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.stop();
            setState(STOPPED_STATE);
        }
        datasourceBeingPrepared = null;
    }

    @Override
    public void setDatasourceListener(IDatasourceListener listener) {

    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public int getDuration() {
        return currentDuration;
    }

    @Override
    public boolean hasFocus() { return true; }

    @Override
    public void updateForegroundPlayerPosition(long playPosition, long duration) {
        currentPosition = (int) playPosition;
        currentDuration = (int) duration;
    }

    @Override
    public void setForegroundCanSeek(boolean canSeek) {

    }

    @Override
    public void joystickChange(float x, float y) {

    }

    @Override
    public void setForegroundState(int state) {
        setState(state);
    }

    @Override
    public void setVolume(int volume) {
        if (mRouteInfo != null && isVolumeControlAvailable) {
            currentVolume = volume;
            if (!inRouteVolumeChanged)
                mRouteInfo.requestSetVolume(volume);
        }
    }

    @Override
    public int getVolume() {
        return currentVolume;
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    @Override
    public void gotoIdleState() { setState(IDLE_STATE); }

    @Override
    public void toggleMute(Context context) {

    }

    @Override
    public void setServerAuthority(String authority) {

    }

    @Override
    public boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource resource, boolean autoPlay) {
        if (metadata == null) {
            removeItemFromQueue(1);
            cancelPreload();
            return true;
        }
        // images are not queued as next track.
        if ((metadata.getUpnpClass().startsWith("object.item.imageItem")))
            return false;
        nextDatasourceState = NextDatasourceState.Requested;

        PendingDatasource myDatasource = new PendingDatasource();
        myDatasource.metadata = metadata;
        myDatasource.resource = resource;
        myDatasource.resumePosition = 0;
        myDatasource.resumeState = PLAYING_STATE;

        if (state == SESSION_CONNECTING_STATE) {
            // set our datasource and queue it up after we've established the Chromecast connection.
            deferredSetNextDatasource = myDatasource;
            return true;
        }

        pendingNextDataSource = myDatasource;
        startQueueWatchdogTimer();
        maybeQueueNextItem();
        return true;
    }

    private void stopQueueWatchdogTimer() {
        handler.removeCallbacks(queueWatchdogTimer);
    }

    /**
     * While a client exists it re-checks start and queueing, then reschedules itself; it stops
     * once a queueing task starts, or on cancelPreload.
     */
    private Runnable queueWatchdogTimer = new Runnable() {
        @Override
        public void run() {
            if (mRemoteMediaClient != null) {
                maybeQueuedTrackHasStarted();
                maybeQueueNextItem();
                handler.postDelayed(queueWatchdogTimer, QUEUE_WATCHDOG_INTERVAL);
            }
        }
    };


    /**
     * Removes any earlier posting first, so at most one watchdog run is ever queued.
     */
    private void startQueueWatchdogTimer() {
        handler.removeCallbacks(queueWatchdogTimer);
        handler.postDelayed(queueWatchdogTimer, QUEUE_WATCHDOG_INTERVAL);
    }

    /**
     * Indexes are checked against the local copy of the queue; the removal is asynchronous, and a
     * failure is only logged.
     */
    private void removeItemFromQueue(int trackIndex) {
        if (mRemoteMediaClient != null) {
            Log.debug("Removing item " + trackIndex + " from queue.");
            if (trackIndex < mRemoteMediaClient.getMediaQueue().getItemCount()) {
                mRemoteMediaClient.queueRemoveItem(mRemoteMediaClient.getMediaQueue().itemIdAtIndex(trackIndex), null).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                        if (!mediaChannelResult.getStatus().isSuccess())
                            Log.debug("Removed item " + trackIndex + " from queue failed.");
                    }
                });
            }
        }
    }
    /**
     * Runs only when a next item is Requested, no load or queue change is pending, nothing is
     * being queued already, no main load is in progress, and the receiver has a current item. A
     * stale item at index 1 is removed, then a background task builds the MediaInfo with no
     * subtitle in preload mode and inserts it behind the current item; on success the state
     * becomes Prepared and nextDataSource is set.
     */
    private void maybeQueueNextItem() {
        if (nextDatasourceState != NextDatasourceState.Requested)
            return;
        if (waitingForPlayMetadata)
            return;
        if (addInProgress)
            return;
        if (mediaQueueChanging)
            return;
        if (queuingNextItem)
            return;

        if (mRemoteMediaClient == null || datasourceBeingPrepared != null)
            return;

        final PendingDatasource myDatasource;
        myDatasource = pendingNextDataSource;

        MediaQueue queue = mRemoteMediaClient.getMediaQueue();
        int count = queue.getItemCount();
        if (count == 0) {
            return;
        }

        queuingNextItem = true;
        if (count > 1) {
            removeItemFromQueue(1);
        }
        nextDataSource = null;


        nextDatasourceState = NextDatasourceState.Processing;
        AsyncIoTask scanner = new AsyncIoTask() {
            MediaInfoResult mediaInfoResult;

            @Override
            protected void doInBackground() {
                mediaInfoResult = makeMediaInfo(myDatasource.metadata, -1, null, true);
            }

            @Override
            protected void onPostExecute() {

                if (nextDatasourceState != NextDatasourceState.Processing) {
                    queuingNextItem = false;
                    return;
                }
                // executingNextDataSource holds the most recently launched request, so a task
                // started for an older request drops its result.
                if (myDatasource != executingNextDataSource) {
                    queuingNextItem = false;
                    return;
                }
                executingNextDataSource = null;
                if (mRemoteMediaClient == null)
                    return;
                if (mediaInfoResult == null) {
                    nextDatasourceState = NextDatasourceState.Idle;
                    queuingNextItem = false;
                    return;
                }
                addToMediaQueue(1, myDatasource.metadata, 0, mediaInfoResult, new PendingResult.StatusListener() {
                    @Override
                    public void onComplete(com.google.android.gms.common.api.Status status) {
                        queuingNextItem = false;
                        if (status.isSuccess()) {
                            nextDatasourceState = NextDatasourceState.Prepared;
                            nextDataSource = myDatasource;
                        } else {
                            nextDatasourceState = NextDatasourceState.Idle;
                            cancelPreload();
                        }
                    }
                });
            }

            @Override
            protected void onPostExecuteException(Exception ex) {
                cancelPreload();
            }
        };
        // The watchdog is not needed while the task runs; the insert result or a later callback
        // moves the state on.
        stopQueueWatchdogTimer();
        executingNextDataSource = myDatasource; // make sure order stays right.
        Log.debug("setting NextDataSource");
        scanner.execute();
    }

    /**
     * Index 0 replaces the whole receiver queue with this one item, starting at positionMs with
     * repeat off; any other index appends. Preload time is 0 for the playing item and 15 seconds
     * for the next one, so the receiver buffers it shortly before the current item ends. A
     * selected subtitle is made active when its cast track exists.
     */
    private void addToMediaQueue(int trackIndex, TrackMetadata metadata, long positionMs, MediaInfoResult mediaInfoResult, PendingResult.StatusListener statusListener) {

        if (mRemoteMediaClient == null)
            return;

        MediaQueueItem.Builder builder = new MediaQueueItem.Builder(mediaInfoResult.mediaInfo);
        builder.setAutoplay(true);
        if (trackIndex == 0)
            builder.setPreloadTime(0);
        else
            builder.setPreloadTime(15);

        if (mediaInfoResult.selectedSubtitleTrack != -1) {
            MediaTrack track = getMatchingMediaTrack(mediaInfoResult.cachedTracks, mediaInfoResult.allAvailableTracks.get(mediaInfoResult.selectedSubtitleTrack));
            if (track != null)
                builder.setActiveTrackIds(new long[]{track.getId()});
        }
        MediaQueueItem item = builder.build();
        int itemCount = mRemoteMediaClient.getMediaQueue().getItemCount();
        PendingResult<RemoteMediaClient.MediaChannelResult> result;
        addInProgress = true;

        if (trackIndex == 0) {
            result = mRemoteMediaClient.queueLoad(new MediaQueueItem[] {item}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, positionMs, null);
        }
        else {
            // inserting before item id 0 appends the item to the end of the queue.
            result = mRemoteMediaClient.queueInsertItems(new MediaQueueItem[] {item}, 0, null);
        }

        result.addStatusListener(new PendingResult.StatusListener() {
            @Override
            public void onComplete(com.google.android.gms.common.api.Status status) {
                addInProgress = false;
                statusListener.onComplete(status);
            }
        });
    }

    /**
     * Passes the conversion operation to the player service; null clears the one it holds.
     */
    private void setSubtitleConversionCallback(SubtitleTrackProvider.SubtitleProgressOperation operation) {
        if (playerService != null)
            playerService.setSubtitleConversionOperation(operation);
    }

    @Override
    public void volumeUp(Context context) {
        int newVolume = currentVolume;
        if (newVolume != maxVolume) {
            ++newVolume;
            setVolume(newVolume);
        }
    }

    @Override
    public void volumeDown(Context context) {
        // Lowers by one step and never goes below 0.
        int newVolume = currentVolume;
        if (newVolume > 0) {
            --newVolume;
            setVolume(newVolume);
        }
    }

    @Override
    public void setMute(Context context, boolean mute) {
        if (mute != isMuted) {
            isMuted = mute;
            if (isMuted) {
                if (mRouteInfo != null) {
                    mRouteInfo.requestSetVolume(0);
                }
            }
            else {
                if (currentVolume == 0)
                    currentVolume = 1;
                if (mRouteInfo != null) {
                    mRouteInfo.requestSetVolume(currentVolume);
                }
            }
            fireVolumeChange();
        }
    }

    private void fireVolumeChange() {
        if (stateChangedListener != null) {
            stateChangedListener.onVolumeChanged(2, isMuted, currentVolume, maxVolume);
        }
    }

    @Override
    public void stopIfHasFocus() {
        stop();
    }

    /**
     * A failed session start leaves no client attached, reports the failure with the cast status,
     * and tells the service that casting is over.
     */
    private void onCastSessionStartfailed(int error) {
        setCastSession(null);
        fireConnectionFailed(error);
        playerService.onCastSessionFinished();
    }

    /**
     * Clears the router's media session as well as the client and reports SESSION_ENDED_STATE
     * before the service is told.
     */
    private void onCastSessionFinished() {
        setCastSession(null);
        mediaRouter.setMediaSessionCompat(null);
        setState(SESSION_ENDED_STATE);
        playerService.onCastSessionFinished();
    }

    private void onCastSessionStarted(CastSession castSession, String sessionId) {
        setCastSession(castSession);
    }

    /**
     * Marks the session connected, then replays the deferred load and, only behind it, the
     * deferred next track; with no deferred load, both are discarded and the player goes idle. The
     * load runs first, so the next track is queued behind it.
     */
    private void prepareCastSession() {
        setState(SESSION_CONNECTED_STATE);
        PendingDatasource datasource;
        datasource = deferredSetDatasource;
        if (datasource != null) {
            deferredSetDatasource = null;
            setDataSource(context, datasource.metadata, datasource.resource, datasource.resumePosition, datasource.resumeState, false);
            datasource = deferredSetNextDatasource;
            if (datasource != null) {
                deferredSetNextDatasource = null;
                setNextDatasource(context, datasource.metadata, datasource.resource, false);
            }
        }
        else {
            deferredSetNextDatasource = null;
            setState(IDLE_STATE);
        }
    }

    /**
     * Only session start, start failure and end change the player; resume and suspend events are
     * ignored.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {
        CastSessionManagerListener() {
        }

        @Override
        public void onSessionStarting(CastSession castSession) {
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            onCastSessionStarted(castSession, sessionId);
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {
            onCastSessionStartfailed(error);
        }

        @Override
        public void onSessionEnding(CastSession castSession) {

        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            onCastSessionFinished();
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int reason) {
        }
    }

    /**
     * Sits between the subtitle converter and whatever listener the service attaches; progress is
     * forwarded at most once every 500 ms, and syncLock guards the listener and the cancelled
     * flag, which the converter's thread and the main thread both use.
     */
    private static class SubtitleConversionCallback implements SubtitleTrackProvider.SubtitleProgressOperation {
        private static final long PROGRESS_UPDATE_RATE = 500;
        public boolean cancelled;
        long lastProgressUpdate;
        private boolean started;
        private final Object syncLock = new Object();
        private SubtitleTrackProvider.SubtitleProgressCallback listener;

        public SubtitleConversionCallback(MediaRouterPlayer mediaRouterPlayer) {

        }

        @Override
        public boolean onSubtitleProgress(long position, long endPosition, long totalBytesCopied) {
            synchronized (syncLock) {
                long time = SystemClock.uptimeMillis();
                if (time - lastProgressUpdate >= PROGRESS_UPDATE_RATE) {
                    lastProgressUpdate = time;
                    if (!cancelled && listener != null)
                        return listener.onSubtitleProgress(position, endPosition, totalBytesCopied);
                }
                return cancelled;
            }
        }

        @Override
        public void setListener(SubtitleTrackProvider.SubtitleProgressCallback listener) {
            synchronized (syncLock) {
                this.listener = listener;
            }
        }

        // called by us when the operation should be ended.
        @Override
        public void cancel() {
            // Ends a conversion that has started before marking it cancelled; after that no
            // listener remains, and progress calls return true.
            if (started)
                onStopSubtitleConversion();
            synchronized (syncLock) {
                this.cancelled = true;
                listener = null;
            }
        }

        @Override
        public boolean isCancelled() {
            synchronized (syncLock) {
                return cancelled;
            }
        }

        @Override
        public void onStartSubtitleConversion() {
            // Resets the throttle, so the first progress report after a start is forwarded at
            // once.
            synchronized (syncLock) {
                lastProgressUpdate = 0;
                started = true;
                if (listener != null)
                    listener.onStartSubtitleConversion();
            }
        }

        @Override
        public void onStopSubtitleConversion() {
            // Notifies only if a conversion was started, so repeated stops, such as cancel
            // followed by the converter's own stop, notify once.
            synchronized (syncLock) {
                if (started) {
                    started = false;
                    if (listener != null)
                        listener.onStopSubtitleConversion();
                }
            }
        }

        @Override
        public void onSubtitleConversionError(String error) {
            // Errors are forwarded only during a started conversion.
            synchronized (syncLock) {
                if (started) {
                    if (listener != null)
                        listener.onSubtitleConversionError(error);
                }
            }
        }
    }
}
