/*
 * Runs the HTTP server that answers UPnP traffic for the hosted devices and the two content
 * servers. Requests that reach handleRequest are offered to each hosted device in turn, then to
 * the UPnP content server, then to the Chromecast content server. If none returns an entity, the
 * answer is not found. POST, SUBSCRIBE and UNSUBSCRIBE arrive through getVerbResponse and are
 * offered only to the hosted devices. The device list is fixed at construction, with the content
 * directory at index 0 and the media renderer at index 1, and setMediaServerEnabled relies on that
 * order.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.MicroHttpServer;

import java.net.InetAddress;
import java.util.ArrayList;


public class UpnpServer extends MicroHttpServer {
	final private UpnpContentServer contentServer;
	private String bootID, serverAddress;
	private final ChromecastContentServer chromecastContentServer;
	private ArrayList<IUpnpHostedDevice> hostedDevices;
	private boolean mediaServerEnabled, mediaRendererEnabled;
	private Context context;

	/**
	 * generateNewBootID runs before the hosted devices are built, so the boot ID is already set
	 * while they are constructed with a reference to this server.
	 */
	UpnpServer(Context context, int preferredPort) throws HttpException {
		super(context, 58419, 58440, preferredPort, 4);

		this.context = context;
		hostedDevices = new ArrayList<IUpnpHostedDevice>();

		generateNewBootID();
		hostedDevices.add(new UpnpHostedContentDirectory(this, context));
		hostedDevices.add(new UpnpHostedMediaRenderer(this, context));
		contentServer = new UpnpContentServer(context);
		chromecastContentServer = new ChromecastContentServer(context);
	}

	/**
	 * Forwards the same format flags to every hosted device; the content servers are not told.
	 */
	public void setSupportedAudioFormats(int clientAudioFormats) {
		for (int i = 0; i < hostedDevices.size(); i++) {
			hostedDevices.get(i).setSupportedAudioFormats(clientAudioFormats);
		}
	}

	public ArrayList<IUpnpHostedDevice> getDevices() {
		return hostedDevices;
	}

	@Override
	public String getServerAddress() {
		return serverAddress;
	}

	void setWebServerBaseAddresses(InetAddress[] baseAddresses, int port) {
		for (IUpnpHostedDevice device : hostedDevices) {
			device.setWebServerAddresses(baseAddresses, port);
		}
		serverAddress = baseAddresses[0].getHostAddress() + ":" + port;
	}

	@Override
	protected ExtendedVerbType getExtendedVerbType(
			String verb) {
		// SUBSCRIBE and UNSUBSCRIBE are classed as having no request entity; every other verb
		// keeps the base class's classification.
		if ("SUBSCRIBE".equals(verb)) return ExtendedVerbType.NoEntity;
		if ("UNSUBSCRIBE".equals(verb)) return ExtendedVerbType.NoEntity;
		return super.getExtendedVerbType(verb);
	}

	public Context getContext() {
		return context;
	}

	void generateNewBootID() {
		bootID = Long.toString(System.currentTimeMillis());
	}

	String getBootID() {
		return bootID;
	}

	@Override
	public HttpEntity handleRequest(String requestUri,
			HttpConnection connection, HttpRequest request,
			HttpResponse response) throws HttpErrorException {
		Header forwarded;

		// When the forwarding header is present, its value is added to the log line, so a proxied
		// client's address is recorded.
		forwarded = request.getFirstHeader("x-forwarded-for");
		if (forwarded != null) {
			Log.info("UPNP Request: " + request.getRequestLine().getUri() + " " + forwarded.getValue());
		}
		else {
			Log.info("UPNP Request: " + request.getRequestLine().getUri());
		}

		// The first non-null entity wins, so the order of the devices decides which one serves a
		// URI that several could match.
		for (IUpnpHostedDevice device : hostedDevices) {
			HttpEntity result;

			result = device.handleGet(requestUri, connection, request, response);
			if (result != null) return result;
		}

		// The content servers are tried only after every hosted device has declined.
		HttpEntity result = contentServer.handleGet(requestUri, connection, request, response);
		if (result != null) return result;
		result = chromecastContentServer.handleGet(requestUri, connection, request, response);
		if (result != null) return result;
		throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
	}

	@Override
	protected HttpEntity getVerbResponse(String requestVerb,
			HttpConnection connection, HttpRequest request,
			HttpResponse response) throws HttpErrorException, InterruptedException {
		// Devices get the full request-line URI here, not a requestUri value as handleRequest
		// passes on.
		if ("POST".equals(requestVerb)) {
			Log.debug("POST - " + request.getRequestLine().getUri());
			for (IUpnpHostedDevice device : hostedDevices) {
				HttpEntity result;

				result = device.handlePost(request.getRequestLine().getUri(), connection, request, response);
				if (result != null) return result;
			}
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
		}
		if ("SUBSCRIBE".equals(requestVerb)) {
			for (IUpnpHostedDevice device : hostedDevices) {
				HttpEntity result;

				result = device.handleSubscribe(connection, request, response);
				if (result != null) return result;
			}
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
		}
		if ("UNSUBSCRIBE".equals(requestVerb)) {
			Log.debug("UNSUBSCRIBE " + request.getRequestLine().getUri());
			for (IUpnpHostedDevice device : hostedDevices) {
				HttpEntity result;

				result = device.handleUnsubscribe(connection, request, response);
				if (result != null) return result;
			}
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
		}
		// Any verb other than these three is rejected as method-not-allowed.
		throw new HttpErrorException(HttpErrorException.METHOD_NOT_ALLOWED_ERROR);
	}

	void setMediaServerEnabled(boolean mediaServerEnabled, boolean rendererEnabled) {
		// Acts only on a real change, so repeating the same settings keeps the current boot ID and
		// device states.
		if (this.mediaServerEnabled != mediaServerEnabled || this.mediaRendererEnabled != rendererEnabled) {
			this.mediaServerEnabled = mediaServerEnabled;
			this.mediaRendererEnabled = rendererEnabled;

			if (mediaServerEnabled) {
				// A new boot ID is made only when the media server is turned on; turning it off
				// keeps the old one.
				bootID = Long.toString(System.currentTimeMillis());
			}
			hostedDevices.get(0).setDeviceEnabled(mediaServerEnabled);
			// The renderer runs only when both flags are true; for example, (false, true) turns it
			// off along with the media server.
			hostedDevices.get(1).setDeviceEnabled(mediaServerEnabled && rendererEnabled);
			contentServer.setDeviceEnabled(mediaServerEnabled);
		}
	}
}
