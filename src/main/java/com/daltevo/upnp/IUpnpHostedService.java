/*
 * Contract for a service reachable under getServiceUri that builds the HTTP response entity for
 * requests to that URI.
 */
package com.daltevo.upnp;

import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;

public interface IUpnpHostedService {
  HttpEntity serviceRequest(String uri, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpErrorException, UpnpException;

  String getServiceUri();
}
