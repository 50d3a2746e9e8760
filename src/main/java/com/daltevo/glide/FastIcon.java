/*
 * Identifies an icon to fetch from a connected device for one media item. It holds the application
 * context, device info, node id and content type that FastIconLoader reads to request it. The
 * cache key groups audio tracks by album, so tracks of one album on the same device share one
 * cached icon. Equivalence compares device id and node id and ignores the album.
 */
package com.daltevo.glide;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.Model;
import com.bumptech.glide.signature.ObjectKey;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

public class FastIcon implements Model {
    private Context context;
    private ClientDeviceInfo deviceInfo;
    private String nodeId;
    private String upnpClass;
    private String cacheKey;
    /**
     * True only when the item's icon resource URL begins with "fastIcon".
     */
    public static boolean isFastPathItem(MediaItem mediaItem) {
        return mediaItem.getIconResource() != null && mediaItem.getIconResource().getUrl().startsWith("fastIcon");
    }

    public FastIcon(Context context, ClientDeviceInfo deviceInfo, MediaItem mediaItem) {
        // Keeping the application context stops the model from holding a shorter-lived context.
        this.context = context.getApplicationContext();
        this.deviceInfo = deviceInfo;
        this.nodeId = mediaItem.getNodeID();
        this.upnpClass = mediaItem.getContentType();
        // Three key cases: no device gives one shared key, an audio track with an album is keyed
        // by device and album, and anything else is keyed by device and node id.
        if (deviceInfo == null)
            cacheKey = "fastIcon:$notConnected$";
        else if (mediaItem.isAudioTrack() && !Utility.isNullOrEmpty(mediaItem.getAlbum()))
            cacheKey = "fastIcon://" + deviceInfo.getDeviceId() + "/a/" + mediaItem.getAlbum();
        else
            cacheKey = "fastIcon:" + deviceInfo.getDeviceId() + "/" + mediaItem.getNodeID();
    }

    public ClientDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Context getContext() {
        return context;
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    @Override
    public boolean isEquivalentTo(Object other) {
        if (other instanceof FastIcon) {
            FastIcon otherFastIcon = (FastIcon) other;
            // When either side has no device, the two match only if both lack one and their node
            // ids are equal.
            if (otherFastIcon.getDeviceInfo() == null || getDeviceInfo() == null)
                return otherFastIcon.getDeviceInfo() == getDeviceInfo()
                    && otherFastIcon.getNodeId().equals(getNodeId());
            return otherFastIcon.getDeviceInfo().getDeviceId().equals(getDeviceInfo().getDeviceId())
                && otherFastIcon.getNodeId().equals(getNodeId());
        }
        return false;
    }

    public Key getKey() {
        return new ObjectKey(cacheKey);
    }
}
