/*
 * Mutable response made of a status line, an ordered header list and an optional body entity.
 * Header names match ignoring case and may repeat: addHeader appends, while setHeader replaces
 * every header with that name.
 */
package com.daltevo.httpserver;

import com.daltevo.upnp.Header;

import java.util.ArrayList;
import java.util.List;

public class HttpResponse {

	/** The status line. */
	private StatusLine statusLine;
	/** The headers */
	private ArrayList<Header> headers = new ArrayList<Header>();
	/** The body. */
	private HttpEntity entity;

	public HttpResponse(ProtocolVersion version, int status, String phrase) {
		this.statusLine = new StatusLine(version,status,phrase);
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public void addHeader(Header header) {
		this.headers.add(header);
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this response.
	 */
	public List<Header> getAllHeaders() {
		return headers;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public Header getFirstHeader(String headerName) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(headerName)) return h;
		}
		return null;
	}

	public void addHeader(String name, String value) {
		this.addHeader(new Header(name,value));
	}

	/**
	 * When there is no status line, one is made for HTTP/1.1 with the standard phrase for the
	 * code; otherwise only the code changes and the existing phrase stays.
	 */
	public void setStatusCode(int status) {
		if (this.statusLine == null) {
			this.statusLine = new StatusLine(ProtocolVersion.HTTP_1_1, status, HttpStatus.codeToMessage(status));
		} else {
			this.statusLine.setStatusCode(status);
		}
	}

	/**
	 * For example, with "Server: a" and "server: b" present, setHeader("Server", "c") leaves a
	 * single "Server: c" at the end of the list.
	 */
	public void setHeader(String name, String value) {
		this.removeHeaders(name);
		this.addHeader(name,value);
	}

	/**
	 * Remove all message headers with a particular name,
	 * case insensitive.
	 *
	 * @param name      the name of the headers to be removed
	 */
	private void removeHeaders(String name) {
		for (int i=0; i < headers.size(); i++) {
			final Header header = headers.get(i);
			if (header.getName().equalsIgnoreCase(name)) {
				headers.remove(i);
				// remove(i) shifts the next header into slot i; stepping back makes the loop check
				// that slot again.
				i--; // push index back to ensure we find the next element
				continue;
			}
		}
	}

	public void setReasonPhrase(String reasonPhrase) {
		if (this.statusLine == null) {
			// Falls back to 200 OK so that the phrase has a status line to go into.
			this.statusLine = new StatusLine(ProtocolVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
		}
		this.statusLine.setMessage(reasonPhrase);
	}
	public void setStatusLine(ProtocolVersion ver, int status, String phrase) {
		this.statusLine = new StatusLine(ver,status,phrase);
	}


}
