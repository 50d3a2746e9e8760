/*
 * Confirmation dialog asking whether to add a favorite that already exists. showDialog stores the
 * FavoriteLocationInfo in the arguments under "locationInfo", and onCreateDialog reads it back, so
 * the value is still available when the fragment is recreated. Each button passes its yes/no
 * answer, together with that info, to the hosting activity. Cancelling with back or an outside tap
 * does not call the listener.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.netcaster.R;

public class AddFavoriteAnywayDialogFragment extends DialogFragment {
    public interface Listener {
        void onCreateFavoriteAnywayResult(boolean yes, FavoriteLocationInfo locationInfo);
    }

    public static void showDialog(FragmentManager fragmentManager, FavoriteLocationInfo info)  {
        Bundle b=new Bundle();
        b.putParcelable("locationInfo", info);
        AddFavoriteAnywayDialogFragment fragment = new AddFavoriteAnywayDialogFragment();
        fragment.setArguments(b);
        fragment.show(fragmentManager, AddFavoriteAnywayDialogFragment.class.getName());
    }

    private Listener getListener() {
        // The check runs only when a button is clicked, not when the dialog is shown, so a host
        // that does not implement Listener fails at the first click.
        if (!(getActivity() instanceof Listener)) {
            throw new IllegalArgumentException("Activity must implement AddFavoriteAnywayDialog.Listener.");
        }
        return (Listener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        // Declared final so both click listeners capture the same info object.
        final FavoriteLocationInfo info = getArguments().getParcelable("locationInfo");
        dlg.setMessage(R.string.favorite_already_exists_dlg_message)
                .setPositiveButton(R.string.yes_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getListener().onCreateFavoriteAnywayResult(true, info);
                    }
                })
                .setNegativeButton(R.string.no_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getListener().onCreateFavoriteAnywayResult(false, info);
                    }
                }).setCancelable(true);
        return dlg.create();
    }
}
