package com.daltevo.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of an HTTP request or response: its content, length and content type. The content
 * type is sent as the Content-Type header when the response has none.
 */
public abstract class HttpEntity
{
	private String contentType;

	public abstract InputStream getContent() throws IOException;

	public abstract long getContentLength();

	public abstract void writeTo(OutputStream outputStream) throws IOException, HttpErrorException;

	public abstract void close() throws IOException;

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
}
