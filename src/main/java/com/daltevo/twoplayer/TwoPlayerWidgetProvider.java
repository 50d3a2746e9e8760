package com.daltevo.twoplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.daltevo.twoplayer.imageloader.ImageLoader;

import java.io.File;
import java.net.URL;

/**
 * Draws the home-screen widget from the transport state. It caches the values last drawn so an
 * unchanged state skips the redraw.
 */
public class TwoPlayerWidgetProvider extends AppWidgetProvider 
{
    final static ComponentName LARGE_APPWIDGET = new ComponentName("com.daltevo.twoplayer", "com.daltevo.twoplayer.TwoPlayerWidgetProvider");	
    protected ComponentName GetThisComponent() {
    	return LARGE_APPWIDGET;
    }

    protected boolean isSmallWidget = false;
    
    /**
     * Values for currentPlayState. DISABLED also covers having no transport info at all.
     */
    final static int PLAYSTATE_DISABLED = 0;
    final static int PLAYSTATE_PLAYING = 1;
    final static int PLAYSTATE_PAUSED = 2;
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";
 
    private static TwoPlayerWidgetProvider sInstance;
    /**
     * Lazily created shared instance. synchronized so concurrent first calls create only one. The
     * small widget keeps its own separate instance.
     */
    static synchronized TwoPlayerWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new TwoPlayerWidgetProvider();
        }
        return sInstance;
    }
 
    @Override
    public void onEnabled(Context context) {
        Log.debug("Appwidget onEnable." );
        
        Intent intent = new Intent(context, AudioTransportService.class);
        intent.putExtra("command", "appWidgetStart");
        context.startService(intent);
    }
 
    @Override
    public void onDisabled(Context context) {
        Log.debug("Appwidget onDisable." );
 
        Intent intent = new Intent(context, AudioTransportService.class);
        intent.putExtra("command", "appWidgetStop");
        context.startService(intent);
    }
 
    /**
     * Widget update method. Resets the widgets to their defaults and asks the
     * service to send the current state.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
        Log.debug("Appwidget onUpdate." );

    	// Widgets are drawn in their empty default state first, so they show something until the
    	// service answers the request below.
    	defaultAppWidgets( context,  appWidgetManager,  appWidgetIds) ;
 
        // Ask the service for the fresh, updated playstate.
        Intent update = new Intent(context, AudioTransportService.class);
        update.putExtra("command","appWidgetGetUpdate");
        update.putExtra("appWidgetIds", appWidgetIds);
        context.startService(update);
        
    }

	 /**
     * Set default values for the widgets.
     */
    private void defaultAppWidgets( Context context,  AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
    	// A null info with force set always redraws the cleared, disabled state. generateView
    	// pushes to every widget of this component, not only to appWidgetIds.
    	updateWidgets(true /* force */, context, null /* info */, appWidgetIds);
    }
     
    /**
     * The state last drawn, compared against on each update. They start as empty strings so equals
     * can be called on them.
     */
    String currentTrackName = "",currentTrackInfo = "";
    Bitmap currentTrackBitmap = null;
    int currentPlayState=PLAYSTATE_DISABLED;
    boolean currentCanNext = false;

    /**
     * Updates the values of the widgets.
     * @param forceUpdate true to force an update even if the data is not considered to be modified
     * @param info Parsed song info - null if should have default
     * @param appWidgetIds list of widgets to update. Can be null to update them all.
     */
    private void updateWidgets( boolean forceUpdate, Context context, AVTransportService.TransportInfo info, int[] appWidgetIds) {
    	int new_playState = PLAYSTATE_DISABLED;
    	
    	boolean new_canNext = false; 
    	String _trackName = "", _trackInfo = "";
    	
    	if (info != null) {
    		// Playing beats Paused beats Empty.
        	if (info.isPlaying && info.canPause)
        		new_playState = PLAYSTATE_PLAYING;
        	else if (info.isPaused && info.canPlay)
        		new_playState = PLAYSTATE_PAUSED;
        	else
        		new_playState = PLAYSTATE_DISABLED;
    
	    	// The info line is the album, with ", artist" appended when an artist is present, e.g.
	    	// "Album, Artist".
	    	new_canNext = info.canNext;
	    	_trackName = info.title;
	    	_trackInfo = info.album;
	    	if (!Utility.isNullOrEmpty(info.artist))
	    		_trackInfo = Utility.isNullOrEmpty(_trackInfo) ? info.artist : _trackInfo + ", " + info.artist;
    	}
    	
		// A null title or album becomes "", so the equals and length calls later never see null.
		if ( _trackName==null)
    		_trackName="";

		if ( _trackInfo==null)
    		_trackInfo="";

		String finalTrackInfo = _trackInfo;
		
		// Only update the widget if something changed, there is no info, or the update is forced.
		if (!currentTrackName.equals(_trackName)
		||  !currentTrackInfo.equals(finalTrackInfo)
		||  currentPlayState != new_playState
		||  currentCanNext != new_canNext
		||  info == null // no info, just clear to default
		||  forceUpdate) 
		{
			if (_trackName == null)
				_trackName = "";
			currentTrackName = _trackName;
			if (finalTrackInfo == null)
				finalTrackInfo = "";
			currentTrackInfo = finalTrackInfo;
			currentPlayState = new_playState;
			currentCanNext = new_canNext;
			
			boolean hasAlbumArt = false;
			if (info != null) {
				String albumArtworkPath = info.albumArtworkUri;
				if (!Utility.isNullOrEmpty(albumArtworkPath)) {
					final Context myContext = context;
					ImageLoader loader = ImageLoader.GetDefaultInstance(context);
					float density = context.getResources().getDisplayMetrics().density;
					try {
						// Artwork is requested as a 48dp square: density 1.5 gives 72 px, density
						// 2.0 gives 96 px.
						int size = (int)(48.0f * density);
						// A leading "/" marks a local file path, which becomes a file: URL.
						// Anything else must parse as a URL, or the exception leaves hasAlbumArt
						// false.
						final URL url = albumArtworkPath.startsWith("/") ?
								new File(albumArtworkPath).toURL() :
								new URL(albumArtworkPath);
						
						// Remembers the latest request, so a load for an earlier track that
						// finishes late is ignored.
						mostRecentArtworkRequest = url.toString();
						
						loader.LoadImageInBackground(context, info.sourceDeviceID, info.cacheKey, url, size, size, new ImageLoader.ImageLoadedListener() {
							@Override public void onImageLoaded(ImageLoader.ImageLoaderRequest request, Bitmap bitmap) {
								// This may arrive after generateView below has already drawn, and
								// redraws with the loaded bitmap.
								if (mostRecentArtworkRequest.equals(request.getURL().toString())) {
									currentTrackBitmap = bitmap;
									generateView(myContext);
								}
							}
						});
						// While the load is pending, the previous bitmap is kept and drawn until
						// the callback replaces it.
						hasAlbumArt = true;
					}
					catch (Exception ex) {
					}
				}
			}
			
			// Without artwork the cached bitmap is cleared, so generateView falls back to a
			// placeholder icon.
			if (!hasAlbumArt) {
				currentTrackBitmap = null;
				mostRecentArtworkRequest = "";
			}
			generateView(context);
		}
    }
    
    private String mostRecentArtworkRequest;
    
    @SuppressWarnings("deprecation")
	protected RemoteViews createRemoteView() {
    	return new RemoteViews("com.daltevo.twoplayer", R.layout.widget_4by1);    	
    }
    
    private void generateView(Context context)
    {
    	// Every view state is set on a fresh RemoteViews each time, because the update replaces
    	// the widget's whole view.
    	RemoteViews views = createRemoteView();

    	if (!isSmallWidget) {    	
    		views.setTextViewText(R.id.titleView, currentTrackName);
    		views.setTextViewText( R.id.infoView, currentTrackInfo);
    	}
    	
    	if (currentCanNext) {
    	    views.setViewVisibility(R.id.nextButtonDisabled, View.GONE);
    	    views.setViewVisibility(R.id.nextButton, View.VISIBLE);
    	}
    	else {
    	    views.setViewVisibility(R.id.nextButtonDisabled, View.VISIBLE);
    	    views.setViewVisibility(R.id.nextButton, View.GONE);    		
    	}
    	
    	Intent intent = new Intent(context, TwoPlayer.class);
        // A new request code for each PendingIntent keeps it from being matched to, and reusing,
        // an earlier one.
        PendingIntent pendingIntent=PendingIntent.getActivity(context, ++uniqueIntentCode, intent, 0);
        views.setOnClickPendingIntent(R.id.textPanel, pendingIntent);
        
		// The next button gets a click action only when it is visible; otherwise the disabled copy
		// is shown.
		if (currentCanNext)
			views.setOnClickPendingIntent(R.id.nextButton, makeTransportCommand(context, "next"));
		
        boolean playEnabled=false;
        // The enabled and disabled buttons are separate views switched by visibility. Only the
        // playing and paused states get a togglepause action.
        switch ( currentPlayState ) {
        //No service
        case PLAYSTATE_DISABLED:
            playEnabled=false;
            views.setImageViewResource(R.id.playPauseButton,R.drawable.btn_play);
            break;

        case PLAYSTATE_PLAYING:
            playEnabled=true;
            views.setImageViewResource(R.id.playPauseButton,R.drawable.btn_pause);
            views.setOnClickPendingIntent(R.id.playPauseButton, makeTransportCommand(context, "togglepause"));
            break;

        case PLAYSTATE_PAUSED:
            playEnabled=true;
            views.setImageViewResource(R.id.playPauseButton,R.drawable.btn_play);
            views.setOnClickPendingIntent(R.id.playPauseButton, makeTransportCommand(context, "togglepause"));
            break;
        }
        
        if (playEnabled) {
    	    views.setViewVisibility(R.id.playPauseButtonDisabled, View.GONE);
    	    views.setViewVisibility(R.id.playPauseButton, View.VISIBLE);
        }
        else {
    	    views.setViewVisibility(R.id.playPauseButtonDisabled, View.VISIBLE);
    	    views.setViewVisibility(R.id.playPauseButton, View.GONE);
        }
                
        if ( currentTrackBitmap!=null ) {
        	views.setImageViewBitmap(R.id.albumArtworkView,currentTrackBitmap);
        }
        else {
	        // With no bitmap, an empty title shows the no-album icon and any other title shows the
	        // generic album icon.
	        if ( currentTrackName.length()==0 ) {
	        	views.setImageViewResource(R.id.albumArtworkView,R.drawable.ic_no_album);
	        }
	        else {
	        	views.setImageViewResource(R.id.albumArtworkView,R.drawable.ic_album);
	        }
        }
        
        // Null ids update every placed instance of this component.
        pushUpdate(context,null, views);
    }
    
    /**
     * Identification code of the pending intent -> used only to have original events that won't overwrite old ones
     */
    private static int uniqueIntentCode=0;
    
    /**
     * Push an update for the widget to the widget manager
     * 
     * @param appWidgetIds widgets to update, or null for all widgets of this component
     * @param views the view to show
     */
    
    @SuppressWarnings("deprecation")
	private void pushUpdate(Context context, int[] appWidgetIds,RemoteViews views) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds!=null)
        	gm.updateAppWidget(appWidgetIds, views);
        else {
            // Update specific list of appWidgetIds if given, otherwise default to all
        	gm.updateAppWidget(GetThisComponent(), views);
        }
    }

    /**
     * Utility method to generate transport intents for the widget
     */
    private PendingIntent makeTransportCommand(Context context,String cmd)  {
 
        Intent i= new Intent(context,  AudioTransportService.class);
        // The action together with the "command" extra is what AudioTransportService receives from
        // the button press.
        i.setAction("com.daltevo.twoplayer.musicservicecommand");
 
        i.putExtra("command", cmd);
 
        return PendingIntent.getService(context, ++uniqueIntentCode, i, 0);
 
    }
    
    /**
     * Check against the widget Manager if instances of "this widget" exist 
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Get the AppWidgetIds for this widget
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(GetThisComponent());

        if (appWidgetIds.length > 0) {
                return true;
        }
        return false;
    }

    /**
     * Forward the different elements of the state to the widget Manager for update
     * @param forceUpdate true to force an update even if nothing changed
     * @return true if instances of this widget exist
     */
    boolean notifyChange(AVTransportService service, boolean forceUpdate)  {
    	// Widgets are redrawn only when at least one instance is placed. The service serves as the
    	// Context, and the result tells the caller whether any instances exist.
    	if (hasInstances(service)) {
    		updateWidgets( forceUpdate, service, service.getTransportInfo(), null);
    		return true;
    	}
    	return false;
    }    
}
