/*
 * Serves reads from a byte array held in memory, with a single int position that reads advance and
 * seek sets. No buffering is needed, so preBufferData and setBufferSize do nothing. After close,
 * bulk reads throw IoInterrupedException.
 */
package com.daltevo.readers;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;

import java.io.InputStream;

public class BytesByteStreamReader implements ByteStreamReader
{
	private final String mimeType;
	private final Context context;
	private final byte[] bytes;
	private int filePosition;
	private boolean closed;

	public BytesByteStreamReader(Context context, byte[] bytes, String mimeType)
	{
		this.context = context;
		this.bytes = bytes;
		this.mimeType = mimeType;
	}

	@Override
	public boolean canSeek()
	{
		return true;
	}

	@Override
	public long getLastModifiedTime()
	{
		return 0;
	}

	@Override
	public long size()
	{
		return bytes.length;
	}

	@Override
	public void preBufferData(long pos, int size)
	{
	}

	@Override
	public int read(byte[] buffer, int offset, int size) throws LocalizedIoException
	{
		// A zero-length request returns 0 rather than -1, even at the end of the data.
		if (size == 0)
			return 0;

		int totalLength = 0;
		// The loop body runs at most once, because size is set to 0 at its end. For example, with
		// 10 bytes, position 7 and a request of 5, size is clamped to 3, three bytes are copied
		// and 3 is returned; the next call returns -1.
		while (size != 0)
		{
			if (closed)
				throw new IoInterrupedException(context);

			if (filePosition >= bytes.length)
				break;

			int length = bytes.length - filePosition;
			if (size > length)
				size = length;

			// Copies shorter than 8 bytes use a plain loop; longer ones use System.arraycopy.
			if (size >= 8)
				System.arraycopy(this.bytes, filePosition, buffer, offset, size);
			else
			{
				for (int i = 0; i < size; i++)
				{
					buffer[offset+i] = bytes[filePosition+i];
				}
			}
			totalLength += size;
			offset += size;
			filePosition += size;

			size = 0;
		}

		if (totalLength == 0)
			return -1;
		return totalLength;
	}

	@Override
	public int read() throws LocalizedIoException
	{
		// Masking with 0xFF returns 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
		if (filePosition < bytes.length)
		{
			return bytes[filePosition++] & 0xFF;
		}

		return -1;
	}

	@Override
	public long seek(long pos)
	{
		// Positions past the end are clamped to the array length, and the clamped value is
		// returned.
		if (pos > bytes.length)
			pos = bytes.length;
		filePosition = (int) pos;
		return pos;
	}

	@Override
	public long tell()
	{
		return filePosition;
	}

	@Override
	public String getMimeType()
	{
		return mimeType;
	}

	@Override
	public int getBufferSize()
	{
		// The whole array counts as the buffer, since all data is already in memory.
		return bytes.length;
	}

	@Override
	public void setBufferSize(int bufferSize)
	{
	}

	@Override
	public InputStream getWrappedInputStream() throws LocalizedIoException
	{
		return getWrappedInputStream(0, size());
	}

	@Override
	public InputStream getWrappedInputStream(long offset, long length)
	{
		return new WrappedInputStream(this, offset, length);
	}

	@Override
	public void close()
	{
		closed = true;
	}
}
