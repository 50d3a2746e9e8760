/*
 * Dialog for renaming a saved favorite location, built on BaseFavoriteNameDialogFragment.
 * showDialog stores the location under "locationInfo" and the media item under
 * PlayerFragment.ARG_MEDIA_ITEM, then shows the dialog. onResult passes the renamed location to
 * the host activity through Listener.
 */
package com.daltevo.netplayer.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.daltevo.media.FavoriteLocationInfo;
import com.daltevo.media.MediaItem;

public class RenameFavoriteDialogFragment
extends BaseFavoriteNameDialogFragment
{

  public interface Listener
  {
    void onRenameFavoriteResult(FavoriteLocationInfo locationInfo);
  }

  public static void showDialog(
      FragmentManager fragmentManager,
      FavoriteLocationInfo locationInfo,
      MediaItem mediaItem)
  {
    Bundle bundle = new Bundle();
    bundle.putParcelable(PlayerFragment.ARG_MEDIA_ITEM, mediaItem);
    bundle.putParcelable("locationInfo", locationInfo);
    RenameFavoriteDialogFragment fragment =
        new RenameFavoriteDialogFragment();
    fragment.setArguments(bundle);
    // The tag is the class's toString() value, so it differs from the getName() tags used by the
    // playlist dialogs.
    fragment.show(fragmentManager, RenameFavoriteDialogFragment.class.toString());
  }

  @Override
  protected void onResult(FavoriteLocationInfo locationInfo)
  {
    getListener().onRenameFavoriteResult(locationInfo);
  }

  /**
   * Throws IllegalArgumentException when the host does not implement Listener, including when
   * getActivity() returns null.
   */
  private Listener getListener()
  {
    if (!(getActivity() instanceof Listener))
      throw new IllegalArgumentException(
          "Activity must implement RenameFavoriteDialogFragment.Listener.");
    return (Listener) getActivity();
  }
}
