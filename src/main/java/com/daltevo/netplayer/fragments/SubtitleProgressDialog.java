/*
 * Wraps an AlertDialog that shows a progress bar and an estimated-time-remaining caption while
 * subtitles are converted. show() builds and displays the dialog at once, and the caller then
 * pushes updates through setProgress, passing a start time on the SystemClock.uptimeMillis() clock
 * plus bytes read and bytes expected. The dialog is not cancelable; its Cancel button asks
 * MediaActivity to cancel the conversion, and cancel() closes it.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MediaActivity;

/**
 * <p>support alertdialog with a progress bar that stays on the screen until the
 * subtitles finish converting.</p>
*/
public class SubtitleProgressDialog {

	/**
	 * Kept so the Cancel button can ask the activity to cancel the conversion.
	 */
	private final MediaActivity mediaActivity;
	private AlertDialog dialog;
	private Context context;
	/**
	 * The bar that this instance updates.
	 */
	private ProgressBar progressBar;
	private TextView captionText;

	/**
	 * totalBytesExpected must be positive, because it is the divisor. Example: 30 bytes read of
	 * 120 gives 3000 / 120 = 25 percent.
	 */
	public void setProgress(long startTime, long totalBytesRead, long totalBytesExpected) {
		if (progressBar != null) {
			int percentComplete;
			// Long arithmetic keeps the multiplication from overflowing.
			percentComplete = (int)(((long)100 * totalBytesRead) / totalBytesExpected);
			progressBar.setProgress(percentComplete);
		}

		// The caption is updated and laid out again only when the text changes.
		String newText = getEstimatedCompletionTime(startTime, totalBytesRead, totalBytesExpected).toString();
		String oldText = captionText.getText().toString();
		if (! Util.areEqual(newText, oldText)) {
			captionText.setText(newText);
			captionText.requestLayout();
		}
	}

	/**
	 * Example: after 20 s with 25% read, the estimated total is 80 s, leaving 80 × 0.75 = 60 s,
	 * shown as "01:00". Under 10 s the caption is left empty.
	 */
	private CharSequence getEstimatedCompletionTime(long startTime, long totalBytesRead, long totalBytesExpected) {
		long time = SystemClock.uptimeMillis() - startTime;

		if (time < 10 * 1000)
			return "";

		double total = totalBytesExpected;
		long estimatedTotalTime = (long) (time * 1. * total / totalBytesRead);
		double ms = estimatedTotalTime * 1. * (totalBytesExpected - totalBytesRead) / total;

		String s = DateUtils.formatElapsedTime((long) ms / 1000);
		return String.format(context.getString(R.string.time_span_left_1time_remaining), s);
	}

	private SubtitleProgressDialog(MediaActivity mediaActivity) {
		this.context = mediaActivity;
		this.mediaActivity = mediaActivity;

		AlertDialog.Builder builder = new AlertDialog.Builder(mediaActivity);
		// Not cancelable, so only the Cancel button or cancel() closes it.
		builder.setCancelable(false);
		builder.setView(R.layout.dlg_subtitle_progress);
		builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mediaActivity.cancelSubtitleConversion();
			}
		});

		// The dialog must be shown before findViewById, since the custom view is inflated when it
		// is shown.
		dialog = builder.show();

		progressBar = dialog.findViewById(R.id.progressBar);
		captionText = dialog.findViewById(R.id.progress_text);
		// A maximum of 100 matches the percentage that setProgress computes.
		progressBar.setMax(100);
	}

	public static SubtitleProgressDialog show(MediaActivity mediaActivity) {
		return new SubtitleProgressDialog(mediaActivity);
	}

	public void cancel() {
		dialog.cancel();
	}
}
