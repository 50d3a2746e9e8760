/*
 * Holds one block of media pulled from a track: its track number, time in milliseconds, raw
 * timecode, flags, payload bytes, optional duration, and any list of BlockMore additions.
 * END_OF_DATA is a shared marker instance whose isEndOfData() is true.
 */
package com.daltevo.mkv.io;

import java.util.List;

/**
 * This class is for holding media data that is extracted from a matroska file.
 */
public class DataBlock
{
    /**
     * Shared marker built by the private constructor. Only isEndOfData() carries meaning here;
     * track, times and data keep their zero or null defaults.
     */
    public static DataBlock END_OF_DATA = new DataBlock(false);

    private boolean isEndOfData;
    private int track;
    private long timeMs;
    private int timeCode;
    private int flags;
    private byte[] data;
    private long durationMs;
    private List<BlockMore> additions;

    public DataBlock(int track, long timeMs, int timeCode, int flags, byte[] data)
    {
        // A duration of -1 means none was given. setDurationMs can fill it in later.
        this(track, timeMs, timeCode, flags, -1, data);
    }

    public DataBlock(int track, long timeMs, int timeCode, int flags, long durationMs, byte[] data)
    {
        this.track = track;
        this.timeMs = timeMs;
        this.timeCode = timeCode;
        this.flags = flags;
        this.durationMs = durationMs;
        this.data = data;
    }

    private DataBlock(boolean endOfData)
    {
        this.isEndOfData = true;
    }

    public boolean isEndOfData()
    {
        return isEndOfData;
    }

    public int getTrack()
    {
        return track;
    }

    public long getTimeMs()
    {
        return timeMs;
    }

    public long getTimeCode()
    {
        return timeCode;
    }

    public int getFlags()
    {
        return flags;
    }

    public long getDurationMs()
    {
        return durationMs;
    }

    public void setDurationMs(long durationMs)
    {
        this.durationMs = durationMs;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public void setAdditional(List<BlockMore> additions)
    {
        this.additions = additions;
    }

    public List<BlockMore> getAdditions()
    {
        return additions;
    }

    /**
     * Scans the list in order and returns the payload of the first addition whose id equals the
     * argument. Returns null when no additions were set or none match. The int id is widened to
     * long for the comparison.
     */
    public byte[] getAdditionById(int id)
    {
        if(additions == null)
            return null;
        for (int i = 0; i < additions.size(); i++)
        {
            if(additions.get(i).getId() == id)
                return additions.get(i).getAddtionalData();
        }
        return null;
    }
}
