/*
 * Defines a positioned, seekable byte source and the factories that pick a concrete reader for a
 * resource. Callers move a read position with seek, tell and skip, read single bytes or ranges,
 * and can ask for buffering hints or an InputStream view over a byte range. The open(Uri) factory
 * chooses a reader by URI scheme. The open(Reservation) factory chooses one by the reserved
 * track's device: local file, SMB share or HTTP resource URL. I/O failures are reported as
 * LocalizedIoException, with rethrowException converting plain IOExceptions.
 */
package com.daltevo.readers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbProvider;
import com.daltevo.upnp.ContentReservations;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public interface ByteStreamReader extends Closeable
{
	static final int DEFAULT_BUFFER_SIZE = 65536;

	static final String TAG = "ByteStreamReader";

	String getMimeType();

	boolean canSeek();

	int getBufferSize();

	void setBufferSize(int bufferSize);

	long size();

	long getLastModifiedTime();

	long seek(long position);

	long tell();

	/**
	 * Relative move built on tell and seek, so any clamping or bounds handling comes from the
	 * implementation's seek.
	 */
	default void skip(long i)
	{
		seek(tell() + i);
	}

	void preBufferData(long position, int size) throws LocalizedIoException;

	int read() throws LocalizedIoException;

	int read(byte[] buffer, int offset, int size) throws LocalizedIoException;

	InputStream getWrappedInputStream() throws LocalizedIoException;

	InputStream getWrappedInputStream(long offset, long length) throws LocalizedIoException;

	/**
	 * Every branch throws, so this never returns normally. Interrupted I/O becomes
	 * IoInterrupedException, an existing LocalizedIoException passes through unchanged, and any
	 * other IOException is wrapped with the localized unexpected-error text, keeping it as the
	 * cause.
	 */
	static void rethrowException(Context context, IOException e) throws LocalizedIoException
	{
		if (e instanceof InterruptedIOException)
			throw new IoInterrupedException(context);
		else if (e instanceof LocalizedIoException)
			throw (LocalizedIoException) e;
		else
			throw new LocalizedIoException(context.getString(R.string.unexpected_io_error), e);
	}

	static ByteStreamReader open(Context context, Uri uri, String mimeType) throws LocalizedIoException
	{
		final ByteStreamReader reader;
		// An unknown scheme ends in IllegalArgumentException, which is unchecked and not a
		// LocalizedIoException.
		if (uri.getScheme().equals("fastIcon"))
			reader = new FastIconStreamReader(context, uri);
		else if (uri.getScheme().equals("smb"))
			reader = SmbProvider.getCurrentInstance(context).open(uri, mimeType);
		else if (uri.getScheme().equals("http") || uri.getScheme().equals("https"))
			reader = new HttpByteStreamReader(context, uri, mimeType);
		else if (uri.getScheme().equals("file"))
			reader = FileByteStreamReader.open(context, uri, mimeType);
		else
			throw new IllegalArgumentException("Unsupported Uri scheme.");
		return reader;
	}

	static ByteStreamReader open(Context context, ContentReservations.Reservation reservation, int resourceIndex) throws LocalizedIoException
	{
		try
		{
			final ByteStreamReader reader;
			final TrackMetadata metadata = reservation.getMetadata();
			if ("$localDevice$".equals(metadata.getDeviceID()))
			{
				File file = LocalMediaItemProvider.getFile(context, metadata.getNodeID());
				reader = new FileByteStreamReader(context, Uri.fromFile(file), reservation.getMimeType());
			}
			else if (SmbMediaItemProvider.isSmbDeviceId(metadata.getDeviceID()))
			{
				final String uri = "smb:" + metadata.getNodeID().replace('\\', '/');
				reader = ByteStreamReader.open(context, Uri.parse(uri), reservation.getMimeType());
			}
			else
			{
				// resourceIndex is only used in this branch, to pick which resource URL of the
				// metadata is fetched over HTTP.
				final Uri uri = Uri.parse(metadata.getResources().get(resourceIndex).getUrl());
				reader = new com.daltevo.readers.HttpByteStreamReader(context, uri, reservation.getMimeType());
			}
			return reader;
		}
		catch (LocalizedIoException e)
		{
			// Only LocalizedIoException is turned into NotFoundException here; other runtime
			// exceptions, such as a bad resourceIndex, propagate unchanged.
			Log.e(TAG, "Can't get proxy data.", e);
			throw new NotFoundException("Resource not found.");
		}
	}
}
