/*
 * Parses a cue reference element into three unsigned values (cluster, block number, codec state),
 * pushing the element, reading until read returns null and popping in a finally block. Values
 * never read stay 0.
 */
package com.daltevo.mkv;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.mkv.io.EbmlReader;
import com.daltevo.mkv.io.MkvVariant;

public class CueReference
{
    private long                refCluster;
    private long                refBlockNumber;
    private long                codecState;

    public static CueReference read(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        return new CueReference(p_context, p_reader, p_element);
    }

    /**
     * Private, so instances come only from read, which also does the parsing.
     */
    private CueReference(Context p_context, EbmlReader p_reader, MkvVariant p_element)
            throws LocalizedIoException, InterruptedException
    {
        p_reader.pushElement(p_element);
        try
        {
            while ((p_element = p_reader.read()) != null)
            {
                // Each matching child overwrites its field, so a repeated element keeps its last
                // value.
                switch (p_element.getNodeId())
                {
                    case CueRefCluster:
                        refCluster = p_element.getUnsignedInteger();
                        break;
                    case CueRefNumber:
                        refBlockNumber = p_element.getUnsignedInteger();
                        break;
                    case CueRefCodecState:
                        codecState = p_element.getUnsignedInteger();
                        break;
                }
            }
        }
        finally
        {
            // Runs even on an exception, so the reader's pushed element is always popped before
            // control leaves.
            p_reader.popElement();
        }
    }

    public long getCodecState()
    {
        return codecState;
    }

    public long getRefBlockNumber()
    {
        return refBlockNumber;
    }

    public long getRefCluster()
    {
        return refCluster;
    }
}
