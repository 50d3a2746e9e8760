/*
 * Reads big-endian integers and raw bytes from a window of a byte array, from start up to but not
 * including start+length. getOffset, setOffset, peek and getEnd all count from start, so callers
 * see positions from zero wherever the window lies. Reads past the end throw IOException, except
 * read and peek, which return -1.
 */
package com.solmezo.nbns.io;

import java.io.IOException;

public class BufferReader {
    public BufferReader(byte[] buffer, int start, int length)
    {
        this.data = buffer;
        this.start = start;
        this.offset = start;
        this.end = start+length;
    }
    private final byte[] data;
    private final int start;
    private int offset;
    private final int end;
    public int getOffset()
    {
        return this.offset - this.start;
    }
    public int read()
    {
        if (this.offset >= end) {
            return -1;
        }
        return (int)(this.data[this.offset++]);
    }
    public byte readByte() throws IOException {
        if (this.offset >= end)
        {
            throw new IOException("End of file.");
        }
        return this.data[this.offset++];
    }
    /**
     * Big-endian unsigned: bytes 0x01 0x02 give 258.
     */
    public int readUInt2() throws IOException {
        return ((int)readByte()
                & 0xFF) << 8
                 | ((int)
                    readByte()
                    & 0xFF);
    }

    public int readInt2() throws IOException {
        int v0 = (int)readByte() & 0xFF;
        if (v0 > 32768)
        {
            v0 = v0 - 65536;
        }
        return (v0 << 8) | (readByte() & 0xFF);
    }

    /**
     * The high half comes first: halves 0x0001 and 0x0002 give 65538.
     */
    public int readInt4() throws IOException {
        return (readInt2() << 16) + readInt2();
    }

    public int readUInt1() throws IOException {
        if (this.offset >= this.end)
        {
            throw new IOException("End of file.");
        }
        return (int)(this.data[this.offset++]) & 0xFF;
    }

    /**
     * Not bounds-checked; after skipping past the end, later reads throw or return -1.
     */
    public void skip(int skip)
    {
        this.offset += skip;
    }

    /**
     * Fills the whole array or throws; bytes already read stay in place.
     */
    public void read(byte[] buffer) throws IOException {
        read(buffer, 0, buffer.length);
    }
    private void read(byte[] buffer, int i, int length) throws IOException {

        for (int j = 0; j < length; ++j)
        {
            buffer[i+j] = readByte();
        }
    }

    /**
     * Tries to read without errors. Position is relative to start.
     * Returns -1 if the position is outside the buffer.
     */
    public int peek(int position)
    {
        int p = position + this.start;
        if (p < this.start || p >=this.end)
        {
            return -1;
        }

        return this.data[p];
    }


    /**
     * Sets the offset, relative to start.
     */
    public void setOffset(int offset)
    {
        this.offset = offset + this.start;
    }

    /**
     *  End of buffer, relative to start.
     */
    public int getEnd()
    {
        return this.end - this.start;
    }
}
