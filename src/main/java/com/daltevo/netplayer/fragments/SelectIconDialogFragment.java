/*
 * Dialog showing a scrolling grid of icons from which the user picks one for a favourite location.
 * onCreateDialog builds the icon array from ResourceIconUrls.SELECTABLE_ICONS, putting the
 * location's original icon first when it has one, and hands the array to MyRecyclerViewAdapter.
 * The adapter's view holders draw each icon through a UrlImageView. A tap passes from the
 * ViewHolder to the adapter's ItemClickListener and then to the Listener on the parent fragment or
 * activity, after which the dialog closes. The favoriteLocationInfo field is filled in
 * onCreateDialog and read by ViewHolder.bind, so binding depends on the dialog having been created
 * first.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltevo.common.GlideHost;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.media.MediaItem;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.GridAutofitLayoutManager;
import com.daltevo.netplayer.controls.UrlImageView;

/***
 Allows selection of an icon, either the location's original icon, or a standard icon.
 */
public class SelectIconDialogFragment extends DialogFragment {
    private FavoriteLocationInfo favoriteLocationInfo;
    private MyRecyclerViewAdapter adapter;

    /**
     * Both values travel as parcelables in the fragment arguments, so they survive the fragment
     * being recreated.
     */
    public static void showDialog(FragmentManager fragmentManager, ArtworkResource imageUrl, FavoriteLocationInfo favoriteLocationInfo) {
        Bundle args = new Bundle();
        args.putParcelable("imageUrl", imageUrl);
        args.putParcelable("locationInfo", favoriteLocationInfo);

        SelectIconDialogFragment dialog = new SelectIconDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, SelectIconDialogFragment.class.getName());
    }

    /**
     * Checks the parent fragment before the activity, and throws IllegalStateException when
     * neither implements Listener.
     */
    private Listener getListener() {
        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }

        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }

        throw new IllegalStateException("Parent must implement SelecIconDialogFragment.Listener");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because the view is handed to AlertDialog.setView, which
        // attaches it.
        View container = inflater.inflate(R.layout.dlg_select_icon, null, false);
        RecyclerView recyclerView = container.findViewById(R.id.recycler_view);

        ArtworkResource[] icons = ResourceIconUrls.SELECTABLE_ICONS;
        favoriteLocationInfo = getArguments().getParcelable("locationInfo");
        // With an original icon, the array grows by one and shifts right; for example, 20 standard
        // icons become 21, with the original at position 0 and standard icon k at position k + 1.
        if (favoriteLocationInfo != null && favoriteLocationInfo.getOriginalIconResource() != null) {
            ArtworkResource[] allIcons = new ArtworkResource[icons.length + 1];
            allIcons[0] = favoriteLocationInfo.getOriginalIconResource();

            for (int i = 0; i < icons.length; i++) {
                allIcons[i + 1] = icons[i];
            }

            icons = allIcons;
        }

        Resources r = getContext().getResources();
        int iconWidth = r.getDimensionPixelSize(R.dimen.icon_dialog_column_width);
        // The column width comes from a dimension resource, converted to whole pixels.
        GridAutofitLayoutManager grid = new GridAutofitLayoutManager(getContext(), iconWidth, GridLayoutManager.VERTICAL,  false);
        grid.setSpanCount(5);
        // Declares that item changes never resize the RecyclerView itself, so it can skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(grid);

        adapter = new MyRecyclerViewAdapter(this, getContext(), icons);
        // This final copy lets the click listener read the same array the adapter shows, so a
        // clicked position maps straight to its icon.
        final ArtworkResource[] selectableIcons = icons;
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                getListener().onSelectIconDialogResult(selectableIcons[position]);
                dismiss();
            }
        });

        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setView(container);
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder.create();
    }

    public interface Listener {
        public void onSelectIconDialogResult(ArtworkResource iconResource);
    }


    // For the Icon view
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
        private final GlideHost glideHost;
        private ArtworkResource[] mData;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;

        // data is passed into the constructor
        MyRecyclerViewAdapter(Fragment fragment, Context context, ArtworkResource[] data) {
            this.mInflater = LayoutInflater.from(context);
            // One GlideHost is shared by the image views of every view holder.
            glideHost = new GlideHost(fragment, DataModelFragment.getInstance(context));
            this.mData = data;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_icon, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the view
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(mData[position]);
        }


        // get total item count
        @Override
        public int getItemCount() {
            return mData.length;
        }


        // convenience method for getting data at click position
        ArtworkResource getItem(int id) {
            return mData[id];
        }

        // allows clicks events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            UrlImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image_view);
                imageView.setGlideHost(glideHost);
                itemView.setOnClickListener(this);
            }

            // wraps the icon in a media item so the image view can load it
            public void bind(ArtworkResource artworkResource) {
                MediaItem fakeIconMediaItem;
                // UrlImageView loads its picture from a MediaItem, so each icon is presented to it
                // as one.
                String url = artworkResource.getUrl();
                // URLs with the "fastIcon:" prefix show the location's own target item instead of
                // a built wrapper.
                if (url.startsWith("fastIcon:")) {
                    fakeIconMediaItem = favoriteLocationInfo.getTargetItem();
                } else {
                    // The content type follows the location's target and defaults to
                    // "object.container" when there is no location info.
                    String contentType = favoriteLocationInfo != null ? favoriteLocationInfo.getTargetContentType() : "object.container";
                    fakeIconMediaItem = new MediaItem(0, "$icon$", url, artworkResource, url, contentType);
                }
                imageView.setMediaItem(fakeIconMediaItem);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the holder's current index in mData, which is the same
                // array the dialog's listener indexes.
                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
