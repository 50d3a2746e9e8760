/*
 * Registers three notification channels on API 26 and later: playback, media server and copying. A
 * static flag makes every call after the first return at once, so callers can invoke it before
 * each notification they post. On older versions the call creates nothing, but it still sets the
 * flag.
 */
package com.daltevo.twoplayerservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.daltevo.netcaster.R;

public class NetcasterNotificatonChannels {
        /**
         * Notifications posted with these ids go into the channels created below, so the ids must
         * stay in step with that code.
         */
        public static final String PLAY_NOTIFICATION_CHANNEL="com.daltevo.netplayerservice.Play";
        public static final String MEDIA_SERVER_NOTIFICATION_CHANNEL="com.daltevo.netplayerservice.MediaServer";
        public static String DOWNLOAD_MANAGER_NOTIFICATION_CHANNEL="com.daltevo.netplayerservice.Copy";

    /**
     * A per-process flag. It is set before the version check, so later calls return at once on any
     * version.
     */
    private static boolean channelsCreated;

    public static void createNotificationChannels(Context context) {
        if (channelsCreated)
            return;
        channelsCreated = true;
        // Notification channels exist only from API 26; below that, no channel is created.
        if (Build.VERSION.SDK_INT >= 26) {
            {
                String name = context.getString(R.string.play_notification_channel_name);
                String description = context.getString(R.string.play_notification_channel_description);
                // All three channels use low importance, so their notifications appear without
                // sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(PLAY_NOTIFICATION_CHANNEL, name, importance);
                mChannel.setDescription(description);
                // The playback channel hides the launcher badge; the media server and copy
                // channels show it.
                mChannel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }
            {
                String name = context.getString(R.string.media_server_notification_channel_name);
                String description = context.getString(R.string.media_server_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(MEDIA_SERVER_NOTIFICATION_CHANNEL, name, importance);
                mChannel.setDescription(description);
                mChannel.setShowBadge(true);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }
            {
                String name = context.getString(R.string.copy_service_notification_channel_name);
                String description = context.getString(R.string.copy_service__notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(DOWNLOAD_MANAGER_NOTIFICATION_CHANNEL, name, importance);
                mChannel.setDescription(description);
                mChannel.setShowBadge(true);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }

        }
    }
}
