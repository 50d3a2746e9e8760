/*
 * Extracts the fields of one SSDP message, such as NOTIFY or M-SEARCH, from its parsed HTTP
 * headers and sender address. The constructor reads everything once: alive or byebye state, the
 * USN split into device and service names, boot id, location, MX, ST and the cache max-age. The
 * getters then only return stored values, and a missing header leaves its field null.
 */
package com.daltevo.upnp;

import java.net.SocketAddress;

public class SsdpNotification {
	SocketAddress senderAddress;
	private String verb;
	HttpHeaders headers;
	/**
	 * True unless an NTS header is present with a value other than "ssdp:alive", such as
	 * "ssdp:byebye".
	 */
	Boolean deviceAdded;
	String hostAddress;
	String deviceUniqueName;
	String serviceName;
	String bootID;
	String location;
	int mx;
	String st;
	/**
	 * The constructor always overwrites this with the parsed max-age, or with 3600 when there is
	 * none.
	 */
	int expirationTimeout = 30 * 60;
	
	public SsdpNotification(SocketAddress senderAddress, HttpHeaders headers)
	{		
		this.senderAddress = senderAddress;
		verb = headers.getVerb();
		this.headers = headers;
		
		deviceAdded = true;
		String nts = headers.getHeader("NTS");
		if (nts != null)
			deviceAdded = nts.equals("ssdp:alive");

		hostAddress = headers.getHeader("HOST");
		
		String usn = headers.getHeader("USN");
		if (usn != null)
		{
			// "uuid:x::urn:svc" gives device "uuid:x" and service "urn:svc"; without "::" the
			// service is "". The interned names can be compared by reference.
			String[] split = usn.split("::");
			deviceUniqueName = split[0].intern();
			serviceName = "";
			if (split.length > 1)
				serviceName = split[1].intern();
		}

		// The NLS extension header is preferred; BOOTID.UPNP.ORG is used only when it is absent.
		bootID = headers.getExtensionHeader("http://schemas.upnp.org/upnp/1/0/", "NLS");
		if (bootID == null)
			bootID = headers.getHeader("BOOTID.UPNP.ORG");
		
		location = headers.getHeader("LOCATION");

		String mxs = headers.getHeader("MX");
		if (mxs != null)
		{
			try
			{
				// A missing or bad MX value leaves mx at 0.
				mx = Integer.parseInt(mxs);
			}
			catch (Exception ex)
			{
			}
		}
		
		st = headers.getHeader("ST");
		
		{
			int val = 3600;
			String s = null;
			String cc = headers.getHeader("CACHE-CONTROL");
			if (cc != null)
			{
				// Searches a lowercased copy but takes substrings from the original, which works
				// while lowercasing keeps the length the same.
				int i = cc.toLowerCase().indexOf("max-age");
				int eq = (i >= 0) ? cc.indexOf('=', i) : -1;
				if (eq >= 0)
					s = cc.substring(eq + 1).split(",")[0].trim();
			}
			if (s != null)
			{
				try
				{
					val = Integer.parseInt(s);
				}
				catch (Exception ex)
				{
				}
			}
			expirationTimeout = val;
		}
	}
	
	public SocketAddress getSenderAddress()
	{
		return senderAddress;
	}

	public String getST()
	{
		return st;
	}
	
	public int getMX()
	{
		return mx;
	}
	
	public String getVerb()
	{
		return verb;
	}
	
	public boolean isSearchRequest()
	{
		return verb.equals("M-SEARCH");
	}
	
	public HttpHeaders getHeaders()
	{
		return headers;
	}
	
	public Boolean getDeviceAdded()
	{
		return deviceAdded;
	}
	
	public String getHostAddress()
	{
		return hostAddress;
	}
	
	public String getDeviceUniqueName()
	{
		return deviceUniqueName;
	}
	
	public String getServiceName()
	{
		return serviceName;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public String getBootID()
	{
		return bootID;
	}
	
	public int getExpirationTimeout()
	{
		return expirationTimeout;
	}
}
