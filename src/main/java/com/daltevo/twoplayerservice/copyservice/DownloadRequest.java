/*
 * Parcelable request that pairs a media item with a device name and also serves as a
 * CopyTask.Command. writeToParcel and the Parcel constructor must keep the same field order: item
 * first, then name.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.media.MediaItem;

public class DownloadRequest implements Parcelable, CopyTask.Command {
    private final MediaItem mediaItem;
    private final String deviceName;

    public DownloadRequest(MediaItem mediaItem, String deviceName) {
        this.mediaItem = mediaItem;
        this.deviceName = deviceName;
    }

    /**
     * Reads fields in the order writeToParcel writes them: the MediaItem, using its class's own
     * class loader, then the device name string.
     */
    protected DownloadRequest(Parcel in) {
        mediaItem = (MediaItem)in.readParcelable(MediaItem.class.getClassLoader());
        deviceName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mediaItem, flags);
        dest.writeString(deviceName);
    }

    public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
        @Override
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };

    public MediaItem getMediaItem() {
        return mediaItem;
    }
    public String getDeviceName() { return deviceName; }
}
