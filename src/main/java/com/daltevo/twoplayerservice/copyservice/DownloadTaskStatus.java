/*
 * Snapshot of one copy task's state that can cross process boundaries as a Parcelable and can be
 * sorted for display. It is built either from a DownloadTask's current status or from a Parcel.
 * Its setters let the holder update progress, message, flags and errors in place.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadTaskStatus implements Parcelable, Comparable<DownloadTaskStatus> {
    private long timeStamp;
    private long id;
    private String title;
    private String statusMessage;
    private int progress;
    private ArrayList<DownloadError> downloadErrors = new ArrayList<>();
    private boolean paused;
    private boolean isRunning;
    private boolean isFinished;

    /**
     * Must read in the same order writeToParcel writes; the three flags are stored as ints, where
     * any nonzero value means true.
     */
    protected DownloadTaskStatus(Parcel in) {
        timeStamp = in.readLong();
        id = in.readLong();
        title = in.readString();
        statusMessage = in.readString();
        progress = in.readInt();
        downloadErrors = in.createTypedArrayList(DownloadError.CREATOR);
        paused = in.readInt() != 0;
        isRunning = in.readInt() != 0;
        isFinished = in.readInt() != 0;
    }

    public DownloadTaskStatus(DownloadTask task) {
        this.id = task.getId();
        DownloadTask.Status currentStatus = task.getCurrentStatus();
        this.timeStamp = currentStatus.getTimeStamp();
        this.title = currentStatus.getTitle();
        this.statusMessage = currentStatus.getStatusMessage();
        this.progress = currentStatus.getProgress();
        this.paused  = currentStatus.isPaused();
        this.isRunning = currentStatus.isRunning();
        this.isFinished = task.isFinished();
        // The errors are added to this object's own list, so later changes to the task's error
        // list do not change this list's contents.
        this.downloadErrors.addAll(task.getErrors());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStamp);
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(statusMessage);
        dest.writeInt(progress);
        dest.writeTypedList(downloadErrors);
        dest.writeInt(paused ? 1 : 0);
        dest.writeInt(isRunning ? 1 : 0);
        dest.writeInt(isFinished ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadTaskStatus> CREATOR = new Creator<DownloadTaskStatus>() {
        @Override
        public DownloadTaskStatus createFromParcel(Parcel in) {
            return new DownloadTaskStatus(in);
        }

        @Override
        public DownloadTaskStatus[] newArray(int size) {
            return new DownloadTaskStatus[size];
        }
    };

    public long getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getStatusMessage() {
        return statusMessage;
    }
    public int getProgress() {
        return progress;
    }
    public ArrayList<DownloadError> getErrorMessages() { return downloadErrors; }
    /**
     * Returns false when both progress and message are unchanged, so the caller can tell whether
     * anything changed.
     */
    public boolean setStatus(int progress, String statusMessage) {
        if (this.progress == progress &&
                this.statusMessage.equals(statusMessage)) {
            return false;
        }
        this.progress = progress;
        this.statusMessage = statusMessage;
        return true;
    }

    public void addError(DownloadError message) {
        downloadErrors.add(message);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    @Override
    public int compareTo(DownloadTaskStatus other) {
        int runningCompare = Boolean.compare(isRunning(), other.isRunning());
        if (runningCompare != 0) {
            return -runningCompare;
        }
        int completedCompare = Boolean.compare(isFinished(), other.isFinished());
        if (completedCompare != 0) {
            return completedCompare;
        }
        return Long.compare(getTimeStamp(), other.getTimeStamp());
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
