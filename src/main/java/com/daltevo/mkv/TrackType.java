/*
 * Enumerates track kinds with their numeric codes; fromInt maps a code back to its constant by a
 * linear scan over values().
 */
package com.daltevo.mkv;

public enum TrackType
{
    Unknown     (0),
    Video       (1),
    Audio       (2),
    Complex     (3),
    Logo        (0x10),
    Subtitle    (0x11),
    Buttons     (0x12),
    Control     (0x20);

    private int value;

    private TrackType(int p_value)
    {
        value = p_value;
    }

    public int getValue()
    {
        return value;
    }

    public static TrackType fromInt(int p_trackType)
    {
        for (TrackType trackType : values())
        {
            if (trackType.value == p_trackType)
            {
                return trackType;
            }
        }
        // Any unlisted code, such as 4, falls back to Unknown, so fromInt never returns null.
        return Unknown;
    }
}
