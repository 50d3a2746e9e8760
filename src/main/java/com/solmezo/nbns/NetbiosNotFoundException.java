/*
 * Not-found error in the API exception family, always tagged ErrorCode.NotFound, with an optional
 * cause.
 */
package com.solmezo.nbns;

class NetbiosNotFoundException extends NetbiosApiException {

    public NetbiosNotFoundException(String message,Throwable cause) {
        super(message,ErrorCode.NotFound,cause);

    }

    public NetbiosNotFoundException(String message) {
        this(message,null);
    }
}
