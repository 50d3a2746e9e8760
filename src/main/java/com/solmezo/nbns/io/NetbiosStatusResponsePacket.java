/*
 * Decodes a node status response, in which each answer record names the queried node and carries a
 * list of name entries with their flags. Response reads the record header and its resource data,
 * and StatusResourceData decodes one name entry. getValidStatusNodes then turns the active,
 * unconflicted entries into NetbiosAddress values for an address the caller supplies. Each of
 * these expires a fixed 5000 ms after its answer was read.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosAddress;
import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;
import com.solmezo.nbns.NetbiosNameType;
import com.solmezo.nbns.NetbiosNodeType;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetbiosStatusResponsePacket extends  NetbiosNameQueryPacket{
    public static class Response {
        private NetbiosName requestedName;
        private int rrType;
        private int rrClass;
        private List<StatusResourceData> resources;
        private long expiryTime;
       /**
        * The record's data length bounds the read: rdataEnd is computed before parsing, and the
        * reader is moved there afterwards, so any bytes after the name entries are skipped. An end
        * past 0x20000 is rejected. The TTL is read but plays no part in the expiry time.
        */
       private Response(NetbiosContext context,BufferReader buffer)
                throws IOException
        {
            this.requestedName = NetbiosName.read(context,buffer);
            this.rrType = buffer.readUInt2();
            this.rrClass = buffer.readUInt2();
            int ttl = buffer.readInt4();
            int rdataLength = buffer.readUInt2();
            int rdataEnd = buffer.getOffset() + rdataLength;
            expiryTime = OsDependencies.currentTimeMillis()  + STATUS_RESPONSE_EXPIRY_TIME;

            if (rdataEnd > 0x20000)
            {
                throwFormatException();
            }
            if (this.rrType == NBSTAT || this.rrClass == IN)
            {
                // A one-byte count precedes the entries, so a record holds at most 255 names.
                int count = buffer.readUInt1();
                ArrayList<StatusResourceData> resources = new ArrayList<StatusResourceData>(count);
                for (int i = 0; i < count; ++i)
                {
                    resources.add(new StatusResourceData(context,buffer,rdataEnd - buffer.getOffset()));
                }
                this.resources = resources;
            }
            buffer.setOffset(rdataEnd);
        }

        public NetbiosName getRequestedName() {
            return requestedName;
        }

        public int getRrType() {
            return rrType;
        }

        public int getRrClass() {
            return rrClass;
        }

        public List<StatusResourceData> getResources() {
            return resources;
        }
        private static final long STATUS_RESPONSE_EXPIRY_TIME = 5000;

    }
    public static class StatusResourceData {
        private String name;
        private NetbiosNameType nameType;
        private int nbFlags;
        private boolean isGroup;
        private NetbiosNodeType nodeType;
        private boolean isDeregistered;
        private boolean isConflict;
        private boolean isActive;
        private boolean isPermanent;

        /**
         * Each entry is NAME_LENGTH name bytes decoded through the configuration's OEM conversion,
         * then a one-byte name type and a two-byte flags word. A name type or node type that its
         * enum rejects becomes a PacketFormatException.
         */
        private StatusResourceData(NetbiosContext context,BufferReader buffer,int maxLength)
                throws IOException
        {
            byte[] nameBytes = new byte[NetbiosName.NAME_LENGTH];
            for (int i = 0; i < NetbiosName.NAME_LENGTH; ++i)
            {
                nameBytes[i] = buffer.readByte();
            }
            this.name = context.getConfiguration().stringFromOemBytes(nameBytes);
            int nameType = buffer.readUInt1();
            try {
                this.nameType = NetbiosNameType.fromInt(nameType);
            } catch (IllegalArgumentException e)
            {
                throwFormatException();
            }
            nbFlags = buffer.readUInt2();
            // Flag bits: 0x8000 group, 0x6000 node type, 0x1000 deregistered, 0x0800 conflict,
            // 0x0400 active, 0x0200 permanent. For flags 0x6400, the node type is (0x6400 >> 13) &
            // 3 = 3, and the entry is active and unique.
            isGroup = isSet(nbFlags,0x8000);
            // node type occupies bits 0x6000
            int nodeType = (nbFlags >> 13) & 0x03;
            try {
                this.nodeType = NetbiosNodeType.fromInt(nodeType);
            } catch (IllegalArgumentException e)
            {
                throwFormatException();
            }
            isDeregistered = isSet(nbFlags,0x1000);
            isConflict = isSet(nbFlags,0x0800);
            isActive = isSet(nbFlags,0x0400);
            isPermanent = isSet(nbFlags,0x0200);

        }

        public int getNbFlags() {
            return nbFlags;
        }

        public NetbiosNodeType getNodeType() {
            return nodeType;
        }

        public boolean isGroup() {
            return isGroup;
        }

        /**
         * An entry counts only when it is active and neither being deregistered nor in conflict;
         * permanence does not matter.
         */
        public boolean isValid() {
            return !(isDeregistered || isConflict || !isActive);
        }

        public boolean isDeregistered() {
            return isDeregistered;
        }

        public boolean isConflict() {
            return isConflict;
        }

        public boolean isActive() {
            return isActive;
        }

        public boolean isPermanent() {
            return isPermanent;
        }

        public String getName() { return name; }
        public NetbiosNameType getNameType() { return nameType; }
    }
    private Response[] responses;

    public NetbiosStatusResponsePacket(NetbiosContext context, Header header, BufferReader buffer)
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
        // Reads one Response per answer count, in order.
        this.responses = new Response[getHeader().getAnswerCount()];
        for (int i = 0; i < getHeader().getAnswerCount(); ++i)
        {
            responses[i] = new Response(context,buffer);
        }

    }
    /**
     * Each valid entry becomes a NetbiosAddress whose name joins the entry's name and type with
     * the scope of the queried name. It is attached to the address passed in, because the entries
     * carry no address of their own.
     */
    public NetbiosAddress[] getValidStatusNodes(InetAddress address)
    {
        ArrayList<NetbiosAddress> result = new ArrayList<>();
        for (Response r: responses)
        {
            for (StatusResourceData data: r.resources)
            {
                if (data.isValid())
                {   NetbiosName name = new NetbiosName(data.getName(),r.requestedName.getScope(),data.getNameType());
                    result.add(new NetbiosAddress(name,address,data.isGroup(),data.getNodeType(),r.expiryTime));
                }
            }
        }
        return result.toArray(new NetbiosAddress[result.size()]);
    }
    private static boolean isSet(int flags, int bitMask)
    {
        return (flags & bitMask) != 0;
    }
}
