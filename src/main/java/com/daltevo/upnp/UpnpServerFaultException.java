/*
 * Signals a UPnP server-side fault by handing its numeric code and message to CodedUpnpException.
 */
package com.daltevo.upnp;

public class UpnpServerFaultException extends CodedUpnpException {
	private static final long serialVersionUID = 4757906909161222728L;
	int errorCode;
	public UpnpServerFaultException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

}
