/*
 * Shows a toast with a volume level bar and a message, fed through Handler messages.
 * postVolumeChanged queues the settings, and handleMessage passes them to onVolumeChanged.
 * onVolumeChanged shows the toast and schedules a release of the icon images ten seconds later. A
 * new volume change cancels that pending release.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class VolumePanel extends Handler {

 public static final int PLAY_SOUND_DELAY = 300;
 public static final int VIBRATE_DELAY = 300;

 
 protected Context mContext;

 
 private static final int MSG_VOLUME_CHANGED = 0;
 private static final int MSG_FREE_RESOURCES = 1;

 /**
  * Milliseconds after the last shown change before onFreeResources runs.
  */
 private static final int FREE_DELAY = 10000;
 private final Toast mToast;

 private final View mView;

 private final TextView mMessage;

 private final TextView mAdditionalMessage;

 
 private final ImageView mSmallStreamIcon;
 
 private final ImageView mLargeStreamIcon;

 private final ProgressBar mLevel;

 private class VolumeSettings {
  public String message;
  public int min;
  public int current;
  public int max;
 }

 public VolumePanel(Context context) {
  mContext = context;

  mToast = new Toast(context);
  mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    .inflate(R.layout.volume_adjust, null);
  mMessage = (TextView) mView.findViewById(R.id.message);
  mAdditionalMessage = (TextView) mView.findViewById(R.id.additional_message);
  mSmallStreamIcon = (ImageView) mView.findViewById(R.id.other_stream_icon);
  mLargeStreamIcon = (ImageView) mView.findViewById(R.id.ringer_stream_icon);
  mLevel = (ProgressBar) mView.findViewById(R.id.level);
 
 }
	 
	 public void postVolumeChanged(String message, int min, int current, int max) {
	  // While an earlier change is still queued, this call's values are dropped rather than
	  // merged, so rapid updates show the first queued level.
	  if (hasMessages(MSG_VOLUME_CHANGED)) return;
	  removeMessages(MSG_FREE_RESOURCES);
	  VolumeSettings settings = new VolumeSettings();
	  settings.message = message;
	  settings.min = min;
	  settings.current = current;
	  settings.max = max;
	  
	  obtainMessage(MSG_VOLUME_CHANGED, settings).sendToTarget();
	 }

	 protected void onVolumeChanged(VolumeSettings settings) {
		 onShowVolumeChanged(settings);

		 removeMessages(MSG_FREE_RESOURCES);
		 // Replaces any earlier pending release, so resources are freed 10000 ms after the most
		 // recent display.
		 sendMessageDelayed(obtainMessage(MSG_FREE_RESOURCES), FREE_DELAY);
	 }


	 protected void onShowVolumeChanged(VolumeSettings volumeSettings) {
		 // Shifts the range to start at zero: min 5, max 20, current 5 gives a bar maximum of 15,
		 // progress 0 and the muted small icon.
		 int lvl = volumeSettings.max - volumeSettings.min;
		 int index = volumeSettings.current - volumeSettings.min;
		 setSmallIcon(index);

		 String messageString = volumeSettings.message;
		 if(!mMessage.getText().equals(messageString)) mMessage.setText(messageString);
		 mAdditionalMessage.setVisibility(View.GONE);
		 
		 if(lvl != mLevel.getMax()) mLevel.setMax(lvl);
		 mLevel.setProgress(index);

		 // The same Toast and view are reused for every change.
		 mToast.setView(mView);
		 mToast.setDuration(Toast.LENGTH_SHORT);
		 mToast.setGravity(Gravity.TOP, 0, 0);
		 mToast.show();
		 
	 }

	 private void setSmallIcon(int index) {
	  mLargeStreamIcon.setVisibility(View.GONE);
	  mSmallStreamIcon.setVisibility(View.VISIBLE);
	  mSmallStreamIcon.setImageResource(index == 0
			? R.drawable.ic_volume_off_small
					: R.drawable.ic_volume_small);
	 }

	 protected void onFreeResources() {
		 // setSmallIcon sets the image again on the next change, so clearing here lasts only until
		 // then.
		 mSmallStreamIcon.setImageDrawable(null);
		 mLargeStreamIcon.setImageDrawable(null);
	 }
 

 @Override
 public void handleMessage(Message msg) {
  switch (msg.what) {
  case MSG_VOLUME_CHANGED: 
	     onVolumeChanged((VolumeSettings)msg.obj); 
	     break;
  case MSG_FREE_RESOURCES: 
	  onFreeResources(); 
	  break;
  }
  
 }

}
