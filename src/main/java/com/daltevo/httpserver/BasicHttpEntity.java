/*
 * Holds a response or request body as a caller-supplied input stream plus a separately set length.
 * writeTo copies the stream to an output stream, and close closes the stream. Both need setContent
 * to have been called first, and contentLength stays 0 until it is set.
 */
package com.daltevo.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicHttpEntity extends HttpEntity {

    private InputStream content;
    private long contentLength;
    private boolean closed;

    public void setContent(InputStream inputStream) {
        this.content = inputStream;
    }

    @Override
    public InputStream getContent() {
        return content;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {

        // Copies in chunks of at most 8192 bytes until the source reports end of stream. The
        // output is neither flushed nor closed here.
        byte[] buffer = new byte[8192];

        for (;;)
        {
            int bytesRead = content.read(buffer, 0, buffer.length);

            if (bytesRead == -1)
                return;

            outputStream.write(buffer, 0, bytesRead);
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed)
            content.close();
    }
}
