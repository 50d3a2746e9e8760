package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.media.DataModelFragment;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.netcaster.R;

import java.util.List;

/**
 * <p>Dialogue that lets the user select a different subtitle track.</p>
 *
 * <p>Also shows the following buttons:</p>
 *
 * <ul>
 * <li>a download button, which asks the host to download subtitles</li>
 * <li>a select-file button, which asks the host to select a subtitle file</li>
 * <li>a more button, which is only visible after a subtitle file has
 * been downloaded or obtained from the file system. This button shows a
 * menu for removing it.</li>
 * </ul>
 */
public class SubtitleSelectDialogFragment extends DialogFragment {

	/**
	 * The tapped row's check mark stays visible for this long before the choice is applied and the
	 * dialog closes.
	 */
	private static final long CLICK_DELAY_MS = 500;

	public static void show(Fragment parentFragment) {
		FragmentManager fm = parentFragment.getChildFragmentManager();
		SubtitleSelectDialogFragment frag = new SubtitleSelectDialogFragment();
		// The child fragment manager lets getHostListener find the calling fragment before falling
		// back to the activity.
		frag.show(fm, "SelectTrackDlg");
	}

	private ListView listView;
	private String[] items;
	private DataModelFragment dataModelFragment;
	private List<SubtitleTrack> tracks;
	private ImageButton moreButton;						// The 3 dots w menu
	private View moreButtonPosition;					// Anchor where menu should attach
	private boolean hasDownloadedSubtitle;
	private boolean hasFileSubtitle;
	private boolean disableListUpdates;
	private Handler handler = new Handler();

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// This registers for track changes and loads tracks before the views exist. The later
		// refreshListView fills the list once listView is found.
		setDataModelFragment(DataModelFragment.getInstance(this.getContext()));

		// Get a layout inflater instance.
		Context context = builder.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflate ourself to get main panel view and listview.
		View rootView = inflater.inflate(R.layout.dlg_opensubtitles_select, null, false);
		listView = rootView.findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Menu button and the anchor for its menu
		moreButton = rootView.findViewById(R.id.more);
		moreButtonPosition = rootView.findViewById(R.id.more_position);

		// Runs after listView and moreButton are looked up; the earlier refresh from
		// setDataModelFragment had no views to fill.
		refreshListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Set first, so any track-change callback caused by setSelectedItem does
						// not rebuild the list while the dialog closes.
						disableListUpdates = true;
						setSelectedItem(position);
						dismiss();
					}
				}, CLICK_DELAY_MS);
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onMoreButtonClicked(view);
			}
		});

		Button button = rootView.findViewById(R.id.download_file);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getHostListener().onDownloadSubtitles();
				dismiss();
			}
		});

		button = rootView.findViewById(R.id.select_file);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getHostListener().onSelectSubtitleFile();
				dismiss();
			}
		});

		return builder.setView(rootView).create();
	}

	/**
	 * Must be implemented by containers of this dialog.
	 */
	public interface HostListener {
		void onDownloadSubtitles();
		void onSelectSubtitleFile();
	}

	private HostListener getHostListener() {
		// Prefers the parent fragment, then the activity; throws if neither implements
		// HostListener.
		if (getParentFragment() instanceof HostListener)
			return (HostListener) getParentFragment();

		if (getActivity() instanceof HostListener)
			return (HostListener) getActivity();

		throw new RuntimeException("Parent must implement SubtitleSelectDialogFragment.HostListener.");
	}

	/**
	 * Called when user clicks the 3-dots menu button.
	 */
	private void onMoreButtonClicked(View view) {

		// Both operands are booleans, so | gives the same result as ||.
		if (hasFileSubtitle | hasDownloadedSubtitle) {

			PopupMenu menu = new PopupMenu((getContext()), moreButtonPosition);

			menu.getMenuInflater().inflate(R.menu.dlg_subtitles, menu.getMenu());

			// Only the removal entries that match an existing subtitle kind are shown.
			menu.getMenu().findItem(R.id.remove_downloaded_subtitles).setVisible(hasDownloadedSubtitle);
			menu.getMenu().findItem(R.id.remove_selected_file).setVisible(hasFileSubtitle);

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int id = item.getItemId();
					if (id == R.id.remove_downloaded_subtitles) {
						onRemoveDownloadedSubtitles();
						dismiss();
						return true;
					}

					if (id == R.id.remove_selected_file) {
						onRemoveSelectedFile();
						dismiss();
						return true;
					}

					return false;
				}
			});

			menu.show();
		}

	}

	private void onRemoveSelectedFile() {
		if (dataModelFragment == null || tracks == null)
			return;

		// -1 means no matching track. Only the first match is removed.
		long cachedSubtitleId = -1;
		for (int i = 0; i < tracks.size(); ++i) {
			if (tracks.get(i).isSelectedFile()) {
				cachedSubtitleId = tracks.get(i).getCachedSubtitleId();
				break;
			}
		}

		if (cachedSubtitleId != -1)
			dataModelFragment.removeCachedSubtitle(cachedSubtitleId);
	}

	private void onRemoveDownloadedSubtitles() {
		if (dataModelFragment == null || tracks == null)
			return;

		long cachedSubtitleId = -1;
		for (int i = 0; i < tracks.size(); ++i) {
			if (tracks.get(i).isDownloaded()) {
				cachedSubtitleId = tracks.get(i).getCachedSubtitleId();
				break;
			}
		}

		if (cachedSubtitleId != -1)
			dataModelFragment.removeCachedSubtitle(cachedSubtitleId);
	}

	public void setSelectedItem(int index) {

		if (dataModelFragment != null) {
			// Adjust for 1st item being "No selection"
			if (index <= 0) {
				dataModelFragment.setSubtitleTrack(null);
			} else {
				final SubtitleTrack trackViewProxy = tracks.get(index - 1);
				dataModelFragment.setSubtitleTrack(trackViewProxy);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Stops track-change callbacks once the views are gone. onDestroy repeats this with no
		// effect, because the field is already null.
		release();
		super.onDestroyView();
	}

	public int getSelectedItem() {
		// Track index i is shown at row i + 1, after the "No selection" row.
		return dataModelFragment.getActiveSubtitleTrack() + 1;			// Account for No Selection
	}

	public void release() {
		setDataModelFragment(null);
	}

	// Monitor track changes while we are running so that we can update the list.
	DataModelFragment.SubtitleTrackChangedListener subtitleChangedListener = new DataModelFragment.SubtitleTrackChangedListener() {
		@Override
		public void onSubtitleTracksChanged(long selectedCachedSubtitleId, List<SubtitleTrack> tracks) {
			refreshListView();
		}
	};

	/**
	 * The old source is unregistered before the swap, so the listener is never attached to two
	 * sources or twice to one.
	 */
	private void setDataModelFragment(DataModelFragment dataModelFragment) {

		if (this.dataModelFragment != null)
			this.dataModelFragment.removeOnSubtitleTrackChangedListener(subtitleChangedListener);

		this.dataModelFragment = dataModelFragment;

		if (this.dataModelFragment != null) {
			refreshListView();
			this.dataModelFragment.addOnSubtitleTrackChangedListener(subtitleChangedListener);
		}
	}

	@Override
	public void onDestroy() {
		setDataModelFragment(null);
		super.onDestroy();
	}

	private void refreshListView() {

		if (disableListUpdates)
			return;

		if (dataModelFragment != null) {
			tracks = dataModelFragment.getSubtitleTracks();
			// One extra slot holds the "No selection" row at index 0.
			String[] items = new String[1 + tracks.size()];

			items[0] = getContext().getString(R.string.no_selection);

			// Reset on every rebuild so that removed subtitles also hide the more button and their
			// menu entries.
			hasDownloadedSubtitle = false;
			hasFileSubtitle = false;

			for (int i = 0; i < tracks.size(); ++i) {
				SubtitleTrack track = tracks.get(i);
				if (track.isDownloaded())
					hasDownloadedSubtitle = true;

				if (track.isSelectedFile())
					hasFileSubtitle = true;

				items[i + 1] = track.getDisplayName(getContext());
			}

			this.items = items;

			// Update listview if there is one.
			if (listView != null) {
				// A new adapter is built each refresh, so the selection and check state are
				// reapplied after it.
				listView.setAdapter(new MyListAdapter(getContext(), items));
				listView.setSelection(getSelectedItem());		// Highlight appropriate item
				listView.setItemChecked(getSelectedItem(), true);
			}

			// Show the more button only when there is a subtitle that can be removed.
			if (moreButton != null)
				moreButton.setVisibility((hasDownloadedSubtitle | hasFileSubtitle) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The single-choice row layout shows the check state that CHOICE_MODE_SINGLE tracks.
	 */
	private static class MyListAdapter extends ArrayAdapter<String> {
		public MyListAdapter(Context context, String[] items) {
			super(context, android.R.layout.simple_list_item_single_choice, items);
		}
	}
}
