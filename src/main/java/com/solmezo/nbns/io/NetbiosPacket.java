/*
 * Parses incoming NetBIOS name service datagrams and serializes outgoing ones. parsePacket decodes
 * the 12-byte Header first, then uses its response bit and opcode to pick a subclass, which reads
 * the rest from the same BufferReader. An outgoing packet starts from a default Header and takes a
 * transaction id from the context's configuration. getPacket writes it by emitting the header and
 * then calling the writeBody and writeReponse hooks that subclasses override. The packet's setters
 * change the Header instance it holds, so they change what getPacket writes.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosContext;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A NetBIOS name service packet, starting with a 12-byte header.
 */
public class NetbiosPacket {

    /**
     * Name query request/response.
     */
    static final int QUERY_OPCODE = 0x00;

    /**
     * Name release request.
     */
    static final int NAME_RELEASE_OP = 0x06;

    /**
     * Wait for acknowledgement.
     */
    static final int WACK = 0x07;

    /**
     * Resource record types.
     */
    static final int NS = 0x02;
    static final int NB = 0x20;
    static final int NBSTAT = 0x21;

    /**
     * Result Code.
     */

    static final int SRV_ERR = 0x02;
    static final int IMP_ERR = 0x04;
    static final int RFS_ERR = 0x05;
    static final int ACT_ERR = 0x06;
    static final int CFT_ERR = 0x07;


    /**
     * Questions.
     */

    /**
     * Always use "Internet".
     */
    static final int IN = 0x01;
    static final int FMT_ERR = 0x01;
    /**
     * Packs a record type into the upper 16 bits and a class into the lower 16: NB (0x20) with IN
     * (0x01) gives 0x00200001, and NBSTAT_IN does the same with 0x21.
     */
    static final int NB_IN = 0x00200001;
    static final int NBSTAT_IN = 0x00210001;

    static final int NULL = 0x0a;
    static final int A  = 0x01;

    /**
     * The header holds two bytes of transaction id, two flag bytes and four two-byte counts: 2 + 2
     * + 4 × 2 = 12.
     */
    static final int HEADER_LENGTH = 12;

    /**
     * Byte positions inside the header: the opcode sits in the flag byte at 2, and the question,
     * answer, authority and additional counts follow at 4, 6, 8 and 10.
     */
    static final int QUESTION_OFFSET = 4;
    static final int OPCODE_OFFSET = 2;
    static final int ANSWER_OFFSET = 6;
    static final int AUTHORITY_OFFSET = 8;
    static final int ADDITIONAL_OFFSET = 10;


    /**
     * Reads only the bytes the datagram reports, from its offset for its length. Responses are
     * dispatched on the query (0x00) and wait-for-acknowledgement (0x07) opcodes, and requests
     * only on name release (0x06). Any other combination returns null, including a request with
     * the query opcode, so callers must check for it.
     */
    public static NetbiosPacket parsePacket(NetbiosContext context,DatagramPacket packet) throws IOException {
        BufferReader buffer = new BufferReader(packet.getData(), packet.getOffset(), packet.getLength());
        NetbiosPacket.Header header = NetbiosPacket.Header.read(buffer);
        if (header.isResponse()) {
            switch (header.getOpCode()) {
                case NetbiosPacket.QUERY_OPCODE:
                    return NetbiosQueryResponsePacket.parsePacket(context, header, buffer);
                case NetbiosPacket.WACK:
                    return NetbiosWaitAckPacket.parsePacket(context, header, buffer);
                default:
                    return null;
            }
        } else {
            switch (header.getOpCode()) {
                case NetbiosPacket.NAME_RELEASE_OP:
                    return new NameReleaseRequestPacket(context, header, buffer);
                default:
                    return null;
            }
        }
    }

    /**
     * Always throws a PacketFormatException, so code after a call to it never runs, though the
     * compiler cannot tell that from the void signature.
     */
    static void throwFormatException() throws IOException {
        throw new PacketFormatException("Invalid format.");
    }
    private NetbiosContext context;
    public NetbiosContext getContext() { return context;}
    private Header header;
    public Header getHeader() { return header; }

    /**
     * Used for outgoing packets: every header flag starts false, and every count, the opcode and
     * the transaction id start at zero until setters and nextTransactionId fill them in.
     */
    protected NetbiosPacket(NetbiosContext context){
        this.context = context;
        // default parameters.
        this.header = new Header();
    }

    /**
     * Used when parsing, so the packet keeps the header already read from the wire.
     */
    protected NetbiosPacket( NetbiosContext context, Header header){
        this.context = context;
        this.header = header;
    }

    /**
     * Overwrites the header's id with the next value from the configuration; call it before
     * getPacket, because the id is written as part of the header.
     */
    public void nextTransactionId() {
        header.transactionId = context.getConfiguration().getNextTransactionId();
    }

    protected void writeHeader(BufferWriter writer) {
        header.writeHeader(writer);
    }

    public int getTransactionId()
    {
        return header.transactionId;
    }


    public void setIsBroadcast(boolean value) {
        header.isBroadcast = value;
    }

    public void setIsRecursionDesired(boolean value) {
        header.isRecursionDesired = value;
    }


    /**
     * The buffer is sized by the configured maximum UDP size. The header goes first with its
     * counts as currently set, so a subclass must set the question and answer counts to match what
     * its writeBody and writeReponse emit. The base hooks write nothing, which gives a bare
     * 12-byte header.
     */
    public byte[] getPacket() {
        BufferWriter writer = new BufferWriter(context.getConfiguration().getMaximumUdpBufferSize());
        writeHeader(writer);
        writeBody(writer);
        writeReponse(writer);
        return writer.getBytes();
    }
    protected  void writeBody(BufferWriter writer)
    {

    }
    protected  void writeReponse(BufferWriter writer)
    {

    }

    // 12-byte packet header
    public static class Header {
        /**
         * These fields mirror the wire header: the counts are unsigned 16-bit values, and
         * resultCode and opCode are 4-bit fields.
         */
        private int transactionId;
        private boolean isResponse;
        private int opCode;

        private boolean isAuthAnswer;
        private boolean isTruncated;
        private boolean isRecursionDesired;
        private boolean isRecursionAvailable;
        private boolean isBroadcast;

        private int resultCode;
        private int questionCount;
        private int answerCount;
        private int authorityCount;
        private int additionalCount;
        /**
         * Neither parsing nor writing touches this flag, so it stays false unless setReceived is
         * called.
         */
        private boolean received;

        public int getOpCode() {
            return opCode;
        }
        public void setOpCode(int opCode) {
            this.opCode = opCode;
        }

        public int getResultCode() {
            return resultCode;
        }
        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public int getQuestionCount() {
            return questionCount;
        }

        public void setQuestionCount(int questionCount) {
            this.questionCount = questionCount;
        }

        public int getAnswerCount() {
            return answerCount;
        }

        public void setAnswerCount(int answerCount) {
            this.answerCount = answerCount;
        }

        public int getAuthorityCount() {
            return authorityCount;
        }

        public void setAuthorityCount(int authorityCount) {
            this.authorityCount = authorityCount;
        }

        public int getAdditionalCount() {
            return additionalCount;
        }

        public void setAdditionalCount(int additionalCount) {
            this.additionalCount = additionalCount;
        }

        public boolean isReceived() {
            return received;
        }

        public void setReceived(boolean received) {
            this.received = received;
        }

        public boolean isResponse() { return isResponse;}
        public void setResponse(boolean value) {
            isResponse = value;
        }

        public boolean isAuthAnswer() {
            return isAuthAnswer;
        }
        public void setAuthAnswer(boolean value) {
            this.isAuthAnswer = value;
        }

        public boolean isTruncated() {
            return isTruncated;
        }
        public void setTruncated(boolean value) {
            isTruncated = value;
        }

        public boolean isRecursionDesired() {
            return isRecursionDesired;
        }

        public void setRecursionDesired(boolean recursionDesired) {
            isRecursionDesired = recursionDesired;
        }

        public boolean isRecursionAvailable() {
            return isRecursionAvailable;
        }

        public void setRecursionAvailable(boolean recursionAvailable) {
            isRecursionAvailable = recursionAvailable;
        }

        public boolean isBroadcast() {
            return isBroadcast;
        }

        public void setBroadcast(boolean broadcast) {
            isBroadcast = broadcast;
        }

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public static Header read(BufferReader buffer) throws IOException {
            return new Header(buffer);
        }
        private Header() {
        }
        /**
         * Reads exactly 12 bytes in wire order. For a first flag byte of 0x85, the response bit is
         * set, the opcode is (0x85 >> 3) & 0xf = 0 (query), truncation is clear and recursion
         * desired is set. In the second flag byte, 0x80 marks recursion available, 0x10 marks
         * broadcast, and the low four bits are the result code.
         */
        private Header(BufferReader buffer) throws IOException {
            transactionId = buffer.readUInt2();

            int flags = buffer.readByte();

            this.isResponse = isSet(flags, 0x80);
            this.opCode = (flags >> 3) & 0xf;
            this.isTruncated = isSet(flags, 0x02);
            this.isRecursionDesired = isSet(flags, 0x01);

            flags = buffer.readByte();
            this.isRecursionAvailable = isSet(flags, 0x80);
            this.isBroadcast = isSet(flags, 0x10);
            this.resultCode = (flags & 0xf);

            this.questionCount = buffer.readUInt2();
            this.answerCount = buffer.readUInt2();
            this.authorityCount = buffer.readUInt2();
            this.additionalCount = buffer.readUInt2();
        }

        private static boolean isSet(int flags,int bitMask)
        {
            return (flags & bitMask) != 0;
        }

        private void writeHeader(BufferWriter writer)
        {
            writer.writeInt2(transactionId);
            // The opcode is shifted into bits 0x78, so a name release request (opcode 6, no other
            // flags) writes this byte as 6 << 3 = 0x30. An opcode wider than four bits is cut by
            // the mask, not rejected.
            writer.write((byte)((isResponse?0x80:0) | ((opCode << 3) & 0x78) | (isAuthAnswer?0x04:0) | (isTruncated?0x02:0) | (isRecursionDesired?0x01:0)));
            writer.write((byte)((isRecursionAvailable?0x80:0) | (isBroadcast?0x10:0) | (resultCode & 0xf)));

            writer.writeInt2(questionCount);
            writer.writeInt2(answerCount);
            writer.writeInt2(authorityCount);
            writer.writeInt2(additionalCount);
        }
    }
}
