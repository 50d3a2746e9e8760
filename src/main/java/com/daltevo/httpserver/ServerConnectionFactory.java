/*
 * Creates a new HttpConnection through its no-argument constructor on each call.
 */
package com.daltevo.httpserver;

public class ServerConnectionFactory {
    public HttpConnection createHttpConnection() {
        return new HttpConnection();
    }
}
