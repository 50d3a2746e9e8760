/*
 * Dialog for editing a favourite location's name, description and icon. The FavoriteLocationInfo
 * comes from the "locationInfo" argument on first creation and from saved state afterwards.
 * getResult rebuilds it from the current fields, and both the OK button and state saving use it.
 * Tapping the icon opens SelectIconDialogFragment as a child, whose choice returns through
 * onSelectIconDialogResult to update the stored icon and the preview.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.common.GlideHost;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.TextInputEditTextEx;
import com.daltevo.netplayer.controls.UrlImageView;

/**
 * Subclasses decide what happens to the edited favourite by implementing onResult.
 */
public abstract class BaseFavoriteNameDialogFragment extends DialogFragment implements
    SelectIconDialogFragment.Listener
{
    private TextInputEditTextEx textInput;
    private TextInputEditTextEx descriptonText;
    private UrlImageView imageView;
    private FavoriteLocationInfo locationInfo;

    /**
     * Stores the new icon in locationInfo and previews it on a new MediaItem built from the target
     * item, with both artwork and icon set to the new resource. Needs onCreateDialog to have run,
     * since imageView and locationInfo are only set there.
     */
    public void setImageUrl(ArtworkResource imageUrl)
    {
        locationInfo.setIconResource(imageUrl);
        MediaItem targetMediaItem = locationInfo.getTargetItem();
        MediaItem mediaItem = new MediaItem(targetMediaItem);
        mediaItem.setArtworkResource(imageUrl);
        mediaItem.setIconResource(imageUrl);
        imageView.setUseThumbnails(false);
        imageView.setMediaItem(mediaItem);
    }

    public ArtworkResource getImageUrl()
    {
        return locationInfo.getIconResource();
    }

    @Override
    public void onSelectIconDialogResult(ArtworkResource imageUrl)
    {
        setImageUrl(imageUrl);
    }

    protected abstract void onResult(FavoriteLocationInfo locationInfo);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state wins over the arguments because it holds the edits rebuilt by getResult at
        // save time.
        locationInfo = (savedInstanceState == null) ?
            (FavoriteLocationInfo)getArguments().getParcelable("locationInfo") :
            (FavoriteLocationInfo)savedInstanceState.getParcelable("locationInfo");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dlg_favorite_name, null, false);

        TextInputLayout name_layout = (TextInputLayout) view.findViewById(R.id.name_layout);
        imageView = (UrlImageView)view.findViewById(R.id.icon_view);
        descriptonText = (TextInputEditTextEx)view.findViewById(R.id.description_text);
        textInput = (TextInputEditTextEx)view.findViewById(R.id.name_text);
        // The image loader is tied to this dialog fragment and the shared data model.
        GlideHost glideHost = new GlideHost(this, DataModelFragment.getInstance(getContext()));
        imageView.setGlideHost(glideHost);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectIcon(getImageUrl());
            }
        });

        textInput.setText(locationInfo.getTitle());
        descriptonText.setText(locationInfo.getSubtitle());
        // Shows the starting icon using the same path a later selection takes.
        setImageUrl(locationInfo.getIconResource());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    String newName = textInput.getText().toString().trim();
                    // The callback gets a freshly built FavoriteLocationInfo with the trimmed
                    // text, never the locationInfo field itself.
                    onResult(getResult());
                }
            })
            .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener()
            {
                // Cancel reports nothing; the dialog button only dismisses.
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {

                }
            })
            .setCancelable(true);

        builder.setView(view);
        // create() builds the dialog without displaying it; the fragment displays it.
        return builder.create();
    }

    private void selectIcon(ArtworkResource imageUrl)
    {
        SelectIconDialogFragment.showDialog(getChildFragmentManager(), imageUrl, locationInfo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving getResult rather than locationInfo keeps the typed name and description across
        // recreation, along with the chosen icon.
        outState.putParcelable("locationInfo", getResult());

    }

    /**
     * Takes the latest icon from locationInfo, trims both text fields, and carries over the
     * original icon and target item; the node id is set after construction so the result still
     * refers to the same favourite.
     */
    private FavoriteLocationInfo getResult()
    {
        FavoriteLocationInfo result = new FavoriteLocationInfo(locationInfo.getIconResource(), textInput.getText().toString().trim(), descriptonText.getText().toString().trim(), locationInfo.getOriginalIconResource(), locationInfo.getTargetItem());
        result.setNodeId(locationInfo.getNodeId());
        return result;
    }

}
