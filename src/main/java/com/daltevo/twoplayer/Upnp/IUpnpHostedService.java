/*
 * Implementations answer a parsed HTTP request by writing to the supplied response.
 */
package com.daltevo.twoplayer.Upnp;

import java.io.InputStream;

public interface IUpnpHostedService
{
    void serviceRequest(HttpHeaders headers, InputStream stream, UpnpServer.Response response) throws UpnpException;

    String getServiceUri();
}
