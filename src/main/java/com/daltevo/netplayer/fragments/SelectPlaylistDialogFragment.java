/*
 * Lists the current playlist names of one PlaylistType and returns the tapped name to a Listener
 * on the parent fragment or activity, then dismisses. showDialog stores the type as an int through
 * toInt, and onCreateDialog converts it back with PlaylistType.fromInt.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.PlaylistType;
import com.daltevo.netcaster.R;

public class SelectPlaylistDialogFragment extends DialogFragment {




    public static void showDialog(FragmentManager fragmentManager, PlaylistType playlistType, String currentSelection) {
        Bundle args = new Bundle();
        args.putString("currentSelection", currentSelection);
        args.putInt("playlistType", playlistType.toInt());

        SelectPlaylistDialogFragment dialog = new SelectPlaylistDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, SelectPlaylistDialogFragment.class.getName());
    }

    private Listener getListener() {
        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }

        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }

        // Reached only when an item is tapped, because getListener is called solely from the click
        // handler.
        throw new IllegalArgumentException("The parent Fragment or activity must implement SelectPlaylistDialogFragment.Listener.");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PlaylistType playlistType = PlaylistType.fromInt(getArguments().getInt("playlistType"));
        String currentPlaylist = getArguments().getString("currentSelection");
        PlaylistMediaProvider playlistMediaProvider = new PlaylistMediaProvider(getContext());

        // The list index passed as "which" indexes this same array, so the tapped name is
        // choices[which].
        String choices[] = playlistMediaProvider.getCurrentPlaylistNames(playlistType);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
            .setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selected = choices[which];
                    // The 'which' argument contains the index position
                    // of the selected item
                    getListener().onSelectPlaylistDialogResult(choices[which]);
                    dismiss();
                }
            })
            .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                // The body is empty because the AlertDialog closes itself after a button click.
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setCancelable(true)
            .setTitle(R.string.playlists);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface Listener {
        public void onSelectPlaylistDialogResult(String newValue);
    }
}
