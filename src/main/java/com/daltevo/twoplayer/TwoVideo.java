/*
 * Video player screen that flips a ViewFlipperEx between child 0 (stopped) and child 1 (playing)
 * with 3D flip animations. onTransportInfoChanged works out whether the transport is playing, and
 * setIsStopped calls flipToView only when that state changes. Each flip also turns the player
 * panel's position updates on or off. The screen binds to VideoTransportService and passes the
 * service to the panel. It also installs an intercept that opens LocalVideoActivity with the
 * resource URL for local playback.
 */
package com.daltevo.twoplayer;

import android.content.Intent;
import android.os.Bundle;

import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.didl.DidlResource;

public class TwoVideo extends PlayerMain
{
	/**
	 * Used as the duration argument for all four flip animations.
	 */
	public static final int FLIP_DURATION = 525;
	
	ViewFlipperEx videoViewFlipper;
	VideoPlayerPanel playerPanel;
	Flip3dAnimation flipInAnimation,flipOutAnimation, flipInReverseAnimation, flipOutReverseAnimation ;
	
	boolean isStopped = true;
	/**
	 * Holds the child index last chosen by flipToView, and stays 0 until the first real flip,
	 * matching isStopped starting true.
	 */
	int currentView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		videoViewFlipper = (ViewFlipperEx)findViewById(R.id.videoViewFlipper);
		playerPanel = (VideoPlayerPanel)findViewById(R.id.videoPlayerPanel);
		
		// create the screen flipping animations
		boolean verbose = Utility.isLandscape(this);
		// The forward and reverse pairs take mirrored angle arguments, and verbose is true only in
		// landscape.
		flipInAnimation = new Flip3dAnimation(180, 0, FLIP_DURATION, verbose);
        flipOutAnimation = new Flip3dAnimation(360, 180, FLIP_DURATION, verbose); 

        flipInReverseAnimation = new Flip3dAnimation(180, 360, FLIP_DURATION, verbose);
        flipOutReverseAnimation = new Flip3dAnimation(0, 180, FLIP_DURATION, verbose); 
	}
	
	public int getCurrentFlipView()
	{
		return currentView;
	}
	
	public void flipToView(int view, boolean animate, boolean forward)
	{
		if (videoViewFlipper != null)
		{	
			// Asking for the child already shown does nothing, so repeated state reports do not
			// restart an animation or change the panel's update mode.
			if (view != videoViewFlipper.getDisplayedChild())
			{
				// set the player position update mode
				playerPanel.setSuspendUpdates(view == 1 ? false : true);
				
				currentView = view;
				
				if (animate)
				{
					if (forward)
					{
						videoViewFlipper.setInAnimation(flipInAnimation);
						videoViewFlipper.setOutAnimation(flipOutAnimation);
					}
					else
					{
						videoViewFlipper.setInAnimation(flipInReverseAnimation);
						videoViewFlipper.setOutAnimation(flipOutReverseAnimation);
					}
				}
				else
				{
					// Clearing both animations makes setDisplayedChild switch children instantly.
					videoViewFlipper.setInAnimation(null);
					videoViewFlipper.setOutAnimation(null);
				}
				
				videoViewFlipper.setDisplayedChild(view);
			}
		}
	}

	@Override
	protected void onTransportServiceConnected(AVTransportService service)
	{
		super.onTransportServiceConnected(service);
		
		// register to get transport service state changes
		playerPanel.setAVTransportService(service);
	}
	
	@Override
	protected void onTransportServiceDisconnected(AVTransportService service)
	{
		// The panel gives up the service before the base class handles the disconnect.
		playerPanel.setAVTransportService(null);
		
		super.onTransportServiceDisconnected(service);
	}

	@Override
	protected boolean getIsVideoPlayer() 
	{
		return true;
	}
	
	private void setIsStopped(boolean value)
	{
		// Stopping flips forward to child 0, and starting flips in reverse to child 1.
		if (value != isStopped)
		{
			isStopped = value;
			
			if (videoViewFlipper != null)
			{
				// flip the view
				flipToView(isStopped ? 0 : 1, true, isStopped);
			}
		}
	}
	
	public boolean getIsStopped()
	{
		return isStopped;
	}
	
	@Override
	protected int getLayout()
	{
		return(R.layout.twovideo);
	}

	@Override
	protected int getMediaType() 
	{
		return 1;
	}
	
    @Override
	protected void bindToAVTransportService()
	{
    	// The listener keeps mAVTransportService in step with the binding, and onDisconnected
    	// reports a disconnect only if a service was actually held.
    	mVideoTransportServiceConnection = new TwoPlayerServiceConnection<VideoTransportService>(this, 
																		VideoTransportService.class,
																		new ServiceConnectionListener<VideoTransportService>()
		{
			public void onDisconnected()
			{
				if (mAVTransportService != null)
					onTransportServiceDisconnected(mAVTransportService);
				
				mAVTransportService = null;
			}
			public void onConnected(VideoTransportService service)
			{
				mAVTransportService = service;
				// The intercept is installed before onTransportServiceConnected runs, so local
				// playback is routed here from the first notification.
				mAVTransportService.setLocalPlayerIntercept(localPlayerIntercep);
				
				onTransportServiceConnected(service);
			}
		});
	}
    
    protected void unbindFromVideoTransportService()
    {
		// Teardown clears the intercept and notifies the disconnect before dropping the
		// connection, and each step is skipped if it was already done.
		if (mAVTransportService != null)
		{
			mAVTransportService.setLocalPlayerIntercept(null);
			onTransportServiceDisconnected(mAVTransportService);
			mAVTransportService = null;
		}
		if (mVideoTransportServiceConnection != null)
		{
			mVideoTransportServiceConnection.Disconnect();
			mVideoTransportServiceConnection = null;
		}
    }
    
    private TwoPlayerServiceConnection<VideoTransportService> mVideoTransportServiceConnection;
    
	@Override
	public void onTransportInfoChanged(AVTransportService.TransportInfo tInfo) 
	{
		super.onTransportInfoChanged(tInfo);
		
		// A transitioning transport counts as playing even while isStopped is true; for example,
		// connected, stopped and transitioning gives playing true and shows child 1. Any
		// disconnected state gives stopped.
		boolean playing = tInfo.isConnected && (!tInfo.isStopped || tInfo.isTransitioning);
		setIsStopped(!playing);
	}
	
	@Override
	protected boolean playListItem(int flags, MediaList list, MediaObject container)
	{
		return super.playListItem(flags, list, container);
	}

	AVTransportService.LocalPlayerIntercept localPlayerIntercep = new AVTransportService.LocalPlayerIntercept()
	{
		@Override
		public void play(int flags, DidlResource didlResource, AVTransportService.PreparedMediaItem mediaItem) throws Throwable
		{
			// fire up our local player
			Intent videoPlayerIntent = new Intent(TwoVideo.this, LocalVideoActivity.class);
			// Only the resource URL is passed, under the "url" extra.
			videoPlayerIntent.putExtra("url", didlResource.getURL());
			startActivity(videoPlayerIntent);
		}
	};
}
