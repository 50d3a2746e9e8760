/*
 * An IOException subtype that carries a detail message and optionally a cause, so callers can
 * catch it separately from other I/O failures.
 */
package com.daltevo.common;

import java.io.IOException;

public class LocalizedIoException extends IOException{
    public LocalizedIoException(String detailMessage) {
        super(detailMessage);
    }

    public LocalizedIoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
