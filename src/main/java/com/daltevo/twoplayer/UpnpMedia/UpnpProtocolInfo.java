/*
 * Parses one protocolInfo entry of the form protocol:network:mimeType:additionalInfo and pulls the
 * DLNA.ORG_PN profile name out of the additional info.
 */
package com.daltevo.twoplayer.UpnpMedia;

import com.daltevo.common.Utility;

public class UpnpProtocolInfo
{
	private String protocol;
	private String network;
	private String mimeType;
	private String additionalInfo;
	
	private String dlnaProfile;
	private String dlnaProfileName;
	
	UpnpProtocolInfo(String protocolString)
	{
		// Fewer than three parts throws ArrayIndexOutOfBoundsException, and parts after the fourth
		// are ignored. Example: "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" gives
		// protocol http-get, network *, MIME type audio/mpeg and profile name MP3.
		String []bits = protocolString.split("\\:");
		
		this.protocol = bits[0];
		this.network = bits[1];
		this.mimeType = bits[2];
		if(bits.length >= 4)
			this.additionalInfo = bits[3];
		
		if(!Utility.isNullOrEmpty(this.additionalInfo))
		{
			String []info = this.additionalInfo.split(";");
			String label;
			String value;
			int pos;
			for(String info2 : info)
			{
				// Pairs without '=' are skipped. The value is everything after the first '='.
				pos = info2.indexOf('=');
				if(pos != -1)
				{
					label = info2.substring(0, pos);
					value = info2.substring(pos + 1);
					
					if(label.equals("DLNA.ORG_PN"))
						this.dlnaProfileName = value;
				}
			}
		}

	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getDlnaProfile()
	{
		return dlnaProfile;
	}

	public Object getProtocol()
	{
		return protocol;
	}

	public String getNetwork()
	{
		return network;
	}

	public String getAdditionalInfo()
	{
		return additionalInfo;
	}

	public String getDlnaProfileName()
	{
		return dlnaProfileName;
	}
	
	public String toString()
	{
		return protocol + ":" + network + ":" + mimeType + ":" + additionalInfo;
	}
		
}
