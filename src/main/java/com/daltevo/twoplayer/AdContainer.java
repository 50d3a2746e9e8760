/*
 * Holds a banner ad in a flipper view and adds or removes it according to the license and a random
 * roll made per instance. At construction, a random draw below 0.66 sets freeRide, which
 * suppresses ads for as long as that instance exists. Otherwise ads show when the license asks for
 * them and the view is enabled. While the window is visible, a 40-second one-shot timer re-checks
 * the license and, if ads were already showing, asks the single Mobclix view for a new ad.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.Random;

public class AdContainer extends ViewFlipperEx {
	// Used to randomly skip showing ads (about two times in three).
	static Random random = new Random();

	/**
	 * The current shown state; setShowAds rebuilds the children only when this changes.
	 */
	boolean showAds;
	
	// licenseReceiver: tells whether the current license shows ads.
	LicenseReceiver licenseReceiver;
	
	// freeRide: conditionally disable ad view
	boolean freeRide;
	
	// Ad refresh timer.
	Handler handler = new Handler();
	/**
	 * Runs once per startTimer and does not repost itself, so a further refresh needs another
	 * visibility change or enableTimer(true).
	 */
	Runnable timerHandler = new Runnable() {
		@Override
		public void run() {
			boolean oldShowAds = showAds;
			setShowAds(licenseReceiver.showAds() && !freeRide);
			// fetch a new ad if ads were already showing
			if (oldShowAds && showAds)
				getNewAd();
		}
	};
	
	AdListener adListener = new AdListener() {

		@Override
		public void onFailedToReceiveAd(AdView adView) {
			removeView(adView);
		}

		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) {
			removeView(adView);
		}

		@Override
		public void onReceiveAd(AdView adView) {
			flipView(adView);
		}

		@Override
		public void onReceiveRefreshedAd(AdView adView) {
		}};

	MobclixMMABannerXLAdView currentMobclixAd;
		
	public AdContainer(Context context) {
		super(context);
		initialize();
	}

	public AdContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);		
	}
	
	private void initialize() {
		setMeasureAllChildren(true); // to avoid window resize issues, grab max height from ads
		licenseReceiver = LicenseReceiver.getInstance(getContext());
		freeRide = false;
		// nextFloat is uniform in [0,1), so roughly two instances in three get a free ride.
		if (random.nextFloat() < .66)
			freeRide = true;
		// showAds is still false at this point, so children are created only when the result is
		// true.
		setShowAds(licenseReceiver.showAds() && !freeRide);
	}

	
	MobclixMMABannerXLAdView createMobclixAd() {
		MobclixMMABannerXLAdView v = new MobclixMMABannerXLAdView(getContext());
		LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(layout);
		v.addMobclixAdViewListener(new MobclixAdViewListener(){

			@Override
			public String keywords() {
				return null;
			}

			@Override
			public void onAdClick(MobclixAdView view) {
			}

			@Override
			public void onCustomAdTouchThrough(MobclixAdView view, String name) {
				// A touch-through named marketLicense opens the license app's store page; any
				// other name is ignored.
				if (name != null && name.equals("marketLicense"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.daltevo.twoplayerlicense"));
					getContext().startActivity(i);
				}
				return;
			}

			@Override
			public void onFailedLoad(MobclixAdView view, int errorCode) {
				// An ad request failed to load.
			}

			@Override
			public boolean onOpenAllocationLoad(MobclixAdView view, int allocIndex) {
				return false;
			}

			@Override
			public void onSuccessfulLoad(MobclixAdView view) {
				// An ad has been successfully loaded
			}

			@Override
			public String query() {
				return null;
			}});
		// Kept in currentMobclixAd, although getNewAd finds the view through the child list
		// instead.
		currentMobclixAd = v;
		return v;
	}
	
	private AdView createAd() {
		AdView adView = new AdView(getContext(), null);
		RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(adLp);
		adView.setRequestInterval(0); // no automatic ad updates
		return adView;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		
		// Any state other than visible cancels the pending refresh.
		switch (visibility)
		{
		case VISIBLE:
			startTimer();
			break;
		default:
			stopTimer();
			break;
		}
	}
	
	private void stopTimer() {
		// Cancel the timer
		handler.removeCallbacks(timerHandler);
	}

	private void startTimer() {
		stopTimer();
		// The delay is 40 seconds.
		handler.postDelayed(timerHandler, 40*1000);
	}

	protected void getNewAd() {
		// Refreshes only when exactly one child exists and it is a Mobclix view, which is what
		// updateAdViews adds.
		if (getChildCount() == 1)
		{
			View v = getChildAt(0);
			if (v instanceof MobclixAdView)
			{
				MobclixAdView mv = (MobclixAdView)v;
				mv.getAd();
			}
		}
	}
	
	protected void flipView(AdView view) {
		
		// Get the current position
		int index = -1;
		// Linear search for the child; a view that is no longer attached leaves index at -1 and is
		// ignored.
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) == view)
			{
				index = i;
				break;
			}
		
		if (index != -1)
		{
			this.setDisplayedChild(index);
		}		
	}

	public void enableTimer(boolean enabled) {
		if (enabled)
			startTimer();
		else
			stopTimer();
	}
	
	private void setShowAds(boolean showAds) {
		// freeRide is applied again here, and a disabled container never shows ads. setEnabled
		// does not call this method, so an enable change takes effect at the next timer check.
		boolean newShowAds = showAds & !freeRide;
		if (!isEnabled())
			newShowAds = false;
		if (this.showAds != newShowAds)
		{
			this.showAds = newShowAds;
			updateAdViews();
		}
	}
	
	private void updateAdViews() {
		if (showAds)
		{
			// A view is added only when the container is empty, so repeated shows never stack ads;
			// hiding removes every child.
			if (getChildCount() == 0)
			{
				MobclixMMABannerXLAdView ad = createMobclixAd();
				addView(ad);
			}
		}
		else
		{
			removeAllViews();
		}
	}
}
