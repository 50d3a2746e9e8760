/*
 * Reads a local file through one in-memory window of bufferSize bytes, opening a RandomAccessFile
 * lazily. The window starts at file offset bufferPosition and holds available bytes. Reads copy
 * from the window while filePosition lies inside it, and fillBuffer reloads it from filePosition
 * when it does not. preBufferData loads a chosen range into the window. Opening and closing the
 * file share one lock, and after close, window refills throw IoInterrupedException.
 */
package com.daltevo.readers;

import android.content.Context;
import android.net.Uri;

import com.daltevo.common.LocalizedIoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileByteStreamReader implements ByteStreamReader
{
	/**
	 * Static, so it is shared by every instance: opening and closing the file in any reader are
	 * serialized with all others.
	 */
	private static Object CLOSE_LOCK = new Object();

	private Context context;
	private File file;
	private int bufferSize;
	private byte[] buffer;
	private int available;
	/**
	 * File offset of buffer[0]; the window covers bufferPosition up to bufferPosition + available.
	 */
	private long bufferPosition;
	/**
	 * Logical read position, kept apart from the RandomAccessFile pointer, which fillBuffer syncs
	 * only when they differ.
	 */
	private long filePosition;
	private RandomAccessFile randomAccessFile;
	private String mimeType;
	private boolean canSeek;
	/**
	 * -1 means unknown, in which case seek does no clamping. init sets it from File.length, which
	 * is 0 for a missing file.
	 */
	private long size = -1;
	private long lastModifiedTime;
	private boolean closed;

	/**
	 * For subclasses that compute their own URI before calling init.
	 */
	protected FileByteStreamReader()
	{
	}

	public FileByteStreamReader(Context context, Uri uri, String mimeType) throws LocalizedIoException
	{
		init(context, uri, mimeType);
	}

	public static ByteStreamReader open(Context context, Uri uri, String mimeType) throws LocalizedIoException
	{
		return new FileByteStreamReader(context, uri, mimeType);
	}

	/**
	 * Size and modification time are captured once here, so later changes to the file are not
	 * reflected. Only "file" URIs are accepted.
	 */
	protected void init(Context context, Uri uri, String mimeType)
	{
		this.context = context;
		if (!"file".equals(uri.getScheme()))
			throw new IllegalArgumentException();

		this.file = new File(uri.getPath());
		this.mimeType = mimeType;
		this.size = file.length();
		this.lastModifiedTime = file.lastModified();
		this.canSeek = true;
		this.bufferSize = DEFAULT_BUFFER_SIZE;
	}

	@Override
	public long size()
	{
		return size;
	}

	@Override
	public long getLastModifiedTime()
	{
		return lastModifiedTime;
	}

	@Override
	public int read(byte[] outBuffer, int offset, int length) throws LocalizedIoException
	{
		int count;
		int totalLength;

		if (length == 0)
			return 0;

		if (outBuffer == null || offset < 0 || offset + length > outBuffer.length)
			throw new IllegalArgumentException();

		totalLength = 0;
		count = 0;
		int size = bufferSize;

		while (length != 0)
		{
			if (closed)
				throw new IoInterrupedException(context);

			// Window hit. For example, with bufferPosition 0, available 65536, filePosition 65530
			// and a length of 100, 6 bytes are copied here. The next pass misses, refills from
			// 65536 and copies the remaining 94.
			if (this.filePosition >= this.bufferPosition && this.filePosition < this.bufferPosition + this.available)
			{
				int bufferPos = (int) (this.filePosition - this.bufferPosition);
				count = this.available - bufferPos;
				if (length < count)
					count = length;
				if (count < 8)
				{
					for (int i = 0; i < count; i++)
					{
						outBuffer[offset+i] = this.buffer[bufferPos+i];
					}
				}
				else
					System.arraycopy(this.buffer, bufferPos, outBuffer, offset, count);

				offset += count;
				length -= count;
				totalLength += count;
				filePosition += count;
			}
			else
			{
				// At end of file, a partial count is returned if anything was copied, otherwise
				// -1.
				if (!fillBuffer())
					return totalLength == 0 ? -1 : totalLength;
			}
		}

		return totalLength;
	}

	/**
	 * Loads up to count bytes at position into the window, independent of filePosition. count must
	 * not exceed the buffer length, or RandomAccessFile.read throws. At end of file, available
	 * becomes 0, so the next read refills.
	 */
	@Override
	public void preBufferData(long position, int count) throws LocalizedIoException
	{
		try
		{
			if (buffer == null)
				buffer = new byte[bufferSize];

			// Checking closed and opening the file under the lock close also takes means a file
			// opened here is always seen and closed by close.
			synchronized (CLOSE_LOCK)
			{
				if (closed)
					throw new IoInterrupedException(context);
				if (randomAccessFile == null)
					randomAccessFile = new RandomAccessFile(file, "r");
			}

			randomAccessFile.seek(position);
			int bytesReadCount = randomAccessFile.read(buffer, 0, count);
			if (bytesReadCount == -1)
			{
				this.available = 0;
				return;
			}
			available = bytesReadCount;
			bufferPosition = position;
		}
		catch (IOException e)
		{
			ByteStreamReader.rethrowException(context, e);
		}
	}

	/**
	 * Loads a full buffer starting at filePosition; it returns false only at end of file.
	 */
	private boolean fillBuffer() throws LocalizedIoException
	{
		try
		{
			if (buffer == null)
				buffer = new byte[bufferSize];

			RandomAccessFile randomAccessFile = null;
			synchronized (CLOSE_LOCK)
			{
				if (closed)
					throw new IoInterrupedException(context);
				if (this.randomAccessFile == null)
					this.randomAccessFile = new RandomAccessFile(file, "r");
				// The field is copied to a local so the file can be used outside the lock.
				randomAccessFile = this.randomAccessFile;
			}

			// Sequential reads leave the pointer already at filePosition, so the seek is skipped.
			if (filePosition != randomAccessFile.getFilePointer())
				randomAccessFile.seek(filePosition);

			int bytesReadCount = randomAccessFile.read(buffer, 0, buffer.length);
			if (bytesReadCount == -1)
				return false;

			bufferPosition = filePosition;
			available = bytesReadCount;

			return true;
		}
		catch (IOException e)
		{
			ByteStreamReader.rethrowException(context, e);
			// Never reached, since rethrowException always throws.
			return false;
		}
	}

	@Override
	public int read() throws LocalizedIoException
	{
		int bufferPos;
		int value=0;

		while(true)
		{
			// The closed state only surfaces through fillBuffer, when the window has to be
			// refilled.
			if (this.filePosition >= this.bufferPosition && this.filePosition  < this.bufferPosition + this.available)
			{
				bufferPos = (int) (filePosition - bufferPosition);
				value = this.buffer[bufferPos] & 0xFF;
				filePosition++;
				return value;
			}
			else
			{
				boolean ok = fillBuffer();
				if (!ok)
					return -1;
			}
		}
	}

	@Override
	public long seek(long pos)
	{
		if (size != -1 && pos > size) // Bounds check.
			pos = size;

		filePosition = pos;
		return filePosition;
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
	public boolean canSeek()
	{
		return canSeek;
	}

	/**
	 * Dropping the buffer and emptying the window makes the next read allocate the new size and
	 * reload from filePosition, which is kept.
	 */
	@Override
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
		buffer = null;
		available = 0;
	}

	@Override
	public int getBufferSize()
	{
		return bufferSize;
	}

	@Override
	public InputStream getWrappedInputStream() throws LocalizedIoException
	{
		return new WrappedInputStream(this, 0, size);
	}

	@Override
	public InputStream getWrappedInputStream(long offset, long length)
	{
		return new WrappedInputStream(this, offset, length);
	}

	/**
	 * Any IOException from closing the RandomAccessFile propagates to the caller.
	 */
	@Override
	public void close() throws IOException
	{
		synchronized (CLOSE_LOCK)
		{
			closed = true;
			if (randomAccessFile != null)
				randomAccessFile.close();
		}
	}
}
