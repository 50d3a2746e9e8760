/*
 * Pulls the discovery fields out of the headers of one received SSDP message. All parsing happens
 * in the constructor, and the getters only read the stored results. The broadcast flag is the one
 * field not taken from headers; the receiver sets it through setIsBroadcastPacket.
 */
package com.daltevo.twoplayer.Upnp;

import java.net.SocketAddress;

/**
 * SsdpNotification describes an SSDP message that has been received.
 */
public class SsdpNotification
{
    private String verb;
    SocketAddress senderAddress;
    HttpHeaders headers;
    boolean isBroadcast;

	Boolean deviceAdded;
	String hostAddress;
	String deviceUniqueName;
	String serviceName;
	String location;
	int mx;
	String st;

    public SsdpNotification(SocketAddress socketAddress, HttpHeaders headers)
    {
    	this.senderAddress = socketAddress;
    	this.verb = headers.getVerb();
    	this.headers = headers;
    	// Defaults to true, so a message without NTS counts as an added device; when NTS is
    	// present, only "ssdp:alive" gives true, so a byebye gives false.
    	this.deviceAdded = true;
    	
    	String nts = headers.getHeader("NTS");
    	if (nts != null)
    		deviceAdded = nts.equals("ssdp:alive");
    	
		hostAddress = headers.getHeader("HOST");
		
		String usn = headers.getHeader("USN");
		if (usn != null)
		{
			// "uuid:abc::urn:x" splits into the unique name "uuid:abc" and the service "urn:x";
			// without "::" the service name stays empty, and anything after a second "::" is
			// dropped.
			String[] usnParts = usn.split("::");
			deviceUniqueName = usnParts[0].intern();
			serviceName = "";
			if (usnParts.length > 1)
				serviceName = usnParts[1].intern();
		}
		
		location = headers.getHeader("LOCATION");
		
		String strMX = headers.getHeader("MX");
		if (strMX != null)
		{
			// A non-numeric MX is ignored, which leaves mx at 0.
			try
			{
				mx = Integer.parseInt(strMX);
			}
			catch (Exception ex)
			{
			}
		}
		
		st = headers.getHeader("ST");
    }
    
    public SocketAddress getSenderAddress()
    {
        return senderAddress;
    }
    public String getST() { return st; }
    public int getMX() { return mx; }
    public String getVerb() { return verb; }
    public boolean isSearchRequest() { return verb.equals("M-SEARCH"); }
    public boolean getIsBroadcastPacket() { return isBroadcast; }
    public void setIsBroadcastPacket(boolean value) { isBroadcast = value; }
    
    public HttpHeaders getHeaders() { return headers; }
    
    public Boolean getDeviceAdded() { return deviceAdded; }
    public String getHostAddress() { return hostAddress; }
    public String getDeviceUniqueName() { return deviceUniqueName; }
	public String getServiceName() { return serviceName; }
	public String getLocation() { return location; }	
}
