/*
 * Exposes media from UPnP content-directory devices, and the local device, to the Storage Access
 * Framework as a document tree: one root whose children are the discovered devices, with each
 * device's containers and items below. The query and open entry points hand their work to
 * executeOffMainThread, which runs an ...Inner method on an AsyncIoTask worker and blocks a
 * main-thread caller until it returns. The Inner methods get the shared DataModelFragment through
 * ensureDataModel, which builds it only on the main thread. For that reason most entry points
 * build it first, before the main thread blocks. Document IDs are slash-joined, URL-encoded path
 * segments handled by ParsedDocumentId, and file and thumbnail bytes reach callers through pipes
 * fed by background tasks.
 */
package com.daltevo.upnpprovider;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.bumptech.glide.request.FutureTarget;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.GlideHost;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.lifecycle.ObservableActivityDelegate;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpnpContentProvider extends DocumentsProvider {
    private final static String TAG = "UpnpC";


    /**
     * Authority used to build the change-notification URIs; clients watching this provider only
     * see the notifications if it matches the authority the provider is registered under.
     */
    private static final String DOCUMENTS_AUTHORITY = "com.daltevo.netplayer.upnp";
    private static final String ROOT_NODE_ID = "$0";
    /**
     * The extra segment lets ParsedDocumentId, which needs at least two segments, accept the root:
     * "$0/0" parses to device "$0" and node "0".
     */
    private static final String ROOT_DOCUMENT_ID = ROOT_NODE_ID+"/0";
    private static final String PATH_SEGMENT_SEPARATOR = "/";
    /**
     * 1000*60*10 = 600000 ms, ten minutes; how long the data model is kept after the most recent
     * call to ensureDataModel.
     */
    private static final long KEEP_ALIVE_TIMEOUT = 1000 * 60 * 10;
    /** The initial time we wait to allow upnp devices time to announce after our service starts up. */
    private static final long INITIAL_ROOT_DOCUMENT_WAIT_TIME = 6*1000;
    /** The time window after which we bail on a request and assume the device or provider has died. */
    private static final long MAXIMUM_DEVICE_WAIT_TIME = 10*1000;


    /** The default columns to return information about a root if no specific
     * columns are requested in a query. */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID,
    };

    /** The default columns to return information about a document if no specific
     * columns are requested in a query. */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE
    };


    /**
     * Created during construction, so it is bound to the looper of the constructing thread;
     * workers' creation requests and the keep-alive release both run on it.
     */
    private Handler handler = new Handler();

    /**
     * Null until first requested and again after the keep-alive release; created under syncLock on
     * the main thread and read by workers.
     */
    private DataModelFragment dataModel;
    private ObservableActivityDelegate activityDelegate;
    private long serviceStartTime;
    /**
     * Guards creation of the data model and is the monitor that workers wait on until it exists.
     */
    private Object syncLock = new Object();
    /**
     * Set once a worker has posted a creation request, so that several waiting workers post only
     * one; cleared when the model is created.
     */
    boolean requestPosted;

    @Override
    public boolean onCreate() {
        // Prompts clients to re-query the roots as soon as the provider is up.
        notifyRootsChanged();
        return true;
    }

    /**
     * FileNotFoundException, and any runtime exception, is carried back from the worker to the
     * caller.
     */
    private interface BackgroundExecutor<T> {
        T execute() throws FileNotFoundException;
    }

    /**
     * Carries a worker's outcome back to the blocked caller; at most one field is set, and the
     * caller reads them only after the worker's notifyAll on the same monitor, which also makes
     * the writes visible.
     */
    private static class BackgroundResultHolder<T> {
        T value;
        FileNotFoundException exception;
        RuntimeException runtimeException;
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    @Override
    public AssetFileDescriptor openDocumentThumbnail(final String documentId, final Point sizeHint, final CancellationSignal signal) throws FileNotFoundException {
        // Builds the data model while this thread is still free; otherwise the worker would post
        // creation back to the handler while this thread sits blocked in executeOffMainThread.
        if (isMainThread())
            ensureDataModel();
        return executeOffMainThread(new BackgroundExecutor<AssetFileDescriptor>() {
            @Override
            public AssetFileDescriptor execute() throws FileNotFoundException {
                return openDocumentThumbnailInner(documentId, sizeHint, signal);
            }});
    }

    /**
     * Loads the item's artwork through Glide at sizeHint, encodes it as PNG in memory, and returns
     * the read end of a pipe that a background task fills with those bytes; the declared length
     * equals the encoded byte count.
     */
    public AssetFileDescriptor openDocumentThumbnailInner(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        GlideHost glideHost = new GlideHost(getContext(), ensureDataModel());
        ParsedDocumentId parsedDocumentId = new ParsedDocumentId(documentId);
        MediaItem mediaItem = getMediaItem(parsedDocumentId);
        ArtworkResource artworkResource = mediaItem.getArtworkResource();
        String artworkUrl = artworkResource == null ? null :
                artworkResource.getUrl();
        FutureTarget<Bitmap> futureTarget = glideHost.with()
                .asBitmap()
                .load(artworkUrl).submit(sizeHint.x, sizeHint.y);
        byte[] myBytes;
        try {
            // Blocks this worker until Glide delivers or fails; any failure, including an
            // interrupt, becomes the FileNotFoundException below.
            Bitmap bitmap = futureTarget.get();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, stream); //100-best quality
            myBytes = stream.toByteArray();
        } catch (Exception exception) {
            // The documentProvider says to throw this exception if we fail to get the bitmap.
            throw new FileNotFoundException("Thumbnail conversion failed.");
        } finally {
            // Releases Glide's request on every path; on success the bitmap is already encoded
            // into myBytes when this runs.
            glideHost.with().clear(futureTarget);
        }


        ParcelFileDescriptor descriptor = null;
        try {
            // Element 0 is the read end handed to the caller, element 1 the write end kept by the
            // writer task.
            final ParcelFileDescriptor[] pair = ParcelFileDescriptor.createReliablePipe();
            descriptor = pair[0];
            final ParcelFileDescriptor sender = pair[1];
            AssetFileDescriptor result = new AssetFileDescriptor(descriptor, 0, myBytes.length);
            // Writing happens on another thread because a pipe's buffer is bounded, and a large
            // PNG written here could block until a reader drains it, which cannot happen before
            // this method returns the descriptor.
            new AsyncIoTask() {
                @Override
                protected void doInBackground() throws Exception {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(sender.getFileDescriptor());
                        outputStream.write(myBytes);
                        outputStream.close();
                    } finally {
                        // Closing the write end lets the reader see end of stream; it runs even if
                        // the write throws.
                        sender.close();
                    }
                }

                @Override
                protected void onPostExecute() {
                }

                @Override
                protected void onPostExecuteException(Exception e) {
                }
            }.execute();
            return result;
        } catch (IOException e) {
            // Only pipe creation can throw here; the read end is closed if it exists before the
            // document is reported missing.
            if (descriptor!=null)
            try {
                descriptor.close();
            } catch (IOException ex) {
                // we failed. nothing else to do.
            }
            throw new FileNotFoundException();
        }
    }


    /**
     * On the main thread, runs the executor on an AsyncIoTask worker and blocks until it finishes,
     * rethrowing what it threw; on any other thread it runs inline.
     */
    private static <T> T executeOffMainThread(BackgroundExecutor<T> executor) throws FileNotFoundException {
        if (isMainThread()) {
            final BackgroundResultHolder<T> result = new BackgroundResultHolder<>();
            // The caller holds the monitor until wait() releases it, and the worker's notifyAll
            // needs the same monitor, so the notification cannot fire before the caller is waiting
            // and be lost.
            synchronized (result) {
                new AsyncIoTask() {
                    @Override
                    protected void doInBackground() throws Exception {
                        try {
                            result.value = executor.execute();
                        } catch (FileNotFoundException e) {
                            result.exception = e;
                        } catch (RuntimeException e) {
                            result.runtimeException = e;
                        } finally {
                            synchronized (result) {
                                result.notifyAll();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                    }

                    @Override
                    protected void onPostExecuteException(Exception e) {
                    }
                }.execute();
                try {
                    result.wait();
                } catch (InterruptedException e) {
                }
            }

            // Checked exception first, then runtime; the worker sets at most one of them.
            if (result.exception != null)
                throw result.exception;
            if (result.runtimeException != null)
                throw result.runtimeException;

            return result.value;
        } else {
            // We can execute this synchronously.
            return executor.execute();
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(final String documentId, final String mode, final CancellationSignal signal) throws FileNotFoundException {
        // As in openDocumentThumbnail, builds the data model before the main thread blocks on the
        // worker.
        if (isMainThread())
            ensureDataModel();
        return executeOffMainThread(new BackgroundExecutor<ParcelFileDescriptor>() {
            @Override
            public ParcelFileDescriptor execute() throws FileNotFoundException {
                return openDocumentInner(documentId, mode, signal);
            }});
    }

    /**
     * Resolves the document to track metadata, then opens a local item as a file and anything else
     * by streaming its first resource URL over HTTP. Every failure, including a vanished device,
     * is reported as FileNotFoundException.
     */
    public ParcelFileDescriptor openDocumentInner(final String documentId, final String mode,
                                                  final CancellationSignal signal) throws FileNotFoundException {
        try {
            ensureDataModel();
            ParsedDocumentId parsedDocumentId = new ParsedDocumentId(documentId);
            // May poll for up to MAXIMUM_DEVICE_WAIT_TIME while the device's provider appears.
            IMediaItemProvider provider = getProvider(parsedDocumentId.deviceId);
            // The device info is only checked for presence; a device the data model no longer
            // lists counts as missing.
            ClientDeviceInfo info = dataModel.getContentDirectoryDeviceInfo(parsedDocumentId.deviceId);
            if (info == null)
                throw new FileNotFoundException();
            TrackMetadata trackMetadata = null;
            try {
                trackMetadata = provider.getTrackMetadata(getContext(), parsedDocumentId.getNodeId());
            } catch (Exception e) {
                throw new FileNotFoundException(); // device must have disappeared.
            }
            if (trackMetadata == null)
                throw new FileNotFoundException();

            if (trackMetadata.isLocalDevice()) {
                File file = LocalMediaItemProvider.getFile(getContext(), parsedDocumentId.getNodeId());
                return openFile(file);
            } else {
                // Only the first resource is used; an empty resource list throws here, and the
                // outer catch converts it.
                Uri uri = Uri.parse(trackMetadata.getResources().get(0).getUrl());
                return openUri(uri, signal);
            }
        } catch(Exception e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * The file is always opened read-only.
     */
    private ParcelFileDescriptor openFile(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }


    /**
     * Issues a blocking GET and returns the read end of a pipe whose write end a background task
     * fills from the response body in 16 KiB chunks. The body stream is closed by the copy task,
     * by cancellation, or by the error paths here.
     */
    private ParcelFileDescriptor openUri(final Uri uri, final CancellationSignal signal) throws FileNotFoundException {
        try {
            OkHttpClient client = OkHttpClientInstance.getInstance();
            final Request request = new Request.Builder()
                    .url(uri.toString())
                    .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(getContext()))
                    .build();
            Response response = client.newCall(request).execute();
            // Only an exact 200 is accepted, so other success codes such as 206 are rejected too;
            // the body is closed first so the connection is released.
            if (!response.isSuccessful() || response.code()!=HttpStatus.SC_OK) {
                if (response.body()!=null)
                    response.body().close();
                throw new FileNotFoundException();
            }

            ResponseBody body = response.body();

            final InputStream bodyStream = OkHttpClientInstance.wrapInputStream(body, body.byteStream());

            // A signal that is already cancelled returns null without creating a pipe. Otherwise a
            // later cancel closes the body stream, which makes the copy loop's read fail and end
            // the transfer.
            if (signal!=null) {
                if (signal.isCanceled()) {
                    try {
                        bodyStream.close();
                    } catch(IOException e) {
                        // nothing to do.
                    }
                    return null;
                }
                signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        try {
                            bodyStream.close();
                        } catch (IOException e) {
                            // nothing to do.
                        }
                    }});
            }

            ParcelFileDescriptor descriptor = null;
            try {
                ParcelFileDescriptor[] pair = ParcelFileDescriptor.createReliablePipe();
                descriptor = pair[0];
                final ParcelFileDescriptor sender = pair[1];
                final byte[] bytes = new byte[16*1024];
                new AsyncIoTask() {
                    @Override
                    protected void doInBackground() throws Exception {
                        try (FileOutputStream outputStream = new FileOutputStream(sender.getFileDescriptor())) {
                            while (true) {
                                // read returns -1 only at end of body; each chunk is written with
                                // its exact readCount, so stale buffer bytes never reach the
                                // output.
                                int readCount = bodyStream.read(bytes, 0, bytes.length);
                                if (readCount == -1) {
                                    break;
                                } else {
                                    outputStream.write(bytes, 0, readCount);
                                }
                            }

                            outputStream.flush();
                        } catch (Exception e) {
                            // the reader went away or the transfer failed; nothing to do.
                        } finally {
                            // The listener is removed before closing so a later cancel does
                            // nothing to a finished transfer; closing sender gives the reader end
                            // of stream.
                            if (signal!=null)
                                signal.setOnCancelListener(null);
                            try {
                                bodyStream.close();
                            } catch (IOException e) {
                                // nothing to do.
                            }
                            sender.close();
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                    }

                    @Override
                    protected void onPostExecuteException(Exception e) {
                    }
                }.execute();

                return descriptor;
            } catch (Exception e) {
                // Pipe or task setup failed: close whatever was opened and let the outer catch
                // convert the error.
                if (descriptor!=null)
                    descriptor.close();
                if (bodyStream!=null)
                    bodyStream.close();
                throw e;
            }
      } catch (Exception e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Parses a document ID made of slash-separated, URL-encoded segments: the root's two segments,
     * then the device ID, then the node path. "$0/0/dev1/5" yields device "dev1" and node "5", and
     * the root ID "$0/0" yields device "$0" and node "0".
     */
    private class ParsedDocumentId {
        /**
         * Used only by getParent, which fills the fields directly.
         */
        private ParsedDocumentId() {}
        public ParsedDocumentId(String documentId) throws FileNotFoundException {
            try {
                pathSegments = documentId.split(PATH_SEGMENT_SEPARATOR);
                // Fewer than two segments, such as a bare "$0", is rejected; any parse failure,
                // including a null ID, surfaces as FileNotFoundException.
                if (pathSegments.length < 2)
                    throw new FileNotFoundException();
                for (int i = 0; i < pathSegments.length; i++) {
                    pathSegments[i] = URLDecoder.decode(pathSegments[i], "UTF-8");
                }
                // Only the two-segment root ID has no device segment, so its first segment is
                // taken as the device ID.
                if (pathSegments.length == 2) {
                    deviceId = pathSegments[0];
                } else {
                    deviceId = pathSegments[2];
                }
                nodeId = pathSegments[pathSegments.length - 1];
            }catch (Exception e) {
                throw new FileNotFoundException();
            }
        }
        /**
         * Re-encodes this ID's segments and appends the item's node ID, adding the item's device
         * ID first when this is the root. With parent "$0/0", device "dev1" and node "5" it
         * returns "%240/0/dev1/5"; with parent "$0/0/dev1/5" and node "7" it returns
         * "%240/0/dev1/5/7".
         */
        public String getChildId(MediaItem item) throws FileNotFoundException {
            StringBuilder builder = new StringBuilder();
            try {
                for (int i = 0; i < pathSegments.length; i++) {
                    builder.append(URLEncoder.encode(pathSegments[i], "UTF-8")).append(PATH_SEGMENT_SEPARATOR);
                }
                if (pathSegments.length == 2) {
                    // Children of the root document also carry the device id.
                    builder.append(URLEncoder.encode(item.getDeviceID(), "UTF-8")).append(PATH_SEGMENT_SEPARATOR);
                }
                builder.append(URLEncoder.encode(item.getNodeID(), "UTF-8"));
            }catch (Exception e) {
                throw new FileNotFoundException();
            }
            return builder.toString();
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getNodeId() {
            return nodeId;
        }

        private String deviceId;
        private String nodeId;
        private String[] pathSegments;

        /**
         * True when this ID's decoded segments are a strict prefix of the other's, so a document
         * is never its own child and an ancestor at any depth counts.
         */
        public boolean isChild(ParsedDocumentId parsedDocumentId) {
            if (pathSegments.length >= parsedDocumentId.pathSegments.length)
                return false;
            for (int i=0; i<pathSegments.length; i++) {
                if (!pathSegments[i].equals(parsedDocumentId.pathSegments[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Drops the last segment and sets deviceId from the first remaining one. makeCursor only
         * calls getChildId on the result, which uses pathSegments alone, so the parent of
         * "$0/0/dev1/5" plus item node "5" rebuilds the same ID.
         */
        public ParsedDocumentId getParent() {
            // Return our parent
            String[] pathSegments = new String[this.pathSegments.length-1];
            for (int i=0; i<pathSegments.length; i++) {
                pathSegments[i] = this.pathSegments[i];
            }
            ParsedDocumentId parsedDocumentId = new ParsedDocumentId();
            parsedDocumentId.deviceId = pathSegments[0];
            if (pathSegments.length>=2)
                parsedDocumentId.nodeId = pathSegments[pathSegments.length-1];
            parsedDocumentId.pathSegments = pathSegments;
            return parsedDocumentId;
        }
    }

    /**
     * Needs dataModel to be non-null; each caller has called ensureDataModel first. An interrupted
     * sleep is reported the same way as a missing device.
     */
    private IMediaItemProvider getProvider(String deviceId) throws FileNotFoundException {
        long endTime = SystemClock.uptimeMillis() + MAXIMUM_DEVICE_WAIT_TIME;
        // Poll until the device's provider shows up, giving up after MAXIMUM_DEVICE_WAIT_TIME
        // or immediately when called on the main thread.
        while (true) {
            IMediaItemProvider provider = dataModel.getMediaProvider(deviceId);
            if (provider != null) {
                return provider;
            }
            if (SystemClock.uptimeMillis() - endTime < 0 && !isMainThread()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new FileNotFoundException("Device not found.");
                }
            } else {
                throw new FileNotFoundException("Device not found.");
            }
        }
    }

    /**
     * Returns the shared data model, creating it if needed, and pushes back the release timer on
     * every call. Creation happens only on the main thread; a worker posts one creation request to
     * the handler and waits on syncLock until the model appears.
     */
    private DataModelFragment ensureDataModel() throws FileNotFoundException {
        try {
            restartShutdownTimer();
            if (isMainThread()) {
                synchronized (syncLock) {
                    if (dataModel == null) {
                        activityDelegate = new ObservableActivityDelegate();
                        activityDelegate.setCreated(true);
                        activityDelegate.setAttached(true, getContext());
                        // The delegate is marked created and attached with the provider's context
                        // before the fragment is built on it; releaseActivityDelegate reverses
                        // both steps.
                        DataModelFragment fragment = DataModelFragment.createInstance(activityDelegate, false);
                        requestPosted = false;
                        setDataModel(fragment);
                        // Wakes every worker waiting in the branch below.
                        syncLock.notifyAll();
                    }
                }
            } else {
                // The loop covers spurious wakeups, and the check under the lock avoids waiting
                // when the model appeared between the outer check and taking the lock.
                while (dataModel == null) {
                    synchronized (syncLock) {
                        if (dataModel != null) {
                            break;
                        }
                        if (!requestPosted) {
                            requestPosted = true;
                            handler.post(new Runnable() {
                                public void run() {
                                    // this method will get called on our main thread, which will be fast. It will
                                    // ensure that request gets fulfilled.
                                    try {
                                        ensureDataModel();
                                    } catch (FileNotFoundException e) {
                                        // impossible to happen on the UI thread.
                                    }
                                }
                            });
                        }
                        // Releases syncLock while waiting so the main thread can take it to create
                        // the model.
                        syncLock.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new FileNotFoundException();
        }
        return dataModel;
    }

    /**
     * While true, device add and remove callbacks send no change notifications.
     */
    boolean ignoreDeviceNotifications;

    /**
     * Swaps in a new data model, first releasing the previous activity delegate when a model was
     * set; null, from the keep-alive release, only tears down. A new model gets a fresh start time
     * for the initial device wait and an observer that notifies clients of device changes.
     */
    private void setDataModel(final DataModelFragment dataModel) {
        if (this.dataModel!=null) {
            releaseActivityDelegate();
        }
        this.dataModel = dataModel;

        if (this.dataModel!=null) {
            serviceStartTime = SystemClock.uptimeMillis();
            // Callbacks that arrive while the observer is being registered are ignored; the single
            // notification below covers them.
            ignoreDeviceNotifications = true;
            dataModel.addContentDirectoryDeviceObserver(new AvailableDevices.SimpleDeviceListObserver() {
                @Override
                public void onUpnpDeviceAdded(String udn, ClientDeviceInfo clientDeviceInfo) {
                    if (!ignoreDeviceNotifications)
                        notifyRootDocumentsChanged();

                }

                @Override
                public void onUpnpDeviceRemoved(String udn) {
                    if (!ignoreDeviceNotifications)
                        notifyRootDocumentsChanged();
                }
            });
            ignoreDeviceNotifications = false;
            notifyRootDocumentsChanged();  // this will trigger a new round of queries.
        }
    }

    /**
     * Notifies the root document, its child listing and the roots list, so clients re-read the
     * device list.
     */
    private void notifyRootDocumentsChanged() {
        Uri uri = DocumentsContract.buildDocumentUri(DOCUMENTS_AUTHORITY, ROOT_DOCUMENT_ID);
        getContext().getContentResolver().notifyChange(uri, null);

        uri = DocumentsContract.buildChildDocumentsUri(DOCUMENTS_AUTHORITY, ROOT_DOCUMENT_ID);
        getContext().getContentResolver().notifyChange(uri, null);

        uri = DocumentsContract.buildRootsUri(DOCUMENTS_AUTHORITY);
        getContext().getContentResolver().notifyChange(uri, null);
    }


    private void notifyRootsChanged() {
        Uri uri = DocumentsContract.buildRootsUri(DOCUMENTS_AUTHORITY);
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Reverses the attach and create steps from ensureDataModel and drops the delegate; does
     * nothing if none is held.
     */
    private void releaseActivityDelegate() {
        if (activityDelegate!=null) {
            activityDelegate.setAttached(false, null);
            activityDelegate.setCreated(false);
            activityDelegate = null;
        }
    }

    /**
     * Posted by restartShutdownTimer; once it runs, the next ensureDataModel builds a new model.
     */
    private Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            setDataModel(null);
        }
    };


    /**
     * Removing before reposting keeps a single pending release, so the model lives
     * KEEP_ALIVE_TIMEOUT past its most recent use.
     */
    private void restartShutdownTimer() {
        handler.removeCallbacks(releaseRunnable);
        handler.postDelayed(releaseRunnable, KEEP_ALIVE_TIMEOUT);
    }

    private String makeDocumentId(MediaItem item) {
         return item.getDeviceID() + "!" + item.getNodeID();
    }

    /**
     * Needs no data model, so nothing is prepared on the main thread before the worker runs.
     */
    @Override
    public Cursor queryRoots(final String[] projection) throws FileNotFoundException {
        return executeOffMainThread(new BackgroundExecutor<Cursor>() {
            @Override
            public Cursor execute() throws FileNotFoundException {
                return queryRootsInner(projection);
            }});
    }

    /**
     * Returns one root row whose document is ROOT_DOCUMENT_ID, with the supported image, audio and
     * video MIME types as a newline-separated list and the flag that enables isChildDocument.
     */
    public Cursor queryRootsInner(String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(resolveRootProjection(projection), 1);
        if (!isUserLoggedIn())
            return result;

        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_NODE_ID);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.upnp_provider_name));
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID);
        row.add(Root.COLUMN_MIME_TYPES, "image/*\naudio/*\nvideo/*");
        row.add(Root.COLUMN_ICON, R.drawable.ic_upnp_device);
        return result;
    }

    private String[] resolveRootProjection(String[] projection) {
        return projection == null ? DEFAULT_ROOT_PROJECTION : projection;
    }


    @Override
    public Cursor queryDocument(final String documentId, final String[] projection) throws FileNotFoundException {
        // The root document is answered without the data model, so only other IDs build it here
        // before the main thread blocks.
        if (isMainThread() && !ROOT_DOCUMENT_ID.equals(documentId))
            ensureDataModel();
        return executeOffMainThread(new BackgroundExecutor<Cursor>() {
            @Override
            public Cursor execute() throws FileNotFoundException {
                return queryDocumentInner(documentId, projection);
            }});
    }


    /**
     * Returns a single-row cursor. A non-root row is built through the parent ID, so getChildId
     * regenerates the row's document ID and it matches the ID the item has in its parent's
     * listing.
     */
    public Cursor queryDocumentInner(String documentId, String[] projection) throws FileNotFoundException {
        ParsedDocumentId parsedDocumentId = new ParsedDocumentId(documentId);
        if (ROOT_DOCUMENT_ID.equals(documentId)) {
            return queryRootDocument(parsedDocumentId, projection);
        }

        ensureDataModel();
        MediaItem item = getMediaItem(parsedDocumentId);
        // A failed HEAD request throws, so the whole query fails rather than returning the row
        // without a size.
        if (!item.isContainer() && item.getFileSize()<=0 && !item.isLocalDevice()) {
            // If the UPNP server didn't provide us data for a file size, but we have a uri,
            // we can try to get the file length that way.
            item.setFileSize(getFileSizeFromUrl(item));
        }
        MediaItemList list = new MediaItemList();
        list.add(item);
        return makeCursor(parsedDocumentId.getParent(), list, projection);
    }

    /**
     * Sends a HEAD request to the item's first resource URL and returns its Content-Length, or -1
     * when there is no resource or no header; "Content-Length: 1048576" returns 1048576. A non-200
     * response, a malformed length or any other error becomes FileNotFoundException.
     */
    private long getFileSizeFromUrl(MediaItem item) throws FileNotFoundException {
        try {
            OkHttpClient client = OkHttpClientInstance.getInstance();
            IMediaItemProvider mediaItemProvider = getProvider(item.getDeviceID());

            ClientDeviceInfo info = dataModel.getContentDirectoryDeviceInfo(item.getDeviceID());

            TrackMetadata metadata = mediaItemProvider.getTrackMetadata(getContext(), item.getNodeID());
            if (metadata.getResources()==null || metadata.getResources().size()==0) {
                // If it only exists locally, we can't get the size outside of getting the bytes.
                return -1;
            }
            String url = metadata.getResources().get(0).getUrl();
            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(getContext()))
                    .head()
                    .build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.code()!=HttpStatus.SC_OK) {
                    throw new FileNotFoundException();
                }
                String contentLength = response.header("Content-Length");
                if (contentLength == null)
                    return -1;
                return Long.parseLong(contentLength);
            } finally {
                // The body is closed on every path, including the early return of -1, so the
                // connection is released.
                if (response.body()!=null)
                    response.body().close();
            }
        } catch (Exception e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Fetches the item from its device's provider, waiting for that provider as getProvider does;
     * provider errors become FileNotFoundException.
     */
    private MediaItem getMediaItem(ParsedDocumentId parsedDocumentId) throws FileNotFoundException {
        IMediaItemProvider mediaItemProvider = getProvider(parsedDocumentId.getDeviceId());
        try {
            return mediaItemProvider.getMediaItem(getContext(), parsedDocumentId.getDeviceId(), parsedDocumentId.getNodeId(), 32);
        } catch (Exception e) {
            throw new FileNotFoundException("MediaItem not found.");
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            ParsedDocumentId parsedParentDocumentId = new ParsedDocumentId(parentDocumentId);
            return parsedParentDocumentId.isChild(new ParsedDocumentId(documentId));
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the root row without touching the data model: a directory named after the provider,
     * with size 0 and no flags.
     */
    private Cursor queryRootDocument(ParsedDocumentId parsedDocumentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        if (!isUserLoggedIn())
            return result;

        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID);
        row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(R.string.upnp_provider_name));
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_ICON, R.drawable.ic_upnp_device);
        row.add(Document.COLUMN_SIZE, 0);
        row.add(Document.COLUMN_FLAGS, 0);
        return result;
    }

    /**
     * Checks run in order, so an item that is both a device and a container gets the device icon;
     * albums share the folder icon, and anything unmatched gets the generic document icon.
     */
    private int getDocumentIcon(MediaItem item) {
        if (item.isDevice()) {
            return R.drawable.ic_upnp_device;
        } else if (item.isContainer()) {
            return R.drawable.tv_folder;
        }else if (item.isAudioAlbum()) {
            return R.drawable.tv_folder;
        } else if (item.isAudioTrack()) {
            return androidx.mediarouter.R.drawable.ic_audiotrack_light;
        } else if (item.isVideo()) {
            return R.drawable.ic_video;
        } else if (item.isImage()) {
            return R.drawable.ic_image;
        }
        return R.drawable.tv_document;
    }


    /**
     * Lists each content-directory device in the data model as one child row, after waiting until
     * INITIAL_ROOT_DOCUMENT_WAIT_TIME has passed since the model was created. A model built 2 s
     * earlier makes the loop sleep about 4 s in 100 ms steps; an interrupt ends the wait early.
     */
    private Cursor queryRootChildDocuments(ParsedDocumentId parsedDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        ensureDataModel();

        // We always wait a while after service startup, to give upnp devices a chance to announce.
        while (true) {
            if ((SystemClock.uptimeMillis() - serviceStartTime) > INITIAL_ROOT_DOCUMENT_WAIT_TIME)
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        List<ClientDeviceInfo> devices = dataModel.getContentDirectoryDevices();
        MediaItemList list = new MediaItemList();
        for (ClientDeviceInfo device : devices) {
            MediaItem item = new MediaItem(device);
            list.add(item);
        }
        return makeCursor(parsedDocumentId, list, projection);
    }

    @Override
    public Cursor queryChildDocuments(final String parentDocumentId, final String[] projection, final String sortOrder) throws FileNotFoundException {
        // Same main-thread preparation as the other entry points.
        if (isMainThread())
            ensureDataModel();
        return executeOffMainThread(new BackgroundExecutor<Cursor>() {
            @Override
            public Cursor execute() throws FileNotFoundException {
                return queryChildDocumentsInner(parentDocumentId, projection, sortOrder);
            }});
    }

    /**
     * The root's children come from the device list; any other parent is enumerated through its
     * device's provider, waiting for that provider if needed.
     */
    public Cursor queryChildDocumentsInner(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        ensureDataModel();

        ParsedDocumentId parsedDocumentId = new ParsedDocumentId(parentDocumentId);
        if (ROOT_DOCUMENT_ID.equals(parentDocumentId)) {
            return queryRootChildDocuments(parsedDocumentId, projection, sortOrder);
        }
        IMediaItemProvider mediaItemProvider = getProvider(parsedDocumentId.getDeviceId());
        MediaItemList list;
        try {
            list = mediaItemProvider.getMediaItemList(getContext(), parsedDocumentId.getDeviceId(), parsedDocumentId.getNodeId(), 32);
        } catch (Exception e) {
            throw new FileNotFoundException("Failed to enumerate items. ");
        }
        return makeCursor(parsedDocumentId, list, projection);
    }

    /**
     * Builds one row per item, with IDs derived from parsedDocumentId through getChildId. Size is
     * added only when positive, so an unknown size stays empty. Only device rows get a summary,
     * taken from the item's album field, and flags stay 0 so no optional operations are
     * advertised.
     */
    private Cursor makeCursor(ParsedDocumentId parsedDocumentId, MediaItemList list, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

        if (!isUserLoggedIn())
            return result;

        for (MediaItem item : list) {
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, parsedDocumentId.getChildId(item));
            if (item.isDevice()) {
                row.add(Document.COLUMN_SUMMARY, item.getAlbum());
            }
            row.add(Document.COLUMN_DISPLAY_NAME, item.getTitle());
            row.add(Document.COLUMN_ICON, getDocumentIcon(item));
            if (item.getFileSize() > 0) {
                row.add(Document.COLUMN_SIZE, item.getFileSize());
            }
            if (item.isContainer()) {
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_FLAGS, 0);
            } else {
                row.add(Document.COLUMN_MIME_TYPE, item.getMimeType());
                row.add(Document.COLUMN_FLAGS, 0);
            }
        }
        return result;
    }


    private String[] resolveDocumentProjection(String[] projection) {
        return projection == null ? DEFAULT_DOCUMENT_PROJECTION : projection;
    }

    /**
     * Always true, so the login checks in the query methods never produce an empty cursor.
     */
    private boolean isUserLoggedIn() {
        return true;
    }

}
