/*
 * Serves a fixed byte array as an HTTP entity: the reported length is the array length, and
 * writeTo sends the whole array in one write.
 */
package com.daltevo.upnp;

import com.daltevo.httpserver.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayEntity extends HttpEntity {
    private byte[] bytes;
    public ByteArrayEntity(byte[] bytes)
    {
        this.bytes = bytes;
    }
    @Override
    public long getContentLength() {
        return bytes.length;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException
    {
        return null;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException
    {
        stream.write(bytes);
    }

    @Override
    public void close() throws IOException
    {

    }
}
