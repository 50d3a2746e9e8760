/*
 * Runs a small HTTP/1.0 server for the hosted UPnP device. open binds a server socket on a
 * system-chosen port, builds a base URL from the local IP and that port, and starts a low-priority
 * thread that accepts connections until accept fails; close causes that failure by closing the
 * socket. Each accepted socket goes to an AsyncTask that parses the request headers and lets
 * UpnpHostedDevice fill a Response for GET or POST. The task maps UpnpHttpException or any other
 * failure to an HTML error page. Response buffers the body in memory so Content-Length is known
 * before any header is written.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.os.AsyncTask;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Vector;

public class UpnpServer
{
    static final java.nio.charset.Charset UTF_8 = Charset.forName("UTF-8");

    ServerSocket upnpReceiver;
    UpnpHostedDevice upnpDevice;
    String baseAddress;
    Context context;
    /**
     * Milliseconds since the epoch at construction, as a decimal string, so each new server object
     * reports a different value.
     */
    String bootID;

    public UpnpServer(Context context)
    {
        this.context = context;
        bootID = Long.toString(System.currentTimeMillis());
        upnpDevice = new UpnpHostedDevice(this, context);
    }

    public String[] getSsdpQualifiers()
    {
        return upnpDevice.getSsdpQualifiers();
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Returns at once; reading, replying and closing the socket all happen inside the task.
     */
    protected void serviceUpnpRequest(final Socket upnpConnection)
    {
        // Handle the request on a background thread.
        AsyncTask<Socket, Void, Void> task = new AsyncTask<Socket, Void, Void>()
        {
            @Override
            protected Void doInBackground(Socket... params)
            {
                // handle the connection...
                Socket socket = params[0];
                InputStream httpStream = null;
                OutputStream responseStream = null;
                final int closeLingerMs = 10000;

                try
                {
                    // setSoLinger takes seconds, so 10000 ms becomes 10; with linger on, close
                    // waits up to that long for unsent data to leave.
                    socket.setSoLinger(true, closeLingerMs / 1000);

                    httpStream = socket.getInputStream();
                    responseStream = socket.getOutputStream();

                    HttpHeaders requestHeaders = new HttpHeaders(httpStream);
                    String verb = requestHeaders.getVerb();
                    // Any other verb gets no reply; the connection is simply closed below.
                    if (verb.equals("GET") || verb.equals("POST"))
                    {
                        // The UPNP Device may throw exceptions to cause the server to send an error to the client.
                        Response response = new Response();
                        // The status is forced to 200 only after this returns, so a normal return
                        // always replies 200 OK and replaces any status the device set; to send an
                        // error, the device must throw.
                        upnpDevice.handleRequest(requestHeaders, httpStream, response);

                        // Any unhandled exceptions cause an HTTP 501 Server Error
                        response.setResult(200, "OK");
                        response.send(responseStream);
                    }

                }
                catch (UpnpHttpException httpError)
                {
                    try
                    {
                        Response response = new Response();
                        // The exception's code and message become both the status line and the
                        // body of a minimal HTML page.
                        int errorCode = httpError.getCode();
                        String errorMessage = httpError.getMessage();
                        response.setResult(errorCode, errorMessage);
                        String responseContent;
                        responseContent = String.format("<html><head></head><body><p>Error %1$d: %2$s</p></body></html>\r\n", httpError.getCode(), httpError.getMessage());
                        response.write(responseContent);
                        response.send(responseStream);
                    } catch (Exception e) {}

                } catch (Exception e)
                {
                    // Every other exception, including I/O errors while reading headers, is logged
                    // and answered with 501. If the output stream was never obtained, send fails
                    // and that failure is ignored.
                    try
                    {
                        Log.error("Uhandled UPNP Server exception.", e);
                        UpnpHttpException err = new UpnpHttpException(501, "Server error.");
                        Response response = new Response();
                        response.setResult(err.getCode(), err.getMessage());
                        response.write(String.format("<html><head></head><body><p>Error %1$d: %2$s</p></body></html>\r\n", err.getCode(), err.getMessage()));
                        response.send(responseStream);
                    } catch (Exception e2) {}
                }


                // Each close is wrapped on its own so that a failure in one does not skip the
                // others.
                try
                {
                    if (httpStream != null) httpStream.close();
                } catch (Exception e)
                {
                }
                try
                {
                    if (responseStream != null) responseStream.close();
                } catch (Exception e)
                {
                }
                try
                {
                    socket.close();
                } catch (Exception e)
                {
                }

                return null;
            }
        };

        task.execute(new Socket[] { upnpConnection });
    }

    /**
     * Collects the status, headers and body for one reply. send closes the text writer and appends
     * fixed headers, so text written after send is lost.
     */
    public class Response
    {
        class HeaderEntry
        {
            public String header;
            public String value;

            public HeaderEntry(String header, String value)
            {
                this.header = header;
                this.value = value;
            }
        }

        /**
         * Created lazily over contentStream. Text written through it stays buffered until send
         * flushes it, so writeBinary bytes written after text can land in the buffer ahead of that
         * text.
         */
        Writer contentWriter;
        ByteArrayOutputStream contentStream;
        /**
         * Kept in insertion order; duplicate names are allowed and every entry is sent.
         */
        Vector<HeaderEntry> headers;
        int resultCode = 200;
        String resultMessage = "OK";

        public Response()
        {
            headers = new Vector<HeaderEntry>();
            contentStream = new ByteArrayOutputStream();
        }

        public void addHeader(String header, String value)
        {
            headers.add(new HeaderEntry(header, value));
        }
        /**
         * IOException is swallowed, so a failed write leaves the body short without telling the
         * caller.
         */
        public void write(String value) { try {
            if (contentWriter == null) contentWriter = new OutputStreamWriter(contentStream, UTF_8);
            contentWriter.append(value);
        }
        catch (IOException ex) {}
        }

        /**
         * For example, write("%d items", 3) appends "3 items".
         */
        public void write(String format, Object... arguments)
        {
            String v = String.format(format, arguments);
            write(v);
        }

        public void writeBinary(byte[] buffer, int offset, int length)
        {
            contentStream.write(buffer, offset, length);
        }

        /**
         * Writes the status line, flushes pending text into the buffer, measures it, then writes
         * the caller's headers followed by Server, Connection and Content-Length, a blank line and
         * the body. Content-Length counts UTF-8 bytes, so "é" counts as 2.
         */
        public void send(OutputStream stream) throws Exception
        {
            Writer writer = new OutputStreamWriter(stream, UTF_8);
            // Produces, for example, "HTTP/1.0 404 Not Found".
            writer.append(String.format("HTTP/1.0 %d %s\r\n", resultCode, resultMessage));

            if (contentWriter != null)
            {
                contentWriter.flush();
                contentWriter.close();
            }

            byte[] data = contentStream.toByteArray();

            addHeader("Server", "Android/2.0 UPnP/1.0 TwoPlayer/1.0");
            addHeader("Connection", "close");
            addHeader("Content-Length", Integer.toString(data.length));

            for (HeaderEntry entry : headers)
            {
                writer.append(entry.header);
                writer.append(": ");
                writer.append(entry.value);
                writer.append("\r\n");
            }
            writer.append("\r\n");
            // The flush has to come before the raw write so the header text reaches the stream
            // ahead of the body bytes.
            writer.flush();

            // The stream is neither flushed nor closed here; the request task closes it
            // afterwards.
            stream.write(data);
        }

        public void setResult(int code, String message)
        {
            resultCode = code;
            resultMessage = message;
        }
    }

    public String getBaseAddress() { return baseAddress; }

    /**
     * Does nothing when already open. bind(null) picks a free ephemeral port on the wildcard
     * address.
     */
    public void open() throws IOException
    {
        if (upnpReceiver == null)
        {
            upnpReceiver = new ServerSocket();
            // bind to a dynamically assigned port.
            upnpReceiver.bind(null);
            upnpReceiver.getInetAddress();
            // The URL uses the device's local IP because the socket is bound to the wildcard
            // address, which clients cannot connect to.
            String serviceIp = Utility.getLocalIpAddress();
            baseAddress = String.format("http://%s:%d", serviceIp, upnpReceiver.getLocalPort());

            Thread serverThread = new Thread()
            {
                public void run()
                {
                    boolean done = false;
                    while (!done)
                    {
                        try
                        {
                            Socket upnpConnection = upnpReceiver.accept();
                            serviceUpnpRequest(upnpConnection);
                            // Loops straight back to accept; only an exception reaches done = true
                            // and ends the thread.
                            continue;
                        } catch (Exception e) {
                            Log.debug("Unexepcted error in UPNP Server.", e);
                        }

                        done = true;
                    }

                    Log.debug("Shutting down UPNP listener.");
                }
            };
            // MIN_PRIORITY + 3 is 4, just below NORM_PRIORITY of 5.
            serverThread.setPriority(Thread.MIN_PRIORITY + 3);
            serverThread.start();
        }
    }

    /**
     * Closing the server socket makes the blocked accept throw, so the listener logs and exits;
     * open can then bind a new socket. Requests already handed to tasks still finish.
     */
    public void close()
    {
        if (upnpReceiver != null)
        {
            try {upnpReceiver.close();} catch (Exception e){}
            upnpReceiver = null;
        }
    }

    public String getDeviceUSN()
    {
        return upnpDevice.getDeviceUSN();
    }


    public String getBootID()
    {
        return bootID;
    }

}
