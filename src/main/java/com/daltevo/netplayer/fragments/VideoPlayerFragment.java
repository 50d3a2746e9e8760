/*
 * Plays one network video in an ExoPlayer owned by this fragment, and merges the video with the
 * cached external subtitle files for the same device and node. A custom track selector picks the
 * text track, either by a fixed discovery number or automatically by preferred subtitle type and
 * score, and reports every playable subtitle back to the fragment. The player is built in
 * onCreateView and released in onDestroy. onResume calls startVideo, which rebuilds the media
 * source from the stored track metadata, and onPause records selector parameters and position
 * before stopping the player. Player state changes pass through onExoPlayerStateChanged into
 * notifyTransportState and a one-second position timer that report to the foreground player
 * service. User subtitle choices return through onSetSubtitleTrack, and cache entry ids travel
 * inside track format ids built by makeTrackId and decoded by unpackTrackId.
 */
package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.daltevo.common.MimeTypes;
import com.daltevo.common.Utility;
import com.daltevo.exoplayer.SmbDataSourceFactory;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.DownloadSubtitleActivity;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.netplayer.PlayerActivity;
import com.daltevo.netplayer.VideoPlayerActivity;
import com.daltevo.netplayer.controls.ButtonStateAnimator;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.twoplayerservice.ServicePreferences;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleCacheManager;
import com.daltevo.twoplayerservice.SubtitleTrackType;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;
import com.daltevo.xcontrols.StateImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Video counterpart of PlayerFragment that also hosts the subtitle selection dialog and follows
 * the activity's control visibility.
 */
public class VideoPlayerFragment extends PlayerFragment implements
        PlayerActivity.ControlVisiblityChangedListener,
        SubtitleSelectDialogFragment.HostListener
{
    /**
     * Both request codes route results in onActivityResult: 39 imports a picked file and 38
     * delivers a downloaded subtitle.
     */
    private static final int SELECT_SUBTITLE_REQUEST_CODE = 39;
    private static final int DOWNLOAD_SUBTITLE_REQUEST_CODE = 38;

    // Saved instance state keys.
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "key_position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_SELECTED_SUBTITLE = "selected_subtitle";

    // Intent extra names for DRM configuration

    private static final String DRM_SCHEME_EXTRA = "drm_scheme";
    private static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    private static final String DRM_LICENSE_URL_EXTRA = "drm_license_url";
    private static final String DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties";
    private static final String DRM_MULTI_SESSION_EXTRA = "drm_multi_session";

    /**
     * The host activity implements this to supply the HTTP factory for license requests;
     * buildDrmSessionManagerV18 throws a RuntimeException when the host does not implement it.
     */
    public interface IIDrmEnabledActivity {
        HttpDataSource.Factory buildHttpDataSourceFactory(Object bandwidthMeter);
    }

    private DataModelFragment dataModelFragment;
    private PlayerView playerView;
    private DefaultBandwidthMeter bandwidthMeter;
    private AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    private MyTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private boolean usingRestoredPreferences;
    private SimpleExoPlayer player;
    private boolean inErrorDialog;
    private boolean isUpnpOperation;
    private boolean playerResumed;
    private ImageButton previousTrackButton;
    private ImageButton nextTrackButton;
    private StateImageButton replayStateButton;
    private StateImageButton shuffleButton;

    /**
     * startWindow, resumePosition and startAutoPlay are captured by updateStartPosition on pause
     * and saved in instance state; prepareMediaItem also overwrites resumePosition and
     * startAutoPlay from each prepare request.
     */
    private int startWindow;
    private long resumePosition;
    private boolean startAutoPlay;

    /**
     * Replaces DefaultTrackSelector's text track choice and records every text track the device
     * can truly render as a SubtitleTrack list for the fragment; audio and video selection stay
     * with the base class.
     */
    private class MyTrackSelector extends DefaultTrackSelector {

        /**
         * Sentinels for fixedSubtitleSelection. Real track numbers start at 0, so -1 never matches
         * a track, and -2 switches selectTextTrack to its automatic branch.
         */
        private static final int SUBTITLES_DISABLED = -1;
        private static final int SUBTITLE_AUTO_SELECT = -2;
        // from DefaultTrackSelector
        private static final int WITHIN_RENDERER_CAPABILITIES_BONUS = 1000;

        /**
         * When false, selectTextTrack chooses nothing at all, whether fixedSubtitleSelection holds
         * an index or not.
         */
        private boolean areSubtitlesEnabled;
        private String preferredSubtitleLanguage;
        private int fixedSubtitleSelection = SUBTITLE_AUTO_SELECT;
        private SubtitleTrackType preferredSubtitleType = SubtitleTrackType.Embedded;

        MyTrackSelector() {
            super();
        }

        MyTrackSelector(BandwidthMeter bandwidthMeter) {
            // Adaptive selections now take the bandwidth meter from the player.
            super(new AdaptiveTrackSelection.Factory());
        }

        MyTrackSelector(ExoTrackSelection.Factory trackSelectionFactory) {
            super(trackSelectionFactory);
        }

        /**
         * Each group and track is visited in order. Tracks that are playable, counting
         * exceedRendererCapabilitiesIfNecessary, are scored, and only tracks the renderer truly
         * supports are numbered and listed. A fixed number chooses its track whatever its score,
         * while automatic mode keeps the best score among tracks of the preferred type. The list
         * is then sorted, the chosen row found and posted, and the choice returned to ExoPlayer.
         */
        @Override
        protected Pair<ExoTrackSelection.Definition, TextTrackScore> selectTextTrack(
                TrackGroupArray groups, int[][] formatSupport, Parameters params,
                String selectedAudioLanguage)
                throws ExoPlaybackException {
            List<SubtitleTrack> subtitles = new ArrayList<>();
            List<TrackPosition> positions = new ArrayList<>();

            int selectedSubtitleIndex = -1;
            int rendererIndex = -1;
            TrackGroup selectedTrackGroup = null;
            TextTrackScore selectedTextTrackScore = null;

            int subtitleIndex = 0;

            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                TrackGroup group = groups.get(groupIndex);
                int[] trackFormatSupport = formatSupport[groupIndex];
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    if (isSupported(trackFormatSupport[trackIndex],
                            params.exceedRendererCapabilitiesIfNecessary)) {
                        Format format = group.getFormat(trackIndex);
                        TextTrackScore trackScore =
                                new TextTrackScore(format, params, trackFormatSupport[trackIndex],
                                                   selectedAudioLanguage);
                        // Passing false here drops tracks that are only playable by exceeding
                        // renderer capabilities, so they get a score but are never listed or
                        // chosen.
                        if (isSupported(trackFormatSupport[trackIndex], false)) {
                            subtitles.add(new SubtitleTrack(subtitleIndex, format));
                            positions.add(new TrackPosition(group, trackIndex));

                            boolean isBetterTrack = false;
                            if (areSubtitlesEnabled) {

                                // Track numbers are unique, so at most one track matches a fixed
                                // selection. With SUBTITLES_DISABLED (-1) none matches and the
                                // automatic branch is skipped, leaving no text track.
                                if (subtitleIndex == fixedSubtitleSelection) {
                                    isBetterTrack = true;
                                } else if (fixedSubtitleSelection == SUBTITLE_AUTO_SELECT
                                        && preferredSubtitleType == subtitles.get(subtitles.size() - 1).getSubtitleTrackType()) {
                                    // Auto mode keeps, among tracks of the preferred type, the
                                    // highest-scoring track that also meets the parameter
                                    // constraints. A track with an equal score does not replace
                                    // the earlier one, so the first of equal tracks stays.
                                    isBetterTrack =
                                            (selectedTextTrackScore == null
                                             || trackScore.compareTo(selectedTextTrackScore) > 0)
                                            && trackScore.isWithinConstraints;
                                }
                            }

                            if (isBetterTrack) {
                                selectedSubtitleIndex = subtitleIndex;
                                selectedTrackGroup = group;
                                selectedTextTrackScore = trackScore;
                                // The local named rendererIndex actually stores the track's index
                                // inside its group, which is what ExoTrackSelection.Definition
                                // expects next to the group.
                                rendererIndex = trackIndex;
                            }

                            // The counter only advances for listed tracks, so listed tracks are
                            // numbered 0..n-1 with no gaps, in discovery order.
                            ++subtitleIndex;
                        }
                    }
                }
            }

            // The two lists are sorted together so each subtitle stays paired with its group and
            // track position. selectedSubtitleIndex then becomes the selected track's sorted
            // position, the row the subtitle list shows it in.
            sortSubtitles(subtitles, positions);
            // Worked case: discovered A (embedded), B (forced), C (external), with C chosen as
            // number 2. After sorting the order is B, C, A, so selectedSubtitleIndex becomes 1.
            // When nothing was chosen it stays -1, because no track number is negative.
            for (int i = 0; i < subtitles.size(); i++) {
                if (subtitles.get(i).getTrackNumber() == selectedSubtitleIndex) {
                    selectedSubtitleIndex = i;
                    break;
                }
            }

            // Track selection runs on ExoPlayer's playback thread, so the result is posted through
            // handler instead of touching the fragment directly.
            postSubtitleSelection(selectedSubtitleIndex, subtitles);

            // A null result tells ExoPlayer to leave text disabled. The score is always set
            // whenever a group is, which the non-null check asserts.
            return selectedTrackGroup == null
                   ? null
                   : Pair.create(new ExoTrackSelection.Definition(selectedTrackGroup, rendererIndex),
                                 Assertions.checkNotNull(selectedTextTrackScore));

        }

        /**
         * Carries a subtitle and its track position through the sort. Lower priority sorts first:
         * forced tracks come first (even embedded forced ones), then non-embedded, then embedded.
         */
        private class SubtitleSortCarrier implements Comparable<SubtitleSortCarrier>
        {
            SubtitleTrack subtitle;
            TrackPosition position;
            int priority;

            SubtitleSortCarrier(SubtitleTrack subtitle, TrackPosition position) {
                this.subtitle = subtitle;
                this.position = position;
                if (subtitle.isForced()) {
                    priority = 0;
                } else if (subtitle.getSubtitleTrackType() != SubtitleTrackType.Embedded) {
                    priority = 1;
                } else {
                    priority = 2;
                }
            }

            @Override
            public int compareTo(SubtitleSortCarrier carrier) {
                return Integer.compare(priority, carrier.priority);
            }
        }

        /**
         * Collections.sort is stable, so tracks of equal priority keep their discovery order. Both
         * lists are rewritten in place so each index still pairs a subtitle with its position.
         */
        private void sortSubtitles(List<SubtitleTrack> subtitles, List<TrackPosition> positions) {
            List<SubtitleSortCarrier> sortCarriers = new ArrayList<>(subtitles.size());
            for (int i = 0; i < subtitles.size(); ++i) {
                sortCarriers.add(new SubtitleSortCarrier(subtitles.get(i), positions.get(i)));
            }
            Collections.sort(sortCarriers);
            for (int i = 0; i < sortCarriers.size(); ++i) {
                subtitles.set(i, sortCarriers.get(i).subtitle);
                positions.set(i, sortCarriers.get(i).position);
            }
        }

        /**
         * The list handed over is the one freshly built in this selectTextTrack call, so the
         * fragment always receives the latest set.
         */
        private void postSubtitleSelection(final int selectedSubtitleIndex, final List<SubtitleTrack> subtitles) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onExoSubtitleSelectionChanged(selectedSubtitleIndex, subtitles);
                }
            });
        }

        /**
         * This also switches subtitles on, which is why passing SUBTITLES_DISABLED still reaches
         * selectTextTrack and yields no track. invalidate() makes the player rerun selection so
         * the change applies at once.
         */
        private void setFixedSubtitleSelection(int idx) {
            areSubtitlesEnabled = true;
            fixedSubtitleSelection = idx;
            invalidate();
        }

        /**
         * Saved by onSaveInstanceState and fed back through createExoPlayer after recreation.
         */
        int getFixedSubtitleSelection() {
            return fixedSubtitleSelection;
        }

        /**
         * Called by prepareMediaItem before each prepare. Preferred language and disabled
         * selection flags go into the base parameters that TextTrackScore reads.
         * areSubtitlesEnabled now follows the preference, so a false preference also suppresses a
         * fixed index.
         */
        private void setSubtitleParameters(ServicePreferences prefs) {

            areSubtitlesEnabled = prefs.getAutoselectSubtitles();
            preferredSubtitleLanguage = prefs.getPreferredSubtitleLanguage();
            preferredSubtitleType = prefs.getPreferredSubtitleTrackType();
            DefaultTrackSelector.ParametersBuilder builder = getParameters().buildUpon();
            builder.setPreferredTextLanguage(preferredSubtitleLanguage);
            builder.setDisabledTextTrackSelectionFlags(areSubtitlesEnabled ? C.SELECTION_FLAG_AUTOSELECT : C.SELECTION_FLAG_FORCED);
            // With autoselect off, automatic mode becomes disabled. An explicit index is left as
            // it is.
            if (!areSubtitlesEnabled&& fixedSubtitleSelection == SUBTITLE_AUTO_SELECT) {
                fixedSubtitleSelection = SUBTITLES_DISABLED;
            }
            setParameters(builder.build());

        }
    }

    /**
     * trackMetadata and mediaResource hold the last prepared item; startVideo and restartTrack
     * prepare it again from these fields.
     */
    private TrackMetadata trackMetadata;
    private MediaResource mediaResource;
    private int resumeState;
    private static final long TRANSPORT_UPDATE_RATE_MS = 1000;
    private int mediaPlayerState;
    private AspectRatioFrameLayout mAspectRatioFrameLayout;
    private TextView titleView;
    protected ButtonStateAnimator playPauseAnimator;
    private ServicePreferences mServicePrefs;
    /**
     * Holds one subtitle download result until a datasource listener exists. A newer result
     * replaces an older one.
     */
    private DeferredDownload deferredDownload;
    private CastButton castButton;
    private AppCompatImageButton subtitleButton;

    /**
     * Prefix and separator of side-loaded subtitle track ids, shared by makeTrackId and
     * unpackTrackId.
     */
    private static final String SUBTITLE_ID_PREFIX = "ext";
    private static final char SUBTITLE_SEPERATOR = ';';


    /**
     * Only state changes, seek completion and errors are acted on. The other callbacks are
     * intentionally empty overrides.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

        @Override
        public void onTracksChanged(TrackGroupArray ignored, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            onExoPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onSeekProcessed() {
            notifyOnSeekComplete();
        }

        // A RemoteException from the service is swallowed, so a dead service connection never
        // interrupts playback.
        private void notifyOnSeekComplete() {
            if (foregroundPlayerServices != null) {
                try {
                    foregroundPlayerServices.seekComplete();
                } catch (RemoteException ignored) {}
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            onExoError(e);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {}

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        @Override
        public void onRepeatModeChanged(int repeatMode) {}

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
    };

    /**
     * Player states run from 1 to 4, so -1 makes the very first onPlayerStateChanged pass the
     * change test in onExoPlayerStateChanged.
     */
    private int lastExoPlaybackState = -1; // force a play state change
    private boolean lastExoPlayWhenReady = false;
    private boolean keepScreenOn;
    private DefaultDataSourceFactory defaultDatasourceFactory;
    private SingleSampleMediaSource.Factory singleSampleMediaSourceFactory;
    private List<SubtitleTrack> subtitles;
    /**
     * Carries a restored fixed subtitle number into the next createExoPlayer; the automatic value
     * means nothing is forced.
     */
    private int resumeSelectedTrack = MyTrackSelector.SUBTITLE_AUTO_SELECT;

    /**
     * The repeat mode's integer is the button's state index. INVISIBLE rather than GONE keeps the
     * controller layout steady when a direction is unavailable.
     */
    @Override
    protected void onUpdatePlayerState(PlayerState state) {
        replayStateButton.setState(state.getRepeatMode().toInteger());
        shuffleButton.setState(state.isShuffleMode() ? 1 : 0);
        previousTrackButton.setVisibility(state.canPrevious() ? View.VISIBLE : View.INVISIBLE);
        nextTrackButton.setVisibility(state.canNext() ? View.VISIBLE : View.INVISIBLE);
    }

    private void onShuffleButtonClicked(View v) {
        dataModelFragment.toggleShuffleMode(getContext(), v);
    }

    private void onReplayStateButtonClicked(View v) {
        dataModelFragment.nextRepeatMode(getContext(), v);
    }

    /**
     * Registering the listener is the point at which a subtitle download held in deferredDownload
     * can finally be handed to the data model.
     */
    @Override
    protected void setDatasourceListener(IForegroundPlayerServices service, IDatasourceListener listener) throws RemoteException {
        service.setVideoDatasourceListener(listener);
        deferredDownloadComplete();
    }


    /**
     * Plain holder for the three values onSubtitleDownloaded needs, kept until delivery is
     * possible.
     */
    private static class DeferredDownload {

        DeferredDownload(PlayerMetadata metadata, String fileName, String languageCode) {
            this.metadata = metadata;
            this.fileName = fileName;
            this.languageCode = languageCode;
        }

        private PlayerMetadata metadata;
        private String fileName;
        private String languageCode;

        public PlayerMetadata getMetadata() {
            return metadata;
        }

        public String getFileName() {
            return fileName;
        }

        String getLanguageCode() {
            return languageCode;
        }
    }

    /**
     * The second field receives the track index within the group, as passed by selectTextTrack.
     */
    private static class TrackPosition {
        TrackGroup trackGroup;
        int groupIndex;

        TrackPosition(TrackGroup trackGroup, int groupIndex) {
            this.trackGroup = trackGroup;
            this.groupIndex = groupIndex;
        }
    }

    /**
     * ExoPlayer repeats callbacks with unchanged values, and the guard ignores them. Animator
     * state 0 shows the pause icon while playing and state 1 the play icon. Buffering and ready
     * are treated alike.
     */
    private void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState != lastExoPlaybackState || lastExoPlayWhenReady != playWhenReady) {
            if (playPauseAnimator != null) {
                playPauseAnimator.moveToState(playWhenReady ? 0 : 1, true);
            }
            lastExoPlaybackState = playbackState;
            lastExoPlayWhenReady = playWhenReady;
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                case Player.STATE_READY:
                    if (!playWhenReady) {
                        notifyTransportState(IMediaPlayer.PAUSED_STATE);
                        notifyTransportPosition();
                        stopTransportTimer();
                        keepScreenOn(false);
                    } else {
                        notifyTransportState(IMediaPlayer.PLAYING_STATE);
                        startTransportTimer();
                        keepScreenOn(true);
                    }
                    // startAutoPlay only follows play/pause while resumed, so callbacks arriving
                    // after onPause cannot overwrite the value saved there.
                    if (playerResumed) {
                        startAutoPlay = playWhenReady;
                    }
                    updatePlayerControls();
                    break;
                case Player.STATE_IDLE:
                    keepScreenOn(false);
                    notifyTransportPosition();
                    stopTransportTimer();
                    break;
                case Player.STATE_ENDED:
                    notifyTransportPosition();
                    stopTransportTimer();
                    if (playerResumed) {
                        startAutoPlay = false;
                    }
                    // Complete is sent before idle. notifyTransportState drops repeats, so each is
                    // reported once per ending.
                    notifyTransportState(IMediaPlayer.PLAYBACK_COMPLETE_STATE);
                    notifyTransportState(IMediaPlayer.IDLE_STATE);
                    break;
            }
        }
    }

    /**
     * The cached flag avoids touching the window on every callback. setFlags with value 0 and the
     * keep-screen-on mask clears just that flag.
     */
    private void keepScreenOn(boolean newState) {
        if (newState != keepScreenOn) {
            keepScreenOn = newState;
            Activity activity = getActivity();
            if (activity != null) {
                if (keepScreenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().setFlags(0,
                                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * The first report comes one second after playback starts; transportRunner then reposts itself
     * every second.
     */
    private void startTransportTimer() {
        handler.postDelayed(transportRunner, TRANSPORT_UPDATE_RATE_MS);
    }

    /**
     * Removes every pending post of transportRunner, then reports the final position so the
     * service does not keep a stale value.
     */
    private void stopTransportTimer() {
        handler.removeCallbacks(transportRunner);
        notifyTransportPosition();
    }

    /**
     * Reshows the subtitle button that hideCCButton hid at prepare time, once the player is
     * buffering or ready.
     */
    private void updatePlayerControls() {
        if (player != null) {

            subtitleButton.setVisibility(View.VISIBLE);

        }
    }

    private Runnable transportRunner = new Runnable() {
        @Override
        public void run() {
            notifyTransportPosition();
            handler.postDelayed(this, TRANSPORT_UPDATE_RATE_MS);
        }
    };

    /**
     * While the duration is unknown ExoPlayer returns the negative TIME_UNSET, so the duration > 0
     * test skips reporting until the media is timed.
     */
    private void notifyTransportPosition() {
        if (player != null) {
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            if (duration > 0 && foregroundPlayerServices != null) {
                try {
                    foregroundPlayerServices.updatePosition(position, duration);
                } catch (RemoteException ignored) {}
            }
        }
    }

    /**
     * Returns the first renderer of the given type, or -1 when no player exists or no renderer
     * matches.
     */
    private int getRendererIndex(int trackType) {
        if (player == null) {
            return -1;
        }
        for (int i = 0; i < player.getRendererCount(); ++i) {
            if (player.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every playback error is reported with code 501 and the same format message; the exception
     * detail is not shown to the user.
     */
    private void onExoError(ExoPlaybackException e) {
        showError(501, getString(R.string.format_not_supported_error));

    }

    /**
     * Worked case: a 1920x1080 frame with square pixels gives 1.778, and a 1080x1920 view gives
     * 0.5625, so the video is wider and Wide is chosen. Ratios within 0.0001 of each other, or an
     * unknown width, disable scaling.
     */
    private void updateScaleMode(Format videoFormat) {
        if (videoFormat == null || videoFormat.width == Format.NO_VALUE) {
            setScaleMode(ScaleMode.Disabled);
        } else {
            float aspectRatio = videoFormat.width * videoFormat.pixelWidthHeightRatio / videoFormat.height;
            float layoutAspectRatio = (float) playerView.getWidth() / playerView.getHeight();
            if (Math.abs(aspectRatio - layoutAspectRatio) < 0.0001) {
                setScaleMode(ScaleMode.Disabled);
            } else {
                setScaleMode(aspectRatio > layoutAspectRatio ? ScaleMode.Wide : ScaleMode.Tall);
            }
        }
    }

    /**
     * The item travels under the "mediaItem" argument key, so it survives fragment recreation.
     */
    public static VideoPlayerFragment newInstance(MediaItem mediaItem) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable("mediaItem", mediaItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A restored state brings back selector parameters, position and the fixed subtitle number. A
     * fresh start uses default parameters, autoplay on and an unset position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            usingRestoredPreferences = true;
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            resumePosition = savedInstanceState.getLong(KEY_POSITION);
            resumeSelectedTrack = savedInstanceState.getInt(KEY_SELECTED_SUBTITLE);
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            usingRestoredPreferences = false;
            startAutoPlay = true;
            clearStartPosition();
        }

    }

    /**
     * Any earlier player is released first, so a recreated view never leaves two players alive.
     * The player is then attached to the inflated PlayerView and every control's click handler is
     * wired up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        releaseExoPlayer();
        createExoPlayer();
        dataModelFragment = DataModelFragment.getInstance(getContext());

        View v = inflater.inflate(R.layout.fragment_video_player, container, false);
        playerView = (PlayerView) v.findViewById(R.id.player_view);

        playerView.setControllerShowTimeoutMs(10000);
        playerView.setPlayer(player);
        // A negative timeout keeps the controller visible until it is hidden explicitly;
        // visibility is driven by the activity through onControlVisibilityChanged.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Only ACTION_DOWN is consumed, so one touch toggles the controls once and the
                // rest of the gesture is left unhandled.
                if (action == MotionEvent.ACTION_DOWN) {
                    toggleControlVisibility();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Sets the subtitles' base look; onFillScaleModeChanged later overrides the text size by
        // orientation.
        SubtitleView subtitleView = playerView.getSubtitleView();
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        subtitleView.setAlpha(0.6f);


        subtitleView.setBackgroundColor(getContext().getResources().getColor(R.color.translucentStatusBarColor));

        mAspectRatioFrameLayout = (AspectRatioFrameLayout) playerView.findViewById(R.id.exo_content_frame);
        super.attachToPlayerControls(playerView, v);
        subtitleButton = (AppCompatImageButton) playerView.findViewById(R.id.player_subtitles);
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectSubtitles();
            }
        });

        shuffleButton = (StateImageButton) playerView.findViewById(R.id.player_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShuffleButtonClicked(v);
            }
        });

        replayStateButton = (StateImageButton) playerView.findViewById(R.id.player_loop_state);
        replayStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReplayStateButtonClicked(v);
            }
        });

        AppCompatImageButton playPauseButton = (AppCompatImageButton) playerView.findViewById(R.id.player_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        // Index 0 of each array is the pause form and index 1 the play form, matching
        // moveToState(playWhenReady ? 0 : 1) in onExoPlayerStateChanged.
        playPauseAnimator = new ButtonStateAnimator(playPauseButton,
                                                    new int[]{R.drawable.floating_play_to_pause_button,
                                                              R.drawable.floating_pause_to_play_button},
                                                    new int[]{R.drawable.floating_pause,
                                                              R.drawable.floating_play},
                                                    new String[]{getContext().getString(R.string.pause_accessitility_tip),
                                                                 getContext().getString(R.string.play_accessibility_tip)});
        playPauseAnimator.setResumed(false);
        titleView = (TextView) playerView.findViewById(R.id.player_title_view);

        AppCompatImageButton trackButton = (AppCompatImageButton) playerView.findViewById(R.id.audio_track_button);
        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectAudioTrack();
            }
        });

        previousTrackButton = (ImageButton) playerView.findViewById(R.id.exo_previous_x);
        nextTrackButton = (ImageButton) playerView.findViewById(R.id.exo_next_x);
        previousTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDataModel().previousTrack();
            }
        });
        nextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDataModel().nextTrack();
            }
        });

        castButton = (CastButton) v.findViewById(R.id.exo_cast_button);

        // Applies the resize mode and subtitle size for the current orientation before the first
        // layout.
        onFillScaleModeChanged();
        refreshScaleModeButtonIcons();

        return v;
    }

    /**
     * INDEX_UNSET and TIME_UNSET mark that no resume window or position exists yet.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * The dialog edits trackSelector's parameters directly for the first audio renderer. Disabling
     * audio and adaptive mixes are not offered, and nothing happens without an audio renderer.
     */
    private void onSelectAudioTrack() {
        int rendererIndex = getRendererIndex(C.TRACK_TYPE_AUDIO);
        if (rendererIndex == -1) {
            return;
        }

        TrackSelectionDialogBuilder builder =
                new TrackSelectionDialogBuilder(getContext(),
                                                getContext().getString(R.string.audio_track_dlg_title),
                                                trackSelector,
                                                rendererIndex);
        builder.setAllowAdaptiveSelections(false);
        builder.setShowDisableOption(false);
        builder.build().show();

    }

    private void onSelectSubtitles() {
        com.daltevo.netplayer.fragments.SubtitleSelectDialogFragment.show(this);
    }

    /**
     * Lets the user pick any openable file; the returned URI is handed to the data model for
     * import in onSelectSubtitleComplete.
     */
    @Override
    public void onSelectSubtitleFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_SUBTITLE_REQUEST_CODE);
    }

    @Override
    public void onDownloadSubtitles() {
        DownloadSubtitleActivity.startActivityForResult(this, DOWNLOAD_SUBTITLE_REQUEST_CODE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The player outlives the view and is released only here or when a new view is created.
     */
    @Override
    public void onDestroy() {
        releaseExoPlayer();
        super.onDestroy();
    }

    /**
     * These transport commands dereference player directly, so they rely on being called between
     * onCreateView and onDestroy, while a player exists.
     */
    @Override
    protected void onSeekCommand(int progress) {
        player.seekTo(progress);
    }

    @Override
    protected void onPauseCommand() {
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onPlayCommand() {
        player.setPlayWhenReady(true);
    }

    private void togglePlayPause() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    /**
     * States are forwarded only while resumed and only when they differ from the last one sent.
     * The wake lock is held only in PLAYING_STATE and released for every other state.
     */
    private void notifyTransportState(int state) {

        if (playerResumed && lastMediaPlayerState != state) {
            lastMediaPlayerState = state;

            if (state == IMediaPlayer.PLAYING_STATE) {
                setWakeLock(true);
            } else {
                setWakeLock(false);
            }

            if (foregroundPlayerServices != null) {
                try {
                    foregroundPlayerServices.setForegroundState(lastMediaPlayerState);
                } catch (RemoteException ignored) {
                }
            }
        }

    }

    /**
     * A new datasource goes through the same path as a resume, preparing the item from scratch.
     */
    @Override
    protected void onSetDatasourceCommand(TrackMetadata trackMetadata,
                                          MediaResource mediaResource,
                                          int position,
                                          int state,
                                          boolean isUpnpOperation) {
        this.isUpnpOperation = isUpnpOperation;
        this.isUpnpOperation = isUpnpOperation;
        onResumeCommand(trackMetadata, mediaResource, position, state, isUpnpOperation);
    }

    @Override
    protected void onResumeCommand(TrackMetadata trackMetadata,
                                   MediaResource mediaResource,
                                   int position,
                                   int state,
                                   boolean isUpnpOperation) {
        this.isUpnpOperation = isUpnpOperation;
        prepareMediaItem(trackMetadata, mediaResource, position, state);
    }


    /**
     * AVI and Flash video are rejected before preparing; every other MIME type is attempted.
     */
    private static boolean isSupportedFormat(String mimeType) {
        return !(MimeTypes.isAviFile(mimeType) || MimeTypes.isFlashVideo(mimeType));
    }

    /**
     * The stored metadata and resource are replaced first so later restarts reuse them. SMB URLs
     * get an SMB data source and all others the shared default factory. The video source is merged
     * with one side-loaded WebVTT source per cached non-embedded subtitle.
     */
    private void prepareMediaItem(TrackMetadata trackMetadata,
                                  MediaResource mediaResource,
                                  int position,
                                  int state) {
        this.resumeState = state;
        resumePosition = position;
        this.trackMetadata = trackMetadata;
        this.mediaResource = mediaResource;
        Uri uri = Uri.parse(mediaResource.getUrl());

        DataSource.Factory datasourceFactory = uri.getScheme().equals("smb")
                                               ? new SmbDataSourceFactory(getContext(), bandwidthMeter)
                                               : defaultDatasourceFactory;

        MediaSource videoSource = new ProgressiveMediaSource.Factory(datasourceFactory)
                .createMediaSource(uri);
        hideCCButton();

        List<MediaSource> allSubtitles = new ArrayList<>();
        allSubtitles.add(videoSource);

        List<SubtitleCacheDatabase.SubtitleCacheEntry> cachedSubtitles = SubtitleCacheManager.getInstance(getContext()).getAllCachedSubtitles(trackMetadata.getDeviceID(), trackMetadata.getNodeID());

        for (SubtitleCacheDatabase.SubtitleCacheEntry subtitle : cachedSubtitles) {
            if (subtitle.getSubtitleTrackType() != SubtitleTrackType.Embedded) {
                String lang = subtitle.getLanguage();
                if (Utility.isNullOrEmpty(lang)) {
                    lang = C.LANGUAGE_UNDETERMINED;
                }
                // The track id carries the cache entry id and name, so a selected format can be
                // traced back to its cache row through unpackTrackId. A missing language becomes
                // "und".
                Format textFormat =
                        Format.createTextSampleFormat(makeTrackId(subtitle.getSubtitleTrackType(), subtitle.getId(), subtitle.getName()),
                                                      "text/vtt",
                                                      C.SELECTION_FLAG_AUTOSELECT,
                                                      lang);
                Uri textUri = Uri.fromFile(new File(subtitle.getFileName()));
                MediaSource textMediaSource = singleSampleMediaSourceFactory.createMediaSource(textUri, textFormat, C.TIME_UNSET);
                allSubtitles.add(textMediaSource);
            }
        }

        MediaSource[] dataSourceArray =
                allSubtitles.toArray(new MediaSource[allSubtitles.size()]);

        MediaSource mediaSource = new MergingMediaSource(dataSourceArray);

        titleView.setText(trackMetadata.getTitle());

        notifyTransportState(IMediaPlayer.PREPARING_STATE);

        // Unsupported formats report PREPARING then ERROR and are never handed to the player.
        if (!isSupportedFormat(mediaResource.getMimeType())) {
            onFormatNotSupported();
            notifyTransportState(IMediaPlayer.ERROR_STATE);
        } else {
            notifyTransportState(IMediaPlayer.PREPARED_STATE);
            boolean autoplay = state == IMediaPlayer.PLAYING_STATE;
            startAutoPlay = autoplay;
            trackSelector.setSubtitleParameters(mServicePrefs);
            // Position 0 starts at the beginning. Any other position prepares paused, seeks, and
            // only then applies autoplay, so playback does not briefly start from zero.
            boolean haveStartPosition = position != 0;
            if (haveStartPosition) {
                autoplay = startAutoPlay;
                player.stop();
                player.setPlayWhenReady(false);
                player.prepare(mediaSource);
                player.seekTo(resumePosition);
                player.setPlayWhenReady(autoplay);
            } else {
                player.stop();
                player.setPlayWhenReady(autoplay);
                player.prepare(mediaSource);
            }
            updatePlayerControls();

        }

    }

    /**
     * INVISIBLE keeps the button's place while a new item prepares; updatePlayerControls shows it
     * again.
     */
    private void hideCCButton() {
        subtitleButton.setVisibility(View.INVISIBLE);
    }

    private void notifyPrepared() {
        if (foregroundPlayerServices != null) {
            try {
                foregroundPlayerServices.onPrepared();

            } catch (RemoteException e) { }
        }
    }

    /**
     * Overload without the UPnP flag: a null metadata is ignored, and otherwise playback is forced
     * on from the given position.
     */
    protected void onResumeCommand(TrackMetadata trackMetadata,
                                   MediaResource mediaResource,
                                   int position,
                                   int state) {


        if (trackMetadata != null) {
            resumeState = state;
            resumePosition = position;
            this.trackMetadata = trackMetadata;
            this.mediaResource = mediaResource;
            mediaPlayerState = IMediaPlayer.PLAYING_STATE;
            startAutoPlay = true;
            startVideo();
        }
    }


    /**
     * startAutoPlay is turned into a PLAYING or PAUSED state, and prepareMediaItem turns that
     * state back into the same startAutoPlay value. playWhenReady is then applied again after
     * preparing.
     */
    private void startVideo() {
        if (trackMetadata != null) {
            prepareMediaItem(trackMetadata, mediaResource, (int) resumePosition, startAutoPlay ? IMediaPlayer.PLAYING_STATE : IMediaPlayer.PAUSED_STATE);
            player.setPlayWhenReady(startAutoPlay);
        }
    }


    private void onFormatNotSupported() {
        showError(getContext().getString(R.string.video_format_not_supported_error));
    }

    private void showError(String displayReason) {
        showError(501, displayReason);
    }

    /**
     * UPnP sessions get a toast and an error report to the data model so the remote side learns of
     * it. Local sessions show a dialog, and further local errors are dropped while inErrorDialog
     * stays set.
     */
    private void showError(int errorCode, String displayReason) {
        if (isUpnpOperation) {
            Toast.makeText(getContext(), displayReason, Toast.LENGTH_LONG).show();
            dataModelFragment.onForegroundUpnpError(errorCode, displayReason);
        } else {
            if (inErrorDialog) { // prevent more than one error dialog at a time.
                return;
            }
            inErrorDialog = true;
            Utility.showErrorDialog(getChildFragmentManager(), displayReason, false);
        }
    }

    private int lastMediaPlayerState = IMediaPlayer.INITIALIZING_STATE;


    /**
     * The activity drives controller visibility; PlayerView's own timeout is disabled in
     * onCreateView.
     */
    @Override
    public void onControlVisibilityChanged(boolean newState) {
        if (newState) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }

    /**
     * A fresh selector receives restored parameters and any fixed subtitle number before the
     * player is built, so the first selection already uses them. The subtitle sample factory
     * shares the default factory, which reads the cached subtitle file URIs.
     */
    private void createExoPlayer() {
        bandwidthMeter = new DefaultBandwidthMeter();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new MyTrackSelector();

        if (trackSelectorParameters != null) {
            trackSelector.setParameters(trackSelectorParameters);
        }

        if (resumeSelectedTrack != MyTrackSelector.SUBTITLE_AUTO_SELECT) {
            trackSelector.setFixedSubtitleSelection(resumeSelectedTrack);
        }

        new EventLogger(trackSelector);

        player = new SimpleExoPlayer.Builder(getContext())
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .build();

        player.addListener(playerListener);
        player.setPlayWhenReady(startAutoPlay);

        defaultDatasourceFactory =
                new DefaultDataSourceFactory(getContext(),
                                             Util.getUserAgent(getContext(), "com.daltevo.NetPlayer"),
                                             bandwidthMeter);
        singleSampleMediaSourceFactory = new SingleSampleMediaSource.Factory(defaultDatasourceFactory);
    }


    /**
     * Without a scheme extra nothing is done. If no session manager can be built, the user gets a
     * toast with the matching reason and the host activity is finished. SDK levels below 18 always
     * fail here.
     */
    private void initializeDrmManager() {
        Intent intent = getActivity().getIntent();
        boolean needNewDrmSessionManager =
                intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA);
        if (!needNewDrmSessionManager) {
            // No DRM session manager is needed.
            return;
        }
        String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA);
        String[] keyRequestPropertiesArray =
                intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA);
        boolean multiSession = intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false);
        DefaultDrmSessionManager drmSessionManager = null;
        int errorStringId;
        if (Util.SDK_INT < 18) {
            errorStringId = R.string.error_drm_not_supported;
        } else {
            try {
                UUID drmSchemeUuid = Util.getDrmUuid(intent.hasExtra(DRM_SCHEME_EXTRA)
                                                     ?
                                                     intent.getStringExtra(DRM_SCHEME_EXTRA)
                                                     : intent.getStringExtra(DRM_SCHEME_UUID_EXTRA));
                if (drmSchemeUuid == null) {
                    errorStringId = R.string.error_drm_unsupported_scheme;
                } else {
                    drmSessionManager =
                            buildDrmSessionManagerV18(drmSchemeUuid,
                                                      drmLicenseUrl,
                                                      keyRequestPropertiesArray,
                                                      multiSession);
                    errorStringId = R.string.error_drm_unknown;
                }
            } catch (UnsupportedDrmException e) {
                errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
            }
        }

        if (drmSessionManager == null) {
            showToast(errorStringId);
            getActivity().finish();
        }
    }

    /**
     * The key request extras are flattened name/value pairs. For five entries the loop takes (0,1)
     * and (2,3), and the unpaired last entry is ignored.
     */
    private DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid,
                                                                                     String licenseUrl, String[] keyRequestPropertiesArray,
                                                                                     boolean multiSession) throws UnsupportedDrmException {
        VideoPlayerFragment.IIDrmEnabledActivity drmActivity = null;
        if (getActivity() instanceof VideoPlayerFragment.IIDrmEnabledActivity) {
            drmActivity = (VideoPlayerFragment.IIDrmEnabledActivity) getActivity();
        }

        if (drmActivity == null) {
            throw new RuntimeException("DRM not supported.");
        }

        HttpDataSource.Factory httpDataSourceFactory = drmActivity.buildHttpDataSourceFactory(null);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory);
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                                                  keyRequestPropertiesArray[i + 1]);
            }
        }
        return
                new DefaultDrmSessionManager(uuid,
                                               FrameworkMediaDrm.newInstance(uuid),
                                               drmCallback,
                                               null,
                                               multiSession);
    }

    private void showToast(int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the live parameters, including audio dialog choices, so onSaveInstanceState and the
     * next createExoPlayer keep them.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * The listener is removed before release so no callback reaches the fragment afterwards. The
     * fields are nulled so createExoPlayer builds a complete new set.
     */
    private void releaseExoPlayer() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
            trackSelector = null;
            videoTrackSelectionFactory = null;
            defaultDatasourceFactory = null;
            bandwidthMeter = null;
        }

    }

    /**
     * Math.max guards against a negative content position being stored as the resume point.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * playerResumed is set before startVideo so the transport states emitted while preparing reach
     * the service. The controller then matches the activity's current visibility before this
     * fragment registers for changes.
     */
    @Override
    public void onResume() {

        super.onResume();
        playPauseAnimator.setResumed(true);
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        playerResumed = true;
        startVideo();

        if (mListener.isChildControlsVisible()) {
            playerView.showController();
        } else {
            playerView.hideController();
        }

        mListener.setControlVisibilityChangedListener(this);

    }

    /**
     * Selector parameters and position are captured before pausePlayer stops the player.
     */
    @Override
    public void onPause() {
        playPauseAnimator.setResumed(false);
        updateTrackSelectorParameters();
        updateStartPosition();
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onStop() {
        keepScreenOn(false);
        castButton.unprepare();
        super.onStop();
    }

    /**
     * The cast button is prepared here and unprepared in onStop, keeping its work to the started
     * period.
     */
    @Override
    public void onStart() {
        super.onStart();
        castButton.prepare(this);
        onFillScaleModeChanged();
    }

    /**
     * LOST_FOCUS_PLAYING tells the service that playback was running. These states are sent before
     * playerResumed is cleared, since notifyTransportState ignores calls while not resumed.
     */
    private void pausePlayer() {
        if (lastMediaPlayerState == IMediaPlayer.PLAYING_STATE) {
            notifyTransportState(IMediaPlayer.LOST_FOCUS_PLAYING_STATE);
        } else {
            notifyTransportState(IMediaPlayer.LOST_FOCUS_STATE);
        }
        playerResumed = false;

        player.stop();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onFillScaleModeChanged();
    }

    /**
     * Landscape follows the fill preference (zoom or fit) with 20sp subtitles. Portrait always
     * fits with 14sp subtitles.
     */
    @Override
    protected void onFillScaleModeChanged() {
        if (playerView != null) {
            int lSize = 20;
            SubtitleView subtitleView = playerView.getSubtitleView();

            if (Utility.isLandscape(getContext())) {
                mAspectRatioFrameLayout.setResizeMode(getFillScaleMode() ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, lSize);
            } else {

                mAspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, lSize - 6);
            }
        }
    }

    @Override
    public void onActivityMediaItemChanged(MediaItem mediaItem) {

    }

    /**
     * The host must be a VideoPlayerActivity. mPrefs is created before setFillScaleMode because
     * this fragment's override writes the mode into it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof VideoPlayerActivity)) {
            throw new RuntimeException(context.toString()
                                       + " must be FragmentInteractionListener");
        }
        mListener = (VideoPlayerActivity) context;
        mServicePrefs = new ServicePreferences(getActivity());
        mPrefs = new NetPlayerPreferences(getActivity());
        setFillScaleMode(mPrefs.getVideoFitVertical());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
        // The last play state ExoPlayer reported is saved as autoplay, so rotation keeps play or
        // pause as it was.
        outState.putBoolean(KEY_AUTO_PLAY, lastExoPlayWhenReady);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, resumePosition);
        outState.putInt(KEY_SELECTED_SUBTITLE, trackSelector.getFixedSubtitleSelection());

    }

    /**
     * Every change to the fill mode is also persisted in the player preferences.
     */
    @Override
    public void setFillScaleMode(boolean fillScaleMode) {
        super.setFillScaleMode(fillScaleMode);
        mPrefs.setVideoFillScaleMode(fillScaleMode);
    }

    /**
     * The list is kept so onSetSubtitleTrack and onSubtitleDeleted can look tracks up by the rows
     * the user saw.
     */
    private void onExoSubtitleSelectionChanged(int selectedIndex, List<SubtitleTrack> subtitles) {
        this.subtitles = subtitles;

        if (getDataModel() != null) {
            getDataModel().onSubtitleTracksChanged(selectedIndex, this.subtitles);
        }
    }

    // Track id format: ext;<track type>;<cached subtitle id>[;<name>]
    private static String makeTrackId(SubtitleTrackType type, long databaseId, String name) {
        // Example: with a type whose int is 1, id 42 and name "English.srt" the result is
        // "ext;1;42;English.srt"; a null name gives "ext;1;42".
        return  SUBTITLE_ID_PREFIX +
                SUBTITLE_SEPERATOR +
                Integer.toString(type.toInt()) +
                SUBTITLE_SEPERATOR +
                Long.toString(databaseId) +
                (name == null ? "" : SUBTITLE_SEPERATOR + name);
    }

    /**
     * Returns the text before the first separator, or the whole string when there is none.
     */
    private static String getIdPart(String source) {
        int pos = source.indexOf(SUBTITLE_SEPERATOR);

        if (pos == -1) {
            return source;
        } else {
            return source.substring(0, pos);
        }
    }

    /**
     * Returns the text after the first separator, or null when none exists, which unpackTrackId
     * treats as a malformed id.
     */
    private static String stripPart(String source) {
        int pos = source.indexOf(SUBTITLE_SEPERATOR);
        if (pos == -1) {
            return null;
        } else {
            return source.substring(pos + 1);
        }
    }

    /**
     * Trace of "ext;1;42;English.srt": the prefix matches, type 1 is parsed from
     * "1;42;English.srt", id 42 from "42;English.srt", and the name is "English.srt". Names may
     * themselves contain separators. Ids without the prefix, such as embedded tracks, return null,
     * and so does any parse failure or null input, through the catch.
     */
    public static SubtitleInfo unpackTrackId(String trackId) {

        try {
            if (!SUBTITLE_ID_PREFIX.equals( getIdPart(trackId))) {
                return null;
            }

            trackId = stripPart(trackId);
            if (trackId == null) {
                return null;
            }

            SubtitleTrackType subtitleTrackType = SubtitleTrackType.fromInt(Integer.parseInt( getIdPart(trackId)));

            trackId = stripPart(trackId);
            if (trackId == null) {
                return null;
            }

            long subtitleDatabaseId = Long.parseLong( getIdPart(trackId));

            String name = stripPart(trackId);

            return new SubtitleInfo(subtitleTrackType, subtitleDatabaseId, name);
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * A null track turns subtitles off. A track absent from the current list is ignored. Choosing
     * a forced track or turning subtitles off clears autoselect; any other choice stores its
     * language and type as the new preference.
     */
    @Override
    protected void onSetSubtitleTrack(SubtitleTrack selectedTrack) {
        if (subtitles != null) {
            int selectedIndex = -1;
            if (selectedTrack != null) {
                for (int i = 0; i < subtitles.size(); ++i) {
                    if (subtitles.get(i).equals(selectedTrack)) {
                        selectedIndex = i;
                        break;
                    }
                }
                if (selectedIndex == -1) {
                    return;
                }
            }
            if (selectedIndex == -1||selectedTrack.isForced()) {
                mServicePrefs.setAutoselectSubtitles(false);
            } else {
                mServicePrefs.setAutoselectSubtitles(true, selectedTrack.getLanguage(), selectedTrack.getSubtitleTrackType());
            }
            // The selector counts tracks in discovery order, the track number, not the sorted list's.
            trackSelector.setFixedSubtitleSelection(selectedIndex == -1 ? MyTrackSelector.SUBTITLES_DISABLED : selectedTrack.getTrackNumber());
        }
    }

    /**
     * Only deletions that touch a listed track matter. Automatic mode is restored and the item is
     * prepared again, so the merged source is rebuilt from the cache without the deleted file.
     */
    @Override
    protected void onSubtitleDeleted(long cachedSubtitleId) {
        if (subtitles != null) {
            boolean found = false;
            for (SubtitleTrack track : subtitles) {
                if (track.getCachedSubtitleId() == cachedSubtitleId) {
                    found = true;
                    break;
                }
            }
            if (found) {
                trackSelector.setFixedSubtitleSelection(MyTrackSelector.SUBTITLE_AUTO_SELECT); // force MyTrackSelector.selectTextTrack to run
                restartTrack();
            }
        }
    }

    /**
     * The current position and play state are captured first, then the full datasource path runs
     * again, so the new cache contents are merged in.
     */
    private void restartTrack() {
        long position = player.getCurrentPosition();
        int state = player.getPlayWhenReady() ? IMediaPlayer.PLAYING_STATE : IMediaPlayer.PAUSED_STATE;

        onSetDatasourceCommand(trackMetadata, mediaResource, (int) position, state, isUpnpOperation);
    }

    /**
     * Only additions for the item now playing count. The preference is pointed at the new
     * subtitle's language and type, and automatic mode plus a restart let the selector choose it
     * from the rebuilt source.
     */
    @Override
    protected void onSubtitleAdded(String deviceID, String nodeID, long cachedSubtitleId) {

        if (trackMetadata != null
                && trackMetadata.getDeviceID().equals(deviceID)
                && trackMetadata.getNodeID().equals(nodeID)) {
            SubtitleCacheManager subtitleCacheManager = SubtitleCacheManager.getInstance(getContext());
            SubtitleCacheDatabase.SubtitleCacheEntry subtitle = subtitleCacheManager.getSubtitle(cachedSubtitleId);
            if (subtitle == null) {
                return;
            }
            mServicePrefs.setAutoselectSubtitles(true, subtitle.getLanguage(), subtitle.getSubtitleTrackType());
            if (trackSelector != null) {
                trackSelector.setFixedSubtitleSelection(MyTrackSelector.SUBTITLE_AUTO_SELECT); // force MyTrackSelector.selectTextTrack to run
            }
            restartTrack();
        }

    }

    /**
     * Download results arrive as file path, player metadata and language code extras. Unknown
     * request codes fall through to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case DOWNLOAD_SUBTITLE_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {

                    String filepath = data.getStringExtra("com.daltevo.netplayer.FILENAME_RESULT");
                    PlayerMetadata playerMetadata = data.getParcelableExtra("com.daltevo.netplayer.METADATA_RESULT");
                    String languageCode = data.getStringExtra("com.daltevo.netplayer.LANGUAGE_CODE_RESULT");

                    onSubtitleDownloaded(playerMetadata, filepath, languageCode);
                }
                break;

            case SELECT_SUBTITLE_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {
                    onSelectSubtitleComplete(data.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The picked URI is only handed to the data model; nothing happens when no data model is
     * available.
     */
    private void onSelectSubtitleComplete(Uri subtitle) {
        DataModelFragment dataModelFragment = getDataModel();
        if (dataModelFragment != null) {
            dataModelFragment.importSubtitle(subtitle);
        }
    }

    /**
     * The field is cleared before delivery, so if delivery is still impossible
     * onSubtitleDownloaded stores the result again instead of looping.
     */
    private void deferredDownloadComplete() {
        if (deferredDownload != null) {
            DeferredDownload dd = deferredDownload;
            deferredDownload = null;
            onSubtitleDownloaded(dd.getMetadata(), dd.getFileName(), dd.getLanguageCode());
        }
    }

    /**
     * Delivery needs both a datasource listener and a data model; otherwise the result waits for
     * setDatasourceListener.
     */
    private void onSubtitleDownloaded(PlayerMetadata playerMetadata, String filepath, String languageCode) {
        if (hasDatasourceListener() && getDataModel() != null) {
            getDataModel().onSubtitleDownloaded(playerMetadata, filepath, languageCode);
        } else {
            deferredDownload = new DeferredDownload(playerMetadata, filepath, languageCode);
        }
    }

    /**
     * Decoded form of a side-loaded subtitle track id; the name is null when the id carried none.
     */
    public static class SubtitleInfo {
        private long cachedSubtitleId;
        private SubtitleTrackType subtitleTrackType;
        private String name;

        private SubtitleInfo(SubtitleTrackType subtitleTrackType, long cachedSubtitleId, String name) {
            this.cachedSubtitleId = cachedSubtitleId;
            this.subtitleTrackType = subtitleTrackType;
            this.name = name;
        }

        public long getCachedSubtitleId() {
            return cachedSubtitleId;
        }

        public SubtitleTrackType getSubtitleTrackType() {
            return subtitleTrackType;
        }

        public String getName() { return name; }
    }
}
