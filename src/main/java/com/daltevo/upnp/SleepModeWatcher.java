/*
 * Detects that the device has resumed from sleep by polling every 10 seconds on an Android
 * Handler. Each check compares wall-clock time minus uptime with the value saved earlier. Setting
 * a listener starts polling with a fresh baseline; setting null stops it. The listener is called
 * on the Handler's thread.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

public class SleepModeWatcher
{
	/**
	 * Poll interval in milliseconds.
	 */
	private static final int POLL_RATE = 10 * 1000;
	/**
	 * Smallest change in the offset, in milliseconds, that counts as a resume.
	 */
	private static final int MAXIMUM_SKEW = 10 * 1000;
	
	public interface ResumeFromSleepListener
	{
		void onResumeFromSleep();
	}
	
	/**
	 * Handler() binds to the Looper of the thread that builds the watcher, so that thread must
	 * have one.
	 */
	Handler handler = new Handler();
	long currentClockSkew;
	ResumeFromSleepListener listener;
	Context context;
	
	public SleepModeWatcher(Context context)
	{
		this.context = context;
	}
	
	private Runnable checkTimer = new Runnable() {
		@Override
		public void run() {
			checkClockSkew();
			// Re-posts itself after each check, so polling goes on until stopTimer removes it.
			handler.postDelayed(checkTimer, POLL_RATE);
		}
	};
	
	// uptime stops while the device sleeps, so a jump in wall-clock minus uptime means a resume
	private void checkClockSkew()
	{
		long previousClockSkew = currentClockSkew;
		long realTime = System.currentTimeMillis();
		long uptimeMillis = SystemClock.uptimeMillis();
		long clockSkew = realTime - uptimeMillis;
		long skew = Math.abs(previousClockSkew - clockSkew);
		if (skew > MAXIMUM_SKEW)
		{
			// The baseline moves only when a resume is seen, so one sleep fires the listener once.
			// For example, a 60-second sleep shifts the offset by about 60000 ms.
			currentClockSkew = clockSkew;
			// Read once into a local, so a listener cleared during the check cannot change between
			// the null test and the call.
			ResumeFromSleepListener listener = this.listener;
			if (listener != null)
				listener.onResumeFromSleep();
		}
	}
	
	private void startTimer()
	{
		// Removing the callback first keeps repeated setter calls from running two polling chains
		// at once.
		handler.removeCallbacks(checkTimer);
		currentClockSkew = System.currentTimeMillis() - SystemClock.uptimeMillis();
		handler.postDelayed(checkTimer, POLL_RATE);
	}
	
	private void stopTimer()
	{
		handler.removeCallbacks(checkTimer);
	}
	
	public void setOnResumeFromSleepListener(ResumeFromSleepListener listener)
	{
		this.listener = listener;
		if (this.listener != null)
			startTimer();
		else
			stopTimer();
	}
}
