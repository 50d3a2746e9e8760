/*
 * Wraps a device's ConnectionManager service and, on initialization, learns which sink protocols
 * the device accepts over http-get. beginInitialize chains two asynchronous calls, the SCPD fetch
 * and then the GetProtocolInfo action, and reports either the owning device or an error to the
 * caller's listener. Each callback first checks whether close has cleared service, so results that
 * arrive after close are dropped silently. getProtocolInfo returns null until an initialization
 * has completed.
 */
package com.daltevo.twoplayer.UpnpMedia;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.Upnp.UpnpScpdDescription;
import com.daltevo.twoplayer.Upnp.UpnpService;
import com.daltevo.twoplayer.Utility;

import java.util.Vector;

public class UpnpConnectionManager
{
	UpnpService service;
	
	public interface EndInitializeListener 
	{
		public void onEndInitialize(UpnpDevice device);
		public void onError(Exception ex);
	}
	
	UpnpProtocolInfo []protocolInfo;
	
	/**
	 * Throws when the device lacks the service, so a constructed instance holds a non-null service
	 * until close.
	 */
	public UpnpConnectionManager(UpnpDevice device) throws UpnpException
	{
		this.service = device.getService("urn:schemas-upnp-org:service:ConnectionManager:1");
		if(this.service == null)
			throw new UpnpException("Device does not provide a ConnectionManager service.");
	}
	
	public void beginInitialize(final EndInitializeListener onInitializeComplete)
	{
		final UpnpConnectionManager.EndInitializeListener myCallback = onInitializeComplete;
		
		service.beginGetSCPD(new UpnpService.EndGetSCPDListener()
		{
			@Override
			public void onEndGetSCPD(Exception ex, UpnpScpdDescription result)
			{
				if(service == null)
					return;				// Object has been disposed.
					
				if(ex != null)
				{
					myCallback.onError(ex);
					return;
				}

				try
				{
					// The description result is not read here; the action call only starts once
					// the description fetch has succeeded.
					beginGetProtocolInfo(new EndGetProtocolInfo()
					{
						@Override
						public void onEndGetProtocolInfo(String source, String sink)
						{
							if(service == null)
								return;				// Object has been disposed.
							
							// Parsing runs before the device is reported, so getProtocolInfo is
							// already filled when onEndInitialize fires.
							setProtocolInfo(source, sink);
							myCallback.onEndInitialize(service.getDevice());
						}
						
						@Override
						public void onError(Exception ex)
						{
							if(service == null)
								return;				// Object has been disposed.
							
							myCallback.onError(ex);
						}
					
					});
				}
				catch(UpnpException err)
				{
					// A failure to start the action is reported through the same listener as an
					// asynchronous failure.
					myCallback.onError(err);
				}
			}
		});
	}
	
	/**
	 * Only the sink list is kept; the source list is not stored.
	 */
	private void setProtocolInfo(String source, String sink)
	{
		parseSinkInfo(sink);
	}

	public UpnpProtocolInfo[] getProtocolInfo()
	{
		return protocolInfo;
	}

	/**
	 * Entries that fail to parse are logged and skipped, so one bad entry does not drop the rest.
	 * Null or empty input yields an empty array, not null. Example:
	 * "http-get:*:audio/mpeg:*,rtsp-rtp-udp:*:video/mp4:*" keeps one entry, because only http-get
	 * is accepted.
	 */
	private void parseSinkInfo(String sinkInfo)
	{
		Vector<UpnpProtocolInfo> result = new Vector<UpnpProtocolInfo>();
		
		if(!Utility.isNullOrEmpty(sinkInfo))
		{
			String []sinkBits = sinkInfo.split(",");
			if(sinkBits != null)
			{
				for(String sinkBit : sinkBits)
				{
					UpnpProtocolInfo protocolInfo;
					try
					{
						protocolInfo = new UpnpProtocolInfo(sinkBit);
						if(protocolInfo.getProtocol().equals("http-get"))
							result.add(protocolInfo);
					}
					catch(Exception err)
					{
						Log.debug("Can't parse device protocol info: " + sinkBit, err);
					}
				}
			}
		}
		
		// The array is sized to the result, so toArray fills it in place.
		this.protocolInfo = new UpnpProtocolInfo[result.size()];
		this.protocolInfo = result.toArray(this.protocolInfo);
	}
	
	private void beginGetProtocolInfo(EndGetProtocolInfo callback) throws UpnpException
	{
		final EndGetProtocolInfo myCallback = callback;
		
		service.beginInvokeAction(
				"GetProtocolInfo",		// Name
				new Object[]{}			// []Arguments
				, new UpnpService.EndInvokeAction()
		{
			@Override
			public void OnEndInvokeAction(Exception ex, Object[] returnValues)
			{
				if(ex != null)
					myCallback.onError(ex);
				else
				{
					// Both casts assume the action returned two string outputs in this order; any
					// other shape throws inside this callback.
					final String source = (String) returnValues[0];				// Comma separated listing of the source stream protocols the device can output.
					final String sink = (String) returnValues[1];				// Comma separated listing of the sink stream protocols the device can receive.
					
					myCallback.onEndGetProtocolInfo(source, sink);
				}
			}
		});
	}
	
	/**
	 * Nulling service is the signal that pending callbacks test. A second call does nothing.
	 */
	public void close()
	{
		if(service != null) 
		{
			service.close();
			service = null;
		}
	}

	public interface EndGetProtocolInfo
	{
		public void onEndGetProtocolInfo(String source, String sink);
		public void onError(Exception ex);
	}

}
