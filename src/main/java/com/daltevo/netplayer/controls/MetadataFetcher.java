/*
 * Runs metadata lookups for media items on one background thread and posts each result or error to
 * a callback through a Handler. create attaches the data model and starts the thread,
 * fetchMetadata queues work and destroy ends it. The queue, the suspended and destroyed flags and
 * each request's callback are changed under the threadSignal lock. A notify on that lock wakes the
 * thread for a new request, resume, destroy or an added device. The head request stays queued
 * while it is being fetched, so it can still be cancelled then.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.os.Handler;

import com.daltevo.media.AvailableDevices;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.util.LinkedList;

public class MetadataFetcher
{
    private Context context;
    private DataModelFragment fragment;
    /**
     * currentDeviceID names the device that the cached mediaProvider serves, and both are used
     * only by the background thread.
     */
    private String deviceID, currentDeviceID;
    private IMediaItemProvider mediaProvider;
    /**
     * Created with the looper of the thread that constructs the fetcher, so that thread needs a
     * Looper and receives every callback.
     */
    private Handler handler = new Handler();
    private LinkedList<Request> requestQueue = new LinkedList<>();
    private Object threadSignal = new Object();
    private boolean destroyed;
    private volatile boolean suspended;

    private AvailableDevices.DeviceListObserver deviceObserver = new AvailableDevices.SimpleDeviceListObserver()
    {
        @Override
        public void onUpnpDeviceRemoved(String deviceId)
        {

        }
        @Override
        public void onUpnpDeviceAdded(String deviceId, ClientDeviceInfo deviceInfo)
        {
            // Wakes the thread if it is waiting because no provider was found, so it retries the
            // head request once a new device appears.
            synchronized (threadSignal)
            {
                threadSignal.notify();
            }
        }
    };

    /**
     * Moves the device observer from the old fragment to the new one, and passing null just
     * detaches it.
     */
    private void setDataModel(DataModelFragment fragment)
    {
        if (this.fragment != null)
            this.fragment.removeContentDirectoryDeviceObserver(deviceObserver);
        this.fragment = fragment;
        if (this.fragment != null)
            this.fragment.addContentDirectoryDeviceObserver(deviceObserver);
    }
    public DataModelFragment getFragment()
    {
        return fragment;
    }

    public void create(Context context, DataModelFragment fragment)
    {
        this.context = context.getApplicationContext();
        setDataModel(fragment);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                backgroundThread();
            }
        });
        thread.setName("MetadataFetcher");
        thread.setPriority(Thread.NORM_PRIORITY-2);
        thread.setDaemon(true);
        thread.start();
    }

    public void destroy()
    {
        synchronized (threadSignal)
        {
            // Setting the flag and notifying under the lock makes the thread return at its next
            // check, and clearing the queue means no further request is started.
            destroyed = true;
            threadSignal.notify();
            requestQueue.clear();
            setDataModel(null);
        }
    }



    private void backgroundThread()
    {
        try
        {
            while (true)
            {
                boolean localSuspended, localDestroyed;
                Request request = null;
                synchronized (threadSignal)
                {
                    // The wait is skipped while requests are queued. After waking, the loop
                    // re-reads every flag, so a wakeup with nothing to do just goes round again.
                    if (requestQueue.isEmpty() && !destroyed)
                        threadSignal.wait();
                    localSuspended = suspended;
                    localDestroyed = destroyed;
                    if (requestQueue.size() != 0)
                        request = requestQueue.get(0);
                }
                if (localDestroyed)
                    return;
                if (localSuspended)
                    continue;
                if (request == null)
                    continue;

                MediaItem mediaItem = request.mediaItem;
                // Look up a provider when none is held or the request targets a different device.
                if (mediaProvider == null || !request.mediaItem.getDeviceID().equals(currentDeviceID))
                {
                    // If no provider is found, the cached one is replaced by null and
                    // currentDeviceID keeps its old value.
                    mediaProvider = MediaProvider.getMediaProvider(context, fragment, request.mediaItem);
                    if (mediaProvider != null)
                        currentDeviceID = request.mediaItem.getDeviceID();
                }
                if (mediaProvider == null)
                {
                    // Sleeps until a device is added, a request arrives, or the fetcher resumes or
                    // is destroyed, then retries.
                    synchronized (threadSignal)
                    {
                        if (!destroyed)
                            threadSignal.wait();
                    }
                    continue;
                }
                MediaItem resultMediaItem = null;
                Exception exception = null;
                try
                {
                    // Any Exception from the provider is captured and reported through
                    // onMetadataError instead of ending the thread. A null result without an
                    // exception is passed on as a successful fetch.
                    resultMediaItem = mediaProvider.getMediaItem(context, mediaItem.getDeviceID(), mediaItem.getNodeID(), request.metadataRequestFlags);
                }
                catch (Exception e)
                {
                    exception = e;
                }

                synchronized (threadSignal)
                {
                    // Request does not override equals, so this removes by reference; for a
                    // request already cancelled mid-fetch it finds nothing.
                    requestQueue.remove(request);
                    final MediaItem result = resultMediaItem;
                    final Exception thisException = exception;
                    final MetadataFetchedCallback callback = request.callback;
                    final int requestedFlags = request.metadataRequestFlags;
                    // A null callback means cancelRequest ran or none was given. Because the
                    // callback is read under the lock, a cancel made before this point drops the
                    // result.
                    if (request.callback == null)
                        continue;
                    if (exception != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onMetadataError(thisException);
                            }
                        });
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onMediaItemMetadataFetched(result, requestedFlags);
                            }
                        });
                    }

                }

            }

        }
        catch (InterruptedException e)
        {

        }

    }
    public void suspend()
    {
        synchronized (threadSignal)
        {
            // Only the flag is set here; the thread then skips the fetch step on each pass until
            // resume clears it.
            suspended = true;
        }
    }
    public void resume()
    {
        synchronized (threadSignal)
        {
            suspended = false;
            threadSignal.notify();
        }
    }

    public void fetchMetadata(MediaItem mediaItem, int metadataRequestFlags, MetadataFetchedCallback callback, int priority)
    {
        Request request = new Request(mediaItem, metadataRequestFlags, callback, priority);
        synchronized (threadSignal)
        {
            if (!requestQueue.isEmpty())
            {
                int index = 0;
                boolean added = false;
                // The new request goes before the first queued request of equal or lower priority,
                // so higher priorities run first and, among equal ones, the newest runs first. For
                // example, queue priorities 5,3,3 plus a new 3 give 5,3(new),3,3.
                for (Request r : requestQueue)
                {
                    if (request.priority >= r.priority)
                    {
                        requestQueue.add(index, request);
                        added = true;
                        break;
                    }
                    index++;
                }
                // Lowest priority so far goes to the end of the queue.
                if (!added)
                    requestQueue.add(request);
            }
            else
                requestQueue.add(request);

            threadSignal.notify();
        }
    }

    public void cancelRequest(MediaItem mediaItem)
    {
        synchronized (threadSignal)
        {
            for (Request request : requestQueue)
            {
                // Matches by reference, and only the first matching request is cancelled.
                if (request.mediaItem == mediaItem)
                {
                    requestQueue.remove(request);
                    request.cancel();
                    // Returning right after the removal stops the for-each from going on over the
                    // modified list, which would throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }
    private class Request
    {
        int priority;
        MetadataFetchedCallback callback;
        MediaItem mediaItem;
        int metadataRequestFlags;

        public Request(MediaItem mediaItem, int metadataRequestFlags, MetadataFetchedCallback callback, int priority)
        {
            this.priority = priority;
            this.callback = callback;
            this.mediaItem = mediaItem;
            this.metadataRequestFlags = metadataRequestFlags;
        }
        void cancel()
        {
            // Clearing the callback also silences a request the thread has already taken and is
            // fetching.
            callback = null;
        }
    }
    public interface MetadataFetchedCallback
    {
        void onMetadataError(Exception exception);
        void onMediaItemMetadataFetched(MediaItem mediaItem, int flags);
    }
}
