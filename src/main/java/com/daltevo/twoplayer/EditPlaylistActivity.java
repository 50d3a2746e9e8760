/*
 * Screen that lists the items of one named playlist in a DragListView. The playlist name comes
 * from saved state when present, otherwise from the launching intent's "playlist" extra. The list
 * cannot be filled until PlaylistService binds: the connection callback stores the service and
 * then builds the adapter, and onDestroy drops the binding. Each row shows the item's title and,
 * for tracks, the album.
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.xcontrols.DragListView;

public class EditPlaylistActivity extends Activity {

	/**
	 * Null until the service connects, and null again after a disconnect.
	 */
	PlaylistService playlistService;
	TwoPlayerServiceConnection<PlaylistService> playlistServiceConnection;
	private String mPlaylistName;
	private DragListView mListView;


	DragListView.DragListener mDragListener = new DragListView.DragListener() {
		public void drag(int from, int to) {
		}
	};

	DragListView.DropListener mDropListener = new DragListView.DropListener() {
		public void drop(int from, int to) {
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.twoplayer);

		Intent launchingIntent = getIntent();
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Saved state wins, so a recreated activity reopens the same playlist.
		if (icicle != null) {
			mPlaylistName = icicle.getString("playlist");
		} else {
			mPlaylistName = launchingIntent.getStringExtra("playlist");
		}

		mListView = (DragListView) findViewById(R.id.drag_list_view);
		mListView.setDragListener(mDragListener);
		mListView.setDropListener(mDropListener);
		// Comes last because the connection callback uses mListView and mPlaylistName.
		bindToPlaylistService();
	}

	@Override
	protected void onDestroy() {
		unbindFromPlaylistService();
		super.onDestroy();
	}

	private void onError(Throwable t) {
		ErrorDialog.show(this, t);
	}

	/**
	 * Called only from onConnected, after playlistService is set. Any exception is shown in an
	 * error dialog and leaves the list without an adapter.
	 */
	private void createPlaylistAdapter() {
		try {
			final MediaList list = playlistService
					.getPlaylist(mPlaylistName);
	
			final PlaylistAdapter adapter = new PlaylistAdapter(getApplication(),
					list);
	
			mListView.setAdapter(adapter);
		} catch (Exception e) {
			onError(e);
		}	
	}

	public PlaylistService getPlaylistService() {
		return playlistService;
	}

	/**
	 * onConnected runs later, so the adapter is attached asynchronously.
	 */
	private void bindToPlaylistService() {
		playlistServiceConnection = new TwoPlayerServiceConnection<PlaylistService>(
				this, PlaylistService.class,
				new ServiceConnectionListener<PlaylistService>() {
					@Override
					public void onConnected(PlaylistService service) {
						EditPlaylistActivity.this.playlistService = service;
						createPlaylistAdapter();
					}

					@Override
					public void onDisconnected() {
						EditPlaylistActivity.this.playlistService = null;
					}
				});
	}

	private void unbindFromPlaylistService() {
		if (playlistServiceConnection != null)
			playlistServiceConnection.Disconnect();
	}
	

	/**
	 * Reads the MediaList on every call rather than keeping its own snapshot.
	 */
	private class PlaylistAdapter extends BaseAdapter {
		MediaList list;
		Context context;

		public PlaylistAdapter(Context context, MediaList list) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getItemID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;

			// Reuses recycled rows; the cast expects them to come from newView.
			if (convertView != null) {
				view = (LinearLayout) convertView;
			} else {
				view = newView();
			}

			final MediaObject obj = list.get(position);
			bindView(view, obj);

			return view;
		}

		private void bindView(LinearLayout view, MediaObject obj) {
			String title = obj.getTitle();
			// Items that are not tracks show an empty album line.
			String album = "";

			if (obj instanceof TrackMediaItem) {
				final TrackMediaItem ti = (TrackMediaItem) obj;
				album = ti.getAlbum();
				ti.getAlbumArtist();
			}

			TextView tv = (TextView) view.findViewById(R.id.trackTitle);
			tv.setText(title);

			// May be null if the layout has no album field.
			tv = (TextView) view.findViewById(R.id.albumTitle);
			if (tv != null)
				tv.setText(album);
		}

		private LinearLayout newView() {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout params from the root element are not applied.
			final LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.track_edit_itemview, null, false);

			return view;
		}
	}
}
