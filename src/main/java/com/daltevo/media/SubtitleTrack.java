/*
 * Describes one subtitle track: its number, language, MIME type, selection flags, duration,
 * optional display name, source type and cached subtitle id. Instances come from an ExoPlayer
 * Format, a subtitle cache entry, or explicit values. They travel between components as a
 * Parcelable whose read and write orders mirror each other. getDisplayName turns a track into a
 * label for the user, and equality compares the identifying fields but not duration or cache id.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.VideoPlayerFragment;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleTrackType;

public class SubtitleTrack implements Parcelable {
    public static final String UNDEFINED_LANGUAGE = "und";

    /**
     * These bit values are tested against selectionFlags, and a track may carry several at once;
     * for example, 3 means default and forced.
     */
    public static final int SELECTION_FLAG_DEFAULT = 1;
    public static final int SELECTION_FLAG_FORCED = 2;
    public static final int SELECTION_FLAG_AUTOSELECT = 4;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * requires changing both.
     */
    protected SubtitleTrack(Parcel in) {
        track = in.readInt();
        language = in.readString();
        mimeType = in.readString();
        selectionFlags = in.readInt();
        duration = in.readLong();
        name = in.readString();
        subtitleTrackType = SubtitleTrackType.fromInt(in.readInt());
        cachedSubtitleId = in.readLong();
    }

    public static final Creator<SubtitleTrack> CREATOR = new Creator<SubtitleTrack>() {
        @Override
        public SubtitleTrack createFromParcel(Parcel in) {
            return new SubtitleTrack(in);
        }

        @Override
        public SubtitleTrack[] newArray(int size) {
            return new SubtitleTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(track);
        dest.writeString(language);
        dest.writeString(mimeType);
        dest.writeInt(selectionFlags);
        dest.writeLong(duration);
        dest.writeString(name);
        dest.writeInt(subtitleTrackType.toInt());
        dest.writeLong(cachedSubtitleId);
    }

    public String getName() {
        return name;
    }

    public int getTrackNumber() {
        return track;
    }

    public String getLanguage() {
        return language;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getSelectionFlags() {
        return selectionFlags;
    }

    public boolean isDefault() {
        return (selectionFlags & SubtitleTrack.SELECTION_FLAG_DEFAULT) != 0;
    }

    public boolean isForced() {
        return (selectionFlags & SubtitleTrack.SELECTION_FLAG_FORCED) != 0;
    }

    public boolean isAutoSelect() {
        return (selectionFlags & SubtitleTrack.SELECTION_FLAG_AUTOSELECT) != 0;
    }

    public long getDuration() { return duration; }

    public SubtitleTrackType getSubtitleTrackType() { return subtitleTrackType; }
    public boolean isDownloaded() { return subtitleTrackType == SubtitleTrackType.Downloaded; }
    public boolean isSelectedFile() { return subtitleTrackType == SubtitleTrackType.SelectedFile; }

    public void setCachedSubtitleId(long cachedSubtitleId) { this.cachedSubtitleId = cachedSubtitleId; }
    public long getCachedSubtitleId() { return this.cachedSubtitleId; }

    private long duration;
    private int track;
    private String language;
    private String mimeType;
    private int selectionFlags;
    private String name;
    private SubtitleTrackType subtitleTrackType;
    /**
     * -1 stands for a track with no cache entry; the explicit-value constructors leave it at this
     * value.
     */
    private long cachedSubtitleId = -1;

    /**
     * Starts as an Embedded track with no name and cache id -1. It then takes type, cache id and
     * name from the format id when VideoPlayerFragment.unpackTrackId returns a SubtitleInfo for
     * it. Unlike the explicit-value constructor, it keeps a missing language as it is.
     */
    public SubtitleTrack(int track, Format exoPlayerFormat) {
        this.track = track;
        this.language = exoPlayerFormat.language;
        this.mimeType = exoPlayerFormat.sampleMimeType;
        this.selectionFlags = exoPlayerFormat.selectionFlags;
        this.duration = -1;
        this.name = null;
        this.cachedSubtitleId = -1;
        this.subtitleTrackType = SubtitleTrackType.Embedded;

        if(exoPlayerFormat.id != null) {
            VideoPlayerFragment.SubtitleInfo subtitleInfo = VideoPlayerFragment.unpackTrackId(exoPlayerFormat.id);

            if (subtitleInfo != null) {
                this.subtitleTrackType = subtitleInfo.getSubtitleTrackType();
                this.cachedSubtitleId = subtitleInfo.getCachedSubtitleId();
                this.name = subtitleInfo.getName();
            }
        }
    }

    /**
     * Goes through the explicit-value constructor, so an empty language becomes "und" and the
     * cache id stays -1.
     */
    public SubtitleTrack(int track, Format exoPlayerFormat, long duration) {
        this(SubtitleTrackType.Embedded, track, exoPlayerFormat.language, exoPlayerFormat.sampleMimeType, exoPlayerFormat.selectionFlags, duration);
    }

    /**
     * Copies the cache entry's fields and id, but always records the MIME type as text/vtt.
     */
    public SubtitleTrack(SubtitleCacheDatabase.SubtitleCacheEntry subtitleCacheEntry) {
        this.track = subtitleCacheEntry.getTrackNumber();
        this.language = subtitleCacheEntry.getLanguage();
        this.mimeType = "text/vtt";
        this.selectionFlags = subtitleCacheEntry.getSelectionFlags();
        this.duration = subtitleCacheEntry.getDuration();
        this.name = subtitleCacheEntry.getName();
        this.subtitleTrackType = subtitleCacheEntry.getSubtitleTrackType();
        this.cachedSubtitleId = subtitleCacheEntry.getId();
    }

    public SubtitleTrack(SubtitleTrackType subtitleTrackType, int track, String language, String mimeType, int selectionFlags, long duration) {
        this(subtitleTrackType, track, language, mimeType, selectionFlags, duration, null);
    }

    /**
     * A language for which Utility.isNullOrEmpty holds is stored as "und", so later code sees a
     * single undefined-language value.
     */
    public SubtitleTrack(SubtitleTrackType subtitleTrackType, int track, String language, String mimeType, int selectionFlags, long duration, String name) {
        if(Utility.isNullOrEmpty(language ))
            language = UNDEFINED_LANGUAGE;

        this.subtitleTrackType = subtitleTrackType;
        this.track = track;
        this.language = language;
        this.mimeType = mimeType;
        this.selectionFlags = selectionFlags;
        this.duration = duration;
        this.name = name;
    }

    /**
     * Picks the label in order: the explicit name, then the forced-track string, then the
     * language's display name, or the closed-captions string when the language is undefined. Only
     * the language-based label gets the downloaded suffix; for a Downloaded track in "fr" the
     * result is the display name for fr, a space and the suffix.
     */
    public String getDisplayName(Context context) {
        if(name != null)
            return name;

        if(isForced())
            return context.getString(R.string.forced_track_name);

        String trackName = Utility.isNullOrEmpty(language)|| UNDEFINED_LANGUAGE.equals(language) ? context.getString(R.string. cast_closed_captions) : Utility.getLanguageDisplayName(context, language);

        return getSubtitleTrackType() == SubtitleTrackType.Downloaded
                ? trackName + " " + context.getString(R.string.downloaded_subtitle_suffix)
                : trackName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isUndefinedLanguage() {
        return Utility.isNullOrEmpty(language) || UNDEFINED_LANGUAGE.equals(language);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SubtitleTrack && equals((SubtitleTrack) obj);
    }

    /**
     * Tracks match on type, number, flags, language, name and MIME type. Duration and cached id
     * are ignored.
     */
    public boolean equals(SubtitleTrack otherTrack) {
        return otherTrack != null
                && getSubtitleTrackType() == otherTrack.getSubtitleTrackType()
                && getTrackNumber() == otherTrack.getTrackNumber()
                && getSelectionFlags() == otherTrack.getSelectionFlags()
                && Utility.compareStrings(getLanguage(), otherTrack.getLanguage())
                && Utility.compareStrings(getName(), otherTrack.getName())
                && Utility.compareStrings(getMimeType(), otherTrack.getMimeType());
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, leaving out the MIME type, so tracks
        // that are equal always get the same hash.
        return 111 * getSubtitleTrackType().hashCode() + 137 * getTrackNumber() + 119 * getSelectionFlags() + (null != getLanguage() ? getLanguage().hashCode() : 0) + 39 * (null != getName() ? getName().hashCode() : 0);
    }
}
