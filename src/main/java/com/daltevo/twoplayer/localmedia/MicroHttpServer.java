/*
 * An abstract HTTP/1.1 server binds to the device's wifi IPv4 address on the first free port in a
 * range, then starts a listener thread that gives each accepted socket its own connection thread.
 * Each connection thread reads requests with Apache HttpCore through a factory that asks the
 * subclass which extra verbs carry a body. GET and HEAD go to handleRequest and other verbs go to
 * getVerbResponse, and the thread keeps reading requests while keep-alive holds. Failures become
 * small HTML error pages sent with Connection: close. The constructor starts the listener, so
 * requests can reach handleRequest while a subclass constructor is still running.
 */
package com.daltevo.twoplayer.localmedia;

import android.content.Context;
import android.os.Build;

import com.daltevo.twoplayer.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/*
* Micro HTTP server. Handles persistent connections, each on its own thread.
*/
public abstract class MicroHttpServer {
	/**
	 * Created and started by the constructor; shutdown stops it.
	 */
	ServerListenerThread listenerThread;
	/**
	 * Priority of the listener thread; connection threads run one level higher, capped at
	 * Thread.MAX_PRIORITY.
	 */
	int threadPriority;
	Context context;
	public String getServerAddress() {
		return serverAddress;
	}


	/**
	 * Holds "a.b.c.d:port" once a port is bound.
	 */
	String serverAddress;
	/**
	 * Value of every Server header this server sends.
	 */
	String serverHeader;
	String baseUrl = "http://127.0.0.1:1234";
	/**
	 * The port range is inclusive; if lastPortNumber is below firstPortNumber, only
	 * firstPortNumber is tried. Example: wifiIpAddress 0x0100A8C0 unpacks to bytes C0 A8 00 01,
	 * which is 192.168.0.1.
	 */
	public MicroHttpServer(Context context,
						   int firstPortNumber,
					       int lastPortNumber,
					       int wifiIpAddress,
					       int threadPriority) throws HttpException {
		this.context = context;
		this.threadPriority = threadPriority;

		serverHeader = makeServerHeader();
		InetAddress i = null;

		// The wifi address is packed little-endian into an int.
		byte[] parts = new byte[]
				{
						(byte)((wifiIpAddress >> 0) & 0xff),
						(byte)((wifiIpAddress >> 8)  & 0xff),
						(byte)((wifiIpAddress >> 16) & 0xff),
						(byte)((wifiIpAddress >> 24) & 0xff),

				};

		try {
			i = Inet4Address.getByAddress(parts);
		}
		catch (Exception e1) {
			throw new HttpException("Invalid wifi addres");
		}

		ServerSocket ss = null;

		// Try each port in the range until one can be bound.
		int port = firstPortNumber;
		while (true) {
			try {
				// A new socket is made on each attempt because one that failed to bind is closed
				// below, which frees its resources.
				ss = new ServerSocket();
				InetSocketAddress socketAddress = new InetSocketAddress(i, port);
				ss.bind(socketAddress);
				break;
			} catch (IOException e) {
				try {
					if (ss != null) {
						ss.close();
					}
				} catch (IOException e2) {
				}
				port++;
				if (port > lastPortNumber) {
					throw new HttpException("No server sockets available.", e);
				}
			}
		}

		// Java bytes are signed, so masking turns a byte such as -64 back into 192 for the dotted
		// form.
		serverAddress = String.format("%d.%d.%d.%d:%d", 
				                       parts[0] & 0xff,
				                       parts[1] & 0xff,
				                       parts[2] & 0xff,
				                       parts[3] & 0xff,
				                       port);
		baseUrl = "http://" + serverAddress;

		Log.debug("HTTP Server started at " + serverAddress);
		listenerThread = new ServerListenerThread(ss);
		listenerThread.setPriority(threadPriority);
		listenerThread.start();
	}

	/**
	 * Keeps the major and minor parts of the release string, stopping at the second dot or at the
	 * first non-digit. Examples: "4.4.2" gives "4.4", "5.0-beta" gives "5.0", "7" gives "7".
	 */
	private static String getAndroidVersion() {
	  String osversion = Build.VERSION.RELEASE; // e.g. "1.6.1"
	  StringBuilder sb = new StringBuilder();
	  int numdecimals = 0;
	  for (int i = 0; i < osversion.length(); i++) {
	    char c = osversion.charAt(i);
	    if (c == '.') {
	      numdecimals++;
	      if (numdecimals == 2) break;
	      sb.append(c);
	    } else {
	      if (c < '0' || c > '9') break;
	      sb.append(c);
	    }
	  }
	  return sb.toString(); // e.g. returns "1.6"
	}

	/**
	 * Builds a value such as "Android/4.4, UPnP/1.0, TwoPlayer/1.0 ", including the trailing
	 * space.
	 */
	private String makeServerHeader() {
		String osVersion = getAndroidVersion();
		return "Android/" + osVersion + ", UPnP/1.0, TwoPlayer/1.0 ";
		
	}
	/**
	 * Closing the server socket makes the blocked accept throw, which ends the listener thread.
	 * Connection threads already running keep serving their sockets.
	 */
	public void shutdown() {
		if (listenerThread != null) {
			listenerThread.shutdown();
		}
	}
	
	private class ServerListenerThread extends Thread {
		ServerSocket listener;

		public ServerListenerThread(ServerSocket listener) {
			this.listener = listener;
		}

		public void run() {
			try {
				while (true) {
					// With linger set to 15, closing this socket blocks for up to 15 seconds while
					// unsent response data drains.
					Socket s = this.listener.accept();
					s.setSoLinger(true,15);
					s.setKeepAlive(true);

					ServerConnectionThread t = new ServerConnectionThread(s);
					t.setPriority(Math.min(threadPriority + 1, Thread.MAX_PRIORITY));
					t.start();
				}
			}
			catch (IOException iox) {
				Log.debug("HTTP Server thread quit..", iox);
			}
		}

		/**
		 * Errors on close are ignored, because the only aim is to unblock accept.
		 */
		public void shutdown() {
			try {
				listener.close();
			} 
			catch (Throwable t) {
			}
		}
	}

	/*
	 * Lets subclasses accept extra HTTP verbs (see getExtendedVerbType)
	 * in addition to the ones the default factory knows.
	 */
	private class HttpRequestFactoryWrapper extends DefaultHttpRequestFactory {

		/**
		 * A verb the subclass marks NoEntity gets a request with no body, and HasEntity makes the
		 * connection thread read a body. Unknown falls back to the default factory, which throws
		 * MethodNotSupportedException for verbs it does not recognise.
		 */
		@Override
		public HttpRequest newHttpRequest(RequestLine requestline)
				throws MethodNotSupportedException {
			HttpRequest result;
			String httpMethod = requestline.getMethod();
			ExtendedVerbType verbType = MicroHttpServer.this
					.getExtendedVerbType(httpMethod);
			switch (verbType) {
			case NoEntity:
				result = new BasicHttpRequest(requestline);
				break;
			case HasEntity:
				result = new BasicHttpEntityEnclosingRequest(requestline);
				break;
			case Unknown:
			default:
				result = super.newHttpRequest(requestline);
				break;
			}
			return result;
		};


		/**
		 * Applies the same verb mapping as the RequestLine overload, for a method name and URI
		 * given separately.
		 */
		public HttpRequest newHttpRequest(final String method, final String uri)
				throws MethodNotSupportedException {
			HttpRequest result;
			ExtendedVerbType verbType = MicroHttpServer.this
					.getExtendedVerbType(method);
			switch (verbType) {
			case NoEntity:
				result = new BasicHttpRequest(method, uri);
				break;
			case HasEntity:
				result = new BasicHttpEntityEnclosingRequest(method, uri);
				break;
			case Unknown:
			default:
				result = super.newHttpRequest(method, uri);
				break;
			}
			return result;
		};

	}
	private class HttpServerConnectionWithCustomMethods extends DefaultHttpServerConnection {
		@Override
		protected HttpRequestFactory createHttpRequestFactory() {
			super.createHttpRequestFactory();
			return new HttpRequestFactoryWrapper();
		}
	}

	public enum ExtendedVerbType {
		Unknown, NoEntity, HasEntity
	}

	/**
	 * By default no extra verbs are recognised. Subclasses return NoEntity or HasEntity for verbs
	 * they serve through getVerbResponse.
	 */
	protected ExtendedVerbType getExtendedVerbType(String method) {
		return ExtendedVerbType.Unknown;
	}

	/**
	 * Receives every verb other than GET and HEAD. The caller does not attach the returned entity
	 * to the response, so only an entity the override sets on resposne is sent. The returned one
	 * is closed if writing fails. The default 405 ends the connection.
	 */
	protected HttpEntity getVerbResponse(String method, HttpRequest request,
			BasicHttpResponse resposne) throws Exception {
		throw new HttpErrorException(405, "Method not allowed.");
	}

	/**
	 * This method handles a request and generates the entity that
	 * is streamed back to requester.
	 * An HttpErrorException sends its status to the requester; any other
	 * exception thrown will send a 500 server error to the requester -
	 * so handle your expected error logic inside this method and
	 * send back an appropriate http status like a 404, 400, etc..
	 */
	public abstract HttpEntity handleRequest(String uriString, HttpRequest request, HttpResponse response)
			throws Exception;

	private HttpParams createHttpParams() {
		return new BasicHttpParams();
	}
	
	/**
	 * Serves the requests of one socket in sequence until keep-alive ends, an error page is sent
	 * or reading fails.
	 */
	private class ServerConnectionThread extends Thread {
		Socket socket;

		public ServerConnectionThread(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			DefaultHttpServerConnection httpConnection = null;
			HttpEntity entity = null;

			try {
				httpConnection = new HttpServerConnectionWithCustomMethods();
				httpConnection.bind(this.socket, createHttpParams());
				while (true) {
					// Blocks for the next request. When the client has closed the connection, this
					// throws ConnectionClosedException, which the outer catch leaves unlogged.
					HttpRequest request = httpConnection.receiveRequestHeader();
					// Caps the version of the interim status line; for example, an HTTP/2.0
					// request gets "HTTP/1.1 100 Continue".
					ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
					if (!ver.lessEquals(HttpVersion.HTTP_1_1)) {
						ver = HttpVersion.HTTP_1_1;
					}
					if (request instanceof HttpEntityEnclosingRequest) {
						// For Expect: 100-continue, the interim response is sent and flushed
						// before the body is read, so the client knows it may start sending.
						if (((HttpEntityEnclosingRequest) request).expectContinue()) {
							HttpResponse response = new BasicHttpResponse(ver, 100, "Continue");
							if (response.getStatusLine().getStatusCode() < 200) {
								httpConnection.sendResponseHeader(response);
								response.addHeader(new BasicHeader("Server", serverHeader));
								httpConnection.flush();
								httpConnection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
							}
						} else {
							httpConnection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
						}
					}
					// Declared outside the try so the error handlers know whether to leave out the
					// body.
					boolean isHead = false;

					try {

						RequestLine requestLine = request.getRequestLine();

						if (Log.getIsDebugLoggingEnabled()) {
							Log.httpRequest(request);
						}

						String method = requestLine.getMethod();
						isHead = method.equals("HEAD");
						BasicHttpResponse response = new BasicHttpResponse(
								new ProtocolVersion("HTTP", 1, 1), 200, "OK");
						boolean isKeepAlive = false;

						// Keep-alive holds only for HTTP/1.1 or later requests whose Connection
						// header is missing or exactly "keep-alive". An HTTP/1.0 request, or one
						// with "Keep-Alive" or "close", ends the loop after its response.
						if (isHttp11(request)) {
							Header connectHeader = request.getFirstHeader("Connection");
							if (connectHeader == null || "keep-alive".equals(connectHeader.getValue())) {
								isKeepAlive = true;
							}
						}		

						// HEAD builds its entity just as GET does, so its length and type headers
						// are real; writeResponse then skips the body.
						if ((!method.equals("GET")) && (!method.equals("HEAD"))) {
							entity = getVerbResponse(method, request, response);
						}
						else {
							entity = getEntity(requestLine.getUri(), request, response);
							response.setEntity(entity);
						}


						if (isKeepAlive) {
							response.addHeader(new BasicHeader("Connection", "keep-alive"));
						}
						else {
							response.addHeader(new BasicHeader("Connection", "close"));
						}
						
						// A failed write forces the connection to close after this request.
						try {
							writeResponse(httpConnection, request, response, isHead);
							// Sent successfully; the entity is not closed again.
							entity = null;
						}
						catch (Exception closeException) {
							isKeepAlive = false;
						}		

						if (!isKeepAlive) {
							break; 
						}
					} 
					catch (HttpErrorException httpError) {
						if (entity != null) {
							closeEntity(entity);
							entity = null;
						}

						BasicHttpResponse response = new BasicHttpResponse(
								new ProtocolVersion("HTTP", 1, 1),
								httpError.getCode(),
								httpError.getMessage());

						response.addHeader(new BasicHeader("Server", serverHeader));
						response.addHeader(new BasicHeader("Connection", "close"));

						if (!isHead) {
							entity = createErrorEntity(httpError.getCode(), httpError.getMessage());
							response.setEntity(entity);
						}
						writeResponse(httpConnection, request, response, isHead);
						this.socket.shutdownInput();
						break;
					} 
					catch (SocketException sx) {
						Log.debug("Http transfer aborted:", sx);
					} 
					catch (Throwable t) {
						BasicHttpResponse response = new BasicHttpResponse(
								new ProtocolVersion("HTTP", 1, 1), 500,
								"Server error.");
						String message = "Server error." + t.getMessage();
						HttpEntity error = createErrorEntity(500, message);
						response.setEntity(error);

						response.addHeader(new BasicHeader("Server", serverHeader));
						response.addHeader(new BasicHeader("Connection", "close"));

						entity = error;
						if (!isHead) {
							response.setEntity(entity);
						}
						writeResponse(httpConnection, request, response, isHead);

						break;
					}
					finally {
						// Closes an entity that was produced but not fully sent, for example when
						// writeResponse threw.
						if (entity != null) {
							closeEntity(entity);
							entity = null;
						}
					}
				}
			} 
			catch (Throwable t) {
				if (!(t instanceof ConnectionClosedException)) {
					Log.debug(new Exception("Connection terminated.", t));
				}
			}
			finally {
				if (httpConnection != null) {
					try {
						// Closing the connection also closes its socket, so nulling it skips the
						// fallback below.
						httpConnection.close();
						// Closing the connection already closed the socket.
						this.socket = null;
					}
					catch (Throwable t) {
					}
				}

				// Fallback for when no connection was created, or closing it threw.
				try {
					if (this.socket != null) {
						try {
							this.socket.shutdownOutput();
						}
						catch (Exception e) {
						}
						try {
							this.socket.close();
						}
						catch (Exception e) {
						}
					}
				} 
				catch (Throwable t) {
				}
			}
		}
		/**
		 * Major versions above 1 count as true; otherwise the minor version decides. For example,
		 * 1.0 gives false, while 1.1 and 2.0 give true.
		 */
		private boolean isHttp11(HttpRequest request) {
			ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
			boolean b;
			if (ver.getMajor() > 1) {
				b = true;
			}
			else {
				b = ver.getMinor() >= 1;
			}
			return b;
		}

		/**
		 * A known length adds Content-Length. An unknown length (-1) adds chunked encoding only
		 * for HTTP/1.1, so an HTTP/1.0 response carries neither header. The entity's Content-Type
		 * is copied over, and a Server header is added if missing.
		 */
		private void writeResponse(
					DefaultHttpServerConnection httpConnection, 
					HttpRequest request, 
					HttpResponse response,
				    boolean isHead) throws HttpException, IOException {

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					if (entity.getContentLength() >= 0) {
						response.addHeader(new BasicHeader("Content-Length", Long.toString(entity.getContentLength())));
					} else if (isHttp11(request)) {
						response.addHeader(new BasicHeader("Transfer-Encoding", "chunked"));
					}
					if (entity.getContentType() != null) {
						response.addHeader(entity.getContentType());
					}
				}

				if (response.getFirstHeader("Server") == null) {
					response.addHeader(new BasicHeader("Server", serverHeader));
				}
				boolean closed = false;
				// HEAD, 1xx, 204 and 304 responses send headers only, and the entity's stream is
				// closed without being read.
				if (isHead || isMessageBodySuppressed(response)) {
					closed = true;
				}
				
				httpConnection.sendResponseHeader(response);
				if (closed) {
					closeEntity(entity);
				}
				else if (entity != null) {
					httpConnection.sendResponseEntity(response); 
				}
				httpConnection.flush();
			}

		
		/**
		 * Errors are swallowed, so cleanup never hides the original outcome.
		 */
		private void closeEntity(HttpEntity entity) {
			try {
				if (entity != null && entity.getContent() != null) {
					entity.getContent().close();
				}
			}
			catch (Throwable t) {
			}
		}
		
		/**
		 * The page uses the platform default charset, and its byte count sets the length, so
		 * writeResponse sends Content-Length rather than chunked encoding.
		 */
		private HttpEntity createErrorEntity(int errorCode, String errorMessage) {
			BasicHttpEntity entity = new BasicHttpEntity();

			byte[] bytes = ("<html><head></head><body><p>Error "
					+ Integer.toString(errorCode)
					+ ": " + errorMessage + "</p></body></html>").getBytes();

			InputStream instream = new ByteArrayInputStream(bytes);
			entity.setContent(instream);
			entity.setContentType("text/html");
			entity.setContentLength(bytes.length);

			return entity;
		}


		private boolean isMessageBodySuppressed(HttpResponse response) {
			int code = response.getStatusLine().getStatusCode();
			return ((code >= 100 & code < 200) 
					|| (code == 204)
					|| (code == 304));
		}

		/**
		 * Hook between the request loop and handleRequest for GET and HEAD.
		 */
		protected HttpEntity getEntity(final String uri, HttpRequest request, HttpResponse response) throws Exception {
	   		return handleRequest(uri, request, response);
		}
	}


	public String getBaseUrl() {
		return baseUrl;
	}
}
