/*
 * Declares the contract for a media player: lifecycle calls, data source setup, transport control,
 * volume, subtitle hooks and calls that mirror a foreground player, with results pushed back
 * through a StateChangedListener. States are plain int codes, used both by onStateChanged and by
 * arguments such as resumeState and setForegroundState, while capability flags are separate bit
 * values.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.content.Context;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.twoplayerservice.IDatasourceListener;

import java.io.IOException;
import java.util.List;

public interface IMediaPlayer {
    /**
     * Codes 0 to 16 are consecutive and distinct, so a state fits in one int and is compared with
     * ==; LocalImagePlayer keeps its state this way.
     */
    public static final int UNINITIALIZED_STATE = 0;
    public static final int INITIALIZING_STATE = 1;
    public static final int IDLE_STATE = 2;
    public static final int SEEK_TRANSITIONING_STATE = 3;
    public static final int PREPARING_STATE = 4;
    public static final int PREPARED_STATE = 5;
    public static final int ERROR_STATE = 6;
    public static final int PLAYING_STATE = 7;
    public static final int PAUSED_STATE = 8;
    public static final int STOPPED_STATE = 9;
    public static final int PLAYBACK_COMPLETE_STATE = 10;
    public static final int LOST_FOCUS_STATE = 11;
    public static final int DISPOSED_STATE = 12;
    public static final int END_OF_VIDEO_STATE = 13;
    public static final int TRANSITIONING_STATE = 14;
    public static final int LOST_FOCUS_PLAYING_STATE = 15;
    public static final int CANCELLED_STATE = 16;

    /**
     * Session codes continue the numbering at 17 so they never clash with the playback codes
     * above.
     */
    public static final int SESSION_CONNECTING_STATE = 17;
    public static final int SESSION_CONNECTION_FAILED_STATE = 18;
    public static final int SESSION_ENDED_STATE = 19;
    public static final int SESSION_CONNECTED_STATE = 20;


    /**
     * Each flag is a distinct power of two, so several can be ORed into one mask and tested with
     * bitwise AND; for example 1 | 2 = 3 allows seeking and pausing, while 3 & 4 = 0 rules out
     * playing.
     */
    public static final int CAN_SEEK_FLAG = 1;
    public static final int CAN_PAUSE_FLAG = 2;
    public static final int CAN_PLAY_FLAG = 4;

    public void onCreate();
    public void reset();
    public void onDestroy();
    public void gotoIdleState();
    public void setDataSource(Context context, TrackMetadata metadata, MediaResource mediaResource, int resumePosition, int resumeState, boolean isUpnpOperation ) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    public boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource mediaResource, boolean isUpnpOperation);
    public void start();
    public void stop();
    public void stopNoStatusChange();

    public void pause();
    public void seekTo(int pos);

    public void setSubtitleTrack(SubtitleTrack track);

    public int getCurrentPosition();
    public int getDuration();
    public boolean canSeek();

    public boolean hasFocus();
    public void stopIfHasFocus();
    public void setForegroundState(int state) ;
    public void setForegroundCanSeek(boolean canSeek);
    public void updateForegroundPlayerPosition(long currentPosition, long duration);

    public void setVolume(int volume);
    public int getVolume();
    public void volumeUp(Context context);
    public void volumeDown(Context context);
    public void setMute(Context context, boolean mute);
    public void toggleMute(Context context);
    public int getMaxVolume();

    public void joystickChange(float x, float y);

    public void setServerAuthority(String authority);

    public void setOnStateChangedListener(StateChangedListener listener);
    /**
     * LocalImagePlayer calls onStateChanged as soon as a listener is registered, so a new listener
     * learns the current state without waiting for a change.
     */
    public abstract static interface StateChangedListener {
        public void onVolumeChanged(int streamType, boolean muted, int currentVolume, int maxVolume);
        public void onSeekComplete();
        public void onStateChanged(int state);
        public void onPositionChanged(int position, int duration);
        public void onMetadataChanged(TrackMetadata metadata);
        /**
         * LocalImagePlayer treats a false result as a failure and moves to ERROR_STATE.
         */
        public boolean tryNextAudioFormat();
        public void requestUserInterface(int mediaItemType, MediaItem item, boolean visible);
        public void onSubtitleTracksChanged(int activeTrack, List<SubtitleTrack> subtitleTrackInfos);
        public void onError(String message);

        public void onNextTrackStarted(TrackMetadata metadata);
    };

    /**
     * LocalImagePlayer treats a non-null listener as having focus and an attached player window;
     * passing null detaches it.
     */
    public void setDatasourceListener(IDatasourceListener datasourceListener);

    void onCancelSubtitleConversion();

    void onSubtitleAdded(String trackType, String language, long id);

    void onSubtitleDeleted(long id);


}
