/*
 * Keeps an ongoing status-bar notification that mirrors the transport's title, artist, artwork and
 * play/pause ability. show and hide switch it on and off. notifyChange passes updates through only
 * while it is visible, and updateNotification reposts only when it is forced or a cached field
 * differs. Artwork loads in the background through ImageLoader, and its callback keeps only the
 * result for the newest request. The notification body and both buttons send the same broadcast,
 * which carries a media play/pause key-down event.
 */
package com.daltevo.twoplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.daltevo.twoplayer.imageloader.ImageLoader;

import java.io.File;
import java.net.URL;

public class TransportNotification 
{
	Context applicationContext;
	String currentTitle;
	String currentArtist;
	boolean isPlaying;
	boolean canPlay;
	boolean canPause;
	String artworkURI;
	boolean isVisible;

	/**
	 * notify and cancel share this fixed id, so each repost replaces the same notification and
	 * hide removes it.
	 */
	static final int NOTIFICATION_VIEW_ID = 984392783;
	/**
	 * Action of the broadcast sent by the buttons; a receiver must register for this action to get
	 * the key event.
	 */
	static final String NOTIFICATION_BUTTON_INTENT = "com.daltevo.twoplayer.NOTIFICATION_BUTTON";
	
	public TransportNotification(AVTransportService avTransport)
	{
		this.applicationContext = avTransport.getApplicationContext();
	}

    public RemoteViews createNotificationView()
    {
    	RemoteViews remoteView;

        remoteView = new RemoteViews("com.daltevo.twoplayer", R.layout.transport_notification);
    	remoteView.setTextViewText(R.id.albumTextView, currentTitle);
    	remoteView.setTextViewText(R.id.artistTextView, currentArtist);
    	
    	// currentBitmap stays null until the background load delivers, so the layout's own icon
    	// shows meanwhile.
    	if(this.currentBitmap != null)
	        remoteView.setImageViewBitmap(R.id.albumIcon, this.currentBitmap);

    	if(!canPause)
    		remoteView.setViewVisibility(R.id.pauseButton, View.GONE);

    	// Play is shown only when playing is possible and pausing is not, so at most one button is
    	// visible; e.g. canPlay and canPause both true hides play and leaves pause.
    	if(!canPlay || canPause)
    		remoteView.setViewVisibility(R.id.playButton, View.GONE);
    	
    	// Both buttons carry the same toggle key.
    	PendingIntent playIntent = createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        remoteView.setOnClickPendingIntent(R.id.playButton, playIntent );
        remoteView.setOnClickPendingIntent(R.id.pauseButton, playIntent );
        
    	return remoteView;
    }
    
    private PendingIntent createMediaButtonIntent(int keyCode)
    {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Intent intent = new Intent(NOTIFICATION_BUTTON_INTENT);
        // The key event travels in EXTRA_KEY_EVENT, as media button broadcasts carry it.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

        return PendingIntent.getBroadcast(applicationContext, 0, intent, 0);
    }
	
	public void hide()
	{
		// Clearing the flag first stops notifyChange and late artwork callbacks from reposting.
		this.isVisible = false;
		NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_VIEW_ID);
	}
	
	public void notifyChange(AVTransportService.TransportInfo transportInfo)
	{
		// While hidden, changes are dropped and the cached fields go stale until show forces a
		// rebuild.
		if(this.isVisible)
			updateNotification(false, transportInfo);
	}
	
	public void show(AVTransportService.TransportInfo transportInfo)
	{
		// Repeated calls do nothing; the first forces a full rebuild whatever the cache holds.
		if(!this.isVisible)
		{
			this.isVisible = true;
			updateNotification(true, transportInfo);
		}
	}
	
	private void updateNotification(boolean forceUpdate, AVTransportService.TransportInfo transportInfo)
	{
		// Reposts only when forced or when any shown or behaviour field differs from the cached
		// copy.
		if(forceUpdate || 
				!Utility.compareStrings(transportInfo.title, currentTitle) ||
				!Utility.compareStrings(transportInfo.artist, currentArtist) ||
				this.isPlaying != transportInfo.isPlaying ||
				this.canPause != transportInfo.canPause ||
				this.canPlay != transportInfo.canPlay ||
				!Utility.compareStrings(transportInfo.albumArtworkUri, artworkURI))
		{
			currentTitle = transportInfo.title;
			currentArtist = transportInfo.artist;
			isPlaying = transportInfo.isPlaying;
			canPlay = transportInfo.canPlay;
			canPause = transportInfo.canPause;
			artworkURI = transportInfo.albumArtworkUri;

			// updateBitmap runs first so that a changed artwork URI clears the old bitmap before
			// posting.
			updateBitmap(transportInfo);
			generateNotification();
		}
	}

	private void generateNotification() {
		NotificationManager manager = (NotificationManager) this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Status icon follows isPlaying: the play drawable while playing, the pause drawable
		// otherwise.
		int icon = isPlaying? R.drawable.ics_play : R.drawable.ics_pause;
		CharSequence tickerText = "2player";
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this.applicationContext, TransportNotification.class);
	    PendingIntent.getActivity(this.applicationContext, 0, notificationIntent, 0);

	    Notification notification = new Notification(icon, tickerText, when);
	    // An ongoing notification cannot be cleared by the user; it stays until hide cancels it.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    notification.contentView = createNotificationView();
	    // Tapping the notification body sends the same play/pause broadcast as the buttons.
	    notification.contentIntent = createMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	    manager.notify(NOTIFICATION_VIEW_ID, notification);
	}
	
	/**
	 * The URI the current bitmap belongs to, kept apart from artworkURI.
	 */
	String currentBitmapArtworkURI;
	Bitmap currentBitmap;
	/**
	 * URL string of the latest load; a callback whose URL differs is ignored.
	 */
	String mostRecentArtworkRequest;
	
    void updateBitmap(AVTransportService.TransportInfo transportInfo)
    {
		boolean validURI = false;
    	// Only a changed artwork URI does any work; the same URI keeps the current bitmap and any
    	// pending load.
    	if(!Utility.compareStrings(transportInfo.albumArtworkUri, currentBitmapArtworkURI))
		{
    		currentBitmapArtworkURI = transportInfo.albumArtworkUri;
    		currentBitmap = null;
    		// Reset to empty so that a callback for the previous URI fails the match even if no
    		// new request starts.
    		this.mostRecentArtworkRequest = "";

			if(!Utility.isNullOrEmpty(currentBitmapArtworkURI))
			{
    			ImageLoader imageLoader = ImageLoader.GetDefaultInstance(this.applicationContext);

				float densityScaling = this.applicationContext.getResources().getDisplayMetrics().density;

    			try
    			{
    	    		// 48 density-independent pixels; e.g. at density 2.0 this gives a 96x96
    	    		// request.
    	    		int width = (int) (48.0f * densityScaling );
    	    		int height = (int) (48.0f * densityScaling);
    				// A string starting with "/" is a local file path turned into a file URL;
    				// anything else is parsed as a URL, and a malformed one throws into the catch
    				// below.
    				URL u = currentBitmapArtworkURI.startsWith("/")?
    						new File(currentBitmapArtworkURI).toURL():
    						new URL(currentBitmapArtworkURI);

    				this.mostRecentArtworkRequest = u.toString();
    				imageLoader.LoadImageInBackground(this.applicationContext, transportInfo.sourceDeviceID, transportInfo.cacheKey, u, width, height, new ImageLoader.ImageLoadedListener() 
    				{
						public void onImageLoaded(ImageLoader.ImageLoaderRequest request, Bitmap bitmap)
    					{
							// Ignore results for artwork that has since been superseded
							if(TransportNotification.this.mostRecentArtworkRequest.equals(request.getURL().toString()))
							{
								currentBitmap = bitmap;
								// Reposts only while visible, so loaded artwork does not bring
								// back a hidden notification.
								if(isVisible)
									generateNotification();
							}
						}
					});
    				
    				validURI = true;
    			}
    			catch(Exception e)
    			{
    			}
			}
			
			// An empty URI, or a URL that threw while being built or requested, leaves no bitmap.
			if(!validURI)
				currentBitmap = null;
		}
    }
}
