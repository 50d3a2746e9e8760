/*
 * Exposes only the next length bytes of a base stream as a stream of their own, and tracks how
 * many have been consumed. Reads and skips are clamped so nothing past the limit is pulled from
 * the base stream. Close skips the unread remainder instead of closing the base stream, leaving
 * the base stream after this entity.
 */
package com.daltevo.twoplayer.Upnp;

import java.io.IOException;
import java.io.InputStream;

public class HttpEntityStream extends InputStream
{
    InputStream baseStream;
    long length;
    long position;

    public HttpEntityStream(long length, InputStream baseStream)
    {
        this.length = length;
        this.position = 0;
        this.baseStream = baseStream;
    }

    @Override
    public int read() throws IOException
    {
        if (position >= length)
            return -1;

        int v = baseStream.read();
        if (v != -1)
            position++;

        return v;
    }

    @Override
    public int available() throws IOException
    {
        int v = baseStream.available();

        if (v > length - position)
            v = (int)(length - position);

        return v;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public void close() throws IOException
    {
        // The base stream's skip may skip fewer bytes than asked.
        if (length != position)
            baseStream.skip(length - position);
    }

    @Override
    public void mark(int readLimit)
    {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        if (position >= length)
            return -1;

        // The cast is safe because the clamped count is below the int byteCount: with 10 bytes
        // left and a 4096-byte request, at most 10 are read.
        if (byteCount > length - position)
            byteCount = (int)(length - position);

        int lRead = baseStream.read(buffer, byteOffset, byteCount);
        // A -1 from the base stream leaves position unchanged.
        if (lRead > 0)
            position += lRead;
        return lRead;
    }

    @Override
    public void reset() throws IOException
    {
        throw new IOException("Not implemented.");
    }

    @Override
    public long skip(long byteCount) throws IOException
    {
        if (byteCount > length - position)
            byteCount = length - position;

        long l = baseStream.skip(byteCount);
        position += l;
        return l;
    }
}
