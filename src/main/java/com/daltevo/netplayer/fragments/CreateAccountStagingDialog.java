/*
 * Shows an introduction to the OpenSubtitles service with two buttons that call back into the
 * DownloadSubtitlesFragment hosting it. Both handlers cast getParentFragment to that type, so the
 * dialog has to be shown through show, which makes it a child of that fragment.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.daltevo.netcaster.R;

public class CreateAccountStagingDialog extends DialogFragment {

    public static void show(DownloadSubtitlesFragment fragment) {
        CreateAccountStagingDialog dlg = new CreateAccountStagingDialog();
        // The child fragment manager is what makes getParentFragment return this fragment in the
        // button handlers.
        dlg.show(fragment.getChildFragmentManager(), "CreateAccountStagingDialog");
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.open_subtitles_intro_text)
                .setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button reports cancellation; closing the dialog by back press
                        // or an outside tap calls nothing on the fragment.
                        DownloadSubtitlesFragment fragment = (DownloadSubtitlesFragment)getParentFragment();
                        fragment.onStagingDialogCancelled();
                    }
                })
                .setPositiveButton(R.string.take_me_to_opensubtitles_website_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadSubtitlesFragment fragment = (DownloadSubtitlesFragment)getParentFragment();
                        // The fragment opens the web page; the dialog itself takes no further
                        // action.
                        fragment.showOpenSubtitlesWebPage();
                    }
                })
                .create();
    }

    private interface Listener {
        void onLaunchOpenSubtitlesWebPage();
    }
}
