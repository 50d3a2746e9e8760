/*
 * Tracks and performs one copy job that brings a media item, or every file under a container item,
 * from an SMB share or UPnP server into local music, movie or image storage. A task moves from
 * queued to scanning to scanned to complete: scan builds the item list and total size, then
 * downloadItems copies items one at a time through a fixed-name temporary file that is renamed
 * when full, resuming a partial file where the recorded URI and length still match. Changes in
 * state, counts and errors are reported through notifyProgress, which rebuilds the status message
 * and percentage in the shared Status object and tells the StatusListener when they change. Status
 * reads and writes lock that Status object. The task can be parcelled or serialized between runs;
 * connection, scanner and cancellation fields are left out and set again by updateNetworkStatus
 * and setCancellationManager.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.daltevo.common.AndroidFile;
import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Ref;
import com.daltevo.common.StorageHelper;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferencesActivity;
import com.daltevo.readers.ByteStreamReader;
import com.daltevo.smb.SmbPath;
import com.daltevo.smb.SmbProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.ResponseContentRange;
import com.daltevo.upnp.UpnpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.Response;

/**
 * Copies a file or tree of files to the storage area.
 */
public class DownloadTask implements Parcelable, Serializable
{
    /**
     * Gets a copy of the current status.
     * This function may be called from any thread.
     * @return The current status.
     */
    Status getCurrentStatus()
    {
        // Locking the shared Status while copying keeps the snapshot consistent with writers such
        // as setRunning and notifyProgress, which change it under the same lock; the caller gets a
        // separate object it may keep.
        synchronized(currentStatus)
        {
            return new Status(currentStatus);
        }
    }

    /**
     * Sets the status listener.
     * @param statusListener The new listener to receive status updates.
     */
    void setStatusListener(StatusListener statusListener)
    {
        // notifyProgress asks this listener for its Context, so it must be set before any state,
        // error or device change triggers a progress update.
        this.statusListener = statusListener;
    }

    /**
     * Receives status and error reports; some callbacks are made while the task holds a lock on
     * itself or on its Status.
     */
    public interface StatusListener
    {
        /**
         * Supplies the Context that notifyProgress uses to load the localized status strings.
         */
        Context getContext();
        /**
         * Receives the live Status object, not a copy; getCurrentStatus gives a stable snapshot.
         */
        void onStatusChanged(DownloadTask context, Status newStatus);
        /**
         * Called once per recorded error, after the error has been added to the list and before
         * the progress update.
         */
        void onTaskError(DownloadTask context, DownloadError error);
    }

    /**
     * Metadata request flags passed to providers when fetching items to download; the same value
     * is used for the top-level single item, for container listings on most servers, and for the
     * per-item refetch on Windows 10 UPnP servers.
     */
    private final int DOWNLOAD_METADATA_FLAGS = 38;

    /**
     * Digits used by safeEncodeFileName to write the low eight bits of an unsafe character as two
     * uppercase hex digits.
     */
    private static String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Describes the current status of the task.
     */
    public class Status implements Serializable
    {
        /**
         * Percentage from getProgress, 0 to 100.
         */
        private int progress;
        private String title;
        private String statusMessage;
        private boolean paused;
        private boolean running;
        /**
         * Set by the task's constructor from the wall clock and later by setTimeStamp with
         * whatever value the caller supplies.
         */
        private long timeStamp;

        /**
         * Creates a Status instance from the specified parameters.
         * @param progress The progress.
         * @param title The title.
         * @param statusMessage The status message.
         * @param paused The current paused state.
         */
        public Status(int progress, String title, String statusMessage, boolean paused)
        {
            // running and timeStamp are left at false and zero; callers set them separately.
            this.progress = progress;
            this.title = title;
            this.statusMessage = statusMessage;
            this.paused = paused;
        }

        /**
         * Creates a status instance from another.
         * @param status The source instance.
         */
        public Status(Status status)
        {
            // Copies every field, including running and timeStamp, so the snapshot returned by
            // getCurrentStatus matches the source.
            progress = status.progress;
            title = status.title;
            statusMessage = status.statusMessage;
            paused = status.paused;
            running = status.running;
            timeStamp = status.timeStamp;
        }

        /**
         * Gets the percentage complete.
         * @return The percentage complete.
         */
        public int getProgress()
        {
            return progress;
        }

        /**
         * Gets the title of this copy operation.
         * @return The title of this copy operation.
         */
        public String getTitle()
        {
            return title;
        }

        /**
         * Gets the status message to be displayed on the UI.
         * @return The status message to be displayed on the UI.
         */
        public String getStatusMessage()
        {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage)
        {
            this.statusMessage = statusMessage;
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }

        public boolean isPaused()
        {
            return paused;
        }

        void setPaused(boolean paused)
        {
            this.paused = paused;
        }

        long getTimeStamp()
        {
            return timeStamp;
        }

        void setTimeStamp(long timeStamp)
        {
            this.timeStamp = timeStamp;
        }

        boolean isRunning()
        {
            return running;
        }

        void setRunning(boolean running)
        {
            this.running = running;
        }
    }

    /**
     * Describes where a downloaded file goes: a storage root, a chain of subdirectory names
     * created on demand, and a file name, plus the MIME type used when the temporary file is
     * created.
     */
    private static class FileLocation
    {
        /**
         * Fixed temporary name, so a restarted task finds its partial download by name in the
         * target directory.
         */
        private static final String TEMP_FILE_NAME = "$$$";

        private AndroidFile rootDirectory;
        private String[] subDirectories;
        private String fileName;
        private String mimeType;
        /**
         * Cached result of getDirectory; null until that method first succeeds.
         */
        private AndroidFile directory;

        FileLocation(AndroidFile rootDirectory, String[] subDirectories, String fileName, String mimeType)
        {
            this.rootDirectory = rootDirectory;
            this.subDirectories = subDirectories;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }

        public AndroidFile getDirectory() throws IOException
        {
            // Subdirectories are created only once per FileLocation; later calls reuse the cached
            // directory.
            if (directory != null)
                return directory;

            AndroidFile serviceFileCursor;
            serviceFileCursor = rootDirectory;
            // Each mkDir call returns the child directory, which becomes the parent for the next
            // name; with no subdirectories the root itself is used.
            for (int i = 0; i < subDirectories.length; i++)
                serviceFileCursor = serviceFileCursor.mkDir(subDirectories[i]);

            directory = serviceFileCursor;
            return directory;
        }

        public String getFileName()
        {
            return fileName;
        }

        public boolean exists()
        {
            try
            {
                // Goes through getDirectory, so checking existence also creates any missing
                // subdirectories.
                return getDirectory().childExists(fileName);
            }
            catch (IOException ex)
            {
                // Any I/O failure is reported as not existing.
                return false;
            }
        }

        AndroidFile makeTempFile() throws IOException
        {
            // Creates the temporary file in the target directory with the item's MIME type; it is
            // renamed to the real file name only after the copy finishes.
            return getDirectory().createFile(TEMP_FILE_NAME, mimeType);
        }

        AndroidFile getExistingTempFile()
        {
            // Reads the cached directory rather than calling getDirectory, so getDirectory or
            // exists must have run first; downloadItem calls getDirectory just before this.
            return directory.getExistingChild(TEMP_FILE_NAME);
        }

        /**
         * Gets a signature derived from the path and file name that uniquely identifies the file.
         * This can be used to compare two DownloadTasks to determine if they are the same.
         * @return A signature derived from the path and file name that uniquely identifies the file.
         */
        public String getLocationSignature()
        {
            // Builds the signature from the root URI and names without creating any directory, so
            // scanning can compare locations cheaply; e.g. root R, subdirectories [A, B] and file
            // x.mp3 give R/A/B/x.mp3.
            StringBuilder builder = new StringBuilder();
            builder.append(rootDirectory.getUri());
            for (int i = 0; i < subDirectories.length; i++)
            {
                builder.append("/");
                builder.append(subDirectories[i]);
            }
            builder.append("/");
            builder.append(fileName);

            return builder.toString();
        }
    }

    /**
     * Raised by the path builders when an item's MIME type has no storage directory or no known
     * file extension.
     */
    private static class UnsupportedMimeTypeException extends IOException
    {
        public UnsupportedMimeTypeException(String message)
        {
            super(message);
        }
    }

    /**
     * Wraps an error that ends the whole task rather than just the current item; downloadItems
     * unwraps the cause into the error list and marks the task complete.
     */
    private static class FatalException extends Exception
    {
        public FatalException(Exception ex)
        {
            super(ex);
        }
    }


    /**
     * Attempts per item in downloadItem, with a five second pause after each failed attempt.
     */
    private static final int NUMBER_OF_RETRIES = 3;
    /**
     * Characters that safeEncodeFileName replaces with an underscore and two hex digits; the
     * underscore itself is included so encoded names cannot be confused with original text.
     */
    private static final String UNSAFE_FILE_NAME_CHARACTERS = "_/\\!&%\"':#?*";

    /**
     * States advance in this order; a cancelled scan or one with no provider drops back to queued,
     * and a failed scan or a fatal download error jumps to complete.
     */
    private static final int QUEUED_STATE = 0;
    private static final int SCANNING_STATE = 1;
    private static final int SCANNED_STATE = 2;
    private static final int COMPLETE_STATE = 3;

    /**
     * Errors kept in full; one more entry noting the limit is appended when it is reached, and
     * later errors are dropped.
     */
    private static final int MAX_ERROR = 200;

    /**
     * Identifier assigned by the owner, -1 when none has been set.
     */
    private long id = -1;
    /**
     * The item the user asked to copy, a single file or a container whose tree is scanned.
     */
    private MediaItem mediaItem;
    private int state;
    /**
     * Index in itemList of the next item to download; it also counts finished items for progress,
     * so downloading resumes here after a pause or restore.
     */
    private int currentMediaItem;
    /**
     * Bytes written to the current temporary file, compared with its length to decide whether a
     * partial file can be resumed.
     */
    private long currentFileDownloaded;
    private long currentFileSize; // The current item's byte count (may differ from metadata if the file changes on the server).
    private String currentCopyFileUri; // The URI of the current temporary file.
    private long totalFileSize; // Set to -1 if any files are of unknown size. Otherwise, the sum of file sizes.
    /**
     * Bytes copied across all items in this task, including resumed data; it is reduced when a
     * partial file is discarded.
     */
    private long totalDownloaded;
    /**
     * Files to copy in order, filled by scan, with SMB artwork items inserted before the tracks of
     * each folder.
     */
    private ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
    /**
     * Guarded by its own monitor in addError and getErrors.
     */
    private ArrayList<DownloadError> errorList = new ArrayList<>();
    /**
     * How many entries of the list currently being listed have already been added, so repeated
     * interim callbacks and the final list only add new entries.
     */
    private int interrimResultIndex = 0;

    /**
     * Counted only when a file is copied and, where scanned, handed to the media scanner without
     * error; used by the completion message.
     */
    private int numberOfSuccessfulDownloads;
    /**
     * Items skipped because the destination file already existed.
     */
    private int numberOfExistingFiles;

    /**
     * True while downloadItem is between attempts, so the status message shows the retrying text.
     */
    private transient boolean retrying;

    // Fields used only while scanning:
    private transient Context scannerContext;
    /**
     * Holds both location signatures of accepted items and titles of items whose location could
     * not be built, so each duplicate is dropped and each naming error is reported once.
     */
    private transient HashSet<String> scannedFileNames;

    /**
     * Uptime of the last progress update from addScannedItem, used to limit those updates to one
     * per 1.5 seconds.
     */
    private transient long lastScannerNotificationTime;
    private transient StorageHelper storageHelper;
    /**
     * Set in scan from the device info; items from such servers are refetched one by one through
     * windows10UpnpProvider.
     */
    private transient boolean isWindows10UpnpServer;
    private transient UpnpMediaProvider windows10UpnpProvider;
    private transient ClientDeviceInfo deviceInfo;
    /**
     * Not parcelled or serialized, so a restored task stays unready until updateNetworkStatus
     * reports the network and device are online.
     */
    private transient boolean networkReady;
    /**
     * Display name of the source device, used in the waiting-for-device message.
     */
    private final String deviceName;
    private transient HashMap<String, ClientDeviceInfo> clientDevices;
    /**
     * Source of the cancellation flag checked during scanning and copying; with none set the task
     * never sees itself as cancelled.
     */
    private transient CancellationManager cancellationManager;
    private transient StatusListener statusListener;
    /**
     * Shared with listeners and guarded by its own monitor; it is assigned only in the
     * constructors.
     */
    private Status currentStatus;

    DownloadTask(Context context, DownloadRequest request, long id)
    {
        // Starts in the queued state with zero progress and an empty message; the title comes from
        // getTitle and the time stamp from the wall clock.
        this.id = id;
        this.mediaItem = request.getMediaItem();
        this.deviceName = request.getDeviceName();
        this.currentStatus = new Status(0, getTitle(context), "", false);
        this.currentStatus.setTimeStamp(System.currentTimeMillis());
    }

    private DownloadTask(Parcel in)
    {
        // Reads fields in exactly the order writeToParcel writes them, so a change to one must be
        // mirrored in the other; transient fields such as networkReady, the listener and the
        // cancellation manager start unset.
        this.id = in.readLong();
        this.mediaItem = in.readParcelable(MediaItem.class.getClassLoader());
        this.deviceName = in.readString();
        this.state = in.readInt();
        this.currentMediaItem = in.readInt();
        this.currentFileDownloaded = in.readLong();
        this.currentFileSize = in.readLong();
        this.currentCopyFileUri = in.readString();
        this.totalFileSize = in.readLong();
        this.totalDownloaded = in.readLong();
        this.itemList = in.createTypedArrayList(MediaItem.CREATOR);
        this.errorList = in.createTypedArrayList(DownloadError.CREATOR);

        int progress = in.readInt();
        String title = in.readString();
        String statusMessage = in.readString();
        // Booleans travel as ints, with any non-zero value read as true.
        boolean paused = in.readInt() != 0;
        long timestamp = in.readLong();
        boolean running = in.readInt() != 0;

        // The Status constructor does not take running or the time stamp, so they are set
        // afterwards.
        this.currentStatus = new Status(progress, title, statusMessage, paused);
        currentStatus.setRunning(running);
        currentStatus.setTimeStamp(timestamp);
    }

    void updateNetworkStatus(Context context, CopyService.NetworkStatus status)
    {
        // Locks the status object so connectivity and device lookups come from one consistent
        // snapshot.
        synchronized (status)
        {
            // Network loss takes priority over device absence, so only one waiting message is
            // shown.
            if (!status.isNetworkConnected())
            {
                setStatusMessage(context.getString(R.string.waiting_for_wifi_connection_status));
                networkReady = false;
            }
            else if (!status.isDeviceOnline(mediaItem))
            {
                setWaitingForDeviceStatus(context, mediaItem);
                networkReady = false;
            }
            else
                networkReady = true;

            if (networkReady)
            {
                this.clientDevices = status.getClientDevices();
                // The device may be missing from the map, making device info null; setDeviceInfo
                // reports progress only when it changes to a non-null value.
                setDeviceInfo(status.getClientDevices().get(mediaItem.getDeviceID()));
            }
        }
    }

    void setCancellationManager(CancellationManager cancellationManager)
    {
        this.cancellationManager = cancellationManager;
    }

    /**
     * Sets the deviceInfo field for this task.
     * @param deviceInfo The new device info.
     */
    private void setDeviceInfo(ClientDeviceInfo deviceInfo)
    {
        synchronized (this)
        {
            // Compares by reference, so a new info object for the same device still counts as a
            // change and triggers a progress update.
            if (this.deviceInfo != deviceInfo)
            {
                this.deviceInfo = deviceInfo;
                if (this.deviceInfo != null)
                    notifyProgress();
            }
        }
    }

    /**
     * Gets the deviceInfo field for this task.
     * @return The deviceInfo field for this task.
     */
    private ClientDeviceInfo getDeviceInfo()
    {
        synchronized (this)
        {
            // Read under the same monitor that setDeviceInfo writes under.
            return deviceInfo;
        }
    }

    /**
     * Sets the running value of the current status.
     * @param running The new running state.
     */
    void setRunning(boolean running)
    {
        synchronized (currentStatus)
        {
            // Only a real change notifies the listener, and the listener is called while the
            // Status lock is held.
            if (running != currentStatus.isRunning())
            {
                currentStatus.setRunning(running);
                if (statusListener != null)
                    statusListener.onStatusChanged(this, currentStatus);
            }
        }
    }

    /**
     * Sets the status message of the current status.
     * @param statusMessage The status message.
     */
    private void setStatusMessage(String statusMessage)
    {
        synchronized (currentStatus)
        {
            // Unchanged text sends no notification; this writes the message alone, and the next
            // notifyProgress call replaces it with a state-based message.
            if (!currentStatus.getStatusMessage().equals(statusMessage))
            {
                currentStatus.setStatusMessage(statusMessage);
                if (statusListener != null)
                    statusListener.onStatusChanged(this, currentStatus);
            }
        }
    }

    /**
     * Determines whether this task should be scanned.
     * @return Whether this task should be scanned.
     */
    boolean needsToScan()
    {
        // Only a queued task with the network and device available is scanned; a finished or
        // failed scan has moved the state on.
        return state == QUEUED_STATE && networkReady;
    }

    /**
     * Gets a list of all files to be copied.
     * The context is held as a member variable only during the operation of this function.
     * @param context The context to use.
     */
    void scan(Context context)
    {
        try
        {
            // The storage helper and scanner context live only for this call; the finally block
            // clears them.
            storageHelper = new StorageHelper(context);

            // Null device info means the ordinary provider path is used.
            isWindows10UpnpServer = getDeviceInfo() != null && getDeviceInfo().isWindows10Server();
            if (isWindows10UpnpServer)
            {
                try
                {
                    // This provider refetches each scanned item with the download flags; if it
                    // cannot be created the task ends with an error.
                    windows10UpnpProvider = new UpnpMediaProvider(context, getDeviceInfo());
                }
                catch (UpnpException ex)
                {
                    addError(context, mediaItem, ex);
                    setState(COMPLETE_STATE);
                    return;
                }
            }

            scannerContext = context;

            // Checked after the provider setup, so a task whose network dropped returns still
            // queued and the finally block releases the provider.
            if (!networkReady)
                return;

            setState(SCANNING_STATE);
            scannedFileNames = new HashSet<String>();
            // A null provider means the source device is not reachable yet, so the task returns to
            // queued with a waiting message and can be scanned again.
            IMediaItemProvider provider = MediaProvider.getMediaProvider(context, mediaItem);
            if (provider == null)
            {
                setState(QUEUED_STATE);
                setWaitingForDeviceStatus(context, mediaItem);
                return;
            }

            // A rescan starts from empty lists so items and errors from an earlier interrupted
            // attempt are not repeated.
            itemList.clear();
            errorList.clear();

            try
            {
                // Reset here because addScannedItem adds sizes as items arrive to show a running
                // total while scanning.
                totalFileSize = 0;
                // The provider reports partial listings through this listener; each report adds
                // only its new non-container items, and the cancellation query lets the provider
                // stop early.
                provider.setInterimResultsListener(new IMediaItemProvider.InterimResultsListener()
                {
                    @Override
                    public boolean isCancelled()
                    {
                        return DownloadTask.this.isCancelled();
                    }

                    @Override
                    public void onInterimResults(MediaItemList results)
                    {
                        try
                        {
                            // A cancellation seen here is swallowed; getItemList rechecks
                            // isCancelled after the listing returns and throws for itself.
                            countInterrimResults(results);
                        }
                        catch (InterruptedException ex)
                        {
                            // ignored.
                        }
                    }
                });

                // Containers are walked recursively; a single item is fetched with the download
                // flags and added directly.
                if (mediaItem.isContainer())
                    getItemList(context, provider, mediaItem);
                else
                {
                    MediaItem item = provider.getMediaItem(context, mediaItem.getDeviceID(), mediaItem.getNodeID(), DOWNLOAD_METADATA_FLAGS);

                    if (isCancelled())
                        throw new InterruptedException();
                    addScannedItem(context, item);
                }

                // Artwork is inserted after the full list exists, since it needs every track's
                // folder.
                if (mediaItem.isSmbDevice())
                    insertSmbArtworkUrls(itemList);

                // Calculate the total file size of the download. If we cannot determine the file size of any item, set the total to -1.
                totalFileSize = 0;
                // Recomputed from the final list so inserted artwork is included; e.g. sizes 4000
                // and 6000 give 10000, but any item of size zero or less makes the total -1, and
                // progress then falls back to item counts.
                for (MediaItem item : itemList)
                {
                    long fileSize = item.getFileSize();
                    if (fileSize <= 0)
                    {
                        totalFileSize = -1;
                        break;
                    }
                    totalFileSize += fileSize;
                }

                setState(SCANNED_STATE);
            }
            catch (InterruptedException ex)
            {
                // A cancelled scan keeps nothing, so the next scan starts fresh from the queued
                // state.
                itemList.clear();
                errorList.clear();
                setState(QUEUED_STATE); // Cancelled: return to the queued state.
            }
            catch (Exception ex)
            {
                // Any other failure is recorded against the top-level item and ends the task
                // without downloading.
                addError(context, mediaItem, ex);
                setState(COMPLETE_STATE); // Cannot scan: move to complete state.
            }
        }
        finally
        {
            if (windows10UpnpProvider != null)
            {
                // The Windows 10 provider is only needed during scanning and is cancelled here on
                // every exit from the method, including the early returns.
                windows10UpnpProvider.cancel();
                windows10UpnpProvider = null;
            }
            scannerContext = null;
            storageHelper = null;
        }
    }

    private void insertSmbArtworkUrls(ArrayList<MediaItem> results)
    {
        // Folders already given an artwork item, so each folder gets at most one and only before
        // its first track in the list.
        HashSet<SmbPath> paths = new HashSet<>();

        SmbProvider smbProvider = SmbProvider.getCurrentInstance(scannerContext);

        // Insert one artwork item ahead of the tracks of each directory.
        for (int i = 0; i < results.size(); i++)
        {
            MediaItem trackItem = results.get(i);
            if (trackItem.isAudioTrack())
            {
                SmbPath path = SmbPath.parse(results.get(i).getNodeID()).getParent();
                if (!paths.contains(path))
                {
                    paths.add(path);
                    // Found artwork is inserted at the track's index and i is advanced past it, so
                    // the loop continues after the track; e.g. [t1, t2] in one folder becomes
                    // [art, t1, t2], and t2's folder is already seen.
                    MediaItem artworkItem = findArtworkFile(smbProvider, trackItem.getDeviceID(), path);
                    if (artworkItem != null)
                        results.add(i++, artworkItem);
                }
            }
        }
    }

    private MediaItem findArtworkFile(SmbProvider provider, String deviceID, SmbPath path)
    {
        try
        {
            // Lists the folder and lets the SMB item provider choose its large icon; a folder
            // without one yields no artwork.
            ArtworkResource artworkResource = SmbMediaItemProvider.getLargeIcon(path, provider.list(path));
            if (artworkResource == null)
                return null;

            Uri uri = Uri.parse(artworkResource.getUrl());
            // This content type keeps the item away from the media scanner and routes it to music
            // storage next to its tracks.
            MediaItem item = new MediaItem(
                    deviceID,
                    uri.getLastPathSegment(), // Title
                    null,
                    SmbPath.fromUri(uri).toString(),
                    "object.item.imageItem.metadata");
            // MIME type and size come from the artwork resource, so the size also counts toward
            // the task total.
            item.setMimeType(artworkResource.getMimeType());
            item.setFileSize(artworkResource.getSize());

            return item;
        }
        catch (Exception ex)
        {
            // Artwork is optional: any failure just means no artwork item for that folder.
            return null;
        }
    }

    private void setState(int state)
    {
        // Only real transitions trigger a progress update.
        if (this.state != state)
        {
            this.state = state;
            notifyProgress();
        }
    }

    private void countInterrimResults(MediaItemList interrimResults) throws InterruptedException
    {
        // Starts at the count already handled; e.g. with 10 handled and a report of 25, entries 10
        // to 24 are considered and the index becomes 25; containers are skipped here because
        // getItemList recurses into them.
        for (int i = interrimResultIndex; i < interrimResults.size(); i++)
        {
            MediaItem item = interrimResults.get(i);
            if (!item.isContainer())
                addScannedItem(scannerContext, item);
        }
        interrimResultIndex = interrimResults.size();
    }

    private void addScannedItem(Context context, MediaItem item) throws InterruptedException
    {
        // Checked per item so a long listing stops promptly; the exception unwinds the scan back
        // to the queued state.
        if (isCancelled())
            throw new InterruptedException();

        if (isWindows10UpnpServer)
        {
            // For Windows UPNP servers, refetch the item, supplying the specific resource options:
            try
            {
                // A failed refetch is recorded as an item error and the item is skipped while the
                // scan continues.
                item = windows10UpnpProvider.getMediaItem(scannerContext, item.getDeviceID(), item.getNodeID(), DOWNLOAD_METADATA_FLAGS);
            }
            catch (Exception ex)
            {
                addError(scannerContext, item, ex);
                return;
            }
        }

        String itemLocation;
        try
        {
            // The destination signature identifies duplicates; building it can fail, for example
            // for an unsupported MIME type, a missing title or an invalid SMB path.
            itemLocation = getFileNameFromMediaItem(context, item).getLocationSignature();
        }
        catch (IOException ex)
        {
            // Naming errors are keyed by title in the same set, so an item listed more than once
            // reports its error once.
            if (!scannedFileNames.contains(item.getTitle()))
            {
                scannedFileNames.add(item.getTitle());
                addError(context, item, ex);
            }
            return;
        }

        // An item mapping to an already accepted location is dropped silently, which also keeps
        // two sources from being copied onto one file.
        if (scannedFileNames.contains(itemLocation))
            return;

        // Extra item not already in the list: add it.
        long fileSize = item.getFileSize();
        // Once any size is unknown the running total stays -1; otherwise sizes add up, e.g. a size
        // of 0 after 3000 turns the total to -1 for the rest of the scan.
        if (totalFileSize != -1)
        {
            if (fileSize <= 0)
                totalFileSize = -1;
            else
                totalFileSize += fileSize;
        }

        scannedFileNames.add(itemLocation);
        itemList.add(item);
        long now = SystemClock.uptimeMillis();
        // Progress updates during scanning are throttled to one per 1500 ms of uptime.
        if (now - lastScannerNotificationTime >= 1500)
        {
            lastScannerNotificationTime = now;
            notifyProgress();
        }
    }

    private void getItemList(Context context, IMediaItemProvider provider, MediaItem mediaItem) throws InterruptedException
    {
        try
        {
            interrimResultIndex = 0; // Initialize this because it counts the number of items in an incremental search.
            // For Windows 10 servers, list without metadata; each item is refetched with the download flags when added.
            int flags = isWindows10UpnpServer ? 0 : DOWNLOAD_METADATA_FLAGS;
            // Interim results may already have added some of these entries through the listener;
            // interrimResultIndex keeps them from being handled twice.
            MediaItemList list = provider.getMediaItemList(context, mediaItem, flags);

            if (isCancelled())
                throw new InterruptedException();

            // Adds whatever the interim reports did not cover.
            countInterrimResults(list);

            // Subfolders are handled depth first after the current folder's files; each nested
            // call resets interrimResultIndex for its own list.
            for (int i = 0; i < list.size(); i++)
            {
                MediaItem item = list.get(i);
                if (item.isContainer())
                    getItemList(context, provider, item);
            }
        }
        catch (InterruptedException ex)
        {
            // Cancellation is passed up unchanged so the scan can return to the queued state.
            throw ex;
        }
        catch (Exception ex)
        {
            // A listing failure during cancellation is treated as cancellation; otherwise the
            // folder is reported as an error and scanning continues with the rest of the tree.
            if (isCancelled())
                throw new InterruptedException();
            addError(context, mediaItem, ex);
        }
    }

    private void addError(Context context, MediaItem item, Throwable ex)
    {
        DownloadError error;
        // List updates are serialized by the list's monitor; the listener and progress update run
        // after the lock is released.
        synchronized (errorList)
        {
            // With the limit of 200, entries 0 to 199 hold real errors, the 201st says the maximum
            // was exceeded, and every later error is discarded without notification.
            if (errorList.size() > MAX_ERROR)
                return;

            if (errorList.size() == MAX_ERROR)
                error = new DownloadError(context.getString(R.string.maximum_errors_exceeded), "");
            else
                error = new DownloadError(item.getTitle(), Utility.getExceptionMessage(ex, 3));

            errorList.add(error);
        }

        if (statusListener != null)
            statusListener.onTaskError(this, error);

        notifyProgress();
    }

    /**
     * Gets the list of errors that occurred.
     * @return The list of errors that occurred.
     */
    ArrayList<DownloadError> getErrors()
    {
        // Returns a copy made under the lock, so callers can iterate while downloading adds
        // errors.
        synchronized (errorList)
        {
            ArrayList<DownloadError> list = new ArrayList<>();
            list.addAll(errorList);
            return list;
        }
    }

    private void setWaitingForDeviceStatus(Context context, MediaItem mediaItem)
    {
        // Fills the device name into the localized waiting message.
        String format = context.getString(R.string.waiting_for_upnp_device_status);
        setStatusMessage(String.format(format, deviceName));
    }


    public boolean isComplete()
    {
        return state == COMPLETE_STATE;
    }

    /**
     * Determines whether this task is ready to be run.
     * @return Whether this task is ready to be run.
     */
    boolean isReadyToRun()
    {
        // Requires a finished scan, an available network and device, and no pause; the running
        // flag is not checked.
        return networkReady && state == SCANNED_STATE && !isPaused();
    }

    public boolean isPaused()
    {
        return currentStatus.isPaused();
    }

    void setPaused(boolean paused)
    {
        // Changes only the paused flag, outside the Status lock.
        if (paused != isPaused())
        {
            currentStatus.setPaused(paused);

            // If the download task has completed acquisition, immediately notify the paused state.
            if (state == SCANNED_STATE)
                notifyProgress();
        }
    }

    void onTaskCancelled(Context context)
    {
        // Discards the partial temporary file so the next run starts the current item from
        // scratch; a deletion failure is ignored and the fields are reset anyway.
        if (currentCopyFileUri != null)
        {
            try
            {
                AndroidFile tempFileInfo = AndroidFile.fromUri(context, Uri.parse(currentCopyFileUri));
                tempFileInfo.delete();
            }
            catch (IOException e)
            {
            }

            currentCopyFileUri = null;
            currentFileDownloaded = 0;
        }
    }

    private boolean isRetrying()
    {
        return retrying;
    }

    private void setRetrying(boolean retrying)
    {
        this.retrying = retrying;
    }


    long getTimeStamp()
    {
        return currentStatus.getTimeStamp();
    }

    boolean isFinished()
    {
        // Same test as isComplete.
        return state == COMPLETE_STATE;
    }


    void downloadItems(Context context) throws InterruptedException
    {
        // The path builders need the storage helper; it is cleared in finally.
        storageHelper = new StorageHelper(context);
        try
        {
            // Starts from currentMediaItem, so a resumed task skips items already finished.
            while (currentMediaItem < itemList.size())
            {
                // False means the media scanner wait was interrupted; the loop stops without
                // advancing, so this item is tried again on the next run.
                if (!downloadItem(context, itemList.get(currentMediaItem)))
                    return;
                // The index is advanced before the progress update so the shown count includes the
                // item just handled, and the temporary file URI is then cleared so the next item
                // cannot resume from this one's data.
                ++currentMediaItem;
                setRetrying(false);
                notifyProgress();
                currentCopyFileUri = null;
            }

            // The data model is told of completion only when at least one file was actually
            // copied.
            if (numberOfSuccessfulDownloads != 0)
            {
                DataModelFragment dataModelFragment = DataModelFragment.getInstance(context);
                if (dataModelFragment != null)
                    dataModelFragment.onDownloadComplete();
            }
            setState(DownloadTask.COMPLETE_STATE);
        }
        catch (FatalException ex)
        {
            // Fatal errors, such as low drive space, stop the remaining items; the wrapped cause
            // is recorded against the top-level item.
            Exception underlyingException = (Exception) ex.getCause();
            addError(context, mediaItem, underlyingException);
            setState(DownloadTask.COMPLETE_STATE);
        }
        finally
        {
            storageHelper = null;
        }
    }

    private boolean downloadItem(Context context, MediaItem item) throws InterruptedException, FatalException
    {
        // Returns true when the item is done, whether copied, already present or failed with a
        // recorded error, and false only when the media scanner wait is interrupted; cancellation
        // and fatal errors are thrown.
        setRetrying(false);

        Exception lastException = null;
        TrackMetadata metadata = null;
        for (int i = 0; i < NUMBER_OF_RETRIES; i++)
        {
            // A missing provider throws InterruptedException before the try block, so it leaves
            // downloadItems without a retry and without advancing the index.
            IMediaItemProvider provider = MediaProvider.getMediaProvider(context, item);
            if (provider == null)
                throw new InterruptedException();

            try
            {
                // Metadata is fetched once and reused by later attempts.
                if (metadata == null)
                    metadata = provider.getTrackMetadata(context, item.getNodeID());

                // Set the class from the passed item, so that the file location is derived from the item's type.
                metadata.setUpnpClass(item.getContentType());

                // The destination comes from the freshly fetched metadata rather than the listed
                // item.
                FileLocation dstFile = getFileFromMetadata(context, metadata);
                // Called first to create the directories and to fill the cache that
                // getExistingTempFile reads.
                dstFile.getDirectory();
                long filePos = 0;

                // An existing destination file is counted and skipped without comparing contents.
                if (dstFile.exists())
                {
                    ++numberOfExistingFiles;
                    return true;
                }
                else
                {
                    AndroidFile tempFileInfo = dstFile.getExistingTempFile();
                    if (tempFileInfo != null)
                    {
                        // If we have the expected partial file, begin the download at the received position.
                        if (currentCopyFileUri != null &&
                                currentCopyFileUri.equals(tempFileInfo.getUri().toString())
                                && tempFileInfo.length() == currentFileDownloaded)
                        {
                            // Resumes from the bytes already written; e.g. a 40000-byte partial
                            // file recorded with 40000 downloaded continues at offset 40000.
                            filePos = currentFileDownloaded;
                        }
                        else
                        {
                            // A stray or mismatched partial file is deleted, and bytes counted for
                            // it are taken back out of totalDownloaded so byte progress stays
                            // accurate.
                            tempFileInfo.delete();
                            tempFileInfo = null;

                            if (currentCopyFileUri != null)
                                totalDownloaded -= currentFileDownloaded;
                            filePos = currentFileDownloaded = 0;
                        }
                    }

                    if (tempFileInfo == null)
                        tempFileInfo = dstFile.makeTempFile();

                    // Space check in bytes: with 500000 available, a 300000-byte file and 100000
                    // already written, 300000 remains after the copy, and the task ends if that is
                    // below the configured minimum; a size or space of -1 skips the check.
                    long minimumDriveSpace = NetPlayerPreferencesActivity.getMinimumDriveSpace(context);
                    long availableSpace = tempFileInfo.getDriveSpace(context);
                    if (availableSpace != -1 && item.getFileSize() != -1 && availableSpace - (item.getFileSize() - filePos) < minimumDriveSpace)
                        throw new FatalException(new Exception(context.getString(R.string.not_enough_free_drive_space_error)));

                    // Opens the first resource URL of the metadata; the reader is closed when this
                    // block ends, including on failure.
                    try (ByteStreamReader byteStreamReader = ByteStreamReader.open(context, Uri.parse(metadata.getResources().get(0).getUrl()), null))
                    {
                        long fileSize = byteStreamReader.size();
                        if (filePos != 0)
                        {
                            // If the server's size differs from the saved one, the partial data
                            // cannot be trusted, so the copy restarts at zero and its counted
                            // bytes are removed from the total.
                            if (fileSize != this.currentFileSize)
                            {
                                this.currentCopyFileUri = null;
                                tempFileInfo.delete();

                                totalDownloaded -= filePos;
                                filePos = 0;
                                currentFileDownloaded = 0;
                            }
                            else
                            {
                                byteStreamReader.seek(filePos);
                            }
                        }

                        // The wrapped stream covers the remaining bytes, fileSize minus filePos of
                        // them starting at filePos.
                        try (InputStream in = byteStreamReader.getWrappedInputStream(filePos, fileSize - filePos))
                        {
                            this.currentFileSize = fileSize;
                            // A resume appends to the temporary file; a fresh start writes it from
                            // the beginning.
                            boolean append = filePos != 0;
                            long lastNotificationTime = SystemClock.uptimeMillis();
                            try (OutputStream out = append ? tempFileInfo.appendOutputStream() : tempFileInfo.openOutputStream();)
                            {
                                // Recorded as soon as the output is open, so a cancellation or a
                                // restored task can find and resume or delete this temporary file.
                                this.currentCopyFileUri = tempFileInfo.getUri().toString();
                                this.currentFileDownloaded = filePos;

                                int bytesRead;
                                byte[] buffer = new byte[64 * 1024];
                                // Copies in 64 KiB blocks, updating both counters per block;
                                // progress is reported about once a second and cancellation is
                                // checked after every block.
                                while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1)
                                {
                                    out.write(buffer, 0, bytesRead);
                                    currentFileDownloaded += bytesRead;
                                    totalDownloaded += bytesRead;
                                    long now = SystemClock.uptimeMillis();
                                    if (now - lastNotificationTime > 1000)
                                    {
                                        lastNotificationTime = now;
                                        notifyProgress();
                                    }

                                    if (isCancelled())
                                        throw new InterruptedException();
                                }
                            }
                        }
                    }

                    // The temporary file becomes the final file only after the whole stream has
                    // been copied.
                    tempFileInfo.rename(dstFile.getFileName());

                    try
                    {
                        String contentType = item.getContentType();
                        // Artwork items are written but not passed to the media scanner.
                        if (!"object.item.imageItem.metadata".equals(contentType))
                        {
                            // Uses the MIME type from the metadata resource and waits until the
                            // scanner reports completion.
                            addToMediaProvider(context, metadata.getResources().get(0).getMimeType(), tempFileInfo);
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupted scanner wait stops downloadItems without advancing; on
                        // the next run the renamed file exists and the item counts as existing.
                        return false;
                    }
                    catch (Exception ex)
                    {
                        // A scanner failure is reported, but the file is kept and the item counts
                        // as handled, not as a successful download.
                        addError(context, item, ex);
                        return true;
                    }


                    ++numberOfSuccessfulDownloads;
                    setRetrying(false);

                    return true;
                }
            }
            catch (InterruptedException ex)
            {
                // Handled by the cancellation check below.
            }
            catch (FatalException ex)
            {
                // Fatal errors skip the remaining attempts and propagate to downloadItems.
                throw ex;
            }
            catch (Exception ex)
            {
                // Kept so the last error can be reported if every attempt fails.
                lastException = ex;
            }

            // A pause keeps the temporary file and counters for a later resume; any other
            // cancellation deletes the file and resets the per-file count.
            if (isCancelled())
            {
                if (!isPaused())
                {
                    if (currentCopyFileUri != null)
                    {
                        try
                        {
                            AndroidFile tempFileInfo = AndroidFile.fromUri(context, Uri.parse(currentCopyFileUri));
                            tempFileInfo.delete();
                        }
                        catch (Exception e)
                        {
                            Log.e("DownloadTask", "Failed to delete temporary file.", e);
                        }

                        currentCopyFileUri = null;
                        currentFileDownloaded = 0;
                    }
                }
                else
                    notifyProgress();
                throw new InterruptedException();
            }

            // Marks the retry so notifyProgress shows it, then sleeps; an interrupt during the
            // sleep ends the item with InterruptedException.
            setRetrying(true);
            notifyProgress();

            // In case it was a transient failure, wait before retrying.
            Thread.sleep(5 * 1000);
        }
        // After the last attempt the item is abandoned with its final error, and true lets the
        // task move on to the next item.
        setRetrying(false);
        addError(context, item, lastException);
        return true;
    }

    private boolean isCancelled()
    {
        if (cancellationManager != null)
            return cancellationManager.isCancelled();
        return false;
    }

    private void addToMediaProvider(Context context, String mimeType, AndroidFile info) throws InterruptedException
    {
        // Only regular files are scanned; anything else returns at once.
        if (info.isFile())
        {
            // Without a listener the wait is treated as interrupted, which makes downloadItem
            // return false.
            if (statusListener == null)
                throw new InterruptedException();

            final Object completeSync = new Object();
            // The scanner is given the path portion of the file's URI.
            String localFilePath = info.getUri().getPath();
            final Ref<Boolean> complete = new Ref<>(false);
            String scheme = info.getUri().toString();
            // The callback sets the flag and wakes the waiter under completeSync, so it works from
            // whichever thread the scanner uses.
            MediaScannerConnection.scanFile(context, new String[]{localFilePath}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    synchronized (completeSync)
                    {
                        complete.value = true;
                        completeSync.notify();
                    }
                }
            });

            synchronized (completeSync)
            {
                // Waits in a loop on the flag, so a callback that arrives before the wait or a
                // spurious wake-up is handled; an interrupt while waiting throws
                // InterruptedException to the caller.
                while (!complete.value)
                    completeSync.wait();
            }
        }
    }

    private long processContentRange(Response response, long fileStart) throws IOException
    {
        String contentRangeHeader = response.header("Content-Range");
        if (contentRangeHeader != null)
        {
            ResponseContentRange contentRange = ResponseContentRange.parse(contentRangeHeader);
            if (contentRange != null && contentRange.getRangeStart(0) == fileStart)
                return contentRange.getRangeEnd(0);
        }
        throw new IOException("Invalid Range response: " + (contentRangeHeader == null ? "null" : contentRangeHeader));
    }

    private FileLocation getFileFromMetadata(Context context, TrackMetadata metadata) throws IOException
    {
        // Wraps the metadata in a MediaItem so the same path rules used during scanning pick the
        // destination, keeping scan signatures and download paths in step.
        MediaItem metadataItem = new MediaItem(metadata);
        return getFileNameFromMediaItem(context, metadataItem);
    }

    private FileLocation getFileNameFromMediaItem(Context context, MediaItem item) throws IOException
    {
        // SMB items keep their share folder layout; other sources are laid out by metadata.
        if (item.isSmbDevice())
            return getFileNameFromSmbMediaItem(context, item);
        else
            return getFileNameFromUpnpMediaItem(context, item);
    }

    private FileLocation getFileNameFromSmbMediaItem(Context context, MediaItem item) throws IOException
    {
        String mimeType = item.getMimeType();

        if (!item.isSmbDevice())
            throw new IllegalArgumentException("Not an SMB media item.");
        SmbPath path = SmbPath.parse(item.getNodeID());

        // Initialised only for definite assignment, since the compiler cannot tell that
        // throwUnsupportedMimeTypeException always throws.
        AndroidFile baseDirectory = null;

        // Audio and artwork items go to music storage, so artwork lands beside its tracks; video
        // and images go to their own roots, and any other type throws.
        if (mimeType.startsWith("audio/") || item.getContentType().startsWith("object.item.imageItem.metadata"))
            baseDirectory = storageHelper.getMusicStorageDirectory();
        else if (mimeType.startsWith("video/"))
            baseDirectory = storageHelper.getMovieStorageDirectory();
        else if (mimeType.startsWith("image/"))
            baseDirectory = storageHelper.getImageStorageDirectory();
        else
            throwUnsupportedMimeTypeException(context, mimeType);

        List<String> subPathBuilder = new ArrayList<>();

        // Layout is root/smb/server/share/folders/file; e.g. server S, share M and segments [Rock,
        // Song.mp3] give music root/smb/S/M/Rock/Song.mp3.
        subPathBuilder.add("smb");

        // Use the server and share names, properly encoded, as the first directories after "smb".
        // Directory segments starting with ".." are rejected; the last segment is used as the file name as is,
        // and is rejected if it starts with ".." or contains a path separator.
        subPathBuilder.add(safeEncodeFileName(path.getServerName()));
        subPathBuilder.add(safeEncodeFileName(path.getShareName()));

        // A path with no segments has no file name and is rejected.
        String[] smbPathSegments = path.getPathSegments();
        if (smbPathSegments.length < 1)
            throwInvalidPathException(context, path);

        // Every segment except the last is a folder; folder names are encoded, so a separator
        // inside one cannot create extra levels.
        for (int i = 0; i < smbPathSegments.length - 1; i++)
        {
            String segment = smbPathSegments[i];
            if (segment.startsWith(".."))
                throwInvalidPathException(context, path);
            subPathBuilder.add(safeEncodeFileName(segment));
        }

        // The file name keeps its original characters, so it is checked for separators and a
        // leading ".." instead of being encoded.
        String fileName = smbPathSegments[smbPathSegments.length - 1];
        if (fileName.startsWith("..") || fileName.indexOf('/') != -1 || fileName.indexOf('\\') != -1)
            throwInvalidPathException(context, path);
        return new FileLocation(baseDirectory, subPathBuilder.toArray(new String[subPathBuilder.size()]), fileName, mimeType);
    }

    private void throwInvalidPathException(Context context, SmbPath path) throws LocalizedIoException
    {
        // Formats the offending path into the localized message; this always throws.
        throw new LocalizedIoException(String.format(context.getString(R.string.illegal_file_path_1spath), path.toString()));
    }

    private FileLocation getFileNameFromUpnpMediaItem(Context context, MediaItem item) throws IOException
    {
        AndroidFile root;
        String[] subDirectories;
        String title;
        String fileExtension;

        String mimeType = item.getMimeType();

        // Audio goes under artist and album folders, with placeholders for a missing artist or
        // album; e.g. album artist AC/DC and album Live give folders AC_2FDC and Live.
        if (mimeType.startsWith("audio/"))
        {
            root = storageHelper.getMusicStorageDirectory();

            String artist = item.getAlbumArtist();
            if (Utility.isNullOrEmpty(artist))
                artist = "Unknown Artist";

            String album = item.getAlbum();
            if (Utility.isNullOrEmpty(album))
                album = "Unknown album";

            subDirectories = new String[2];
            subDirectories[0] = safeEncodeFileName(artist);
            subDirectories[1] = safeEncodeFileName(album);

            title = item.getTitle();
            if (Utility.isNullOrEmpty(title))
                throw new IOException(context.getString(R.string.no_metatadata_title_error));
        }
        else if (mimeType.startsWith("video/"))
        {
            // Videos go straight into movie storage, named by title only.
            root = storageHelper.getMovieStorageDirectory();

            title = item.getTitle();
            if (Utility.isNullOrEmpty(title))
                throw new IOException(context.getString(R.string.no_metatadata_title_error));

            subDirectories = new String[0];
        }
        else if (mimeType.startsWith("image/"))
        {
            root = storageHelper.getImageStorageDirectory();

            title = item.getTitle();
            if (Utility.isNullOrEmpty(title))
                throw new IOException(context.getString(R.string.no_metatadata_title_error));

            // Images get a hyphen and their date appended when one is known, e.g. title Beach and
            // date D give Beach-D, before encoding.
            String date = item.getDate();
            if (!Utility.isNullOrEmpty(date))
                title += '-' + date;
            subDirectories = new String[0];
        }
        else
        {
            throwUnsupportedMimeTypeException(context, mimeType);
            // The call above always throws; this return only satisfies definite assignment of the
            // locals.
            return null;
        }

        // The extension comes from the service's MIME type table; a type without a default
        // extension is rejected.
        fileExtension = getFileExtensionFromMimeType(mimeType);
        if (Utility.isNullOrEmpty(fileExtension))
            throwUnsupportedMimeTypeException(context, mimeType);

        // Only the title is encoded; the extension is appended as returned.
        String fileName = safeEncodeFileName(title);

        return new FileLocation(root, subDirectories, fileName + fileExtension, mimeType);
    }

    private void throwUnsupportedMimeTypeException(Context context, String mimeType)
            throws UnsupportedMimeTypeException
    {
        // The raw MIME type is appended in parentheses after the localized message.
        throw new UnsupportedMimeTypeException(context.getString(R.string.illegal_mime_type_upnp_error) + "(" + mimeType + ")");
    }

    private String getFileExtensionFromMimeType(String mimeType)
    {
        return CopyService.getMimeTypeList().getDefaultExtension(mimeType);
    }

    private String safeEncodeFileName(String input)
    {
        // Reserves room for a few expansions, since each unsafe character grows from one to three
        // characters.
        StringBuilder fileName = new StringBuilder(input.length() + 10);
        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
            UNSAFE_FILE_NAME_CHARACTERS.indexOf(c);
            // NUL characters are dropped.
            if (c == 0)
                continue;

            // Each unsafe character becomes an underscore and two hex digits of its code, e.g. '?'
            // (0x3F) becomes _3F and '_' becomes _5F; every listed character is ASCII, so two
            // digits are enough.
            if (UNSAFE_FILE_NAME_CHARACTERS.indexOf(c) != -1)
            {
                fileName.append("_");
                // Code the character hex-style
                fileName.append(HEX_CHARS.charAt((c >> 4) & 0xf));
                fileName.append(HEX_CHARS.charAt(c & 0xf));
            }
            else
                fileName.append(c);
        }
        return fileName.toString();
    }

    /**
     * Sets the progress field according the item and state.
     */
    private void notifyProgress()
    {
        // Holds the task monitor while building the message so state, counts and lists are read
        // together; the Status lock is taken inside it, giving a fixed order of task then Status.
        synchronized(this)
        {
            boolean progressChanged = false;

            StringBuilder statusMessage = new StringBuilder();
            // The listener supplies the Context for string resources, so it must be set before any
            // progress update.
            Context context = statusListener.getContext();
            if (state == QUEUED_STATE)
            {
                statusMessage.append(context.getString(R.string.download_queued_status));
            }
            else if (state == SCANNING_STATE)
            {
                statusMessage.append(context.getString(R.string.download_scanning_status));
                // Shows the running item count while scanning, with the total size when every size
                // so far is known.
                if (itemList.size() != 0)
                {
                    statusMessage.append(" ");
                    if (totalFileSize != -1)
                    {
                        statusMessage.append(Utility.formatCountString(context, R.array.playlist_items_with_size_ordinal_format_strings, itemList.size(), Utility.formatDisplayBytes(context, totalFileSize)));
                    }
                    else
                        statusMessage.append(Utility.formatCountString(context, R.array.playlist_items_ordinal_format_strings, itemList.size()));
                }
            }
            else if (state == SCANNED_STATE)
            {
                // Only one prefix applies: paused wins over waiting to run, which wins over
                // retrying.
                if (isPaused())
                {
                    statusMessage.append(context.getString(R.string.paused_status));
                    statusMessage.append(" ");
                }
                else if (!currentStatus.isRunning())
                {
                    statusMessage.append(context.getString(R.string.download_queued_status));
                    statusMessage.append(" ");
                }
                else if (isRetrying())
                {
                    statusMessage.append(context.getString(R.string.retrying_download_status));
                    statusMessage.append(" ");
                }

                // A single file shows bytes copied of its size once the size is known; several
                // files show items done of the total.
                if (itemList.size() == 1)
                {
                    if (currentFileSize != 0)
                    {
                        statusMessage.append(String.format(
                                context.getString(R.string.bytes_of_bytes_download_progress),
                                Utility.formatDisplayBytes(context, currentFileDownloaded),
                                Utility.formatDisplayBytes(context, currentFileSize)));
                    }
                }
                else
                {
                    statusMessage.append(
                            String.format(context.getString(R.string.items_of_items_download_progress), currentMediaItem, itemList.size()));
                }

                if (errorList.size() != 0)
                {
                    statusMessage.append(" ");
                    statusMessage.append(Utility.formatCountString(context, R.array.errors_ordinal_status, errorList.size()));
                }
            }
            else // state == COMPLETE
            {
                // A single item gets a message only after the download loop has advanced past it;
                // an empty list, for example after a failed scan, uses the multi-item branch
                // instead.
                if (itemList.size() == 1)
                {
                    if (currentMediaItem == 1)
                    {
                        if (numberOfExistingFiles == 1)
                            statusMessage.append(context.getString(R.string.file_already_downloaded_status));
                        else if (errorList.size() != 0)
                            statusMessage.append(context.getString(R.string.download_failed_status));
                        else
                            statusMessage.append(context.getString(R.string.download_complete_status));
                    }
                }
                else
                {
                    int successful = numberOfSuccessfulDownloads;
                    int existing = numberOfExistingFiles;
                    int errors = errorList.size();

                    // Without errors the message tells apart all skipped, a mix of copied and
                    // skipped, and all copied; with errors it shows failure when nothing was
                    // copied or skipped and otherwise all three counts.
                    if (errors == 0)
                    {
                        if (existing == itemList.size())
                            statusMessage.append(context.getString(R.string.files_already_downloaded_status));
                        else if (existing != 0)
                        {
                            statusMessage.append(String.format(
                                    context.getString(R.string.files_downloaded_with_skips_status),
                                    successful, existing));
                        }
                        else
                        {
                            statusMessage.append(Utility.formatCountString(
                                    context,
                                    R.array.successful_file_download_status,
                                    successful));
                        }
                    }
                    else
                    {
                        if (successful == 0 && existing == 0)
                            statusMessage.append(context.getString(R.string.download_failed_status));
                        else
                        {
                            statusMessage.append(
                                    String.format(
                                            context.getString(R.string.download_mixed_results_status),
                                            errors, successful, existing));
                        }
                    }
                }
            }

            String newMessage = statusMessage.toString();
            int progress = getProgress();

            synchronized (currentStatus)
            {
                // Listeners hear only of real changes to text or percentage; the call is made
                // after the Status lock is released but still under the task monitor.
                if (!newMessage.equals(currentStatus.getStatusMessage()) || progress != currentStatus.getProgress())
                {
                    currentStatus.setStatusMessage(newMessage);
                    currentStatus.setProgress(progress);
                    progressChanged = true;
                }
            }
            if (progressChanged && statusListener != null)
                statusListener.onStatusChanged(this, currentStatus);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order here defines the parcel format read back by the private constructor;
        // transient fields, the success and existing counts, and the listener and cancellation
        // objects are not written.
        out.writeLong(id);
        out.writeParcelable(mediaItem, flags);
        out.writeString(deviceName);
        out.writeInt(state);
        out.writeInt(currentMediaItem);
        out.writeLong(currentFileDownloaded);
        out.writeLong(currentFileSize);
        out.writeString(currentCopyFileUri);
        out.writeLong(totalFileSize);
        out.writeLong(totalDownloaded);
        // Item and error lists are written as typed lists to match createTypedArrayList on the
        // reading side.
        out.writeTypedList(itemList);
        out.writeTypedList(errorList);

        out.writeInt(currentStatus.getProgress());
        out.writeString(currentStatus.getTitle());
        out.writeString(currentStatus.getStatusMessage());
        out.writeInt(currentStatus.isPaused() ? 1 : 0);
        out.writeLong(currentStatus.getTimeStamp());
        out.writeInt(currentStatus.isRunning() ? 1 : 0);
    }

    /**
     * Required by Parcelable to rebuild tasks through the private parcel constructor.
     */
    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>()
    {
        public DownloadTask createFromParcel(Parcel in)
        {
            return new DownloadTask(in);
        }

        public DownloadTask[] newArray(int size)
        {
            return new DownloadTask[size];
        }
    };

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Gets the title of this copy operation.
     *
     * @return The title of this copy operation.
     */
    public String getTitle(Context context)
    {
        // Audio tracks with a known album show it after a slash, e.g. title Intro and album Live
        // give Intro/Live.
        String title = mediaItem.getTitle(context);
        if (mediaItem.isAudioTrack() && !Utility.isNullOrEmpty(mediaItem.getAlbum()))
            title += "/" + mediaItem.getAlbum();
        return title;
    }

    /**
     * Sets the time stamp of the current status.
     * @param sequence The new time stamp.
     */
    void setTimeStamp(long sequence)
    {
        // Unlike the other setters this notifies the listener even when the value is unchanged,
        // and does so while holding the Status lock.
        synchronized(currentStatus)
        {
            currentStatus.setTimeStamp(sequence);
            if (statusListener != null)
                statusListener.onStatusChanged(this, currentStatus);
        }
    }

    /**
     * Gets the progress percentage for display.
     *
     * @return The progress percentage.
     */
    public int getProgress()
    {
        switch (state)
        {
            case QUEUED_STATE:
            case SCANNING_STATE:
                return 0;

            case COMPLETE_STATE:
                return 100;

            case SCANNED_STATE:
                // An empty scanned list has nothing left to do and counts as finished.
                if (itemList.size() == 0)
                    return 100;

                // Byte progress when the total size is known, e.g. 250 of 1000 bytes gives 25.
                if (totalFileSize > 0)
                    return (int) (totalDownloaded * 100 / totalFileSize);

                // With no current file size, progress is by whole items, e.g. index 2 of 4 items
                // gives 50.
                if (currentFileSize == 0)
                    return currentMediaItem * 100 / itemList.size();

                // Otherwise each item is weighted as if it had the current file's size: index 1 of
                // 4 with 100 of 200 bytes gives (200 + 100) * 100 / 800 = 37 in integer
                // arithmetic.
                return (int) ((currentMediaItem * currentFileSize + currentFileDownloaded) * 100 / (
                        currentFileSize * (long) itemList.size()));

            default:
                throw new IllegalStateException("Invalid state.");
        }
    }
}
