/*
 * Reads a resource over HTTP as a seekable byte stream, keeping one open response stream and a
 * block buffer that holds a window of the file. Callers move a logical position with seek and read
 * from it. read copies from the window when the position falls inside it; otherwise it calls
 * fillBuffer, which slides the window forward, reads through small forward gaps, or reopens the
 * connection with a Range request for larger jumps. Size, MIME type, modification time and
 * seekability come from a one-time header request or from data responses. close may run on another
 * thread and is coordinated with reopening through a shared lock.
 */
package com.daltevo.readers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Utility;
import com.daltevo.media.HttpHelper;
import com.daltevo.media.HttpInfo;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.CodedUpnpException;
import com.daltevo.upnp.ResponseContentRange;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpByteStreamReader implements ByteStreamReader {
	
	/**
	 * Static, so one lock is shared by every instance; it guards currentInputStream and closed
	 * between close() and the code that replaces or clears the stream.
	 */
	private static Object CLOSE_LOCK = new Object();

	/**
	 * Open response body whose next byte is at bufferPosition + available; null until the first
	 * fill and after closeStream or preBufferData.
	 */
	private InputStream currentInputStream;
	private final Context context;
	/**
	 * Set once by close(); the array read loop and reopenStream check it and throw
	 * IoInterrupedException.
	 */
	private boolean closed;
	/**
	 * True once getHeadInformation has run, even if that request failed, so it is never retried;
	 * until then every data response refreshes the header fields.
	 */
	private boolean hasHeaderInfo;
	private boolean canSeek;
	/**
	 * -1 means unknown; seek clamping and end-of-data checks apply only when it is 0 or more.
	 */
	private long size = -1;
	private long lastModifiedTime;
	private String mimeType;
	private byte[] buffer;
	/**
	 * Count of valid bytes in buffer; with bufferPosition it describes the window [bufferPosition,
	 * bufferPosition + available) of the file.
	 */
	private int available;
	private int bufferSize;
	/**
	 * Logical read position set by seek and advanced by reads; it may lie outside the window, and
	 * the next read then refills.
	 */
	private long filePosition;
	private long bufferPosition;
	
    protected Uri uri;	
    
    /**
     * mimeType is only an initial value that setHeaderInfo replaces once header data arrives; no
     * network access happens here.
     */
    public HttpByteStreamReader(Context context, Uri uri, String mimeType) throws LocalizedIoException {
    	this.uri = uri;
    	this.context = context;
    	this.mimeType = mimeType;
    	this.bufferSize = DEFAULT_BUFFER_SIZE;
    }
    
	public static ByteStreamReader open(Context context, Uri uri) throws LocalizedIoException {
		return new HttpByteStreamReader(context, uri);
	}    
    
	public HttpByteStreamReader(Context context, Uri uri) throws LocalizedIoException {
		this(context, uri, null);
	}
	
	/**
	 * Fetches header data at most once per reader; an IOException becomes NotFoundException with a
	 * localized message naming the URI.
	 */
	private void getHeadInformation() throws NotFoundException {
		if (this.hasHeaderInfo)
			return;

		this.hasHeaderInfo = true;
		
		try {
			setHeaderInfo(HttpHelper.getWebInfo(context, uri));
		}
		catch (IOException ex) {
	        throw new NotFoundException(context.getString(R.string.url_not_found_1url, uri.toString()));
		}
	}
	
	/**
	 * A null headerInfo leaves every field unchanged, including size -1 and canSeek false.
	 */
	private void setHeaderInfo(HttpInfo headerInfo) {
        if (headerInfo != null) {
            this.size = headerInfo.getSize();
            this.mimeType = headerInfo.getMimeType();
            this.lastModifiedTime = headerInfo.getLastModified();
			this.canSeek = headerInfo.canSeek();
        }
	}
	
	@Override
	public long size() {
		try {
			getHeadInformation();
		}
		catch (NotFoundException ex) {
			// ignore, will throw later if size is needed.
		}
		
		// Still -1 when neither the header request nor any response supplied a length.
		return size;
	}
	
	@Override
	public long getLastModifiedTime() {
		try {
			getHeadInformation();
		}
		catch (NotFoundException ex) {
			// ignore, will throw later if data is read.
		}
		return lastModifiedTime;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws LocalizedIoException {
		if (length == 0)
			return 0;
		
		if (buffer == null || offset < 0 || (offset + length) > buffer.length)
			throw new IllegalArgumentException();
		
		int totalBytesRead = 0;
		
		int bufferSize = this.bufferSize;
		
		// Loops until length bytes are copied, so one call can span several buffers and HTTP
		// reads; a short count is returned only at end of data.
		while (length != 0) {
			if (closed)
				throw new IoInterrupedException(context);
			
			long bufferPosition = this.bufferPosition;
			long position = this.filePosition;
			
			// Example: bufferPosition 1000, available 4096, filePosition 1500 gives copyOffset 500
			// and up to 3596 bytes from this window before another fill.
			if (position >= bufferPosition && position < (bufferPosition + this.available)) {
				int copyOffset = (int)(position - bufferPosition);
				int bytesToCopy = available - copyOffset;

				if (length < bytesToCopy)
					bytesToCopy = length;
				
				if (bytesToCopy < 8) {
					for (int pos = 0; pos < bytesToCopy; ++pos) 
						buffer[offset + pos] = this.buffer[copyOffset + pos];
				}
				else {
					System.arraycopy(this.buffer, copyOffset, buffer, offset, bytesToCopy);
				}
		
				offset += bytesToCopy;
				length -= bytesToCopy;
				totalBytesRead += bytesToCopy;
				filePosition += bytesToCopy;
			}
			else {
				// At end of data, bytes already copied are reported first; -1 comes only from a
				// call that copied nothing.
				if (!this.fillBuffer())
					return totalBytesRead > 0 ? totalBytesRead : -1;
			}
		}
		
		return totalBytesRead;
    }

	private void closeStream() {
		synchronized (CLOSE_LOCK) {
			if (this.currentInputStream != null) {
				Utility.safeClose(currentInputStream);
				this.currentInputStream = null;
			}
		}
	}
	
	
	/**
	 * Issues an open-ended Range request from filePosition. With a 206 reply bufferPosition
	 * becomes the range start the server reports; with a 200 the body starts at byte 0, so
	 * bufferPosition becomes 0 and fillBuffer reads forward through the unwanted bytes. Every
	 * caller has already zeroed available.
	 */
	private void reopenStream(long filePosition) throws LocalizedIoException {
		closeStream();
		
		OkHttpClient httpClient = OkHttpClientInstance.getInstance();
		
		Request.Builder requestBuilder = new Request.Builder()
			.url(uri.toString())
			.get()
			.addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(context))
			.addHeader("Range", "bytes=" + filePosition + "-");
		
		Response response = null;
		
		try {
			response = httpClient.newCall(requestBuilder.build()).execute();
		}
		catch (IOException ex) {
			ByteStreamReader.rethrowException(context, ex);
		}
		
		try {
	        // Only 200 and 206 are accepted; any other code, including other 2xx codes, raises
	        // CodedUpnpException with the status.
	        if (!response.isSuccessful() || (response.code() != 200 && response.code() != 206))
	            throw new CodedUpnpException(context, response.code());

	        if (!this.hasHeaderInfo)
	        		this.setHeaderInfo(HttpHelper.getHeaderInfo(response));

	        if (response.code() == 206) {
	            ResponseContentRange range = ResponseContentRange.parse(response.header("Content-Range"));

	            if (range == null) 
	                throw new LocalizedIoException("Invalid range response.");

	            this.bufferPosition = range.getRangeStart(0);
	            this.size = range.getFileLength();
	        }
	        else {
	            long bodyLength = response.body().contentLength();
	            if (bodyLength >= 0)
	            		this.size = bodyLength;
	            this.bufferPosition = 0;
	        }
	        
	        // The closed check and the assignment share the lock with close(), so a close that
	        // finished earlier makes this fail and the catch below releases the response instead
	        // of leaving an open stream.
	        synchronized (CLOSE_LOCK) {
		        if (this.closed)
		        		throw new IoInterrupedException(context);

		        this.currentInputStream = OkHttpClientInstance.wrapInputStream(response.body(), response.body().byteStream());
	        }
		}
		catch (Throwable ex) {
			// release the connection on any failure
			if (response != null)
				response.close();
			throw ex;
		}
	}
	
	/**
	 * Returns false at end of data. Adding available first slides the window past the consumed
	 * bytes, so bufferPosition again equals the stream position with nothing buffered.
	 */
	private boolean fillBuffer() throws LocalizedIoException {
		this.bufferPosition += available;
		this.available = 0;
		
		if (this.currentInputStream == null)
			this.reopenStream(this.bufferPosition = filePosition);

		if (this.size >= 0 && this.filePosition >= size)
			return false;
		
		// Positive delta means the wanted byte lies ahead of the stream. When seekable, a gap up
		// to bufferSize is read through and anything larger or any backward move reopens at
		// filePosition; otherwise the only way back is restarting from byte 0. Example: bufferSize
		// 65536, bufferPosition 0, filePosition 100000 reopens at 100000.
		long delta = this.filePosition - this.bufferPosition;
		
		if (delta != 0) {
			if (this.canSeek) {
				if (delta > this.bufferSize || delta < 0)
					reopenStream(this.filePosition);
			}
			else if (delta < 0) {
				this.reopenStream(0);
			}
		}
		
		try {
			if (this.buffer == null)
				this.buffer = new byte[bufferSize];
			
			int bytesToRead = this.buffer.length;
			
			// Stops at the known end; size 10000, bufferPosition 8192 and a 4096-byte buffer give
			// 1808 bytes.
			if (this.size >= 0 && (this.bufferPosition + bytesToRead) > this.size)
				bytesToRead = (int)(this.size - this.bufferPosition);
			
			if (bytesToRead == 0)
				return false;
			
			// One call may return fewer bytes than asked; the caller's loop simply refills again.
			int bytesRead = this.currentInputStream.read(this.buffer, 0, bytesToRead);
			
			if (bytesRead == -1) 
				return false;
			
			this.available = bytesRead;
		} catch (IOException e) {
			ByteStreamReader.rethrowException(this.context, e);
			return false;
		}
		
		return true;
	}
	
	@Override
	public int read() throws LocalizedIoException {
		
		while (true) {
			long bufferPosition = this.bufferPosition;
			long position = this.filePosition;
			
			if (position >= bufferPosition && position < (bufferPosition + this.available)) {
				// Masking returns 0..255 so that -1 stays free to mean end of data.
				int val = this.buffer[(int)(position - bufferPosition)] & 0xFF;
				this.filePosition = position + 1;
				return val;
			}
			
			if (!this.fillBuffer())
				return -1;
		}
	}
	
	@Override
	public long seek(long position) {
		if (position < 0)
			throw new IllegalArgumentException("Invalid seek position.");
		
		long length = this.size;
		
		if (length != -1 && position > length)
			position = length;
		
		filePosition = position;
		
		return position;
	}

	@Override
	public long tell() {
		return filePosition;
	}
	
    @Override
    public String getMimeType() {
        try {
            this.getHeadInformation();
        }
        catch (NotFoundException ex) {
            // ignore, will throw later if data is read.
        }
    	    return this.mimeType;
    }
    
    @Override
    public boolean canSeek() {
    		return this.canSeek;
    }

    @Override
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
		this.buffer = null;
		this.bufferPosition += this.available;
		this.available = 0;
	}

	@Override
	public int getBufferSize() {
		return this.bufferSize;
	}
	
	@Override
	public void preBufferData(long filePosition, int length) throws LocalizedIoException {
		if (!canSeek)
			return;
		
		try {
			this.closeStream();
			this.available = 0;
			if (this.buffer == null)
				this.buffer = new byte[bufferSize];
			this.readFixedData(filePosition, this.buffer, 0, length);
			this.bufferPosition = filePosition;
		}
		catch (IOException ex) {
			ByteStreamReader.rethrowException(context, ex);
		}
	}
	
	/**
	 * Issues a closed Range request and fills buffer from offset; a 200 reply is rejected because
	 * its body would not start at filePosition. Returns false when nothing could be read.
	 */
	private boolean readFixedData(long filePosition, byte[] buffer, int offset, int length) throws LocalizedIoException {
		if (buffer == null)
			buffer = new byte[this.bufferSize];

		if (length == 0)
			return true;

		// Example: size 1000, filePosition 900, length 200 trims length to 100 and requests
		// bytes=900-999.
		if (this.size >= 0 && (filePosition + length) > size) {
			length = (int) (size - filePosition);

			if (length == 0)
				return false;
		}
				
		try {
			OkHttpClient httpClient = OkHttpClientInstance.getInstance();
			
			Request.Builder requestBuilder = new Request.Builder()
				.url(this.uri.toString())
				.get()
				.addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(context))
				.addHeader("Range", "bytes=" + filePosition +  "-" + (filePosition + length - 1));
			
			Response response = null;
			
			try {
				response = httpClient.newCall(requestBuilder.build()).execute();
			}
			catch (IOException ex) {
				ByteStreamReader.rethrowException(context, ex);
			}

			try {
		        if (!response.isSuccessful() || (response.code() != 200 && response.code() != 206))
		            throw new CodedUpnpException(context, response.code());
		        
		        if (!this.hasHeaderInfo)
		        		this.setHeaderInfo(HttpHelper.getHeaderInfo(response));

				try (ResponseBody httpEntity = response.body()) {
					if (response.code() != 206) {
						this.available = 0;
						throw new IOException("Not supported.");
					}
					
					ResponseContentRange range = ResponseContentRange.parse(response.header("Content-Range"));
					
					if (range == null) 
						throw new LocalizedIoException("Invalid range response.");
				
					this.bufferPosition = range.getRangeStart(0);
					// Never reads more than the server says it sent, even when that is less than
					// requested.
					if (length > (int)range.getRangeLength(0))
						length = (int)range.getRangeLength(0);
		
					try (InputStream inputStream = httpEntity.byteStream()) {
						int totalBytes = 0;
						// Loops because one stream read may deliver only part of the range; ends
						// early when the body ends.
						while (length != 0) {
							int bytesRead = inputStream.read(buffer, offset, length);
							
							if (bytesRead == -1)
								break;
							
							totalBytes += bytesRead;
							length -= bytesRead;
							offset += bytesRead;
						}
						
						// Anchors the window at the requested position, replacing the range start
						// set above.
						this.bufferPosition = filePosition;
						this.available = totalBytes;
					}
					
					// The total length from Content-Range becomes size for later end checks.
					size = range.getFileLength();
					
					if (this.available == 0)
						return false;
				}
			}
			finally {
				if (response != null)
					response.close();
			}
		}
		catch (IOException ex) {
			ByteStreamReader.rethrowException(this.context, ex);
			return false;
		}
		
		return true;
	}

	@Override
	public InputStream getWrappedInputStream() {
		// size() may issue the header request; the stream covers the resource from byte 0.
		return new WrappedInputStream(this, 0, this.size());
	}
	
	@Override
	public InputStream getWrappedInputStream(long offset, long length) {
		return new WrappedInputStream(this, offset, length);
	}
	
	
	@Override
	public void close() {
		// errors while closing are ignored.
		synchronized (CLOSE_LOCK) {
			if (!closed) {
				// Closing the stream here can interrupt a read in progress; the flag then stops
				// the read loop and any later reopen.
				this.closed = true;

                if (this.currentInputStream != null) {
                    try {
                        this.currentInputStream.close();
                    }
                    catch (IOException ex) {
                        // ignore;
                    }
                }
			}
		}
	}
	
    @Override
    protected void finalize() throws Throwable {
        // Only logs the leak; the stream is not closed here.
        if (!closed)
        		Log.e("ByteStreamReader", "HttpByteStreamReader leaked into GC without close. " + uri.toString());
		super.finalize();
	}		
}
