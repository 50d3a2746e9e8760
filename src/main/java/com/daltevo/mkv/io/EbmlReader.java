/*
 * Decodes EBML elements from a ByteStreamReader, one node at a time. A stack of open master
 * elements sets endOfBlock, the absolute offset that bounds every read. read() decodes the next
 * child into an MkvVariant according to the NodeType its MkvNodeId carries. Callers descend into a
 * master node with pushElement and leave it with popElement, which seeks past whatever was left
 * unread. readHeader should run first, because the header sets the id and size length limits that
 * later reads enforce.
 */
package com.daltevo.mkv.io;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Utility;
import com.daltevo.mkv.Uid;
import com.daltevo.readers.ByteStreamReader;
import com.daltevo.readers.InvalidFileFormatException;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader that reads EBML data (the format used by matroska files). It's a low
 * level reader that only parses out nodes within the file.
 */
public class EbmlReader implements Closeable
{

    /**
     * These defaults apply before a header has been read. EbmlHeader also substitutes them when
     * the header leaves a limit at 0.
     */
    static final int DEFAULT_MAX_SIZE_ELEMENT = 8;
    static final int DEFAULT_MAX_ID_LENGTH = 4;

    private final Context context;
    /**
     * The highest EBML read version this reader accepts. readHeader rejects documents that need a
     * higher one.
     */
    public int EBML_VERSION = 1;
    private final ByteStreamReader reader;
    private EbmlHeader header;
    private int maxIdLength = DEFAULT_MAX_ID_LENGTH;
    private int maxSizeElement = DEFAULT_MAX_SIZE_ELEMENT;
    /**
     * Holds the open master elements, innermost last. The last entry's end offset is the current
     * endOfBlock.
     */
    private List<MkvVariant> valueStack = new ArrayList<MkvVariant>(4);
    /**
     * Reused by readString and grown to elemSize + 1 when a longer string arrives.
     */
    private byte[] stringConversionBuffer = new byte[128];
    /**
     * Absolute offset where the current scope ends. It is Long.MAX_VALUE while the stream size is
     * unknown, which reader.size() reports as -1.
     */
    private long endOfBlock;

    /**
     * Construct a new reader around the specified reader.
     *
     * @param reader - the stream to read from.
     */
    public EbmlReader(Context context, ByteStreamReader reader)
    {
        this.endOfBlock = Long.MAX_VALUE;
        long size = reader.size();
        if (size != -1)
            this.endOfBlock = size;

        this.context = context;
        this.reader = reader;
    }

    /**
     * Read the start tag and the header of the Document.
     *
     * @return the EBML header.
     * @throws LocalizedIoException - if the file is malformatted.
     */
    public EbmlHeader readHeader() throws LocalizedIoException, InterruptedException {
        // Resets the limits so the root EBML id and size are decoded with the defaults, even after
        // an earlier header changed them.
        maxIdLength = DEFAULT_MAX_ID_LENGTH;
        maxSizeElement = DEFAULT_MAX_SIZE_ELEMENT;
        MkvVariant rootNode = read();
        if (rootNode == null || rootNode.getId() != MkvNodeId.EBML)
        {
            throw new InvalidFileFormatException(context);
        }

        // EbmlHeader pushes the root node, reads its children, and pops it again. The stream is
        // then positioned after the header, and endOfBlock is back at file scope.
        this.header = new EbmlHeader(this, rootNode);
        // From here on, readNodeId and readEbmlLength enforce the limits the document declares.
        maxIdLength = this.header.getEbmlMaxIdLength();
        maxSizeElement = this.header.getEbmlMaxSizeElement();

        if (this.header.getEbmlReadVersion() > EBML_VERSION)
        {
            throw new LocalizedIoException("Incompatible document version. This document was written by a newer version.");
        }

        return this.header;
    }

    /**
     * Notifies that it's okay to proceed after a header has been read.
     */
    public void endHeader()
    {
        popElement();
    }

    /**
     * Read the next node in the current element. Void and CRC-32 nodes are skipped.
     *
     * @return the next node, or null when the end of the current element has been reached.
     * @throws LocalizedIoException - thrown if the format is incorrect.
     */
    public MkvVariant read() throws LocalizedIoException, InterruptedException {
        while (true)
        {
            // There are three cases. Below endOfBlock, another node is read. Exactly at
            // endOfBlock, the scope is finished and null is returned. Past endOfBlock, a previous
            // step overran its parent and the file is rejected.
            long pos = reader.tell();
            if (pos < endOfBlock)
            {
                int id = readNodeId();
                MkvNodeId nodeId = MkvNodeId.fromInteger(id);

                long elemSize;
                long endOfElement;
                elemSize = readEbmlLength();
                // readEbmlLength reports an all-ones (unknown) size as Long.MAX_VALUE. Such an
                // element is taken to run to the end of its enclosing scope.
                if(elemSize == Long.MAX_VALUE)
                {
                    // unknown size: the element extends to the end of the enclosing element
                    endOfElement = endOfBlock;
                    elemSize = endOfBlock - reader.tell();
                }
                else
                    endOfElement = reader.tell() + elemSize;

                // A child may never extend past its parent's end.
                if (endOfElement > endOfBlock)
                {
                    throwInvalidFormatException();
                }

                switch (nodeId.getType())
                {
                    // Master content is not consumed here. The caller either pushes the node to
                    // iterate its children or calls skip(node).
                    case MasterElement:
                        return new MkvVariant(nodeId, endOfElement);
                    case String:
                        // The guard keeps the size inside int range before the cast to int.
                        if (elemSize < 0 || elemSize >= Integer.MAX_VALUE)
                            throwInvalidFormatException();
                        String value = readString((int) elemSize);
                        return new MkvVariant(nodeId, endOfElement, value);
                    case UnsignedInteger:
                        long unsignedValue = readUnsigned(elemSize);
                        return new MkvVariant(nodeId, endOfElement, unsignedValue);
                    case Date:
                        long longValue = readUnsigned(elemSize);
                        return new MkvVariant(nodeId, endOfElement, longValue);
                    case Integer:
                        long signedValue = readSigned(elemSize);
                        return new MkvVariant(nodeId, endOfElement, signedValue);
                    case Float:
                        double doubleValue = readFloat(elemSize);
                        return new MkvVariant(nodeId, endOfElement, doubleValue);
                    case Binary:
                        byte[] binaryValue = readBinary(elemSize);
                        return new MkvVariant(nodeId, endOfElement, binaryValue);
                    // The payload is not read. The value is the offset where it starts, so the
                    // caller must read the block bytes itself or skip the node.
                    case Block:
                        return new MkvVariant(nodeId, endOfElement, reader.tell());
                    // Void and CRC-32 payloads are skipped and the loop continues, so callers
                    // never receive them.
                    case Skip:
                        reader.skip(elemSize);
                        continue;
                    case Uid:
                        byte[] uidValue = readBinary(elemSize);
                        return new MkvVariant(nodeId, endOfElement, new Uid(uidValue));
                    // The payload is itself an element id, decoded with readNodeId. Any trailing
                    // padding up to the element's end is skipped, and overrunning that end is
                    // invalid.
                    case Id:
                        int idValue = readNodeId();
                        if(reader.tell() < endOfElement)
                            reader.seek(endOfElement);
                        else if(reader.tell() > endOfElement)
                            throwInvalidFormatException();
                        return new MkvVariant(nodeId, endOfElement, MkvNodeId.fromInteger(idValue),
                                idValue);
                    // Reached for the Unknown type. The raw id is kept and the content is left
                    // unread, so the caller must call skip(node); otherwise the payload would be
                    // parsed as child nodes.
                    default:
                        return new MkvVariant(nodeId, endOfElement, id);
                }
            }
            else if(pos > endOfBlock)
            {
                throwInvalidFormatException();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Reads elemSize bytes and cuts the string at the first zero byte, then decodes the rest as
     * UTF-8. For example, six bytes w e b m 0 0 give i = 4 and the result "webm". The buffer holds
     * elemSize + 1 bytes so that writing the terminator at index elemSize stays in bounds.
     */
    private String readString(int elemSize) throws LocalizedIoException {
        if(elemSize < 0 || elemSize == Integer.MAX_VALUE)
            throwInvalidFormatException();
        if(reader.tell() + elemSize > endOfBlock)
            throwInvalidFormatException();

        if(stringConversionBuffer.length < elemSize + 1)
        {
            stringConversionBuffer = new byte[elemSize + 1];
        }

        reader.read(stringConversionBuffer, 0, elemSize);

        int i = 0;
        for(; i < elemSize; i++)
        {
            if(stringConversionBuffer[i] == 0)
                break;
        }
        try
        {
            stringConversionBuffer[i] = 0;
            return new String(stringConversionBuffer, 0, i, "UTF8");
        }
        catch (UnsupportedEncodingException impossible)
        {
            // UTF-8 must be supported by every Java platform, so this exception is only wrapped
            // and not handled.
            throw new RuntimeException(impossible);
        }
    }

    /**
     * EBML floats are 0, 4 or 8 bytes. Their big-endian bits are reinterpreted as float or double,
     * and a size of 0 yields 0. Any other size is rejected; the return after the throw is only
     * there to satisfy the compiler.
     */
    private double readFloat(long elemSize) throws LocalizedIoException {
        if(elemSize == 0)
            return 0;
        else if(elemSize == 4)
            return Float.intBitsToFloat((int) readUnsigned(4));
        else if(elemSize == 8)
            return Double.longBitsToDouble(readUnsigned(8));

        throwInvalidFormatException();
        return -1;
    }

    /**
     * The array is allocated at elemSize only after it has been checked against int range and the
     * current scope. A single read must return every byte, and a shorter count is treated as a
     * malformed file.
     */
    private byte[] readBinary(long elemSize) throws LocalizedIoException {
        if(elemSize >= Integer.MAX_VALUE)
            throwInvalidFormatException();
        if(reader.tell() + elemSize > endOfBlock)
            throwInvalidFormatException();

        byte[] data;
        data = new byte[(int) elemSize];
        if(reader.read(data, 0, data.length) != elemSize)
            throwInvalidFormatException();

        return data;
    }

    /**
     * Makes the node the current scope, so read() returns null once its end is reached. The stream
     * position is not changed.
     */
    public void pushElement(MkvVariant node)
    {
        valueStack.add(node);
        endOfBlock = node.getEndOfElement();
    }

    /**
     * Replaces the whole stack, for example to resume inside nested elements. After this,
     * endOfBlock equals the last value's end. The stream is not moved, so the caller must position
     * it.
     */
    public void setElementStack(MkvVariant... values)
    {
        valueStack.clear();
        for (int i = 0; i < values.length; i++)
            pushElement(values[i]);
    }

    /**
     * Must pair with an earlier pushElement. It seeks to the end of the closed element, which
     * skips any unread children. Then endOfBlock returns to the parent's end, or to the file size
     * (Long.MAX_VALUE if unknown) when the stack becomes empty.
     */
    public void popElement()
    {
        MkvVariant node = valueStack.remove(valueStack.size() - 1);
        reader.seek(node.getEndOfElement());
        if(valueStack.size() == 0)
        {
            if(reader.size() == -1)
                endOfBlock = Long.MAX_VALUE;
            else
                endOfBlock = reader.size();
        }
        else
        {
            MkvVariant prev = valueStack.get(valueStack.size() - 1);
            endOfBlock = prev.getEndOfElement();
        }
    }

    /**
     * Read an ID. This would be the node ID that we are extracting. This is not read in the same way as
     * an ebml length.
     *
     * @throws LocalizedIoException
     */
    private int readNodeId() throws LocalizedIoException {
        // An EBML id keeps its length-marker bits. The number of leading zero bits in the first
        // byte, plus one, gives its total byte length. For example, a first byte of 0x1A
        // (00011010) means 4 bytes, and 1A 45 DF A3 becomes 440786851, the EBML id in MkvNodeId. A
        // zero first byte never finds a marker, so the maxIdLength check is what ends the loop by
        // throwing.
        int firstByte = reader.read();
        if (firstByte == -1) throwInvalidFormatException();
        int bytesUsed = 1;
        int mask = 0x80;

        while ('\0' == (firstByte & mask))
        {
            ++bytesUsed;
            mask = (mask >> 1);

            if (bytesUsed > maxIdLength)
            {
                throw new InvalidFileFormatException(context);
            }
        }

        long value = firstByte;

        for (int i = 1; i < bytesUsed; ++i)
        {
            int b = reader.read();
            if (b == -1) throwInvalidFormatException();
            value = (value << 8) + b;
        }

        // Ids outside int range are replaced by 0xff, which MkvNodeId.fromInteger resolves to
        // Unknown.
        if (value >= Integer.MAX_VALUE || value < Integer.MIN_VALUE)
            return 0x000000ff;

        return (int)value;
    }

    /**
     * Read an ebml length. The way it is encoded is the same
     * as an unsigned integer except it uses the most signicant bit
     * as a denominater so you run out of bits sooner (7, 14, 21, etc).
     *
     * @return the length after extracting the extraneous bits encoded to the number.
     * @throws LocalizedIoException
     */
    public long readEbmlLength() throws LocalizedIoException
    {
        // A single 0xFF byte is the one-byte unknown-size code and is returned as Long.MAX_VALUE
        // before the -1 end-of-stream check.
        int firstByte = reader.read();
        if(firstByte == 255)
            return Long.MAX_VALUE;
        if (firstByte == -1) throwInvalidFormatException();
        int bytesUsed = 1;
        int mask = 0x80;

        while ('\0' == (firstByte & mask))
        {
            ++bytesUsed;
            mask = (mask >> 1);

            if (bytesUsed > maxSizeElement)
            {
                throw new InvalidFileFormatException(context);
            }
        }

        // max starts as the all-ones value of the first byte's bits below the marker, then grows
        // by 0xff per extra byte. For example, for 40 10, mask becomes 0x40 and value starts at 0
        // with max 0x3F. After the second byte, value is 16 and max is 0x3FFF. A value equal to
        // max is the reserved unknown size.
        long max = mask - 1;
        long value = (~mask & firstByte);

        for (int i = 1; i < bytesUsed; ++i)
        {
            int b = reader.read();
            if (b == -1) throwInvalidFormatException();
            value = (value << 8) + b;
            max = (max << 8) + 0xff;
        }

        if (value == max)
        {
            return Long.MAX_VALUE;
        }

        return value;
    }

    /**
     * Reads elemSize bytes as a big-endian unsigned number. A size of 0 yields 0.
     */
    private long readUnsigned(long elemSize) throws LocalizedIoException {
        if(elemSize == 0)
            return 0;

        int firstByte = reader.read();
        if (firstByte == -1) throwInvalidFormatException();
        long value = firstByte;

        for (int i = 1; i < elemSize; ++i)
        {
            int b = reader.read();
            if (b == -1) throwInvalidFormatException();
            value = (value << 8) + b;
        }

        return value;
    }

    /**
     * The first byte is sign-extended, and the remaining bytes are appended big-endian. For
     * example, FF FE gives -1, then (-1 << 8) + 254 = -2.
     */
    private long readSigned(long elemSize) throws LocalizedIoException {
        if(elemSize == 0)
            return 0;

        int firstByte = reader.read();
        if (firstByte == -1) throwInvalidFormatException();

        if(firstByte >= 128)
            firstByte = firstByte - 0x100;

        long value = firstByte;

        for (int i = 1; i < elemSize; ++i)
        {
            int b = reader.read();
            if (b == -1) throwInvalidFormatException();
            value = (value << 8) + b;
        }

        return value;
    }

    /**
     * Jumps to the node's end, wherever the stream currently is inside it. A node that ends beyond
     * the current scope is rejected.
     */
    public void skip(MkvVariant node) throws InvalidFileFormatException
    {
        long endPos = node.getEndOfElement();
        if(endPos > endOfBlock)
            throwInvalidFormatException();

        reader.seek(endPos);
    }

    /**
     * Moves the stream only. The element stack and endOfBlock are left unchanged.
     */
    public long seek(long filePosition)
    {
        return reader.seek(filePosition);
    }

    private void throwInvalidFormatException() throws InvalidFileFormatException
    {
        throw new InvalidFileFormatException(context);
    }

    public long tell()
    {
        return reader.tell();
    }

    /**
     * The request is checked against the current scope first. The loop then repeats because one
     * reader.read call may return fewer bytes than asked; a -1 result means the data is truncated.
     */
    public void read(byte[] buffer, int pos, int amountToRead) throws LocalizedIoException
    {
        if(tell() + amountToRead > endOfBlock)
            throwInvalidFormatException();

        int read = 0;
        while((amountToRead-read) != 0) {
            int actuallyRead = reader.read(buffer, pos + read, amountToRead - read);
            if(actuallyRead == -1)
                throwInvalidFormatException();
            read += actuallyRead;
        }
    }

    /**
     * Unlike the other reads, this is not checked against endOfBlock.
     */
    public int readByte() throws LocalizedIoException
    {
        return reader.read();
    }

    /**
     * Returns -1 when the stream size is unknown, the same value the constructor checks for.
     */
    public long getFileLength()
    {
        return reader.size();
    }

    public void setBufferSize(int bufferSize)
    {
        reader.setBufferSize(bufferSize);
    }

    public int getBufferSize()
    {
        return reader.getBufferSize();
    }

    public void preBufferData(long filePosition, int bufferSize) throws LocalizedIoException {
        reader.preBufferData(filePosition, bufferSize);
    }

    public void close()
    {
        Utility.safeClose(reader);
    }
}
