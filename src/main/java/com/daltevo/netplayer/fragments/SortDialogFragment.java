/*
 * Shows an AlertDialog listing six sort orders, with the current one's radio button checked, and
 * reports the user's choice to the hosting activity. show() stores the current order as an integer
 * in the fragment arguments, and onCreateDialog reads it back through getSelectedItem to build the
 * adapter. A choice can arrive two ways: through the builder's item-click callback, or through the
 * click handlers getView puts on each row and radio button. Either way, the activity's
 * onSortSelected is called and the dialog is dismissed.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.daltevo.media.MediaItemSortOrder;
import com.daltevo.netcaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lets the user sort the media list by name/size/date.
 */
public class SortDialogFragment extends DialogFragment {

	/**
	 * Item-click callback given to the builder. It maps the clicked position through myAdapter, so
	 * it depends on onCreateDialog having created the adapter before any click.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getListener().onSortSelected(myAdapter.getItem(which).sortOrder);
			dialog.dismiss();
		}
	};

	/**
	 * Shows a new instance.
	 */
	static public void show(AppCompatActivity activity, MediaItemSortOrder sortOrder) {
		SortDialogFragment frag = new SortDialogFragment();
		Bundle args = new Bundle();
		// Written under the same key that getSelectedItem reads, so the selection survives
		// fragment recreation along with the arguments.
		args.putInt("sort_order", sortOrder.asInteger());
		frag.setArguments(args);

		frag.show(activity.getSupportFragmentManager(), SortDialogFragment.class.getName());
	}

	/**
	 * The hosting activity must implement this. getListener casts getActivity() to it, so a host
	 * that does not implement it throws ClassCastException on the first selection.
	 */
	public interface Listener {
		void onSortSelected(MediaItemSortOrder sortOrder);
	}

	/**
	 * One row of the list: icon and text resource ids, the order it applies, and whether it is the
	 * current order. isSelected is set once, in the adapter constructor.
	 */
	private static class SortItem {
		public SortItem(int idIcon_, int ridText_, MediaItemSortOrder sortOrder_) {
			idIcon = idIcon_;
			ridText = ridText_;
			sortOrder = sortOrder_;
		}

		int idIcon;
		int ridText;
		MediaItemSortOrder sortOrder;
		boolean isSelected;
	}

	private MyAdapter myAdapter;

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Built on every dialog creation from the order in the arguments, so the checked row
		// always matches what show() was given.
		myAdapter = new MyAdapter(getContext(), getSelectedItem());
		builder.setAdapter(myAdapter, listener);
		builder.setTitle(R.string.sort_dlg_title);

		return builder.create();
	}

	private Listener getListener() {
		return (Listener) getActivity();
	}

	private MediaItemSortOrder getSelectedItem() {
		return MediaItemSortOrder.fromInteger(getArguments().getInt("sort_order"));
	}

	/**
	 * Gives the same result as the builder's callback; it is used by the handlers that getView
	 * installs on each row.
	 */
	private void onItemClicked(SortItem item) {
		getListener().onSortSelected(item.sortOrder);
		getDialog().dismiss();
	}

	private class MyAdapter extends ArrayAdapter<SortItem> {

		private List<SortItem> items = new ArrayList<>();

		public MyAdapter(Context context, MediaItemSortOrder selectedOrder) {
			// Passes -1 because getView inflates its own layout, and leaves the superclass's list
			// empty. That is why getItem and getCount are overridden to use items instead.
			super(context, -1);
			items.add(new SortItem(R.drawable.ic_arrow_downward_black_24dp, R.string.aphabetical_ascending, MediaItemSortOrder.NameAscending));
			items.add(new SortItem(R.drawable.ic_arrow_upward_black_24dp, R.string.aphabetical_descending, MediaItemSortOrder.NameDescending));
			items.add(new SortItem(R.drawable.ic_arrow_upward_black_24dp, R.string.last_modified_descending, MediaItemSortOrder.LastModifiedDescending));
			items.add(new SortItem(R.drawable.ic_arrow_downward_black_24dp, R.string.last_modified_ascending, MediaItemSortOrder.LastModifiedAscending));
			items.add(new SortItem(R.drawable.ic_arrow_upward_black_24dp, R.string.size_descending, MediaItemSortOrder.SizeDescending));
			items.add(new SortItem(R.drawable.ic_arrow_downward_black_24dp, R.string.size_ascending, MediaItemSortOrder.SizeAscending));

			// Only the row whose order equals selectedOrder is flagged; if none matches, no radio
			// button is checked.
			for (SortItem item : items)
				item.isSelected = item.sortOrder == selectedOrder;
		}

		@Override
		public SortItem getItem(int index) {
			return items.get(index);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

			View v = convertView;
			// A recycled view is reused as is. Because the checked state, text and click handlers
			// are set again on every call, a reused view still shows and acts for its new
			// position.
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.item_sort, parent, false);

			TextView textView = v.findViewById(R.id.text_view);
			RadioButton radioButton = v.findViewById(R.id.radio_button);

			SortItem item = getItem(position);

			radioButton.setChecked(item.isSelected);
			textView.setText(item.ridText);
			// Both the row and the radio button get a handler, because a RadioButton is clickable
			// and handles its own clicks, which would otherwise never reach the row.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(item);
				}
			});
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(item);
				}
			});

			return v;
		}
	}

}
