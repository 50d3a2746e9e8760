/*
 * Dialog for choosing where downloads go: either one of the drives reported by StorageHelper or a
 * custom folder from the system folder picker. showDialog stores the caller's request code in the
 * arguments and shows the dialog in that fragment's child manager. Tapping a drive saves its type
 * in NetPlayerPreferences and notifies the Listener found on the parent fragment or activity. The
 * positive button starts the picker from the parent fragment with the stored request code, so the
 * result reaches the parent. The parent's result handling must then pass the returned Intent to
 * onRequestCodeReceived, which validates and saves the folder.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.daltevo.common.AndroidFile;
import com.daltevo.common.DriveEntry;
import com.daltevo.common.DriveType;
import com.daltevo.common.StorageHelper;
import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;

import java.util.List;

public class SelectDownloadLocationDialogFragment extends DialogFragment {

    private static final String REQUEST_CODE_ARG = "REQUEST_CODE";


    /***

     Must pass in a unique request code to identify the caller. It is used when the parent
     fragment starts the location picker.
     */
    public static void showDialog(Fragment fragment, int requestCode) {
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE_ARG, requestCode);

        SelectDownloadLocationDialogFragment dialog = new SelectDownloadLocationDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragment.getChildFragmentManager(), SelectDownloadLocationDialogFragment.class.getName());
    }


    /**
     * Accepts the picked folder if it allows writing, renaming or creating files. Any failure,
     * including one from AndroidFile.fromIntent, is logged and shown as an error dialog instead of
     * being thrown.
     */
    public static void onRequestCodeReceived(Fragment fragment, Intent data) {
        try {
            AndroidFile dir = AndroidFile.fromIntent(fragment.getContext(), data, true);
            if (!dir.canWrite() && !dir.canRename() && !dir.canCreateFiles()) {
                throw new Exception("Not writable.");
            }

            NetPlayerPreferences prefs = new NetPlayerPreferences(fragment.getContext());
            prefs.setDownloadLocation(dir.getUri());
        } catch (Exception e) {
            Log.e("DownloadLocationDlg", "Location selection failed.", e);
            Utility.showErrorDialog(fragment.getChildFragmentManager(), fragment.getContext().getString(R.string.invalid_location_selected));
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StorageHelper helper = new StorageHelper(getContext());
        final List<DriveEntry> driveEntries = helper.getDriveEntries();
        DriveType currentDrive = helper.getPreferredDriveType();
        // Falls back to the first drive when none matches the preferred type; if several match,
        // the last one is preselected.
        int selectedIndex = 0;

        // driveNames stays parallel to driveEntries, so the "which" index from the list picks the
        // matching entry.
        String[] driveNames = new String[driveEntries.size()];
        for (int i = 0; i < driveEntries.size(); i++) {
            driveNames[i] = driveEntries.get(i).getDisplayName();

            if (driveEntries.get(i).getDriveType() == currentDrive) {
                selectedIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.download_directory_pref_title);
        builder.setSingleChoiceItems(driveNames, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetPlayerPreferences preferences = new NetPlayerPreferences(getContext());
                        preferences.setDownloadDriveType(driveEntries.get(which).getDriveType());

                        // getListener throws IllegalStateException if neither the parent fragment
                        // nor the activity implements Listener.
                        SelectDownloadLocationDialogFragment.this.getListener().onDownloadDriveTypeChanged();
                        dismiss();
                    }
                }
        );

        // No action is needed here, because AlertDialog buttons dismiss the dialog after their
        // listener returns.
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.choose_download_location, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // EXTRA_LOCAL_ONLY asks the picker to offer only locations on the device.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                NetPlayerPreferences preferences = new NetPlayerPreferences(getContext());
                Uri customLocation = preferences.getCustomDownloadUri();
                if (customLocation != null) {
                    // When a custom folder is already stored, the picker opens at that folder.
                    intent.putExtra("android.provider.extra.INITIAL_URI", customLocation);
                }

                // Launched from the parent fragment rather than this dialog, so the result is
                // delivered there under the caller's request code even after this dialog is gone.
                getParentFragment().startActivityForResult(intent, getArguments().getInt(REQUEST_CODE_ARG));
            }
        });

        return builder.create();
    }


    private Listener getListener() {
        // The parent fragment takes precedence over the activity.
        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }

        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }

        throw new IllegalStateException("Parent must implement Listener interface.");
    }


    //==========================================================================
    //    C L A S S   --   Listener

    public interface Listener {
        void onDownloadDriveTypeChanged();
    }
}
