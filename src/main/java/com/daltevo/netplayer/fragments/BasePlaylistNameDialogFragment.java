/*
 * Builds a dialog for entering a playlist name, with an icon picker and a dropdown of existing
 * playlists of the same type, and leaves the outcome to subclasses through onComplete,
 * isRenameDialog and onRelaunch. onCreateDialog reads playlistInfo, list and errorMessage from
 * saved state or arguments and shows any error on the text layout. On OK, a non-empty trimmed name
 * is stored as the default name for its type and passed to onComplete; an empty one posts
 * onRelaunch with a required-field message. Outside rename mode, each text change looks up a
 * playlist with that name and shows its icon.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.daltevo.common.GlideHost;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.PlaylistInfo;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.media.PlaylistType;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.netplayer.controls.TextInputEditTextEx;
import com.daltevo.netplayer.controls.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlaylistNameDialogFragment extends DialogFragment
        implements SelectPlaylistDialogFragment.Listener, SelectIconDialogFragment.Listener {
    /**
     * Taken from the incoming PlaylistInfo; drives the name lookup, the select-playlist dropdown
     * and the type of the result.
     */
    private PlaylistType playlistType;
    private TextInputEditTextEx editText;
    private View dropdownAffordance;

    private PlaylistMediaProvider playlistProvider;
    private UrlImageView iconView;
    /**
     * The icon that getResult puts in the result; existingIcon below is only displayed while the
     * name matches a stored playlist and never reaches the result.
     */
    private ArtworkResource selectedIconResource;
    private ArtworkResource existingIcon;
    /**
     * Used to defer onRelaunch until the OK click handler has returned.
     */
    private Handler handler = new Handler();

    /**
     * Receives a result whose name is trimmed and non-empty, plus the "list" entry exactly as it
     * was read from the envelope.
     */
    protected abstract void onComplete(PlaylistInfo result, List<MediaItem> list);
    protected abstract boolean isRenameDialog();

    /**
     * Called with the required-field message when the trimmed name is empty, together with the
     * entered result and the original list.
     */
    protected abstract void onRelaunch(FragmentManager fragmentManager, String errorMessage, PlaylistInfo result, List<MediaItem> list);

    /**
     * The keys written here are the ones onCreateDialog reads; a null or empty errorMessage leaves
     * the text layout without an error.
     */
    protected static Bundle makeArguments(String errorMessage, PlaylistInfo playlistInfo, ArrayList<MediaItem> modifiedItems) {
        // Create the dialog arguments.
        Bundle arguments = new Bundle();
        arguments.putString("errorMessage", errorMessage);
        arguments.putParcelable("playlistInfo", playlistInfo);
        arguments.putString("errorMessage", errorMessage);
        arguments.putParcelableArrayList("list", modifiedItems);
        return arguments;
    }

    /**
     * Updates iconView at once, so this may only be called after onCreateDialog has looked up the
     * views.
     */
    public void setSelectedIconResource(ArtworkResource resource) {
        selectedIconResource = resource;
        iconView.setIcon(selectedIconResource);
    }


    public ArtworkResource getSelectedIconResource() {
        return selectedIconResource;
    }

    /**
     * Does nothing when the icon is unchanged, so repeated keystrokes on the same match cost no
     * redraw. A match shows that playlist's icon and hides the dropdown affordance; no match
     * restores the selected icon and shows the affordance again.
     */
    private void setExistingIcon(ArtworkResource resource) {
        if (!Utility.equals(resource, existingIcon)) {
            existingIcon = resource;
            if (existingIcon != null) {
                iconView.setIcon(existingIcon);
                dropdownAffordance.setVisibility(View.GONE);
            } else {
                iconView.setIcon(selectedIconResource);
                dropdownAffordance.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The icon view opens the picker only when this is true, so a PlaylistInfo without an icon
     * disables icon selection.
     */
    public boolean canModifyIcon()
    {
        return selectedIconResource != null;
    }
    /**
     * setText fires the text watcher, so the chosen name also goes through onNameChanged.
     */
    @Override
    public void onSelectPlaylistDialogResult(String playlistName) {
        editText.setText(playlistName);
    }

    /**
     * Order matters here: the views and playlistProvider must exist before setSelectedIconResource
     * and onNameChanged run, since both touch them.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NetPlayerPreferences preferences = new NetPlayerPreferences(getContext());
        playlistProvider = new PlaylistMediaProvider(getContext());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.dlg_playlist_name, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        editText = contentView.findViewById(R.id.playlist_text);
        dropdownAffordance = contentView.findViewById(R.id.dropdown_affordance);
        iconView = contentView.findViewById(R.id.icon_view);

        TextInputLayout layout = contentView.findViewById(R.id.playlist_layout);


        TextWatcher mTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onNameChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Registered before setText(name) below, so that initial text already triggers
        // onNameChanged once.
        editText.addTextChangedListener(mTextWatcher);

        // Glide settings
        GlideHost glideHost = new GlideHost(this,DataModelFragment.getInstance(getContext()));
        iconView.setGlideHost(glideHost);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canModifyIcon()) {
                    SelectIconDialogFragment.showDialog(getChildFragmentManager(), getSelectedIconResource(), null);
                }
            }
        });

        // Gather up the data passed in.
        Bundle envelope;
        // Saved state takes precedence over the arguments when it carries "playlistInfo";
        // otherwise the arguments are used.
        if (savedInstanceState != null && savedInstanceState.containsKey("playlistInfo")) {
            envelope = savedInstanceState;
        } else {
            envelope = getArguments();
        }
        // May be null if the envelope lacks "list"; it is handed on unchanged to onComplete or
        // onRelaunch.
        final List<MediaItem>list = envelope.getParcelableArrayList("list");
        // Must be present: its type, icon and name are read immediately below.
        final PlaylistInfo playlistInfo = envelope.getParcelable("playlistInfo");
        String errorMessage = envelope.getString("errorMessage");

        playlistType = playlistInfo.getPlaylistTYpe();
        setSelectedIconResource(playlistInfo.getIconResource());

        String name = playlistInfo.getName();
        // Falls back to the name last saved for this type, which the OK handler stores on each
        // successful completion.
        if(name == null) {
            name = preferences.getDefaultPlaylistName(playlistType);
        }
        editText.setOnDrawableClickedListener(new TextInputEditTextEx.OnDrawableClickedListener() {
            @Override
            public void onDrawableClicked(View drawableView, int drawableId, Rect drawableBounds) {

                // The chosen name comes back through onSelectPlaylistDialogResult.
                SelectPlaylistDialogFragment.showDialog(getChildFragmentManager(), playlistType, null);
            }
        });
        if (!Utility.isNullOrEmpty(errorMessage)) {
            layout.setError(errorMessage);
        }
        editText.setText(name);

        // Repeats the watcher's call from setText; a second lookup with the same result leaves the
        // icon and affordance unchanged.
        onNameChanged(name);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // getResult trims the text, so a name of only spaces, such as "   ", becomes ""
                // and takes the relaunch branch.
                final PlaylistInfo result = getResult();

                if (!Utility.isNullOrEmpty(result.getName())) {

                    preferences.setDefaultPlaylistName(result.getPlaylistTYpe(), result.getName());

                    onComplete(result, list);

                } else {
                    // Uses the parent's child manager when hosted in a fragment and the activity's manager
                    // otherwise. The relaunch is posted so it runs after this click callback has
                    // returned.
                    final FragmentManager fragmentManager = (getParentFragment() != null) ? getParentFragment().getChildFragmentManager() : getActivity().getSupportFragmentManager();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRelaunch(fragmentManager, getString(R.string.required_helper), result, list);
                        }
                    });
                }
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
     * Trims before the lookup, so " Mix " matches a stored playlist named "Mix". In rename mode no
     * lookup happens and the selected icon stays shown.
     */
    protected void onNameChanged(String name) {

        if(!isRenameDialog()){

            name = name.trim();

            PlaylistInfo existingPlaylist = playlistProvider.getPlaylistInfo(playlistType, name);

            if(existingPlaylist != null){
                setExistingIcon(existingPlaylist.getIconResource());
            }
            else {
                setExistingIcon(null);
            }

        }

    }

    @Override
    public void onSelectIconDialogResult(ArtworkResource resource) {
        setSelectedIconResource(resource);
    }

    /**
     * Uses the selected icon even while a matching playlist's icon is on display.
     */
    private PlaylistInfo getResult()
    {
        return new PlaylistInfo(playlistType, getSelectedIconResource(), editText.getText().toString().trim());
    }

}
