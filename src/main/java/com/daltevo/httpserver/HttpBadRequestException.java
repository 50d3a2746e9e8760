/*
 * Error carrying the bad-request code and a fixed message.
 */
package com.daltevo.httpserver;

public class HttpBadRequestException extends HttpErrorException {
    public HttpBadRequestException()
    {
        super(BAD_REQUEST_ERROR, "Bad request.");
    }
}
