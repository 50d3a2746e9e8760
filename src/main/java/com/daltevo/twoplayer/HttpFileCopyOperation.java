/*
 * Downloads a URL to a local file on an AsyncTask background thread and reports the result on the
 * UI thread through EndCopyListener. The caller calls beginCopy once and may call cancel from any
 * thread, and the flag it sets is checked before each read. The body is copied in chunks of at
 * most 8192 bytes, bounded by Content-Length when present. On failure or cancellation the request
 * is aborted and the target file deleted.
 */
package com.daltevo.twoplayer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import com.daltevo.common.Log;

public class HttpFileCopyOperation
{
	HttpClient httpClient;
	String url;
	String fileName;
	/**
	 * Checked before each read on the background thread; once set, the loop throws and
	 * onPostExecute calls neither callback.
	 */
	volatile boolean isCancelled;
	
	
	public HttpFileCopyOperation(HttpClient httpClient, String url, String fileName) 
	{
		this.httpClient = httpClient;
		this.url = url;
		this.fileName = fileName;
	}
	
	
	public void cancel()
	{
		isCancelled = true;
	}
	
	
	public void beginCopy(final EndCopyListener callback)
	{
		AsyncTask<Void, Void, Void> op = new AsyncTask<Void, Void, Void>()
		{
			Exception exception;
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				FileOutputStream fos = null;
				HttpGet httpGet1 = null;
				try
				{
					httpGet1 = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet1);
					InputStream httpInputStream;
					HttpEntity httpEntity;

					long start = 0;
					long length;
					{
						// Without Content-Length the size counts as unbounded, so only end of
						// stream stops the loop.
						Header header = httpResponse.getFirstHeader("Content-Length");
						if (header != null)
							length = Long.parseLong(header.getValue());
						else
							length = Long.MAX_VALUE;
					}
					
					// Opened before the status check, so an error response still creates the file;
					// the catch block then deletes it.
					fos = new FileOutputStream(fileName);
					
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new Exception(String.format("Http error %d", httpResponse.getStatusLine().getStatusCode()));

					httpEntity = httpResponse.getEntity();
					if (httpEntity == null)
						throw new Exception("No data returned.");
					
					httpInputStream = httpEntity.getContent();

					// Transfer the bytes from the server to the file
					byte[] buffer = new byte[8192];
					for (;;)
					{
						if (isCancelled) throw new InterruptedException();
						boolean resumed = false;
						int len;
						
						len = buffer.length;
						
						// Caps each read at the bytes still expected: with length 10000 the first
						// read asks for 8192 and the next for at most 1808. Once start reaches
						// 10000, len is 0 and the loop ends.
						if (len > length - start) len = (int)(length - start);
						
						if (len == 0)
							break;
						try
						{
							len = httpInputStream.read(buffer, 0, len);
						}
						catch (Exception e)
						{
							// Taken only when acceptsRanges agrees. The retry is used only if it
							// answers 206 with a Content-Length equal to the original length and a
							// Content-Range header; otherwise the original read error is rethrown.
							if (acceptsRanges(httpResponse))
							{
								// Abort the failed request and try to resume from the current offset.
								httpGet1.abort();
								HttpGet httpGet2 = new HttpGet(url);
								try
								{
									httpGet2.addHeader("Range", Long.toString(start) + '-');
									httpResponse = httpClient.execute(httpGet2);
									if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)
									{
										Header contentLength = httpResponse.getFirstHeader("Content-Length");
										if (contentLength != null && Long.parseLong(contentLength.getValue()) == length)
										{
											Header contentRange = httpResponse.getFirstHeader("Content-Range");
											if (contentRange != null)
											{
												httpEntity = httpResponse.getEntity();
												if (httpEntity != null)
												{
													httpInputStream = httpEntity.getContent();
													len = httpInputStream.read(buffer, 0, len);
													resumed = true;
												}
											}
										}
									}
									httpGet1 = httpGet2;
								}
								catch (Exception e2)
								{
									httpGet1 = httpGet2;
								}
							}
							
							if (!resumed) throw e;
						}

						// With a known length, end of stream here means fewer bytes arrived than
						// were announced.
						if (len == -1)
						{
							if (length == Long.MAX_VALUE)
								break;
							httpGet1.abort();
							throw new Exception("Premature end of stream.");
						}
						
						fos.write(buffer, 0, len);
						start += len;
					}
					
					fos.close();
					fos = null;
					httpInputStream.close();
				}
				catch (Exception e)
				{
					exception = e;
					if (httpGet1 != null)
					{
						httpGet1.abort();
						if (fos != null)
						{
							try
							{
								fos.close();
								fos = null;
							}
							catch (IOException e2) {}
						}
						new File(fileName).delete();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if (isCancelled)
				{
					Log.debug("Buffering cancelled.");
				}
				else if (exception != null)
				{
					Log.debug("Buffering error.", exception);

					callback.onError(exception);
				}
				else
				{
					Log.debug("Buffering complete.");
					callback.onEndCopy(HttpFileCopyOperation.this);
				}
			}
		
		};
		
		op.execute();
	}
	
	
	/**
	 * Returns false here, so a failed read is never resumed unless a subclass overrides this.
	 */
	protected boolean acceptsRanges(HttpResponse httpResponse) 
	{
		return false;
	}


	public interface EndCopyListener
	{
		public void onEndCopy(HttpFileCopyOperation operation);
		
		public void onError(Exception e);
	}
}
