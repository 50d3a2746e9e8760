/*
 * Holds a snapshot of a media player's status that can be written to and rebuilt from a Parcel.
 * The snapshot is a bit mask of play, pause and capability flags, plus playlist position and
 * count, repeat and shuffle modes, output device, media player state code, a UPnP error code and
 * message, and the current item ID. Setters other than the UPnP error ones raise the shared
 * changed marker only on a real difference, so a holder can apply every update and then check
 * getChanged to decide whether to publish. setChanged(false) clears the marker. writeToParcel and
 * CREATOR must handle the fields in the same order.
 */
package com.daltevo.twoplayerservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.media.RepeatMode;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;

public class PlayerState implements Parcelable {
    /**
     * Each flag is a distinct single bit of state, so flags combine with OR; for example, playing
     * with pause and seek available is 1 | 16 | 32 = 49.
     */
    public static final int IS_PLAYING_FLAG = 1;
    public static final int IS_PAUSED_FLAG = 2;
    public static final int CAN_PLAY_FLAG = 4;
    public static final int CAN_STOP_FLAG = 8;
    public static final int CAN_PAUSE_FLAG = 16;
    public static final int CAN_SEEK_FLAG = 32;
    public static final int CAN_NEXT_FLAG = 64;
    public static final int CAN_PREVIOUS_FLAG = 128;
    public static final int IS_TRANSITIONING_FLAG = 256;
    public static final int IS_ERROR_FLAG = 512;
    public static final int IS_STOPPED_FLAG = 1024;
    public static final int SHOW_CONTROLS_FLAG = 2048;

    /**
     * Bit mask of the *_FLAG constants; each is/can/show accessor tests exactly one bit of it.
     */
    private int state;
    /**
     * Dirty marker raised by setters when a value changes; only setChanged clears it, and it is
     * neither parcelled nor copied by the copy constructor.
     */
    private boolean changed;
    private String outputDeviceID;
    private boolean hasLostFocus;
    private RepeatMode repeatMode = RepeatMode.NoRepeat;
    private int playlistPosition;
    private int playlistItems;
    /**
     * Numeric state code that isTransitioning compares against the IMediaPlayer state constants.
     */
    private int mediaPlayerState;
    private String foregroundUpnpErrorMessage;
    private int foregroundUpnpErrorCode;
    private boolean shuffleMode;
    private long itemID;

    public PlayerState() {
    }

    public int describeContents() {
        return 0;
    }

    public boolean isPlaying() {
        return (state & IS_PLAYING_FLAG) != 0;
    }
    /**
     * Sets or clears the given bits and raises changed only if the mask actually differs. Example:
     * with state 5 (playing, can play), value false and IS_PLAYING_FLAG give 5 & ~1 = 4, so
     * changed is set; setting a bit that is already set leaves changed untouched. A flag argument
     * combining several bits updates all of them at once.
     */
    public void setStateFlags(boolean value, int flag) {
        int oldState = state;
        if (value) {
            state |= flag;
        }
        else {
            state = state & ~flag;
        }
        if (oldState != state) {
            changed = true;
        }
    }

    /**
     * Replaces the whole mask, so any flag missing from the argument is cleared.
     */
    public void setState(int state) {
        if (this.state != state) {
            changed = true;
            this.state = state;
        }
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
    public void setIsPaused(boolean value) {
        setStateFlags(value, IS_PAUSED_FLAG);
    }

    public void setIsPlaying(boolean value) {
        setStateFlags(value, IS_PLAYING_FLAG);
    }

    void setIsError(boolean value) {
        setStateFlags(value, IS_ERROR_FLAG);
    }

    public boolean isPaused() {
        return (state & IS_PAUSED_FLAG) != 0;
    }

    void setStopped(boolean value) {
        setStateFlags(value, IS_STOPPED_FLAG);
    }

    public boolean isStopped() {
        return (state & IS_STOPPED_FLAG) != 0;
    }

    void setShowControls(boolean value) {
        setStateFlags(value, SHOW_CONTROLS_FLAG);
    }

    public boolean showControls() {
        return (state & SHOW_CONTROLS_FLAG) != 0;
    }

    public void setCanPlay(boolean value) {
        setStateFlags(value, CAN_PLAY_FLAG);
    }

    public boolean canPlay() {
        return (state & CAN_PLAY_FLAG) != 0;
    }

    void setIsTransitioning(boolean value) {
        setStateFlags(value, IS_TRANSITIONING_FLAG);
    }

    public boolean isError() {
        return (state & IS_ERROR_FLAG) != 0;
    }


    /**
     * Because && binds tighter than ||, this is true when the transitioning bit is set, or
     * otherwise when the media player state code matches none of the six listed states.
     */
    public boolean isTransitioning() {
        // Any media player state outside the stable ones counts as transitioning.
        return (state & IS_TRANSITIONING_FLAG) != 0 ||
                getMediaPlayerState() != IMediaPlayer.IDLE_STATE &&
                getMediaPlayerState() != IMediaPlayer.LOST_FOCUS_STATE &&
                getMediaPlayerState() != IMediaPlayer.LOST_FOCUS_PLAYING_STATE &&
                getMediaPlayerState() != IMediaPlayer.PLAYING_STATE &&
                getMediaPlayerState() != IMediaPlayer.PAUSED_STATE &&
                getMediaPlayerState() != IMediaPlayer.STOPPED_STATE;
    }

    void setCanStop(boolean value) {
        setStateFlags(value, CAN_STOP_FLAG);
    }

    /**
     * Focus loss is tracked outside the bit mask but still raises changed on a real transition.
     */
    public void setFocusLostFlag(boolean focusLostFlag) {
        if (focusLostFlag != this.hasLostFocus) {
            this.hasLostFocus = focusLostFlag;
            this.setChanged(true);
        }
    }

    public boolean canStop() {
        return (state & CAN_STOP_FLAG) != 0;
    }

    public void setCanPause(boolean value) {
        setStateFlags(value, CAN_PAUSE_FLAG);
    }

    public boolean canPause() {
        return (state & CAN_PAUSE_FLAG) != 0;
    }

    public void setCanSeek(boolean value) {
        setStateFlags(value, CAN_SEEK_FLAG);
    }

    public boolean canSeek() {
        return (state & CAN_SEEK_FLAG) != 0;
    }

    public void setCanNext(boolean value) {
        setStateFlags(value, CAN_NEXT_FLAG);
    }

    public void setCanPrevious(boolean value) {
        setStateFlags(value, CAN_PREVIOUS_FLAG);
    }

    public boolean canNext() {
        return (state & CAN_NEXT_FLAG) != 0;
    }

    public boolean canPrevious() {
        return (state & CAN_PREVIOUS_FLAG) != 0;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }
    public void setRepeatMode(RepeatMode repeatMode) {
        if (this.repeatMode != repeatMode) {
            changed = true;
            this.repeatMode = repeatMode;
        }
    }
    // Copy constructor
    public PlayerState(PlayerState other) {
        // Every field except changed is copied, so the copy starts unchanged even when the source
        // was dirty.
        state = other.state;
        outputDeviceID = other.outputDeviceID;
        hasLostFocus = other.hasLostFocus;
        repeatMode = other.repeatMode;
        playlistPosition = other.playlistPosition;
        playlistItems = other.playlistItems;
        mediaPlayerState = other.mediaPlayerState;
        foregroundUpnpErrorMessage = other.foregroundUpnpErrorMessage;
        foregroundUpnpErrorCode = other.foregroundUpnpErrorCode;
        shuffleMode = other.shuffleMode;
        itemID = other.itemID;
    }

    /**
     * The field order here defines the parcel layout and must match createFromParcel exactly;
     * outputDeviceID is written after mediaPlayerState rather than in declaration order. changed
     * is not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(this.hasLostFocus ? 1 : 0);
        // Repeat mode travels as its integer code and is rebuilt with RepeatMode.fromInteger on
        // the other side.
        dest.writeInt(repeatMode.toInteger());
        dest.writeInt(playlistPosition);
        dest.writeInt(playlistItems);
        dest.writeInt(mediaPlayerState);
        dest.writeString(outputDeviceID);
        dest.writeString(foregroundUpnpErrorMessage);
        dest.writeInt(foregroundUpnpErrorCode);
        // Shuffle is encoded as -1 for on and 0 for off; the reader treats any nonzero value as
        // on.
        dest.writeInt(shuffleMode ? -1 : 0);
        dest.writeLong(itemID);
    }

    public static Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>() {
        public PlayerState createFromParcel(Parcel in) {
            // Built through the no-argument constructor, so changed is false in the received
            // object.
            PlayerState ret = new PlayerState();
            ret.state = in.readInt();
            ret.hasLostFocus = in.readInt() != 0;
            ret.repeatMode = RepeatMode.fromInteger(in.readInt());
            ret.playlistPosition = in.readInt();
            ret.playlistItems = in.readInt();
            ret.mediaPlayerState = in.readInt();
            ret.outputDeviceID = in.readString();
            ret.foregroundUpnpErrorMessage = in.readString();
            ret.foregroundUpnpErrorCode = in.readInt();
            ret.shuffleMode = in.readInt() != 0;
            ret.itemID = in.readLong();
            return ret;
        }

        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };

    public void setPlaylistPosition(int position)
    {
        if (playlistPosition != position) {
            playlistPosition = position;
            changed = true;
        }
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public int getPlaylistItems() {
        return playlistItems;
    }

    public void setPlaylistItems(int playlistItems) {
        if (this.playlistItems != playlistItems) {
            this.playlistItems = playlistItems;
            changed = true;
        }
    }

    public int getMediaPlayerState() {
        return mediaPlayerState;
    }
    public void setMediaPlayerState(int mediaPlayerState) {
        if (this.mediaPlayerState != mediaPlayerState) {
            this.mediaPlayerState = mediaPlayerState;
            changed = true;
        }
    }

    public void setOutputDeviceID(String outputDeviceID) {
        // The field starts as null, so the comparison goes through Utility.compareStrings rather
        // than calling equals on the field.
        if (!Utility.compareStrings(this.outputDeviceID, outputDeviceID)) {
            this.outputDeviceID = outputDeviceID;
            changed = true;
        }
    }

    public String getOutputDeviceID() {
        return outputDeviceID;
    }

    /**
     * Unlike the other setters, both UPnP error setters raise changed even when the new value
     * equals the old one.
     */
    public void setForegroundUpnpErrorCode(int errorCode) {
        changed = true;
        foregroundUpnpErrorCode = errorCode;
    }

    public int getForegroundUpnpErrorCode() {
        return foregroundUpnpErrorCode;
    }

    public void setForegroundUpnpErrorMessage(String errorMessage) {
        changed = true;
        foregroundUpnpErrorMessage = errorMessage;
    }

    public String getForegroundUpnpErrorMessage() {
        return foregroundUpnpErrorMessage;
    }

    public boolean isShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(boolean shuffleMode) {
        if (this.shuffleMode != shuffleMode) {
            this.changed = true;
            this.shuffleMode = shuffleMode;
        }
    }

    /**
     * Sets the itemID field that getItemId returns and that is parcelled as a long.
     */
    public void setPlaylistItemID(long itemID) {
        if (this.itemID != itemID) {
            this.itemID = itemID;
            changed = true;
        }
    }

    public long getItemId() {
        return itemID;
    }
}
