/*
 * Screen that only displays the download_progress layout.
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.os.Bundle;

public class DownloadStatusActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_progress);
	}
}
