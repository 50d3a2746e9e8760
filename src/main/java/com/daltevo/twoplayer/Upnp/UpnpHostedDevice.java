/*
 * Answers HTTP requests for one hosted UPnP device. handleRequest routes by URI path to a device
 * description built from a raw XML template, to one of four raw icon resources, or to the
 * connection manager service, and throws a 404 UpnpHttpException for any other path. The
 * description's placeholders are filled with the friendly name, an identifier kept in default
 * shared preferences, the platform ANDROID_ID as serial number, and the server's base address. The
 * identifier lives in a static field, so all instances in the process share one value once it is
 * loaded.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.daltevo.twoplayer.R;
import com.daltevo.twoplayer.Utility;
import com.daltevo.upnp.UpnpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class UpnpHostedDevice
{
    private UpnpServer server;
    Context context;
    /**
     * Cached by getFriendlyName and null until its first call; it is guarded by the static
     * usnLock, not by this instance alone.
     */
    String deviceName;
    /**
     * Set to an empty array by the constructor and returned as is by getSsdpQualifiers.
     */
    String[] ssdpQualifiers;
    private UpnpConnectionManagerService connectionManagerService;
    
    public UpnpHostedDevice(UpnpServer server, Context context)
    {
        this.server = server;
        this.context = context;
        
        // Both calls are made for their side effect of filling the cached identifier and name; the
        // returned strings are discarded.
        getDeviceUSN();
        getFriendlyName();
        
        connectionManagerService = new UpnpConnectionManagerService(context);
        this.ssdpQualifiers = new String[] {};
    }
    
    public String[] getSsdpQualifiers()
    {
        return ssdpQualifiers;
    }
    
    public Context getContext()
    {
        return context;
    }
    
    /**
     * The Content-Type header is added before the template is read, so an IOException while
     * reading, which is only printed, leaves a response that has the header and no body.
     */
    void sendDeviceDescription(UpnpServer.Response response)
    {
        InputStream         stream      = getContext().getResources().openRawResource(R.raw.device_description);
        
        response.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        
        try
        {
            String              xml         = Utility.StreamToString(stream);

            // String.replace swaps every occurrence of each placeholder, not just the first, and
            // each value goes through XmlHelpers.EncodeXmlText before it is inserted.
            xml = xml.replace("$(DEVICENAME)",      XmlHelpers.EncodeXmlText(getFriendlyName()));
            xml = xml.replace("$(UDN)",             XmlHelpers.EncodeXmlText(getDeviceUSN()));
            xml = xml.replace("$(SERIALNUMBER)",    XmlHelpers.EncodeXmlText(getDeviceSerialNumber()));
            xml = xml.replace("$(BASEADDRESS)",     XmlHelpers.EncodeXmlText(getBaseAddress()));

        
            response.write(xml);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private String getBaseAddress()
    {
        return server.getBaseAddress();
    }
    
    /**
     * If ANDROID_ID is null or empty, the literal "unknown" is used, so the serial number
     * placeholder never gets an empty value.
     */
    private String getDeviceSerialNumber()
    {
        String serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        if(Utility.isNullOrEmpty(serialNumber))
            serialNumber = "unknown";
        
        return serialNumber;
    }
    
    /**
     * On the first call in the process it reads PREF_DEVICEUSN; if that is absent it makes a
     * random UUID, prefixes "uuid:" (giving "uuid:" plus the 36-character UUID text) and stores
     * it, so later launches reuse the same value. The method locks the instance, but only the
     * static usnLock orders access across different instances, because the cached field is static.
     */
    synchronized String getDeviceUSN()
    {
        synchronized(usnLock)
        {
            if(deviceUSN == null)
            {
                SharedPreferences   prefs   = PreferenceManager.getDefaultSharedPreferences(context);
                
                deviceUSN = prefs.getString("PREF_DEVICEUSN", null);
                
                if(deviceUSN == null)
                {
                    UUID newId = UUID.randomUUID();
                    
                    deviceUSN = "uuid:" + newId.toString();
                    
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_DEVICEUSN", deviceUSN);
                    // commit writes synchronously, so the new identifier is stored before it is
                    // returned to the caller.
                    editor.commit();
                }
            }
            
            return deviceUSN;
        }
    }
    
    /**
     * Shared by every instance and null until getDeviceUSN first runs.
     */
    private static String deviceUSN;
    private static Object usnLock = new Object();

    /**
     * Uses PREF_DEVICENAME when it is set and otherwise Build.MODEL, without writing the fallback
     * back. Once cached, the name is returned without reading the preference again.
     */
    private synchronized String getFriendlyName()
    {
        synchronized(usnLock)
        {
            if(deviceName == null)
            {
                SharedPreferences       prefs   = PreferenceManager.getDefaultSharedPreferences(context);
                
                deviceName = prefs.getString("PREF_DEVICENAME", null);
                
                if(deviceName == null)
                {
                    deviceName = Build.MODEL;
                }
            }
            
            return deviceName;
        }
    }

    /**
     * Only the path part of the request is matched, so a query string is ignored.
     * "/DeviceDescription.xml" must match exactly, while "/icon" and "/cms" are prefixes:
     * "/cms/control?x=1" gives the path "/cms/control" and goes to the connection manager, which
     * gets the unparsed headers.
     */
    public void handleRequest(HttpHeaders headers, InputStream stream, UpnpServer.Response response) throws UpnpException
    {
        String      path;
        String      tmp     = headers.getRequest();
        Uri         uri     = Uri.parse(tmp);
        path = uri.getPath();
        
        if(path.equals("/DeviceDescription.xml"))
        {
            sendDeviceDescription(response);
        }
        else if(path.startsWith("/icon"))
        {
            sendDeviceIcon(path, response);
        }
        else if(path.startsWith("/cms"))
        {
            connectionManagerService.serviceRequest(headers, stream, response);
        }
        else
        {
            throw new UpnpHttpException(404, "Page not found.");
        }
    }

    /**
     * Four exact paths map to a resource and content type; any other path is refused with 404
     * before a resource is opened.
     */
    private void sendDeviceIcon(String path, UpnpServer.Response response) throws UpnpException
    {
        InputStream stream;

        int         resourceId;
        
        if(path.equals("/icon/icon48.jpg"))
        {
            response.addHeader("Content-Type", "image/jpeg");
            resourceId = R.raw.upnp_icon48_jpg;
        }
        else if(path.equals("/icon/icon120.jpg"))
        {
            response.addHeader("Content-Type", "image/jpeg");
            resourceId = R.raw.upnp_icon120_jpg;
        }
        else if(path.equals("/icon/icon48.png"))
        {
            response.addHeader("Content-Type", "image/png");
            resourceId = R.raw.upnp_icon48;
        }
        else if(path.equals("/icon/icon120.png"))
        {
            response.addHeader("Content-Type", "image/png");
            resourceId = R.raw.upnp_icon120;
        }
        else
            throw new UpnpHttpException(404, "File not found.");

        stream = getContext().getResources().openRawResource(resourceId);
        // A single read of up to 50 * 1024 = 51200 bytes is made, and the count it returns is what
        // gets written as the body.
        byte[] buffer = new byte[50 * 1024];
        
        int read;
        
        try
        {
            read = stream.read(buffer, 0, buffer.length);
        
            response.writeBinary(buffer, 0, read);   
        }
        catch(Exception e)
        {
            // Any failure while reading or writing is logged and reported as 501; the finally
            // block closes the resource stream on both paths.
            com.daltevo.twoplayer.Log.error("Unexpected error serving UPNP device icon.", e);
            throw new UpnpHttpException(501, "Internal device error.");
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
