/*
 * Plays a single video item by supplying a VideoPlayerFragment through the createFragment override
 * of PlayerActivity, and keeps it for getPlayerFragment. Both static launchers put the item into
 * the intent as a Parcelable under the same extra key. The Activity launcher adds a scene
 * transition when the caller has a window. onCreate sets slide-from-bottom transitions on the
 * window before calling super.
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

import androidx.fragment.app.Fragment;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.netplayer.fragments.PlayerFragment;
import com.daltevo.netplayer.fragments.VideoPlayerFragment;

public class VideoPlayerActivity extends PlayerActivity {
    VideoPlayerFragment playerFragment;

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
     * because there is no existing task to join.
     */
    public static void launch(Context context, MediaItem mediaItem, boolean createDataModelInstance) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("com.twoplayer.MEDIA_ITEM", (Parcelable) mediaItem);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launch(Activity activity, MediaItem mediaItem) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);

        Window window = activity.getWindow();

        intent.putExtra("com.twoplayer.MEDIA_ITEM", (Parcelable) mediaItem);

        // The scene transition is used only when the calling activity has a window; otherwise the
        // activity is started plainly.
        if (window != null) {
            window.setAllowEnterTransitionOverlap(true);
            window.setAllowReturnTransitionOverlap(true);
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // Window features have to be requested before any content is set, so this setup comes
        // before super.onCreate.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        window.setEnterTransition(new Slide(Gravity.BOTTOM));
        window.setReturnTransition(new Slide(Gravity.BOTTOM));
        window.setAllowReturnTransitionOverlap(true);

        super.onCreate(savedInstanceState);

     }

    public Fragment getPlayerFragment() {
        return playerFragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected PlayerFragment createFragment(MediaItem mediaItem) {
        // Stored so getPlayerFragment can return it; the field stays null until this runs.
        playerFragment = VideoPlayerFragment.newInstance(mediaItem);
        return playerFragment;
    }

    @Override
    protected int getCurrentPlayerType() {
        return MediaItem.VIDEO_ITEM_TYPE;
    }

    @Override
    public boolean onDeleteFilesError(Exception deleteFilesException, String deletedNodeId, MediaItemList mediaItemList, int nextPosition) {
        return false;
    }
}
