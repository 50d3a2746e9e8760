/*
 * Holds the value of one parsed element, tagged with a NodeType taken from the element's MkvNodeId
 * when the object is built. Each value constructor takes one kind of payload and throws
 * IllegalArgumentException if the node's type does not match it. Long-sized values go in iValue:
 * integers, dates, a block's start and an Id's target number. Strings, boxed doubles, Uids, byte
 * arrays and target ids go in objectData. Each typed getter calls assertType before it casts, so
 * calling the wrong getter throws IllegalArgumentException rather than ClassCastException.
 */
package com.daltevo.mkv.io;

import com.daltevo.mkv.Uid;

import java.util.Date;

public class MkvVariant
{
    public static final long HEADER_ID = 0x42F242F3L;

    private final MkvNodeId nodeId;
    private final NodeType type;
    /**
     * End position of the element's data, as given by the caller; getBlockRange also uses it as
     * the end of a block.
     */
    private final long endOfElement;

    /**
     * Holds the value for Integer, UnsignedInteger, Date and Unknown nodes, the start position for
     * Block nodes, and the target number for Id nodes.
     */
    private long iValue;
    /**
     * Holds a String, a boxed Double, a Uid, a byte array or a target MkvNodeId, depending on the
     * type; it stays null for the long-valued types.
     */
    private Object objectData;


    /**
     * Accepts a node of any type without checking it, and leaves iValue at 0 and objectData at
     * null; MasterElement and Skip nodes have no value constructor of their own.
     */
    public MkvVariant(MkvNodeId nodeId, long endOfData)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfData;
    }

    // used for Integer, UnsignedInteger, Date, Unknown and Block only.
    public MkvVariant(MkvNodeId nodeId, long endOfData, long value)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfData;
        this.iValue = value;

        // The fields are set before this check, but a thrown exception discards the half-built
        // object, so callers never see a mismatched variant.
        switch(type)
        {
            case Integer:
            case UnsignedInteger:
            case Date:
            case Unknown:
            case Block:
                break;

            default:
                throw new IllegalArgumentException("Incorrect type.");
        }
    }

    /**
     * Pairs a block's start position (iValue) with the element's end (endOfElement); getBlockRange
     * builds a new one on each call.
     */
    public static class BlockRange
    {
        private final long start;
        private final long end;

        public BlockRange(long start, long end)
        {
            this.start = start;
            this.end = end;
        }

        public long getStart()
        {
            return start;
        }

        public long getEnd()
        {
            return end;
        }
    }

    public MkvVariant(MkvNodeId nodeId, long endOfData, String string)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfData;
        this.objectData = string;

        if(type != NodeType.String)
            throw new IllegalArgumentException("Incorrect type.");
    }

    public MkvVariant(MkvNodeId nodeId, long endOfData, double value)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfData;
        // The double is autoboxed to a Double here, and getFloat unboxes it again.
        this.objectData = value;

        if(type != NodeType.Float)
            throw new IllegalArgumentException("Incorrect type.");
    }

    public MkvVariant(MkvNodeId nodeId, long endOfData, Uid objectData)
    {
        // The parameter has the same name as the field, so the field must be reached through this.
        this.nodeId = nodeId;
        this.type = this.nodeId.getType();

        this.endOfElement = endOfData;
        this.objectData = objectData;

        this.assertType(NodeType.Uid);

    }

    public BlockRange getBlockRange()
    {
        assertType(NodeType.Block);

        return new BlockRange(iValue, endOfElement);
    }

    public double getFloat()
    {
        assertType(NodeType.Float);

        return (Double)objectData;
    }

    public Uid getUid()
    {
        assertType(NodeType.Uid);

        return (Uid)objectData;
    }

    public MkvVariant(MkvNodeId nodeId, long endOfElement, byte[] objectData)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfElement;
        this.objectData = objectData;

        this.assertType(NodeType.Binary);
    }

    /**
     * The target id goes in objectData and targetIdValue shares iValue. toString prints iValue
     * in hex when the target is Unknown.
     */
    public MkvVariant(MkvNodeId nodeId, long endOfElement, MkvNodeId targetId, int targetIdValue)
    {
        this.nodeId = nodeId;
        this.type = nodeId.getType();

        this.endOfElement = endOfElement;
        this.objectData = targetId;
        this.iValue = targetIdValue;

        this.assertType(NodeType.Id);
    }

    public MkvNodeId getNodeId()
    {
        return nodeId;
    }

    public NodeType getType()
    {
        return type;
    }

    /**
     * Returns the same object as getNodeId.
     */
    public MkvNodeId getId()
    {
        return nodeId;
    }

    private void assertType(NodeType type)
    {
        // Every typed getter runs this check, and so do the Uid, Binary and Id constructors.
        if (type != this.type)
            throw new IllegalArgumentException("Incorrect type.");
    }

    public long getSignedInteger()
    {
        assertType(NodeType.Integer);

        return iValue;
    }

    public long getUnsignedInteger()
    {
        // The value comes back in a signed long, so a stored 64-bit value above Long.MAX_VALUE
        // reads as negative; use Long.toUnsignedString to print it in full.
        assertType(NodeType.UnsignedInteger);

        return iValue;
    }

    public MkvNodeId getTargetNodeId()
    {
       assertType(NodeType.Id);

        return (MkvNodeId)objectData;
    }

    public long getDate()
    {
        assertType(NodeType.Date);

        return iValue;
    }

    public byte[] getBinaryData()
    {
       assertType(NodeType.Binary);

        // Returns the array that was passed to the constructor, so changes to it are seen by this
        // variant too.
        return (byte[])objectData;
    }

    public String getString()
    {
        assertType(NodeType.String);

        return (String)objectData;
    }

    public long getEndOfElement()
    {
        return endOfElement;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        this.toString(sb);

        return sb.toString();
    }

    private void  toString(StringBuilder sb)
    {
        sb.append(nodeId.toString());

        // For an unknown element, the raw id held in iValue is narrowed to an int and shown in
        // upper-case hex: iValue 255 prints as "Unknown(FF)" after the id's own text.
        if (nodeId.equals(MkvNodeId.Unknown))
        {
            sb.append('(');
            sb.append(Integer.toHexString((int)iValue).toUpperCase());
            sb.append(')');
        }

        sb.append(": ");

        // Unknown, Float, Uid, MasterElement, Skip and Block nodes print nothing after ": ".
        switch(type)
        {
            case Unknown:
                break;

            case Integer:
                sb.append(this.getSignedInteger());
                break;

            case UnsignedInteger:
                sb.append(this.getUnsignedInteger());
                break;

            case Date:
                // Date reads iValue as milliseconds since 1970-01-01 UTC.
                sb.append(new Date(this.getDate()));
                break;

            case String:
                sb.append(this.getString());
                break;

            case Id:
                sb.append(this.getTargetNodeId().toString());

                // The target is compared by reference with the Unknown constant, and iValue is
                // printed as a full long in upper-case hex.
                if(this.getTargetNodeId() == MkvNodeId.Unknown)
                {
                    sb.append("(");
                    sb.append(Long.toHexString(iValue).toUpperCase());
                    sb.append(')');
                }
                break;

            case Binary:
                // Prints at most the first 8 bytes, separated by spaces; a 10-byte array prints 8
                // values followed by "...", while a 5-byte array prints all 5 and no ellipsis.
                int length = 8;
                byte[] bytes = this.getBinaryData();

                if(this.getBinaryData().length <= length)
                    length = this.getBinaryData().length;

                for(int i = 0; i < length; i++)
                {
                    if (i != 0)
                        sb.append(' ');

                    String stringByte = Integer.toString(bytes[i]);

                    if(stringByte.length() > 2)
                        stringByte = stringByte.substring(stringByte.length() - 2);

                    sb.append(stringByte);
                }

                if(length != bytes.length)
                    sb.append("...");

                break;

            default:
                break;
        }
    }

    public void seekToTime(long iTime)
    {
    }
}
