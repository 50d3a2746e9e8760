/*
 * Runs a small HTTP/1.1 server on the device's Wi-Fi address. open binds the first free port in a
 * range and starts a listener thread that accepts sockets and queues them with a connection
 * manager, which calls back into serviceConnection for each one. serviceConnection reads requests
 * in a keep-alive loop, sends GET and HEAD to the abstract handleRequest and other verbs to
 * getVerbResponse, and writes the response or an HTML error page. A count of open connections,
 * guarded by connectionLock, takes Wi-Fi and partial wake locks on the first connection and
 * releases them five minutes after the last one closes, unless a new connection arrives first.
 * Connections are served only after open succeeds; shutdown releases the locks, closes the
 * listener and stops the connection manager.
 */
package com.daltevo.httpserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.upnp.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class MicroHttpServer
{
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_RANGE_HEADER = "Content-Range";
    public static final String LAST_MODIFIED_HEADER = "Last-Modified";

    public enum ExtendedVerbType { Unknown, NoEntity, HasEntity }

    /**
     * Null until open succeeds, which is why shutdown checks it before use.
     */
    private ServerListenerThread listenerThread;

    /**
     * Set only after a successful bind in open, so it reads 0 before then.
     */
    private int portNumber;
    private String serverAddress;
    public String getServerAddress(){ return serverAddress; }
    public String getServerAddress(boolean waitForStart){ return this.serverAddress; }

    private final HttpConnectionManager connectionManager;

    /**
     * Invoked by the connection manager for each socket the listener thread queues, and forwards
     * to serviceConnection.
     */
    private HttpConnectionManager.ConnectionHandler connectionHandler =  new HttpConnectionManager.ConnectionHandler() {
        @Override
        public void serviceConnection(Socket s, HttpConnection connection)
        {
            MicroHttpServer.this.serviceConnection(s, connection);
        }
    };

    Context context;
	int threadPriority;

	private PowerManager powerManager;
	private WifiManager wifiManager;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;

	String serverHeader;

    /**
     * Guards connectionCount; the timer and the count methods take it before locksLock, so every
     * path takes the two locks in the same order.
     */
    Object connectionLock = new Object();
    /**
     * Guards wifiLock, wakeLock and the posting or removal of the release timer.
     */
    Object locksLock = new Object();
    /**
     * Bound to the Looper of the thread that constructs the server, so that thread needs a Looper
     * and the release timer runs on it.
     */
    Handler handler = new Handler();
    int connectionCount;
    int firstPortNumber;
    int lastPortNumber;
    int wifiAddress;

    /**
     * Fires five minutes after the count reached zero and re-checks the count under
     * connectionLock, so a connection opened in the meantime keeps the locks held.
     */
    Runnable connectionLockTimer = new Runnable() {
        @Override
        public void run() {
            synchronized (connectionLock)
            {
                if(connectionCount == 0)
                {
                    MicroHttpServer.this.cancelLocks();
                }
            }
        }
    };


	/**
	 * Constructor. The server listens on the first free port between firstPortNumber and lastPortNumber.
	 * @param context The application context
	 * @param threadPriority The priority of the listener thread.
	 * @throws HttpException
	 */
	public MicroHttpServer(Context context, int firstPortNumber, int lastPortNumber, int wifiAddress, int threadPriority) throws HttpException
	{
		this.context = context;
		this.threadPriority = threadPriority;
        this.firstPortNumber = firstPortNumber;
        this.lastPortNumber = lastPortNumber;
        this.wifiAddress = wifiAddress;

        powerManager = (PowerManager)context.getSystemService(context.POWER_SERVICE);
		wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);

		// The same text is sent as the Server header on every response, including error responses.
		serverHeader = makeServerHeader();

        connectionManager = new HttpConnectionManager(connectionHandler, "HttpServer");
	}

	/**
	 * Starts up the listener socket and begins accepting connections.
	 * @throws HttpErrorException
	 * @throws HttpException if the wifi address is invalid or no port in the range is free
	 */
	public void open() throws HttpErrorException, HttpException
	{
        // The wifi address is stored in little-endian byte order
        byte[] addressBytes = new byte[4];
        // Example: 0x0101A8C0 gives the bytes C0, A8, 01, 01 and so the address 192.168.1.1.
        int wifi = this.wifiAddress;
        addressBytes[0] = (byte)(wifi >> 0 & 0xFF);
        addressBytes[1] = (byte)(wifi >> 8 & 0xFF);
        addressBytes[2] = (byte)(wifi >> 16 & 0xFF);
        addressBytes[3] = (byte)(wifi >> 24 & 0xFF);

        InetAddress wifiAddress;
        try
        {
            // Any failure building the address becomes an HttpException before a socket is
            // created.
            wifiAddress = Inet4Address.getByAddress(addressBytes);
        }
        catch(Exception e)
        {
            throw new HttpException("Invalid wifi addres");
        }

        // Tries each port from firstPortNumber upward; with the range 8080 to 8082 and 8080 in
        // use, the first bind fails, that socket is closed and 8081 is bound.
        int portNumber = firstPortNumber;
        ServerSocket listener;

        while(true)
        {
            listener = null;
            try
            {
                listener = new ServerSocket();
                listener.bind(new InetSocketAddress(wifiAddress, portNumber));
                break;
            }
            catch (IOException e)
            {
                // A socket that failed to bind is closed before the next port is tried, so failed
                // attempts do not hold file descriptors.
                if(listener != null)
                {
                    try
                    {
                        listener.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                portNumber++;
                // The first port is always attempted, even when firstPortNumber is above
                // lastPortNumber; the range is checked only after a failed bind.
                if(portNumber > lastPortNumber)
                {
                    throw new HttpException("No server sockets available.", e);
                }
            }
        }

        setPortNumber(portNumber);

        // Uses the port actually bound, so callers see the chosen port rather than
        // firstPortNumber.
        this.serverAddress = wifiAddress.getHostAddress() +  ":" + this.portNumber;
        Log.debug("HTTP Server started on " + this.serverAddress);

        listenerThread = new ServerListenerThread(listener);
        listenerThread.setPriority(threadPriority);
        listenerThread.start();
    }

	/**
	 * Keeps the leading digits of the release string up to the second dot or the first non-digit:
	 * 12.1.3 gives 12.1, 9 gives 9 and 5.0-beta gives 5.0.
	 */
	private static String getAndroidVersion() 
	{
		String version = Build.VERSION.RELEASE;
		StringBuilder sb = new StringBuilder();

		int count = 0;
		for(int i=0; i<version.length(); i++)
		{
			char c = version.charAt(i);
			if(c == '.')
			{
				count++;
				if(count == 2)
				{
					break;
				}
				sb.append(c);
			}
			else if(c < '0' || c > '9')
			{
				break;
			}
			else
			{
				sb.append(c);
			}
		}		
		
		return sb.toString();
	}

	private String makeServerHeader()
	{
        // The user agent string from the shared HTTP client doubles as the Server header value.
        return OkHttpClientInstance.getUserAgentString(context);
    }

	/**
	 * Shuts down the http server. 
	 */
	public void shutdown()
	{
		// Locks are released first, and cancelLocks also removes a pending release timer so it
		// cannot fire later.
		cancelLocks();

        if(listenerThread != null)
        {
            // Closing the listener socket makes the blocked accept throw, which ends the listener
            // thread.
            listenerThread.shutdown();
        }

        connectionManager.shutdown();
    }

	protected ExtendedVerbType getExtendedVerbType(String verb)
    {
        // Every verb is reported as Unknown here; subclasses may override to classify other verbs.
        return ExtendedVerbType.Unknown;
    }

	/**
	 * Handles a GET or HEAD request.
	 * @param requestUri The uri of the request
	 * @param connection The connection the request arrived on
	 * @param request The request
	 * @param response The response being prepared
	 * @return The response entity
	 * @throws HttpErrorException
	 */
	public abstract HttpEntity handleRequest(String requestUri, HttpConnection connection, HttpRequest request, HttpResponse response)
	throws HttpErrorException;

	/**
	 * Services the requests of a single connection.
	 * @param socket
	 * @param connection
	 */
	public void serviceConnection(Socket socket, HttpConnection connection)
    {
        // Filled with this socket's local address and port and passed to handlers as the
        // x-server-address header.
        String serverAddress = "";

        try
        {
            // Paired with decrementConnectionCount in the outer finally, so the count drops
            // however the connection ends.
            incrementConnectionCount();

            {
                InetAddress address = socket.getLocalAddress();
                int port = socket.getLocalPort();

                serverAddress = address.getHostAddress() + ":" + String.valueOf(port);
            }

            while (true)
            {
                HttpRequest request;
                try
                {
                    // An IOException while reading the header, including a SocketTimeoutException,
                    // ends the connection without sending a response.
                    request = connection.receiveRequestHeader();
                }
                catch (IOException e)
                {
                    return;
                }
                finally
                {
                    // The keep-alive flag set after the previous response covers only the wait for
                    // this header; it is cleared whether or not a request arrived.
                    connection.setKeepingAlive(false);
                }

                // Five seconds, matching the timeout=5 value advertised in the Keep-Alive response
                // header.
                connection.setKeepAliveTimeout(5000);

                // An x-forwarded-for value already present is kept; otherwise the peer address is
                // recorded so handlers read the client address from one header.
                if(request.getFirstHeader("x-forwarded-for") == null)
                {
                    request.addHeader("x-forwarded-for", connection.getRemoteAddress().toString());
                }

                request.addHeader("x-server-address", serverAddress);

                ProtocolVersion protocolVersion = request.getProtocolVersion();
                // Versions above 1.1 are answered with 1.1 in the interim 100 Continue status
                // line.
                if (protocolVersion.lessEquals(ProtocolVersion.HTTP_1_1) == false)
                {
                    protocolVersion = ProtocolVersion.HTTP_1_1;
                }

                if (request instanceof HttpEntityEnclosingRequest)
                {
                    HttpEntityEnclosingRequest eerequest = (HttpEntityEnclosingRequest)request;

                    // A client sending Expect: 100-continue waits for this interim reply before
                    // sending the body, so it is flushed before the entity is read.
                    if (eerequest.expectContinue())
                    {
                        BasicHttpResponse response = new BasicHttpResponse(protocolVersion, HttpStatus.SC_CONTINUE, "Continue");

                        response.addHeader(new Header("Server", serverHeader));

                        connection.sendResponseHeader(response);

                        connection.flush();

                        connection.receiveRequestEntity(eerequest);
                    }
                    else
                    {
                        connection.receiveRequestEntity(eerequest);
                    }
                }

                // Declared outside the try so the error branches can close whatever entity the
                // handler already produced.
                HttpEntity requestEntity = null;
                boolean head = false;

                try
                {
                    RequestLine requestLine = request.getRequestLine();

                    LogHttpRequest(request);

                    String verb = requestLine.getMethod();
                    head = verb.equals("HEAD");

                    // Starts as 200 OK; handlers receive this object and may change its status and
                    // headers before it is written.
                    HttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_OK, "OK");
                    // Persistence defaults to the protocol, so HTTP/1.1 requests stay open and
                    // HTTP/1.0 ones close unless a Connection header overrides it.
                    boolean keepAlive = isHttp11(request);

                    Header connectionHeader = request.getFirstHeader("Connection");
                    if (connectionHeader != null)
                    {
                        // Compared case-insensitively after trimming; any value other than
                        // keep-alive or close leaves the default.
                        String s = connectionHeader.getValue().trim().toLowerCase();

                        if ("keep-alive".equals(s))
                            keepAlive = true;
                        else if ("close".equals(s))
                            keepAlive = false;
                    }

                    // HEAD goes through the same handler as GET; its body is dropped later in
                    // writeResponse.
                    if (verb.equals("GET") || verb.equals("HEAD"))
                    {
                        String remotePath = requestLine.getUri();
                        requestEntity = getEntity(remotePath, connection, request, response);
                    }
                    else
                    {
                        requestEntity = getVerbResponse(verb, connection, request, response);
                    }

                    response.setEntity(requestEntity);

                    if (keepAlive)
                    {
                        response.addHeader(new Header("Connection", "keep-alive"));
                        response.addHeader(new Header("Keep-Alive", "timeout=5"));
                    }
                    else
                    {
                        response.addHeader(new Header("Connection", "close"));
                    }

                    try
                    {
                        writeResponse(connection, request, response, head);
                    }
                    catch (SocketException e)
                    {
                        // A socket error means the peer can no longer be written to, so the entity
                        // is closed without logging and the connection ends.
                        closeEntity(requestEntity);
                        return;
                    }
                    catch (Exception e)
                    {
                        Log.debug("Failed Http request: " + verb + " " + requestLine.getUri());
                        closeEntity(requestEntity);
                        return;
                    }

                    if (!keepAlive)
                    {
                        return;
                    }

                    // Wait for the next request on the same connection
                    requestEntity = null;
                    // Sets the keep-alive flag for the wait on the next request; the finally after
                    // receiveRequestHeader clears it again.
                    connection.setKeepingAlive(true);
                    continue;
                }
                catch (HttpErrorException e)
                {
                    try
                    {
                        Log.error("Http error: " + request.getRequestLine().getUri() + " " + Utility.getSingleLineExceptionMessage(e));

                        if(requestEntity != null)
                        {
                            closeEntity(requestEntity);
                            requestEntity = null;
                        }

                        // Status code and reason phrase come from the exception, so a 405 from
                        // getVerbResponse is sent with that code and its message.
                        HttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), e.getCode(), e.getMessage());

                        response.addHeader(new Header("Server", serverHeader));
                        // Every error response closes the connection, and the loop returns right
                        // after it.
                        response.addHeader(new Header("Connection", "close"));

                        // HEAD responses get headers only, so no error page is built for them.
                        if (head == false)
                        {
                            requestEntity = createErrorEntity(e.getCode(), e.getMessage());
                            response.setEntity(requestEntity);
                        }

                        writeResponse(connection, request, response, head);

                        // Stops reading from the socket, so no further request on this connection
                        // is processed after an error.
                        socket.shutdownInput();
                    }
                    finally
                    {
                        // Closes the error page or handler entity even when writing the error
                        // response itself fails.
                        if(requestEntity != null)
                        {
                            closeEntity(requestEntity);
                        }
                    }
                    return;
                }
                catch (InterruptedException e)
                {
                    connection.shutdown();
                    return;
                }
                catch (Throwable t)
                {
                    try
                    {
                        ProtocolVersion httpVersion = new ProtocolVersion("HTTP", 1, 1);
                        // Any other failure during request handling becomes a 500 response whose
                        // page text carries the exception message.
                        BasicHttpResponse response = new BasicHttpResponse(httpVersion, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Server error.");

                        HttpEntity errorEntity = createErrorEntity(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Server error. " + t.getMessage());
                        response.setEntity(errorEntity);

                        response.addHeader(new Header("Server", serverHeader));
                        response.addHeader(new Header("Connection", "close"));

                        if (head == false)
                        {
                            response.setEntity(errorEntity);
                        }

                        writeResponse(connection, request, response, head);
                    }
                    finally
                    {
                        if(requestEntity != null)
                        {
                            closeEntity(requestEntity);
                        }
                    }
                    return;
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            Log.debug("HttpServer Connection timed out.");
        }
        catch (SocketException e)
        {
            // Socket errors are logged only under the keep-alive debug flag, keeping dropped
            // clients out of the normal log.
            if(HttpConnection.DEBUG_KEEP_ALIVE)
            {
                Log.debug("Connection terminated. " + connection.getSocket(), e);
            }
        }
        catch (Throwable t)
        {
            Log.debug("Connection terminated. " + connection.getSocket(), t);
        }
        finally
        {
            decrementConnectionCount();
        }
    }

	/**
	 * Fills in Content-Length, Content-Type and Server only where the handler left them unset,
	 * sends the header, then either sends the body or closes it.
	 */
	private void writeResponse(HttpConnection connection, HttpRequest request, HttpResponse response, boolean head) throws HttpException, IOException
	{
        HttpEntity entity = response.getEntity();
        if (entity != null)
        {
            if (response.getFirstHeader("Content-Length") == null)
            {
                // Uses the entity's declared length; for example, a 57-byte error page gets
                // Content-Length: 57.
                response.addHeader(new Header("Content-Length", Long.toString(entity.getContentLength())));
            }

            if (response.getFirstHeader("Content-Type") == null && entity.getContentType() != null)
            {
                response.addHeader(new Header("content-type", entity.getContentType()));
            }
        }

        if (response.getFirstHeader("Server") == null)
        {
            response.addHeader(new Header("Server", serverHeader));
        }

        // HEAD requests and 1xx, 204 and 304 statuses send headers only; the entity stream is then
        // closed so its resources are freed.
        boolean suppressMessageEntity = head || isMessageBodySuppressed(response);

        connection.sendResponseHeader(response);

        LogHttpResponseHeaders(response);

        if (suppressMessageEntity)
        {
            closeEntity(entity);
        }
        else if (entity != null)
        {
            connection.sendResponseEntity(response);
        }

        // Flushed in both cases so a headers-only reply is not left sitting in the buffer.
        connection.flush();
    }

    /**
     * Null-safe, and any error from getting or closing the stream is swallowed, so cleanup never
     * replaces the outcome already reached.
     */
    private void closeEntity(HttpEntity entity)
    {
        try
        {
            if (entity != null)
            {
                if(entity.getContent() != null)
                {
                    entity.getContent().close();
                }
            }
        }
        catch (Throwable err)
        {
            // Nothing to do here
        }
    }

    private HttpEntity createErrorEntity(int code, String message)
    {
        BasicHttpEntity entity = new BasicHttpEntity();

        // Example: code 404 with message Not Found gives a page whose paragraph reads Error 404:
        // Not Found.
        String messageBody = "<html><head></head><body><p>Error " + Integer.toString(code) + ": " + message + "</p></body></html>";

        // Content-Length is taken from the encoded byte array rather than the string length, so
        // multi-byte characters are counted correctly.
        byte[] bodyBytes = messageBody.getBytes();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bodyBytes);

        entity.setContent(inputStream);
        entity.setContentType("text/html; charset=utf-8");
        entity.setContentLength(bodyBytes.length);

        return entity;
    }

    private boolean isMessageBodySuppressed(HttpResponse response)
    {
        // Examples: 100 and 101 return true, 204 and 304 return true, 200 and 404 return false.
        int httpStatusCode = response.getStatusLine().getStatusCode();

        //	Messages must not include an entity body
        if (httpStatusCode >= 100 & httpStatusCode < 200)
        {
            return true;
        }

        //	204 No Content
        if (httpStatusCode == HttpStatus.SC_NO_CONTENT)
        {
            return true;
        }

        //	304 Not Modified
        return httpStatusCode == HttpStatus.SC_NOT_MODIFIED;
    }

	/**
	 * Gets an entity to accommmodate a request for a file.
	 * @param remotePath
	 * @return The response entity
	 * @throws HttpErrorException
	 */
	protected HttpEntity getEntity(final String remotePath, HttpConnection connection, HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		// Sits between serviceConnection and handleRequest so subclasses can override GET and HEAD
		// handling without changing the connection loop.
		return handleRequest(remotePath, connection, request, response);
	}

	private void LogHttpResponseHeaders(HttpResponse response)
	{
		// The header line is built only when debug logging is enabled, so normal traffic does no
		// string building here.
		if( Log.getIsDebugLoggingEnabled())
		{
			StringBuilder sb = new StringBuilder();
			for(Header header : response.getAllHeaders())
			{
				sb.append("/");
				sb.append(header.getName());
				sb.append(":");
				sb.append(header.getValue());
			}
			Log.debug(sb.toString());
		}
	}

	private void LogHttpRequest(HttpRequest request)
	{
		if(Log.getIsDebugLoggingEnabled())
		{
			// Produces one line such as GET /a HTTP1.1/Host:x, with each header prefixed by a
			// slash.
			StringBuilder sb = new StringBuilder();
			sb.append(request.getRequestLine().getMethod());
			sb.append(" ");
			sb.append(request.getRequestLine().getUri());
			sb.append(" HTTP");
			sb.append(request.getRequestLine().getProtocolVersion().getMajor());
			sb.append(".");
			sb.append(request.getRequestLine().getProtocolVersion().getMinor());
			
			for(Header header : request.getAllHeaders())
			{
				sb.append("/");
				sb.append(header.getName());
				sb.append(":");
				sb.append(header.getValue());
			}
			
			Log.debug(sb.toString());
		}
	}

	private static boolean isHttp11(HttpRequest request)
	{
		// Examples: HTTP/1.0 returns false, while HTTP/1.1 and HTTP/2.0 return true.
		ProtocolVersion version = request.getRequestLine().getProtocolVersion ();
		if (version.getMajor() > 1)	return true;
		if (version.getMinor() >= 1) return true;

		return false;
	}

	/**
	 * For verbs other than simple get/head requests. Rejects the request with 405 by default.
	 * @param verb The request method
	 * @param request The request
	 * @return The response entity
	 * @throws HttpErrorException
	 */
	protected HttpEntity getVerbResponse(String verb, HttpConnection connection, HttpRequest request, HttpResponse response) throws HttpErrorException, InterruptedException
	{
		// Reached for any verb other than GET or HEAD; serviceConnection turns this exception into
		// an error response and closes the connection.
		throw new HttpErrorException(HttpErrorException.METHOD_NOT_ALLOWED_ERROR);
	}

    private void incrementConnectionCount()
    {
        synchronized (connectionLock)
        {
            connectionCount++;
            // Only the step from zero to one takes the locks, so concurrent connections share a
            // single pair.
            if(connectionCount == 1)
            {
                takeConnectionLock();
            }
        }
    }

    private void decrementConnectionCount()
    {
        synchronized (connectionLock)
        {
            connectionCount--;
            // Dropping to zero starts the release timer instead of releasing at once, so short
            // gaps between connections keep Wi-Fi and the CPU awake.
            if(connectionCount == 0)
            {
                releaseConnectionLock();
            }
        }
    }

	private void cancelLocks()
	{
        synchronized (locksLock)
        {
            // Removes a pending timer so it does not run after the locks are already gone.
            stopConnectionLockTimer();

            if (wifiLock != null)
            {
                // Each lock was acquired once when created, so one release balances its reference
                // count.
                wifiLock.release();
                wifiLock = null;
            }

            if(wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private void stopConnectionLockTimer()
    {
        handler.removeCallbacks(connectionLockTimer);
    }

    private void startConnectionLockTimer()
    {
        // 300000 milliseconds.
        int fiveMinutes = 5 * 60 * 1000;
        handler.postDelayed(connectionLockTimer, fiveMinutes);
	}

    protected void takeConnectionLock()
    {
        synchronized (locksLock)
        {
            // A connection arriving while the release timer is pending cancels it, keeping the
            // existing locks.
            stopConnectionLockTimer();

            if(wifiLock == null)
            {
                wifiLock = wifiManager.createWifiLock("2Player MicroHttpServer");
                // Reference counted with exactly one acquire per created lock; cancelLocks makes
                // the matching single release.
                wifiLock.setReferenceCounted(true);
                wifiLock.acquire();
            }

            if(wakeLock == null)
            {
                // A partial wake lock keeps the CPU running with the screen off so connections
                // continue to be served.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.netcaster:MicroHttpServer");
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
            }
        }
    }

    protected void releaseConnectionLock()
    {
        synchronized (locksLock)
        {
            // The locks themselves are released only by the timer or by shutdown.
            startConnectionLockTimer();
        }
    }

    private void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    /**
     * Accepts sockets on the bound listener and hands each to the connection manager, so request
     * handling never delays the next accept.
     */
    private class ServerListenerThread extends Thread
	{
        ServerSocket listener;

		public ServerListenerThread(ServerSocket listener)
		{
			setName("HTTPServer Listener Thread");
            this.listener = listener;
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    Socket s = listener.accept();
                    // SO_LINGER of 45 seconds makes close wait up to that long for unsent response
                    // data instead of discarding it.
                    s.setSoLinger(true, 45);

                    connectionManager.queueConnection(s);
                }
                catch (IOException e)
                {
                    // Any accept failure, including the one caused by shutdown closing the socket,
                    // ends the thread.
                    Log.debug("HTTP Server thread quit..", e);
                    return;
                }
            }
        }

        public void shutdown()
        {
            try
            {
                // Errors while closing are ignored because the socket is being discarded either
                // way.
                listener.close();
            } catch (Throwable t)
            {
            }
        }
    }
}
