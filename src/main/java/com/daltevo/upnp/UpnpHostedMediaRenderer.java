/*
 * Serves a UPnP MediaRenderer over HTTP. It builds the device description from a raw XML template
 * and routes GET, POST (SOAP control), SUBSCRIBE and UNSUBSCRIBE requests by path prefix to the
 * connection-manager, AV-transport and rendering-control servers. Enabling the device starts and
 * binds the player service; once it connects, its handle goes to the AV-transport and
 * rendering-control servers, and it is taken back on disconnect, binder death or disable. The USN
 * and serial number are made once, stored in shared preferences and then cached. While the device
 * is disabled, GET and POST return null, but subscribe and unsubscribe are still routed.
 */
package com.daltevo.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpEntityEnclosingRequest;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.ServiceUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class UpnpHostedMediaRenderer implements IUpnpHostedDevice
{
	/**
	 * Used for raw resources, shared preferences, and starting and binding the player service.
	 */
	Context context;
	/**
	 * Friendly name cache; stays null until getFriendlyName first reads it, and is not refreshed
	 * after that.
	 */
	String deviceName;
	private String serialNumber;
	private boolean mediaServerEnabled;
	/**
	 * Static, so every instance in the process shares one USN, also reachable through
	 * getConfiguredDeviceUSN; guarded by usnLock.
	 */
	private static String deviceUSN;
    private static final Object usnLock = new Object();
    private UpnpServer server;
    /**
     * Six SSDP search targets in this order: root device, this device's USN, the three services,
     * and the device type.
     */
    String[] ssdpQualifiers;
    private UpnpConnectionManagerServer connectionManagerServer;
    private UpnpRenderingControlServer renderingControlServer;
    private UpnpAVTransportServer avTransportServer;
    /**
     * Written from service-connection and binder-death callbacks and read from request threads, so
     * volatile makes the newest value visible across threads.
     */
    private volatile IPlayerService playerService;
	private IBinder playerServiceBinder;

	public UpnpHostedMediaRenderer(UpnpServer server, Context context)
	{
		this.server = server;
		this.context = context;
		// Fills the USN and name caches now, so the USN is made and stored before it is placed in
		// ssdpQualifiers below.
		getDeviceUSN();
		getFriendlyName();
        
		// server objects
		connectionManagerServer = new UpnpConnectionManagerServer(context, false);
		this.avTransportServer = new UpnpAVTransportServer(context);
		this.renderingControlServer = new UpnpRenderingControlServer(context);
		// ssdp qualifiers
        ssdpQualifiers = new String[6];
		ssdpQualifiers[0] = "upnp:rootdevice";
		// The bare "uuid:..." USN lets a search for this exact device match.
		ssdpQualifiers[1] = this.getDeviceUSN();
        ssdpQualifiers[2] = "urn:schemas-upnp-org:service:ConnectionManager:1";
        ssdpQualifiers[3] = "urn:schemas-upnp-org:service:RenderingControl:1";
        ssdpQualifiers[4] = "urn:schemas-upnp-org:service:AVTransport:1";
        ssdpQualifiers[5] = "urn:schemas-upnp-org:device:MediaRenderer:1";
	}

	@Override
	public void setSupportedAudioFormats(int formats)
	{
		// Only the connection manager receives the format mask; the other two servers are not told
		// about it.
		this.connectionManagerServer.setSupportedAudioFormats(formats);
	}

	@Override
	public String getDeviceDescriptionURL()
	{
		// Must match the exact path that handleGet compares against, or the advertised description
		// would not be served.
		return "/RendererDescription.xml";
	}

	@Override
	public String[] getSsdpQualifiers()
	{
		return ssdpQualifiers;
	}

	//
	// Device XML
	//
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * One lock guards deviceDescription and lastServerAddress together, so a reader never sees
	 * text built for a different address.
	 */
	Object descriptionSyncLock = new Object();
	String deviceDescription;
	String lastServerAddress;
	String getDeviceDescriptionResponseText(String serverAddress)
	{
		synchronized (descriptionSyncLock)
		{
			if (deviceDescription == null || !Utility.compareStrings(serverAddress, lastServerAddress))
			{
				lastServerAddress = serverAddress;
				String baseAddress = "http://" + serverAddress;
				InputStream raw = getContext().getResources().openRawResource(R.raw.renderer_description);
				// If reading the resource fails, the description stays empty, and that empty text
				// is cached for this address.
				String description = "";
				try
				{
					description = Utility.StreamToString(raw);
					// Each value is XML-escaped before substitution, so a name such as "A & B" is
					// inserted as "A &amp; B".
					description = description.replace("$(DEVICENAME)", XmlHelpers.encodeXmlText(this.getFriendlyName()));
					description = description.replace("$(UDN)", XmlHelpers.encodeXmlText(this.getDeviceUSN()));
					description = description.replace("$(SERIALNUMBER)", XmlHelpers.encodeXmlText(this.getDeviceSerialNumber()));
					description = description.replace("$(BASEADDRESS)", XmlHelpers.encodeXmlText(baseAddress));
				}
				catch (IOException e)
				{
					Log.error(e);
				}
				finally
				{
					Utility.safeClose(raw);
				}
				deviceDescription = description;
			}
			return deviceDescription;
		}
	}

	HttpEntity getDeviceDescriptionResponse(HttpRequest request, HttpResponse response)
	{
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		// The value of the x-server-address header is read straight from the request, so every
		// description request must carry that header.
		String xml = getDeviceDescriptionResponseText(request.getFirstHeader("x-server-address").getValue());

		try
		{
			return new StringEntity(xml, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.error(e);
		}
		// Reached only when the UTF-8 encoding is unavailable.
		return null;
	}
	
	/**
	 * Lazily creates a random serial number and saves it with apply, which writes to disk in the
	 * background while the value is cached in memory at once.
	 */
	private String getDeviceSerialNumber()
	{
		if (serialNumber == null)
		{
			SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(context);

			this.serialNumber = prefs.getString("MediaRendererDeviceSerialNumber", null);
			if (serialNumber == null)
			{
				serialNumber = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("MediaRendererDeviceSerialNumber", this.serialNumber);
				editor.apply();
			}
		}
		return serialNumber;
	}

	@Override
	public String getDeviceUSN()
	{
		return UpnpHostedMediaRenderer.getConfiguredDeviceUSN(this.getContext());
	}
	
	/**
	 * Static so callers without an instance get the same USN. The check, creation and save all run
	 * under usnLock, so two threads cannot make two different USNs. commit writes before
	 * returning, so the USN is stored before it is first advertised.
	 */
	public static String getConfiguredDeviceUSN(Context context)
	{
		synchronized (usnLock)
		{
			if (deviceUSN == null)
			{
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(context);
				deviceUSN = prefs.getString("MediaRendererUSN", null);
				if (deviceUSN == null)
				{
					deviceUSN = "uuid:" + UUID.randomUUID().toString();
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("MediaRendererUSN", deviceUSN);
	                editor.commit(); 
				}
			}
			return deviceUSN;
		}
	}

	/**
	 * Reads the "MediaServerName" preference and falls back to the device model. The first result
	 * is cached, so later preference changes are not seen by this instance.
	 */
	private synchronized String getFriendlyName()
	{
		synchronized (usnLock)
		{
			if (deviceName == null)
			{
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(context);
				deviceName = prefs.getString("MediaServerName", null);
				if (deviceName == null) // default the name
				{
					deviceName = android.os.Build.MODEL;
				}
			}
			return deviceName;
		}
	}
	
    /**
     * Routes SOAP control POSTs by prefix. A CodedUpnpException from a service becomes a SOAP
     * fault body instead of a bare HTTP error.
     */
    @Override
    public HttpEntity handlePost(String target, HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException, InterruptedException
    {
        try
        {
        	if (!getDeviceEnabled())
        	{
        		return null;
        	}

        	// Assumes every POST reaching this device carries a body and so is entity-enclosing.
        	HttpEntityEnclosingRequest post = (HttpEntityEnclosingRequest)request;
        	if (target.startsWith("/cmr/"))
        	{
        		return this.connectionManagerServer.servicePost(target, post, response);
        	}
        	else if (target.startsWith("/avt/"))
        	{
				return this.avTransportServer.servicePost(target, post, response);
        	}
            else if (target.startsWith("/rc/"))
            {
           		return this.renderingControlServer.servicePost(target, post, response);
            }
            else
            {
	    		return null;
            }
        }
        catch (CodedUpnpException e)
        {
        	return makeUpnpErrorEntity(e, response);
        }
    }

    /**
     * Unlike POST, a CodedUpnpException here becomes a plain HTTP 500 with the exception message,
     * with no SOAP fault body.
     */
    @Override
    public HttpEntity handleGet(String target, HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException
    {
    	try
    	{
    		if (!getDeviceEnabled())
    		{
    			return null;
    		}
    		
    		if (target.equals("/RendererDescription.xml"))
    		{
    			if (UpnpBroadcastServer.LOG_UPNP_OPERATIONS)
    			{
                	android.util.Log.d("UPNP", "Content Directory DeviceScription.xml requested.");
    			}
    			return getDeviceDescriptionResponse(request, response);
    		}
    		else if (target.startsWith("/cmr/"))
    		{
    			return this.connectionManagerServer.serviceRequest(target, request, response);
    		}
            else if (target.startsWith("/avt/"))
            {
           		return this.avTransportServer.serviceRequest(target, request, response);
            }
            else if (target.startsWith("/rc/"))
            {
           		return this.renderingControlServer.serviceRequest(target, request, response);
            }
            else
            {
	    		return null;
            }
    	}
    	catch (CodedUpnpException e)
		{
    		throw new HttpErrorException(HttpErrorException.INTERNAL_SERVER_ERROR, Utility.getExceptionMessage(e));
		}
    }

    private void addDateHeaders(HttpResponse response, File file)
    {
		Date d = new Date(file.lastModified());
		response.addHeader("Date", HttpDateFormatter.format(new Date()));
		response.addHeader("Last-Modified", HttpDateFormatter.format(d));
    }

	private HashMap<String, String> getQueryParameters(String query)
	{
		HashMap<String, String> results = new HashMap<String, String>();
		String[] params = query.split("&");
		for (String param : params)
		{
			int eq = param.indexOf('=');
			if (eq != -1)
			{
				String key = param.substring(0, eq);
				String value = param.substring(eq + 1);
				value = Uri.decode(value);
				results.put(key, value);
			}
		}
		return results;
	}

	/**
	 * Wraps the exception's code and message in a UPnP SOAP fault and sets status 500, the status
	 * UPnP control uses for faults. For example, code 401 yields <errorCode>401</errorCode>. The
	 * message is escaped because it is free text.
	 */
	private HttpEntity makeUpnpErrorEntity(CodedUpnpException e, HttpResponse response) throws HttpErrorException
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' s:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
		sb.append("<s:Body>");
		sb.append("<s:Fault>");
		sb.append("<faultcode>s:Client</faultcode>");
		sb.append("<faultstring>UPnPError</faultstring>");
		sb.append("<detail>");
		sb.append("<UPnPError xmlns='urn:schemas-upnp-org:control-1-0'>");
		sb.append("<errorCode>");
		sb.append(e.getCode());
		sb.append("</errorCode>");
		sb.append("<errorDescription>");
		XmlHelpers.encodeXmlText(sb, e.getMessage());
		sb.append("</errorDescription>");
		sb.append("</UPnPError>");
		sb.append("</detail>");
		sb.append("</s:Fault>");
		sb.append("</s:Body>");
		sb.append("</s:Envelope>");

		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		response.setReasonPhrase("Internal Server Error");

		try
		{
			return new StringEntity(sb.toString(), "UTF-8");
		}
		catch (UnsupportedEncodingException ux)
		{
			Log.error(ux);
			throw new HttpErrorException(HttpErrorException.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Takes the target from the request-line URI and does not check whether the device is enabled.
	 */
	@Override
	public HttpEntity handleSubscribe(HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		String target = request.getRequestLine().getUri();
    	if (target.startsWith("/cmr/"))
    	{
    		return this.connectionManagerServer.subscribe(target, request, response);
    	}
        else if (target.startsWith("/avt/"))
        {
       		return this.avTransportServer.subscribe(target, request, response);
        }
        else if (target.startsWith("/rc/"))
        {
       		return this.renderingControlServer.subscribe(target, request, response);
        }
        else
        {
    		return null;
        }
	}
    
	/**
	 * Same prefix routing as subscribe, but the connection is also passed on to each service's
	 * unsubscribe.
	 */
	@Override
	public HttpEntity handleUnsubscribe(HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		String target = request.getRequestLine().getUri();
    	if (target.startsWith("/cmr/"))
    	{
    		return this.connectionManagerServer.unsubscribe(target, conn, request, response);
    	}
        else if (target.startsWith("/avt/"))
        {
       		return this.avTransportServer.unsubscribe(target, conn, request, response);
        }
        else if (target.startsWith("/rc/"))
        {
       		return this.renderingControlServer.unsubscribe(target, conn, request, response);
        }
        else
        {
    		return null;
        }
	}

	/**
	 * Acts only on a real change, so calling with true twice starts and binds the player service
	 * just once.
	 */
	@Override
	public void setDeviceEnabled(boolean enabled)
	{
		if (this.mediaServerEnabled != enabled)
		{
			mediaServerEnabled = enabled;
			if (mediaServerEnabled)
			{
				onStartService();
			}
			else
			{
				onStopService();
			}
		}
	}

	@Override
	public boolean getDeviceEnabled()
	{
		return mediaServerEnabled;
	}

	@Override
	public String getBootID()
	{
		return this.server.getBootID();
	}

   	/**
   	 * On connect, stores the binder and its proxy, registers for binder death, takes a reference
   	 * on the player, and then hands the proxy to both servers. If a remote call throws, the later
   	 * steps in the try block are skipped.
   	 */
   	ServiceConnection playerServiceConnection = new ServiceConnection()
   	{
   		public void onServiceConnected(ComponentName className, IBinder service)
   		{
   			Log.debug("AVTransport player service connected.");
   			UpnpHostedMediaRenderer.this.playerServiceBinder = service;
   			UpnpHostedMediaRenderer.this.playerService = IPlayerService.Stub.asInterface(service);

   			try
   			{
   				service.linkToDeath(UpnpHostedMediaRenderer.this.mPlayerServiceDeathRecipient, 0);
   				UpnpHostedMediaRenderer.this.playerService.addReference();
	   			UpnpHostedMediaRenderer.this.avTransportServer.setPlayerService(UpnpHostedMediaRenderer.this.playerService);
	   			UpnpHostedMediaRenderer.this.renderingControlServer.setPlayerService(UpnpHostedMediaRenderer.this.playerService);
   			}
   			catch (RemoteException e)
   			{
   			}
   		}

   		// Clears the handles without releasing the reference; the binding itself stays in place,
   		// so Android may reconnect and call onServiceConnected again.
   		public void onServiceDisconnected(ComponentName className)
   		{
   			Log.debug("AVTransport player service disconnected.");
   			UpnpHostedMediaRenderer.this.playerServiceBinder = null;
   			UpnpHostedMediaRenderer.this.avTransportServer.setPlayerService(null);
   			UpnpHostedMediaRenderer.this.renderingControlServer.setPlayerService(null);
   			UpnpHostedMediaRenderer.this.playerService = null;
   		}
   	};
   	
   	/**
   	 * Runs on a binder thread when the player process dies, clearing both servers' handles and the
   	 * local fields so no calls go to the dead binder.
   	 */
   	IBinder.DeathRecipient mPlayerServiceDeathRecipient = new IBinder.DeathRecipient()
   	{
   		@Override
   		public void binderDied()
   		{
   			UpnpHostedMediaRenderer.this.avTransportServer.setPlayerService(null);
   			UpnpHostedMediaRenderer.this.renderingControlServer.setPlayerService(null);
   			UpnpHostedMediaRenderer.this.playerServiceBinder = null;
   			UpnpHostedMediaRenderer.this.playerService = null;
   			Log.error("Player Service died unexpectedly.");
   		}
   	};

   	/**
   	 * Starts the service so it keeps running apart from this binding, then binds with
   	 * BIND_AUTO_CREATE. BIND_WAIVE_PRIORITY stops the binding from raising the service's
   	 * scheduling priority to match this process.
   	 */
   	private void onStartService()
   	{
		Intent startIntent = LocalPlayerService.makeIntent(getContext());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			getContext().startService(startIntent);
		}
		else
		{
			getContext().startService(startIntent);
		}

   		Intent bindIntent = LocalPlayerService.makeIntent(getContext());
		Log.debug("Starting Media Server connection to Player service.");
		if (!getContext().bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY))
		{
			Log.error("Failed to connect to Player service.");
		}
   	}

	/**
	 * Unlinks the death recipient first, so a later death is not reported for a binder already
	 * dropped. It then clears both servers before releasing the player reference, and unbinds
	 * last.
	 */
	private void onStopService()
	{
		// detach self from playerService
		Log.debug("Stopping Media Server connection to Player service.");
		
		if (playerServiceBinder != null)
		{
			playerServiceBinder.unlinkToDeath(mPlayerServiceDeathRecipient, 0);
			playerServiceBinder = null;
		}
		
		if (playerService != null)
		{
			this.avTransportServer.setPlayerService(null);
			this.renderingControlServer.setPlayerService(null);
			try
			{
				playerService.releaseReference();
			}
			catch (RemoteException re)
			{
			}
			playerService = null;
		}
		
		getContext().unbindService(playerServiceConnection);
	}

	/**
	 * The renderer derives its addresses from each request's x-server-address header, so it keeps
	 * no address list here.
	 */
	@Override
	public void setWebServerAddresses(InetAddress[] addresses, int port)
	{
		// nothing to do
	}
}
