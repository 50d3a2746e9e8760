/*
 * Lists when subtitles are converted and maps each value to its declaration position; fromInt
 * accepts only 0 to 2.
 */
package com.daltevo.media;

public enum SubtitleConversionBehaviour {
  Never,
  UserSelected,
  OnDemand;

  public int toInt() {
    return ordinal();
  }

  public static SubtitleConversionBehaviour fromInt(int value) {
    return SubtitleConversionBehaviour.values()[value];
  }
}
