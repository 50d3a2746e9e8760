/*
 * Header-name constants used when reading request headers.
 */
package com.daltevo.httpserver;

public class HTTP {
    public final static String CONTENT_TYPE = "Content-Type";

    public static final String CONTENT_LENGTH = "Content-Length";

}
