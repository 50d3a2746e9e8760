/*
 * Turns TransportInfo from an observed AVTransportService into the state of four toolbar buttons,
 * and sends the service commands when those buttons are tapped. Each info update runs through
 * updateControls. It records the play state and speed that the click handlers later read, and it
 * picks the icons and enabled states. Errors, or a null service, disable every button. When the
 * service can change speed but has no next track, the previous and next buttons become reverse and
 * fast-forward. The shuffle button cycles the service's play mode and announces the new mode in a
 * toast.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltevo.twoplayer.xcontrols.ToolBarButton;

/**
 * AVTransportView manages the UIButtons for playback transport control.
 */
public class AVTransportView extends LinearLayout {
	ToolBarButton playButton;
	ToolBarButton previousButton;
	ToolBarButton nextButton;
	ToolBarButton shuffleButton;
	LinearLayout nextPreviousButtonPanel;
	Drawable pauseDrawable;
	Drawable playDrawable;
	Drawable shuffleRegularDrawable;
	Drawable shuffleCheckedDrawable;
	Drawable fastforwardDrawable;
	Drawable reverseDrawable;
	Drawable nextDrawable;
	Drawable previousDrawable;
	Drawable loopDrawable;
	Drawable playonceDrawable; 
	/**
	 * Which icon the play button currently shows, so updateControls swaps icons only when this
	 * changes.
	 */
	boolean showPauseButton;
	boolean isInitialized;
	AVTransportService transportService;
	/**
	 * Set by updateControls. It makes short taps on previous and next call reverse and fastForward
	 * instead of skipping tracks.
	 */
	boolean fastForwardMode;

	boolean isPlaying;
	int currentPlaySpeed;

	public AVTransportView(Context context) {
		super(context);
		Initialize(false);
	}

	public AVTransportView(Context context, AttributeSet attrs) {
		super(context, attrs);

		String namespace = "uri://two-player.com/twoPlayer";
		// A true mini_view attribute in the custom namespace hides the previous/next panel.
		boolean miniView = attrs.getAttributeBooleanValue(namespace, "mini_view", false);
		Initialize(miniView);
	}

	public void setMiniView(boolean value) {
		nextPreviousButtonPanel.setVisibility(value ? View.GONE : View.VISIBLE);
	}

	private void Initialize(boolean miniView) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.transport_view, this, true);

		playDrawable = getContext().getResources().getDrawable(R.drawable.btn_play);
		pauseDrawable = getContext().getResources().getDrawable(R.drawable.btn_pause);
		shuffleRegularDrawable = getContext().getResources().getDrawable(R.drawable.btn_shuffle_regular);
		shuffleCheckedDrawable = getContext().getResources().getDrawable(R.drawable.btn_shuffle_checked);
		fastforwardDrawable = getContext().getResources().getDrawable(R.drawable.btn_fastforward);
		reverseDrawable = getContext().getResources().getDrawable(R.drawable.btn_reverse);
		nextDrawable = getContext().getResources().getDrawable(R.drawable.btn_next);
		previousDrawable = getContext().getResources().getDrawable(R.drawable.btn_prev);
		playonceDrawable = getContext().getResources().getDrawable(R.drawable.btn_playonce2_regular);
		loopDrawable = getContext().getResources().getDrawable(R.drawable.btn_loop_regular);

		playButton = (ToolBarButton) this.findViewById(R.id.playBtn);
		previousButton = (ToolBarButton) this.findViewById(R.id.prevBtn);
		nextButton = (ToolBarButton) this.findViewById(R.id.nextBtn);
		shuffleButton = (ToolBarButton) this.findViewById(R.id.shuffleBtn);
		nextPreviousButtonPanel = (LinearLayout) this.findViewById(R.id.previousNextButtonPanel);

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (transportService != null) {
					// Pauses only during playback at speed 1. While playing at another speed, such
					// as 2 after fast-forwarding, the tap calls play; updateControls keeps the
					// button enabled with the play icon for exactly that case.
					if (isPlaying && currentPlaySpeed == 1) {
						transportService.pause();
					} else {
						transportService.play();
					}
				}
			}
		});

		shuffleButton.setOnClickListener(new OnClickListener() {
			// Kept across taps, so each new toast cancels the last one instead of queueing behind
			// it.
			Toast previousToast;
			
			@Override
			public void onClick(View v) {
				if (transportService != null) {
					transportService.nextPlayMode();
					// The mode is read back after nextPlayMode, so the icon and the toast show
					// whatever mode the service moved to.
					updateShuffleButton(transportService.getPlayMode());	
					String string = null;
					
					switch(transportService.getPlayMode()){
					
					case AVTransportService.REGULAR_PLAY_MODE: string = "Normal play mode";
					break;
					
					case AVTransportService.SHUFFLE_PLAY_MODE: string = "Shuffle play mode";
					break;
					
					case AVTransportService.LOOP_PLAY_MODE: string = "Loop play mode";
					break;
					}
					if (previousToast != null)
						previousToast.cancel();
					Toast toast = Toast.makeText(getContext(), string, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 80, 0);
					toast.show();
					previousToast = toast;
				}
			}
		});

		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (transportService != null) {
					if (fastForwardMode) {
						transportService.reverse();
					} else {
						transportService.previous();
					}
				}
			}
		});

		previousButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns true whenever a service is set, even if speed cannot change. This
				// consumes the long press, so the ordinary click does not fire as well.
				boolean handled = false;
				if (transportService != null) {
					AVTransportService.TransportInfo transportInfo = transportService.getTransportInfo();
					if (transportInfo.canSetPlaySpeed)
						transportService.reverse();
					handled = true;
				}
				return handled;
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (transportService != null) {
					if (fastForwardMode) {
						transportService.fastForward();
					} else {
						transportService.next();
					}
				}
			}
		});

		setMiniView(miniView);

		// Buttons stay disabled until a service supplies transport info, through
		// setAVTransportService or through the observer.
		disableAllControls();

		nextButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean handled = false;
				if (transportService != null) {
					AVTransportService.TransportInfo transportInfo = transportService.getTransportInfo();
					if (transportInfo.canSetPlaySpeed)
						transportService.fastForward();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void disableAllControls() {
		playButton.setEnabled(false);
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		shuffleButton.setEnabled(false);
	}

	private void updateControls(AVTransportService.TransportInfo transportInfo) {
		// Stored for the play button's click handler, which chooses between pause and play from
		// these two values.
		currentPlaySpeed = transportInfo.currentPlaySpeed;
		isPlaying = transportInfo.isPlaying;

		boolean playButtonEnabled;
		boolean showPauseButton;
		{
			playButtonEnabled = false;
			showPauseButton = false;

			// With canSetPlaySpeed true and canNext false, the view enters fast-forward mode and
			// both side buttons are always enabled. Otherwise the buttons follow canPrevious and
			// canNext.
			if (transportInfo.canSetPlaySpeed && !transportInfo.canNext) {
				fastForwardMode = true;
				previousButton.setIcon(reverseDrawable);
				nextButton.setIcon(fastforwardDrawable);
				previousButton.setEnabled(true);
				nextButton.setEnabled(true);
			} else {
				fastForwardMode = false;
				previousButton.setIcon(previousDrawable);
				nextButton.setIcon(nextDrawable);
				previousButton.setEnabled(transportInfo.canPrevious);
				nextButton.setEnabled(transportInfo.canNext);
			}

			if (transportInfo.isPlaying && transportInfo.currentPlaySpeed == 1) {
				if (transportInfo.canPause) {
					playButtonEnabled = true;
					showPauseButton = true;
				}
			} else {
				// Besides canPlay, playback at a speed other than 1 keeps the button enabled, so a
				// tap can return to normal speed through play.
				playButtonEnabled = transportInfo.canPlay
					|| (transportInfo.isPlaying && transportInfo.currentPlaySpeed != 1);
			}
		}
		if (this.showPauseButton != showPauseButton) {
			this.showPauseButton = showPauseButton;
			if (showPauseButton)
				playButton.setIcon(pauseDrawable);
			else
				playButton.setIcon(playDrawable);
		}
		playButton.setEnabled(playButtonEnabled);

		// Once any info arrives, shuffle is enabled and its icon follows localPlayMode, not a mode
		// read from the service.
		shuffleButton.setEnabled(true);
		updateShuffleButton(transportInfo.localPlayMode);
	}

	private void updateShuffleButton(int playMode) {
		if (shuffleButton != null) {
			// Any mode other than shuffle or loop shows the play-once icon.
			if (playMode == AVTransportService.SHUFFLE_PLAY_MODE) {
				shuffleButton.setIcon(shuffleRegularDrawable);
			} else if (playMode == AVTransportService.LOOP_PLAY_MODE) {
				shuffleButton.setIcon(loopDrawable);
			} else{
				shuffleButton.setIcon(playonceDrawable);
			}
		}
	}

	TransportControlObserver transportObserver = new TransportControlObserver() {
		// An error disables every button until the next info update re-enables what the service
		// allows.
		@Override public void onError(Exception e) {
			disableAllControls();
		}
		@Override public void onSelectedDeviceChanged(String deviceIdentifier) { }
		@Override public void onTransportStateChanged(AVTransportService.TransportState currentTransportState) { }
		@Override public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
			updateControls(transportInfo);
		}
		@Override public void onAlbumArtworkChanged(Drawable drawable) { }
		@Override public void onLocationChanged(String id, String title) { }
	};


	public AVTransportService getTransportService() {
		return transportService;
	}

	public void setAVTransportService(AVTransportService value) {
		// Setting the same service again does nothing. A new service is observed and the controls
		// are refreshed at once from its current info. Null disables all buttons.
		if (transportService != value) {
			if (transportService != null) {
				transportService.unobserve(transportObserver);
			}
			transportService = value;
			if (transportService != null) {
				transportService.observe(transportObserver);

				updateControls(transportService.getTransportInfo());
			} else {
				disableAllControls();
			}
		}
	}

}
