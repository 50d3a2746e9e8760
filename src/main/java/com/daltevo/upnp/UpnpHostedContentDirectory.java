/*
 * Serves a UPnP MediaServer root device over HTTP. It answers GET requests for the device
 * description XML and the icons itself, and routes GET, POST, SUBSCRIBE and UNSUBSCRIBE requests
 * by URL prefix: "/cms/" goes to the connection manager service and "/cd/" to the content
 * directory service. The description is filled in from a raw XML template and cached until the
 * server address changes or setWebServerAddresses clears it. The USN lives in a static field
 * shared by all instances and is stored in preferences. GET and POST return null until
 * setDeviceEnabled(true) is called, because the enabled flag starts false.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpEntityEnclosingRequest;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.httpserver.RawResourceEntity;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ServiceUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.UUID;

public class UpnpHostedContentDirectory implements IUpnpHostedDevice
{
	private UpnpConnectionManagerServer	connectionManagerServer;
	private UpnpContentDirectoryServer contentDirectoryServer;

	private String						deviceDescription;
	/**
	 * Address the cached description was built for; a request arriving on a different address
	 * forces a rebuild.
	 */
	private String						lastServerAddress;

	/**
	 * Five SSDP targets: root device, this device's own USN, both service types and the device
	 * type.
	 */
	private String[]					ssdpQualifiers;
	private boolean mediaServerEnabled;
	
	String deviceName;
	Context context;
	private int portNumber;
	/**
	 * Guards the static deviceUSN and also the per-instance deviceName in getFriendlyName.
	 */
	private static Object usnLock = new Object();
	private static String deviceUSN;
	/**
	 * Guards deviceDescription and lastServerAddress together, so a rebuild and its address are
	 * seen as one step.
	 */
	private final Object descriptionSyncLock = new Object();
	
	private UpnpServer server;
	
	public UpnpHostedContentDirectory(UpnpServer server, Context context)
	{
		this.server = server;
		this.context = context;
		
		// Make sure it gets created.
		getDeviceUSN();
		// Caches the name once, so a later change to the "MediaServerName" preference is not seen
		// by this instance.
		getFriendlyName();
		
		connectionManagerServer = new UpnpConnectionManagerServer(context, true);
		contentDirectoryServer = new UpnpContentDirectoryServer(context);
		
		ssdpQualifiers = new String[5];
		
		ssdpQualifiers[0] = "upnp:rootdevice";
		// Index 1 is the device's own "uuid:..." USN, so SSDP can be asked for this exact device.
		ssdpQualifiers[1] = getDeviceUSN();
		ssdpQualifiers[2] = "urn:schemas-upnp-org:service:ConnectionManager:1";
		ssdpQualifiers[3] = "urn:schemas-upnp-org:service:ContentDirectory:1";
		ssdpQualifiers[4] = "urn:schemas-upnp-org:device:MediaServer:1";
	}
	
	@Override
	public void setSupportedAudioFormats(int supportedAudioFormats)
	{
		connectionManagerServer.setSupportedAudioFormats(supportedAudioFormats);
	}
	
	@Override
	public String[] getSsdpQualifiers()
	{
		return ssdpQualifiers;
	}

	@Override
	public String getBootID() {
		return server.getBootID();
	}
	public Context getContext()
	{
		return context;
	}
	
	String getDeviceDescriptionResponseText(String serverAddress)
	{
		synchronized(descriptionSyncLock)
		{
			// Example: a first call with address A builds and caches; another call with A returns
			// the cache; a call with B rebuilds and records B.
			if (deviceDescription == null || !Utility.compareStrings(serverAddress, this.lastServerAddress))
			{
				lastServerAddress = serverAddress;
				
				String baseUrl = "http://" + serverAddress;
				InputStream descriptionFile = this.getContext().getResources().openRawResource(R.raw.device_description);
				
				// This local shadows the field; it is copied into the cache only after the
				// template has been read and filled.
				String deviceDescription = "";
				try
				{
					deviceDescription = Utility.StreamToString(descriptionFile);
					// Each value is XML-escaped before it replaces its placeholder, so a friendly
					// name containing "&" or "<" cannot break the document.
					deviceDescription = deviceDescription.replace("$(DEVICENAME)", XmlHelpers.encodeXmlText(getFriendlyName()));
					deviceDescription = deviceDescription.replace("$(UDN)", XmlHelpers.encodeXmlText(getDeviceUSN()));
					deviceDescription = deviceDescription.replace("$(SERIALNUMBER)", XmlHelpers.encodeXmlText(getDeviceSerialNumber()));
					deviceDescription = deviceDescription.replace("$(BASEADDRESS)", XmlHelpers.encodeXmlText(baseUrl));
				}
				catch(IOException err)
				{
					Log.error(err);
				}
				finally
				{
					Utility.safeClose(descriptionFile);
				}
				
				this.deviceDescription = deviceDescription;
			}
			
			return deviceDescription;
		}
	}
	
	HttpEntity getDeviceDescriptionResponse(HttpRequest request, HttpResponse response)
	{
		HttpEntity responseEntity = null;
		
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		
		// The header value both keys the description cache and supplies the base URL written into
		// the description.
		String serverAddress = request.getFirstHeader("x-server-address").getValue();
		
		String deviceDescription = getDeviceDescriptionResponseText(serverAddress);
		
		try
		{
			// If UTF-8 encoding fails, the error is logged and a null entity is returned.
			responseEntity = new StringEntity(deviceDescription, "UTF-8");
		}
		catch (UnsupportedEncodingException err)
		{
			Log.error(err);
		}
		
		return responseEntity;
	}
	
	private String getDeviceSerialNumber()
	{
		// The Android ID serves as the serial number; a null or empty value becomes "unknown".
		String serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(Utility.isNullOrEmpty(serialNumber))
		{
			serialNumber = "unknown";
		}
		return serialNumber;
	}

	@Override
	public String getDeviceUSN() {
		return getConfiguredDeviceUSN(this.getContext());
	}
	
	/**
	 * Static, so the USN can be read without an instance. The first call loads "MediaServerUSN"
	 * from preferences. If that is absent, it generates "uuid:" plus a random UUID and commits it
	 * synchronously, so the device keeps the same identity across restarts.
	 */
	public static String getConfiguredDeviceUSN(Context context) {
		synchronized(usnLock) {
			if (deviceUSN == null )
			{
				SharedPreferences pref = ServiceUtility.getDefaultServicePreferences(context);
							
				deviceUSN = pref.getString("MediaServerUSN", null);
				if(deviceUSN == null)
				{
					deviceUSN = "uuid:" + UUID.randomUUID().toString();

					SharedPreferences.Editor edit = pref.edit();
					edit.putString("MediaServerUSN", deviceUSN);
					edit.commit();
				}
			}

			return deviceUSN;
		}
	}
	
	/**
	 * Uses both the instance monitor and usnLock. When no "MediaServerName" preference exists, it
	 * falls back to the device model from Build.MODEL.
	 */
	private synchronized String getFriendlyName()
	{
		synchronized(usnLock) {
			if(deviceName == null) {
				SharedPreferences pref = ServiceUtility.getDefaultServicePreferences(this.context);
				deviceName = pref.getString("MediaServerName", null);
				if(deviceName == null)
					deviceName = Build.MODEL;
			}
			return deviceName;
		}	
	}
	
	@Override
	public HttpEntity handlePost(String requestUrl, HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException, InterruptedException 
	{
		if (!this.getDeviceEnabled()) {
			return null;
		}
		
		HttpEntity responseEntity = null;
		
		try {
		// The cast assumes every POST reaching here carries a body, such as a SOAP action.
		HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)request;
		
		// A URL under neither prefix falls through and returns a null entity.
		if (requestUrl.startsWith("/cms/"))
		{
			responseEntity = connectionManagerServer.servicePost(requestUrl, enclosingRequest, response);
		}
		else if (requestUrl.startsWith("/cd/"))
		{
			responseEntity = contentDirectoryServer.servicePost(requestUrl, enclosingRequest, response);
		}
		} catch (CodedUpnpException err) {
			responseEntity = makeUpnpErrorEntity(err, response);
		}
		
		return responseEntity;
	}

	@Override
	public HttpEntity handleGet (String requestUrl, HttpConnection conn, HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		if (!this.getDeviceEnabled()) {
			return null;
		}
		
		HttpEntity responseEntity = null;

		try {
		
		// Exact match on the path that getDeviceDescriptionURL advertises.
		if (requestUrl.equals("/DeviceDescription.xml"))
		{
			if (UpnpBroadcastServer.LOG_UPNP_OPERATIONS) android.util.Log.d("UPNP", "Content Directory DeviceScription.xml requested.");
			responseEntity = this.getDeviceDescriptionResponse(request, response);
		}
		else if (requestUrl.startsWith("/icon/"))
		{
			responseEntity = this.getDeviceIconResponse(requestUrl, response);
		}
		else if (requestUrl.startsWith("/cms/"))
		{
			responseEntity = connectionManagerServer.serviceRequest(requestUrl, request, response);
		}
		else if (requestUrl.startsWith("/cd/"))
		{
			responseEntity = contentDirectoryServer.serviceRequest(requestUrl, request, response);
		}
		} catch (CodedUpnpException err) {
			throw new HttpErrorException (HttpErrorException.INTERNAL_SERVER_ERROR, Utility.getExceptionMessage (err));
		} catch (IOException err) {
			throw new HttpErrorException (HttpErrorException.INTERNAL_SERVER_ERROR, "Internal server error");
		}
		return responseEntity;
	}
	
    /**
     * Splits on "&" and keeps only parts that contain "="; only the value is URL-decoded, and a
     * repeated key keeps its last value. Example: "a=1&b=x%20y&c" gives {a=1, b=x y}, and "c" is
     * dropped.
     */
    private HashMap<String, String> getQueryParameters(String query)
    {
        HashMap<String, String> qp = new HashMap<String, String>();
        
        String [] components = query.split("&");
        for(String component : components)
        {
            int equals = component.indexOf('=');
            if(equals != -1)
                qp.put(component.substring(0, equals), Uri.decode(component.substring(equals + 1)));
        }
        return qp;
    }

	/**
	 * Builds a SOAP Fault whose detail carries the exception's numeric code and its XML-escaped
	 * message. It sets status 500, the status UPnP control uses for action errors.
	 */
	private HttpEntity makeUpnpErrorEntity(CodedUpnpException err, HttpResponse response) throws HttpErrorException 
	{
		StringBuilder builder = new StringBuilder(1024);
		builder.append ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' s:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
		builder.append ("<s:Body><s:Fault><faultcode>s:Client</faultcode>");
		builder.append ("<faultstring>UPnPError</faultstring>");
		builder.append ("<detail><UPnPError xmlns='urn:schemas-upnp-org:control-1-0'>");
		builder.append ("<errorCode>");
		builder.append(err.getCode());	
		builder.append ("</errorCode>");
		builder.append("<errorDescription>");
		XmlHelpers.encodeXmlText(builder, err.getMessage());
		builder.append("</errorDescription>");
		builder.append("</UPnPError></detail>");
		builder.append("</s:Fault></s:Body></s:Envelope>");
		
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		response.setReasonPhrase("Internal Server Error");
		
		try {
			return new StringEntity(builder.toString(), "UTF-8");
		} catch (UnsupportedEncodingException err2) {
			Log.error(err2);
			throw new HttpErrorException(HttpErrorException.INTERNAL_SERVER_ERROR);
		}		
	}	
	
	/**
	 * Maps eight fixed icon paths to raw resources, setting the matching Content-Type first. Any
	 * other path under "/icon/" gets a not-found error.
	 */
	private HttpEntity getDeviceIconResponse(String requestUrl, HttpResponse response) throws IOException, HttpErrorException
	{
		int id = 0;
		
		if( requestUrl.equals("/icon/ricon48.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_ricon48_jpg;
		}
		else if( requestUrl.equals("/icon/ricon120.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_ricon120_jpg;
		}
		else if( requestUrl.equals("/icon/ricon48.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_ricon48;
		}
		else if( requestUrl.equals("/icon/ricon120.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_ricon120;
		}
		else if( requestUrl.equals("/icon/icon48.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_icon48_jpg;
		}
		else if( requestUrl.equals("/icon/icon120.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_icon120_jpg;
		}
		else if( requestUrl.equals("/icon/icon48.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_icon48;
		}
		else if( requestUrl.equals("/icon/icon120.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_icon120;
		}
		else
		{
			throw new HttpErrorException(HttpErrorException.NOT_FOUND_ERROR);
		}

		return new RawResourceEntity(this.getContext(), id);
	}

	@Override
	public void setWebServerAddresses(InetAddress[] serverAddresses, int portNumber)
	{
		// Clearing the cached description makes the next description request rebuild it with the
		// current address.
		this.portNumber = portNumber;
		this.deviceDescription = null;
		
		if (contentDirectoryServer != null)
		{
			contentDirectoryServer.setWebServerAddreses(serverAddresses, portNumber);
		}
	}
	
	@Override
	public HttpEntity handleSubscribe(HttpConnection connection, final HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		// The URL comes from the request line rather than a parameter, and subscriptions are
		// routed whether or not the device is enabled.
		String requestUrl = request.getRequestLine().getUri();

		HttpEntity response_content = null;
		if (requestUrl.startsWith("/cms/"))
		{
			response_content = connectionManagerServer.subscribe(requestUrl, request, response);
		}
		else if (requestUrl.startsWith("/cd/"))
		{
			response_content = contentDirectoryServer.subscribe(requestUrl, request, response);
		}
		
		return response_content;
	}

	@Override
	public HttpEntity handleUnsubscribe(HttpConnection connection, final HttpRequest request, HttpResponse response) throws HttpErrorException
	{
		String requestUrl = request.getRequestLine().getUri();

		HttpEntity response_content = null;
		if (requestUrl.startsWith("/cms/"))
		{
			response_content = connectionManagerServer.unsubscribe(requestUrl, connection, request, response);
		}
		else if (requestUrl.startsWith("/cd/"))
		{
			response_content = contentDirectoryServer.unsubscribe(requestUrl, connection, request, response);
		}
		
		return response_content;
	}

	@Override
	public void setDeviceEnabled(boolean enabled) {
		this.mediaServerEnabled = enabled;
		
	}

	@Override
	public boolean getDeviceEnabled() {
		return this.mediaServerEnabled;
	}
	
	@Override
	public String getDeviceDescriptionURL()
	{
		// Relative path; clients combine it with the server address, and handleGet serves it.
		return "/DeviceDescription.xml";
	}
}
