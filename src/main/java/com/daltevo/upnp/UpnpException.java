/*
 * Checked UPnP error carrying a message and, optionally, its cause, built on the shared localized
 * I/O exception.
 */
package com.daltevo.upnp;

public class UpnpException extends com.daltevo.common.LocalizedIoException {
	private static final long serialVersionUID = -8542523806469243569L;

	public UpnpException(String string) {
		super(string);
	}

	public UpnpException(String string, Throwable innerException) {
		super(string, innerException);
	}
}
