/*
 * Draws a media widget on the home screen or lock screen from one shared snapshot of player state,
 * and sends its button taps to a player service as media key codes. updateWidgets with a full set
 * of arguments replaces the snapshot, redraws every widget id, and then calls recycle on the
 * previous snapshot. onUpdate and onAppWidgetOptionsChanged redraw from whatever snapshot is
 * current, which is null until updateWidgets first runs. updateAppWidget picks a layout by host
 * category, keeps one scaled bitmap per layout kind, sets which buttons are enabled and visible,
 * and hides controls as the reported minimum width shrinks.
 */
package com.daltevo.twoplayerservice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.MainActivity;

public class AppWidget extends AppWidgetProvider {
	static final int WIDGET_BITMAP_SIZE = 32;
	/**
	 * Each source bitmap is paired with its scaled copy, one pair per layout kind, and the pair is
	 * compared by reference to decide whether to scale again.
	 */
	static Bitmap lastBitmap, scaledBitmap;
	static Bitmap lastKeyguardBitmap, scaledKeyguardBitmap;
	
	/**
	 * Keeps the aspect ratio and sets the longer side to the dimension resource, with integer
	 * division truncating the other side: a 200x100 source at 64 px becomes 64x32. A square source
	 * takes the else branch.
	 */
	private static Bitmap scaleBitmap(Context context, Bitmap original, int dimen) {
		// Scale so the largest dimension matches the given dimension resource
		int widgetBitmapSize = context.getResources().getDimensionPixelSize(dimen);
		int ow = original.getWidth(), oh = original.getHeight();
		int h, w;
		if (ow > oh) {
			w = widgetBitmapSize;
			h = (oh * widgetBitmapSize) / ow;
		}
		else {
			w = (ow * widgetBitmapSize) / oh;
			h = widgetBitmapSize;
		}
		// When the source already has the target size, it is passed to createBitmap instead of
		// being scaled.
		if (ow == w && oh == h) {
			return Bitmap.createBitmap(original);
		}
		else {
			return Bitmap.createScaledBitmap(original, w, h, true);
		}
	}
	
	/**
	 * Shared by every provider instance and every call, and null until the first full
	 * updateWidgets call.
	 */
	static private PlayerState currentPlayerState;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId, currentPlayerState);
		}
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, mgr, appWidgetId, newOptions);
        updateAppWidget(context, mgr, appWidgetId, currentPlayerState);
	}

	public static void updateWidgets(Context context) {
	}

	public static void updateWidgets(Context context, Bitmap bitmap, String title, String subTitle, boolean canStop, boolean canPause, boolean canPlay, boolean canNext, boolean canPrevious) {
		// The old snapshot is kept so that it is recycled only after the widgets have been redrawn
		// with the new one, and the finally block recycles it even if redrawing throws.
		PlayerState oldState = currentPlayerState;
		currentPlayerState = new PlayerState(bitmap, title, subTitle, canPause, canPlay, canStop, canNext, canPrevious);
		try {
			// Get all ids
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			// These are the ids for this provider class, used unless the loop below replaces them.
			int[] ids = gm.getAppWidgetIds(new ComponentName(context, AppWidget.class));
			for (AppWidgetProviderInfo pi : gm.getInstalledProviders()) {
				// A provider from this app's own package, when that package ends in "pkg", replaces
				// this provider's ids, and the last match wins.
				if (pi.provider.getPackageName().equals(context.getPackageName())
						&& pi.provider.getPackageName().endsWith("pkg")) {
					ids = gm.getAppWidgetIds(pi.provider);
				}
			}
			for (int appWidgetId : ids) {
				// Get the layout for the App Widget and attach an on-click listener
				// to the buttons
				updateAppWidget(context, gm, appWidgetId, currentPlayerState);
			}
		}
		finally {
			if (oldState != null) {
				oldState.recycle();
			}
		}
	}

	/**
	 * Builds a complete RemoteViews for one widget id and pushes it to the manager. A null
	 * currentState draws a blank, disabled widget.
	 */
	private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, PlayerState currentState) {
		// Get the best layout for the App Widget and attach an on-click listener
		RemoteViews views;
		Bundle options = null;
		boolean isLockScreen = false;
		// A width of -1 means unknown. Before Jelly Bean no options are read, so width stays -1
		// and the else branch near the end chooses a fixed set of visible buttons.
		int width = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			isLockScreen = (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
			width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
		}
		
		Bitmap bitmap = currentState != null ? currentState.getCurrentBitmap() : null;
		
		if (isLockScreen) {
			views = new RemoteViews(context.getPackageName(), R.layout.twoplayer_keyguard_appwidget);
			// The check is by identity, not content. When bitmap and lastKeyguardBitmap are both
			// null, the condition holds on every call, so the blank drawable is decoded and scaled
			// again each time.
			if (lastKeyguardBitmap == null || bitmap != lastKeyguardBitmap) {
				lastKeyguardBitmap = bitmap;
				if (scaledKeyguardBitmap != null) { 
					scaledKeyguardBitmap = null;
				}
				if (bitmap == null) {
					Bitmap blankBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank);
					scaledKeyguardBitmap = scaleBitmap(context, blankBitmap, R.dimen.widget_keyguard_bitmap_size);
				}
				else {
					scaledKeyguardBitmap = scaleBitmap(context, bitmap, R.dimen.widget_keyguard_bitmap_size);
				}
			}
			views.setBitmap(R.id.albumView, "setImageBitmap", scaledKeyguardBitmap);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.twoplayer_appwidget);
			// This follows the same identity-cached scaling as the lock-screen branch, but uses
			// the home-screen size resource and its own cache fields.
			if (lastBitmap == null || bitmap != lastBitmap) {
				lastBitmap = bitmap;
				if (scaledBitmap != null) { 
					scaledBitmap = null;
				}
				if (bitmap == null) {
					Bitmap blankBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank);
					scaledBitmap = scaleBitmap(context, blankBitmap, R.dimen.widget_bitmap_size);
				}
				else {
					scaledBitmap = scaleBitmap(context, bitmap, R.dimen.widget_bitmap_size);
				}
			}
			views.setBitmap(R.id.albumView, "setImageBitmap", scaledBitmap);
		}

		// The five service intents differ only in their extras, which do not count when pending
		// intents are matched. Separate request codes from 131 to 135 keep each button's intent
		// apart, so FLAG_UPDATE_CURRENT does not overwrite one key code with another.
		views.setOnClickPendingIntent(R.id.playButton, makePendingIntent(context, 131, KeyEvent.KEYCODE_MEDIA_PLAY));
		views.setOnClickPendingIntent(R.id.pauseButton, makePendingIntent(context, 132, KeyEvent.KEYCODE_MEDIA_PAUSE));
		views.setOnClickPendingIntent(R.id.nextButton, makePendingIntent(context, 133, KeyEvent.KEYCODE_MEDIA_NEXT));
		views.setOnClickPendingIntent(R.id.prevButton, makePendingIntent(context, 134, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		views.setOnClickPendingIntent(R.id.stopButton, makePendingIntent(context, 135, KeyEvent.KEYCODE_MEDIA_STOP));
		
		// If we click on the album panel present a UI
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent activity = PendingIntent.getActivity(context, 136, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.albumPanel, activity);

		// Without state, every control except pause is disabled, play is shown in pause's place,
		// and pause's enabled flag is left as the layout sets it.
		if (currentState == null) {
			views.setBoolean(R.id.stopButton, "setEnabled", false);
			views.setBoolean(R.id.nextButton, "setEnabled", false);
			views.setBoolean(R.id.prevButton, "setEnabled", false);
			views.setBoolean(R.id.playButton, "setEnabled", false);
			views.setViewVisibility(R.id.playButton, View.VISIBLE);
			views.setViewVisibility(R.id.pauseButton, View.GONE);
			views.setTextViewText(R.id.albumTitle, "");
			views.setTextViewText(R.id.albumSubtitle, "");
		}
		else {
			views.setTextViewText(R.id.albumTitle, currentState.getTitle() == null ? "" : currentState.getTitle());
			views.setTextViewText(R.id.albumSubtitle, currentState.getSubtitle() == null ? "" : currentState.getSubtitle());

			views.setBoolean(R.id.stopButton, "setEnabled", currentState.canStop());
			views.setBoolean(R.id.nextButton, "setEnabled", currentState.canNext());
			views.setBoolean(R.id.prevButton, "setEnabled", currentState.canPrevious());
			// Play wins when both canPlay and canPause are true, so only one of the two buttons is
			// ever visible here.
			if (currentState.canPlay()) {
				views.setBoolean(R.id.playButton, "setEnabled", true);
				views.setViewVisibility(R.id.playButton, View.VISIBLE);
				views.setBoolean(R.id.pauseButton, "setEnabled", false);
				views.setViewVisibility(R.id.pauseButton, View.GONE);
			}
			else if (currentState.canPause()) {
				views.setBoolean(R.id.playButton, "setEnabled", false);
				views.setViewVisibility(R.id.playButton, View.GONE);
				views.setBoolean(R.id.pauseButton, "setEnabled", true);
				views.setViewVisibility(R.id.pauseButton, View.VISIBLE);
			}
			else {
				views.setBoolean(R.id.playButton, "setEnabled", false);
				views.setViewVisibility(R.id.playButton, View.VISIBLE);
				views.setBoolean(R.id.pauseButton, "setEnabled", false);
				views.setViewVisibility(R.id.pauseButton, View.GONE);
			}
		}
		views.setViewVisibility(R.id.nextButton, View.VISIBLE);
		if (isLockScreen) {
			// A lock-screen widget gets a very large width, so every step below passes and all
			// controls are shown.
			width = 100000;
		}
		if (width > 0) {
			// This is MINIMUM size
			boolean hidePanel = true, hidePrevious = true, hideStop = true;
			
			// Lotsa dp values
			width -= (8 + 121 + 10 + 30);
			if (width >= 8 + 16 * 3) {
				width -= 8 * 3 + 16 * 3;
				if (width >= 8 + 16 * 3) {
					width -= 8 + 16 * 3;
					if (width >= 8 + 16 * 3) {
						hidePanel = hidePrevious = hideStop = false;
					}
					else {
						hidePanel = hideStop = false;
					}
				}
				else {
					hidePanel = false;
				}
			}
			if (hidePanel) {
    			views.setViewVisibility(R.id.albumTextPanel, View.GONE);
    		}
    		else {
    			views.setViewVisibility(R.id.albumTextPanel, View.VISIBLE);
    		}
			if (hideStop) {
				views.setViewVisibility(R.id.stopButton, View.GONE);
			}
			else {
				views.setViewVisibility(R.id.stopButton, View.VISIBLE);
			}
			if (hidePrevious) {
				views.setViewVisibility(R.id.prevButton, View.GONE);
				views.setViewVisibility(R.id.prevButtonDivider, View.GONE);
			}
			else {
				views.setViewVisibility(R.id.prevButton, View.VISIBLE);
				views.setViewVisibility(R.id.prevButtonDivider, View.VISIBLE);
			}
		}
		else {
			// With an unknown width, stop and next are shown and previous is hidden, while the
			// text panel keeps its layout default.
			views.setViewVisibility(R.id.stopButton, View.VISIBLE);
			views.setViewVisibility(R.id.prevButton, View.GONE);
			views.setViewVisibility(R.id.prevButtonDivider, View.GONE);
			views.setViewVisibility(R.id.nextButton, View.VISIBLE);
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Builds a service intent that carries the key code as an extra. The what argument becomes the
	 * request code that keeps each button's pending intent distinct.
	 */
	private static PendingIntent makePendingIntent(Context context, int what, int keycode) {
		Intent msg = LocalPlayerService.makeIntent(context);
		msg.putExtra("com.daltevo.twoplayer2.KEYCODE", keycode);
		return PendingIntent.getService(context, what, msg, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Holds one snapshot of what the widget shows. Its fields are set only in the constructor and
	 * are read through getters by updateAppWidget.
	 */
	private static class PlayerState {
		private Bitmap currentBitmap;
		private String title, subtitle;
		private boolean canPause, canPlay, canStop, canNext, canPrevious;

		public PlayerState(Bitmap currentBitmap, String title, String subtitle, boolean canPause, boolean canPlay, boolean canStop, boolean canNext, boolean canPrevious) {
			super();
			this.currentBitmap = currentBitmap;
			this.title = title;
			this.subtitle = subtitle;
			this.canPause = canPause;
			this.canPlay = canPlay;
			this.canStop = canStop;
			this.canNext = canNext;
			this.canPrevious = canPrevious;
		}

		public Bitmap getCurrentBitmap() {
			return currentBitmap;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public boolean canPause() {
			return canPause;
		}

		public boolean canPlay() {
			return canPlay;
		}

		public boolean canStop() {
			return canStop;
		}

		public boolean canNext() {
			return canNext;
		}

		public boolean canPrevious() {
			return canPrevious;
		}

		public void recycle() {
		}
	}
}
