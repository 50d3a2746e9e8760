/*
 * Parses one track position inside a cue entry: after pushing the element it reads children until
 * the reader returns null, storing scalar values, appending a parsed CueReference for each
 * reference child and skipping unknown ones, then pops in a finally block. Fields whose element
 * never appears keep the initial values set on their declarations.
 */
package com.daltevo.mkv;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvVariant;

import java.util.ArrayList;
import java.util.List;

public class CueTrackPosition
{
    private int                     track;
    private long                    clusterPosition;
    /**
     * Stays 1 when no CueBlockNumber child is read.
     */
    private int                     blockNumber            = 1;
    /**
     * Stays -1 when no CueDuration child appears.
     */
    private long                    duration               = -1;
    /**
     * Long.MIN_VALUE remains when no CueRelativePosition child was read.
     */
    private long                    relativePosition       = Long.MIN_VALUE;
    /**
     * One entry per CueReference child, in the order read; because it is final and initialised
     * here, getCueReferences never returns null, only this same list, possibly empty.
     */
    private final List<CueReference>    cueReferences      = new ArrayList<CueReference>();
    private long                    codecState;
    /**
     * Keeps MkvReader.UNSET_VALUE unless a CueRefTime child is read.
     */
    private long                    cueRefTime             = MkvReader.UNSET_VALUE;

    private CueTrackPosition(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        p_reader.pushElement(p_element);
        try
        {
            while ((p_element = p_reader.read()) != null)
            {
                switch (p_element.getNodeId())
                {
                    case CueTrack:
                        // The unsigned value is narrowed to int by the cast, as is blockNumber
                        // further down.
                        track = (int)p_element.getUnsignedInteger();
                        break;
                    case CueClusterPosition:
                        clusterPosition = p_element.getUnsignedInteger();
                        break;
                    case CueRelativePosition:
                        relativePosition = p_element.getUnsignedInteger();
                        break;
                    case CueDuration:
                        duration = p_element.getUnsignedInteger();
                        break;
                    case CueBlockNumber:
                        blockNumber = (int)p_element.getUnsignedInteger();
                        break;
                    case CueCodecState:
                        codecState = p_element.getUnsignedInteger();
                        break;
                    case CueReference:
                        // The nested parse consumes the reference's children on the same reader
                        // and pops before this loop reads its next child.
                        cueReferences.add(CueReference.read(p_context, p_reader, p_element));
                        break;
                    case CueRefTime:
                        cueRefTime = p_element.getUnsignedInteger();
                        p_reader.skip(p_element);
                        break;
                    default:
                        p_reader.skip(p_element);
                }
            }
        }
        finally
        {
            // Matches the push above even if a child read throws.
            p_reader.popElement();
        }
    }

    public static CueTrackPosition read(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        return new CueTrackPosition(p_context, p_reader, p_element);
    }

    public List<CueReference> getCueReferences()
    {
        return cueReferences;
    }

    public long getCodecState()
    {
        return codecState;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public long getDuration()
    {
        return duration;
    }

    public long getRelativePosition()
    {
        return relativePosition;
    }

    public long getClusterPosition()
    {
        return clusterPosition;
    }

    public int getTrack()
    {
        return track;
    }

    public long getCueRefTime()
    {
        return cueRefTime;
    }
}
