/*
 * Reads CRLF-terminated header lines from a stream, one byte at a time.
 */
package com.daltevo.httpserver;

import java.io.IOException;
import java.io.InputStream;

class HeaderReader {
    private final InputStream inputStream;
    /**
     * Reused buffer, cleared at the start of each readLine call.
     */
    StringBuilder sb = new StringBuilder();

    public HeaderReader(InputStream inputStream) {

        this.inputStream = inputStream;
    }

    /**
     * Each byte becomes one char (values 0–255), so multi-byte characters are not decoded. End of
     * stream in mid-header is an IOException, not a null.
     */
    char read() throws IOException {
        int c = inputStream.read();
        if (c == -1) throw new IOException("Premature end of file.");
        return (char)c;
    }

    /**
     * Returns the line without its CR LF. A CR followed by anything but LF is a bad request, while
     * a bare LF is kept inside the line.
     */
    String readLine() throws IOException, HttpBadRequestException {
        sb.setLength(0);
        for (;;) {
            char c = read();
            if (c == '\r') {
                if (read() != '\n')
                    throw new HttpBadRequestException();
                return sb.toString();
            }
            sb.append(c);
        }
    }
}
