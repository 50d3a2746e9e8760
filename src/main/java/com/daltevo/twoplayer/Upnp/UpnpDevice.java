/*
 * Represents one UPnP device, either found through an SSDP notification or built as a nested
 * sub-device from its parent's description. beginGetDeviceDescription fetches and parses the
 * description XML on a worker thread that is created on first use, then builds the sub-device and
 * service trees from it. Callers that arrive while a fetch is pending join a shared listener list
 * instead of starting another request. Sub-devices copy the parent's URL, name, host and status,
 * and setStatus pushes a status down the whole tree. Lookups search this device's services first
 * and then recurse into sub-devices, while uptime timestamps track broadcast activity and decide
 * when to move to a new description location.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.os.SystemClock;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UpnpDevice
{
	UpnpDeviceDescription description;
	UpnpDeviceStatus status;
	String hostAddress;
	String deviceUniqueName;
	URL deviceDescriptionURL;
	Context context;
	UpnpDevice[] subDevices;
	long lastBroadcastPacket;
	long lastNotificationAtThisAddress;
	long firstNotificationAtNewAddress;
	long deviceTimeout;
	Vector<IEndGetDeviceDescription> endGetDeviceDescriptionListeners;
	WorkerThread workerThread;
	int outstandingScpdRequests;
	UpnpService[] services = new UpnpService[0]; 
	UpnpDevice parentDevice;
	
	/**
	 * Each new instance takes the current value and advances it, so devices get 20, 21, 22 and so
	 * on, and the adapter reports these as item IDs.
	 */
	static long nextItemID = 20;
	
	long itemID = nextItemID++;
	public long getItemID()
	{
		return itemID;
	}
	
	private boolean isActive;
	public boolean getIsActive()
	{
		return isActive;
	}
	
	public void setIsActive(boolean value)
	{
		isActive = value;
	}
	
	
	public Context getContext()
	{
		return this.context;
	}
	
	
	/**
	 * A malformed location becomes an UpnpException; the device starts Offline with no description
	 * until beginGetDeviceDescription succeeds.
	 */
	public UpnpDevice(Context context, SsdpNotification notification) throws UpnpException
	{
		lastNotificationAtThisAddress = SystemClock.uptimeMillis();
		this.context = context;

		
		try
		{
			deviceDescriptionURL = new URL(notification.getLocation());
		}
		catch (MalformedURLException e)
		{
			throw new UpnpException("Malformed device information URL: " + notification.getLocation());
		}
		
		
		deviceUniqueName = notification.getDeviceUniqueName();
		hostAddress = notification.getHostAddress();
		status = UpnpDeviceStatus.Offline;
	}

	public UpnpDevice getParentDevice()
	{
		return parentDevice;
	}
	
	/**
	 * Identity and status come from the parent, and building the sub-devices here recurses, so one
	 * call creates the whole nested tree under this description.
	 */
	public UpnpDevice(UpnpDevice parentDevice, UpnpDeviceDescription deviceDescription) throws MalformedURLException
	{
		this.parentDevice = parentDevice;
		lastNotificationAtThisAddress = SystemClock.uptimeMillis();
		this.context = parentDevice.context;

		
		deviceDescriptionURL = parentDevice.deviceDescriptionURL;
		deviceUniqueName = parentDevice.deviceUniqueName;
		hostAddress = parentDevice.hostAddress;
		status = parentDevice.status;
		description = deviceDescription;
		
		CreateSubDevices(deviceDescription.getSubDeviceDescriptions());
		CreateServices(deviceDescription.getServiceDescriptions());
	}
	
	public UpnpDeviceStatus getStatus()
	{
		return status;
	}

	/**
	 * Recurses into every sub-device, so setting a root's status updates the whole tree.
	 */
	public void setStatus(UpnpDeviceStatus value)
	{
		status = value;
		if (getSubDevices() != null)
			for (UpnpDevice subDevice : getSubDevices())
				subDevice.setStatus(value);
	}

	public Object getManufacturer()
	{
		return description != null ? description.manufacturer : null;
	}

	public String getModelURL()
	{
		return description != null ? description.modelURL : null;
	}

	/**
	 * PNG is preferred, and JPEG is tried only when no PNG icon produced a URL.
	 */
	public URL getIconURL(int preferredWidth, int preferredHeigth)
	{
		URL result;
		result = getIconURL(preferredWidth, preferredHeigth, "image/png");
		if (result == null)
			result = getIconURL(preferredWidth, preferredHeigth, "image/jpeg");
		return result;
	}
	
	/**
	 * A size of -1 means any size in that dimension. Three passes run: an exact match, then the
	 * smallest icon at least twice the preferred size, and then, if none was found, the largest
	 * icon of that MIME type by area.
	 */
	public URL getIconURL(int preferredWidth, int preferredHeigth, String mimeType)
	{
		try
		{
			if (description == null ||  description.getIcons() == null)
				return null;
			
			// look for an exact match
			for (UpnpDeviceIcon icon : description.getIcons())
			{
				if (icon.getMimeType().contentEquals(mimeType) && (preferredWidth == -1 || icon.getWidth() == preferredWidth) && (preferredHeigth == -1 || icon.getHeight() == preferredHeigth))
					return MakeDeviceURL(icon.getURL());
			}
			
			// no exact match was found, look for the closest match
			int worseDisparity = Integer.MAX_VALUE;
			String iconURL = null;
			
			for (UpnpDeviceIcon icon : description.getIcons())
			{
				// With both sizes given, area is compared; with one given, only that dimension.
				// For (-1, 48) an icon 96 high qualifies and one 64 high does not, and the
				// shortest qualifying icon wins; with both -1 every icon scores 0, so the first of
				// that type wins.
				if (icon.getMimeType().contentEquals(mimeType) && (preferredWidth == -1 || icon.getWidth() >= preferredWidth * 2) && (preferredHeigth == -1 || icon.getHeight() >= preferredHeigth * 2))
				{
					int dimension = 0;
					if (preferredWidth != -1 && preferredHeigth != -1)
						dimension = icon.getHeight() * icon.getWidth();
					else if (preferredWidth != -1)
						dimension = icon.getWidth();
					else if (preferredHeigth != -1)
						dimension = icon.getHeight();
					if (dimension < worseDisparity)
					{
						worseDisparity = dimension; 
						iconURL = icon.getURL();
					}
				}
			}
			if (iconURL == null)
			{
				// Fallback: the largest icon of the MIME type by area, and on ties the first one
				// listed.
				worseDisparity = 0;
				
				for (UpnpDeviceIcon icon : description.getIcons())
				{
					if (icon.getMimeType().contentEquals(mimeType))
					{
						int dimension = icon.getWidth() * icon.getHeight();
						if (dimension > worseDisparity)
						{
							worseDisparity = dimension; 
							iconURL = icon.getURL();
						}
					}
				}
			}
	
			// Any exception in the search, such as a malformed icon URL, ends in the null return
			// below.
			if (iconURL != null)
				return MakeDeviceURL(iconURL);
			
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	public URL MakeDeviceURL(String path) throws MalformedURLException
	{
		if (description == null || Utility.isNullOrEmpty(description.getURLBase()))
			return new URL(deviceDescriptionURL, path);
		return new URL(new URL(description.getURLBase()), path);
	}
	
	
	/**
	 * One worker thread per device, created on first use; close() stops it and clears the field so
	 * a later call creates a new one.
	 */
	public WorkerThread getWorkerThread()
	{
		if (workerThread == null)
			workerThread = new WorkerThread("UPNPDevice worker thread");
		return workerThread;
	}

	public interface IEndGetDeviceDescription
	{
		public void OnGetDeviceDescription(Exception error, UpnpDeviceDescription description);
	}
	
	/**
	 * A cached description is handed straight to the callback on the caller's thread. Otherwise
	 * the first caller creates the listener list and queues the HTTP fetch, and later callers only
	 * add themselves to that list.
	 */
	public void beginGetDeviceDescription(final IEndGetDeviceDescription onEndGetDeviceDescription)
	{
		final URL deviceUrl = getDeviceDescriptionURL();
		
		if (description != null)
		{
			onEndGetDeviceDescription.OnGetDeviceDescription(null, description);
		}
		else
		{
			if (endGetDeviceDescriptionListeners != null)
				endGetDeviceDescriptionListeners.add(onEndGetDeviceDescription);
			else
			{
				endGetDeviceDescriptionListeners = new Vector<IEndGetDeviceDescription>();
				endGetDeviceDescriptionListeners.add(onEndGetDeviceDescription);
				getWorkerThread().Execute(new AsyncOperation()
				{
					UpnpDeviceDescription result;
					
					@Override
					public void run() throws Exception
					{
						HttpClient httpclient = TwoPlayerHttpClient.getInstance();
						HttpGet httpget = new HttpGet(deviceUrl.toString());
						httpget.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());
		            	
		        		try
		        		{
							HttpResponse response = httpclient.execute(httpget);
						    StatusLine status = response.getStatusLine();
						    // A non-200 response has its body consumed so HttpClient can release
						    // the connection, then an exception carries the status code and reason
						    // to onComplete.
						    if (status.getStatusCode() != HttpStatus.SC_OK)
						    {
						        if (response.getEntity() != null)
						            response.getEntity().consumeContent();
						        throw new Exception(
						                String.format("Http error %d - %s", status.getStatusCode(), status.getReasonPhrase()));
						    }
						    
		    				HttpEntity entity = response.getEntity();
		    				entity.getContentEncoding();
		    				Log.debug("Fetching device description: " + deviceUrl.toString());
		    				InputStream in = entity.getContent();
		    				Log.debug("Device description content received: " + deviceUrl.toString());
		    				String s = Utility.StreamToString(in);
		    				s = Utility.trimZeros(s);
		    				
	    	    			if (Log.getIsLogWriterEnabled())
	    		    			Log.io("deviceDescription", "", s);
		    				
	    	    			// A leading space is trimmed before parsing; the length check keeps
	    	    			// charAt from failing on an empty body.
	    	    			if (s.length() != 0)
	    	    				if (s.charAt(0) == ' ')
	    	    					s = s.trim();
	    	    			
		    				UpnpDeviceDescription description = UpnpDeviceDescription.Parse(s);
		    				Log.debug("Device description parsed: " + deviceUrl.toString());
		    				result = description;
						}
		        		catch (Exception e)
		        		{
		        			Log.error("Unexpected error parsing device description.", e);
		        			throw e;
		        		}
					}
					
					@Override
					public void onComplete(Exception e)
					{
						// On success the trees are built and outstandingScpdRequests is set to the
						// service count; listeners are notified here only when services exist,
						// while the list itself is kept.
						if (e == null)
						{
							description = result;
							 
							try
							{
								CreateSubDevices(result.getSubDeviceDescriptions());
								CreateServices(result.getServiceDescriptions());
								outstandingScpdRequests = services.length;
								if (services.length != 0)
									for (IEndGetDeviceDescription handler : endGetDeviceDescriptionListeners)
										handler.OnGetDeviceDescription(e, result);
							} catch (Exception e2)
							{
								e = e2;
							}
						}
						
						// The list is detached before notifying, so after a failure both
						// description and the list are null and the next call starts a fresh
						// request.
						if (e != null || services.length == 0)
						{
							Vector<IEndGetDeviceDescription> t = endGetDeviceDescriptionListeners;
							endGetDeviceDescriptionListeners = null;
							for (IEndGetDeviceDescription handler : t)
								handler.OnGetDeviceDescription(e, result);
						}
					}
				});
			}
		}	
	}
	
	public UpnpDevice[] getSubDevices()
	{
		return subDevices;
	}
	
	/**
	 * Each sub-description that fails to build is logged and skipped; afterwards subDevices is a
	 * non-null, possibly empty, array.
	 */
	protected void CreateSubDevices(UpnpDeviceDescription []subDeviceDescriptions)
	{
		
		Vector<UpnpDevice> result = new Vector<UpnpDevice>();
		
		if (subDeviceDescriptions != null)
			for (UpnpDeviceDescription d: subDeviceDescriptions)
				try
				{
					UpnpDevice newDevice = new UpnpDevice(this, d);
					result.add(newDevice);
				}
				catch (Exception e)
				{
					Log.debug("Invalid subdevice description.", e);
				}
		
		// create a typed array of all of the new sub devices
		
		UpnpDevice [] subdevices = new UpnpDevice[result.size()];
		subDevices = result.toArray(subdevices);
	}
	
	/**
	 * The array is filled locally and assigned only at the end, so if a UpnpService constructor
	 * throws, this.services keeps its previous contents.
	 */
	private void CreateServices(UpnpServiceDescription[] serviceDescriptions) throws MalformedURLException
	{
		UpnpService[] services = new UpnpService[serviceDescriptions == null ? 0 : serviceDescriptions.length];
		
		if (serviceDescriptions != null)
			for (int i = 0; i < serviceDescriptions.length; i++)
			{
				services[i] = new UpnpService(this, serviceDescriptions[i]); 
				services[i].setWorkerThread(workerThread);
			}
		
		this.services = services;
	}
	
	/**
	 * Every service is closed even if an earlier one throws, because each Throwable is swallowed.
	 */
	public void close()
	{
		
		if (workerThread != null)
		{
			workerThread.close();
			workerThread = null;
		}
		
		for (UpnpService service: services)
			try
			{
				service.close();
			}
			catch (Throwable e)
			{
			}
	}

	public String getHostAddress()
	{
		return hostAddress;
	}

	public String getDeviceUniqueName()
	{
		return deviceUniqueName;
	}

	public URL getDeviceDescriptionURL()
	{
		return deviceDescriptionURL;
	}

	public String getModelName()
	{
		return description != null ? description.modelName : null;
	}
	
	public String getDeviceType()
	{
		return description != null ? description.deviceType : null;
	}
	
	public String getDisplayName()
	{
		return description != null ? description.friendlyName : null;
	}
	
	private UpnpService[] getServices()
	{
		return services;
	}
	
	/**
	 * Exact type match, depth first: this device's services before any sub-device, and the first
	 * match wins.
	 */
	public UpnpService getService(String serviceUri)
	{
		for (UpnpService service: getServices())
			if (service.getServiceType().equals(serviceUri))
				return service;
		for (UpnpDevice subDevice: getSubDevices())
		{
			UpnpService result = subDevice.getService(serviceUri);
			if (result != null)
				return result;
		}

		return null;
	}

	public boolean getIsWDTVDevice()
	{
		if (description == null)
			return false;
		return description.modelName.startsWith("WD TV ");
	}

	public boolean receivingBroadcasts()
	{
		// True only within 30 seconds of the last onBroadcastReceived; a broadcast at uptime
		// 100000 ms keeps it true until 130000 ms.
		return (lastBroadcastPacket + 30 * 1000) > SystemClock.uptimeMillis();
	}
	
	public void onBroadcastReceived()
	{
		lastBroadcastPacket = SystemClock.uptimeMillis();
	}
	
	
	/**
	 * A switch needs the current address to have been silent for at least 10 s, and then 10 s of
	 * calls since the new address was first seen here. If the old address went quiet at t=0, a
	 * call at t=12 s records the first sighting, and a call at t=22 s returns true.
	 */
	public boolean shouldSwitchAddresses(String location)
	{
		if (location.equals(getDeviceDescriptionURL().toString()))
			return false;
		
		// if this packet is from the current device description URL, then we don't want to switch
		// if this packet is from a different device description URL, then we want to wait some period of time
		// before requesting a device description from the new location, to give the old packets a chance to be received
		
		long timeSinceLastNotification = SystemClock.uptimeMillis() - lastNotificationAtThisAddress;
		if (timeSinceLastNotification < 10 * 1000)
				return false;
	
		if (firstNotificationAtNewAddress ==  0)
			firstNotificationAtNewAddress = SystemClock.uptimeMillis();
		
		long timeSinceFirstNotification = SystemClock.uptimeMillis() - firstNotificationAtNewAddress;
		
		if (timeSinceFirstNotification >= 10 * 1000)
			return true;
			
		return false;
	}

	/**
	 * Only notifications from the current location refresh its timer and cancel a pending switch;
	 * a null location is ignored.
	 */
	public void onNotificationReceived(String location)
	{
		if (location == null)
			return;
		if (location.equals(getDeviceDescriptionURL().toString()))
		{
			lastNotificationAtThisAddress = SystemClock.uptimeMillis();
			firstNotificationAtNewAddress = 0;
		}
	}
	

	/**
	 * Prefix match on this device's type, then on any sub-device. This needs a loaded description,
	 * because getDeviceType returns null without one.
	 */
	public boolean hasMatchingDeviceType(String deviceTypeOrDescendent)
	{
		if (!getDeviceType().startsWith(deviceTypeOrDescendent))
		{
			for (UpnpDevice subDevice : getSubDevices())
				if (subDevice.hasMatchingDeviceType(deviceTypeOrDescendent))
					return true;
			return false;
		}
		return true;
	}
	
	/**
	 * Prefix match against every service type in this device and, recursively, its sub-devices.
	 */
	public boolean hasMatchingServiceType(String serviceTypeOrDescendent)
	{
		for (UpnpService service : getServices())
		{
			if (service.getServiceType().startsWith(serviceTypeOrDescendent))
				return true;
		}
	
		for (UpnpDevice subDevice : getSubDevices())
			if (subDevice.hasMatchingServiceType(serviceTypeOrDescendent))
				return true;
		return false;
	}

}
