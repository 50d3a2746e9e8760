/*
 * Holds a node identifier paired with a seek position, both set only in the constructor and
 * exposed through getters.
 */
package com.daltevo.mkv;

import com.daltevo.mkv.io.MkvNodeId;

public class SeekPosition
{
    private MkvNodeId       nodeId;
    private long            seekPosition;

    public SeekPosition(MkvNodeId p_nodeId, long p_seekPosition)
    {
        nodeId = p_nodeId;
        seekPosition = p_seekPosition;
    }

    public MkvNodeId getNodeId()
    {
        return nodeId;
    }

    public long getSeekPosition()
    {
        return seekPosition;
    }
}
