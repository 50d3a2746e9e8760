/*
 * Shows the app's preferences from an XML resource and turns the "devices" sub-screen on or off to
 * match the Wi-Fi state. onCreate disables that screen and binds to UpnpBrowserService through
 * TwoPlayerServiceConnection. Once the service connects, the activity registers a browser observer
 * and two device observers, then reads the current SSID and address to set the screen. Later Wi-Fi
 * changes reach updateWifiState through onWifiChanged. onDestroy disconnects the binding, and
 * Disconnect runs onDisconnected, which unwatches both device observers before the binding is
 * released.
 */
package com.daltevo.twoplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;

public class TwoPlayerPreferenceActivity extends PreferenceActivity {
	PreferenceScreen deviceScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
        deviceScreen = (PreferenceScreen)findPreference("devices");
        // findPreference returns null if the resource has no "devices" key. Otherwise the screen
        // stays disabled until the service reports a usable network.
        if (null != deviceScreen)
        	deviceScreen.setEnabled(false);
        bindToUpnpService();
	}
	
	@Override
	protected void onDestroy() {
		unbindFromUpnpService();
		super.onDestroy();
	}
	
	private void updateWifiState(String currentSSID, int currentIpAddress) {
		// A network counts only when there is an SSID and the address is nonzero. For example,
		// SSID "home" with address 0 still disables the screen.
		if (Utility.isNullOrEmpty(currentSSID) || 0 == currentIpAddress) { 
			deviceScreen.setEnabled(false);
			deviceScreen.setSummary("When connected to a Wi-Fi network, you can select which devices are available in your device menus.");
		}
		else {
			deviceScreen.setEnabled(true);
			deviceScreen.setSummary(String.format("Select the devices visible in your menus when connected to %s.", currentSSID));
		}
	}
	
	/**
	 * Set in onConnected and cleared in onDisconnected, so it is null whenever no service is
	 * attached.
	 */
	TwoPlayerServiceConnection<UpnpBrowserService> browserServiceConnection;
	UpnpBrowserService mBrowserService;
	
	private void bindToUpnpService() {
		browserServiceConnection = new TwoPlayerServiceConnection<UpnpBrowserService>(this, UpnpBrowserService.class, new ServiceConnectionListener<UpnpBrowserService>() {
			@Override
			public void onConnected(UpnpBrowserService service) {
				mBrowserService = service;
				mBrowserService.observe(browserObserver);
				
		        // Devices offering ContentDirectory go to the input observer, and those offering
		        // AVTransport go to the output observer.
		        mBrowserService.watch("urn:schemas-upnp-org:service:ContentDirectory:1", watchInputDevices);	        
		        mBrowserService.watch("urn:schemas-upnp-org:service:AVTransport:1", watchOutputDevices);

				// Reads the Wi-Fi state once on connect, so the screen is right without waiting
				// for an observer callback.
				updateWifiState(mBrowserService.getCurrentSSID(), mBrowserService.getCurrentWifiAddress());
			}
			@Override
			public void onDisconnected() {
				// Covers a disconnect that arrives before onConnected stored the service, for
				// example Disconnect during onDestroy while binding is still pending.
				if (null == mBrowserService) return;
				mBrowserService.unwatch(watchInputDevices);
				mBrowserService.unwatch(watchOutputDevices);
				
				mBrowserService = null;
			}
		});
	}
	
	UpnpDeviceObserver watchInputDevices = new UpnpDeviceObserver() {
		@Override
		public void DeviceAdded(UpnpDevice device) {
		}
		@Override
		public void DeviceRemoved(UpnpDevice device) {
		}
	};
	
	UpnpDeviceObserver watchOutputDevices = new UpnpDeviceObserver() {
		@Override
		public void DeviceAdded(UpnpDevice device) {
		}
		@Override
		public void DeviceRemoved(UpnpDevice device) {			
		}
	};

    protected UpnpBrowserService.BrowserServiceObserver browserObserver = new UpnpBrowserService.BrowserServiceObserver() {
        
    	@Override public void onStateChanged(int serviceState) {       	
        } 
        
    	@Override public void onBrowsingStarted(String currentSSID, UpnpBrowserService browser) {
        } 

        @Override public void onBrowsingStopped(UpnpBrowserService browser) {
        } 

        @Override public void onWifiConnected(String networkName) {        	
        }
        
        @Override public void onWifiDisconnected() {
        }
        
		// The only observer callback that acts; it keeps the screen's enabled state and summary in
		// step with the network.
		@Override public void onWifiChanged(String currentSSID, int currentIpAddress) {
			updateWifiState(currentSSID, currentIpAddress);
		}
        
    };
    
	private void unbindFromUpnpService() {
		// The null check makes a second call harmless, because the connection is dropped after its
		// first Disconnect.
		if (null != browserServiceConnection) {
			browserServiceConnection.Disconnect();
			browserServiceConnection = null;
		}	
	}
}
