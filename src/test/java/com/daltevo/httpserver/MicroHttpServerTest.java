/*
 * Starts a MicroHttpServer on loopback whose handleRequest override serves a fixed text body for
 * /hello.txt and throws HttpErrorException(404) for anything else. It then checks both answers
 * over HttpURLConnection. The server is opened before any request and shut down in a finally
 * block, so it is stopped even when an assertion fails.
 */
package com.daltevo.httpserver;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** MicroHttpServer on loopback answering with a handler's entity, and with an error status. */
@RunWith(RobolectricTestRunner.class)
public class MicroHttpServerTest {
    private static final int LOOPBACK = 0x0100007F; // 127.0.0.1, low byte first

    @Test
    public void requestIsAnsweredWithTheHandlersEntityOrItsError() throws Exception {
        MicroHttpServer server = new MicroHttpServer(RuntimeEnvironment.getApplication(), 48100, 48199, LOOPBACK, Thread.NORM_PRIORITY) {
            @Override
            public HttpEntity handleRequest(String requestUri, HttpConnection connection, HttpRequest request, HttpResponse response)
                    throws HttpErrorException {
                // Every other path, such as /nothing below, reaches this branch; the test expects
                // status 404 with the reason phrase Not Found.
                if (!requestUri.equals("/hello.txt"))
                    throw new HttpErrorException(404);
                byte[] body = "hello over loopback".getBytes();
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(new ByteArrayInputStream(body));
                entity.setContentLength(body.length);
                entity.setContentType("text/plain; charset=utf-8");
                return entity;
            }
        };
        server.open();
        try {
            String base = "http://" + server.getServerAddress();
            HttpURLConnection ok = (HttpURLConnection) new URL(base + "/hello.txt").openConnection();
            assertEquals(200, ok.getResponseCode());
            assertEquals("text/plain; charset=utf-8", ok.getContentType());
            // 19 is the body's byte count: hello (5), over (4) and loopback (8) plus two spaces;
            // the header must match setContentLength.
            assertEquals(19, ok.getContentLength());
            try (InputStream in = ok.getInputStream()) {
                assertEquals("hello over loopback", new String(in.readAllBytes()));
            }

            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/nothing").openConnection();
            assertEquals(404, missing.getResponseCode());
            assertEquals("Not Found", missing.getResponseMessage());
        } finally {
            server.shutdown();
        }
    }
}
