/*
 * Shows the playlists screen as a stack of panels: a root menu holding Queue, Recently Played and
 * one entry per stored playlist, with at most one list pushed on top of it at index 1. listStack
 * and the Workspace children are kept index for index, so the list at position n is shown by child
 * n. The activity binds three services, the browser, AV transport and playlist services, and
 * reacts as each connects or disconnects. Restoring a saved view is queued in
 * deferredSavedInstanceState until both the transport and playlist services exist. Device presence
 * and the currently playing track are pushed into every list on the stack.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;
import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.ContainerMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.MenuMediaItem;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.xcontrols.Workspace;
import com.daltevo.twoplayer.xcontrols.WorkspaceHost;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PlaylistsActivity extends ActivityWithServices {
	/**
	 * Count of fixed entries (Queue and Recently Played) at the head of defaultMenu; playlist
	 * entries always start at this index, and loops that insert, remove or trim playlists skip
	 * past it.
	 */
	private static final int NUMBER_OF_DEFAULT_MENU_ITEMS = 2;

	/**
	 * Locale-aware comparer from Collator.getInstance(), used to place playlist titles in the root
	 * menu.
	 */
	Collator collator;

	Animation slideInLeftAnimation;
    Animation slideOutLeftAnimation;
    Animation slideInRightAnimation;
    Animation slideOutRightAnimation;
    
    AVTransportView transportView;
    StatusView statusView;
    Workspace viewWorkspace;
    OutputDeviceSelector outputDeviceSelector;
    
    Vibrator vibrator;
    MediaList defaultMenu;
    IContentDirectory contentDirectory;
    PlaylistService playlistService;

	private WorkspaceHost workspaceHost = new WorkspaceHost() {
		@Override
		public boolean isWorkspaceLocked() {
			// The workspace is locked while the topmost panel is flipped to an inner view (flip
			// index above 0) or is fast scrolling.
			if (viewWorkspace.getChildCount() != 0) {
				View top = viewWorkspace.getChildAt(viewWorkspace.getChildCount() - 1);
				if (top instanceof IFlippablePanel) {
					IFlippablePanel flippable = (IFlippablePanel) top;
					if (flippable.getCurrentFlipView() > 0) {
						return true;
					}
					if (flippable.isFastScrolling()) {
						return true;
					}					
				}
			}
			return false;
		}
	
		@Override
		public void setScreen(int screenId) {
			// Trims every panel beyond screenId; with three children and screenId 0, two passes
			// remove indices 2 and then 1. The index comes from listStack, so this relies on
			// listStack and the workspace children having the same length.
			while (viewWorkspace.getChildCount() > screenId + 1) {
				int ix = listStack.size() - 1;
				
				View v = viewWorkspace.getChildAt(ix);
				// The panel is disconnected before removal so it drops its transport service
				// reference and runs cleanUp.
				disconnectPanel(v);
				
				listStack.remove(ix);
				viewWorkspace.removeViewAt(ix);
			}
		}

		@Override
		public void setWallpaperOffsets(IBinder windowToken, int screenId,
				int totalScreens, float xOffset) {
			setTwoPlayerWallpaperOffsets(screenId, totalScreens, xOffset);
		}
	};

    // Saved instance state
    Bundle deferredSavedInstanceState;

    // Currently playing item
	private String currentlyPlayingDevice = "";
	/**
	 * Both values start as empty strings, not null, so the equals checks in
	 * setCurrentlyPlayingItem can run before any transport info arrives.
	 */
	private String currentlyPlayingItem = "";
	
	// The navigation stack
	Vector<MediaList> listStack = new Vector<MediaList>();

	// Observe playlist events
	PlaylistService.PlaylistObserver playlistObserver = new PlaylistService.PlaylistObserver() {
		@Override
		public void onPlaylistAdded(String playlistName) {
			// Playlist adds and removes from the service only change the root menu; the per-item
			// callbacks below ignore track changes.
			insertSortedPlaylist(playlistName);
		}

		@Override
		public void onPlaylistRemoved(String playlistName) {
			removePlaylist(playlistName);
		}

		@Override
		public void onItemAdded(String playlistName, int index, TrackMediaItem item) {
		}

		@Override
		public void onItemRemoved(String playlistName, int index, TrackMediaItem item) {
		}
	};
	
	// Active device cache
    Set<String> activeDeviceNames = new HashSet<String>();
    
    // The local device can always be counted as active
    public PlaylistsActivity() {
    	// This must match the DeviceUniqueName of the local device.
    	activeDeviceNames.add("uri:LocalDevice"); 	
    }
    
    // Observe devices so we can track the online status of the various devices in the list
    UpnpDeviceObserver deviceObserver = new UpnpDeviceObserver() {
		@Override
		public void DeviceAdded(UpnpDevice device) {
			// Devices are keyed by unique name; the set is handed to each list so tracks can be
			// marked online or offline.
			activeDeviceNames.add(device.getDeviceUniqueName());
			updateOnlineStatus();
		}

		@Override
		public void DeviceRemoved(UpnpDevice device) {
			activeDeviceNames.remove(device.getDeviceUniqueName());
			updateOnlineStatus();			
		}
    };

	private TransportControlObserver transportObserver = new TransportControlObserver() {
		@Override
		public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
		    // Only transport info is used, to mark the playing track in every list; the remaining
		    // callbacks do nothing.
		    setCurrentlyPlayingItem(transportInfo.currentSourceDevice,
					  			transportInfo.currentItemID);
		}

		@Override public void onTransportStateChanged(AVTransportService.TransportState transportState) { }
		@Override public void onAlbumArtworkChanged(Drawable graphic) { }
		@Override public void onError(Exception e) { }
		@Override public void onSelectedDeviceChanged(String deviceUniqueName) { }
		@Override public void onLocationChanged(String source, String target) { }
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The root menu is pushed before any service is bound, so index 0 exists even if no
        // service ever connects.
        super.onCreate(savedInstanceState);

    	collator = Collator.getInstance();
        
    	loadAnimations();
    	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	
        setContentView(R.layout.playlists_view);
        transportView = (AVTransportView) findViewById(R.id.transportView);
        statusView = (StatusView) findViewById(R.id.statusView);
        viewWorkspace = (Workspace) findViewById(R.id.mediaWorkspace);
        viewWorkspace.setWorkspaceHost(workspaceHost);
        outputDeviceSelector = (OutputDeviceSelector) findViewById(R.id.outputDeviceSelector);
        
        // Provide a root menu
        defaultMenu = createDefaultMenu();   
        pushMediaList(0, defaultMenu);
                
        // Binding happens asynchronously; the onXxxConnected callbacks below do the
        // service-dependent setup.
        bindToBrowserService();
        bindToAVTransportService();
        bindToPlaylistService();
        
        // savedInstanceState is only queued here; it is applied once the transport and playlist
        // services are both connected.
        if (savedInstanceState != null) {
        	restoreSavedInstanceState(savedInstanceState);
        } 
    }
    
    // queue the saved instance state until the services are connected
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
		// Cache the active view so we can restore it when services rebind
    	this.deferredSavedInstanceState = savedInstanceState;
    	// Runs immediately in case both services are already available; otherwise each
    	// service-connected callback calls it again.
    	deferredRestore();        	
    }
    
    // Run only when service is connected, it will clear the saved instance state property when run
    private void deferredRestore() {
		// Not until we have the services can we deferredRestore
    	if (getTransportService() == null || getPlaylistService() == null) {
    		// Both connection callbacks call this method, so whichever service connects second
    		// performs the restore.
    		return;
    	}
    	if (deferredSavedInstanceState != null) {	    		
    		Bundle savedState = this.deferredSavedInstanceState; 
        	// The pending state is cleared before pushing so the restore runs at most once, even
        	// when both services reconnect later.
        	deferredSavedInstanceState = null;
         		        			    			               			     	 
            // activeView is "0" for the queue, "1" for recently played, or "$" followed by a
            // playlist title; any other value pushes nothing.
            String activeView = savedState.getString("activeView");
            if (activeView != null) {
	            // Push the initial view just as we would have
	            if (activeView.equals("0")) {
	           		pushNowPlayingList();
	            } else if (activeView.equals("1")) {
	           		pushRecentlyPlayedList();
	            } else if (activeView.startsWith("$")) {
	            	String playlistName = activeView.substring(1);
	        		restorePlaylist(playlistName);            	
	            }
	            // Exactly two children means the root menu plus the restored list; only then is
	            // the saved flip position applied and the workspace scrolled to the top panel.
	            if (viewWorkspace.getChildCount() == 2) {
	            	View v = viewWorkspace.getChildAt(1);
	            	if (v instanceof IFlippablePanel) {
	            		IFlippablePanel p = (IFlippablePanel) v;
	            		// The flip is applied without animation; getInt returns 0 when "flip" was
	            		// never saved, leaving the panel on its outer view.
	            		p.flipToView(savedState.getInt("flip"), false, false);
	            	}
	             	viewWorkspace.setScreen(viewWorkspace.getChildCount() - 1);
	            }
            }
    	}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);    
		
		// Save restore info relative to the current view
		if (deferredSavedInstanceState != null) {
			// Replicate the saved state 		
			outState.putInt("flip", deferredSavedInstanceState.getInt("flip"));
			// While a restore is still pending, the pending values are copied forward unchanged,
			// so a second save before the services connect keeps the original view.
			outState.putString("activeView", deferredSavedInstanceState.getString("activeView"));			
		} else {
			// activeView stays null when only the root menu is shown, so a later restore pushes
			// nothing.
			String activeView = null;
			// Only the list at index 1 is recorded; for a playlist titled "Jazz" the stored value
			// is "$Jazz".
			if (listStack.size() >= 2) {
	        	MediaList listTop = listStack.get(1);
	        	if (isNowPlayingList(listTop)) {
	        		activeView = "0";
	        	} else if (isRecentlyPlayedList(listTop)) {
	        		activeView = "1";
	        	} else {
	        		activeView = "$" + listTop.getTitle();
	        	}
	       	}
	    	outState.putString("activeView", activeView);
		}
	}

	@Override
	public void onDestroy() {
		// The queue and recently played lists are owned by the transport service, so their
		// observers are detached here while the service is still reachable.
		if (getTransportService() != null) {
			getTransportService().getNowPlayingList().detachObservers();
			getTransportService().getRecentlyPlayedList().detachObservers();
		}
		
		// Panels are disconnected before the services are unbound so none keeps a live transport
		// reference.
		disconnectPanels();
		unbindFromPlaylistService();
		unbindFromAVTransportService();
		unbindFromBrowserService();
		
		detachListObservers();
		super.onDestroy();
	}
	
	private void detachListObservers() {
		for (MediaList list : listStack) {
			list.detachObservers();
		}
	}

	private void disconnectPanel(View v) {
		if (v instanceof IFlippablePanel) {
			IFlippablePanel fv = (IFlippablePanel) v;
			// Clearing the transport service first stops the panel from receiving transport
			// updates during cleanUp.
			fv.setAVTransportService(null);
			fv.cleanUp();				
		}
	}
	
	private void disconnectPanels() {
		for (int i = 0; i < viewWorkspace.getChildCount(); ++i) {
			View v = viewWorkspace.getChildAt(i);
			disconnectPanel(v);
		}
	}
	
	/**
	 * Both built-in lists come from the transport service, so selecting Queue or Recently Played
	 * before it connects does nothing.
	 */
	private void pushNowPlayingList() {
		if (getAVTransportService() != null) {
			pushMediaList(1, getAVTransportService().getNowPlayingList());
		}
	}

	private void pushRecentlyPlayedList() {
		if (getAVTransportService() != null) {
			pushMediaList(1, getAVTransportService().getRecentlyPlayedList());
		}
	}
	
    MediaList createDefaultMenu() {
    	// Builds the root list with the two fixed entries in order, Queue at 0 and Recently Played
    	// at 1, matching NUMBER_OF_DEFAULT_MENU_ITEMS.
    	MediaList menu = new MediaList(this, "root");
    	menu.setMediaClass("object.container.menu");
    	menu.setTitle("Playlists");
    	
    	MenuMediaItem playNowItem = new MenuMediaItem(this, 0, "Queue");
    	playNowItem.setOnItemSelected(new MenuMediaItem.OnItemSelectedListener() {
			@Override
			public void onItemSelected(MenuMediaItem container, int level,
					MenuMediaItem mediaObject) {
				pushNowPlayingList();
			}
			@Override
			public boolean onItemLongClick(MenuMediaItem container,
					int level, MenuMediaItem mediaObject) {
				return false;
			}
		});
    	menu.add(playNowItem);
    	
    	MenuMediaItem recentlyPlayedItem = new MenuMediaItem(this, 0, "Recently Played");
    	recentlyPlayedItem.setOnItemSelected(new MenuMediaItem.OnItemSelectedListener() {
			@Override
			public void onItemSelected(MenuMediaItem container, int level,
					MenuMediaItem mediaObject) {
				pushRecentlyPlayedList();
			}
			@Override
			public boolean onItemLongClick(MenuMediaItem container,
					int level, MenuMediaItem mediaObject) {
				return false;
			}
		});
    	menu.add(recentlyPlayedItem);
    	
    	// Make the object immediately available
    	menu.setIsReady(true);
    	
    	// The menu is marked ready before returning, so it can be shown without waiting for a
    	// directory query.
    	return menu;
    }
   
    public void addItem(TrackMediaItem item) {
    	item.getDeviceUniqueName();
    	item.getAlbum();
    	item.getArtist();
    	item.getID();
    }
    
	private void loadAnimations() {
        // All four slide animations are loaded once at creation and held in fields.
        slideInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideOutLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);	
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    }
	
	private Context getContext() {
		return this;
	}
	
	@Override
	protected void onTransportServiceConnected(AVTransportService service) {
		// We now have a transport service available
		transportView.setAVTransportService(service);
		// The transport view and the output device selector share the same service instance.
		outputDeviceSelector.setAVTransportService(service);
		service.observe(transportObserver);
		// A pending restore may now proceed if the playlist service is also connected.
		deferredRestore();
	}
	
	@Override
	protected void onTransportServiceDisconnected(AVTransportService service) {
		// Mirrors the connect steps so the views and observer no longer reference the departing
		// service.
		service.unobserve(transportObserver);
		transportView.setAVTransportService(null);
		outputDeviceSelector.setAVTransportService(null);
	}
	
	private void pushMediaList(int index, MediaList mediaList) {
		// The default form pushes after ready with no deferred scroll position.
		pushMediaList(index, mediaList, true, 0);
	}
	
	/**
	 * Null device or track values are normalized to empty strings so they compare equal to the
	 * initial state.
	 */
	public void setCurrentlyPlayingItem(String deviceName, String currentTrackUri) {
		//  Set the current track
		if (deviceName == null) {
			deviceName = "";
		}
		if (currentTrackUri == null) {
			currentTrackUri = "";
		}
		// Lists are notified only on an actual change; repeated transport info for the same device
		// and track is ignored.
		if (!currentlyPlayingDevice.equals(deviceName) ||
			!currentlyPlayingItem.equals(currentTrackUri)) {
			currentlyPlayingDevice = deviceName;
			currentlyPlayingItem = currentTrackUri;
			
			// Notify the various MediaLists that the playing item changed.  
			for (MediaList mediaList : listStack) {
				mediaList.setCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem);
			}
		}
	}

	/*** Pop a level in response to the back key being pressed.  If true is returned by this operation,
	 * the application will not exit when the back button is pressed.
	 * @return true if the back operation was handled
	 */
	private boolean popLevel() {		
		// With only the root menu on the stack there is nothing to pop, so the caller falls
		// through to the quit prompt.
		if (listStack.size() <= 1) {
			// Indicate that the active view is the base view and the back key should perform
			//  its typical operation, which is terminating the application
			return false;
		} 
		
		// The top panel is found by listStack size, relying on the stack and the workspace
		// children matching.
		View topView = viewWorkspace.getChildAt(listStack.size() - 1);

		// See if we are flipped to an inner view, from which we want to back out when back is pressed
		if (topView instanceof IFlippablePanel) {
			IFlippablePanel flippablePanel = (IFlippablePanel) topView;			
			// A panel flipped to its inner view 1 is flipped back first, so one back press leaves
			// the inner view and a second pops the panel.
			if (flippablePanel.getCurrentFlipView() == 1) {
				// Flip back to the outer view
				flippablePanel.flipToView(0, true, false);
				return true;
			}
		}
		
		// Pop the current view.
		viewWorkspace.popChild(listStack.size() - 1);
		
		// listStack is not trimmed here; popLevel only asks the workspace to pop the top child.
		return true;
	}
	
	/**
	 * Pushes mediaList at position index, replacing whatever was at and beyond it. Playing-track
	 * and online state are applied first, so they are refreshed even when the list is already at
	 * that index and the early return below is taken.
	 */
	private void pushMediaList(int index, final MediaList mediaList, boolean bPushAfterReady, int deferredScrollPosition) {
		mediaList.setCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem);
		mediaList.updateOnlineStatus(activeDeviceNames);
		// Just return if we're already there.
		if (index < listStack.size() && listStack.get(index) == mediaList) {
			return;
		}
		// An index past the end is clamped to the end; pushing at 5 with a stack of size 1 appends
		// at 1.
		if (index >= listStack.size()) {
            index = listStack.size();
			listStack.add(mediaList);
		} else {
			// Otherwise the stack is cut back to index before appending; pushing a playlist at 1
			// over [root, queue] gives [root, playlist].
			listStack.setSize(index);
			listStack.add(mediaList);
		}
		View newView;
		// The panel type follows the media class: "error" gets an error panel, album and playlist
		// container classes get an album panel, and all others get a general media panel.
		if (mediaList.getMediaClass().equals("error")) {
			mediaList.getQuery();
			MediaErrorPanel errorView = new MediaErrorPanel(getContext(), index, mediaList);
			errorView.setOnRetryListener(new MediaErrorPanel.OnRetryListener() {
				
				@Override
				public void onRetry(int level, String query) {
				}
			});
			newView = errorView;
		} else if (
		mediaList.getMediaClass().startsWith("object.container.album") ||
		mediaList.getMediaClass().startsWith("object.container.playlistContainer") ||
		mediaList.getMediaClass().startsWith("object.container.remotePlayList")) {
			AlbumPanel albumPanel = new AlbumPanel(this);
			albumPanel.setOnAlbumMediaItemSelected(new AlbumPanel.AlbumMediaItemSelectedListener() {
				@Override
				public boolean onAlbumMediaItemSelected(int level, MediaList mediaList,
						MediaObject mediaObject) {
					if (isVibratorEnabled()) {
						vibrator.vibrate(50L);
					}
					albumMediaItemSelected(level, mediaList, mediaObject);
					return false;
				}
				@Override
				public boolean onAlbumMediaItemLongClick(int level, MediaList mediaList,
						TrackMediaItem mediaObject) {
					doTrackItemMenu(mediaList, mediaObject);
					return false;
				}

				@Override
				public boolean onAlbumLongClick(int level, MediaList mediaList) {
					return false;
				}
			});
			// Album panels share the activity's transport service and the current content
			// directory.
			albumPanel.setAVTransportService(getAVTransportService());
			albumPanel.setMediaList(index, contentDirectory, mediaList);
			newView = albumPanel;
		} else {
			// If we're switching to a different MediaList, push a panel
			final MediaList myList = mediaList;
			// myList captures the pushed list so tapping a track plays it within that list.
			MediaPanel mediaPanel = new MediaPanel(getContext(), true, false);
			mediaPanel.setAVTransportService(getAVTransportService());
			newView = mediaPanel;
			mediaPanel.setMediaList(contentDirectory, index, mediaList);
			// The scroll position is handed over before the panel's list finishes loading; the
			// short overload passes 0.
			mediaPanel.setDeferredScrollPosition(deferredScrollPosition);
			mediaPanel.setOnMediaItemSelectedListener(new MediaPanel.MediaListItemSelectedListener() {
				@Override
				public boolean onMediaItemSelected(int level, MediaObject mediaObject, MediaList mediaList) {
					if (isVibratorEnabled()) {
						vibrator.vibrate(50L);
					}
					// Tracks start playback of the whole list from the tapped track, while other
					// objects are treated as navigation.
					if (mediaObject instanceof TrackMediaItem) {
						albumMediaItemSelected(level, myList, mediaObject);
					} else {
						mediaItemSelected(level, mediaObject);
					}
					return false;
				}
				@Override
				public boolean onMediaItemLongClick(int level, MediaObject mediaObject, MediaList mediaList) {
					if (mediaObject instanceof TrackMediaItem) {
						doTrackItemMenu(mediaList, (TrackMediaItem) mediaObject);
					}
					return false;
				}

				@Override
				public boolean onMediaListLongClick(int level, MediaList mediaList) {
					return false;
				}
			});		
		}
		
		// Get rid of previous views
		if (viewWorkspace.getChildCount() > index) {
			// Panels at or after index lose their transport service before removal, the same
			// disconnect step used elsewhere, minus cleanUp.
			for (int i = index; i < viewWorkspace.getChildCount(); ++i) {
				View v = viewWorkspace.getChildAt(i);
				if (v instanceof IFlippablePanel) {
					IFlippablePanel panel = (IFlippablePanel) v;
					panel.setAVTransportService(null);
				}
			}
			// Trim the previous views, they aren't active
			viewWorkspace.removeViews(index, viewWorkspace.getChildCount() - index);
		}
		// Push the view
		viewWorkspace.pushView(index, newView);
	}

	/**
	 * All user-visible errors are routed through ErrorDialog.
	 */
	private void onError(Exception exception) {
		ErrorDialog.show(getContext(), exception);
	}

	/**
	 * Identity comparison: true only for the very list instance the transport service holds, and
	 * false while the service is unbound.
	 */
	private boolean isNowPlayingList(MediaList mediaList) {
		if (getTransportService() == null) {
			return false;
		} 
		
		return getTransportService().getNowPlayingList() == mediaList;
	}

	private boolean isRecentlyPlayedList(MediaList mediaList) {
		if (getTransportService() == null) {
			return false;
		} 
		
		return getTransportService().getRecentlyPlayedList() == mediaList;
	}

	/***
	 * Do collection menu when in the context of a playlist
	 * @param trackItem the track the menu acts on
	 * @return true if the menu was shown
	 */
    private boolean doTrackItemMenu(MediaList mediaList, final TrackMediaItem trackItem) {
    	// The queue and any list whose media class does not start with
    	// "object.container.remotePlayList" get no menu, and the caller sees false.
    	if (isNowPlayingList(mediaList)) {
    		// Nowplaying list doesn't use this mechanism
    		return false;
    	}
    	if (!mediaList.getMediaClass().startsWith("object.container.remotePlayList")) {
    		return false;
    	}
    	
    	// If its not a now playing list, its a playlist
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Final copies let the dialog listener use the track and the playlist title after this
		// method returns.
		final TrackMediaItem myTrackItem = trackItem;
		final String myPlaylistName = mediaList.getTitle();
		String[] prompts = new String[] {
			"Play track now",
			"Add track to queue",
			"Remove from list",
			"Move to start",
			"Move to end"
		};
		// Recently played lists get only the first two actions, so which can only be 0 or 1 there.
		if (isRecentlyPlayedList(mediaList)) {
			prompts = new String[] {
				"Play track now",
				"Add track to queue"
			};
		}
		
		builder.setTitle("Select an action");
		// Each which value is the position of the tapped prompt, so the cases follow the order of
		// the prompts array.
		builder.setItems(prompts, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		       // The 'which' argument contains the index position
		       // of the selected item		    			       
			   switch (which) {
			   case 0: // Play track now
				   if (PlaylistsActivity.this.getAVTransportService() != null) 
					   PlaylistsActivity.this.getAVTransportService().playTrack(myTrackItem, true);
				   break;
			   case 1: // Add to queue
				   if (PlaylistsActivity.this.getAVTransportService() != null) 
					   PlaylistsActivity.this.getAVTransportService().playTrack(myTrackItem, false);
				   break;
		       case 2: // Remove from list
		    	   try {
		    		   if (playlistService != null) {
				    		   playlistService.removeFromPlaylist(myPlaylistName, myTrackItem);
		    		   }
		    	   } catch (Exception e) {
		    		    onError(e);
		    	   }
		           break;
		       case 3: // Move to start				    	   
		    	   // Move to start is a remove followed by an insert at position 0; if the insert
		    	   // fails after the remove, the error dialog is shown.
		    	   try {
		    		   if (playlistService != null) {
		    			   playlistService.removeFromPlaylist(myPlaylistName, myTrackItem);
		    			   playlistService.addToPlaylist(myPlaylistName, 0, myTrackItem);
		    		   }
		    	   } catch (Exception e) {
		    		   onError(e);
		    	   }
		           break;
		       case 4: // Move to end
		    	   try {
		    		   // Move to end removes the track and then appends it with the two-argument
		    		   // addToPlaylist.
		    		   playlistService.removeFromPlaylist(myPlaylistName, myTrackItem);
		    		   playlistService.addToPlaylist(myPlaylistName, myTrackItem);
		    	   } catch (Exception e) {
		    		   onError(e);
		    	   }
		           break;
		   }			       
		   }
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		return true;
    }
	
    private boolean albumMediaItemSelected(int level, MediaList list, MediaObject mediaObject) {
		// Playback needs a connected output device and an online source; each failed check returns
		// false, the first also showing an error.
		if (!getIsOutputDeviceSelected()) {
			onError(new Exception("No target device selected."));
			return false;
		}

		if (!checkForOnlineStatus(mediaObject)) {
			return false;
		}
		
		// The whole list is handed to the transport service with the tapped item as the starting
		// track.
		if (getAVTransportService() != null) {
			getAVTransportService().playAlbum(list, (TrackMediaItem) mediaObject);
			return true;
		}			
		return false;    	
    }
	
	private void executeDeviceQuery(int level, String query, MediaObject mediaObject) {
	}

	private boolean mediaItemSelected(int level, MediaObject mediaObject) {
		if (mediaObject instanceof ContainerMediaItem) {
			ContainerMediaItem container = (ContainerMediaItem) mediaObject;
			executeDeviceQuery(level + 1, container.getQuery(), mediaObject);
		} else if (mediaObject instanceof AlbumMediaItem) {
			AlbumMediaItem container = (AlbumMediaItem) mediaObject;
			executeDeviceQuery(level + 1, container.getQuery(), mediaObject);
		} else if (mediaObject instanceof TrackMediaItem) {

			// Single-track playback applies the same output device and online checks as album
			// playback.
			if (!getIsOutputDeviceSelected()) {
				onError(new Exception("No target device selected."));
				return false;
			}

			if (!checkForOnlineStatus(mediaObject)) {
				return false;
			}
			
			if (getAVTransportService() != null) {
				final TrackMediaItem ti = (TrackMediaItem) mediaObject;
				// A track without resources has its "res" metadata fetched first, and playback
				// begins only in the completion callback; on failure an error dialog wraps the
				// cause.
				if (ti.getResources().size() == 0) {
					contentDirectory.beginUpdateMetadata(ti, "res", new UpnpContentDirectory.EndGetTrackMetadata() {
						@Override
						public void onEndGetTrackMetadata() {
							getAVTransportService().playTrack(ti);
						}
						
						@Override
						public void onError(Throwable ex) {
							PlaylistsActivity.this.onError(new Exception("Can't play the selected item.", ex));
						}});
				} else {
					// It seems like we have everything
					getAVTransportService().playTrack((TrackMediaItem) mediaObject);
				}
			}			
		}
		// Returns true whenever none of the checks failed, including when no transport service is
		// bound and nothing was played.
		return true;
	}

	/**
	 * Only tracks are checked; any other media object counts as available.
	 */
	private boolean checkForOnlineStatus(MediaObject mediaObject) {
		// Check for availability
		if (mediaObject instanceof TrackMediaItem) {
			final TrackMediaItem tmi = (TrackMediaItem) mediaObject;
			if (!tmi.getIsOnline()) {
				onError(new Exception(String.format("The device '%s' is not online.", tmi.getOriginalFriendlyDeviceName())));
				return false;
			}
		}
		return true;
	}

	private boolean getIsOutputDeviceSelected() {
		if (getTransportService() == null) {
			return false;
		}
		// An output device counts as selected when the transport service's current transport info
		// reports isConnected.
		return getTransportService().getTransportInfo().isConnected;
	}
	
	private void removePlaylist(String playlistName) {
		// Matching starts after the fixed entries, so the Queue and Recently Played entries are
		// never removed by name.
		for (int i = NUMBER_OF_DEFAULT_MENU_ITEMS; i < defaultMenu.size(); ++i) {
			if (playlistName.equals(defaultMenu.get(i).getTitle())) {
				defaultMenu.remove(i);
			}
		}		
	}
	
	private static final int PLAYLIST_RENAME_ACTION = 1;
	
	private void insertSortedPlaylist(String playlistName) {
		// Playlist events that arrive before the root menu exists are ignored.
		if (defaultMenu == null) return;
		MediaObject playlist = createPlaylist(playlistName);
		playlist.setMediaClass("object.container.remotePlaylist");
		
		// The scan stops at the first existing title that the new title collates at or after, and
		// inserts there. With [Queue, Recently Played, "B"], adding "C" stops at index 2 giving
		// "C", "B", while adding "A" runs to the end giving "B", "A", so titles end up in
		// descending collator order.
		int ix = NUMBER_OF_DEFAULT_MENU_ITEMS;
		for (; ix < defaultMenu.size(); ++ix) {			
			if (collator.compare(playlist.getTitle(), defaultMenu.get(ix).getTitle()) >= 0) {
				break;
			}
		}
		defaultMenu.add(ix, playlist);
	}

	private void restorePlaylist(String name) {
		MediaList list;
		// A missing playlist or a lookup failure silently skips the restore, leaving only the root
		// menu shown.
		try {
			list = playlistService.getPlaylist(name);
			if (list == null) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		// It seems to exist, so just push it.
		pushMediaList(1, list);
	}
	
	/**
	 * Builds a root menu entry that loads the playlist by its title when tapped and opens the
	 * playlist action menu on long press.
	 */
	private MediaObject createPlaylist(String playlistName) {
		MenuMediaItem list = new MenuMediaItem(this, 0, playlistName);
		list.setOnItemSelected(new MenuMediaItem.OnItemSelectedListener() {
			@Override
			public void onItemSelected(MenuMediaItem container, int level,
					MenuMediaItem mediaObject) {
				MediaList list;
				try {
					// The title is read when tapped, not when the entry is built, so the lookup
					// uses whatever title the entry has at that moment.
					list = playlistService.getPlaylist(mediaObject.getTitle());
				} catch (Exception e) {
					onError(e);
					return;
				}
				if (list == null) {
					onError(new Exception("No such list."));
					return;
				}
				// The playlist is pushed one level below the tapped menu, which from the root is
				// index 1.
				pushMediaList(level + 1, list);
			}

			@Override
			public boolean onItemLongClick(MenuMediaItem container,
					int level, final MenuMediaItem mediaObject) {
				return doPlaylistMenu(mediaObject);
			}				
		});
		return list;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	    // Only the rename request code is handled; other results are ignored.
	    switch (requestCode) {
	    case PLAYLIST_RENAME_ACTION:
	    	if (resultCode == RESULT_OK) {
				try {
					// The old name is read from the "oldValue" extra and the new name from
					// "value".
					String  oldName = data.getStringExtra("oldValue");
					String value = data.getStringExtra("value");
					// The rename is skipped when Utility.isNullOrEmpty reports true for the new
					// value.
					if (!Utility.isNullOrEmpty(value)) {
						getPlaylistService().renamePlayList(oldName, value);
					}
				} catch (Exception e) {
					onError(e);
				}
	    	}
 	   	break;
		default: // do nothing, we don't know what to do.
		   break;
	    }
	}

	/***
	 * Do collection menu when in the context of playlist
	 * @param mediaObject the playlist menu item the menu acts on
	 * @return true if the menu was shown
	 */
	protected boolean doPlaylistMenu(final MenuMediaItem mediaObject) {
		// Offers delete or rename for a playlist entry and always returns true once the dialog is
		// shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final MenuMediaItem myMediaObject = mediaObject;
		String[] prompts = new String[] {
			"Delete playlist",
		    "Rename playlist..."			
		};		
		builder.setTitle("Select an action");
		builder.setItems(prompts, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		       // The 'which' argument contains the index position
		       // of the selected item
		   switch (which) {
		   case 0: // Delete playlist
			   // Deleting only asks the service; the root menu entry is removed later through
			   // onPlaylistRemoved.
			   if (playlistService != null) {
				   playlistService.deletePlaylist(myMediaObject.getTitle());
			   }
			   break;
		   case 1:
		   {				    	   
			   // The rename runs in a separate prompt activity, with the result handled in
			   // onActivityResult under PLAYLIST_RENAME_ACTION.
			   Intent renameIntent = new Intent(PlaylistsActivity.this.getTopmostContext(), PlaylistNamePromptActivity.class);
			   renameIntent.putExtra("value", myMediaObject.getTitle());
			   renameIntent.putExtra("oldName", myMediaObject.getTitle());
			   renameIntent.putExtra("title", "Playlist name");
			   PlaylistsActivity.this.startActivityForResult(renameIntent, PLAYLIST_RENAME_ACTION);
			   break;
		   }
		   }
		   }
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		return true;
	}

	@Override
	protected void onPlaylistServiceDisconnected(PlaylistService service) {
		// The observer is removed first so no playlist events arrive while the menu is being
		// trimmed.
		service.unobserve(playlistObserver);
		if (defaultMenu != null) {
			// Only playlist entries are detached and trimmed; setSize keeps the two fixed entries,
			// and the data-set-changed event refreshes any view of the menu.
			for (int i=NUMBER_OF_DEFAULT_MENU_ITEMS; i < defaultMenu.size(); i++) {
				MediaObject o = defaultMenu.get(i);
				o.detachObservers();
			}
			defaultMenu.setSize(NUMBER_OF_DEFAULT_MENU_ITEMS);
			defaultMenu.FireDataSetChanged();
		}
	}
	
	@Override
	protected void onPlaylistServiceConnected(PlaylistService service) {
		// The field is set before populating, since playlist entries look up lists through
		// playlistService when tapped.
		this.playlistService = service;
		
		// Populate playlists menu
		String[] playlists = service.getPlaylists();
		// Each stored name goes through the same sorted insert used for live add events.
		for (int i = 0; i < playlists.length; ++i) {				
			// Insert them in sorted order
			insertSortedPlaylist(playlists[i]);
		}			
		// The observer is attached after the initial load, so the existing names are added only
		// once, from getPlaylists.
		service.observe(playlistObserver);
		// Restoring a saved playlist view needs the playlist service, so a pending restore may
		// proceed now.
		deferredRestore();
	}
	
	private void quitApplication()
	{
		// The transport service is told to exit before the activity finishes through the default
		// back behavior.
		if (getTransportService() != null) {
			getTransportService().doExit();
		}
		
		super.onBackPressed();	
	}	
	
	@Override
	public void onBackPressed () {
		// We override this so that we can disable the behavior of the back button exiting the current activity
		//  immediately.
		// If our stack is > 1, pop the current view
		if (!popLevel()) {
			// Ask before quitting.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The prompt is not cancelable, so the user must tap Yes or No; No just closes the
			// dialog.
			builder.setMessage("Do you want to quit?")
					  .setTitle("2Player")
					  .setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   PlaylistsActivity.this.quitApplication();
			           }
			       });

			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                     //  Action for 'NO' Button
		               }
		        });

			AlertDialog alert = builder.create();
		    alert.show();						
		}
	}

	/**
	 * Called after each device add or remove so every list on the stack can refresh its tracks'
	 * online flags.
	 */
	private void updateOnlineStatus() {
		// Send the new device status to each MediaList. 
		for (MediaList list : listStack) {
			// This call will update any items that have changed online status.
			list.updateOnlineStatus(activeDeviceNames);
		}
	}

	/**
	 * Only devices offering the ContentDirectory service are watched, and they feed
	 * activeDeviceNames through deviceObserver.
	 */
	@Override
	protected void onBrowserConnected(UpnpBrowserService browserService) {
		// The services we need from the device to manage playlists
		browserService.watch("urn:schemas-upnp-org:service:ContentDirectory:1", deviceObserver);
	}

	@Override
	protected void onBrowserDisconnected(UpnpBrowserService browserService) {
		// Stops device notifications, leaving activeDeviceNames as last updated.
		browserService.unwatch(deviceObserver);
	}
	
}
