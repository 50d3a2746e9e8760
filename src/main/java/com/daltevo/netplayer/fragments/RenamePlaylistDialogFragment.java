/*
 * Dialog for renaming an existing playlist, built on BasePlaylistNameDialogFragment, which returns
 * true for isRenameDialog. The base class works on item lists, so the single MediaItem is wrapped
 * in a one-element list on the way in. onRelaunch and onComplete unwrap element 0 on the way out,
 * and onComplete reports it with the PlaylistInfo to the host activity through Listener.
 */
package com.daltevo.netplayer.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.daltevo.media.MediaItem;
import com.daltevo.media.PlaylistInfo;

import java.util.ArrayList;
import java.util.List;

public class RenamePlaylistDialogFragment
extends BasePlaylistNameDialogFragment
{

  public interface Listener
  {
    void onRenamePlaylistDialogResult(MediaItem mediaItem, PlaylistInfo playlistInfo);
  }

  /**
   * Opens the dialog with no edited name.
   */
  public static void showDialog(FragmentManager fm,
                                PlaylistInfo playlistInfo,
                                MediaItem mediaItem)
  {
    showDialog(fm, null, playlistInfo, mediaItem);
  }

  public static void showDialog(FragmentManager fm,
                                String modifiedName,
                                PlaylistInfo playlistInfo,
                                MediaItem mediaItem)
  {
    RenamePlaylistDialogFragment fragment =
        new RenamePlaylistDialogFragment();
    // Wraps the item so that mediaItemList.get(0) later returns the same object.
    ArrayList<MediaItem> mediaItemList = new ArrayList<>();
    mediaItemList.add(mediaItem);
    Bundle args = makeArguments(modifiedName, playlistInfo, mediaItemList);
    fragment.setArguments(args);
    fragment.show(fm, RenamePlaylistDialogFragment.class.getName());
  }

  @Override
  protected void onRelaunch(FragmentManager fragmentManager,
                            String modifiedName,
                            PlaylistInfo playlistInfo,
                            List<MediaItem> mediaItemList)
  {
    // re-show the dialog with the modified name.
    showDialog(fragmentManager, modifiedName, playlistInfo, mediaItemList.get(0));
  }

  @Override
  protected void onComplete(PlaylistInfo playlistInfo,
                            List<MediaItem> mediaItemList)
  {
    // The cast throws ClassCastException if the host does not implement Listener; element 0 is the
    // item wrapped by showDialog.
    Listener listener = (Listener) getActivity();
    listener.onRenamePlaylistDialogResult(mediaItemList.get(0), playlistInfo);
  }

  @Override
  protected boolean isRenameDialog()
  {
    return true;
  }

}
