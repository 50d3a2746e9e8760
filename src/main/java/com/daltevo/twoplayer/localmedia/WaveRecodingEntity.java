/*
 * Produces an HTTP body in WAV form: the given header bytes come first, then exactly length bytes
 * fetched from url with the given client, with the two bytes of every 16-bit sample swapped. Each
 * getContent call builds a new WavInputStream, which serves the header from memory. When the
 * header runs out, the stream sends the GET request once and refills a 4096-byte buffer for each
 * later chunk. writeTo copies that stream to the output and closes it, so the network connection
 * is opened only when the body is read.
 */
package com.daltevo.twoplayer.localmedia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.AbstractHttpEntity;

class WaveRecodingEntity extends AbstractHttpEntity
{

	byte[] waveHeader;
    private HttpClient client;
    private long length;
    private URI url;

	public WaveRecodingEntity(
			byte[] waveHeader, 
			HttpClient client, 
			long length,  
			URI url)
	{
		this.waveHeader = waveHeader;
		this.client = client;
		this.length = length;
		this.url = url;
		this.setContentType("audio/x-wav");
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{			
		return new WavInputStream();
	}

	@Override
	public long getContentLength()
	{
		// The stream yields exactly this many bytes, because a source that ends early is padded
		// with zeros up to length.
		return waveHeader.length + length;	
	}

	@Override
	public boolean isRepeatable()
	{
		return false;
	}

	@Override
	public boolean isStreaming()
	{
		return true;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		InputStream inputstream = getContent();

		try
		{
			byte[] tmp = new byte[8096];
			int l;
			while ((l = inputstream.read(tmp)) != -1)
			{
				outstream.write(tmp, 0, l);
			}
		}
		finally
		{
			inputstream.close();
		}

	}

	public class WavInputStream extends InputStream
	{
		boolean opened;
		InputStream dataStream;		
		
		long offset = 0;
		byte[] buffer = new byte[4096];
		/**
		 * The header array itself is the first buffer, and currentByte..lastByte marks its unread
		 * bytes.
		 */
		byte[] currentBuffer = waveHeader;
		int currentByte = 0;
		int lastByte = currentBuffer.length;	
		
		/**
		 * Counts source bytes still owed and caps each refill, so the source is never read beyond
		 * length.
		 */
		long streamBytesRemaining = length;
	    
		@Override
		public int read() throws IOException
		{
			if((currentByte == lastByte) && !fillBufferWithSamples())
				return -1;
			// The & 0xFF gives 0..255, keeping -1 free to mean end of stream.
			return currentBuffer[currentByte++] & 0xFF;
		}
		
		@Override
		public void close() throws IOException
		{
			if(dataStream != null)
			{
				try
				{
					dataStream.close();
				}
				finally
				{
					dataStream = null;
				}
			}
		}
		
		@Override
		public int read(byte[] target, int offset, int remaining) throws IOException
		{			
			int count = 0;
			
			// One call can cross from the header into the samples and across several refills; it
			// returns -1 only if nothing was copied, and 0 when asked for 0 bytes.
			while(remaining != 0)
			{
				if((currentByte == lastByte) && !fillBufferWithSamples())
					return count == 0 ? -1 : count;
				
				int bytesThisTime = remaining;					
				
				if((currentByte + bytesThisTime) > lastByte)
					bytesThisTime = lastByte - currentByte;			
				
				for(int i = 0; i < bytesThisTime; i++)					
					target[offset++] = currentBuffer[currentByte++];
				
				remaining -= bytesThisTime;
				count += bytesThisTime;
			}
	
			return count;
		}				
				
		@Override
		public int read(byte[] target) throws IOException
		{
			return read(target, 0, target.length);
		}
		
		private boolean fillBufferWithSamples() throws IOException
		{
			if(!opened)
			{					
				// The flag is set before the request runs, so the GET is sent at most once per
				// stream.
				opened = true;
	            HttpGet get = new HttpGet(url);
	            try
				{
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
		            dataStream = entity.getContent();					
				}
				catch (ClientProtocolException x)
				{
					// Rethrown as IOException, keeping only the message, so callers handle a
					// single exception type.
					throw new IOException(x.getMessage());
				}
			}
			
			currentBuffer = buffer;					
			int bytesThisTime = currentBuffer.length;
			
			// For example, with 1000 bytes still owed the refill asks for 1000 instead of 4096.
			if(bytesThisTime > streamBytesRemaining)
				bytesThisTime = (int)streamBytesRemaining;
			
			// Zero bytes owed ends the stream, and the method returns false.
			if(bytesThisTime != 0)
			{					
				try
				{
					int bytesRead = dataStream.read(currentBuffer, 0, bytesThisTime);
					// An odd short read would split a sample across refills; after reading 7 of
					// 4096, one more byte makes 8 so every pair can be swapped.
					if(bytesRead != -1 && (bytesRead & 1) != 0 && bytesRead < bytesThisTime)
					{
						// complete the last sample; a source that ends here is padded with silence
						int b = dataStream.read();
						currentBuffer[bytesRead++] = (byte)(b == -1 ? 0 : b);
					}
					if(bytesRead == -1)
					{								
						// source ended early: pad the rest with silence
						for(int i = 0; i < bytesThisTime; i++)
							currentBuffer[i] = 0;
							
						streamBytesRemaining -= bytesThisTime;
						currentByte = 0;
						lastByte = bytesThisTime;
					}
					else
					{
						streamBytesRemaining -= bytesRead;
						
						// swap the byte order of each 16-bit sample
						for(int i = 0; i + 1 < bytesRead; i+= 2)
						{
							byte t = currentBuffer[i];
							currentBuffer[i] = currentBuffer[i+1];	
							currentBuffer[i+1] = t;
						}
									
						currentByte = 0;
						lastByte = bytesRead;
					}
					return true;
				}
				catch(Exception x)
				{
					// Any failure, including from the swap or padding, surfaces as an IOException
					// with the same message.
					throw new IOException(x.getMessage());
				}
			}	
			
			return false;
		}
	}

}
