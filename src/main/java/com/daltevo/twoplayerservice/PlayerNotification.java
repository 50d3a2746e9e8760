/*
 * Mirrors the local player's state and current track into the home-screen widgets and a foreground
 * media notification of LocalPlayerService. onStateChanged, onMetadataChanged, setUiVisible and
 * setIsMediaRouter store their input and call updateStatus, which re-runs setStatus with the
 * latest metadata and player state. setStatus compares against cached mostRecent values to skip
 * repeated updates. On a metadata change it cancels any pending artwork load and starts a new
 * 64x64 Glide fetch; the result goes through setBitmap, which computes a background color off the
 * main thread and triggers another update. The notification is shown with startForeground and
 * removed with stopForeground.
 */
package com.daltevo.twoplayerservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.request.target.Target;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.GlideHost;
import com.daltevo.common.IntegerArrayList;
import com.daltevo.common.Log;
import com.daltevo.glide.ImageFetcher;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.VideoPlayerActivity;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;

public class PlayerNotification {

    private static String TAG = PlayerNotification.class.getSimpleName();

    private static final int ID_PLAYER_NOTIFICATION = 32;

    /**
     * Pixel budget (22,500) that Palette scales the bitmap down to before sampling colors.
     */
    private static final int RESIZE_BITMAP_AREA = 150 * 150;

    private final GlideHost glideHost;

    private boolean isMediaRouter;

    private Context getContext() {
        return service;
    }

    /**
     * A notification is needed only when the output is not a media router and no player UI is
     * visible.
     */
    private boolean isNotificationRequired() {
        return !(isMediaRouter | isUiVisible());
    }

    private LocalPlayerService service;

    public PlayerNotification(LocalPlayerService service) {
        this.service = service;

        Resources.Theme theme = service.getResources().newTheme();
        theme.applyStyle(R.style.AppTheme, true);

        this.glideHost = new GlideHost(service, theme, service.getNetworkDeviceDirectory());
    }

    private Notification notification;

    /**
     * Does nothing until both metadata and player state are known. The early return needs every
     * cached value to match, with the bitmap, metadata and state compared by reference, and no
     * metadata change pending.
     */
    private void setStatus(TrackMetadata trackMetadata, PlayerState playerState) {

        if (trackMetadata == null)
            return;

        if (playerState == null)
            return;

        // Works on a copy of the player state object.
        playerState = new PlayerState(playerState);

        int state = playerState.getMediaPlayerState();

        boolean canNext = playerState.canNext();
        boolean canPrevious = playerState.canPrevious();
        boolean canStop = playerState.canStop();
        boolean canPlay = playerState.canPlay();
        boolean canPause = playerState.canPause();

        boolean isNotificationRequired = isNotificationRequired();

        boolean isLoading = playerState.isTransitioning();

        if (mostRecentIsNotificationRequired == isNotificationRequired && mostRecentCanNext == canNext && mostRecentCanPrevious == canPrevious
                && mostRecentCanStop == canStop && currentBitmap == mostRecentBitmap && mostRecentTrackMetadata == trackMetadata &&
                mostRecentCanPause == canPause && mostRecentCanPlay == canPlay && mostRecentPlayerState == playerState && !metadataChanged)
            return;

        mostRecentIsNotificationRequired = isNotificationRequired;
        mostRecentCanPlay = canPlay;
        mostRecentCanPause = canPause;
        mostRecentTrackMetadata = trackMetadata;
        mostRecentBitmap = currentBitmap;
        mostRecentCanNext = canNext;
        mostRecentCanPrevious = canPrevious;
        mostRecentCanStop = canStop;
        mostRecentState = state;

        // The old bitmap is dropped right away so the previous track's art is not shown. The new
        // art arrives later through setBitmap, which calls back into this method.
        if (metadataChanged) {
            if (loadRequest != null) {
                glideHost.with().clear(loadRequest);
            }
            mostRecentBitmap = currentBitmap = null;

            if (mostRecentTrackMetadata != null) {
                requestingBitmap = true;
                loadRequest = ImageFetcher.fetchBitmap(glideHost, mostRecentTrackMetadata, 64, 64, true, bitmap -> {
                    setBitmap(bitmap);
                    this.loadRequest = null;
                });
                requestingBitmap = false;
            }
        }

        metadataChanged = false;

        // player states in which no notification is shown
        if (state == IMediaPlayer.DISPOSED_STATE || state == IMediaPlayer.STOPPED_STATE || state == IMediaPlayer.LOST_FOCUS_STATE) {
            clearMessage();
            return;
        }

        // With no usable transport action and nothing loading, there is nothing to control, so
        // widgets and notification are cleared.
        if (!canNext && !canPlay && !canPause && !canStop && !isLoading) {
            clearMessage();
            return;
        }

        String title = trackMetadata.getTitle();
        // The album serves as the subtitle line.
        String subTitle = trackMetadata.getAlbum();

        // Widgets are updated even when the notification itself is not needed.
        AppWidget.updateWidgets(getContext(), currentBitmap, title, subTitle, canStop, canPause, canPlay, canNext, canPrevious);

        if (!isNotificationRequired) {
            clearNotification();
            return;
        }

        // Create the notififcation intents
        Intent playIntent = LocalPlayerService.makeIntent(getContext());
        playIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // Each action uses its own request code (802 to 806) because the intents differ only in
        // extras. PendingIntent matching ignores extras, so a shared code with FLAG_UPDATE_CURRENT
        // would make all buttons send the same key event.
        PendingIntent playPending = PendingIntent.getService(getContext(), 802, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = LocalPlayerService.makeIntent(getContext());
        pauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        PendingIntent pausePending = PendingIntent.getService(getContext(), 803, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = LocalPlayerService.makeIntent(getContext());
        stopIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        PendingIntent stopPending = PendingIntent.getService(getContext(), 806, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = LocalPlayerService.makeIntent(getContext());
        nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        PendingIntent nextPending = PendingIntent.getService(getContext(), 805, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = LocalPlayerService.makeIntent(getContext());
        prevIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        PendingIntent prevPending = PendingIntent.getService(getContext(), 804, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent showVideoIntent = new Intent(getContext(), VideoPlayerActivity.class);

        // Tapping the notification opens VideoPlayerActivity on top of its declared parent stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addParentStack(VideoPlayerActivity.class);
        stackBuilder.addNextIntent(showVideoIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "com.daltevo.netplayerservice.Play");

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();

        // Collects which action positions appear in the compact view: play or pause, next and
        // stop, never previous. Example: with previous, pause and next available, the actions are
        // 0 to 3 and the compact indexes are 1, 2, 3.
        IntegerArrayList compactIconIndexes = new IntegerArrayList();
        int index = 0;

        if (canPrevious)
        {
            builder.addAction(R.drawable.ic_previous, getContext().getString(R.string.previous), prevPending);
            index++;
        }

        if (canPause) {
            builder.addAction(R.drawable.ic_pause, getContext().getString(R.string.pause_accessitility_tip), pausePending);
            compactIconIndexes.add(index);
            index++;
        } else if (canPlay) {
            builder.addAction(R.drawable.ic_play, getContext().getString(R.string.pause_accessitility_tip), playPending);
            compactIconIndexes.add(index);
            index++;
        }

        if (canNext) {
            builder.addAction(R.drawable.ic_next, getContext().getString(R.string.next_accessibility_tip), nextPending);
            compactIconIndexes.add(index);
            index++;
        }

        // Stop is always added and is also the cancel button intent, so the notification always
        // offers a way to end playback.
        builder.addAction(R.drawable.ic_close_black_24dp, getContext().getString(R.string.stop_accessibility_tip), stopPending);
        compactIconIndexes.add(index);

        style.setShowActionsInCompactView(compactIconIndexes.toArray())
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopPending)
                .setBuilder(builder);

        builder.setStyle(style);

        builder.setContentTitle(title).setContentText(subTitle)
                .setContentTitle(title)
                .setSound(null)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(R.drawable.ics_player)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId("com.daltevo.netplayerservice.Play")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setStyle(style)
                .setContentIntent(pendingIntent);

        // The color comes from currentBitmapColor, computed in setBitmap's background step, not
        // from the result of the call below.
        if (currentBitmap != null) {
            builder.setLargeIcon(currentBitmap);
            getBitmapBackground(currentBitmap);

            builder.setColor(currentBitmapColor);
            builder.setColorized(true);
        }

        notification = builder.build();

        Log.debug("startForeground");
        ((Service)getContext()).startForeground(ID_PLAYER_NOTIFICATION, notification);

        if (bitmapToDispose != null) {
            bitmapToDispose = null;
        }
    }

    private Bitmap currentBitmap;
    private Bitmap mostRecentBitmap;
    private int currentBitmapColor;
    private String currentBitmapUrl;

    private Bitmap bitmapToDispose;

    /**
     * Samples only the left half of the image, e.g. 0..100 by 0..100 of a 200x100 bitmap. Filters
     * are cleared so no colors are excluded. Returns white for a null bitmap or when no dominant
     * swatch is found.
     */
    private int getBitmapBackground(Bitmap bitmap) {
        if (bitmap != null) {
            Palette palette = Palette.from(bitmap).setRegion(0, 0, bitmap.getWidth() / 2, bitmap.getHeight()).clearFilters()
                    .resizeBitmapArea(RESIZE_BITMAP_AREA).generate();
            if (palette != null) {
                Palette.Swatch swatch = palette.getDominantSwatch();
                if (swatch != null)
                    return swatch.getRgb();
            }
        }

        return Color.WHITE;
    }

    // Clears the widgets and the notification.
    private void clearMessage() {
        AppWidget.updateWidgets(getContext(), null, "", "", false, false, false, false, false);
        clearNotification();
    }

    private void clearNotification() {
        // Acts only when a notification was shown; stopForeground(true) also removes it from the
        // shade.
        if (notification != null) {
            Log.debug("stopForeground");
            ((Service)getContext()).stopForeground(true);
            notification = null;
        }
    }

    private void updateStatus() {
        // Uses the latest inputs rather than the values setStatus last rendered, which sit in
        // mostRecentTrackMetadata.
        setStatus(mostRecentMetadata, mostRecentPlayerState);
    }

    public void release() {
        clearMessage();
    }

    private int mostRecentState;
    private boolean mostRecentCanNext;
    private boolean mostRecentCanPrevious;
    private boolean mostRecentCanStop;
    private boolean mostRecentCanPlay;
    private boolean mostRecentCanPause;
    private boolean mostRecentIsNotificationRequired;
    private PlayerState mostRecentPlayerState;
    /**
     * Latest metadata received; mostRecentTrackMetadata below is the one setStatus last processed
     * and used for the artwork fetch.
     */
    private TrackMetadata mostRecentMetadata;
    private TrackMetadata mostRecentTrackMetadata;

    private Target<Drawable> loadRequest;

    private boolean metadataChanged;

    private void setBitmap(Bitmap bitmap) {
        // Palette generation runs off the main thread. The bitmap and color are assigned together
        // in onPostExecute, and updateStatus then sees a bitmap differing from mostRecentBitmap. A
        // failure in the background step is ignored and leaves the previous bitmap.
        new AsyncIoTask() {
            int bitmapColor;

            @Override
            protected void doInBackground() throws Exception {
                bitmapColor = getBitmapBackground(bitmap);
            }

            @Override
            protected void onPostExecute() {
                currentBitmap = bitmap;
                currentBitmapColor = bitmapColor;
                updateStatus();
            }

            @Override
            protected void onPostExecuteException(Exception e) {

            }
        }.execute();
    }

    private boolean requestingBitmap;

    /**
     * The state int is ignored; only the PlayerState object is used.
     */
    public void onStateChanged(int state, PlayerState playerState) {
        mostRecentPlayerState = playerState;

        updateStatus();
    }

    public void onMetadataChanged(TrackMetadata trackMetadata) {
        metadataChanged = true;
        mostRecentMetadata = trackMetadata;

        updateStatus();
    }

    private boolean uiVisible;

    /**
     * Visibility changes re-evaluate whether the notification must be shown; setting the same
     * value does nothing.
     */
    public void setUiVisible(boolean uiVisible) {
        if (this.uiVisible != uiVisible) {
            this.uiVisible = uiVisible;
            updateStatus();
        }
    }

    public boolean isUiVisible() {
        return uiVisible;
    }

    public void setIsMediaRouter(boolean value) {
        if (isMediaRouter != value) {
            isMediaRouter = value;
            updateStatus();
        }
    }

    public boolean isMediaRouter() {
        return isMediaRouter;
    }

    /**
     * Unlike setIsMediaRouter, this changes the flag without updating the widgets or notification.
     */
    public void setMediaRouter(boolean mediaRouter) {
        isMediaRouter = mediaRouter;
    }
}
