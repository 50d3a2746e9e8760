/*
 * Dialog for naming a new playlist, built on BasePlaylistNameDialogFragment, which returns false
 * for isRenameDialog. The static showDialog methods pack the optional edited name, the
 * PlaylistInfo and the items through makeArguments. The base class calls onRelaunch to show the
 * dialog again with an edited name, and calls onComplete to hand the playlist and items to the
 * host activity through Listener.
 */
package com.daltevo.netplayer.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.daltevo.media.MediaItem;
import com.daltevo.media.PlaylistInfo;

import java.util.ArrayList;
import java.util.List;

public class PromptForPlaylistNameDialogFragment
extends BasePlaylistNameDialogFragment
{
  /**
   * Opens the dialog with no edited name.
   */
  public static void showDialog(FragmentManager fm,
                                PlaylistInfo playlistInfo,
                                List<MediaItem> itemList)
  {
    showDialog(fm, null, playlistInfo, itemList);
  }

  public static void showDialog(FragmentManager fragmentManager,
                                String modifiedName,
                                PlaylistInfo playlistInfo,
                                List<MediaItem> mediaItemListIn)
  {
    // Copies into an ArrayList holding the same item objects; for example, a three-item list of
    // any List type becomes a three-element ArrayList for makeArguments.
    ArrayList<MediaItem> mediaItemList = new ArrayList<>(mediaItemListIn.size());
    for (int i = 0; i < mediaItemListIn.size(); ++i)
      mediaItemList.add((mediaItemListIn.get(i)));

    PromptForPlaylistNameDialogFragment fragment =
        new PromptForPlaylistNameDialogFragment();
    Bundle args = makeArguments(modifiedName, playlistInfo, mediaItemList);
    fragment.setArguments(args);
    fragment.show(fragmentManager, PromptForPlaylistNameDialogFragment.class.getName());
  }

  /**
   * Shows a fresh dialog carrying the edited name and the same playlist and items.
   */
  @Override
  protected void onRelaunch(FragmentManager fragmentManager,
                            String modifiedName,
                            PlaylistInfo playlistInfo,
                            List<MediaItem> mediaItemList)
  {
    showDialog(fragmentManager, modifiedName, playlistInfo, mediaItemList);
  }

  @Override
  protected void onComplete(PlaylistInfo playlistInfo,
                            List<MediaItem> mediaItemList)
  {
    // The cast throws ClassCastException if the host activity does not implement Listener.
    Listener listener = (Listener) getActivity();
    listener.onPromptForPlaylistResult(playlistInfo, mediaItemList);
  }

  @Override
  protected boolean isRenameDialog()
  {
    return false;
  }

  public interface Listener
  {
    void onPromptForPlaylistResult(PlaylistInfo playlistInfo, List<MediaItem> mediaItem);
  }
}
