/*
 * Drives one client socket through request/response exchanges. After bind, receiveRequestHeader
 * parses the request line and folded headers. For POST and PUT, receiveRequestEntity attaches a
 * body stream limited to Content-Length. sendResponseHeader and sendResponseEntity then write the
 * reply. Keep-alive state and idle start time are guarded by keepAliveLock, so another thread can
 * call closeIfIdle or closeIfStale to close a connection that is waiting between requests.
 */
package com.daltevo.httpserver;

import android.os.SystemClock;

import com.daltevo.common.Log;
import com.daltevo.upnp.Header;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class HttpConnection
{
    /**
     * When true, closeIfStale logs each connection it expires.
     */
    public static boolean DEBUG_KEEP_ALIVE = false;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private HeaderWriter headerWriter;
    /**
     * Body stream of the most recent POST/PUT request; null until one is received.
     */
    private EntityStreamWrapper entityStream;

    /**
     * True while the connection sits idle between requests; only then may closeIfIdle or
     * closeIfStale close it.
     */
    private boolean keepingAlive;
    /**
     * Uptime in milliseconds when keepingAlive was last set to true.
     */
    private long idleStartTime;
    private Object keepAliveLock = new Object();
    private boolean isClosed;
    /**
     * Idle time in milliseconds after which closeIfStale closes the connection.
     */
    private long keepAliveTimeout = 5000;

    public HttpConnection() {
    }

    public void shutdown()
    {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Must run before any other I/O method, since they all use the streams set here. Input is
     * buffered for the byte-at-a-time header reads, but output is not.
     */
    public void bind(Socket socket) throws IOException
    {
        this.socket = socket;
        inputStream = new BufferedInputStream(socket.getInputStream());
        outputStream = socket.getOutputStream();
        headerWriter = new HeaderWriter(outputStream);
    }

    public void setSocketTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    /**
     * Reads up to and including the blank line that ends the headers, leaving any body unread in
     * inputStream.
     */
    public HttpRequest receiveRequestHeader() throws IOException, HttpBadRequestException
    {
        HeaderReader headerReader = new HeaderReader(inputStream);

        String requestLineStr = headerReader.readLine();

        RequestLine requestLine = RequestLine.parse(requestLineStr);

        String method = requestLine.getMethod();
        HttpRequest request;
        // Only POST and PUT get a request type that can carry an entity; every other method is
        // treated as having no body.
        switch (method)
        {
            case "POST":
            case "PUT":
                request = new HttpEntityEnclosingRequest(this, requestLine);
                break;
            default:
                request = new HttpRequest(this, requestLine);
        }

        request.setRequestLine(requestLine);

        // Holds the previous line until it is known whether the following lines continue it.
        // Example: "X: a" then " b" gives the single header "X: a b".
        String headerLine = null;
        for (;;)
        {
            String nextLine = headerReader.readLine();

            if (isContinuation(nextLine))
            {
                // A continuation with no header before it is malformed.
                if (headerLine == null)
                    throw new HttpBadRequestException();
                headerLine = headerLine + " " + trimContinuation(nextLine);
                continue;
            }

            // A non-continuation line (or the blank terminator) completes the pending header, so
            // it is parsed and stored now.
            if (headerLine != null)
            {
                Header header = Header.parse(headerLine);
                request.addHeader(header);
            }

            if (nextLine.length() == 0)
                break;

            headerLine = nextLine;
        }
        return request;
    }

    /**
     * Strips leading spaces and tabs; an all-whitespace line yields "".
     */
    private static String trimContinuation(String nextLine) {
        int offset;
        for (offset = 0; offset != nextLine.length(); offset++)
        {
            char c = nextLine.charAt(offset);
            if (c == ' ' || c == '\t')
                continue;
            break;
        }
        return nextLine.substring(offset);
    }

    private static boolean isContinuation(String nextLine)
    {
        // Requires more than one character, so a line holding just a single space or tab is not
        // treated as a continuation.
        if (nextLine.length() > 1)
        {
            char c = nextLine.charAt(0);
            if (c == ' ' || c == '\t')
                return true;
        }
        return false;
    }

    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    public void sendResponseHeader(HttpResponse response) throws IOException
    {
        StatusLine statusLine = response.getStatusLine();
        headerWriter.writeLine(statusLine.toString());

        for (Header header : response.getAllHeaders())
        {
            headerWriter.write(header.getName());
            headerWriter.write(": ");
            headerWriter.writeLine(header.getValue());
        }

        headerWriter.writeLine();
    }

    public void flush() throws IOException {
        headerWriter.flush();
        outputStream.flush();
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isKeepingAlive()
    {
        return keepingAlive;
    }

    /**
     * Setting true starts the idle clock; setting false just marks the connection busy.
     */
    public void setKeepingAlive(boolean value)
    {
        synchronized (keepAliveLock)
        {
            keepingAlive = value;
            if (value)
                idleStartTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Closes at once if idle, whatever the elapsed time. Returns whether it closed.
     */
    public boolean closeIfIdle()
    {
        synchronized (keepAliveLock)
        {
            if (keepingAlive)
            {
                isClosed = true;
                keepingAlive = false;

                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Example: idle since 10000 ms, now 15001 ms, timeout 5000: 5001 > 5000, so the streams and
     * socket are closed.
     */
    public void closeIfStale() {
        synchronized (keepAliveLock)
        {
            if (keepingAlive)
            {
                long now = SystemClock.uptimeMillis();
                long duration = now - idleStartTime;

                if (duration > keepAliveTimeout)
                {
                    keepingAlive = false;
                    isClosed = true;
                    try {
                        this.close();

                        if (DEBUG_KEEP_ALIVE)
                            Log.warning("Socket keep alive expired: " + socket.toString());

                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * False while a request body has been handed out but not read to its end. With no
     * Content-Length the limit is Long.MAX_VALUE, so this stays false in practice.
     */
    public boolean canContinue()
    {
        return entityStream == null || entityStream.isConsumed();
    }

    public void receiveRequestEntity(HttpEntityEnclosingRequest request) throws HttpException, IOException
    {
        // Only one body stream may be open at a time; the previous one must be fully read first.
        if (entityStream != null && !entityStream.isConsumed())
            throw new IllegalStateException("Entity stream already open.");

        BasicHttpEntity entity = new BasicHttpEntity();

        // -1 means no Content-Length header, so the body is unbounded. An explicit "-1" is also
        // accepted, but any lower value or non-number is a bad request.
        long length = -1;
        Header lengthHeader = request.getFirstHeader(HTTP.CONTENT_LENGTH);
        if (lengthHeader != null) {
            try {
                length = Long.parseLong(lengthHeader.getValue().trim());
                if (length < -1)
                    throw new HttpBadRequestException();
            }
            catch (NumberFormatException ex) {
                throw new HttpBadRequestException();
            }
        }

        Header typeHeader = request.getFirstHeader(HTTP.CONTENT_TYPE);
        if (typeHeader != null) {
            entity.setContentType(typeHeader.getValue().trim());
        }

        // The wrapper reads from the shared connection stream, so the body is consumed directly
        // from the socket.
        entityStream = new EntityStreamWrapper(inputStream, length);
        entity.setContent(entityStream);
        request.setEntity(entity);
    }

    /**
     * Closes both socket streams, ignoring errors; the socket itself is left to the callers.
     */
    public void close() {

        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException ex) {
            // Ignore
        }

        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException ex) {
            // Ignore
        }
    }

    /**
     * The entity is always closed, even when writing fails. Its stream is fully copied before
     * flushing.
     */
    public void sendResponseEntity(HttpResponse response) throws IOException, HttpErrorException
    {
        HttpEntity entity = response.getEntity();
        try {
            entity.writeTo(outputStream);
            outputStream.flush();
        }
        finally {
            try { entity.close(); } catch (IOException ignored) { }
        }
    }

    public long getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(long value) {
        keepAliveTimeout = value;
    }

    /**
     * Bounds reads from the connection stream to the request body's length, so bytes of a
     * following request are not consumed. position counts bytes delivered or skipped so far.
     */
    private class EntityStreamWrapper extends InputStream {

        private final long length;
        private long position;
        private InputStream stream;
        private boolean closed;

        public EntityStreamWrapper(InputStream stream, long contentLength) {
            this.stream = stream;
            // No Content-Length is treated as an unlimited body.
            this.length = contentLength == -1 ? Long.MAX_VALUE : contentLength;
        }

        @Override
        public int read() throws IOException {

            // Never read past the end of the entity body.
            if (position >= length)
                return -1;

            int c = stream.read();
            if (c != -1)
                ++position;
            return c;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {

            // Shrinks the request to what remains. Example: length 100, position 90, count 8192
            // gives count 10. Once nothing remains it reports end of stream.
            if (position + count > length) {
                count = (int)(length - position);
                if (count == 0)
                    return -1;
            }

            int n = stream.read(buffer, offset, count);
            if (n != -1)
                position += n;

            return n;
        }

        @Override
        public long skip(long n) throws IOException {

            // Same clamp as read. Example: length 50, position 40, n 20 gives n 10.
            if (position + n > length) {
                n = length - position;
            }

            if (n <= 0)
                return 0;

            long p = stream.skip(n);
            position += p;
            return p;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int available() throws IOException {

            int avail = stream.available();

            // Never reports more than the body bytes still unread.
            if (position + avail > length) {
                avail = (int)(length - position);
            }

            return avail;
        }

        /**
         * Only marks the wrapper closed; the underlying connection stream stays open.
         */
        @Override
        public void close() throws IOException {
            this.closed = true;
        }

        /**
         * Only a read limit of 0 is accepted; markSupported reports false.
         */
        public synchronized void mark(int readlimit) {
            if (readlimit != 0)
                throw new IllegalArgumentException("Not supported.");
        }

        public synchronized void reset() throws IOException {
            stream.reset();
        }

        /**
         * True once exactly length bytes have been read or skipped.
         */
        public boolean isConsumed() {
            return position == length;
        }
    }
}
