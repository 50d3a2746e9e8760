/*
 * Exception carrying a UPnP server fault code and explanation, both passed unchanged to
 * UpnpHttpException.
 */
package com.daltevo.twoplayer.Upnp;

public class UpnpServerFaultException extends UpnpHttpException
{
	private static final long serialVersionUID = 4757906909161222728L;
	int errorCode;
    public UpnpServerFaultException(int code, String explanation)
    {
        super(code, explanation);
    }
}
