/*
 * Lists the kinds of playlist and converts each to and from its position in the declaration order.
 */
package com.daltevo.media;

public enum PlaylistType {
  Audio,
  Video,
  Picture,
  Recent,
  FavoriteLocations,
  Invalid;

  public int toInt() {
    return this.ordinal();
  }

  public static PlaylistType fromInt(int i) {
    return PlaylistType.values()[i];
  }
}
