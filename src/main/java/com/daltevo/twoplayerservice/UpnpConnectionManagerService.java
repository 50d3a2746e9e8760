/*
 * Wraps a device's UPnP ConnectionManager:1 service and always passes the bundled description
 * resource. getProtocolInfo splits the source and sink lists on commas, getCurrentConnectionIDs
 * parses the ID list into ints, and getCurrentConnectionInfo maps seven outputs onto a
 * ConnectionInfo. None of these parsers catch errors, so malformed outputs escape as runtime
 * exceptions such as ClassCastException or NumberFormatException rather than UpnpException.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.netcaster.R;
import com.daltevo.upnp.OperationCancelledUpnpException;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpService;

import java.io.InterruptedIOException;

public class UpnpConnectionManagerService extends UpnpService {

    public UpnpConnectionManagerService(Context context, ClientDeviceInfo cdi) throws UpnpException {
        super(context, cdi, "urn:schemas-upnp-org:service:ConnectionManager:1", R.raw.connection_manager_scpd);
    }

    /**
     * Never returns normally: it always throws an OperationCancelledUpnpException wrapping the
     * interrupted I/O error.
     */
    private void throwCancelledException(InterruptedIOException e) throws UpnpException {
        throw new OperationCancelledUpnpException(e);
    }

    public static class ProtocolInfoResult {
        String source[];
        String sink[];

        /**
         * "http-get:*:video/mp4:*,http-get:*:audio/mpeg:*" yields two entries. An empty string
         * yields one empty entry, not an empty array, and spaces after commas stay in the items.
         */
        ProtocolInfoResult(Object[] values) {
            source = ((String) values[0]).split(",");
            sink = ((String) values[1]).split(",");
        }

        public String[] getSource() {
            return source;
        }

        public String[] getSink() {
            return sink;
        }
    }

    public ProtocolInfoResult getProtocolInfo() throws UpnpException {
        Object values[] = super.invokeAction("GetProtocolInfo");
        return new ProtocolInfoResult(values);
    }


    public int[] getCurrentConnectionIDs() throws UpnpException {
        Object values[] = super.invokeAction("GetCurrentConnectionIDs");
        // Parses a comma-separated list: "0,3" becomes {0, 3}, and "" becomes {}. Empty items within
        // a non-empty list, or space-padded items, make parseInt throw NumberFormatException rather
        // than UpnpException.
        if (((String) values[0]).isEmpty())
            return new int[0];
        String connectionIDs[] = ((String) values[0]).split(",");
        int iconnectionIDs[] = new int[connectionIDs.length];
        for (int i = 0; i < connectionIDs.length; ++i)
            iconnectionIDs[i] = Integer.parseInt(connectionIDs[i]);
        return iconnectionIDs;
    }

    /**
     * Non-static inner class holding the seven outputs of GetCurrentConnectionInfo; positions 0, 1
     * and 4 must be Integers.
     */
    public class ConnectionInfo {
        /* RcsID	A_ARG_TYPE_RcsID	out
           AVTransportID A_ARG_TYPE_AVTransportID out
           ProtocolInfo  A_ARG_TYPE_ProtocolInfo out
           PeerConnectionManager A_ARG_TYPE_ConnectionManager	out
           PeerConnectionID	A_ARG_TYPE_ConnectionID	out
           Direction	A_ARG_TYPE_Direction	out
           Status	A_ARG_TYPE_ConnectionStatus	out
         */
        private int rcsID;
        private int avTransportID;
        private String protocolInfo;
        private String peerConnectionManager;
        private int peerConnectionID;
        private String direction;
        private String status;

        /**
         * No try/catch here: a short array, a wrong type or a null Integer being unboxed throws
         * ArrayIndexOutOfBoundsException, ClassCastException or NullPointerException.
         */
        ConnectionInfo(Object[] ret) {
            this.rcsID = (Integer) ret[0];
            this.avTransportID = (Integer) ret[1];
            this.protocolInfo = (String) ret[2];
            this.peerConnectionManager = (String) ret[3];
            this.peerConnectionID = (Integer) ret[4];
            this.direction = (String) ret[5];
            this.status = (String) ret[6];
        }

        public int getRcsID() {
            return rcsID;
        }

        public int getAvTransportID() {
            return avTransportID;
        }

        public String getProtocolInfo() {
            return protocolInfo;
        }

        public String getPeerConnectionManager() {
            return peerConnectionManager;
        }

        public int getPeerConnectionID() {
            return peerConnectionID;
        }

        public String getDirection() {
            return direction;
        }

        public String getStatus() {
            return status;
        }
    }

    public ConnectionInfo getCurrentConnectionInfo(int id) throws UpnpException {
        Object values[] = super.invokeAction("GetCurrentConnectionInfo", id);
        return new ConnectionInfo(values);
    }

}
