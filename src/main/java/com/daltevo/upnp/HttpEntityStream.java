/*
 * Wraps a stream so reading stops after a fixed number of bytes, as for an HTTP body of known
 * length; position counts bytes consumed and every read or skip is capped at length minus
 * position. Closing skips the unread rest instead of closing the wrapped stream, leaving it
 * positioned after the entity.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.InputStream;

public class HttpEntityStream extends InputStream {
  long length;
  long position;
  InputStream baseStream;

  public HttpEntityStream(long length, InputStream baseStream) {
    this.length = length;
    this.position = 0;
    this.baseStream = baseStream;
  }

  @Override
  public int read() throws IOException {
    if (position >= length) {
      return -1;
    }
    int result = baseStream.read();
    if (result != -1) {
      position++;
    }
    return result;
  }

  @Override
  public int available() throws IOException {
    // Caps the wrapped stream's estimate at the bytes left in the entity.
    int n = baseStream.available();
    if (n > length - position) {
      n = (int) (length - position);
    }
    return n;
  }

  @Override
  public void close() throws IOException {
    // A single skip call may move fewer bytes than remain.
    if (length != position) {
      baseStream.skip(length - position);
    }
  }

  @Override
  public void mark(int readlimit) {
    throw new RuntimeException("Not implemented.");
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  // Operations with multiple bytes.
  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (position >= this.length) {
      return -1;
    }
    // The cast is in range because the remainder is below the int count asked for.
    if (length > this.length - position) {
      length = (int) (this.length - position);
    }
    length = baseStream.read(buffer, offset, length);
    if (length > 0) {
      position += length;
    }
    return length;
  }

  @Override
  public void reset() throws IOException {
    throw new IOException("Not implemented.");
  }

  @Override
  public long skip(long byteCount) throws IOException {
    if (byteCount > length - position) {
      byteCount = length - position;
    }
    byteCount = baseStream.skip(byteCount);
    position += byteCount;
    return byteCount;
  }
}
