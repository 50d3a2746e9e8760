/*
 * Decodes the first audio track of a local media file with MediaExtractor and MediaCodec, and
 * serves it as an HTTP body of raw 16-bit PCM under an audio/L16 content type. A stream is opened
 * through the metadata constructor or open(String, ...). Opening selects the track, reads sample
 * rate, channel count and duration, works out the byte length from the seek position, and starts
 * the decoder. setRange, setByteRange or setSeekPosition may then change the start point and
 * length. writeTo pumps samples through the codec, byte-swaps them and writes exactly
 * contentLength bytes, and close releases codec, extractor and descriptor once.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.daltevo.common.Log;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class L16Stream extends HttpEntity
{			
	private Context context;
	private ParcelFileDescriptor fileDescriptor;
	private MediaExtractor extractor;
	private MediaCodec codec;
	private MediaFormat trackFormat;
	private int channelCount;
	private long contentLength;
	private int sampleRate;
	private int duration;
	
	private long seekPositionMicroseconds;
	private long durationMicroseconds;
	
	/**
	 * Default dequeue timeout of 30,000,000 microseconds, that is 30 seconds, used for both codec
	 * input and output buffers.
	 */
	private long timeoutUs = 30000000;
	/**
	 * Set by close; writeTo checks it after each successful dequeue and returns early once it is
	 * set.
	 */
	private boolean closed;
	
	public L16Stream(Context context)
	{
		this.context = context;
	}
	
	public L16Stream(Context context, TrackMetadata metadata, long seekPositionMs) throws IOException
	{
		this(context);
		// opened stays false if open throws, so the finally block releases whatever open had
		// already acquired (descriptor, extractor, codec) before the exception propagates.
		boolean opened = false;
		try
		{
			open(metadata, seekPositionMs);
			opened = true;
		}
		finally
		{
			if(!opened)
				close();
		}
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public int getChannelCount()
	{
		return channelCount;
	}

	public int getDuration()
	{
		return duration;
	}
	
	/**
	 * Moves only the decoder start point; contentLength keeps the value from the last open or
	 * range call. The long multiplication avoids int overflow.
	 */
	public void setSeekPosition(int milliseconds)
	{
		this.seekPositionMicroseconds = milliseconds * 1000L;
	}
		
	private void open(TrackMetadata metadata, long seekPositionMs) throws IOException
	{
		// MediaCodec's per-index buffer getters used in writeTo need API level 21.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			throw new IllegalStateException("SDK21 required");
		
		if(!metadata.isLocalDevice())
			throw new IllegalArgumentException("Only local devices.");
		
		if(metadata.getResources() == null || metadata.getResources().size() == 0)
			throw new IllegalArgumentException("Metadata has no resources.");
			
		// Only the first resource is streamed, and its URL is opened through the content resolver
		// in read mode.
		MediaResource resource = metadata.getResources().get(0);
		
		fileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(resource.getUrl()), "r");
		
		extractor = new MediaExtractor();
		extractor.setDataSource(fileDescriptor.getFileDescriptor());
		
		prepareExtractor(resource.getMimeType(), seekPositionMs);
	}
	
	public void open(String filename, String contentType, int seekPositionMs) throws CodedUpnpException, IOException
	{
		extractor = new MediaExtractor();
		extractor.setDataSource(filename);
		
		prepareExtractor(contentType, seekPositionMs);
	}

	private void prepareExtractor(String contentType, long seekPositionMs) throws IOException
	{
		// Stored for writeTo, which seeks here before decoding, and for the content length
		// computed below.
		this.seekPositionMicroseconds = seekPositionMs * 1000;
            		
        int numTracks = extractor.getTrackCount();
		
		for(int i=0; i<numTracks; i++)
		{
		    MediaFormat format = extractor.getTrackFormat(i);
		    String mime = format.getString(MediaFormat.KEY_MIME);
		    // Only the first audio track found is selected, and trackFormat is its format.
		    if (mime.startsWith("audio/")) 
		    {
		        this.trackFormat = format;
		        extractor.selectTrack(i);
		        break;
		    }
		}
		
		// With no audio track, trackFormat stays null and the stream cannot be used, so opening
		// fails here.
		if(this.trackFormat == null)
			throw new CodedUpnpException(context, CodedUpnpException.ILLEGAL_MIME_TYPE); //audio stream not found.
		
		String mime = this.trackFormat.getString(MediaFormat.KEY_MIME);
		this.sampleRate = this.trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		this.channelCount = this.trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		
		// Without a duration key, duration and contentLength stay 0 unless a range call sets them,
		// and writeTo then sends no bytes.
		if(this.trackFormat.containsKey(MediaFormat.KEY_DURATION))
		{
			durationMicroseconds = this.trackFormat.getLong(MediaFormat.KEY_DURATION);
			// Rounds up to whole milliseconds, so 10,000,500 µs gives 10,001 ms.
			duration = (int)((durationMicroseconds + 999) / 1000);
			// Counts the remaining frames, rounded up, then multiplies by two bytes per sample per
			// channel. For a 10 s track, a 2 s seek and 44100 Hz stereo this gives 8,000,000 ×
			// 44100 / 1,000,000 = 352,800 frames, × 4 = 1,411,200 bytes. A seek past the end makes
			// the result negative, hence the clamp.
			this.contentLength = ((((durationMicroseconds - seekPositionMicroseconds) * this.sampleRate) + 999999) / 1000000) * 2L * this.channelCount;
			
			if(this.contentLength < 0)
				this.contentLength = 0;
		}
		
		// The decoder is started here so writeTo can dequeue buffers at once; close stops and
		// releases it.
		codec = MediaCodec.createDecoderByType(mime);
		codec.configure(trackFormat, null, null, 0);
		codec.start();	
	}
	
	@Override
	public InputStream getContent()
	{
		// The body is produced only through writeTo; no InputStream is offered.
		return null;
	}
	
	@Override
	public void close()
	{
		// The flag makes repeated close calls do nothing. Each release sits in its own try, so one
		// failure does not keep the others from running.
		if(!closed)
		{
			closed = true;
			
			if(codec != null)
			{
				try
				{
					codec.stop();
				}
				catch(Exception err)
				{
				}
				
				try
				{
					codec.release();
				}
				catch(Exception err)
				{
				}
				
				codec = null;
			}
			
			if(extractor != null)
			{
				try
				{
					extractor.release();
				}
				catch(Throwable err)
				{
				}
				
				extractor = null;
			}
			
			if(fileDescriptor != null)
			{
				try
				{
					fileDescriptor.close();
				} 
				catch(IOException err)
				{
				}
			}
		}
	}
	
	public void setTimeoutMs(int timeoutMs)
	{
		this.timeoutUs = timeoutMs * 1000;
	}
	
	/**
	 * Reused across writeTo calls; chunkData is reallocated only when a larger decoded buffer
	 * arrives.
	 */
	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	byte[] chunkData;
	
	/**
	 * Swaps each byte pair in place over the first size bytes, turning the decoder's 16-bit
	 * samples into the big-endian order that audio/L16 denotes.
	 */
	private void swapByteOrder(byte[] data, int size)
	{
		for(int i=0; i<size; i+=2)
		{
			byte c = data[i];
			data[i] = data[i+1];
			data[i+1] = c;
		}
	}
	
	@Override
	public void writeTo(OutputStream outputStream) throws IOException, HttpErrorException
	{
		try
		{
			// SEEK_TO_NEXT_SYNC starts decoding at the first sync sample at or after the requested
			// time.
			extractor.seekTo(this.seekPositionMicroseconds, MediaExtractor.SEEK_TO_NEXT_SYNC);
			
			boolean doneExtracting = false;
			long bytesSent = 0;
			
			// Each pass feeds at most one compressed sample to the codec and drains at most one
			// decoded buffer. The loop ends once contentLength bytes are sent or the codec signals
			// end of stream.
			while(bytesSent < contentLength)
			{
				int sampleSize;
				int flags;
				
				// Once end of stream has been queued, no further input buffers are requested.
				int inputBufferId = doneExtracting ? -1 : codec.dequeueInputBuffer(timeoutUs);
				
				if(inputBufferId >= 0)
				{
					if(closed)
						return;
					
					flags = 0;
					ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
					sampleSize = extractor.readSampleData(inputBuffer, 0);
					
					// readSampleData returns a negative size when the extractor has no more
					// samples. An empty buffer flagged END_OF_STREAM is then queued so the codec
					// flushes its remaining output.
					if(sampleSize < 0)
					{
						sampleSize = 0;
						flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						doneExtracting = true;
					}
					
					codec.queueInputBuffer(inputBufferId, 0, sampleSize, timeoutUs, flags);
					if(!doneExtracting)
						extractor.advance();
				}
				
				int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

				if(outputBufferId >= 0)
				{	
					if(closed)
						return;

					ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
					sampleSize = bufferInfo.size;
					
					if(chunkData == null || chunkData.length < sampleSize)
						chunkData = new byte[sampleSize];
					outputBuffer.get(chunkData, 0, sampleSize);
					outputBuffer.clear();
					swapByteOrder(chunkData, sampleSize);
					
					// Trims the last buffer so that no more than contentLength bytes go out,
					// keeping the body equal to the announced length.
					if(bytesSent + sampleSize > contentLength)
						sampleSize = (int)(contentLength - bytesSent);
					
					if(sampleSize > 0)
						outputStream.write(chunkData, 0, sampleSize);
					
					bytesSent += sampleSize;
					
					codec.releaseOutputBuffer(outputBufferId, false);
					if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						break;
				}
				else switch(outputBufferId)
				{
					// Other negative ids, such as try-again-later, fall through and the loop
					// simply dequeues again.
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.debug("L16 stream changed format to" + codec.getOutputFormat());
						break;
				}
			}
			
			// pad with silence up to the announced content length
			while(bytesSent < contentLength)
			{
				outputStream.write(0);
				bytesSent++;
			}
		}
		catch(Exception err)
		{
			// Any failure, including a write error on the output stream, reaches the caller as an
			// internal server error.
			throw new HttpErrorException(HttpErrorException.INTERNAL_SERVER_ERROR);
		}
	}
		
	@Override
	public long getContentLength()
	{
		return contentLength;
	}
	
	@Override
	public String getContentType()
	{
		// For example: audio/L16;rate=44100;channels=2.
		return "audio/L16;rate=" + sampleRate + ";channels=" + channelCount;
	}
	
	/**
	 * Both arguments are read as milliseconds and clamped to duration, and the second is used as
	 * an end position, so the length is end minus start. For example, 1000 to 3000 ms at 44100 Hz
	 * stereo gives 2000 × 44100 / 1000 = 88,200 frames × 4 = 352,800 bytes. An end at or past
	 * duration instead uses the remaining-length formula from prepareExtractor.
	 */
	public void setRange(long positionMs_startByte, long lengthMs_endByte)
	{
		// The seek is taken from the unclamped start value.
		this.seekPositionMicroseconds = positionMs_startByte * 1000;
		
		long startMs = positionMs_startByte > this.duration ? this.duration : positionMs_startByte;
		long durationMs = lengthMs_endByte > this.duration ? this.duration : lengthMs_endByte;
		
		if(durationMs >= this.duration)
		{
			this.contentLength = ((((durationMicroseconds - seekPositionMicroseconds) * this.sampleRate) + 999999) / 1000000) * 2L * this.channelCount;
			
			if(this.contentLength < 0)
				this.contentLength = 0;
		}
		else
		{
			this.contentLength = (durationMs - startMs) * this.sampleRate / 1000L * 2L * this.channelCount;
		}
	}
	
	/**
	 * Turns an HTTP byte range into a frame-aligned seek and length, rounding offsets down to
	 * whole frames; a negative endByte means the current contentLength. For example, stereo at
	 * 44100 Hz with bytes 176,400 to 352,800 gives frames 44,100 to 88,200, a seek of 1,000,000 µs
	 * and a length of 176,400 bytes. Call it after opening, since sampleRate is the divisor.
	 */
	public void setByteRange(long startByte, long endByte)
	{
		long contentLength = this.getContentLength();
		if(endByte < 0)
			endByte = contentLength;
		
		long bytesPerFrame = this.getChannelCount() * 2;
		
		long start = startByte / bytesPerFrame;
		long end = endByte / bytesPerFrame;
		
		this.seekPositionMicroseconds = 1000000L * start / this.getSampleRate();
		this.contentLength = (end - start) * bytesPerFrame;
		
		if(this.contentLength < 0)
			this.contentLength = 0;
	}
}
