/*
 * Passes every write, flush and close straight to the wrapped stream and records whether close was
 * called. If the object is finalized without having been closed, it logs an error naming itself.
 * The constructor is protected, so instances come only from subclasses.
 */
package com.daltevo.common;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
    private static final String TAG = "OutputStreamWrapper";

    private OutputStream innerStream;
    private boolean closed;

    protected OutputStreamWrapper(OutputStream wrapped) {
        innerStream = wrapped;
    }

    public void write(int oneByte) throws IOException {
        innerStream.write(oneByte);
    }

    public void write(byte[] buffer) throws IOException {
        innerStream.write(buffer);
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        innerStream.write(buffer, offset, count);
    }

    public void flush() throws IOException {
        innerStream.flush();
    }

    public void close() throws IOException {
        closed = true;
        innerStream.close();
    }

    protected void finalize() throws Throwable {
        if (!closed) {
            Log.error(TAG, "Leaked stream into GC: " + this.toString());
        }
        super.finalize();
    }
}
