package com.daltevo.httpserver;

public class HttpBadRequestException extends HttpErrorException {
    public HttpBadRequestException()
    {
        super(400, "Bad request.");
    }
}
