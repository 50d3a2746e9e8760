/*
 * Shows the current track position and duration of an AVTransportService in a label and a seek
 * bar, and turns user drags into seek requests. Transport info arrives through transportObserver
 * while the view is attached, and is also pulled once on attach. updateTransportInfo copies that
 * info into the widgets unless a drag is in progress or a recent seek asked for updates to be
 * skipped. While the service reports a pause, a Handler loop blinks the label, and detaching stops
 * the loop. Positions are whole seconds and are multiplied by 1000 when seeking.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The AVSeekBar class displays the play position and time of the
 * associated transportService, and lets the user seek.
 *
 */
public class AVSeekBar extends RelativeLayout {
	SeekBar playPositionSeekBar;
	TextView playPositionLabel;
	boolean isAttached;
	AVTransportService transportService;
	boolean paused;
	/**
	 * Count of upcoming transport updates to ignore; onSeek sets it to 2 and each ignored update
	 * decrements it.
	 */
	int skipSeekBarUpdates;
	/**
	 * True from touch start to touch stop, so incoming updates neither move the thumb nor
	 * overwrite the drag preview label.
	 */
	boolean inSeekBarDrag;

	public AVSeekBar(Context context) {
		super(context);
		Initialize();
	}

	public AVSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize();
	}

	private void Initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.seekbar_view, this, true);

		playPositionSeekBar = (SeekBar) this.findViewById(R.id.playPositionSeekBar);
		playPositionLabel = (TextView) this.findViewById(R.id.playPositionLabel);

		playPositionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by updateTransportInfo arrives with fromUser false, so only real
				// drags refresh the preview label.
				if (fromUser) {
					onSeekBarDrag(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inSeekBarDrag = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks once on release, to the final thumb position, rather than on every
				// progress change.
				onSeek(seekBar.getProgress());
				inSeekBarDrag = false;
			}
		});
	}
	
	TransportControlObserver transportObserver = new TransportControlObserver() {
		@Override public void onError(Exception e) { }
		@Override public void onSelectedDeviceChanged(String deviceIdentifier) { }
		@Override public void onTransportStateChanged(AVTransportService.TransportState currentTransportState) { }
		@Override public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
			updateTransportInfo(transportInfo);
		}
		@Override public void onAlbumArtworkChanged(Drawable drawable) { }
		@Override public void onLocationChanged(String id, String title) { }
	};


	/**
	 * Blinks the time label while playback is paused: hidden briefly,
	 * then shown for a longer period.
	 */
	Handler pauseTimerHandler = new Handler();
	/**
	 * From visible, each tick hides the label for 250 ms; from hidden, it shows the label for 2200
	 * ms (1100 × fullBlinkCount). It keeps reposting itself until stopPauseTimer removes it.
	 */
	Runnable pauseTimerTick = new Runnable() {
		@Override
		public void run() {
			if (getTimeVisible()) {
				setTimeVisible(false);
				pauseTimerHandler.postDelayed(this, 500 /*ms*/ / 2);
			} else {
				setTimeVisible(true);
				pauseTimerHandler.postDelayed(this, 1100 /*ms*/ * fullBlinkCount);
			}
		}
	};
	final int fullBlinkCount = 2;
	boolean timeVisible = true;
	
	private boolean getTimeVisible() {
		return timeVisible;
	}

	private void setTimeVisible(boolean value) {
		if (timeVisible != value) {
			timeVisible = value;
			playPositionLabel.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void startPauseTimer() {
		// Removing any pending tick keeps at most one blink loop queued. stopPauseTimer also makes
		// the label visible, so the first tick, 10 ms later, hides it.
		stopPauseTimer();
		pauseTimerHandler.postDelayed(pauseTimerTick, 10);
	}

	private void stopPauseTimer() {
		pauseTimerHandler.removeCallbacks(pauseTimerTick);
		setTimeVisible(true);
	}

	private void setPaused(boolean value) {
		if (paused != value) {
			paused = value;
			if (paused)
				startPauseTimer();
			else
				stopPauseTimer();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		if (transportService != null)
			transportService.observe(transportObserver);
		// isAttached is already true here, so this pull fills the widgets without waiting for an
		// observer callback.
		updateTransportInfo();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
		if (transportService != null)
			transportService.unobserve(transportObserver);
		// Clearing the pause state removes pending blink ticks, so the handler stops reposting for
		// a detached view.
		setPaused(false);
	}

	public void setAVTransportService(AVTransportService value) {
		// Observation follows attachment: while detached, the service is only stored, and
		// onAttachedToWindow registers it later.
		if (transportService != null && isAttached) {
			transportService.unobserve(transportObserver);
		}
		transportService = value;
		if (transportService != null && isAttached) {
			transportService.observe(transportObserver);
		}
	}

	private void updateTransportInfo() {
		if (transportService != null)
			updateTransportInfo(transportService.getTransportInfo());
	}

	private void updateTransportInfo(AVTransportService.TransportInfo transportInfo) {
		if (isAttached) {

			// A skipped update still reaches setPaused, so blinking tracks the pause state even
			// right after a seek.
			if (skipSeekBarUpdates > 0) {
				--skipSeekBarUpdates;
			} else if (!inSeekBarDrag) {
				String positionLabel = MakePositionLabel(transportInfo.relTime,
					transportInfo.trackDuration, transportInfo.currentPlaySpeed);
				if (!positionLabel.equals(playPositionLabel.getText()))
					playPositionLabel.setText(positionLabel);

				if (playPositionSeekBar.isEnabled() != transportInfo.canSeek)
					playPositionSeekBar.setEnabled(transportInfo.canSeek);
				// Max is set before progress because SeekBar clamps progress to max. With an old
				// max of 0 and a new duration of 200, relTime 40 would otherwise stay at 0.
				if (playPositionSeekBar.getMax() != transportInfo.trackDuration)
					playPositionSeekBar.setMax(transportInfo.trackDuration);
				if (playPositionSeekBar.getProgress() != transportInfo.relTime)
					playPositionSeekBar.setProgress(transportInfo.relTime);
			}

			setPaused(transportInfo.isPaused);
		}
	}

	private static String MakePositionLabel(int currentPosition, int length, int speed) {
		String positionLabel;

		// A zero length yields an empty label. Otherwise, position 65, length 200 and speed 2 give
		// the two formatted durations joined by '/', followed by " 2x".
		if (length == 0) {
			positionLabel = "";
		} else {
			StringBuilder builder = new StringBuilder();
			AppendDuration(builder, currentPosition);
			builder.append('/');
			AppendDuration(builder, length);
			if (speed != 1) {
				builder.append(' ');
				builder.append(Integer.toString(speed));
				builder.append('x');
			}
			positionLabel = builder.toString();
		}
		return positionLabel;
	}

	private static void AppendDuration(StringBuilder sb, int durationInSeconds) {
		sb.append(Utility.secondsToDuration(durationInSeconds));
	}

	private void onSeekBarDrag(int progress) {
		String positionLabel = MakePositionLabel(progress, playPositionSeekBar.getMax(), 1);
		playPositionLabel.setText(positionLabel);
	}

	private void onSeek(int progress) {
		// The next two transport updates may still report the pre-seek position, so they are
		// skipped to keep the thumb where it was dropped. Progress 75 is sent as 75000.
		skipSeekBarUpdates = 2;
		if (transportService != null)
			transportService.seek(progress * 1000);
	}

}
