/*
 * Shows a single-button dialog built from the dlg_home_not_set layout. When OK is pressed with the
 * "don't show again" box checked, the dialog stores in NetPlayerPreferences that the home location
 * is set. An unchecked OK changes nothing.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;

public class NavNotSetDialogFragment extends DialogFragment {

  public static void show(FragmentManager fm) {
    NavNotSetDialogFragment frag = new NavNotSetDialogFragment();
    // Tagged with the class name, so the fragment can be found by that tag in the FragmentManager.
    frag.show(fm, NavNotSetDialogFragment.class.getName());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setView(R.layout.dlg_home_not_set);
    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        NetPlayerPreferences prefs = new NetPlayerPreferences(getContext());
        if (getDontShowAgain()) {
          prefs.setHomeLocationSet(true);
        }
      }
    });
    // Create the AlertDialog object and return it
    return builder.create();
  }


  private boolean getDontShowAgain() {
    // Read from the shown dialog's inflated layout at click time, so it reflects the box's current
    // state.
    CheckBox cb = getDialog().findViewById(R.id.id_dont_show_again);
    return cb.isChecked();
  }

}
