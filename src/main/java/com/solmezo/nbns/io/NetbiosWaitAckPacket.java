/*
 * Decodes a wait-for-acknowledgement response, which must carry exactly one answer record; it
 * keeps the record's name, type, class and TTL and skips the record's data by its stated length.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;

import java.io.IOException;

public class NetbiosWaitAckPacket extends  NetbiosPacket
{
    static NetbiosWaitAckPacket parsePacket(NetbiosContext context,Header header,BufferReader buffer)
    throws IOException
    {
        return new NetbiosWaitAckPacket(context,header,buffer);
    }
    private final NetbiosName name;
    private final int rrType;
    private final int rrClass;
    private final int ttl;

    private NetbiosWaitAckPacket(NetbiosContext context, Header header, BufferReader buffer)
    throws IOException
    {
        super(context,header);
        // A count other than one, zero included, is rejected before any body bytes are read.
        if (header.getAnswerCount() != 1) throw new PacketFormatException("WACK with no response.");
        this.name = NetbiosName.read(context,buffer);
        this.rrType = buffer.readUInt2();
        this.rrClass = buffer.readUInt2();
        this.ttl = buffer.readInt4();
        int rdLength = buffer.readUInt2();

        // Leaves the reader just past the record data.
        buffer.skip(rdLength);
    }

    public NetbiosName getName() {
        return name;
    }

    public int getRrType() {
        return rrType;
    }

    public int getRrClass() {
        return rrClass;
    }

    public int getTtl() {
        return ttl;
    }
}
