/*
 * Hosts the ConnectionManager service, loading its SCPD from a raw resource. handleSoapRequest
 * answers three actions with fixed values, returned as a positional array of output values. Any
 * other action name raises UpnpException.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;

import com.daltevo.twoplayer.R;

import java.util.Vector;

public class UpnpConnectionManagerService extends UpnpHostedService
{
    public UpnpConnectionManagerService(Context context)
    {
        super(context, R.raw.connect_manager_scpd);
    }

    @Override
    public String getServiceUri()
    {
        return "urn:schemas-upnp-org:service:ConnectionManager:1";
    }

    @Override
    protected Object[] handleSoapRequest(UpnpSoapRequest soapRequest) throws UpnpException
    {
        String name = soapRequest.getSoapAction();
        Vector<Object> result = new Vector<>();

        // The result is positional, so each branch must add its values in the order of the
        // action's output arguments; GetProtocolInfo reports empty source and sink lists.
        if (name.equals("GetProtocolInfo"))
        {
            result.add("");    // Source
            result.add("");    // Sink
        }
        else if (name.equals("GetCurrentConnectionIDs"))
        {
            result.add("0");    // ConnectionIDs
        }
        else if (name.equals("GetCurrentConnectionInfo"))
        {
            // Integers and strings are mixed here: -1 stands for each unused ID, and the
            // connection described is the one with ID 0 reported by GetCurrentConnectionIDs.
            result.add(-1);     // RcsID
            result.add(-1);     // AVTransportId
            result.add("");     // ProtocolInfo
            result.add("");     // PeerConnectionManager
            result.add(-1);     // PeerConnectionId
            result.add("Output"); // Direction
            result.add("OK");   // Status
        }
        else
            throw new UpnpException("Invalid soap method.");

        // Only the three names above produce a result; anything else has already thrown.
        return result.toArray();
    }
}
