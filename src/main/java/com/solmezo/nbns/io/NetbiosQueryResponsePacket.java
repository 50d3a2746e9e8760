/*
 * Decodes a name query response. After the header is read, it peeks at the first answer's record
 * type to choose between a status response and a plain query response, then reads one Response per
 * answer count. Each Response turns its resource records into NetbiosAddress values stamped with
 * an expiry time derived from the record's TTL. The packet folds these per-answer lists together
 * through NetbiosAddress.mergeLists.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosAddress;
import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NetbiosQueryResponsePacket extends NetbiosNameQueryPacket{

    /**
     * The peek restores the reader offset, so whichever subclass is built starts reading at the
     * same position.
     */
    static NetbiosPacket parsePacket(NetbiosContext context, Header header,BufferReader buffer)
        throws IOException
    {
        int type = getResponseType(context,header,buffer);
        if (type == NBSTAT)
        {
            return new NetbiosStatusResponsePacket(context, header,buffer);
        } else {
            return new NetbiosQueryResponsePacket(context, header,buffer);


        }
    }
    public static class Response {
        private NetbiosName name;
        private int rrType;
        private int rrClass;
        private int ttl;
        List<InetAddressResourceData> resources;
        private long expiryTime;

        /**
         * Reads the name, type, class and TTL, then the address records; afterwards the reader
         * must sit exactly at its end, or a format exception is thrown. expiryTime is based on
         * uptime: a TTL of 300 seconds expires 300 × 1000 = 300000 ms after now.
         */
        private Response(NetbiosContext context,BufferReader buffer)
                throws IOException
        {
            this.name = NetbiosName.read(context,buffer);
            this.rrType = buffer.readUInt2();
            this.rrClass = buffer.readUInt2();
            this.ttl = buffer.readInt4();
            expiryTime = OsDependencies.currentTimeMillis() + OsDependencies.ttlToMilliseconds(ttl);
            this.resources = InetAddressResourceData.readAddressResourceData(context,buffer,rrType, rrClass);
            if (buffer.getOffset() != buffer.getEnd())
            {
                throwFormatException();
            }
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

        public List<InetAddressResourceData> getResources() {
            return resources;
        }

        public boolean isGroupResponse() {
            if (resources != null)
            {
                for (int i = 0; i < resources.size(); ++i)
                {
                    if (resources.get(i).isGroup())
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Builds a new list on each call, one NetbiosAddress per resource record, each carrying
         * this answer's name and expiry time; with no resources the list is empty.
         */
        public List<NetbiosAddress> getAddresses() {
            if (this.resources == null)
            {
                return new ArrayList<>();
            }
            ArrayList<NetbiosAddress> result = new ArrayList<NetbiosAddress>(resources.size());
            for (int i = 0; i < resources.size(); ++i)
            {
                InetAddressResourceData resource = resources.get(i);
                result.add(new NetbiosAddress(this.name,resource.getAddress(),resource.isGroup(),resource.getNodeType(),expiryTime));
            }
            return result;
        }

    }
    /**
     * Peeks without consuming. Only a packet with no questions and at least one answer is
     * inspected, by reading the first answer's name and then its two-byte type; for example, type
     * 0x21 (NBSTAT) selects a status response. Any other packet shape, or a read failure, yields
     * 0, which selects a plain query response. The finally block puts the offset back in every
     * case.
     */
    private static int getResponseType(NetbiosContext context,NetbiosPacket.Header header, BufferReader buffer)
    {
        int offset = buffer.getOffset();
        try {
            if (header.getQuestionCount() == 0 && header.getAnswerCount() != 0) {
                NetbiosName.read(context,buffer);
                return buffer.readUInt2();
            } else {
                return 0;
            }
        } catch (IOException ex)
        {
            return 0;
        }
        finally {
            buffer.setOffset(offset);
        }
    }

    private Response[] responses;

    NetbiosQueryResponsePacket(NetbiosContext context,Header header,BufferReader buffer)
        throws IOException
    {
        super(context,header,buffer);
        readResponses(context,buffer);
    }

    public Response[] getResponses() {
        return responses;
    }
    private void readResponses(NetbiosContext context,BufferReader buffer) throws IOException {

        if (getHeader().getResultCode() == 0 && getHeader().getOpCode() == QUERY_OPCODE)
        {
        }
        // Reads one Response per answer count, in order, from the same reader.
        this.responses = new Response[getHeader().getAnswerCount()];
        for (int i = 0; i < getHeader().getAnswerCount(); ++i)
        {
            responses[i] = new Response(context,buffer);
        }

    }

    public boolean isGroupResponse()
    {
        if (this.responses != null)
        {
            for (int i = 0; i < this.responses.length; ++i)
            {
                if (this.responses[i].isGroupResponse()) { return true;}
            }
        }
        return false;
    }

    /**
     * With one answer, that answer's list is returned as is; with several, the first list is
     * merged with each following one in turn through NetbiosAddress.mergeLists.
     */
    public List<NetbiosAddress> getAddresses()
    {
        if (this.responses == null  || this.responses.length == 0)
        {
            return new ArrayList<>();
        }
        if (this.responses.length == 1)
        {
            return this.responses[0].getAddresses();
        }
        List<NetbiosAddress> result = this.responses[0].getAddresses();
        for (int i = 1; i < responses.length; ++i)
        {
            result = NetbiosAddress.mergeLists(result,responses[i].getAddresses());
        }
        return result;
    }
}
