/*
 * Holds an HTTP response status line and renders it as version, code and message joined by single
 * spaces.
 */
package com.daltevo.httpserver;

public class StatusLine {
	private ProtocolVersion ver;
	private int statusCode;
	private String message;
	
	public StatusLine(ProtocolVersion ver, int statusCode, String message) {
		this.ver = ver;
		this.statusCode = statusCode;
		this.message = message;
	}

	public  ProtocolVersion getVer() { return ver; }
	public int getStatusCode() { return statusCode; }
	public String getMessage() { return message; }
	
	@Override
	public String toString() { return ver.toString() + " " + Integer.toString(statusCode) + " " + message; }

	/**
	 * Replaces the message with HttpStatus.codeToMessage's text for the code, so a custom message
	 * must be set after this call.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		this.message = HttpStatus.codeToMessage(statusCode);
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
