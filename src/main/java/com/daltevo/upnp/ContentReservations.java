/*
 * Tracks short-lived reservations that map a track, identified by node ID and device ID, to a
 * generated ReservationId, so that URLs built from the id can be resolved back to the track.
 * makeReservation attaches SMB credentials for SMB tracks. makeReservationInner then reuses the
 * reservation for the same track or creates one with an unused id. Every lookup first scavenges
 * the list under the same lock: entries idle over three hours go first, then the least recently
 * touched beyond 100. Each Reservation also caches subtitle file names, loaded lazily from
 * SubtitleCacheManager.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.smb.SmbPasswordRegistry;
import com.daltevo.smb.SmbPath;
import com.daltevo.twoplayerservice.SubtitleCacheDatabase;
import com.daltevo.twoplayerservice.SubtitleCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContentReservations {
  /**
   * Guarded by synchronizing on the list itself; makeReservationInner and
   * getReservationInformation hold it across scavenging, searching and adding.
   */
  private ArrayList<Reservation> reservations = new ArrayList<>();
  private static int MAX_RESERVATIONS = 100;
  /**
   * 3 * 60 * 60 * 1000 = 10,800,000 ms, compared with uptimeMillis stamps, so time spent in deep
   * sleep does not count toward the age.
   */
  private static long MAX_RESERVATION_AGE = 3 * 60 * 60 * 1000;

  public static class Reservation {
    /**
     * Set by makeReservationInner after construction; the URL builders call toString on it, so
     * they need that assignment first.
     */
    ReservationId id;
    /**
     * Last-use time in uptime milliseconds, refreshed by touch; scavengeReservations expires and
     * evicts by this value.
     */
    private long time;
    private final TrackMetadata trackMetadata;
    /**
     * Maps embedded track number to cached subtitle file name; it is also the lock for loaded and
     * for its own contents.
     */
    private SparseArray<String> cachedSubtitles = new SparseArray<String>();
    private boolean loaded;
    private ArrayList<String> subtitleFiles = new ArrayList<String>();
    private AuthenticationContext authenticationContext;

    public Reservation(TrackMetadata trackMetadata) {
      this.trackMetadata = trackMetadata;
      touch();
    }

    public Reservation(TrackMetadata trackMetadata, AuthenticationContext authenticationContext) {
      this(trackMetadata);
      this.authenticationContext = authenticationContext;
    }

    public void touch() {
      this.time = SystemClock.uptimeMillis();
    }

    /**
     * Only node ID and device ID are compared, so a repeat request for the same item finds the
     * existing reservation whatever else its metadata holds.
     */
    public boolean equal(TrackMetadata trackMetadata) {
      return Utility.compareStrings(this.trackMetadata.getNodeID(), trackMetadata.getNodeID())
          && Utility.compareStrings(this.trackMetadata.getDeviceID(), trackMetadata.getDeviceID());
    }

    /**
     * Reads the first resource, so the metadata must hold at least one.
     */
    public String getMimeType() {
      return trackMetadata.getResources().get(0).getMimeType();
    }

    public long getDuration() {
      return trackMetadata.getResources().get(0).getDuration();
    }

    public ReservationId getId() {
      return id;
    }

    public String getUri() {
      if (trackMetadata.getResources() != null) {
        return trackMetadata.getResources().get(0).getUrl();
      }
      return null;
    }

    public long getTime() {
      return time;
    }

    /**
     * The first call loads every cached subtitle name for this track; later calls answer from the
     * SparseArray until clearCachedData resets it.
     */
    public String getCachedSubtitle(Context context, int trackNumber) {
      synchronized (cachedSubtitles) {
        if (!loaded) {
          loadSubtitleFiles(context);
        }
        if (cachedSubtitles == null) {
          return null;
        }
        return cachedSubtitles.get(trackNumber, null);
      }
    }

    public boolean isEmbeddedTrackCached(Context context, int trackNumber) {
      synchronized (cachedSubtitles) {
        if (!loaded) {
          loadSubtitleFiles(context); // Only load if not already loaded.
        }
        // Missing entries and entries without a filename count as not cached.
        return cachedSubtitles.get(trackNumber) != null;
      }
    }

    /**
     * loaded is set before the query, so if getTrackSubtitles throws, nothing retries until
     * clearCachedData; the array is cleared first so entries from an earlier load cannot survive.
     */
    private void loadSubtitleFiles(Context context) {
      if (!loaded) {
        loaded = true;
        // Load from cache
        SubtitleCacheManager cacheManager = SubtitleCacheManager.getInstance(context);
        List<SubtitleCacheDatabase.SubtitleCacheEntry> trackSubtitles;
        trackSubtitles = cacheManager.getTrackSubtitles(trackMetadata.getDeviceID(), trackMetadata.getNodeID());
        cachedSubtitles.clear();
        for (SubtitleCacheDatabase.SubtitleCacheEntry subtitleCacheEntry : trackSubtitles) {
          cachedSubtitles.put(subtitleCacheEntry.getTrackNumber(), subtitleCacheEntry.getFileName());
        }
      }
    }

    public void release() {
    }

    /**
     * Keeps only the latest file, so the returned index is always 0 and getSubtitleFile(0) yields
     * the file just stored.
     */
    public int putSubtitleFile(String tempFile) {
      int n = subtitleFiles.size();
      subtitleFiles.clear();
      subtitleFiles.add(tempFile);
      return subtitleFiles.size() - 1;
    }

    public String getSubtitleFile(int n) {
      return subtitleFiles.get(n);
    }

    public TrackMetadata getMetadata() {
      return trackMetadata;
    }

    public void clearCachedData() {
      synchronized (cachedSubtitles) {
        loaded = false;
        cachedSubtitles.clear();
      }
    }

    public AuthenticationContext getSmbAuthenticationContext() {
      return authenticationContext;
    }

    public Uri makeProxyUrl(String webServerAddress, int n) {
      Uri.Builder builder;
      builder = new Uri.Builder();
      builder.scheme("http").encodedAuthority(webServerAddress);
      builder.appendPath("wr");
      builder.appendPath(getId().toString());
      builder.appendQueryParameter("res", Integer.toString(n));
      return builder.build();
    }

    public Uri makeArtworkUri(Context context, String webServerAddress, int width, int height) {
      Uri.Builder builder;
      builder = new Uri.Builder();
      builder.scheme("http").encodedAuthority(webServerAddress);
      builder.appendPath("ra");
      builder.appendQueryParameter("r", getId().toString());
      builder.appendQueryParameter("width", Integer.toString(width));
      builder.appendQueryParameter("height", Integer.toString(height));
      return builder.build();
    }

    public Uri makeArtworkUri(Context context, String webServerAddress, ArtworkResource.Type type) {
      Uri.Builder builder;
      builder = new Uri.Builder();
      builder.scheme("http").encodedAuthority(webServerAddress);
      builder.appendPath("ra");
      builder.appendQueryParameter("r", getId().toString());
      builder.appendQueryParameter("t", Integer.toString(type.toInt()));
      return builder.build();
    }
  }

  public ContentReservations() {
  }

  /**
   * Credentials are looked up only for SMB tracks; any other track gets a null authentication
   * context.
   */
  public Reservation makeReservation(Context context, TrackMetadata trackMetadata) {
    AuthenticationContext authenticationContext = null;
    if (trackMetadata.isSmbDevice()) {
      authenticationContext = getAuthenticationContext(context, trackMetadata.getNodeID());
    }
    return makeReservationInner(trackMetadata, authenticationContext);
  }

  /**
   * Resolves stored credentials for the share nodeId points to; with no server UUID or no registry
   * entry it returns null and the reservation carries no credentials.
   */
  private AuthenticationContext getAuthenticationContext(Context context, String nodeId) {
    SmbPasswordRegistry smbPasswordRegistry = SmbPasswordRegistry.getInstance(context);
    SmbPasswordRegistry.PasswordEntry password = null;
    SmbPath smbPath;
    smbPath = SmbPath.parse(nodeId);
    UUID uuid = getServerUidFromNodeId(nodeId);
    if (uuid != null) {
      password = smbPasswordRegistry.getPassword(uuid, smbPath, true);
    }
    if (password != null) {
      return new AuthenticationContext(password.getUserId(), password.getPassword().toCharArray(), password.getDomain());
    }
    return null;
  }

  private UUID getServerUidFromNodeId(String nodeId) {
    return null;
  }

  Reservation makeReservationInner(TrackMetadata trackMetadata, AuthenticationContext authenticationContext) {
    synchronized (reservations) {
      scavengeReservations();
      for (Reservation r : reservations) {
        // The existing reservation is refreshed and kept; its credentials change only for a
        // non-null context, so a later call without credentials keeps the earlier ones.
        if (r.equal(trackMetadata)) {
          r.touch();
          if (authenticationContext != null) {
            r.authenticationContext = authenticationContext;
          }
          return r;
        }
      }

      ReservationId id;
      // Retries until hasId finds no clash, keeping ids unique among live reservations.
      do {
        id = new ReservationId();
      } while (hasId(id));

      Reservation reservation = new Reservation(trackMetadata);
      reservation.id = id;
      reservation.authenticationContext = authenticationContext;
      reservations.add(reservation);
      return reservation;
    }
  }

  /**
   * A successful lookup touches the reservation, so URLs that keep being requested keep it alive;
   * expired or unknown ids give null.
   */
  public Reservation getReservationInformation(ReservationId reservationId) {
    synchronized (reservations) {
      scavengeReservations();
      for (Reservation r : reservations) {
        if (r.id.equals(reservationId)) {
          r.touch();
          return r;
        }
      }
      return null;
    }
  }

  private void scavengeReservations() {
    long time = SystemClock.uptimeMillis();
    long timeout = time - MAX_RESERVATION_AGE;

    // Remove old entries.
    for (int i = 0; i < reservations.size(); i++) {
      if (reservations.get(i).time < timeout) {
        // Decrementing i re-examines the element that shifted into this slot.
        reservations.remove(i);
        i--;
      }
    }
    // Limit to maximum number of entries.
    while (reservations.size() > MAX_RESERVATIONS) {
      int index = 0;
      long minTime = Long.MAX_VALUE;
      for (int i = 0; i < reservations.size(); i++) {
        Reservation r = reservations.get(i);
        if (r.time < minTime) {
          minTime = r.time;
          index = i;
        }
      }
      reservations.remove(index);
    }
  }

  private boolean hasId(ReservationId id) {
    for (int i = 0; i < reservations.size(); i++) {
      if (reservations.get(i).id.equals(id)) {
        return true;
      }
    }
    return false;
  }

}
