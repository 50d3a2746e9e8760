/*
 * Wraps the service's own SharedPreferences file with typed getters and setters for repeat mode,
 * subtitle auto-selection and media server options. Enum-like values are converted to and from
 * ints for storage. getMinimumDriveSpace is the exception: it is static and reads the app's
 * default preferences instead of the service file.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltevo.common.Utility;
import com.daltevo.media.RepeatMode;

public class ServicePreferences {
    private static final String AUTOSELECT_SUBTITLES_KEY = "autoselectSubtitles";
    private static final String AUTOSELECT_SUBTITLES_PREFER_LANGUAGE_KEY = "autoselectSubtitlesPreferLanguage";
    private static final String AUTOSELECT_SUBTITLES_PREFER_TRACK_TYPE = "autoselectSubtitlesPreferTrackType";
    private static final String REPEAT_MODE_KEY = "repeat";
    private static final String MINIMUM_DISK_SPACE_PREFERENCE = "MinimumDiskSpace";
    private static final String MINIMUM_DISK_SPACE_DEFAULT = "100";

    private final SharedPreferences prefs;

    public ServicePreferences(Context context) {
        prefs = ServiceUtility.getDefaultServicePreferences(context);
    }

    /**
     * The setting holds decimal megabytes as a string, and an unparsable value keeps the fallback
     * of 100. Example: "250" gives 250 * 1,000,000 = 250,000,000 bytes, while "abc" gives
     * 100,000,000.
     */
    public static long getMinimumDriveSpace(Context context) {
        SharedPreferences preferences = Utility.getDefaultSharedPreferences(context);
        String minimumDiskSpace = preferences.getString(MINIMUM_DISK_SPACE_PREFERENCE, MINIMUM_DISK_SPACE_DEFAULT);
        long l = 100;  // 100MB
        try {
            l = Long.parseLong(minimumDiskSpace);
        }
        catch (Exception e) {
        }
        return l * (1000 * 1000);
    }

    public RepeatMode getRepeatMode() {
        // A missing key falls back to NoRepeat's integer code before conversion, so the result is
        // NoRepeat.
        return RepeatMode.fromInteger(prefs.getInt(REPEAT_MODE_KEY, RepeatMode.NoRepeat.toInteger()));
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        prefs.edit().putInt(REPEAT_MODE_KEY, repeatMode.toInteger()).apply();
    }

    public void setAutoselectSubtitles(boolean enable) {
        prefs.edit().putBoolean(AUTOSELECT_SUBTITLES_KEY, enable).apply();
    }

    public boolean getAutoselectSubtitles() {
        return prefs.getBoolean(AUTOSELECT_SUBTITLES_KEY, false);
    }

    public String getPreferredSubtitleLanguage() {
        return prefs.getString(AUTOSELECT_SUBTITLES_PREFER_LANGUAGE_KEY, "");
    }

    public SubtitleTrackType getPreferredSubtitleTrackType() {
        // A missing key yields Embedded through its int code.
        return SubtitleTrackType.fromInt(prefs.getInt(AUTOSELECT_SUBTITLES_PREFER_TRACK_TYPE, SubtitleTrackType.Embedded.toInt()));
    }

    /**
     * The enable flag and track type are always written, while the language key keeps its previous
     * value in the skipped cases. Example: language "und" with Embedded stores enable and Embedded
     * but leaves the earlier language in place.
     */
    public void setAutoselectSubtitles(boolean enable, String language, SubtitleTrackType preferedSubtitleType) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(AUTOSELECT_SUBTITLES_KEY, enable)
                .putInt(AUTOSELECT_SUBTITLES_PREFER_TRACK_TYPE, preferedSubtitleType.toInt());
        if (!Utility.isNullOrEmpty(language) && !"und".equals(language) && preferedSubtitleType != SubtitleTrackType.SelectedFile) {
            // Do not update the language when:
            // - language could not be detected
            // - subtitle track type is "selected file"
            edit.putString(AUTOSELECT_SUBTITLES_PREFER_LANGUAGE_KEY, language);
        }
        edit.apply();
    }

    public void setAutoselectSubtitlesPreferedTrackType(boolean enable, SubtitleTrackType trackType) {
        prefs.edit()
                .putBoolean(AUTOSELECT_SUBTITLES_KEY, enable)
                .putInt(AUTOSELECT_SUBTITLES_PREFER_TRACK_TYPE, trackType.toInt())
                .apply();
    }

    /**
     * These literal keys must match the ones written in setMediaServerPreferences.
     */
    public boolean isMediaServerEnabledWhenPluggedIn() {
        return prefs.getBoolean("EnableServerWhenPluggedIn", false);
    }

    public boolean isMediaServerEnabledWhenConnected() {
        return prefs.getBoolean("EnableServerWhenConnected", false);
    }

    /**
     * commit writes synchronously, unlike the apply calls elsewhere in this class; its boolean
     * result is ignored here.
     */
    public void setMediaServerPreferences(boolean allowRemote, boolean enableServerWhenConnected, boolean enableServerWhenPluggedIn, String mediaServerName, String imagePlayerDelay) {
        prefs.edit()
            .putBoolean("AllowRemoteUpnpControl", allowRemote)
            .putBoolean("EnableServerWhenConnected", enableServerWhenConnected)
            .putBoolean("EnableServerWhenPluggedIn", enableServerWhenPluggedIn)
            .putString("MediaServerName", mediaServerName)
            .putString("imagePlayerDelay", imagePlayerDelay)
            .commit();
    }
}
