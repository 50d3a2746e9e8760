/*
 * A request that also carries a body entity; the entity is null until setEntity is called.
 */
package com.daltevo.httpserver;

public class HttpEntityEnclosingRequest extends HttpRequest {

	private HttpEntity entity;

	public HttpEntityEnclosingRequest(HttpConnection httpConnection, RequestLine requestLine) {
		super(httpConnection, requestLine);
	}

	public void setEntity(HttpEntity httpEntity) {
		this.entity = httpEntity;
	}

	public HttpEntity getEntity() {
		return entity;
	}

}
