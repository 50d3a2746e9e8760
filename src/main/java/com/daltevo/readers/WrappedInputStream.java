/*
 * Adapts a ByteStreamReader to an InputStream limited to [offset, offset + count). It seeks the
 * reader once at construction and then counts the bytes it passes on, rather than asking the
 * reader for its position. Closing the stream also closes the reader.
 */
package com.daltevo.readers;

import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {

	private boolean closed;
	private final ByteStreamReader file;
	private long end = -1;
	private long position;

	public WrappedInputStream(ByteStreamReader file, long offset, long count) {
		this.file = file;
		this.position = offset;
		this.end = offset + count;
		file.seek(offset);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (count == 0)
			return 0;

		// Example: offset 100, count 50, position 140 and a request for 20 bytes reads 10; at
		// position 150 it returns -1.
		if ((position + count) > end) {
			count = (int) (end - position);

			if (count <= 0)
				return -1;
		}

		int totalBytesRead = 0;

		int bytesRead = file.read(buffer, offset, count);

		if (bytesRead == -1)
			return -1;

		this.position += bytesRead;
		totalBytesRead += bytesRead;
		return totalBytesRead;
	}

	@Override
	public int read() throws IOException {
		if (position >= end)
			return -1;

		int value = file.read();

		if (value == -1)
			return value;

		this.position++;

		return value;
	}

	@Override
	public long skip(long count) throws IOException {
		// The target goes through the reader's seek, so it is clamped to the reader's size, not to
		// end.
		long newPosition = this.file.seek(this.file.tell() + count);
		long skipped = newPosition - this.position;
		this.position = newPosition;
		return skipped;
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			// The reader is closed only on the first call.
			file.close();
		}

		super.close();
	}
}
