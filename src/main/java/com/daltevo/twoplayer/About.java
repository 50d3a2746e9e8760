/*
 * Builds and shows the About dialog. The text of a raw resource is read, the license status is
 * formatted into it, and its links are made clickable. The result is shown scrolling inside an
 * AlertDialog, which offers a purchase button unless the state is licensed.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class About {
	public static void showAbout(final Context context, String licenseState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextView message = new TextView(context);

		message.setTextColor(Color.BLACK);
		
		String textToOutput = readFile(context, R.raw.about).toString();

		String licenseStatus;
		boolean isLicensed = false;
		
		// Only the exact states LICENSED and UNLICENSED get fixed wording; any other value is
		// shown as it is, after a prefix.
		if (licenseState.equals("LICENSED")) {
			isLicensed = true;
			licenseStatus = "Licensed. Thank you for your support.";
		} else if (licenseState.equals("UNLICENSED")) {
			licenseStatus = "Unlicensed.";
		} else {
			licenseStatus = "License state: " + licenseState;
		}

		// The resource text is the format string and the status is its one argument, so any
		// literal percent sign in the resource must be written as %%.
		textToOutput = String.format(textToOutput, licenseStatus);

		final SpannableString s = new SpannableString(textToOutput);
		Linkify.addLinks(s, Linkify.ALL);
		message.setText(s);
		// LinkMovementMethod makes taps on the linkified spans open their targets.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		message.setPadding(12, 12, 12, 12);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(message);
		scrollView.setBackgroundColor(Color.WHITE);
		
		builder.setTitle("About 2Player\u2122");

		builder.setCancelable(true);
		// Offered only when not licensed; the button opens the license's store page with an
		// ACTION_VIEW intent.
		if (!isLicensed) {
			builder.setNegativeButton("Purchase a License",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daltevo.twoplayerlicense"));
					context.startActivity(browse);
				}
			});
		}
		builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

		builder.setView(scrollView);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private static CharSequence readFile(Context activity, int id) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(id)), 8192);
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			// A read error returns an empty string, which leaves the dialog with no message text.
			return "";
		} finally {
			// Closes the reader on both the return path and the error path; a failing close is
			// ignored.
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
