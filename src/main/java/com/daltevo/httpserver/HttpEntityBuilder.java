/*
 * Collects numbers and text in a StringBuilder; build() encodes the accumulated text as UTF-8 and
 * wraps the bytes in a byte-array entity.
 */
package com.daltevo.httpserver;

import com.daltevo.upnp.ByteArrayEntity;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class HttpEntityBuilder {
	
	StringBuilder sb = new StringBuilder();

	public HttpEntity build() {
		String value = sb.toString();
		Charset charset = Charset.forName("UTF-8");
		ByteBuffer encodedBuffer = charset.encode(value);
		// limit() is the encoded byte count, which can exceed the character count; "é" is one char
		// but two bytes.
		byte[] bytes = new byte[encodedBuffer.limit()];
		encodedBuffer.get(bytes,0,encodedBuffer.limit());
		return new ByteArrayEntity(bytes);
	}

	public void append(long v) {
		sb.append(v);
	}

	public void append(double v) {
		sb.append(v);
	}

	public void append(String v) {
		sb.append(v);
	}

}
