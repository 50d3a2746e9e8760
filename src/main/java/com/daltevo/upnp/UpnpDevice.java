/*
 * Models one discovered UPnP device or sub-device. A root device is created from an SSDP
 * notification with only an address, then beginGetDeviceDescription fetches and parses its
 * description on a per-device worker thread and builds sub-devices and UpnpService objects from
 * it. Until that description is set, the description getters return null. The device also records
 * notification and broadcast times, used to judge whether it is still heard and when to move to a
 * new description URL. Status changes propagate down the sub-device tree, and service lookups
 * search the device's own services before its sub-devices.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.os.SystemClock;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.WorkerThread;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netplayer.OkHttpClientInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpnpDevice {	
	/**
	 * Model URLs compared exactly by the static checks at the end of the class.
	 */
	private static final String MEDIACENTER_MODEL_URL = "http://go.microsoft.com/fwlink/?LinkId=105926";
	private static final String GALAXY_TAB_SERVER_MODEL_URL = "http://www.sec.co.kr";
	private static final String WDTVLIVE_MODEL_URL = "http://www.wdtvlive.com/";

	UpnpDeviceDescription description;
	UpnpDeviceStatus status;
	String deviceUniqueName;
	String hostAddress;
	URL deviceDescriptionURL;
    /**
     * Uptime of the last notification carrying the current description URL; together with
     * firstNotificationAtNewAddress it drives shouldSwitchAddresses.
     */
    long lastNotificationAtThisAddress;
	/**
	 * Uptime of the first notification seen at a different URL, or 0 when no switch is pending.
	 */
	long firstNotificationAtNewAddress;
    long lastBroadcastPacket;
    /**
     * Starts empty so lookups and close can loop over it before any description has been loaded.
     */
    UpnpService[] services = {};
	UpnpDevice[] subDevices;
	long deviceTimeout;
	/**
	 * Non-null while a description fetch is in flight; later callers queue here instead of
	 * starting a second request.
	 */
	ArrayList<IEndGetDeviceDescription> endGetDeviceDescriptionListeners;
	UpnpDevice parentDevice;
    long itemID;
    /**
     * Shared counter; each constructed device takes the next value as its itemID, starting at 20.
     */
    static long nextItemID = 20;
	private boolean isActive;
    Context context;
	WorkerThread workerThread;
	int outstandingScpdRequests;

	public long getItemID()
	{
		return itemID;
	}

	public boolean getIsActive() {
		return isActive;
	}
	public void setIsActive(boolean value) {
		isActive = value;
	}

	public Context getContext() {
		return context;
	}

    /**
     * The notification's Location must parse as a URL or construction fails with UpnpException;
     * the device starts Offline with no description.
     */
    public UpnpDevice(Context context, SsdpNotification ssdpNotification) throws UpnpException
    {
        itemID = nextItemID++;
        lastNotificationAtThisAddress = SystemClock.uptimeMillis();
        this.context = context;
        try {
            this.deviceDescriptionURL = new URL(ssdpNotification.getLocation());
        } catch (MalformedURLException e) {
            throw new UpnpException("Malformed device information URL: " + ssdpNotification.getLocation());
        }

        deviceUniqueName = ssdpNotification.getDeviceUniqueName();
        hostAddress = ssdpNotification.getHostAddress();
        status = UpnpDeviceStatus.Offline;
    }

	public UpnpDevice getParentDevice()	{
		return parentDevice; 
	}

    /**
     * Inherits the parent's context, description URL, unique name, host and status, so URLs
     * without a URLBase resolve against the root's description URL, then recursively builds its
     * own sub-devices and services.
     */
    public UpnpDevice(UpnpDevice parentDevice, UpnpDeviceDescription deviceDescription) throws MalformedURLException {
        itemID = nextItemID++;
		this.parentDevice = parentDevice;
        lastNotificationAtThisAddress = SystemClock.uptimeMillis();
        context = parentDevice.context;
        deviceDescriptionURL = parentDevice.deviceDescriptionURL;
        deviceUniqueName = parentDevice.deviceUniqueName;
        hostAddress = parentDevice.hostAddress;
        status = parentDevice.status;   
		
		description = deviceDescription;
        CreateSubDevices(description.getSubDeviceDescriptions());
        CreateServices(description.getServiceDescriptions());
    }
    
    public UpnpDeviceStatus getStatus() {
		return status;
	}

	/**
	 * getSubDevices is null until a description has been processed, hence the check before
	 * recursing.
	 */
	public void setStatus(UpnpDeviceStatus value) {
		status = value;
		
		if (getSubDevices() != null)
			for (UpnpDevice subDevice : getSubDevices())
				subDevice.setStatus(value);
				
	}

    public Object getManufacturer() {
		if (description != null)
			return description.manufacturer;
		return null;
	}
	
	public String getModelURL() {
		if (description != null)
			return description.modelURL;
		return null;
	}

	/**
	 * JPEG is tried only when no PNG icon yields a URL.
	 */
	public URL getIconURL(int preferredWidth, int preferredHeight) {
		URL iconURL = getIconURL(preferredWidth, preferredHeight, "image/png");
		if (iconURL == null)
			iconURL = getIconURL(preferredWidth, preferredHeight, "image/jpeg");
		
		return iconURL;
	}

    /**
     * Three passes: an exact size match, else the smallest icon at least twice the preferred size,
     * else the largest icon of the type; -1 for a dimension means any. For 48x48 with PNG icons of
     * 64, 120 and 256 square, none matches exactly, 120 and 256 meet the 96 minimum, and 120
     * (14400 pixels) wins. Any exception yields null.
     */
    public URL getIconURL(int preferredWidth, int preferredHeight, String mimeType) {
		try {
			if (description != null) {
                if (description.getIcons() == null)
                    return null;

                {
                    for (UpnpDeviceIcon icon : description.getIcons()) {
                        boolean matches = true;
                        if (!icon.getMimeType().contentEquals(mimeType))
                            matches = false;
                        else if ((preferredWidth != -1) && icon.getWidth() != preferredWidth)
                            matches = false;
                        else if ((preferredHeight != -1) && icon.getHeight() != preferredHeight)
                            matches = false;

                        if (matches)
                            return MakeDeviceURL(icon.getURL());
                    }
                }

                String bestFitAtLeast2XURL = null;
                {
                    int bestFitAtLeast2XSize = Integer.MAX_VALUE;
					for (UpnpDeviceIcon icon : description.getIcons()) {
						if (!icon.getMimeType().contentEquals(mimeType))
							continue;
						if ((preferredWidth != -1) && icon.getWidth() < preferredWidth*2)
							continue;
						if ((preferredHeight != -1) && icon.getHeight() < preferredHeight*2)
							continue;

                        // Area when both dimensions are given, one side when only one is; 0 when
                        // neither, which keeps the first qualifying icon.
                        int size = 0;
						if (preferredWidth != -1 && preferredHeight != -1)
							size = icon.getHeight()*icon.getWidth();
						else if (preferredWidth != -1)
							size = icon.getWidth();
						else if (preferredHeight != -1)
							size = icon.getHeight();

						if (size < bestFitAtLeast2XSize) {
							bestFitAtLeast2XSize = size;
							bestFitAtLeast2XURL = icon.getURL();
						}
					}
                }

				// Last resort when no icon is large enough: the largest area of the requested
				// type, whatever its size.
				if (bestFitAtLeast2XURL == null) {
					int largestSize = 0;
					for (UpnpDeviceIcon icon : description.getIcons()) {
						if (!icon.getMimeType().contentEquals(mimeType))
							continue;

						int size = icon.getWidth()*icon.getHeight();
						if (size > largestSize) {
							largestSize = size;
							bestFitAtLeast2XURL = icon.getURL();
						}
					}
				}

				if (bestFitAtLeast2XURL != null)
                    return MakeDeviceURL(bestFitAtLeast2XURL);
			}
		} catch (Exception e)
		{
		}

		return null;    	
    }
    
    /**
     * Uses URLBase when the description supplies a non-empty one, otherwise the description URL,
     * so a relative path like icons/a.png resolves beside the description file.
     */
    public URL MakeDeviceURL(String relativeURL) throws MalformedURLException {
        if (description != null && !Utility.isNullOrEmpty(description.getURLBase()))
            return new URL(new URL(description.getURLBase()), relativeURL);
        return new URL(deviceDescriptionURL, relativeURL);
    }

	/**
	 * Created lazily on first use and kept until close.
	 */
	public WorkerThread getWorkerThread() {
		if (workerThread == null)
			workerThread = new WorkerThread("UPNPDevice worker thread");
		return workerThread;
	}

	public interface IEndGetDeviceDescription {
		void OnGetDeviceDescription(Exception ex, UpnpDeviceDescription deviceDescription);
	}
	/**
	 * A cached description is returned synchronously; otherwise the caller joins an in-flight
	 * fetch or starts one, and every queued listener gets the result or error from onComplete.
	 */
	public void beginGetDeviceDescription(final IEndGetDeviceDescription endGetDeviceDescription) {
		final URL deviceUrl = getDeviceDescriptionURL();
		if (description != null) { 
			endGetDeviceDescription.OnGetDeviceDescription(null, description);
			return;
		}

		if (endGetDeviceDescriptionListeners != null) {
			endGetDeviceDescriptionListeners.add(endGetDeviceDescription);
			return;
		}
		endGetDeviceDescriptionListeners = new ArrayList<IEndGetDeviceDescription>();
		endGetDeviceDescriptionListeners.add(endGetDeviceDescription);

		getWorkerThread().execute(new AsyncOperation() {
			UpnpDeviceDescription result;

			@Override
			public void run() throws Exception {
                final OkHttpClient client = OkHttpClientInstance.getInstance();
                final Request.Builder builder = new Request.Builder();
                builder.url(deviceUrl.toString());
                // Asks the server to close the connection after this one response.
                builder.addHeader("Connection", "close");
                builder.addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(UpnpDevice.this.context));

                try {
                    final Response response = client.newCall(builder.build()).execute();
                    // Any status other than 200 closes the response and fails with its code and
                    // message.
                    if (response.code() != HttpStatus.SC_OK) {
                        response.close();
                        throw new HttpErrorException(response.code(), response.message());
                    }

                    try (final ResponseBody body = response.body()) {
                        Log.debug("Fetching device description: " + deviceUrl.toString());

                        // The body is read fully through the wrapped stream and passed through
                        // Utility.trimZeros; try-with-resources closes it.
                        final String deviceDescription = Utility.trimZeros(Utility.StreamToString(OkHttpClientInstance.wrapInputStream(body, body.byteStream())));
                        if (Log.getIsLogWriterEnabled())
                            Log.io("deviceDescription", "", deviceDescription);

                        // Only text whose first character is a space is trimmed; the Server
                        // response header is handed to the parser as well.
                        result = UpnpDeviceDescription.parse(
                            deviceDescription.length() != 0 && deviceDescription.charAt(0) == ' ' ? deviceDescription.trim() : deviceDescription,
                            response.header("Server"));
                        Log.debug("Device description parsed: " + deviceUrl.toString());
                    }
                } catch (Exception e) {
                    // Logged and rethrown so onComplete receives the error.
                    Log.error("Unexpected error parsing device description.", e);
                    throw e;
                }
			}

			@Override
			public void onComplete(Exception error) {
				if (error == null) {
					try {
						// Stored before the children are built, because CreateServices reads its
						// URLBase and later calls return it directly.
						description = result;
						CreateSubDevices(description.getSubDeviceDescriptions());
						CreateServices(result.getServiceDescriptions());
						// outstandingScpdRequests starts at the service count; when services exist
						// the listeners are told here and the list stays set.
						outstandingScpdRequests = services.length;
						if (services.length != 0)
							for (IEndGetDeviceDescription handler : endGetDeviceDescriptionListeners)
								handler.OnGetDeviceDescription(error, result);
					}
					catch (Exception ex) {
						error = ex;
					}
				}
				// On error or with no services, the list is detached before notifying, so a later
				// call after a failed fetch starts a new one.
				if (error != null || services.length == 0) {
					ArrayList<IEndGetDeviceDescription> listeners = endGetDeviceDescriptionListeners;
					endGetDeviceDescriptionListeners = null;
					for (IEndGetDeviceDescription handler : listeners)
						handler.OnGetDeviceDescription(error, result);
				}
			}
		});
	}
	
	public UpnpDevice[] getSubDevices() {
		return subDevices; 
	}

	/**
	 * Invalid sub-descriptions are logged and skipped, so subDevices ends up non-null, possibly
	 * empty.
	 */
	protected void CreateSubDevices(UpnpDeviceDescription[] deviceDescriptions) {
        ArrayList<UpnpDevice> subDevicesAL = new ArrayList<UpnpDevice>();
		if (deviceDescriptions != null)
        for (UpnpDeviceDescription deviceDescription : deviceDescriptions) {
            try {
                UpnpDevice device = new UpnpDevice(this, deviceDescription);
                subDevicesAL.add(device);
            }
            catch (Exception e) {
                Log.debug("Invalid subdevice description.", e);
            }
        }
        subDevices = subDevicesAL.toArray(new UpnpDevice[subDevicesAL.size()]);
    }

    /**
     * Each service gets this device's URLBase and the current workerThread value, passed without
     * creating one; a bad URL throws MalformedURLException before services is replaced.
     */
    private void CreateServices(UpnpServiceDescription[] serviceDescriptions) throws MalformedURLException {
        UpnpService[] tmpServices = new UpnpService[serviceDescriptions == null ? 0 : serviceDescriptions.length];
        if (serviceDescriptions != null)
        for (int i = 0; i < serviceDescriptions.length; i++) {
            UpnpServiceDescription serviceDescription = serviceDescriptions[i];
            tmpServices[i] = new UpnpService(
                    getContext(),
                    description.getURLBase(),
                    serviceDescription.getServiceType(),
                    serviceDescription.getServiceId(),
                    serviceDescription.getScpdURL(),
                    serviceDescription.getControlURL(),
                    serviceDescription.getEventSubURL());
			tmpServices[i].setWorkerThread(workerThread);
        }
        services = tmpServices;
    }

	/**
	 * The worker thread is closed first, then each service, ignoring any Throwable so one failing
	 * service does not stop the rest.
	 */
	public void close()
	{
		if (workerThread != null)
		{
			workerThread.close();
			workerThread = null;
		}

		for (UpnpService service : services)
			try {
				service.close();
			}
			catch (Throwable t)	{}
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public String getDeviceUniqueName() {
		return deviceUniqueName;
	}

	public URL getDeviceDescriptionURL() {
		return deviceDescriptionURL;
	}

	public String getModelName() {
		if (description != null)
			return description.modelName;
		return null; 
	}

	public String getDeviceType() {
		if (description != null)
			return description.deviceType;
		return null;
	}

	public String getDisplayName() {
		if (description != null)
			return description.friendlyName;
		return null;
	}

	private UpnpService[] getServices() {
		return services;
	}
	
	/**
	 * Exact type match among own services first, then a depth-first search of sub-devices; null
	 * when nothing matches.
	 */
	public UpnpService getService(String serviceType) {	
		for (UpnpService service : getServices())
			if (service.getServiceType().equals(serviceType))
				return service;
		
		for (UpnpDevice subDevice : getSubDevices()) {
			UpnpService service = subDevice.getService(serviceType);
			if (service != null)
				return service;
		}
		
		return null;
	}

	public boolean getIsWDTVDevice() {
		if (description == null)
			return false;
		
		if (description.modelName.startsWith("WD TV "))
			return true;

		return false;
	}

	/**
	 * True while the last broadcast arrived under 30000 ms of uptime ago; a device never heard
	 * keeps 0 and reads false once uptime passes 30 seconds.
	 */
	public boolean receivingBroadcasts() {
		return lastBroadcastPacket + 1000*30 > SystemClock.uptimeMillis(); 
	}

	public void onBroadcastReceived() {
		lastBroadcastPacket = SystemClock.uptimeMillis();		
	}
	
	/**
	 * The current URL must be silent for 10 seconds and the new one seen for at least 10 seconds:
	 * the first qualifying call only records the time and returns false, and a call 10 seconds
	 * later returns true unless onNotificationReceived cleared the timer.
	 */
	public boolean shouldSwitchAddresses(String newDeviceDescriptionURL) {
		// Don't touch a device description we already know about.
		if (newDeviceDescriptionURL.equals(getDeviceDescriptionURL().toString()))
			return false;

		// Don't switch while the current address has had a notification within the last 10 seconds.
		if (SystemClock.uptimeMillis() - lastNotificationAtThisAddress < 1000*10)
			return false;

		// Don't switch address until at least 10 seconds after we first get a notification at the new address.
        if (firstNotificationAtNewAddress == 0) {
            firstNotificationAtNewAddress = SystemClock.uptimeMillis();
            return false;
        }
        else if (SystemClock.uptimeMillis() - firstNotificationAtNewAddress < 1000*10)
            return false;
		
		return true;
	}
	
	/**
	 * A notification at the current URL refreshes its timestamp and cancels any pending switch.
	 */
	public void onNotificationReceived(String deviceDescriptionURL) {
		if (deviceDescriptionURL != null && deviceDescriptionURL.equals(getDeviceDescriptionURL().toString())) {
			lastNotificationAtThisAddress = SystemClock.uptimeMillis();
			firstNotificationAtNewAddress = 0;
		}
	}

	/**
	 * Prefix match, so a type given without its version, ending in the colon, matches any version;
	 * sub-devices are searched recursively.
	 */
	public boolean hasMatchingDeviceType(String deviceType) {
		if (getDeviceType().startsWith(deviceType))
			return true;
		
		for (UpnpDevice subDevice : getSubDevices())
			if (subDevice.hasMatchingDeviceType(deviceType))
				return true;
		
		return false;
	}

	/**
	 * Prefix match over own services, then recursively over sub-devices.
	 */
	public boolean hasMatchingServiceType(String serviceType) {
		for (UpnpService service : getServices())
			if (service.getServiceType().startsWith(serviceType))
				return true;
		
		for (UpnpDevice subDevice : getSubDevices()) {
			if (subDevice.hasMatchingServiceType(serviceType))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Exact comparison of the description's model URL with a constant; false when no description
	 * or model URL is known.
	 */
	public static boolean isWDTvLive(UpnpDevice device) {
		return device.getModelURL() != null && WDTVLIVE_MODEL_URL.contentEquals(device.getModelURL());
	}

	public static boolean IsMediaPlayerDevice(UpnpDevice device) {
		return device.getModelURL() != null && MEDIACENTER_MODEL_URL.contentEquals(device.getModelURL());
	}

	public static boolean IsGalaxyTabServer(UpnpDevice device) {
		return device.getModelURL() != null && GALAXY_TAB_SERVER_MODEL_URL.contentEquals(device.getModelURL());
	}
}
