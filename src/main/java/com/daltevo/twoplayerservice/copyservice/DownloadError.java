/*
 * Describes one failed item in a download: a generated id, the item's title and an error message.
 * It can cross process boundaries as a Parcelable, which writes and reads the three fields in the
 * same order, or go through Java serialization.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DownloadError implements Parcelable, Serializable {
    private long id;
    private String itemTitle;
    private String errorMessage;
    /**
     * Seeded with the current time when the class loads and incremented before each use, so the
     * first error gets that time plus one.
     */
    private static long nextId = System.currentTimeMillis();

    public DownloadError(String itemTitle, String errorMessage) {
        this.id = ++nextId;
        this.itemTitle = itemTitle;
        this.errorMessage = errorMessage;
    }


    public long getId() {
        return id;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reads in the order writeToParcel writes (id, title, message), so both must change together.
     * It keeps the id it was sent rather than taking a new one.
     */
    protected DownloadError(Parcel in) {
        id = in.readLong();
        itemTitle = in.readString();
        errorMessage = in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(itemTitle);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadError> CREATOR = new Parcelable.Creator<DownloadError>() {
        @Override
        public DownloadError createFromParcel(Parcel in) {
            return new DownloadError(in);
        }

        @Override
        public DownloadError[] newArray(int size) {
            return new DownloadError[size];
        }
    };
}
