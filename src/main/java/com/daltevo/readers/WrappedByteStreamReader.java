/*
 * Forwards every ByteStreamReader call unchanged to delegateReader, so a subclass can choose a
 * concrete reader at run time and override only the calls it needs to change. The delegate must be
 * set through setDelegateReader before any other call; with a null delegate each call throws
 * NullPointerException.
 */
package com.daltevo.readers;

import com.daltevo.common.LocalizedIoException;

import java.io.IOException;
import java.io.InputStream;

public class WrappedByteStreamReader implements ByteStreamReader {
	protected ByteStreamReader delegateReader;
	
	/**
	 * Replacing the delegate does not close the previous one; whoever set it keeps that job.
	 */
	protected void setDelegateReader(ByteStreamReader delegateReader) {
		this.delegateReader = delegateReader;
	}
	
	@Override
	public long size() {
		return delegateReader.size();
	}

	@Override
	public long getLastModifiedTime() {
		return delegateReader.getLastModifiedTime();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws LocalizedIoException {
		return delegateReader.read(buffer, offset, count);
	}
	
	@Override
	public int read() throws LocalizedIoException {
		return delegateReader.read();
	}

	@Override
	public long seek(long position) {
		return delegateReader.seek(position);
	}

	@Override
	public long tell() {
		return delegateReader.tell();
	}

	@Override
	public String getMimeType() {
		return delegateReader.getMimeType();
	}

	@Override
	public boolean canSeek() {
		return delegateReader.canSeek();
	}

	@Override
	public void setBufferSize(int bufferSize) {
		delegateReader.setBufferSize(bufferSize);
	}

	@Override
	public InputStream getWrappedInputStream() throws LocalizedIoException {
		return delegateReader.getWrappedInputStream();
	}

	@Override
	public InputStream getWrappedInputStream(long offset, long length) throws LocalizedIoException {
		return delegateReader.getWrappedInputStream(offset, length);
	}

	@Override
	public int getBufferSize() {
		return delegateReader.getBufferSize();
	}

	@Override
	public void preBufferData(long filePosition, int length) throws LocalizedIoException {
		delegateReader.preBufferData(filePosition, length);
	}

	@Override
	public void close() throws IOException {
		delegateReader.close();
	}
}
