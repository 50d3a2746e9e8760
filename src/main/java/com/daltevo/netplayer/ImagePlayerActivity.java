/*
 * Player screen for images: a PlayerActivity that supplies an ImagePlayerFragment and reports the
 * image player type. The launch helpers pass the MediaItem as a parcelable extra. The helper that
 * takes an Activity starts the screen with a scene transition, and onCreate sets up matching
 * slide-in and slide-out animations on the window before the parent class builds the screen.
 */
package com.daltevo.netplayer;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Window;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netplayer.fragments.ImagePlayerFragment;
import com.daltevo.netplayer.fragments.PlayerFragment;

public class ImagePlayerActivity extends PlayerActivity
{
    public static void launch(Context context, MediaItem item, boolean shouldSaveStateWhenDirty)
    {
        Intent intent = new Intent(context, ImagePlayerActivity.class);

        intent.putExtra("com.twoplayer.MEDIA_ITEM", (Parcelable) item);

        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if(!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static void launch(Activity activity, MediaItem item)
    {
        Intent intent = new Intent(activity, ImagePlayerActivity.class);

        Window window = activity.getWindow();

        intent.putExtra("com.twoplayer.MEDIA_ITEM", (Parcelable) item);

        // Only use transitions when the activity has a window.
        if(window!= null)
        {
            // Lets the caller's exit and return animations overlap with this screen's own
            // transitions.
            window.setAllowEnterTransitionOverlap(true);
            window.setAllowReturnTransitionOverlap(true);

                // The scene-transition bundle makes the new window run the enter transition set up
                // in onCreate.
                activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

        }
        else
        {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Window window = getWindow();

        // Window features must be requested before any content is added to the window, so this
        // runs before super.onCreate.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // The screen slides up from the bottom when it opens and slides back down when it returns.
        Slide slide = new Slide(Gravity.BOTTOM);
        window.setEnterTransition(slide);

        Slide slideReturn = new Slide(Gravity.BOTTOM);
        window.setReturnTransition(slideReturn);

        window.setAllowReturnTransitionOverlap(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected PlayerFragment createFragment(MediaItem currentMediaItem)
    {
        // PlayerActivity calls this hook to build the fragment that shows the current item.
        return ImagePlayerFragment.newInstance(currentMediaItem);
    }

    @Override
    protected int getCurrentPlayerType()
    {
        // Tells PlayerActivity that this screen plays image items.
        return MediaItem.IMAGE_ITEM_TYPE;
    }

    @Override
    public boolean onDeleteFilesError(Exception e, String firstFile, MediaItemList fileList, int startIndex)
    {
        return false;
    }

}
