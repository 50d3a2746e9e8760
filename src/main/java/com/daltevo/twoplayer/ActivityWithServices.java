/*
 * Base activity that binds to a playlist service, an audio transport service and a UPnP browser
 * service through TwoPlayerServiceConnection. It stores each bound instance in a field and
 * forwards connect and disconnect events to empty protected hooks that subclasses override. The
 * browser binding works differently: connecting stores mConnectedBrowser and subscribes an
 * observer. That observer's browsing-started and browsing-stopped callbacks drive
 * onBrowserConnected and onBrowserDisconnected, and its state and wifi callbacks go to
 * onWifiChanged. When the transport's rendering control supports volume, the volume keys are
 * captured. Key-down starts a Handler-driven ramp that sends successive volumes to the renderer,
 * posting each tick after the previous set completes, and key-up stops the ramp and sends a final
 * value.
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.daltevo.twoplayer.UpnpMedia.UpnpRenderingControl;

// Add functionality to activities by using inheritance.  This class can provide
// access to various services ancillary to whatever the activity is doing.
public class ActivityWithServices extends Activity {
	// Fields for periodic timer methods
	long volumeStartTime;
	/**
	 * volumeTimerStart is the renderer volume when the ramp began. volumeTimerScale is the signed
	 * full range. volumeTimerMin and volumeTimerMax clamp every computed value.
	 */
	int volumeTimerStart;
	int volumeTimerScale;
	/**
	 * Non-null only while a ramp runs: key-down checks it to ignore auto-repeat, and tick
	 * callbacks check it so they stop rescheduling once stopVolumeTimer clears it.
	 */
	Handler volumeTimer;
	int volumeTimerMin;
	int volumeTimerMax;
	int initialVolume;
	
	// the excursion time (millis) for full excursion volume transitions
    private static final int VOLUME_EXCURSION_TIME = 4000;

	// Forward wallpaper offsets to the hosting TwoPlayer, if any.
	void setTwoPlayerWallpaperOffsets(int xPixelOffset, int yPixelOffset, float ratio)
	{
		TwoPlayer twoPlayer = this.getTwoPlayer();
		if (twoPlayer != null)
			twoPlayer.setWallpaperOffsets(xPixelOffset, yPixelOffset, ratio);
	}
	
	// get the setting that determines whether the user wants vibration
	protected boolean isVibratorEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration counts as enabled when the preference has never been stored.
        return preferences.getBoolean("PREF_VIBRATE", true);
	}
	
	private PlaylistService mPlaylistService;
	TwoPlayerServiceConnection<PlaylistService> mPlaylistServiceConnection;
	TwoPlayerServiceConnection<UpnpBrowserService> mBrowserServiceConnection;
	/**
	 * mConnectedBrowser is set as soon as the service binds and is what getBrowserService returns.
	 * mBrowserService is set only between the observer's browsing-started and browsing-stopped
	 * notifications.
	 */
	protected UpnpBrowserService mBrowserService;
	private UpnpBrowserService mConnectedBrowser;
	
	public final PlaylistService getPlaylistService() {
		return mPlaylistService;
	}

    /**
     * Returns null before the transport listener's onConnected runs and after a disconnect or
     * unbind.
     */
    public final AVTransportService getTransportService() {
    	return mAVTransportService;
    }
    
	protected AVTransportService getAVTransportService() {
		return mAVTransportService;
	}
	
	protected  AVTransportService mAVTransportService;
	private TwoPlayerServiceConnection<AudioTransportService> mTransportServiceConnection;
	
	/**
	 * Connection to the Upnp audio transport so we can control it.
	 */
	protected void bindToAVTransportService() {
		// The field is assigned before the hook runs, so overrides already see getTransportService
		// non-null. On disconnect the hook gets the old instance first, and only then is the field
		// cleared.
		mTransportServiceConnection = new TwoPlayerServiceConnection<AudioTransportService>(this, AudioTransportService.class, new ServiceConnectionListener<AudioTransportService>() {
			@Override
			public void onDisconnected() {
				if (mAVTransportService != null)
					onTransportServiceDisconnected(mAVTransportService);
				mAVTransportService = null;
			}

			@Override
			public void onConnected(AudioTransportService service) {
				mAVTransportService = service;
				onTransportServiceConnected(service);
			}
		});
	}
	
	/**
	 * Connection to the playlist service so we can control it.
	 */
	protected void bindToPlaylistService() {
		// Same ordering as the transport binding: the field is set before
		// onPlaylistServiceConnected and cleared after onPlaylistServiceDisconnected.
		mPlaylistServiceConnection = new TwoPlayerServiceConnection<PlaylistService>(this, PlaylistService.class, new ServiceConnectionListener<PlaylistService>() {
			@Override
			public void onDisconnected() {
				if (mPlaylistService != null)
					onPlaylistServiceDisconnected(mPlaylistService);
				mPlaylistService = null;
			}

			@Override
			public void onConnected(PlaylistService service) {
				mPlaylistService = service;
				onPlaylistServiceConnected(service);
			}
		});
			
	}
	
	/**
	 * The hook runs and the field is cleared before disconnecting. If the listener's
	 * onDisconnected runs afterwards, it finds the field null and does not call the hook a second
	 * time.
	 */
	protected void unbindFromPlaylistService() {
		if (mPlaylistService != null)
		{
			onPlaylistServiceDisconnected(mPlaylistService);
			mPlaylistService = null;
		}
		if (mPlaylistServiceConnection != null)
		{
			mPlaylistServiceConnection.Disconnect();
			mPlaylistServiceConnection = null;
		}
	}
	
	protected void onPlaylistServiceDisconnected(PlaylistService playlistService) {
	}
	
	protected void onPlaylistServiceConnected(PlaylistService playlistService) {
	}
	
	protected void onTransportServiceConnected(AVTransportService avTransportService) {
	}
	
	protected void onTransportServiceDisconnected(AVTransportService avTransportService) {
	}
	
	/**
	 * Same order as unbindFromPlaylistService: hook, clear field, then release the connection.
	 */
	protected void unbindFromAVTransportService() {
		if (mAVTransportService != null)
		{
			onTransportServiceDisconnected(mAVTransportService);
			mAVTransportService = null;
		}
		if (mTransportServiceConnection != null)
		{
			mTransportServiceConnection.Disconnect();
			mTransportServiceConnection = null;
		}
	}	
	
	public final UpnpBrowserService getBrowserService() {
		return mConnectedBrowser;
	}
	
	/**
	 * A Wifi status change has occurred.  Prompt the derived class for action.
	 * @param service The connected browser service.
	 */
	protected void onWifiChanged(UpnpBrowserService service) {
	}
	
	/**
	 * Implement these methods to be notified of UpnpBrowser status changes
	 */
	UpnpBrowserService.BrowserServiceObserver browserServiceNotification = new UpnpBrowserService.BrowserServiceObserver() {

		@Override
		public void onStateChanged(int state) {
			// Every state and wifi callback passes mConnectedBrowser rather than a callback
			// argument, so subclasses receive the bound service, or null if it has unbound.
			ActivityWithServices.this.onWifiChanged(mConnectedBrowser);
		}

		@Override
		public void onBrowsingStarted(String ssid, UpnpBrowserService service) {
			// The instance supplied with browsing-started is kept so that browsing-stopped and
			// unbindFromBrowserService can report it.
			mBrowserService = service;
			onBrowserConnected(mBrowserService);
		}

		@Override
		public void onBrowsingStopped(UpnpBrowserService service) {
			// The hook receives the stored instance rather than the argument, and only then is it
			// cleared.
			onBrowserDisconnected(mBrowserService);
			mBrowserService = null;
		}

		@Override
		public void onWifiChanged(String ssid, int signalLevel) {
			ActivityWithServices.this.onWifiChanged(mConnectedBrowser);
		}

		@Override
		public void onWifiConnected(String ssid) {
			ActivityWithServices.this.onWifiChanged(mConnectedBrowser);
		}

		@Override
		public void onWifiDisconnected() {
			ActivityWithServices.this.onWifiChanged(mConnectedBrowser);
		}
		
	};
	
	/**
	 * Connection to the browser service so that we can control it.
	 */
	protected void bindToBrowserService() {
		// Binding only subscribes the observer; onBrowserConnected waits for a browsing-started
		// notification. On disconnect the observer is removed, but mBrowserService is left to the
		// observer or to unbindFromBrowserService.
		mBrowserServiceConnection = new TwoPlayerServiceConnection<UpnpBrowserService>(this, UpnpBrowserService.class, new ServiceConnectionListener<UpnpBrowserService>() {
			@Override
			public void onDisconnected() {
				if (mConnectedBrowser != null) {
					// Unsubscribe from browser state changes
					mConnectedBrowser.unobserve(browserServiceNotification);
					mConnectedBrowser = null;
				}
			}

			@Override
			public void onConnected(UpnpBrowserService service) {
				mConnectedBrowser = service;
				// Subscribe to browser state changes
				service.observe(browserServiceNotification);
			}
		});
	}
	
	protected void onBrowserConnected(UpnpBrowserService mBrowserService) {
	}
	
	protected void onBrowserDisconnected(UpnpBrowserService mBrowserService) {
	}
	
	/**
	 * Calls onBrowserDisconnected only if a browsing session is recorded in mBrowserService, then
	 * releases the connection.
	 */
	protected void unbindFromBrowserService() {
		if (mBrowserService != null)
		{
			onBrowserDisconnected(mBrowserService);
			mBrowserService = null;
		}
		if (mBrowserServiceConnection != null)
		{
			mBrowserServiceConnection.Disconnect();
			mBrowserServiceConnection = null;
		}
	}
	
	public Context getTopmostContext() {
		// Returns the hosting TwoPlayer when getParent is one, otherwise this activity.
		return this.isTwpPlayerHosted() ? this.getTwoPlayer() : this;
	}
    
	protected TwoPlayer getTwoPlayer() {
    	Activity parent = this.getParent();
    	return (parent instanceof TwoPlayer)
    			? (TwoPlayer)parent
    			: null;
	}
	
	protected boolean isTwpPlayerHosted() {
		return getTwoPlayer() != null;
	}
    
    /**
     * Whether the active transport can control the remote device's volume.
     */
    private boolean canHandleVolume() {
		// Volume keys are intercepted only while this returns true; otherwise they fall through to
		// the default handling.
		return getTransportService() != null && getTransportService().canHandleVolume();
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// If we're controlling another device's volume, don't change the phone's volume.
    	if (canHandleVolume())
    	{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// The key is consumed so the phone's own volume stays unchanged; stopping the ramp
				// also sends one last value.
				stopVolumeTimer();
				return true;
			}
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// If we're controlling another device's volume, don't change the phone's volume.
    	if (canHandleVolume())
    	{
    		switch (keyCode)
    		{
    		// Holding a key delivers repeated key-downs, and only the first starts a ramp because
    		// later ones find volumeTimer set.
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			// start the periodic transmission of volume change messages.
    			if (volumeTimer == null)
    				this.startVolumeTimer(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
    			// The key is consumed even when startVolumeTimer found no volume-capable renderer
    			// and started nothing.
    			return true;
    		}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    private void stopVolumeTimer() {
    	if (volumeTimer != null)
    	{
    		Log.debug("Stop volume timer.");
    		volumeTimer.removeCallbacks(volumeTimerTick);
    		// volumeTimer is cleared before the final update, so neither the no-op callback nor a
    		// pending tick's callback posts another tick. The final call sends the volume for the
    		// whole elapsed hold time.
    		volumeTimer = null;
    		updateVolumeTimerTick(new UpnpRenderingControl.EndSetCurrentVolume() { public void onEndSetCurrentVolume() {} });
    	}
    }
    
    /**
     * Reads the limits and starting volume from the renderer once; the ramp is computed from these
     * snapshots, not from live renderer values.
     */
    private boolean startVolumeTimer(boolean isUpKey) {
    	UpnpRenderingControl rc = getAVRenderingControl();
    	if (rc == null)
    		return false;
    	
    	Log.debug("Start volume timer.");
    	
    	startVolumeTimer(isUpKey, rc.getMinimumVolume(), rc.getMaximumVolume(), rc.getCurrentVolume());
    	return true;
    }
    
    private void startVolumeTimer(boolean isUpKey, int min, int max, int current) {
    	// Ends any earlier ramp first, which also sends that ramp's final value.
    	stopVolumeTimer();
    	volumeTimer = new Handler();

    	// The sign of the scale sets the direction: with min 0 and max 100, the up key gives 100
    	// and the down key gives -100.
    	if (isUpKey)
    	{
    		volumeTimerScale = (max-min);
    	}
    	else
    	{
    		volumeTimerScale = min - max;
    	}
    	volumeTimerMin = min;
    	volumeTimerMax = max;
    	volumeTimerStart = current;
    	volumeStartTime = System.currentTimeMillis();
    	
		// The first tick comes after 200 ms; later ticks are posted 100 ms after each volume set
		// completes.
		volumeTimer.postDelayed(volumeTimerTick, 200);
    }
    
    /**
     * The offset grows with the square of elapsed time, reaching the full scale at
     * VOLUME_EXCURSION_TIME and holding there. Example: start 30, range 0..100, up key held 2000
     * ms gives ratio 0.5, tweak 0.25*100 = 25, result 55. At 4000 ms or later the sum is 130,
     * which is clamped to 100.
     */
    int getVolumeTimerValue() {
    	long milliseconds = System.currentTimeMillis() - volumeStartTime;
    	if (milliseconds > VOLUME_EXCURSION_TIME)
    		milliseconds = VOLUME_EXCURSION_TIME;
    	
    	// alter by a quadratic of the ramp
    	double ratio = milliseconds*1.0/VOLUME_EXCURSION_TIME;
    	double tweak = ratio*ratio*volumeTimerScale;
    	// The cast truncates toward zero, so -24.9 becomes -24, just as 24.9 becomes 24.
    	int result = volumeTimerStart+(int)tweak;
    	
    	if (result<volumeTimerMin)
    		result = volumeTimerMin;
    	
    	if (result>volumeTimerMax)
    		result = volumeTimerMax;
    	
    	return result;
    }

    private Runnable volumeTimerTick = new Runnable() {
		@Override
		public void run() {
			// Skips sending if the ramp was stopped after this tick was queued.
			if (volumeTimer != null)
			updateVolumeTimerTick(new UpnpRenderingControl.EndSetCurrentVolume() {

				@Override
				public void onEndSetCurrentVolume() {
					if (volumeTimer != null)
					{
						// Rescheduling waits for the renderer to report that the set finished, so
						// a slow renderer slows the ramp and never has more than one request
						// outstanding. A failed post is turned into a RuntimeException.
						if (!volumeTimer.postDelayed(volumeTimerTick, 100))
							throw new RuntimeException("Volume Timer failed.");
					}
				} } );
		}
	};
	int volumeVelocity = 1; 
	
	/**
	 * Computes the ramp value, shows it on the transport's volume panel if one exists, then starts
	 * an asynchronous set whose completion runs the callback. With no volume-capable renderer
	 * nothing is sent and the callback never runs, so the tick chain ends.
	 */
	private void updateVolumeTimerTick(UpnpRenderingControl.EndSetCurrentVolume callback) {
		int newVolume = getVolumeTimerValue();
		UpnpRenderingControl rc = getAVRenderingControl();
		if (rc != null)
		{
			AVTransportService transportService = getAVTransportService();
			if (transportService.getVolumePanel() != null) {
				transportService.getVolumePanel().postVolumeChanged("Remote device volume", volumeTimerMin, newVolume, volumeTimerMax);
			}
			rc.beginSetCurrentVolume(newVolume, callback);
		}
	}
	
	/**
	 * Returns the rendering control of the active transport, if available and if it supports volume.
	 */
	UpnpRenderingControl getAVRenderingControl() {
		// Returns null when there is no transport, no rendering control, or no volume support;
		// callers use null to skip all volume work.
		AVTransportService tp = getTransportService();
		if (tp != null)
		{
			UpnpRenderingControl rc = tp.getAVRenderingControl();
			if (rc != null && rc.isVolumeSupported())
				return rc;
		}
		return null;
	}
		
	private void adjustUpnpDeviceVolume(int keyCode) {
		AVTransportService tp = getTransportService();
		if (tp != null)
		{
			UpnpRenderingControl rc = tp.getAVRenderingControl();
			if (rc != null && rc.isVolumeSupported())
			{
				int minSystemVolume = rc.getMinimumVolume();
				int maxSystemVolume = rc.getMaximumVolume();
				int volumeStep = rc.getVolumeStep();
				int currentVolume = rc.getCurrentVolume();
				
				// Adjust the volume.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
					currentVolume += volumeStep;
					if (currentVolume > maxSystemVolume)
						currentVolume = maxSystemVolume;
				}
				else
				{
					currentVolume -= volumeStep;
					if (currentVolume < minSystemVolume)
						currentVolume = minSystemVolume;
				}
				
				tp.getVolumePanel().postVolumeChanged("Remote device volume", minSystemVolume, currentVolume, maxSystemVolume);
			}
		}
	}
}
