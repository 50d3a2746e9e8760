package com.daltevo.twoplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.daltevo.twoplayer.Upnp.UpnpBrowser;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.imageloader.ImageLoader;

import java.util.Vector;

/**
 * Polls Wi-Fi every second and runs a UpnpBrowser while the device has a nonzero IP address. The
 * first bind also starts the service, so it outlives its bindings. It stops itself 3 s after the
 * last unbind.
 */
public class UpnpBrowserService extends Service
{
	private UpnpBrowser browser;
	
	private ConnectivityManager connectivityManager;
	WifiManager wifiManager;
	
	int currentIpAddress;
	
	private ImageLoader imageLoader;
	
	public interface BrowserServiceObserver
	{
		// receives the state of the browsing service
		public void onStateChanged(int state);
		
		// this is called when a connection to the Wi-Fi network is established.
		public void onWifiConnected(String SSID);
		
		// this is called when the connection to the Wi-Fi network is lost.
		public void onWifiDisconnected();
		
		// this is called when the SSID or the Wi-Fi address changes.
		// SSID is "" (the empty string) when there is no Wi-Fi connection.
		public void onWifiChanged(String SSID, int address);
		
		// this is called when UPnP browsing begins
		public void onBrowsingStarted(String SSID, UpnpBrowserService service);
		
		// this is called when browsing end
		public void onBrowsingStopped(UpnpBrowserService service);
	}
	
	Handler handler;
	
	// service is in the disconnected state
	public static final int DISCONNECTED_STATE = 0;
	
	// currentSSID is empty
	public static final int NO_WIFI_STATE = 1;
	// currentSSID is non-empty and scanning for UPnP devices
	public static final int SEARCHING_STATE = 2;
	
	/// currentSSID is non-empty = scanning has completed
	public static final int READY_STATE = 3;
	
	/// currentSSID is non-empty and no activity has occurred for a while
	public static final int IDLE_STATE = 4;
	
	// represents the current state of the browser service
	int serviceState = NO_WIFI_STATE;
	
	public int getServiceState()
	{
		return serviceState;
	}
	
	/**
	 * Acts only on a real change. Entering SEARCHING restarts the 6 s search timer, and any other
	 * state cancels it. The browser and all observers then get the new state.
	 */
	private void setServiceState(int value)
	{
		if (serviceState != value)
		{
			serviceState = value;
			
			
			
			if (serviceState == SEARCHING_STATE)
			{
				Log.info("Upnp Browser Service state = SEARCHING");
				
				startSearchTimer();
			}
			else
				cancelSearchTimer();
			
			if (serviceState == READY_STATE)
				Log.info("Upnp Browser Service state = READY");
				
			else if (serviceState == IDLE_STATE)
				Log.info("Upnp Browser Service state = IDLE");
			
			if (browser != null)
				browser.setServiceState(value);
			
			for (BrowserServiceObserver observer : observers.toArray(new BrowserServiceObserver[0]))
				observer.onStateChanged(value);
		}
	}
	
	boolean isVisible;
	private boolean canIdle;
	
	// this is called with true to indicate that the idle timer should be enabled 
	// and false for disabled.
	private void setCanIdle(boolean value)
	{
		if (canIdle != value)
		{
			canIdle = value;
			
			if (canIdle)
				startIdleTimer();
			else
			{
				cancelIdleTimer();
				
				// if we are idle, start searching again
				if (serviceState == IDLE_STATE)
					setServiceState(SEARCHING_STATE);
			}
		}
	}
	
	private void updateCanIdle()
	{
		// Idling is allowed only when no UI is visible, nothing is playing, and searching has
		// finished (READY or already IDLE).
		boolean value = !isVisible && !isPlaying && (serviceState == READY_STATE || serviceState == IDLE_STATE);
		
		setCanIdle(value);
	}
	
	
	/**
	 * Initial capacity 3. An increment of 0 makes the vector double its capacity when it grows.
	 */
	Vector<BrowserServiceObserver> observers = new Vector<BrowserServiceObserver>(3,0);

	
	/**
	 * A new observer gets the current state, SSID/address and, if a browser exists, a
	 * browsing-started call right away, so it does not wait for the next change.
	 */
	public void observe(BrowserServiceObserver notification)
	{
		synchronized(observers)
		{
			observers.add(notification);
		}
		
		notification.onStateChanged(getServiceState());
		
		notification.onWifiChanged(getCurrentSSID(), getCurrentWifiAddress());
		
		if (browser != null)
		{
			notification.onBrowsingStarted(getCurrentSSID(), this);
		}
	}
	
	public void unobserve(BrowserServiceObserver notification)
	{
		synchronized(observers)
		{
			observers.remove(notification);
		}
	}
	
	
	public ImageLoader getImageLoader()
	{
		return imageLoader;
	}
	
	
	
	// keeps track of how many bindings are holding the service
	int referenceCount;
	
	// set once the service has been started so it keeps running while unbound
	boolean serviceStarted;
	
	Handler closeTimerHandler = null;
	
	// this is called when it's time to close the upnp browser
	Runnable closeTimer = new Runnable()
	{
		public void run()
		{
			cleanUp();
			
			// this releases the service
			stopSelf();
		}
	};
	
	Runnable searchTimer = new Runnable()
	{
		public void run()
		{
			setServiceState(READY_STATE);
			
			updateCanIdle();
		}
	};
	
	private static final int IDLE_TIMEOUT = 45000;
	
	Runnable idleTimer = new Runnable()
	{
		public void run()
		{
			// IDLE still satisfies updateCanIdle, so the idle timer is not restarted. Leaving IDLE
			// happens only through setCanIdle(false), which switches back to SEARCHING.
			setServiceState(IDLE_STATE);
			
			updateCanIdle();
		}
	};	
	
	
	// These methods are used by the service interface to open and close the browser
	private void onOpen()
	{
		cancelCloseTimer();
		
		// Post-increment makes the check true only for the first binding. startService keeps the
		// service alive across unbinds, and serviceStarted is never reset here.
		if (referenceCount++ == 0 && !serviceStarted)
		{
			startService(new Intent(this, UpnpBrowserService.class));
			
			serviceStarted = true;
		}
	}
	
	// clean up the browser components
	private void cleanUp()
	{
		cancelSearchTimer();
		
		cancelWifiTimer();
		
		cancelCloseTimer();
		
		// close and delete the browser object
		if (browser != null)
		{
			browser.close();
			browser = null;
			
			// DISCONNECTED is set only when a browser existed.
			setServiceState(DISCONNECTED_STATE);
		}
		
		// close the image cache
		if (imageLoader != null)
		{
			imageLoader.close();
			imageLoader = null;
		}
	}
	
	private void startCloseTimer()
	{
		cancelCloseTimer();
		
		// add a delay before actually closing
		handler.postDelayed(closeTimer, 3000);
	}
	
	private void cancelCloseTimer()
	{
		handler.removeCallbacks(closeTimer);
	}
	
	private void startSearchTimer()
	{
		cancelSearchTimer();
		
		// switch to the ready state after 6 seconds of searching
		handler.postDelayed(searchTimer, 6000);
	}
	
	private void cancelSearchTimer()
	{
		handler.removeCallbacks(searchTimer);
	}
	
	private void cancelIdleTimer()
	{
		handler.removeCallbacks(idleTimer);
	}

	private void startIdleTimer()
	{
		cancelIdleTimer();
		
		handler.postDelayed(idleTimer, IDLE_TIMEOUT);
	}
	
	private void onClose()
	{
		// When the last binding goes away, closing is delayed 3000 ms. A bind in that window
		// cancels the close in onOpen.
		if (--referenceCount == 0)
		{
			startCloseTimer();
		}
	}
	
	public UpnpBrowserService() 
	{
		super();
	}
	
	public void watch(String uniqueServiceID, UpnpDeviceObserver callBack)
	{
		try 
		{
			browser.Watch(uniqueServiceID, callBack);
		} 
		catch (UpnpException eUpnp)
		{
			eUpnp.printStackTrace();
		}
	}
	
	public void unwatch(UpnpDeviceObserver callBack)
	{
		browser.Unwatch(callBack);
	}
	
	
	@Override
	public void onCreate() 
	{
		handler = new Handler();
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// poll the Wi-Fi connection information every second
		startWifiTimer();
		// Polls once immediately so the SSID and state are set before the first 1 s tick.
		pollWifi();
		
		// try and get the Image Loader
		try
		{
			imageLoader = new ImageLoader(this);
		}
		catch (Throwable eImageLoader)
		{
			// On failure imageLoader stays null, and getImageLoader returns null.
			Log.debug("Can't open media cache database.", eImageLoader);
		}
	}
	
	private void StopBrowsing()
	{
		if (browser == null)
			return;
		
		browser.close();
		
		// Notifies from a copy, so an observer can unobserve inside its callback without
		// disturbing the loop.
		BrowserServiceObserver []notifyArray = new BrowserServiceObserver[observers.size()];
		
		notifyArray = observers.toArray(notifyArray);

		for (BrowserServiceObserver observer : notifyArray)
			observer.onBrowsingStopped(this);
		
		// delete the browser 
		browser = null;
	}
	
	private void StartBrowsing()
	{
		// Any SSID or address change tears down the old browser first. Observers then see stopped
		// followed by started.
		StopBrowsing();
		
		// start a new browser
		browser = new UpnpBrowser(this);
		
		setServiceState(SEARCHING_STATE);
		
		// setServiceState starts the timer only on a state change. This call restarts it when the
		// state was already SEARCHING.
		startSearchTimer();
		
		BrowserServiceObserver []notifyArray = new BrowserServiceObserver[observers.size()];
		
		notifyArray = observers.toArray(notifyArray);

		for (BrowserServiceObserver observer : notifyArray)
			observer.onBrowsingStarted(getCurrentSSID(), this);
	}
	
	
	Handler wifiTimerHandler = null;
	
	private void startWifiTimer()
	{
		cancelWifiTimer();
		
		wifiTimerHandler = new Handler();
		wifiTimerHandler.postDelayed(wifiTimer, 1000);
	}
	
	private void cancelWifiTimer()
	{
		if (wifiTimerHandler != null)
		{
			wifiTimerHandler.removeCallbacks(wifiTimer);
			wifiTimerHandler = null;
		}
	}
	
	Runnable wifiTimer = new Runnable()
	{
		public void run()
		{
			pollWifi();
			
			// Reschedules itself every second until cancelWifiTimer removes it.
			wifiTimerHandler.postDelayed(this, 1000);
		}
	};
	
	String currentSSID = "";
	
	public String getCurrentSSID()
	{
		return currentSSID;
	}
	
	public int getCurrentWifiAddress()
	{
		return currentIpAddress;
	}
	
	private void setSSID(String SSID, int address)
	{
		// Address 0 means no IP, so browsing stops. Any other new address or SSID restarts
		// browsing.
		if (!currentSSID.equals(SSID) || address != currentIpAddress)
		{
			Log.inputEvent("wifi", "%d %s", address, SSID);
			
			currentSSID = SSID;
			currentIpAddress = address;
			
			if (currentIpAddress != 0)
				StartBrowsing();
			else
			{
				StopBrowsing();
				
				setServiceState(NO_WIFI_STATE);
			}
			
			updateCanIdle();
			
			// notify the observers
			for (BrowserServiceObserver observer : observers.toArray(new BrowserServiceObserver[0]))
				observer.onWifiChanged(currentSSID, currentIpAddress);
		}
	}
	
	private void pollWifi()
	{
		String SSID = null;
		int address = 0;
		
		if (wifiManager.isWifiEnabled())
		{
			WifiInfo info = wifiManager.getConnectionInfo();
			
			if (info != null)
			{
				// get the SSID 
				SSID = info.getSSID();
				
				// strip the quotes (if present)
				if (SSID != null)
				{
					// Strips surrounding quotes, for example "\"net\"" becomes net.
					if (SSID.startsWith("\"") && SSID.endsWith("\""))
						SSID = SSID.substring(1, SSID.length() - 1);
				}
				
				// get the local address
				address = info.getIpAddress();
			}
		}
		
		// Null becomes "", so currentSSID is never null and equals() in setSSID cannot throw.
		if (SSID == null)
			SSID = "";
		
		setSSID(SSID, address);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		onOpen();
		return new LocalBinder<UpnpBrowserService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		super.onUnbind(intent);

		onClose();
		
		// Returning true makes Android call onRebind for later binds, which counts the binding
		// again through onOpen.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) 
	{
		onOpen();
	}
	
	@Override
	public void onDestroy() 
	{
		cleanUp();
		
		super.onDestroy();
	}
	
	public void setVisible(boolean value)
	{
		if (isVisible != value)
		{
			isVisible = value;
			
			updateCanIdle();
		}
	}
	
	public void scanForDevices()
	{
		// Has no effect when already SEARCHING, and the search timer is not restarted.
		setServiceState(SEARCHING_STATE);
		
		updateCanIdle();
	}

	
	boolean isPlaying;
	
	public void setIsPlaying(boolean value)
	{
		if (isPlaying != value)
		{
			isPlaying = value;
			
			updateCanIdle();
		}
	}
}
