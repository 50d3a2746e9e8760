/*
 * Contract for a UPnP device served by this process: it can be enabled or disabled, supplies the
 * qualifiers, USN, boot ID and description URL used for SSDP, and answers GET, POST, SUBSCRIBE and
 * UNSUBSCRIBE requests passed from the HTTP server by returning the response entity. The web
 * server's addresses and port, and a supported audio format value, are pushed in from outside.
 */
package com.daltevo.upnp;

import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;

import java.net.InetAddress;

public interface IUpnpHostedDevice {
  public void setDeviceEnabled(boolean enabled);

  public boolean getDeviceEnabled();

  public String[] getSsdpQualifiers();

  public String getDeviceUSN();

  public String getDeviceDescriptionURL();

  public String getBootID();

  public HttpEntity handleGet(String uri, HttpConnection connection, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException;

  public HttpEntity handlePost(String uri, HttpConnection connection, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException, InterruptedException;

  public HttpEntity handleSubscribe(HttpConnection connection, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException;

  public HttpEntity handleUnsubscribe(HttpConnection connection, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException;

  public void setWebServerAddresses(InetAddress[] webServerAddresses, int port);

  public void setSupportedAudioFormats(int audioFormats);
}
