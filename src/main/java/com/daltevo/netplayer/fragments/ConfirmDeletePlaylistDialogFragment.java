/*
 * Asks the user to confirm deleting a playlist, naming it in the message, and passes the confirmed
 * item to the parent fragment or, failing that, the activity. showDialog packs the item into the
 * arguments, onCreateDialog reads it back, and only the Delete button reaches the listener.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;

public class ConfirmDeletePlaylistDialogFragment extends DialogFragment {

    public static void showDialog(FragmentManager fragmentManager, MediaItem mediaItem)
    {
        Bundle arguments = new Bundle();
        arguments.putParcelable("mediaItem", mediaItem);

        ConfirmDeletePlaylistDialogFragment dlg = new ConfirmDeletePlaylistDialogFragment();
        dlg.setArguments(arguments);

        // Uses the class name as the fragment tag.
        dlg.show(fragmentManager, ConfirmDeletePlaylistDialogFragment.class.getName());
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        Bundle args = getArguments();
        final MediaItem mediaItem = args.getParcelable("mediaItem");
        String format = getString(R.string.confirm_delete_playlist);
        // The playlist title fills the first placeholder of the localized format string.
        String message = String.format(format, mediaItem.getTitle());


        builder.setMessage(message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The listener is resolved at click time rather than when the dialog is created.
                Listener listener = getListener();
                listener.onConfirmDeletePlaylistDialogResult(mediaItem);
            }
        });

        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * The parent fragment is preferred over the activity; throws if neither implements Listener.
     */
    private Listener getListener() {

        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        throw new IllegalArgumentException("Parent activity or fragment must implement ConfirmDeletePlaylistDialogFragment.Listener.");
    }

    public interface Listener {
        void onConfirmDeletePlaylistDialogResult(MediaItem mediaItem);
    }

}
