/*
 * Dialog that asks for an SMB server name and passes the trimmed text to its host when OK is
 * pressed. The second showDialog overload pre-fills the field and shows an error message, so a
 * caller can reopen the dialog after rejecting an entry. The host is the parent fragment when
 * there is one, otherwise the activity, and it must implement Listener.
 */
package com.daltevo.netplayer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.netcaster.R;

public class AddSmbServerDlgFragment extends DialogFragment {

    /**
     * Both views are assigned in onCreateDialog and read by the OK handler, so the handler depends
     * on onCreateDialog having run.
     */
    private TextInputLayout layout;
    private TextInputEditText editText;

    public interface Listener {
        void onAddSmbServer(String server);
    }

    public static void showDialog(AppCompatActivity activity) {
        AddSmbServerDlgFragment dlg = new AddSmbServerDlgFragment();
        dlg.show(activity.getSupportFragmentManager(), "ADD_SMB_SERVER");
    }

    public static void showDialog(AppCompatActivity activity, String text, String error) {
        AddSmbServerDlgFragment dlg = new AddSmbServerDlgFragment();
        Bundle b = new Bundle();
        b.putString("text", text);
        b.putString("error", error);
        dlg.setArguments(b);
        dlg.show(activity.getSupportFragmentManager(), "ADD_SMB_SERVER");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating through the wrapped context makes the layout take its styling from
        // MaterialDialogTheme rather than the host's theme.
        Context context = new ContextThemeWrapper(getContext(), R.style.MaterialDialogTheme);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> {
            // Leading and trailing spaces are removed; an empty field is still passed on as an
            // empty string.
            String server = editText.getText().toString().trim();
            getListener().onAddSmbServer(server);
            dismiss();
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> {
            dismiss();
        });
        builder.setTitle(R.string.add_smb_server_dlg_title);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.dlg_add_smb_server, null, false);
        layout = dialogContent.findViewById(R.id.edit_layout);
        editText = dialogContent.findViewById(R.id.edit_text);

        // Arguments are applied only on first creation, so they are not applied again when the
        // dialog is recreated.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                layout.setError(b.getString("error"));
                editText.setText(b.getString("text"));
            }
        }
        builder.setView(dialogContent);
        return builder.create();
    }


    /**
     * An unchecked cast: a host that does not implement Listener throws ClassCastException when OK
     * is pressed.
     */
    private Listener getListener() {
        if (getParentFragment() != null)
            return (Listener)getParentFragment();
        else
            return (Listener) getActivity();
    }
}
