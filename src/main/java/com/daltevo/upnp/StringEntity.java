/*
 * Wraps a string as a byte-array entity, encoded in the named charset; an unknown charset name
 * throws UnsupportedEncodingException.
 */
package com.daltevo.upnp;

import java.io.UnsupportedEncodingException;

class StringEntity extends ByteArrayEntity
{
	public StringEntity(String s, String charset) throws UnsupportedEncodingException
    {
		super(s.getBytes(charset));
    }
}
