/*
 * Identifies a media item by its device ID and node ID so the pair can be passed between
 * components as a Parcelable.
 */
package com.daltevo.twoplayerservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.media.MediaItem;

public class CopyItem implements Parcelable {
    private String deviceID;
    private String nodeID;

    public CopyItem() {}

    /**
     * Keeps only the item's device and node IDs, not the item itself.
     */
    public CopyItem(MediaItem item) {
        this.deviceID = item.getDeviceID();
        this.nodeID = item.getNodeID();
    }

    public CopyItem(String deviceId, String nodeId) {
        this.deviceID = deviceId;
        this.nodeID = nodeId;
    }

    public String getDeviceID() { return deviceID; }
    public String getNodeID() { return nodeID; }

    /* Parcelable interface */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes device ID, then node ID; the private Parcel constructor reads them back in that same
     * order.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(deviceID);
        out.writeString(nodeID);
    }

    public static final Parcelable.Creator<CopyItem> CREATOR
            = new Parcelable.Creator<CopyItem>() {
        public CopyItem createFromParcel(Parcel in) {
            return new CopyItem(in);
        }

        public CopyItem[] newArray(int size) {
            return new CopyItem[size];
        }
    };

    /**
     * Must read the strings in the order writeToParcel writes them.
     */
    private CopyItem(Parcel in)
    {
        this.deviceID = in.readString();
        this.nodeID = in.readString();
    }

}
