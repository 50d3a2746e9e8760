package com.daltevo.httpserver;

import com.daltevo.upnp.Header;

import java.util.ArrayList;

/**
 * HTTP request object, with access to its headers.
 * 
 */
public class HttpRequest {

	private static final String EXPECT_HEADER_NAME = "Expect";
	private static final String EXPECT_100_DIRECTIVE = "100-continue";
	/**
	 * Kept in arrival order. Duplicate names are allowed, and lookups return the first match.
	 */
	private final ArrayList<Header> headers = new ArrayList<Header>();
	// Server connection handling this request
	private final HttpConnection serverConnection;
	// First line of the HTTP request
	private RequestLine requestLine;

	/**
	 * Create instance of this object.
	 * 
	 * @param serverConnection
	 * 	server connection associated with this request.
	 * @param requestLine
	 * 	first line of the HTTP request.
	 */
	public HttpRequest(HttpConnection serverConnection, RequestLine requestLine) {
		this.serverConnection = serverConnection;
		this.requestLine = requestLine;
	}

	/**
	 * Retrieve all headers from this HTTP message.
	 * 
	 * @return
	 * 	all headers of the HTTP message.
	 */
	public Header[] getAllHeaders() {
		Header[] array = new Header[headers.size()];
		// Returns a new array; changing it does not change this request.
		return headers.toArray(array);
	}

	/**
	 * Retrieve the first header from this HTTP message
	 * matching the passed-in name.  May return null if no
	 * header matches the name parameter or there are no
	 * headers.
	 * 
	 * @param name
	 * 	name of the header to retrieve
	 * @return
	 * 	the first matching header in the HTTP message
	 */
	public Header getFirstHeader(String name) {
        for (int i=0; i < headers.size(); i++) {
            final Header header = headers.get(i);
            // Names match case-insensitively, so "expect" finds "Expect".
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
	}

	/**
	 * Add a header to this HTTP message with the provided
	 * name and value.
	 * 
	 * @param headerName
	 * 	name of the header to add to the HTTP message.
	 * @param headerValue
	 * 	value of the header to add to the HTTP message.
	 */
	public void addHeader(String headerName, String headerValue) {
		headers.add(new Header(headerName, headerValue));
	}

	/**
	 * Add a header to to this HTTP message using the instance
	 * of {@link Header} provided.
	 * 
	 * @param header
	 * 	to add to the HTTP message.
	 */
	public void addHeader(Header header) {
		headers.add(header);
	}

	/**
	 * Provides version of the HTTP protocol associated with this
	 * HTTP request.
	 * 
	 * @return
	 * 	version of the HTTP protocol found in this HTTP request.
	 */
	public ProtocolVersion getProtocolVersion() {
		// The request line can be null, since setRequestLine accepts null.
		if (this.requestLine == null) return null;
		return this.requestLine.getProtocolVersion();
	}

	/**
	 * Returns true if this HTTP request includes an Expect:
	 * header indicating that the client expects a 100 status
	 * code to be sent.
	 * 
	 * @return
	 * 	true if the Expect: header is found in this HTTP message.
	 */
	public boolean expectContinue() {
		final Header expect = getFirstHeader(EXPECT_HEADER_NAME);
        if (expect == null) {
            return false;
        }
        // Only the first Expect header counts. Its whole value must equal "100-continue", ignoring
        // case; extra parameters or spaces fail the match.
        if (expect.getValue().equalsIgnoreCase(EXPECT_100_DIRECTIVE)) {
            return true;
        }
        return false;
	}

	public RequestLine getRequestLine() {
		return requestLine;
	}

	public void setRequestLine(RequestLine requestLine) {
		this.requestLine = requestLine;
	}

}
