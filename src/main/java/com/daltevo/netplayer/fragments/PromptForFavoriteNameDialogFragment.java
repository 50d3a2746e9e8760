/*
 * Dialog that asks for a name for a favorite location, built on BaseFavoriteNameDialogFragment.
 * showDialog stores the FavoriteLocationInfo under the "locationInfo" key and shows the dialog;
 * the base class produces the result, and onResult passes it to the host activity through
 * Listener.
 */
package com.daltevo.netplayer.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.daltevo.media.FavoriteLocationInfo;

public class PromptForFavoriteNameDialogFragment
extends BaseFavoriteNameDialogFragment
{

  public interface Listener
  {
    void onPromptForFavoriteNameResult(FavoriteLocationInfo favoriteLocationInfo);
  }

  /**
   * The fragment tag is the class's toString() value, for example "class
   * com.daltevo.netplayer.fragments.PromptForFavoriteNameDialogFragment".
   */
  public static void showDialog(
      FragmentManager fragmentManager,
      FavoriteLocationInfo favoriteLocationInfo)
  {
    Bundle bundle = new Bundle();
    bundle.putParcelable("locationInfo",
        favoriteLocationInfo);
    PromptForFavoriteNameDialogFragment fragment =
        new PromptForFavoriteNameDialogFragment();
    fragment.setArguments(bundle);
    fragment.show(fragmentManager, PromptForFavoriteNameDialogFragment.class.toString());
  }

  @Override
  protected void onResult(FavoriteLocationInfo locationInfo)
  {
    getListener().onPromptForFavoriteNameResult(locationInfo);
  }

  /**
   * getActivity() being null also fails the instanceof test, so this throws
   * IllegalArgumentException when the fragment is detached.
   */
  private Listener getListener()
  {
    if (!(getActivity() instanceof Listener))
    {
      throw new IllegalArgumentException(
          "Activity must implement PromptForFavoriteNameDilogFragment.Listener.");
    }
    return (Listener) getActivity();
  }
}
