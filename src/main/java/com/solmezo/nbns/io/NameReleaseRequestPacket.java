/*
 * Parses a name release request after its header: a question name with two 16-bit fields, then a
 * release name with two 16-bit fields, a TTL and the address rdata. getAddresses turns the parsed
 * entries into NetbiosAddress objects tied to the release name.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosAddress;
import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NameReleaseRequestPacket extends NetbiosPacket
{
    private final int questionAddressType;
    private final NetbiosName questionName;
    private final int rrClass;
    private final NetbiosName releaseName;
    private final int rrReleaseClass;
    private final int rrReleaseAddressType;
    private final List<InetAddressResourceData> resources;

    NameReleaseRequestPacket(NetbiosContext context, Header header, BufferReader reader) throws IOException
    {
        super(context, header);
        // Exactly one question and no answers are accepted; any other counts are a format error.
        if (header.getQuestionCount() != 1 || header.getAnswerCount() != 0)
        {
            throwFormatException();
        }

        // The reads must keep this order, since each one moves the shared reader forward.
        this.questionName = NetbiosName.read(context, reader);
        this.rrClass = reader.readUInt2();
        this.questionAddressType = reader.readUInt2();
        this.releaseName = NetbiosName.read(context, reader);
        this.rrReleaseClass = reader.readUInt2();
        this.rrReleaseAddressType = reader.readUInt2();
        // Read only to move the reader past the TTL. The rdata length that follows is read by
        // readAddressResourceData.
        int ttl = reader.readInt4(); // ignored
        // Null when the record is not NB/IN; the rdata is then skipped.
        this.resources = InetAddressResourceData.readAddressResourceData(context, reader,rrReleaseClass,rrReleaseAddressType );

    }
    /**
     * Returns an empty list rather than null when nothing was parsed. Each entry pairs the release
     * name with its address, group flag and node type.
     */
    public List<NetbiosAddress> getAddresses() {
        if (this.resources == null)
        {
            return new ArrayList<>();
        }
        ArrayList<NetbiosAddress> result = new ArrayList<>(this.resources.size());
        for (int i = 0; i < this.resources.size(); ++i) {
            InetAddressResourceData rData = this.resources.get(i);
            result.add(new NetbiosAddress(this.releaseName, rData.getAddress(), rData.isGroup(), rData.getNodeType(), 0L));

        }
        return result;
    }

    public NetbiosName getQuestionName()
    {
        return this.questionName;
    }
    public int getQuestionClass()
    {
        return this.rrClass;
    }
    public int getQuestionAddressType()
    {
        return this.questionAddressType;
    }
    public NetbiosName getReleaseName()
    {
        return this.releaseName;
    }
    public int getReleaseNameClass()
    {
        return this.rrReleaseClass;
    }
    public int getReleaseNameAddressType()
    {
        return this.rrReleaseAddressType;
    }

    /**
     * Can be null, unlike the result of getAddresses.
     */
    public List<InetAddressResourceData>  getResources()
    {
        return this.resources;
    }
}
