/*
 * Holds one playable media resource's address, transport protocol, MIME type, DLNA flag field and
 * audio/video properties, and passes it between Android components as a Parcelable. Instances are
 * built from a local URL and MIME type, copied from another resource, or parsed from a DIDL
 * resource's colon-separated protocolInfo plus its duration and resolution strings. The transcoded
 * flag is derived from whether the flag field contains DLNA.ORG_CI=1. writeToParcel and CREATOR
 * must write and read the same fields in the same order.
 */
package com.daltevo.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.didl.DidlResource;
import com.daltevo.upnp.UpnpContentDirectoryServer;

/*
 * MediaResource represents a DIDL-lite resource: its URL, protocol,
 * mime type, DLNA flags and media properties.
 */
public class MediaResource implements Parcelable
{
    String url;
    String protocol;
    String mimeType;
    long duration;
    boolean isTranscoded;
    String dlnaFlags;
    boolean valid;
    private int channels;
    private int sampleFrequency;
    private int fitness;
    private int width;
    private int height;
    private long lastModifiedDate;
    
    public MediaResource() {
        // Marks the resource usable; createFromParcel starts from this constructor and then
        // overwrites every field, valid included, from the parcel.
        valid = true;
    }

    public MediaResource(String url, String mimeType, long duration, long lastModifiedDate) {
        this.url = url;
        // Resources built this way always use plain HTTP GET, and channels, sample frequency, size
        // and fitness stay 0 until set.
        this.protocol = "http-get";
        this.mimeType = mimeType;
        this.duration = duration;
        // The flag field comes from the server's per-MIME-type feature info, while isTranscoded is
        // set false directly rather than derived from these flags as setDlnaFlags does.
        this.dlnaFlags = UpnpContentDirectoryServer.getDlnaFeatureInfo(mimeType);
        this.valid = true;
        this.isTranscoded = false;
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Stores the fourth protocolInfo field and recomputes isTranscoded from it: null gives false,
     * and "DLNA.ORG_PN=AVC_MP4;DLNA.ORG_CI=1" gives true.
     */
    public void setDlnaFlags(String dlnaFlags) {
        this.dlnaFlags = dlnaFlags;
        isTranscoded = (dlnaFlags != null && dlnaFlags.contains("DLNA.ORG_CI=1"));
    }

    /**
     * Copies every field, including fitness and lastModifiedDate; string fields share the same
     * immutable String objects.
     */
    public MediaResource(MediaResource res) {
        this.url = res.url;
        this.protocol = res.protocol;
        this.mimeType = res.mimeType;
        this.duration = res.duration;
        this.dlnaFlags = res.dlnaFlags;
        this.valid = res.valid;
        this.isTranscoded = res.isTranscoded;
        this.lastModifiedDate = res.lastModifiedDate;
        this.channels = res.channels;
        this.sampleFrequency = res.sampleFrequency;
        this.fitness = res.fitness;
        this.width = res.width;
        this.height = res.height;
    }

    public MediaResource(DidlResource didl) {
        url = didl.getURL();
        String protInfo = didl.getProtocolInfo();
        valid = true;
        if (protInfo != null) {
            // A value such as "http-get:*:video/mp4:DLNA.ORG_CI=1" splits into protocol, network,
            // MIME type and flags; with fewer than four parts, protocol, MIME type and flags stay
            // null and the resource still counts as valid.
            String[] parts = protInfo.split(":");
            if (parts.length >= 4) {
                // Any other transport marks the resource invalid, but its fields are still filled
                // so callers can inspect it.
                if (!parts[0].equals("http-get")) {
                    valid = false;
                }
                protocol = parts[0];
                mimeType = parts[2];
                isTranscoded = parts[3].contains("DLNA.ORG_CI=1");
                dlnaFlags = parts[3];
            }
        }
        String durationStr = didl.getDuration();
        if (durationStr != null) {
            // Without a duration string the duration stays 0.
            duration = Utility.durationToMilliseconds(durationStr);
        }
        channels = didl.getNumberOfAudioChannels();
        sampleFrequency = didl.getSampleFrequency();
        String res = didl.getResolution();
        if (res != null) {
            Point size = Utility.parseResolution(res);
            if (size != null) {
                // An absent or unparsable resolution leaves width and height at 0.
                width = size.x;
                height = size.y;
            }
        }
        
    }

    public boolean isValid() {
        return valid;
    }

    public String getUrl() {
        return url;
    }


    public String getDlnaProtocol() {
        return protocol;
    }
    
    public String getDlnaFlags() {
        return dlnaFlags;
    }


    public String getMimeType() {
        return mimeType;
    }


    public long getDuration() {
        return duration;
    }


    public boolean isTranscoded() {
        return isTranscoded;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public int getChannels()
    {
        return channels;
    }
    
    public int getSampleFrequency()
    {
        return sampleFrequency;
    }
    
    public int getFitness()
    {
        return fitness;
    }

    public void setFitness(int value)
    {
        fitness = value;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int value)
    {
        width = value;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int value)
    {
        height = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format; createFromParcel reads in exactly the same sequence, so
        // a new field must be added to both at the same position.
        dest.writeString(url);
        dest.writeString(protocol);
        dest.writeString(dlnaFlags);
        dest.writeString(mimeType);
        dest.writeLong(duration);
        // Booleans travel as 1 or 0 and are read back as true for any nonzero value.
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(isTranscoded ? 1 : 0);
        dest.writeInt(channels);
        dest.writeInt(sampleFrequency);
        dest.writeInt(fitness);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(lastModifiedDate);
    }

    public static Parcelable.Creator<MediaResource> CREATOR = new Parcelable.Creator<MediaResource>() {
        @Override
        public MediaResource createFromParcel(Parcel in) {
            MediaResource res = new MediaResource();
            
            res.url = in.readString();
            res.protocol = in.readString();
            res.dlnaFlags = in.readString();
            res.mimeType = in.readString();
            res.duration = in.readLong();
            res.valid = in.readInt() != 0;
            res.isTranscoded = in.readInt() != 0;
            res.channels = in.readInt();
            res.sampleFrequency = in.readInt();
            res.fitness = in.readInt();
            res.width = in.readInt();
            res.height = in.readInt();
            res.lastModifiedDate = in.readLong();
            return res;
        }

        @Override
        public MediaResource[] newArray(int size) {
            return new MediaResource[size];
        }
    };
    
    public boolean isWmvVideo()
    {
        // Only an exact, case-sensitive match counts; a null MIME type gives false.
        if (mimeType == null) return false;
        if (mimeType.equals("video/x-ms-wmv")) return true;
        return false;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
