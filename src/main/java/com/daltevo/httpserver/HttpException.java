/*
 * Checked base exception for HTTP failures; it takes a message, a cause, or both.
 */
package com.daltevo.httpserver;

public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause)
	{
		super(cause);
	}
	
	public HttpException(String message, Throwable cause) {
		super(message,cause);
	}

}
