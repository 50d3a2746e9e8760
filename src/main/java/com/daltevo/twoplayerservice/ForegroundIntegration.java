/*
 * Opens the viewer matching a media item's type: video items go to the video player, image items
 * to the image player, and any other type launches nothing.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.media.MediaItem;
import com.daltevo.netplayer.ImagePlayerActivity;
import com.daltevo.netplayer.VideoPlayerActivity;

/**
 * Handles UI launching
 */
public class ForegroundIntegration {

    public static void launchPlayerActivity(Context ctx, int fileType, MediaItem mediaItem) {
        switch (fileType) {
            case MediaItem.VIDEO_ITEM_TYPE: { // video
                VideoPlayerActivity.launch(ctx, mediaItem, true);
                return;
            }
            case MediaItem.IMAGE_ITEM_TYPE: { // image
                ImagePlayerActivity.launch(ctx, mediaItem, true);
                return;
            }
        }
    }

}
