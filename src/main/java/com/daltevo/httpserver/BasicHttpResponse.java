/*
 * Concrete response type that only forwards version, status code and phrase.
 */
package com.daltevo.httpserver;

class BasicHttpResponse extends HttpResponse {

    public BasicHttpResponse(ProtocolVersion ver, int code, String phrase) {
        super(ver, code, phrase);
    }
}
