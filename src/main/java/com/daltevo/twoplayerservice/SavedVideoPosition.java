/*
 * Stores a resume position and duration for a video identified by a device ID, a node ID and an
 * optional title. Whole arrays of these are persisted to a private app file, and single entries
 * travel through Parcels. The file holds the MAGIC long, the VERSION int, an entry count, each
 * entry as Key.write output followed by position and duration longs, and MAGIC again as a trailer.
 * load and save are the only paths to the file, and both log and swallow errors, so callers get an
 * empty array or a missing file instead of an exception.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavedVideoPosition implements Parcelable {
    /**
     * Written at both the start and the end of the file; load rejects the file if either copy
     * differs, which catches foreign files and truncated writes.
     */
    private static final long MAGIC = 3798556711441308744L;
    private static final int VERSION = 1;
    private static final String SAVE_FILE_NAME = "videoPositions.data";

    /**
     * Identifies a saved position; equals and hashCode use all three parts, so the same node on
     * two devices gives two separate entries.
     */
    public static class Key {
        private final String deviceId;
        private final String nodeId;
        private final String title;

        public Key(String deviceId, String nodeId, String title) {
            this.deviceId = deviceId;
            this.nodeId = nodeId;
            this.title = title;
        }

        /**
         * Reads the layout that write produces: two UTF strings, then a boolean telling whether a
         * title string follows.
         */
        public Key(DataInputStream in) throws IOException {
            deviceId = in.readUTF();
            nodeId = in.readUTF();
            if (in.readBoolean()) {
                title = in.readUTF();
            }
            else {
                title = null;
            }
        }

        /**
         * writeUTF cannot take null, so deviceId and nodeId must be non-null when writing the
         * file; only title has a presence flag.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(deviceId);
            out.writeUTF(nodeId);
            if (title != null) {
                out.writeBoolean(true);
                out.writeUTF(title);
            }
            else {
                out.writeBoolean(false);
            }
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getTitle() {
            return title;
        }

        public boolean equals(Object o) {
            if (o instanceof Key) {
                Key other = (Key)o;
                return Utility.compareStrings(deviceId, other.deviceId) && Utility.compareStrings(nodeId, other.nodeId) && Utility.compareStrings(title, other.title);
            }
            return false;
        }

        /**
         * Sums the part hashes, with null parts contributing 0; since addition ignores order,
         * swapping deviceId and nodeId yields the same hash.
         */
        public int hashCode() {
            int ret = 0;
            if (deviceId != null) {
                ret += deviceId.hashCode();
            }
            if (nodeId != null) {
                ret += nodeId.hashCode();
            }
            if (title != null) {
                ret += title.hashCode();
            }
            return ret;
        }

        public String toString() {
            return deviceId + ":" + nodeId + " - " + title;
        }
    }

    private Key key;
    private long resumePosition;
    private long duration;

    public SavedVideoPosition() {
    }

    /**
     * Reads one entry in the order write emits it; load calls this once per counted entry.
     */
    public SavedVideoPosition(DataInputStream in) throws IOException {
        key = new Key(in);
        resumePosition = in.readLong();
        duration = in.readLong();
    }

    private void write(DataOutputStream out) throws IOException {
        key.write(out);
        out.writeLong(resumePosition);
        out.writeLong(duration);
    }

    public SavedVideoPosition(Key key, long resumePosition, long duration) {
        this.key = key;
        this.resumePosition = resumePosition;
        this.duration = duration;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors writeToParcel: device and node IDs as nullable Parcel strings, an int presence flag
     * for the title, then position and duration.
     */
    private SavedVideoPosition(Parcel src) {
        String deviceId = src.readString();
        String nodeId = src.readString();
        boolean hasTitle = src.readInt() != 0;
        String title = null;
        if (hasTitle) {
            title = src.readString();
        }
        key = new Key(deviceId, nodeId, title);
        resumePosition = src.readLong();
        duration = src.readLong();

    }

    public String toString() {
        return Long.toString(resumePosition) + ":" + key.toString();
    }

    public static final Parcelable.Creator<SavedVideoPosition> CREATOR = new Parcelable.Creator<SavedVideoPosition>() {

        @Override
        public SavedVideoPosition createFromParcel(Parcel source) {
            return new SavedVideoPosition(source);
        }

        @Override
        public SavedVideoPosition[] newArray(int size) {
            return new SavedVideoPosition[size];
        }
    };

    public Key getKey() {
        return key;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key.getDeviceId());
        dest.writeString(key.getNodeId());
        if (key.getTitle() != null) {
            dest.writeInt(1);
            dest.writeString(key.getTitle());
        }
        else {
            dest.writeInt(0);
        }
        dest.writeLong(resumePosition);
        dest.writeLong(duration);
    }

    /**
     * Any failure, including a missing file, a bad leading or trailing MAGIC, or a short read, is
     * logged and turns into an empty array, so the result is never null.
     */
    public static SavedVideoPosition[] load(Context context) {
        try (FileInputStream saved = context.openFileInput(SAVE_FILE_NAME)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(saved))) {
                if (in.readLong() != MAGIC) {
                    throw new IOException("Format");
                }
                // The version value is read only to step past it.
                in.readInt(); // version
                // A negative count makes the array allocation throw, and the catch below turns
                // that into an empty result as well.
                int count = in.readInt();
                SavedVideoPosition[] ret = new SavedVideoPosition[count];
                for (int i = 0; i < ret.length; ++i) {
                    ret[i] = new SavedVideoPosition(in);
                }
                if (in.readLong() != MAGIC) {
                    throw new IOException("format");
                }
                return ret;
            }
        }
        catch (Exception e) {
            Log.error("Can't read saved video positions.", e);
        }
        return new SavedVideoPosition[] { };
    }

    /**
     * The old file is deleted before writing, so a failed write leaves no file, and the next load
     * returns an empty array rather than stale data.
     */
    public static void save(Context context, SavedVideoPosition[] positions) {
        try {
            File file = context.getFileStreamPath(SAVE_FILE_NAME);
            file.delete();
            try (FileOutputStream saved = context.openFileOutput(SAVE_FILE_NAME, Context.MODE_PRIVATE)) {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(saved))) {
                    out.writeLong(MAGIC);
                    out.writeInt(VERSION);
                    out.writeInt(positions.length);
                    for (int i = 0; i < positions.length; ++i) {
                        positions[i].write(out);
                    }
                    out.writeLong(MAGIC);
                    out.flush();
                    // Returning from inside the resource blocks still closes both streams, and it
                    // skips the delete below, which runs only after a write error.
                    return;
                }
            }
            catch (Exception e) {
                Log.error("Can't write video positions.", e);
                // Fall through and discard the partially written file.
            }
            file.delete();
        }
        catch (Exception e) {
            Log.error("Can't write video positions.", e);
        }
    }

    public void setResumePosition(long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
