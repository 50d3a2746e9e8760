package com.daltevo.media;

import android.content.Context;

public interface IMediaItemProvider
{
  /**
   * Receives partial lists while a long listing runs; isCancelled lets the listener ask the
   * provider to stop early.
   */
  public interface InterimResultsListener
  {
    void onInterimResults(MediaItemList list);
    boolean isCancelled();
  }

  void setInterimResultsListener(InterimResultsListener interimResultsListener);
  void cancel();

  MediaItemList getMediaItemList(Context context, MediaItem containerMediaItem, int metadataFlags)
   throws Exception;

  MediaItemList getMediaItemList(Context context, MediaItem containerMediaItem, int metadataFlags, MediaItemSortOrder itemsSortOrder)
   throws Exception;

  MediaItemList getMediaItemList(Context context, String provider, String path, int metadataFlags)
   throws Exception;

  MediaItem getMediaItem(Context context, String provider, String path, int metadataFlags)
  throws Exception;

  MediaItemList search(Context context, MediaItem containerMediaItem, String what)
   throws Exception;

  static public interface TrackMetadataCallback
  {
    /**
     * Called when metadata is available.
     *
     * @param error This will be null if the metadata request succeed.
     * @param metadata The metadata if the request succeeded, will be null on error.
     */
    void onGetTrackMetadata(Exception error, TrackMetadata metadata);
  }

  /**
   * Blocking form that throws on failure. The callback form reports the error through
   * onGetTrackMetadata instead.
   */
  TrackMetadata getTrackMetadata(Context context, String path) throws Exception;
  void getTrackMetadata(Context context, String path, TrackMetadataCallback callback);
}
