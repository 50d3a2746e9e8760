/*
 * Builds a big-endian byte sequence in an array that doubles in size whenever a write needs more
 * room. offset is the written length. The At methods write at a given position without moving it,
 * for patching values already written, and getBytes returns a copy cut to offset.
 */
package com.solmezo.nbns.io;

import java.util.Arrays;

public class BufferWriter {

    private int offset;

    private byte[] bytes;
    /**
     * A size of 0 becomes 10, so doubling can grow the array.
     */
    public BufferWriter(int allocationSectorSize)
    {
        if (allocationSectorSize == 0)
        {
            allocationSectorSize = 10;
        }
        this.bytes = new byte[allocationSectorSize];
    }

    public void write(byte c)
    {
        if (this.bytes.length == offset)
        {
            increaseAllocation();
        }
        this.bytes[offset++] = c;
    }

    private void increaseAllocation() {
        this.bytes = Arrays.copyOf(this.bytes, this.bytes.length * 2);
    }

    public void writeInt2(int value)
    {
        while (this.offset + 2 > this.bytes.length)
        {
            increaseAllocation();
        }
        this.bytes[this.offset++] = (byte)((value >> 8) & 0xff);
        this.bytes[this.offset++] = (byte)((value) & 0xff);
    }
    /**
     * Grows the array as needed but leaves offset unchanged, so getBytes drops any bytes written
     * at or past offset.
     */
    public void writeInt2At(int value, int offset)
    {
        while (offset + 2 > this.bytes.length)
        {
            increaseAllocation();
        }
        this.bytes[offset++] = (byte)((value >> 8) & 0xff);
        this.bytes[offset] = (byte)((value) & 0xff);
    }

    public void writeInt4(int value)
    {
        while (this.offset + 4 > this.bytes.length)
        {
            increaseAllocation();
        }
        this.bytes[this.offset++] = (byte)((value >> 24) & 0xff);
        this.bytes[this.offset++] = (byte)((value >> 16) & 0xff);
        this.bytes[this.offset++] = (byte)((value >> 8) & 0xff);
        this.bytes[this.offset++] = (byte)(value & 0xff);
    }

    /**
     * Does not grow the array, so all four bytes from offset must already fit inside it.
     */
    public void writeInt4At(int value, int offset)
    {
        this.bytes[offset++] = (byte)((value >> 24) & 0xff);
        this.bytes[offset++] = (byte)((value >> 16) & 0xff);
        this.bytes[offset++] = (byte)((value >> 8) & 0xff);
        this.bytes[offset] = (byte)(value & 0xff);
    }

    public int getOffset()
    {
        return this.offset;
    }

    public byte[] getBytes()
    {
        return Arrays.copyOf(this.bytes,this.offset);
    }
}
