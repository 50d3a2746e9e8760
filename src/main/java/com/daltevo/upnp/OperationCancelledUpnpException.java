/*
 * Wraps an interrupted I/O as a coded UPnP error with code 800 and the message Cancelled.
 */
package com.daltevo.upnp;

import java.io.InterruptedIOException;

public class OperationCancelledUpnpException extends CodedUpnpException
{
	public OperationCancelledUpnpException(InterruptedIOException err)
	{
		super(800, "Cancelled.", err);
	}
}
