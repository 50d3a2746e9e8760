/*
 * Parses address rdata: a 16-bit length followed by 6-byte entries, each a flags word and an IPv4
 * address. For NB/IN records it returns a list of entries; for any other record it skips the rdata
 * and returns null.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosNodeType;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class InetAddressResourceData
{
    private int nbFlags;
    private boolean isGroup;
    private NetbiosNodeType nodeType;
    private InetAddress address;

    static List<InetAddressResourceData> readAddressResourceData(
            NetbiosContext context,
            BufferReader reader,
            int rrType,
            int rrClass
            ) throws IOException {
        final int MAX_RDATA = 128 * 1024;
        int rdataLength = reader.readUInt2();
        // end is measured from the reader's start, so the 128 KiB limit applies to how far the
        // rdata reaches into the buffer, not only to its length.
        int rdataStart = reader.getOffset();
        int end = rdataStart + rdataLength;
        if (end > MAX_RDATA) {
            NetbiosPacket.throwFormatException();
        }

        // Both the type and the class must match.
        if ((rrType == NetbiosPacket.NB && rrClass == NetbiosPacket.IN))
        {
            List<InetAddressResourceData> result = new ArrayList<>();
            // With rdataLength 14, two entries are read, and the skip below passes the last 2
            // bytes, leaving the reader at end.
            while (end - reader.getOffset() >= 6)
            {
                result.add(new InetAddressResourceData(context,reader,end - reader.getOffset()));
            }
            reader.skip(end - reader.getOffset());
            return result;

        } else {
            reader.skip(rdataLength);
        }
        return null;
    }
    private InetAddressResourceData(NetbiosContext context, BufferReader reader,int remaining) throws IOException {

        // Bit 15 is the group bit. Flags 0x6000 give node type (0x6000 >> 13) & 3 = 3, H_NODE,
        // while 0x8000 gives a group entry with type 0, B_NODE.
        this.nbFlags = reader.readUInt2();
        this.isGroup = (this.nbFlags & 0x8000) != 0;
        // Owner node type occupies the two bits below the group bit.
        int nodeTypeTmp = (this.nbFlags >> 13) & 0x3;
        try {
            this.nodeType = NetbiosNodeType.fromInt(nodeTypeTmp);
        } catch (IllegalArgumentException error) {
            NetbiosPacket.throwFormatException();
        }
        // Inet4Address.getByAddress with a 4-byte array builds the address without any name
        // lookup.
        byte[] buff = new byte[4];
        reader.read(buff);
            this.address = Inet4Address.getByAddress(buff);
    }
    public int getNbFlags()
    {
        return this.nbFlags;
    }
    public InetAddress getAddress()
    {
        return this.address;
    }
    public NetbiosNodeType getNodeType()  {
        return this.nodeType;
    }
    public boolean isGroup()
    {
        return this.isGroup;
    }
}
