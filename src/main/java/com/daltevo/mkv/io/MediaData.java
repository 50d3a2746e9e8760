/*
 * Holds an immutable pair of a time offset and a byte array, keeping the given array itself.
 */
package com.daltevo.mkv.io;

public class MediaData
{
    private final long timeOffset;
    private final byte[] data;

    public MediaData(long timeOffset, byte[] data)
    {
        this.timeOffset = timeOffset;
        this.data = data;
    }

    public long getTimeOffset()
    {
        return timeOffset;
    }

    public byte[] getData()
    {
        return data;
    }
}
