/*
 * Builds a fixed registry of built-in icons, each named by a "res:"-prefixed string and backed by
 * an Android drawable id. Every makeIcon call, whether from a named constant or from the
 * SELECTABLE_ICONS array, creates an ArtworkResource and records the name-to-id pair in iconMap
 * during class initialization. Callers test an artwork's URL with isResourceIconUrl and turn it
 * back into a drawable id with getResourceId. That method checks iconMap first and otherwise
 * parses a numeric id.
 */
package com.daltevo.media;

import com.daltevo.netcaster.R;

import java.util.HashMap;

public class ResourceIconUrls {

  /**
   * Declared before every field that calls makeIcon, because static initializers run in textual
   * order; declared later, it would still be null when the first makeIcon call stores into it.
   */
  private static HashMap<String,Integer> iconMap = new HashMap<>();

  /**
   * A null ArtworkResource: both isResourceIconUrl overloads return false for it, and
   * getResourceId rejects it with IllegalArgumentException.
   */
  public static final ArtworkResource EMPTY_ICON = null;

  public static final ArtworkResource IC_SMB_ROOT_DEVICE = makeIcon("smb_root_device2",
          R.drawable.ic_folders_shared_24px);
  public static final ArtworkResource CAST_DEVICE_ICON = makeIcon("cast_icon",
          R.drawable.ic_cast_black_24dp);
  public static final ArtworkResource IC_SMB_SERVER = makeIcon("smb_server_device",
          R.drawable.ic_computer_black_24dp);
  public static final ArtworkResource IC_SMB_SHARE = makeIcon("smb_share2",
          R.drawable.ic_folder_shared_black_24dp);
  public static final ArtworkResource NOW_PLAYING_ICON_URL = makeIcon("favorites",
          R.drawable.ic_playlist_play_black_24dp);

  /**
   * Shares the name "favorites" with NOW_PLAYING_ICON_URL. Since iconMap keeps the last put,
   * "res:favorites" resolves to this favorite-border drawable for both constants.
   */
  public static final ArtworkResource FAVORITE_LOCATION_ICON_URL = makeIcon("favorites",
          R.drawable.ic_favorite_border_black_24dp);

  public static final ArtworkResource BLANK_ICON = makeIcon("ic_blank;", R.drawable.ic_blank);
  public static final ArtworkResource GOOGLE_TV_DEVICE_ICON = makeIcon("ic_gtv_device", R.drawable.ic_gtv_device);
  public static final ArtworkResource ANDROID_DEVICE_ICON = makeIcon("ic_android_device", R.drawable.ic_android_device);
  public static final ArtworkResource TV_FOLDER = makeIcon("tv_folder", R.drawable.tv_folder);
  /**
   * Refers to the same object as TV_FOLDER rather than making a separate registration.
   */
  public static final ArtworkResource FOLDER_ICON_URL = TV_FOLDER;
  public static final ArtworkResource IC_VIDEO = makeIcon("ic_movie_black_24dp", R.drawable.ic_movie_black_24dp);
  public static final ArtworkResource IC_DIALOG_ALERT_HOLO_LIGHT = makeIcon("ic_dialog_alert_holo_light", R.drawable.ic_dialog_alert_holo_light);
  public static final ArtworkResource BLANK_ALBUM_ICON_URL = makeIcon("ic_headphones_black_24dp", R.drawable.ic_headphones_black_24dp);
  public static final ArtworkResource BLANK_VIDEO_ICON_URL = makeIcon("ic_movie_black_24dp", R.drawable.ic_movie_black_24dp);
  public static final ArtworkResource BLANK_IMAGE_ICON_URL = makeIcon("ic_image", R.drawable.ic_image);
  public static final ArtworkResource BLANK_ICON_URL = makeIcon("ic_blank", R.drawable.ic_blank);
  public static final ArtworkResource BLANK_DEVICE_ICON_URL = makeIcon("ic_remote_device", R.drawable.ic_remote_device);
  public static final ArtworkResource FILE_ICON_URL = makeIcon("tv_document", R.drawable.tv_document);
  public static final ArtworkResource IC_UPNP_DEVICE = makeIcon("ic_upnp_device", R.drawable.ic_upnp_device);
  public static final ArtworkResource IC_REMOTE_DEVICE = makeIcon("ic_remote_device", R.drawable.ic_remote_device);
  public static final ArtworkResource IC_TV_BLACK_24DP = makeIcon("ic_tv_black_24dp", R.drawable.ic_tv_black_24dp);
  public static final ArtworkResource IC_PLAYLIST_BLACK_24DP = makeIcon("ic_playlist_play_black_24dp", R.drawable.ic_playlist_play_black_24dp);
  public static final ArtworkResource IC_BLANK = makeIcon("ic_blank", R.drawable.ic_blank);

  public static final ArtworkResource AUDIO_PLAYLIST_ICON_URL = makeIcon("ic_headphones_black_24dp",
          R.drawable.ic_headphones_black_24dp);

  public static final ArtworkResource VIDEO_PLAYLIST_ICON_URL = makeIcon("ic_movie_black_24dp",
          R.drawable.ic_movie_black_24dp);

  public static final ArtworkResource SLIDESHOW_ICON_URL = makeIcon("ic_photo_album_black_24dp",
          R.drawable.ic_photo_album_black_24dp);


  public static final ArtworkResource RECENT_ICON_URL = makeIcon("ic_history_black_24dp",
          R.drawable.ic_history_black_24dp);

  public static final ArtworkResource PLAYLIST_ICON_URL = makeIcon("ic_playlist_play_black_24dp",
          R.drawable.ic_playlist_play_black_24dp);

  /**
   * Entries built inline here are registered in iconMap during class initialization, just like the
   * named constants. Where two entries share a name, such as the two ic_movie_filter_black_24dp
   * icons, lookup by URL resolves to the one registered last.
   */
  public static ArtworkResource SELECTABLE_ICONS[] = {
          FAVORITE_LOCATION_ICON_URL,
          BLANK_ALBUM_ICON_URL,
          BLANK_VIDEO_ICON_URL,
          BLANK_IMAGE_ICON_URL,

          PLAYLIST_ICON_URL,
          RECENT_ICON_URL,

          IC_SMB_SERVER,
          IC_SMB_SHARE,
          IC_SMB_ROOT_DEVICE,

          makeIcon("ic_movie_filter_black_24dp", R.drawable.ic_folder_shared_black_24dp),
          makeIcon("ic_movie_filter_black_24dp", R.drawable.ic_movie_filter_black_24dp),

          makeIcon("ic_music_video_black_24dp", R.drawable.ic_music_video_black_24dp),
          makeIcon("ic_drive_eta_black_24dp", R.drawable.ic_drive_eta_black_24dp),
          makeIcon("ic_directions_bus_black_24dp", R.drawable.ic_directions_bus_black_24dp),
          makeIcon("ic_directions_subway_black_24dp", R.drawable.ic_directions_subway_black_24dp),
          makeIcon("ic_directions_bike_black_24dp", R.drawable.ic_directions_bike_black_24dp),
          makeIcon("ic_ferry_black_24dp", R.drawable.ic_ferry_black_24dp),
          makeIcon("ic_dumbbell", R.drawable.ic_dumbbell),
          makeIcon("ic_free_breakfast_black_24dp", R.drawable.ic_free_breakfast_black_24dp),
          makeIcon("ic_hot_tub_black_24dp", R.drawable.ic_hot_tub_black_24dp),
          makeIcon("ic_color_lens_black_24dp", R.drawable.ic_color_lens_black_24dp),
          makeIcon("ic_nature_people_black_24dp", R.drawable.ic_nature_people_black_24dp),
          makeIcon("ic_location_city_black_24dp", R.drawable.ic_location_city_black_24dp),
          makeIcon("ic_domain_black_24dp", R.drawable.ic_domain_black_24dp),
          makeIcon("ic_beach_black_24dp", R.drawable.ic_beach_black_24dp),

          makeIcon("ic_human_female_boy_black_24dp", R.drawable.ic_human_female_boy_black_24dp),
          makeIcon("ic_child_friendly_black_24dp", R.drawable.ic_child_friendly_black_24dp),
          makeIcon("ic_pets_black_24dp", R.drawable.ic_pets_black_24dp),

          makeIcon("ic_star_border_black_24dp", R.drawable.ic_star_border_black_24dp),
          makeIcon("ic_star_black_24dp", R.drawable.ic_star_black_24dp),
          makeIcon("ic_whatshot_black_24dp", R.drawable.ic_whatshot_black_24dp),
          makeIcon("ic_access_time_black_24dp", R.drawable.ic_access_time_black_24dp),
          makeIcon("ic_watch_later_black_24dp", R.drawable.ic_watch_later_black_24dp),

          ANDROID_DEVICE_ICON,
          BLANK_DEVICE_ICON_URL,
          IC_TV_BLACK_24DP,
          GOOGLE_TV_DEVICE_ICON,
          IC_UPNP_DEVICE,
          IC_REMOTE_DEVICE,
          TV_FOLDER,
          FILE_ICON_URL
  };


  /**
   * Prefixes the name with "res:" to form the URL key; a repeated name overwrites the drawable id
   * stored earlier in iconMap.
   */
  private static ArtworkResource makeIcon(String name, int drawableResourceId) {
    String resource = "res:" + name;
    ArtworkResource icon = ArtworkResource.makeDrawableResourceIcon(resource);
    iconMap.put(resource, drawableResourceId);
    return icon;
  }

  /**
   * Checks only the "res:" prefix, so a string such as "res:unknown" passes here yet still fails
   * in getResourceId.
   */
  public static boolean isResourceIconUrl(String url) {
    if (url == null) {
      return false;
    }
    return url.startsWith("res:");
  }

  /**
   * Treats null artwork or a null URL as not a resource icon instead of throwing.
   */
  public static boolean isResourceIconUrl(ArtworkResource ar) {
    if (ar == null || ar.getUrl() == null) {
      return false;
    }
    return isResourceIconUrl(ar.getUrl());
  }

  /**
   * Resolves in two steps: a registered name returns its mapped drawable id; otherwise the text
   * after "res:" must be a decimal integer, so "res:42" yields 42.
   */
  public static int getResourceId(ArtworkResource iconData) {
    if (!isResourceIconUrl(iconData)) {
      throw new IllegalArgumentException("Invalid resource icon url.");
    }
    String resource = iconData.getUrl();

    if (iconMap.containsKey(resource)) {
      return iconMap.get(resource);
    }

    // Index 4 skips exactly the four characters of the "res:" prefix, which isResourceIconUrl
    // already guaranteed.
    String id = resource.substring(4);
    try {
      return Integer.parseInt(id);
    } catch (NumberFormatException ignore) {
    }

    // Reached when the URL is neither registered nor numeric, such as "res:abc", which gets the
    // same exception as a URL that is not a resource icon.
    throw new IllegalArgumentException("Invalid resource icon url.");
  }
}
