/*
 * Shows the now-playing list above a play bar, under a toolbar whose up button closes the screen.
 * onCreate installs the toolbar and puts both fragments into their frames in one transaction. The
 * list fragment created there also receives the play-now requests this activity forwards, and
 * fragment action modes attach to the same toolbar.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.ActionModeEx;
import com.daltevo.netplayer.fragments.MediaItemViewFragment;
import com.daltevo.netplayer.fragments.NowPlayingPlayBar;

public class NowPlayingActivity extends MediaActivity
{
	/**
	 * Passed to the MediaActivity constructor.
	 */
	private static final int NOW_PLAYING_INTENT_MANAGER_ID = 1839;
	private Toolbar mToolbar = null;
	/**
	 * Kept so onPlayNowPlayingItemNow can forward to the list; it is null until onCreate runs.
	 */
	private MediaItemViewFragment mediaItemListFragment;

	public NowPlayingActivity()
	{
		super(NOW_PLAYING_INTENT_MANAGER_ID);
	}

	/**
	 * Without a calling view the screen opens with the default transition; with one, it scales up
	 * from the view's bounds, starting at its top-left corner (0, 0) with its full width and
	 * height.
	 */
	public static void startActivity(Activity activity, View callingView)
	{
		if (callingView == null)
		{
			activity.startActivity(new Intent(activity, NowPlayingActivity.class));
		}
		else
		{
			ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(callingView, 0, 0, callingView.getWidth(), callingView.getHeight());
			activity.startActivity(new Intent(activity, NowPlayingActivity.class), options.toBundle());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_now_playing);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getString(R.string.now_playing));
		// The toolbar becomes the action bar here, so the following getSupportActionBar call acts
		// on it.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// -2 selects the now playing list
		mediaItemListFragment = MediaItemViewFragment.newInstance(MediaItemViewFragment.PLAY_NOW_LIST_INDEX);
		NowPlayingPlayBar nowPlayingPlayBar = new NowPlayingPlayBar();

		// replace, rather than add, swaps out any fragment already in each frame, and both changes
		// commit together.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mediaItemListFragment).replace(R.id.playbar_frame, nowPlayingPlayBar).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's up button finishes this activity, returning to whatever started it.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setAsHome(MediaItem mediaItem)
	{
		throw new IllegalStateException("not implemented");
	}

	@Override
	public ActionModeEx startFragmentActionMode(ActionModeEx.Callback toolbarActionModeCallback)
	{
		// Action modes started by fragments are shown over this screen's toolbar.
		return startActionModeEx(toolbarActionModeCallback, mToolbar);
	}

	@Override
	protected void onActionModeExFinished(ActionModeEx mode)
	{
		super.onActionModeExFinished(mode);
	}

	@Override
	public void addToFavorites(MediaItem mediaItem)
	{
		throw new IllegalStateException("not implemented");
	}

	@Override
	public void renameFavoriteLocation(MediaItem mediaItem)
	{
		throw new IllegalStateException("not implemented");
	}

	@Override
	public void removeFavoriteLocation(MediaItem mediaItem)
	{
		throw new IllegalStateException("not implemented");
	}

	@Override
	public void setInEditMode(boolean isEditMode)
	{
	}

	@Override
	public void removeSmbLocation(MediaItem mediaItem)
	{
	}

	@Override
	public void onPlayNowPlayingItemNow(View view, MediaItem mediaItem)
	{
		// Calls that arrive before onCreate has created the list fragment are ignored.
		if (mediaItemListFragment != null)
		{
			mediaItemListFragment.onPlayNowPlayingItemNow(view, mediaItem);
		}
	}

	@Override
	public void onPromptForFavoriteNameResult(FavoriteLocationInfo info)
	{
		throw new IllegalStateException("not implemented");
	}

	@Override
	public void finish()
	{
		super.finish();
	}
}
