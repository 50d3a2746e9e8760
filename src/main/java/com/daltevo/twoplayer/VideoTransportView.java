/*
 * Renders a row of play/pause, stop, previous and next toolbar buttons that drive an
 * AVTransportService and mirror its reported state. Button clicks call the service directly. The
 * service pushes TransportInfo back through transportObserver into updateControls, which caches
 * the play state and speed that the click handlers later read. setAVTransportService moves the
 * observer registration from one service to another and then refreshes or disables the buttons.
 * The buttons start disabled and stay that way until a service is assigned and reports what it
 * allows.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daltevo.twoplayer.xcontrols.ToolBarButton;

public class VideoTransportView extends LinearLayout{
	
	
	

	
	ToolBarButton playButton;
	ToolBarButton stopButton;
	ToolBarButton previousButton;
	ToolBarButton nextButton;
	LinearLayout nextPreviousButtonPanel;
	/**
	 * Copied from the last TransportInfo by updateControls; the play handler pauses only when this
	 * is true and currentPlaySpeed is 1.
	 */
	boolean isPlaying;
	/**
	 * True when the service can change play speed but cannot skip to a next track; previous and
	 * next then send reverse and fastForward instead of previous and next.
	 */
	boolean fastForwardMode;
	/**
	 * Tracks which icon the play button shows, so updateControls swaps the drawable only when the
	 * pause/play choice changes.
	 */
	boolean showPauseButton;
	int currentPlaySpeed;
	Drawable playDrawable;
	Drawable pauseDrawable;
	Drawable nextDrawable;
	Drawable previousDrawable;
	Drawable fastforwardDrawable;
	Drawable reverseDrawable;
	boolean isInitialized;
	/**
	 * Null until setAVTransportService is called; every click handler checks it and does nothing
	 * while it is null.
	 */
	AVTransportService transportService;
	
	
	/**
	 * TransportControlObserver
	 */
	TransportControlObserver transportObserver = new TransportControlObserver() {
		
		@Override
		public void onTransportStateChanged(AVTransportService.TransportState info) {
			
		}
		
		@Override
		public void onTransportInfoChanged(AVTransportService.TransportInfo info) {
			// Each info update refreshes icons, enabled states and the cached play state.
			updateControls(info);
			
		}
		
		@Override
		public void onSelectedDeviceChanged(String deviceUniqueName) {
			
		}
		
		@Override
		public void onError(Exception ex) {
			// A service error greys out the buttons until the next info update re-enables them.
			disableAllControls();
			
		}

		@Override
		public void onAlbumArtworkChanged(Drawable albumArtwork) {
			
		}

		@Override
		public void onLocationChanged(String deviceUniqueName,
				String locationURI) {
			
		}
	};


	
	/**
	 * constructor
	 * @param context
	 */
	 public VideoTransportView(Context context) {
		   super(context);
		   Initialize(false);
		  }

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	 public VideoTransportView(Context context, AttributeSet attrs) {
		   super(context, attrs);
		   // Reads the boolean mini_view attribute from the app's own XML namespace, defaulting to
		   // false when it is absent.
		   boolean miniView = attrs.getAttributeBooleanValue("uri://two-player.com/twoPlayer", "mini_view", false);
		   Initialize(miniView);
		  }
	 
	 /**
	  * sets the player to mini view mode 
	  * @param value
	  */
	 public void setMiniView(boolean value) {
		 nextPreviousButtonPanel.setVisibility(value ? View.GONE : View.VISIBLE);
	 }
		
		
		/**
		 * Initializes the VideoTransportView
		 */
		private void Initialize(boolean miniView) {

			// inflate layout
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) getContext().getSystemService(inflater);
			// Attaching the layout to this view is what lets the findViewById calls below find the
			// buttons, so inflation must come first.
			li.inflate(R.layout.video_transport_view, this, true);

			//retrieve drawable objects
	        playDrawable = getContext().getResources().getDrawable(R.drawable.btn_play);
	        pauseDrawable = getContext().getResources().getDrawable(R.drawable.btn_pause);
	        fastforwardDrawable = getContext().getResources().getDrawable(R.drawable.btn_fastforward);
	        reverseDrawable = getContext().getResources().getDrawable(R.drawable.btn_reverse);
	        nextDrawable = getContext().getResources().getDrawable(R.drawable.btn_next);
	        previousDrawable = getContext().getResources().getDrawable(R.drawable.btn_prev);
	         
	        //make references to controls
			playButton = (ToolBarButton) findViewById(R.id.playBtn);
			stopButton = (ToolBarButton) findViewById(R.id.stopBtn);
			previousButton = (ToolBarButton) findViewById(R.id.prevBtn);
			nextButton = (ToolBarButton) findViewById(R.id.nextBtn);
			nextPreviousButtonPanel = (LinearLayout)findViewById(R.id.previousNextButtonPanel);
			
			//configure the behavior of the play button
			playButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { 
					if(transportService != null) {
						// At normal speed a tap pauses. At any other speed, such as 2 while
						// fast-forwarding, or when not playing, a tap calls play.
						if(isPlaying && currentPlaySpeed == 1) {
							transportService.pause();	
						} else {
							transportService.play();
						}
					}
				}
			});
			
			//configure the behavior of the previous button
			previousButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { 
					if(transportService != null) {
						if(fastForwardMode) {
							transportService.reverse();
						} else {
							transportService.previous();
						}
					}
				}
			});
			// Returning true when a service is set consumes the press, so the ordinary click does
			// not also fire; without a service it returns false and the press falls through.
			previousButton.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(transportService != null)
					{
						if(transportService.getTransportInfo().canSetPlaySpeed)
						{
							transportService.reverse();
						}
						return true;
					}
					else return false;
					
				}
				
			});

			//configure the behavior of the stop button
			stopButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { 
					if(transportService != null) {
						transportService.stop();
					}
				}
			});

			//configure the behavior of the next button
			nextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { 
					if(transportService != null) {
						if(fastForwardMode) {
							transportService.fastForward();
						} else {
							transportService.next();
						}
					}
				}
			});
			
		
			setMiniView(miniView);
			
			// Buttons stay disabled until a service delivers its first TransportInfo.
			disableAllControls();
			
			//configure the long-press behavior of the next button
			nextButton.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(transportService != null)
					{
						if(transportService.getTransportInfo().canSetPlaySpeed)
						{
							transportService.fastForward();
						}
						return true;
					}
					else return false;
					
				}
				
			});
			
			
		}
		
		/**
		 * disable all controls 
		 */
		private void disableAllControls() {
			playButton.setEnabled(false);
			previousButton.setEnabled(false);
			nextButton.setEnabled(false);
			stopButton.setEnabled(false);
		}
		
		/**
		 * Update the controls based on the transport state
		 * @param info
		 */
		private void updateControls(AVTransportService.TransportInfo info) {
			// Example: canSetPlaySpeed true and canNext false switches previous and next to
			// reverse and fast-forward, with both enabled whatever canPrevious says.
			currentPlaySpeed = info.currentPlaySpeed;
			isPlaying = info.isPlaying;
			boolean newShowPauseButtonState = false;
			boolean enablePlayButton = false;
			
			//handle configuring fastforward mode
			if(info.canSetPlaySpeed && !info.canNext) {
				fastForwardMode = true;
				previousButton.setIcon(reverseDrawable);	
				nextButton.setIcon(fastforwardDrawable);	
				previousButton.setEnabled(true);
				nextButton.setEnabled(true);
			} else {
				fastForwardMode = false;
				previousButton.setIcon(previousDrawable);	
				nextButton.setIcon(nextDrawable);	
				previousButton.setEnabled(info.canPrevious);
				nextButton.setEnabled(info.canNext);
			}
			
			//play or play/pause  state
			if(info.isPlaying && info.currentPlaySpeed == 1) {

				// Playing at speed 1 without canPause leaves the play button disabled and showing
				// the play icon.
				if(info.canPause)
				{
					newShowPauseButtonState = true;
					enablePlayButton = true;
				}
			} 
			else 
			{
				newShowPauseButtonState = false;
				// Playing at a speed other than 1 keeps play enabled even when canPlay is false,
				// so the user can get back to normal speed.
				if(info.canPlay || (info.isPlaying && info.currentPlaySpeed != 1))
					enablePlayButton = true;
			}
			
			//update button icon if necessary
			if(newShowPauseButtonState != showPauseButton) 
			{
				showPauseButton = newShowPauseButtonState;
				if(showPauseButton)
				{
					playButton.setIcon(pauseDrawable);
				}
				else
				{
					playButton.setIcon(playDrawable);
				}
			}
			
			//set playButton's enabled state appropriately
			playButton.setEnabled(enablePlayButton);
			stopButton.setEnabled(info.canStop);
		}

		public AVTransportService getTransportService() {
			return transportService;
		}

		public void setAVTransportService(AVTransportService transportService) {
			// Assigning the same service again does nothing. Otherwise the old service is
			// unobserved before the new one is observed and applied at once, and null disables all
			// buttons.
			if(this.transportService != transportService) {
				if(this.transportService != null) this.transportService.unobserve(transportObserver);
				this.transportService = transportService;
				if(this.transportService != null) {
					this.transportService.observe(transportObserver);
					updateControls(this.transportService.getTransportInfo());
				} else {
					disableAllControls();
				}
			}
		}
		
		
		
	
}
