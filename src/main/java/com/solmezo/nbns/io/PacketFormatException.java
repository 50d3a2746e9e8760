/*
 * Reports a malformed packet as an API exception whose error code is always InvalidFormat.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosApiException;

public class PacketFormatException extends NetbiosApiException {
    public PacketFormatException(String message) {
        super(message, ErrorCode.InvalidFormat);
    }
    public PacketFormatException(String message,Throwable cause)
    {
        super(message,ErrorCode.InvalidFormat,cause);
    }
}
