/*
 * Builds one cue entry from an EBML element by pushing it on the reader, reading elements until
 * read returns null, keeping the CueTime value, appending a parsed CueTrackPosition for each
 * position child and skipping the rest. The public constructor builds an entry from values already
 * in hand.
 */
package com.daltevo.mkv;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvVariant;

import java.util.ArrayList;
import java.util.List;

public class CuePoint
{
    private long                    cueTime;
    private List<CueTrackPosition>  cueTrackPositions;

    public static CuePoint read(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        return new CuePoint(p_context, p_reader, p_element);
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getCueTrackPositions.
     */
    public CuePoint(long p_cueTime, List<CueTrackPosition> p_cueTrackPositions)
    {
        cueTime = p_cueTime;
        cueTrackPositions = p_cueTrackPositions;
    }

    private CuePoint(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        p_reader.pushElement(p_element);
        cueTrackPositions = new ArrayList<CueTrackPosition>();
        try
        {
            // A repeated CueTime child overwrites the earlier value, so the last one wins.
            while ((p_element = p_reader.read()) != null)
            {
                switch (p_element.getNodeId())
                {
                    case CueTime:
                        cueTime = p_element.getUnsignedInteger();
                        break;
                    case CueTrackPosition:
                        // The nested read loops on the same reader until its own read returns null
                        // and pops its element before this loop resumes.
                        cueTrackPositions.add(CueTrackPosition.read(p_context, p_reader, p_element));
                        break;
                    default:
                        p_reader.skip(p_element);
                }
            }
        }
        finally
        {
            // Runs even when a child read throws or the thread is interrupted, so the earlier push
            // is always matched by a pop.
            p_reader.popElement();
        }
    }

    public long getCueTime()
    {
        return cueTime;
    }

    public List<CueTrackPosition> getCueTrackPositions()
    {
        return cueTrackPositions;
    }
}
