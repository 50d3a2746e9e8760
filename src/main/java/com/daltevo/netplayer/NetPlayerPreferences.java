/*
 * Wraps the app's default SharedPreferences with typed getters and setters for playback, subtitle,
 * download, home-location and source-device settings. The constructor seeds defaults from the
 * preference XML files only once, guarded by a stored flag, and every later instance then reads
 * that same store. Most setters write one key with apply(), while setHomeLocation and
 * setDownloadLocation each write two related keys in a single edit. Home locations are kept as
 * hex-encoded Java-serialized MediaItem arrays, and source devices as one semicolon-joined string
 * capped at 40 names.
 */
package com.daltevo.netplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.daltevo.common.DriveType;
import com.daltevo.common.HexEncoding;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.PlaylistType;
import com.daltevo.media.SubtitleConversionBehaviour;
import com.daltevo.netcaster.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NetPlayerPreferences
{
	private static final boolean VIDEO_SUBTITLES_DISABLED_DEFAULT = false;
	public static final String VIDEO_FIT_VERTICAL_KEY = "video_fit_vertical";
	private static final String VIDEO_SUBTITLES_DISABLED_KEY = "subtitles_disabled";
	private static final String HAS_CAST_OVERLAY_BEEN_SHOWN_KEY = "cast_overlay_shown";
	private static final String MINIMUM_DISK_SPACE_KEY = "MinimumDiskSpace";

	private static final String HOME_LOCATION_KEY = "home_location.";   // prefix of the stored home location, followed by its name
	/**
	 * Boolean flag read by isHomeLocationSet; setHomeLocation also sets it to true in the same
	 * edit that stores the items.
	 */
	private static final String IS_HOME_SET_KEY = "home_not_set";
	private static final String DOWNLOAD_DRIVE_TYPE_KEY = "download_drive_type";   // the type of drive when downloading
	private static final String CUSTOM_DOWNLOAD_URI_KEY = "custom_download_uri";    // custom download location (if applicable)
	/**
	 * Holds the device names as one string separated by ';', newest first.
	 */
	private static final String SOURCE_DEVICE_MRU_KEY = "SourceDeviceMru";
	private static final String SHUFFLE_KEY = "Shuffle";
	private static final String REPEAT_MODE_KEY = "RepeatMode";
	private static final String OPENSUBTITLES_LANGUAGE_KEY = "opensubtitles_default_language";
	/**
	 * The playlist type's int value is appended, giving one key per type, e.g. a type value of 1
	 * gives "playlist_name.1".
	 */
	private static final String PLAYLISTNAME_KEY = "playlist_name.";

	private static final String INTRODUCTORY_OVERLAY_PAGE_KEY = "introductory_overlay_complete";
	/**
	 * The stored screen-lock value is one of the three strings below; getScreenLockPreference maps
	 * it to the matching int constant.
	 */
	public static final String SCREEN_LOCK_KEY = "screenLock";
	public static final String SCREEN_LOCK_NEVER_KEY = "no_lock";
	public static final String SCREEN_LOCK_DEFAULT_KEY = SCREEN_LOCK_NEVER_KEY;
	public static final String SCREEN_LOCK_WHEN_PLUGGED_IN_KEY = "plugged_in";
	public static final String SCREEN_LOCK_ALWAYS_KEY = "always";
	public static final int SCREEN_LOCK_NEVER = 0;
	public static final int SCREEN_LOCK_WHEN_PLUGGED_IN = 1;
	public static final int SCREEN_LOCK_ALWAYS = 2;

	/**
	 * Every instance method reads and writes through this store.
	 */
	private final SharedPreferences mPrefs;
	/**
	 * Used to load default strings from resources and to resolve media item resource strings
	 * before they are serialized.
	 */
	private final Context context;

	/**
	 * Cap on the total number of names kept, counting the newly added one.
	 */
	private static final int MAX_SOURCCE_DEVICE_MRU = 40;

	public NetPlayerPreferences(Context context)
	{
		this.context = context;
		mPrefs = Utility.getDefaultSharedPreferences(context);

		// Locking on the class keeps instances built on different threads from running the default
		// setup at the same time; apply() updates the in-memory map at once, so a later check
		// inside the lock sees the flag.
		synchronized (NetPlayerPreferences.class)
		{
			if (!mPrefs.getBoolean("_has_set_default_values", false))
			{
				for (int xmlFile : NetPlayerPreferencesActivity.DEFAULT_PREFERENCE_XML_FILES)
				{
					// With readAgain set to true, each file's defaults are applied even if they
					// were applied before; keys that already have a value are not overwritten.
					PreferenceManager.setDefaultValues(context, xmlFile, true);
				}
				NetPlayerPreferencesActivity.setDefaultServerName(mPrefs);
				// The flag is written only after the defaults and the server name, so if either
				// step throws, the flag stays unset and setup runs again next time.
				mPrefs.edit().putBoolean("_has_set_default_values", true).apply();
			}
		}
	}

	public String[] getMostRecentlyUsedSourceDevices()
	{
		// An empty store makes split return one empty name.
		String currentNamesString = mPrefs.getString(SOURCE_DEVICE_MRU_KEY, "");
		return currentNamesString.split(";");
	}

	public void setMostRecentlyUsedSourceDevice(String name)
	{
		String[] currentNamesArray = getMostRecentlyUsedSourceDevices();

		// The loop stops once the total reaches the cap, so at most 39 older names follow the new
		// one.
		int i = 1;   // the new name already counts as the first entry
		StringBuilder newNamesString = new StringBuilder();
		newNamesString.append(name);
		for (String currentName : currentNamesArray)
		{
			// Skipping an existing copy of the name moves it to the front instead of duplicating
			// it, e.g. stored "B;A;C" and name "A" write "A;B;C"; on an empty store, saving "A"
			// writes "A;", and split drops that trailing empty part on the next read.
			if (!name.equals(currentName))
			{
				newNamesString.append(';');
				newNamesString.append(currentName);
				if (++i == MAX_SOURCCE_DEVICE_MRU)
				{
					break;
				}
			}
		}

		mPrefs.edit().putString(SOURCE_DEVICE_MRU_KEY, newNamesString.toString()).apply();
	}

	/**
	 * A missing or unknown value falls back to SCREEN_LOCK_NEVER, as does the default "no_lock".
	 */
	public static int getScreenLockPreference(SharedPreferences prefs)
	{
		String key = prefs.getString(NetPlayerPreferences.SCREEN_LOCK_KEY, NetPlayerPreferences.SCREEN_LOCK_DEFAULT_KEY);
		if (SCREEN_LOCK_WHEN_PLUGGED_IN_KEY.equals(key))
		{
			return SCREEN_LOCK_WHEN_PLUGGED_IN;
		}
		if (SCREEN_LOCK_ALWAYS_KEY.equals(key))
		{
			return SCREEN_LOCK_ALWAYS;
		}
		return SCREEN_LOCK_NEVER;
	}

	public boolean getVideoFitVertical()
	{
		return mPrefs.getBoolean(VIDEO_FIT_VERTICAL_KEY, false);
	}

	/**
	 * Writes the same key that getVideoFitVertical reads.
	 */
	public void setVideoFillScaleMode(boolean isFitVertical)
	{
		mPrefs.edit().putBoolean(VIDEO_FIT_VERTICAL_KEY, isFitVertical).apply();
	}

	public boolean getVideoSubtitlesDisabled()
	{
		return mPrefs.getBoolean(VIDEO_SUBTITLES_DISABLED_KEY, VIDEO_SUBTITLES_DISABLED_DEFAULT);
	}

	public void setVideoSubtitlesDisabled(boolean disabled)
	{
		mPrefs.edit().putBoolean(VIDEO_SUBTITLES_DISABLED_KEY, disabled).apply();
	}

	public long getSlideshowDelay()
	{
		// The value is seconds stored as a string, e.g. "5" gives 5000 ms; the cast to long comes
		// before the multiply, so the product is computed in long arithmetic.
		String stringValue = mPrefs.getString("imagePlayerDelay", null);
		return (long) Integer.parseInt(stringValue) * 1000L;
	}

	public boolean hasIntroductorySequenceBeenShow()
	{
		return mPrefs.getBoolean(HAS_CAST_OVERLAY_BEEN_SHOWN_KEY, false);
	}

	public void setHasIntroductoryOverlayBeenShown(boolean isShown)
	{
		mPrefs.edit().putBoolean(HAS_CAST_OVERLAY_BEEN_SHOWN_KEY, isShown).apply();
	}

	public boolean isHomeLocationSet()
	{
		return mPrefs.getBoolean(IS_HOME_SET_KEY, false);
	}

	public void setHomeLocationSet(boolean isSet)
	{
		mPrefs.edit().putBoolean(IS_HOME_SET_KEY, isSet).apply();
	}

	/**
	 * Reverses serializeAsBytes; the caller casts the returned object to the type it expects.
	 */
	private static Object deserializeFromBytes(byte[] byteArray) throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
		ObjectInputStream is = new ObjectInputStream(in);
		Object rval = is.readObject();
		in.close();
		return rval;
	}

	/**
	 * Uses standard Java serialization, and the ObjectOutputStream is flushed before toByteArray
	 * so no buffered bytes are left out.
	 */
	private byte[] serializeAsBytes(Serializable serializable) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(outputStream);
		oos.writeObject(serializable);
		oos.flush();
		outputStream.close();
		return outputStream.toByteArray();
	}

	public void setHomeLocation(String homeName, MediaItem[] mediaItems)
	{
		try
		{
			// Each item's resource strings are resolved against the context before the array is
			// serialized.
			for (MediaItem info : mediaItems)
			{
				info.resolveResourceStrings(this.context);
			}

			String valueString = HexEncoding.bytesToHex(serializeAsBytes(mediaItems));
			// The key is the prefix plus the name, e.g. "home_location.Music", and the home-set
			// flag is set in the same edit.
			mPrefs.edit().putString(HOME_LOCATION_KEY + homeName, valueString).putBoolean(IS_HOME_SET_KEY, true).apply();
		}
		catch (Exception ex)
		{
			// A failure while resolving, serializing or encoding is logged, and nothing is
			// written.
			Log.e("Prefs", "Serialization failed.", ex);
		}
	}

	public MediaItem[] getHomeLocation(String homeName)
	{
		try
		{
			String homeString = mPrefs.getString(HOME_LOCATION_KEY + homeName, null);
			if (homeString == null)
			{
				// No home is stored under this name.
				return null;
			}
			byte[] blob = HexEncoding.hexToBytes(homeString);
			// A blob that fails to decode, or is not a MediaItem[], is caught below, so the method
			// returns null for unreadable entries just as for missing ones.
			return (MediaItem[]) deserializeFromBytes(blob);
		}
		catch (Exception ex)
		{
			Log.e("Prefs", "Deserialization failed.", ex);
		}
		return null;
	}

	public void setOpensubtitlesLanguage(String language)
	{
		mPrefs.edit().putString(OPENSUBTITLES_LANGUAGE_KEY, language).apply();
	}

	public String getOpenSubtitlesLanguage()
	{
		// Falls back to the default language string resource when no language is stored.
		return mPrefs.getString(OPENSUBTITLES_LANGUAGE_KEY, context.getString(R.string.default_opensubtitles_language));
	}

	public SubtitleConversionBehaviour getRemoteSubtitleConversionBehavior()
	{
		// Reading the stored value is done by NetPlayerPreferencesActivity; this method only
		// converts the int to the enum.
		int value = NetPlayerPreferencesActivity.getRemoteSubtitleConversionBehaviour(mPrefs);
		return SubtitleConversionBehaviour.fromInt(value);
	}

	public SubtitleConversionBehaviour getLocalSubtitleConversionBehavior()
	{
		int value = NetPlayerPreferencesActivity.getLocalSubtitleConversionBehaviour(mPrefs);
		return SubtitleConversionBehaviour.fromInt(value);
	}

	public void setDefaultPlaylistName(PlaylistType type, String playlistName)
	{
		mPrefs.edit().putString(PLAYLISTNAME_KEY + type.toInt(), playlistName).apply();
	}

	public String getDefaultPlaylistName(PlaylistType type)
	{
		// Any type without a stored name gets the favorites playlist name string.
		return mPrefs.getString(PLAYLISTNAME_KEY + type.toInt(), context.getString(R.string.favorites_playlist_name));
	}

	public void setIntroductionPage(int introductionPage)
	{
		mPrefs.edit().putInt(INTRODUCTORY_OVERLAY_PAGE_KEY, introductionPage).apply();
	}

	public int getIntroductionPage()
	{
		// Returns 0 when no page has been stored.
		return mPrefs.getInt(INTRODUCTORY_OVERLAY_PAGE_KEY, 0);
	}

	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public SharedPreferences getSharedPreferences()
	{
		// Exposes the same store, so writes made through it are seen by this class's getters.
		return mPrefs;
	}

	public Uri getCustomDownloadUri()
	{
		String uriString = mPrefs.getString(CUSTOM_DOWNLOAD_URI_KEY, null);
		// Returns null when no custom location has been stored.
		return uriString == null ? null : Uri.parse(uriString);
	}

	public DriveType getDownloadDriveType()
	{
		// When no type is stored, the drive type parsed from "External" is returned.
		return DriveType.parseDriveType(mPrefs.getString(DOWNLOAD_DRIVE_TYPE_KEY, "External"));
	}

	public void setDownloadDriveType(DriveType driveType)
	{
		mPrefs.edit().putString(DOWNLOAD_DRIVE_TYPE_KEY, driveType.toString()).apply();
	}

	public long getMinimumDiskSpace()
	{
		String stringValue = mPrefs.getString(MINIMUM_DISK_SPACE_KEY, "100");
		// The value is in megabytes, so the default "100" gives 100 * 1048576 = 104857600 bytes;
		// 1024 * 1024 fits in an int, and its product with the long is computed as a long.
		return Long.parseLong(stringValue) * (long) (1024 * 1024);
	}

	public void setDownloadLocation(Uri downloadLocationUri)
	{
		// Storing a custom URI also switches the drive type to StorageAccessFramework in the same
		// edit, so getCustomDownloadUri and getDownloadDriveType change together.
		mPrefs.edit().putString(CUSTOM_DOWNLOAD_URI_KEY, downloadLocationUri.toString()).putString(DOWNLOAD_DRIVE_TYPE_KEY, DriveType.StorageAccessFramework.toString()).apply();
	}

	public boolean isShuffleMode()
	{
		return mPrefs.getBoolean(SHUFFLE_KEY, false);
	}

	public void setShuffleMode(boolean isShuffle)
	{
		mPrefs.edit().putBoolean(SHUFFLE_KEY, isShuffle).apply();
	}
}
