/*
 * Lists the subtitle track sources and maps each one to and from its ordinal; reordering the
 * constants changes those numbers.
 */
package com.daltevo.twoplayerservice;

public enum SubtitleTrackType {
    SelectedFile, Downloaded, SideBySide, Embedded;

    public int toInt() {
        return ordinal();
    }

    public static SubtitleTrackType fromInt(int n) {
        return values()[n];
    }
}
