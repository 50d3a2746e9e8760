/*
 * Hosts the player's three tabs and owns the connections to the UPnP browser, audio transport and
 * playlist services, which it binds in onCreate before the tabs exist and releases in onDestroy.
 * Each connection is stored in a registry keyed by service class name, so other code can attach
 * its own listeners through bindToService and detach them through unbindFromService. The
 * activity's visibility, set in onStart and onStop, is pushed to the browser and transport
 * services whenever it changes or one of them connects. A transport observer keeps the toolbar
 * play button in step with the transport state. The options menu leads to licensing, support,
 * preferences and exit, and setWallpaperOffsets pans a background image as the tabs page.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.admob.android.ads.AdManager;
import com.daltevo.twoplayer.AVTransportService.TransportInfo;
import com.daltevo.twoplayer.AVTransportService.TransportState;
import com.daltevo.twoplayer.xcontrols.Eula;
import com.daltevo.twoplayer.xcontrols.ToolBarButton;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TwoPlayer extends TabActivityEx {
	/**
	 * Request code passed to startActivityForResult when the preference screen is opened.
	 */
	private static final int SHOW_PREFERENCES = 1;
	private UpnpBrowserService mBrowserService;
	public static int defaultOrientation = -1;
	AVTransportService mTransportService;
	PlaylistService playlistService;
	Timer orientationTimer;
	/**
	 * Number of pages the wallpaper pans across; setWallpaperOffsets uses width times this value
	 * as the full paging range.
	 */
	static final int MaxChild = 3;
	/**
	 * Set in onCreate to the display width plus 210 pixels; setWallpaperOffsets subtracts the
	 * scroller width from it to get the scroll range.
	 */
	int wallpaperWidth;
	ImageView wallpaperView;
	private ScrollView wallpaperScroller;
	private ToolBarButton playButton;
	private Drawable pauseDrawable;
	private Drawable playDrawable;
	/**
	 * True between onStart and onStop; updateBrowserState forwards it to the connected services.
	 */
	private boolean isVisible;
	boolean onCreateExecuted;
	TwoPlayerServiceConnection<PlaylistService> playlistServiceConnection;
	TwoPlayerServiceConnection<AudioTransportService> transportServiceConnection;
	TwoPlayerServiceConnection<UpnpBrowserService> browserServiceConnection;
	/**
	 * Keyed by Class.getName(), so a second registration for the same class replaces the first.
	 */
	HashMap<String,TwoPlayerServiceConnection<?>> registeredServices = new HashMap<String, TwoPlayerServiceConnection<?>>();
	
	/**
	 * Reads the default shared preferences and treats a missing setting as enabled.
	 */
	private boolean getIsLocationAwarenessEnabled() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getBoolean("PREF_LOCATION_AWARENESS", true);
	}
		
	/**
	 * Registered on the transport service when it connects and removed when it disconnects, so its
	 * callbacks only arrive while that connection is live.
	 */
	private TransportControlObserver transportObserver = new TransportControlObserver() {

		String currentLocation;
		
		@Override
		public void onLocationChanged(String currentTitle, String location) {
			// Null locations are ignored before any comparison.
			if (location == null)
			{
				return;
			}
			if (location != currentLocation)
			{
				if (getIsLocationAwarenessEnabled())
				{
				}
			}
		}

		@Override
		public void onTransportStateChanged(
				TransportState newTransportState) {}

		@Override
		public void onTransportInfoChanged(
				TransportInfo newTransportInfo) {
			// canPlay takes priority: if both canPlay and canPause are true, the play icon is
			// shown; if neither is true, the button is hidden.
			int visible = View.VISIBLE;
			if (newTransportInfo.canPlay)
			{
				playButton.setIcon(playDrawable);	
			}
			else
			if (newTransportInfo.canPause)
			{
				playButton.setIcon(pauseDrawable);
			}
			else
			{
				// Not visible.
				visible = View.INVISIBLE;
			}
			// setVisibility is called only when the visibility actually changes.
			if( playButton.getVisibility() != visible )
				playButton.setVisibility(visible);
		}


		@Override
		public void onSelectedDeviceChanged(
				String selectedDevice) {			
		}

		@Override
		public void onError(Exception e) {
			// Errors raised by the transport service are shown as a dialog over this activity.
			ErrorDialog.show(TwoPlayer.this, e);
		}

		@Override
		public void onAlbumArtworkChanged(Drawable drawable) {}};

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
	    MenuInflater inflater = getMenuInflater(); 
	    inflater.inflate(R.menu.main_menu, menu); 
	    
	    // showLicenseMenu returns true when no transport service or license receiver is available
	    // yet, or when the app is licensed but not through PayPal; in those cases the buy-license
	    // item is removed.
	    boolean showLicenseMenu = this.showLicenseMenu();
		if (showLicenseMenu)
		{
			// Failures while removing the license item are ignored.
			try {
				menu.removeItem(R.id.menuBuyLicense);
			} catch (Throwable t)
			{
			}
		}
	    return true; 
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Each handled item returns true; unknown ids fall through to the base class.
	    switch (item.getItemId()) {
	    case R.id.menuBuyLicense:
	    	LicenseSubmenu();
	    	return true;
	    case R.id.menuSupport:
	    	Intent launchBrowser;
	    	launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/support.htm"));
   	     	startActivity(launchBrowser);
	        return true;
	    case R.id.menuFAQ:
	    	launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/faq.htm"));
	   	     	startActivity(launchBrowser);
		        return true;
	    case R.id.menuSupportBundle:
	    	enableSupportBundle();
		    return true;
    	case R.id.menuAbout:
    		{
    			String status = "Unknown";
    			// Status stays "Unknown" until the transport service has connected and supplies a
    			// license receiver.
    			if (this.getLicenseReceiver() != null) {
    				status = this.getLicenseReceiver().getStatus();
    			}
    			About.showAbout(this, status);
    		} 
    		return true;
    	case R.id.preferences:
		    OnPreferences();
    		return true;
    	case R.id.exit_app:
    		// Exit lets a connected transport service shut down before the activity closes the way
    		// a back press would.
    		if (mTransportService != null)
    		{
    			mTransportService.doExit();
    		}
    		super.onBackPressed();
    		return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Shows a three-choice dialog whose click index matches the array position: 0 opens the market
	 * page, 1 opens the purchase web page and 2 starts LicenseKeyDialogActivity.
	 */
	private void LicenseSubmenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("2Player License");
		
		CharSequence[] items = new CharSequence[] { "Buy Market License", "Buy PayPal License...", "Enter PayPal License Key"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	Intent launchBrowser;
		    	switch (item) {
		    	case 0:
		    		launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.daltevo.twoplayerlicense"));
		   	     	startActivity(launchBrowser);
		   	     	break;
		    	case 1:
		    		launchBrowser = new Intent("android.intent.action.VIEW", Uri.parse("http://vendor.example/PurchaseLicense.htm"));
		   	     	startActivity(launchBrowser);
		   	     	break;
		    	case 2:
		    		Intent launchLicenseKeyDialog = new Intent(TwoPlayer.this,LicenseKeyDialogActivity.class);
		    		startActivity(launchLicenseKeyDialog);
		    		break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Asks for an authorization code and parses it as a long. One accepted value sets authorized,
	 * another sets both authorized and devAuthorized, and a third resets the license without
	 * authorizing, so it still ends in the invalid-code error. A non-numeric entry throws inside
	 * the try, leaves authorized false and shows the same error.
	 */
	private void enableSupportBundle() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Create Support Bundle");
				
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.support_bundle_view, null);

		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText tv = (EditText)layout.findViewById(R.id.authCodeTextView);
				String svalue = tv.getText().toString();

				long value;
				boolean authorized = false;
				boolean devAuthorized = false;
				
				try {
					value = Long.parseLong(svalue);
					if (value == 9948278) {
						authorized = true;
					}
					else if(value == 6134212622L) {
						authorized = true;
						devAuthorized = true;
					}
					else if (value == 666) {
						LicenseReceiver.getInstance(TwoPlayer.this).resetLicense(TwoPlayer.this);
					}
				}
				catch( Exception e ){}
				
				if( !authorized )
				{
					ErrorDialog.show(TwoPlayer.this, new Exception("Invalid authorization code."));
				}
				else
				{
					// A final copy is required so the inner click listener can read the flag.
					final boolean myDevAuthorized = devAuthorized;
					try {
					    AlertDialog.Builder builder = new AlertDialog.Builder(TwoPlayer.this);
					    builder.setTitle("2Player");
					    builder.setMessage("Authorization code accepted. 2Player will close. Please wait for 30 seconds, before restarting 2Player. Log files will be gathered for that session only.");
					    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// The dev flag selects which log gathering starts. The
									// activity then finishes; any exception is reported as a
									// missing SD card.
									if (myDevAuthorized)
									{
										Log.startDevLogGathering();
									}
									else
									{
										Log.startLogGathering();
									}
									TwoPlayer.this.finish();
								} catch (Exception e) {
									ErrorDialog.show(TwoPlayer.this, new Exception("Unable to set the trace semaphore. You must have an SDCard inserted to activate this feature."));
								}
					        }
					    });
					    AlertDialog alert = builder.create();
					    alert.show();
					}
					catch(Exception e )
					{
						ErrorDialog.show(TwoPlayer.this, new Exception("Unable to set the trace semaphore. You must have an SDCard inserted to activate this feature."));	
					}
				}
			}
		});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the preference activity for a result, tagged with SHOW_PREFERENCES.
	 */
	private void OnPreferences() {
		Intent i = new Intent(this, TwoPlayerPreferenceActivity.class);
		startActivityForResult(i, SHOW_PREFERENCES);
		
	}

	@Override
    protected void onPause() {
    	// Transport preferences are saved on every pause, but only while the service is connected.
    	if (mTransportService != null)
    	{
    		mTransportService.savePreferences();
    	}
    	super.onPause();
    }
	
    ////
    //// Perform UPNP initialization.
    ////
    private void bindToUpnpService()
    {
	    // On connect, the service is stored and handed the current visibility. Registering the
	    // connection lets bindToService find it by class name.
	    browserServiceConnection = new TwoPlayerServiceConnection<UpnpBrowserService>(this, UpnpBrowserService.class, new ServiceConnectionListener<UpnpBrowserService>(){
			@Override
			public void onConnected(UpnpBrowserService service) {
	    		mBrowserService = service;
	    		updateBrowserState();
			}

			@Override
			public void onDisconnected() {
	    		mBrowserService = null;
			}});
	    registerService(UpnpBrowserService.class, browserServiceConnection);
    }
    
    private void unbindFromUpnpService()
    {
    	// Disconnects, removes the registry entry and clears the field, so a second call does
    	// nothing.
    	if (browserServiceConnection != null)
    	{
    		browserServiceConnection.Disconnect();
    		unregisterService(UpnpBrowserService.class, browserServiceConnection);
    		browserServiceConnection = null;
    	}
    }

    public PlaylistService getPlaylistService()
    {
    	return playlistService;
    }
    /**
     * Connect to the playlist service.
     */
    private void bindToPlaylistService()
    {
    	// playlistService stays null until this listener's onConnected runs, so getPlaylistService
    	// can return null early in the activity's life.
    	playlistServiceConnection = new TwoPlayerServiceConnection<PlaylistService>(TwoPlayer.this, PlaylistService.class, new ServiceConnectionListener<PlaylistService>(){
			@Override
			public void onConnected(PlaylistService service) {
				playlistService = service;
			}

			@Override
			public void onDisconnected() {
				playlistService = null;				
			}});
        registerService(PlaylistService.class, playlistServiceConnection);
    }

	private void unbindFromPlaylistService() {
		if (playlistServiceConnection != null)
		{
			playlistServiceConnection.Disconnect();

	        unregisterService(PlaylistService.class, playlistServiceConnection);
		}
	}
    public AVTransportService getAVTransportService() {
    	return mTransportService;
	}
    
	private void bindToAVTransportService() {
		// On connect, the license check runs first and may show a dialog; then the observer is
		// attached and the current visibility is pushed.
		transportServiceConnection = new TwoPlayerServiceConnection<AudioTransportService>(this, AudioTransportService.class, new ServiceConnectionListener<AudioTransportService>(){

			@Override
			public void onConnected(AudioTransportService service) {
				
				mTransportService = service;
	    		licenseCheck();
	    		mTransportService.observe(transportObserver);
	    		updateBrowserState();
			}

			@Override
			public void onDisconnected() {
				// Guards against a disconnect that arrives when no service was stored.
				if (mTransportService != null) {
	    			mTransportService.unobserve(transportObserver);
	    			mTransportService = null;
				}		}});
        registerService(AudioTransportService.class, transportServiceConnection);
	}
	
	private void licenseCheck() {
		LicenseReceiver receiver = getLicenseReceiver();
		if (receiver != null)
		{
			// The warning shows only when the receiver asks for it. onWarningIssued is recorded
			// before the dialog is built, and the message includes the unlicensed run count.
			if (receiver.shouldIssueWarning()){
				receiver.onWarningIssued();
			    AlertDialog.Builder builder = new AlertDialog.Builder(TwoPlayer.this);
			    builder.setTitle("2Player");
			    builder.setMessage(String.format("You have used 2Player %d times. Maybe it's time to purchase a license.",receiver.getUnlicensedRuns()));
			    builder.setPositiveButton("Purchase a License", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
					Intent launchActivity = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.daltevo.twoplayerlicense"));
					TwoPlayer.this.startActivity(launchActivity);
			    }
			    });
		    builder.setNegativeButton("No thank you", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {}});
		    	AlertDialog dlg = builder.create();
		    	dlg.show();
			}
		}
		
	}
    
	private void unbindFromAVTransportService() {
		if (transportServiceConnection != null) {
			transportServiceConnection.Disconnect();
	        unregisterService(AudioTransportService.class, transportServiceConnection);			
		}

	}
	/**
	 * Example: a receiver reporting licensed and not PayPal-licensed gives true; before the
	 * transport service connects the result is also true.
	 */
	private boolean showLicenseMenu() {
		if( mTransportService == null )
			return true;
		LicenseReceiver receiver = mTransportService.getLicenseReceiver();
		if (receiver == null)
			return true;
		return receiver.getIsLicensed() && !receiver.getIsPayPalLicensed();
	}

	// getIsLicensed --
	//
	// Return true if we are licensed.
	//
	private boolean getIsLicensed() {
		// A missing service or receiver counts as licensed.
		if( mTransportService == null )
			return true;
		LicenseReceiver receiver = mTransportService.getLicenseReceiver();
		if (receiver == null)
			return true;
		return receiver.getIsLicensed();
	}
	/**
	 * Returns null until the transport service has connected.
	 */
	private LicenseReceiver getLicenseReceiver() {
		if( mTransportService == null )
			return null;
		return mTransportService.getLicenseReceiver();
	}
	/**
	 * Does nothing below SDK 7 or on Froyo. Otherwise it locks the current landscape or portrait
	 * orientation and, after 3000 ms, a Timer task restores sensor orientation and discards the
	 * timer.
	 */
	private void delayScreenFlip() {
		if( Integer.parseInt(Build.VERSION.SDK) < 7 )
			return;		// Bail if we're not on the eclair platform or later.
		
		// Lock the screen for three seconds.
		int windowOrientation = getResources().getConfiguration().orientation;
	
		if( !Platform.getIsFroyo() ) {
			setRequestedOrientation(windowOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			orientationTimer = new Timer();
	
			orientationTimer.schedule(new TimerTask(){
	
				@Override
				public void run() {
					TwoPlayer.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					orientationTimer.cancel();
					orientationTimer = null;
				}}, 3000);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		AsyncTask<Void, Void, Void> op = new AsyncTask<Void,Void,Void>()
		{
			protected Void doInBackground(Void... params) {
				
				return null;
			}
			
		};
		op.execute();
		
		AdManager.setTestDevices( new String[] { 
		"emulator",             // Android emulator
		           "1000cb4b92ec" // My droid
		}); 

        // Logging starts before any binding or UI work.
        Log.start(this);
        
        delayScreenFlip();

        // The market license check runs only on a fresh launch, not on recreation, and only if a
        // LicenseReceiver instance already exists.
        if (savedInstanceState == null)
        {
        	if (LicenseReceiver.hasInstance())
        	{
        		LicenseReceiver.getInstance(this).checkForMarketLicense();
        	}
        }
        
        // Services are registered before super.onCreate and before any tab is added, so their
        // entries exist for any later bindToService call, which throws for an unregistered class.
        bindToUpnpService();
        bindToAVTransportService();
        bindToPlaylistService();
		
		// Both icons are loaded here so the transport observer can swap them once the service
		// connects.
		this.playDrawable =  this.getResources().getDrawable( R.drawable.btn_play);
    	this.pauseDrawable = this.getResources().getDrawable( R.drawable.btn_pause);

        super.onCreate(savedInstanceState);
		
        setContentView(R.layout.twoplayer);
		playButton = (ToolBarButton) this.findViewById(R.id.playBtn);
		
		playButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// There are two scenarios that need to be addressed:
				// First scenario is that there is audio currently playing.
				// In this case pause that audio.
				//
				AVTransportService avt = getAVTransportService();
				// The click mirrors the icon logic: play when canPlay, otherwise pause when
				// canPause. Nothing happens without a service or transport info.
				if( avt == null )
					return;
				TransportInfo transportInfo = avt.getTransportInfo();
				if (transportInfo == null) 
					return;
				if( transportInfo.canPlay ) {
					avt.play();					
				}
				else if (transportInfo.canPause)
				{
					avt.pause();
				}
			}
		});
		// The scroller is made non-interactive and without fades or scroll bars; only
		// setWallpaperOffsets moves it.
		wallpaperScroller = (ScrollView) this.findViewById(R.id.wallpaperScroller);
		wallpaperScroller.setFocusable(false);
		wallpaperScroller.setClickable(false);
		wallpaperScroller.setVerticalFadingEdgeEnabled(false);
		wallpaperScroller.setHorizontalFadingEdgeEnabled(false);
		wallpaperScroller.setVerticalScrollBarEnabled(false);
		wallpaperScroller.setHorizontalScrollBarEnabled(false);
		wallpaperScroller.setFillViewport(true);
		
		
		wallpaperView = ((ImageView)this.findViewById(R.id.wallpaperView));
		
		// The wallpaper is 210 pixels wider than the display so it can scroll with the tabs.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)wallpaperView.getLayoutParams();
		// Example: on a 480-pixel-wide display the wallpaper becomes 690 pixels wide and as tall
		// as the display.
		params.width = (this.getWindowManager().getDefaultDisplay().getWidth()+210);
		wallpaperWidth = params.width;
		int height = getWindowManager().getDefaultDisplay().getHeight();
		params.height = height;
		wallpaperView.setLayoutParams(params);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Resources res = getResources(); // Resource object to get Drawables
        TabHostEx tabHost = getTabHost();  // The activity TabHostEx
        TabHostEx.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, PlayerMain.class);

        // Initialize a TabSpec for each tab and add it to the TabHostEx
        spec = tabHost.newTabSpec("addMusic").setIndicator("Select",
                          res.getDrawable(R.drawable.ic_addmusic_tab))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, PlaylistsActivity.class);
        spec = tabHost.newTabSpec("playlist").setIndicator("Play List",
        		res.getDrawable(R.drawable.ic_list_tab))
        				.setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, RemoteControllerActivity.class);
        spec = tabHost.newTabSpec("remoteControl").setIndicator("Now Playing",
                          res.getDrawable(R.drawable.ic_nowplaying_tab))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        
        // The saved tab is restored only on a fresh launch.
        if (savedInstanceState == null)
        {
        	restorePreferences();
        }

        if (savedInstanceState != null)
        {
        	restoreSavedInstanceState(savedInstanceState);
        }
 
        // The EULA and tutorial are requested after the tabs are built.
        Eula.showEula(this);
        TutorialActivity.showTutorialActivity(this);
	}
    
	private void restorePreferences() {
		 // Reads this activity's private preferences. If no tab tag was saved, the default tab
		 // stays selected.
		 SharedPreferences settings = getPreferences(MODE_PRIVATE);
		 String selectedTab = settings.getString("selectedTab", null);
		 if (selectedTab != null)
		 {
			 getTabHost().setCurrentTabByTag(selectedTab);
		 }
	}

	private void savePreferences() {
		 SharedPreferences settings = getPreferences(MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 // The current tab tag is written on each onStop and read back by restorePreferences.
		 String selectedTab = getTabHost().getCurrentTabTag();
		 editor.putString("selectedTab", selectedTab);
		 editor.commit();
	}

	@Override
    protected void onStart() {
    	super.onStart();
		isVisible = true;
		updateBrowserState();
	}

	@Override
	protected void onStop() {
		// Preferences are saved before the base onStop runs, then services are told the activity
		// is hidden.
		savePreferences();
		super.onStop();
		isVisible = false;
		updateBrowserState();
	}

	/**
	 * Called from onStart, onStop and both service connect callbacks, so a service that connects
	 * late still receives the current visibility.
	 */
	private void updateBrowserState() {
		if (mBrowserService != null)
		{
			mBrowserService.setVisible(isVisible);
		}
		if (mTransportService != null)
		{
			mTransportService.setVisible(isVisible);	
		}
	}
	
	public UpnpBrowserService getBrowserService() {
		return mBrowserService;
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
	}

	public interface UpnpServiceConnectionListener {
		 void onConnected(UpnpBrowserService mService);
		 void onDisconnected();
	}
	@Override
	public void onDestroy() {
		// Each unbind disconnects the connection and removes its registry entry before the base
		// class tears down.
		unbindFromPlaylistService();
		unbindFromAVTransportService();
		unbindFromUpnpService();
		super.onDestroy();
	}

	
	private void registerService(Class<?> service, TwoPlayerServiceConnection<?> connection )
	{
		// The same class-name key is used by bindToService and unbindFromService.
		String key = service.getName();
		registeredServices.put(key, connection);
	}
	
	private void unregisterService(Class<?> service, TwoPlayerServiceConnection<?> connection )
	{
		String key = service.getName();
		// Removal is by class name alone.
		if( registeredServices.containsKey(key))
			registeredServices.remove(key);
	}
	
	public void bindToService(Class<?> service, ServiceConnectionListener<?> handler ) {
		String key = service.getName();
		// Adds the handler to the connection registered for that class. If no connection is
		// registered, it throws a RuntimeException instead of binding.
		TwoPlayerServiceConnection<?> serviceConnection = registeredServices.get(key);
		if( serviceConnection != null )
		{
			serviceConnection.addListener(handler);		
		}
		else
		{
			throw new RuntimeException("Internal error: 2Player has not previously registered this service.");
		}
	}
	
	public void unbindFromService(Class<?> service, ServiceConnectionListener<?> handler ) {
		String key = service.getName();
		// Unlike bindToService, an unregistered class is silently ignored.
		TwoPlayerServiceConnection<?> serviceConnection = registeredServices.get(key);
		if( serviceConnection != null )
		{
			serviceConnection.removeListener(handler);
		}
	}

	public void setWallpaperOffsets(int width, int children, float pageCustomVisibleOffset) {
		
		// The scroll range is the wallpaper width minus the scroller width. The offset is clamped
		// only at the top, to width times MaxChild, then scaled into that range. Example: width
		// 480, wallpaper 690, scroller 480 gives range 210 and n 1440; an offset of 720 scrolls to
		// 105.
		int real = wallpaperWidth - wallpaperScroller.getWidth();
		int n = width*MaxChild;
		if (pageCustomVisibleOffset > n) pageCustomVisibleOffset = n;
		int pos = (int)(pageCustomVisibleOffset * real / n);
		wallpaperScroller.scrollTo(pos, 0);
	}
}
