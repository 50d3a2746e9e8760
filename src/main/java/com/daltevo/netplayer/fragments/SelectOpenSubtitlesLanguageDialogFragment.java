/*
 * Single-choice dialog listing subtitle languages from OpenSubtitles, with the current language
 * preselected. show passes the languages and the selected code through the arguments and attaches
 * the dialog to a DownloadSubtitlesFragment's child manager. A choice is reported back by casting
 * getParentFragment to that type and calling onLanguageSelected, after which the dialog closes.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;

import com.daltevo.netcaster.R;
import com.daltevo.opensubs.OpenSubtitles;

import java.util.Arrays;

public class SelectOpenSubtitlesLanguageDialogFragment extends DialogFragment {
    public static void show(DownloadSubtitlesFragment fragment, OpenSubtitles.SubLanguage[] languages, String selectedLanguageCode) {
        Bundle args = new Bundle();
        args.putParcelableArray("sublanguages", languages);
        args.putString("selected", selectedLanguageCode);
        SelectOpenSubtitlesLanguageDialogFragment dialog = new SelectOpenSubtitlesLanguageDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragment.getChildFragmentManager(), SelectOpenSubtitlesLanguageDialogFragment.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Parcelable[] parcelables = getArguments().getParcelableArray("sublanguages");
        // The bundle returns a plain Parcelable[]; copying it into a SubLanguage[] casts each
        // element in turn, since the array itself cannot be cast.
        final OpenSubtitles.SubLanguage[] languages = Arrays.copyOf(parcelables, parcelables.length, OpenSubtitles.SubLanguage[].class);
        String selectedLang = getArguments().getString("selected");
        // -1 leaves nothing checked when no code matches, and a null selected code matches nothing
        // because equals(null) is false; if several codes match, the last one wins.
        int selected = -1;

        CharSequence[] displayNames = new CharSequence[languages.length];
        for (int i = 0; i < displayNames.length; i++)  {
            displayNames[i] = languages[i].getDisplayName();
            if (languages[i].getLanguageCode().equals(selectedLang)) selected = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.subtitle_language);
        builder.setSingleChoiceItems(displayNames, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String languageCode = languages[which].getLanguageCode();
                // The cast holds because show attaches this dialog to that fragment's child
                // manager.
                DownloadSubtitlesFragment fragment = (DownloadSubtitlesFragment) getParentFragment();
                fragment.onLanguageSelected(languageCode);
                dismiss();

            }
        });

        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        return builder.create();
    }
}
