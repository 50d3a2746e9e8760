/*
 * Parses and holds the three parts of an HTTP request line: method, request target and protocol
 * version, with the method stored in upper case.
 */
package com.daltevo.httpserver;

import java.util.Locale;

public class RequestLine {
	private final String method;
	private final String uri;
	private final ProtocolVersion protocolVersion;

	public RequestLine(String method, String uri, ProtocolVersion protocolVersion) {
		// Locale.US keeps case mapping independent of the device locale, so "get" becomes "GET" on
		// every device.
		this.method = method.toUpperCase(Locale.US);
		this.uri = uri;
		this.protocolVersion = protocolVersion;
	}
	
	public static RequestLine parse(String requestLine) throws HttpBadRequestException {
		int tokenStart = 0;
		// The method runs up to the first space. A line with no space is rejected, and a line that
		// starts with a space gives an empty method.
		int tokenEnd = requestLine.indexOf(' ', tokenStart);
		if (tokenEnd == -1)
			throw new HttpBadRequestException();
		String method = requestLine.substring(tokenStart, tokenEnd);

		// Runs of spaces between tokens are skipped, so "GET   /a HTTP/1.1" still yields the uri
		// "/a".
		tokenStart = tokenEnd;
		while ((tokenStart < requestLine.length()) && (requestLine.charAt(tokenStart) == ' '))
			tokenStart++;
		tokenEnd = requestLine.indexOf(' ', tokenStart);
		if (tokenEnd == -1)
			throw new HttpBadRequestException();
		String uri = requestLine.substring(tokenStart, tokenEnd);

		tokenStart = tokenEnd;
		while ((tokenStart < requestLine.length()) && (requestLine.charAt(tokenStart) == ' '))
			tokenStart++;
		// Everything after the uri, including any trailing spaces, goes to ProtocolVersion.parse.
		ProtocolVersion ver = ProtocolVersion.parse(requestLine.substring(tokenStart));
	
		return new RequestLine(method, uri, ver);
	}
	
	public String getMethod() { return method; }
	public String getUri() { return uri; }
	public ProtocolVersion getProtocolVersion() { return protocolVersion; }
}
