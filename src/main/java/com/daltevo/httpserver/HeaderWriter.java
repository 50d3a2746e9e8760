/*
 * Writes header text straight to the socket output as single-byte characters, with CR LF line
 * endings. The caller must call flush to push out anything the stream buffers.
 */
package com.daltevo.httpserver;

import java.io.IOException;
import java.io.OutputStream;

class HeaderWriter
{
    private final OutputStream outputStream;

    HeaderWriter(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    /**
     * Keeps only the low 8 bits of each char, so characters above 0xFF are truncated rather than
     * encoded.
     */
    void write(String value) throws IOException
    {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            outputStream.write((byte) c);
        }
    }

    void writeLine(String value) throws IOException
    {
        write(value);
        write("\r\n");
    }

    void writeLine() throws IOException
    {
        write("\r\n");
    }

    void flush() throws IOException
    {
        outputStream.flush();
    }

    public void write(byte[] content) throws IOException
    {
        outputStream.write(content);
    }
}
