/*
 * Holds the child list of one media container and fills it by asynchronous loads, passing status,
 * error and result notifications to registered listeners. Adding the first listener starts
 * updates: device and network observers are registered and a load is started. Removing the last
 * listener stops them, and close also drops the playlist listener. A LoadTask waits for the
 * device's info, which device callbacks deliver through AsyncResult fields, then asks the item's
 * provider for the list or for search results and posts them to the handler, where they are merged
 * into mediaItemList. The fields loadTask, loadRequested and loadFinished, together with the
 * static lastLoadTime, decide whether a new load actually runs.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;

import com.solmezo.nbns.AsyncResult;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.common.Utility;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.fragments.SearchSorter;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.SmbDeviceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaItemDataModel implements Closeable
{
    /**
     * Two minutes: 2 * 60 * 1000 = 120000 ms. If startLoadInner finds the last load at least this
     * old, it clears loadFinished so the contents are fetched again.
     */
    private static final long STALE_RESULT_TIMEOUT_MS = 2 * 60 * 1000;
    private final DataModelFragment dataModel;
    private final Context context;

    private Context getContext()
    {
        return context;
    }
    /**
     * Completed by the device callbacks when the current item's device is announced.
     * LoadTask.waitForDeviceInfo reads it with a timeout.
     */
    private AsyncResult<ClientDeviceInfo> clientDeviceInfo = new AsyncResult<ClientDeviceInfo>();
    private AsyncResult<SmbDeviceInfo> smbDeviceInfo = new AsyncResult<SmbDeviceInfo>();
    /**
     * Static, so every instance shares it. While one setNetworkConnected call is running, nested
     * calls return without doing anything, for example the setNetworkConnected(false) that
     * maybeStartLoad can make.
     */
    private static boolean settingStatus = false;
    /**
     * Lock for networkConnected and the device-info handoff. notifyAll on it wakes any thread
     * waiting on it, both when status changes and when a load is cancelled.
     */
    private final Object statusUpdateEvent = new Object();

    private INetworkStatusObserver networkStatusObserver = new INetworkStatusObserver.Stub() {

        @Override
        public void onNetworkStatusChanged(String networkName, int networkInfo) throws RemoteException
        {
            // The network counts as connected when any bit of NetworkWatcher.CONNECTED_FLAGS is
            // set in networkInfo.
            setNetworkConnected((networkInfo & NetworkWatcher.CONNECTED_FLAGS) != 0);
        }

        @Override
        public void onWebServerAddressChanged(String[] addresses)
                throws RemoteException
        {
            // ignore.
        }

        @Override
        public void onMediaServerStarted(boolean started) throws RemoteException {
            // ignore
        }

    };
    /**
     * Set by fireDeviceNotFound. While it is set, addListener replays onDeviceNotFound instead of
     * any message or results.
     */
    private boolean deviceNotFound;
    /**
     * -1 means no network observer is registered. startNetworkWatcher and stopNetworkWatcher test
     * it, so at most one registration is held.
     */
    private int networkObserverId = -1;
    /**
     * At a UPnP or SMB root, keeps the list in step with discovered devices. For other items,
     * hands the matching device's info to a waiting load.
     */
    private AvailableDevices.DeviceListObserver deviceListObserver = new AvailableDevices.SimpleDeviceListObserver()
    {
        public void onUpnpDeviceAdded(String deviceId, ClientDeviceInfo deviceInfo)
        {
            if (isUpnpRoot())
            {
                MediaItemList list = getMediaItemList();
                if (getMediaItemList() != null)
                {
                    MediaItem mediaItem = new MediaItem(deviceInfo);
                    Comparator<MediaItem> comparator = MediaItem.getComparator();

                    // insert in proper location.
                    int insertPos = 0;
                    for (; insertPos < list.size(); ++insertPos)
                    {
                        if (comparator.compare(list.get(insertPos), mediaItem) > 0)
                        {
                            break;
                        }
                    }
                    list.add(insertPos, mediaItem);
                    onDeviceListUpdated();
                }
            }
            // Completes clientDeviceInfo so that a load blocked in waitForDeviceInfo can continue.
            if (getMediaItem().getDeviceID().equals(deviceId))
            {
                clientDeviceInfo.setResult(deviceInfo);
            }

        }
        public void onUpnpDeviceRemoved(String deviceId)
        {
            if (isUpnpRoot())
            {
                MediaItemList list = getMediaItemList();

                if (list != null)
                {
                    // remove the corresponding entry to that device.
                    for (int i = 0; i < list.size(); ++i)
                    {
                        // Every entry with this device ID is removed. Decrementing i makes the
                        // element that shifted into slot i get checked too.
                        if (deviceId.equals(list.get(i).getDeviceID()))
                        {
                            list.remove(i);
                            --i;
                        }
                    }
                }
            }
            // Runs even when not at a root; onDeviceListUpdated checks for a root itself.
            onDeviceListUpdated();
        }

        @Override
        public void onSmbDeviceAdded(String deviceId,
                SmbDeviceInfo deviceInfo) {
            if (isSmbRoot())
            {
                MediaItemList list = getMediaItemList();
                if (getMediaItemList() != null)
                {
                    MediaItem mediaItem = SmbMediaItemProvider.createDeviceMediaItem(deviceInfo);
                    Comparator<MediaItem> comparator = MediaItem.getComparator();

                    // insert in proper location.
                    int insertPos = 0;
                    for (; insertPos < list.size(); ++insertPos)
                    {
                        if (comparator.compare(list.get(insertPos), mediaItem) > 0)
                        {
                            break;
                        }
                    }
                    list.add(insertPos, mediaItem);
                    onDeviceListUpdated();
                }
            }
            MediaItem mediaItem = getMediaItem();
            // Unlike the UPnP branch, this also requires the current item to be an SMB device
            // before completing smbDeviceInfo.
            if (mediaItem.isSmbDevice() && mediaItem.getDeviceID().equals(deviceId))
            {
                smbDeviceInfo.setResult(deviceInfo);
            }
        }
        @Override
        public void onSmbDeviceRemoved(String deviceId)
        {
            if (isSmbRoot())
            {
                MediaItemList list = getMediaItemList();

                if (list != null)
                {
                    // remove the corresponding entry to that device.
                    for (int i = 0; i < list.size(); ++i)
                    {
                        if (deviceId.equals(list.get(i).getDeviceID()))
                        {
                            list.remove(i);
                            --i;
                        }
                    }
                }
            }
            onDeviceListUpdated();
        }
    };

    private void onDeviceListUpdated()
    {
        // Device-list changes are pushed only at a root and only after loading finishes. A load
        // in flight listed the devices before this change, so it is started again.
        if (loadFinished && (isUpnpRoot() || isSmbRoot()))
        {
            fireResultsReady(getMediaItemList(), true);
        } else if (loadTask != null && (isUpnpRoot() || isSmbRoot()))
        {
            requestRefresh();
        }
    }

    /**
     * The list handed to listeners. Its getMediaItem() is the container whose children are loaded,
     * and its identity stays fixed because contents are copied or cleared in place.
     */
    private MediaItemList mediaItemList;

    public MediaItem getMediaItem()
    {
        return mediaItemList.getMediaItem();
    }
    public MediaItemList getMediaItemList()
    {
        return mediaItemList;
    }
    /**
     * Wraps the given item in a new MediaItemList and uses the list's item from then on. Playlists
     * and playlist containers register playlistListener so that playlist edits trigger a reload;
     * it stays registered until close.
     */
    public MediaItemDataModel(MediaItemsDataModel parent, MediaItem mediaItem)
    {
        this.dataModel = parent.getDataModel();
        this.context = dataModel.getContext();
        mediaItemList = new MediaItemList(mediaItem);

        mediaItem = mediaItemList.getMediaItem();

        if (mediaItem.isPlaylist()) {
        	PlaylistMediaProvider.addListener(context, playlistListener);
        } else if (mediaItem.isPlaylistContainer()) {
            PlaylistMediaProvider.addListener(context, playlistListener);
        }
    }

    private Object selectionState;
    /** used by the UI to hold saved state */
    public void setSelectionState(Object selectionState)
    {
        this.selectionState = selectionState;
    }
    public Object getSelectionState()
    {
        return this.selectionState;
    }

    /**
     * Removes the deleted item by ID so it disappears from the list without a reload.
     */
    public void onMediaItemDeleted(MediaItem item)
    {
        if (mediaItemList != null)
        {
            mediaItemList.removeById(item.getID());
        }
    }

    /**
     * Copies the given contents into the existing list instead of replacing it, so listeners
     * holding that list still see the change.
     */
    public void setMediaItemList(MediaItemList list)
    {
        if (this.mediaItemList != null)
        {
            this.mediaItemList.copy(list);
        }
    }



    private MediaItemSortOrder sortOrder = MediaItemSortOrder.NameAscending;

    /**
     * A changed order clears the list and reloads, because the provider receives sortOrder in
     * getMediaItemList.
     */
    public void setSortOrder(MediaItemSortOrder sortOrder)
    {
        if (this.sortOrder != sortOrder)
        {
            this.sortOrder = sortOrder;
            requestReload();
        }
    }
    public MediaItemSortOrder getSortOrder()
    {
        return this.sortOrder;
    }

    public interface OnEditModeChangedListener
    {
        void onEditModeChanged(boolean editMode);
    }

    private List<OnEditModeChangedListener> editModeChangedListeners = new ArrayList<OnEditModeChangedListener>();
    public void addOnEditModeChangedListener(OnEditModeChangedListener listener)
    {
        editModeChangedListeners.add(listener);
    }
    public void removeOnEditModeChangedListener(OnEditModeChangedListener listener)
    {
        editModeChangedListeners.remove(listener);
    }
    private boolean editMode;
    /**
     * Listeners are notified only on a real change; setting the same value twice fires nothing.
     */
    public void setEditMode(boolean value)
    {
        if (this.editMode != value)
        {
            this.editMode = value;
            for (OnEditModeChangedListener listener: this.editModeChangedListeners)
            {
                listener.onEditModeChanged(this.editMode);
            }
        }
    }
    public boolean getEditMode()
    {
        return editMode;
    }
    private int scrollY;



    public interface Listener
    {
        void onShowErrorMessage(String message, Exception exception);
        void onShowStatusMessage(String message, boolean showWaitCursor);
        void onResultsReady(MediaItemList results, boolean isComplete);
        void onDeviceNotFound();
    };

    /**
     * Posted 3000 ms after an empty final result at a root while the network is up, so "no
     * devices" appears only if no device arrives in the meantime. It is cancelled whenever
     * non-empty results are fired.
     */
    private Runnable delayedNoDevicesRunnable = new Runnable()
    {
        public void run()
        {
            fireStatusMessage(context.getString(R.string.no_devices_message), false);
        }
    };
    /**
     * Empty, non-final results are dropped without notifying anyone. An empty final result becomes
     * a status or error message chosen by context. Non-empty results clear the stored status and
     * error, notify listeners, and then clear the status with fireStatusMessage(null, false), so a
     * later addListener replays results.
     */
    protected void fireResultsReady(MediaItemList results, boolean isFinalResult)
    {
        if (results.size() == 0)
        {
            if (isFinalResult)
            {
                String value;
                if (isSearching())
                {
                    value = context.getString(R.string.search_item_not_found);
                } else {
                    if (isUpnpRoot() || isSmbRoot())
                    {
                        handler.removeCallbacks(delayedNoDevicesRunnable);
                        // At a root with no network, an error is shown instead of the delayed "no
                        // devices" message.
                        if (!NetworkWatcher.isNetworkConnected(context))
                        {
                            fireErrorMessage(context.getString(R.string.no_network_connection_error), null);
                            return;
                        } else {
                            handler.postDelayed(delayedNoDevicesRunnable, 3000);
                            return;
                        }
                    } else if (getMediaItem().isFavoriteLocationContainer())
                    {
                        value = context.getString(R.string.empty_favorite_locations_hint);
                    } else {
                        value = context.getString(R.string.no_content_message);
                    }
                }
                fireStatusMessage(value, false);
            }
        } else {
            handler.removeCallbacks(delayedNoDevicesRunnable);
            this.currentShowWaitCursor = false;
            this.currentStatusMessage = null;
            this.currentErrorMessage = null;
            this.currentErrorException = null;
            for (Listener listener: this.listeners)
            {
                listener.onResultsReady(results, isFinalResult);
            }
            fireStatusMessage(null, false);
        }
    }

    private boolean isSearching()
    {
        return getMediaItem().isSearch();
    }

    private void fireDeviceNotFound()
    {
        this.deviceNotFound = true;
        for (Listener listener: this.listeners)
        {
            listener.onDeviceNotFound();
        }
    }

    private String currentErrorMessage;
    private Exception currentErrorException;


    /**
     * Stores the error so addListener can replay it, and clears any stored status so the two never
     * coexist.
     */
    private void fireErrorMessage(String message, Exception ex)
    {
        this.currentErrorMessage = message;
        this.currentErrorException = ex;
        this.currentStatusMessage = null;
        this.currentShowWaitCursor = false;

        for (Listener listener: this.listeners)
        {
            listener.onShowErrorMessage(message,ex);
        }
    }

    /**
     * Starts as "" rather than null, so a listener added before any results receives
     * onShowStatusMessage instead of onResultsReady.
     */
    private String currentStatusMessage = "";
    private boolean currentShowWaitCursor;
    /**
     * Replaces any stored error. A null message with no wait cursor means nothing is pending,
     * which sends addListener to its results branch.
     */
    private void fireStatusMessage(String message, boolean showWaitCursor)
    {
        this.currentErrorMessage = null;
        this.currentErrorException = null;
        this.currentStatusMessage = message;
        this.currentShowWaitCursor = showWaitCursor;

        for (Listener listener: this.listeners)
        {
            listener.onShowStatusMessage(this.currentStatusMessage,this.currentShowWaitCursor);
        }
    }

    private List<Listener> listeners = new ArrayList<Listener>();


    /**
     * Created with no arguments, so it posts to the Looper of the thread that built this object.
     * It runs the no-devices timer and playlist reloads, while LoadTask posts through
     * getHandler().
     */
    private Handler handler = new Handler();

    /**
     * Brings a new listener up to date in priority order: device not found, then error, then
     * status, then the current results. The first listener added starts updates.
     */
    public void addListener(Listener listener)
    {
        if (deviceNotFound)
        {
            listener.onDeviceNotFound();
        } else if (this.currentErrorMessage != null)
        {
            listener.onShowErrorMessage(this.currentErrorMessage, this.currentErrorException);
        } else if (this.currentStatusMessage != null || this.currentShowWaitCursor)
        {
            listener.onShowStatusMessage(this.currentStatusMessage, this.currentShowWaitCursor);
        } else {
            listener.onResultsReady(getMediaItemList(), loadFinished);
            listener.onShowStatusMessage(null,false);
        }

        this.listeners.add(listener);
        if (this.listeners.size() == 1)
        {
            startUpdates();
        }
    }
    /**
     * Removing the last listener cancels any load, unregisters observers and clears a root's
     * device list.
     */
    public void removeListener(Listener listener)
    {
        this.listeners.remove(listener);
        if (this.listeners.size() == 0)
        {
            stopUpdates();
        }
    }
    private boolean isUpnpRoot()
    {
        return getMediaItem().isUpnpRootContainer();
    }


    private boolean isSmbRoot()
    {
        return SmbMediaItemProvider.isRootContainer(getMediaItem());
    }

    private PlaylistMediaProvider.Listener playlistListener = new PlaylistMediaProvider.Listener() {

        @Override
        public void onPlaylistAdded(PlaylistType type, long playlistId)
        {
            onPlaylistInfoChanged();
        }

        @Override
        public void onPlaylistDeleted(PlaylistType type, long playlistId)
        {
            onPlaylistInfoChanged();
        }

        @Override
        public void onPlaylistRenamed(PlaylistType type, long playlistId)
        {
            onPlaylistInfoChanged();
        }

        @Override
        public void onPlaylistItemsModified(PlaylistType type, long playlistId)
        {
            onPlaylistInfoChanged();
        }

        @Override
        public void onFavoritesModified()
        {
            onPlaylistInfoChanged();
        }
    };

    /**
     * Deferred through the handler, so the reload runs later on that handler's thread, outside the
     * provider's callback.
     */
    private void onPlaylistInfoChanged()
    {
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                requestReload();
            }
        });

    }



    /**
     * Remote items and the UPnP root observe devices and network status. Roots always refresh,
     * clearing the list and listing devices again. Other items go through maybeStartLoad, which
     * keeps finished results unless a load is pending.
     */
    private void startUpdates()
    {
        if (getMediaItem().isRemoteDevice() || isUpnpRoot())
        {
            dataModel.addContentDirectoryDeviceObserver(deviceListObserver);
            startNetworkWatcher();
        }
        if (isUpnpRoot() || isSmbRoot()) {
            requestRefresh();
        } else {
            maybeStartLoad();
        }
    }

    private void stopUpdates()
    {
        stopNetworkWatcher();
        suspendLoad();
        dataModel.removeContentDirectoryDeviceObserver(deviceListObserver);
        // A root list is built from live device callbacks, so it is emptied while nobody observes;
        // the next startUpdates refreshes it.
        if (isUpnpRoot() || isSmbRoot())
        {
            getMediaItemList().clear();
        }
    }

    private void startNetworkWatcher()
    {
        if (networkObserverId == -1)
        {
            networkObserverId = dataModel.addNetworkStatusObserver(this.networkStatusObserver);
        }
    }

    private void stopNetworkWatcher()
    {
        if (networkObserverId != -1)
        {
            dataModel.removeNetworkStatusObserver(networkObserverId);
            networkObserverId = -1;
        }
    }

    private boolean networkConnected = true;
    public boolean isNetworkConnected()
    {
        synchronized (this.statusUpdateEvent)
        {
            return this.networkConnected;
        }
    }

    /**
     * Acts only on a change of value. It wakes waiters on statusUpdateEvent and, on reconnect,
     * retries a load that maybeStartLoad had held back for lack of network.
     */
    public void setNetworkConnected(boolean value)
    {
        synchronized(this.statusUpdateEvent)
        {
            if (!settingStatus)
            {
                settingStatus = true;
                try {
                    if (this.networkConnected != value)
                    {
                        this.networkConnected = value;
                        this.statusUpdateEvent.notifyAll();
                        if (this.networkConnected)
                        {
                            maybeStartLoad();
                        }
                    }
                } finally {
                    settingStatus = false;
                }
            }
        }
    }



    /**
     * Static, so it is shared by every instance. It holds the uptime at which the last load
     * started, and requestRefresh sets it to 0 so the staleness check in startLoadInner passes.
     */
    private static long lastLoadTime;

    /**
     * One load or search of the container. doInBackground does the blocking work and reports only
     * through getHandler().post. Each post checks isCancelled, so a cancelled task stops changing
     * the model.
     */
    private class LoadTask extends AsyncIoTask implements IMediaItemProvider.InterimResultsListener, AvailableDevices.DeviceListObserver
    {


        /**
         * Device waits: 1500 ms silently, then up to 5000 ms more while showing a waiting message.
         */
        private static final int MAX_DEVICE_WAIT_TIME = 5000;
        private static final int INITIAL_DEVICE_WAIT_TIME = 1500;
        private static final long DEVICE_POLL_INTERVAL_MS = 250;
        private String searchString;
        public LoadTask(String searchString)
        {
            this.searchString = searchString;
        }
        private MediaItem mediaItem;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Reads the container item before the background work starts, and the background code
            // uses this field.
            mediaItem = getMediaItem();

        }

        /**
         * Cancels the provider so its request can stop, and wakes any thread waiting on
         * statusUpdateEvent.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            if (mediaItemProvider != null)
            {
                mediaItemProvider.cancel();
            }
            synchronized (MediaItemDataModel.this.statusUpdateEvent)
            {
                MediaItemDataModel.this.statusUpdateEvent.notifyAll();
            }
        }
        /**
         * Volatile because doInBackground writes it and onCancelled reads it.
         */
        private volatile IMediaItemProvider mediaItemProvider;
        MediaItemList result;

        @Override
        protected void doInBackground() throws Exception
        {
            try
            {
                if (this.isCancelled())
                {
                    return;
                }

                ClientDeviceInfo deviceInfo = null;

                // A non-root UPnP item needs its device's info before a provider can be built. A
                // null after both waits is reported as device not found.
                if (mediaItem.isUpnpDevice() && !mediaItem.isUpnpRootContainer())
                {
                    deviceInfo = waitForDeviceInfo();
                    if (deviceInfo == null)
                    {
                        postDeviceNotFound();
                        return;
                    }
                }
                // The SMB info is only checked for presence; it is not passed to getItemProvider.
                if (mediaItem.isSmbDevice() && !SmbMediaItemProvider.isRootContainer(mediaItem))
                {
                    SmbDeviceInfo smbDeviceInfo = waitForSmbDeviceInfo();
                    if (smbDeviceInfo == null)
                    {
                        postDeviceNotFound();
                        return;
                    }
                }

                mediaItemProvider = mediaItem.getItemProvider(context, deviceInfo);
                // Cancellation may have happened while waiting for the device, so the new provider
                // is cancelled at once.
                if (this.isCancelled())
                {
                    mediaItemProvider.cancel();
                    return;
                }
                mediaItemProvider.setInterimResultsListener(this);
                startWaitCurorTimer();
                if (isSearching())
                {
                    // A null or empty search string gives an empty final list, which
                    // fireResultsReady turns into the "not found" message.
                    if (this.searchString == null || this.searchString.length() == 0)
                    {
                        result = new MediaItemList(mediaItem);
                        postFinalResult(result);
                    } else {
                        MediaItemList searchResults = mediaItemProvider.search(context, mediaItem, this.searchString);
                        SearchSorter.sort(this.searchString, searchResults);
                        postFinalResult(searchResults);
                    }
                } else {
                    int flags = 0;
                    if (mediaItem.isAudioAlbumOrFavoritesAudioAlbum())
                    {
                        flags |= 3;
                    }

                    result =  mediaItemProvider.getMediaItemList(context, mediaItem, flags, sortOrder);
                    postFinalResult(result);
                }

            } catch (Exception ex)
            {
                // An InterruptedException, as from a wait cut short, is swallowed without showing
                // an error.
                if (!(ex instanceof InterruptedException))
                {
                    postErrorMessage(Utility.getExceptionMessage(ex), ex);
                }
            }

        }

        private void postErrorMessage(final String exceptionMessage,
                final Exception ex)
        {
            // Stops the wait-cursor timer so a pending "loading" status cannot overwrite the
            // error.
            if (this.isCancelled()) return;

            stopWaitCursorTimer();
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    fireErrorMessage(exceptionMessage, ex);
                }
            });
        }
        private void postFinalResult(final MediaItemList itemList)
        {
            if (this.isCancelled()) return;
            postResult(itemList, true);
        }

        /**
         * Checks cancellation both before posting and when the runnable runs, because the task can
         * be cancelled in between. A search replaces the list contents; a browse merges only the
         * new tail. Only a final result sets loadFinished.
         */
        private void postResult(final MediaItemList itemList, final boolean isFinalResult)
        {
            if (this.isCancelled()) return;
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    if (isCancelled()) return;
                    stopWaitCursorTimer();
                    if (isSearching())
                    {
                        getMediaItemList().copy(itemList);
                    } else {
                        mergeResults(itemList);
                    }
                    if (isFinalResult)
                    {
                        loadFinished = true;
                    }
                    fireResultsReady(getMediaItemList(), isFinalResult);
                }
            });
        }
        /**
         * Fires 2000 ms after the provider is ready unless a result or error arrives first, and
         * shows a status with the wait cursor. A non-null search string, even an empty one,
         * selects the searching text.
         */
        private Runnable waitCursorTimer = new Runnable() {

            @Override
            public void run() {
                String statusMessage;

                if (searchString != null)
                {
                    statusMessage = getContext().getString(R.string.searching_status);
                } else {
                    statusMessage = getContext().getString(R.string.loading_status);
                }
                fireStatusMessage(statusMessage, true);
            }

        };
        private void startWaitCurorTimer()
        {
            getHandler().postDelayed(this.waitCursorTimer, 2000);
        }
        private void stopWaitCursorTimer()
        {
            getHandler().removeCallbacks(this.waitCursorTimer);
        }
        private void postDeviceNotFound()
        {
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    fireDeviceNotFound();
                }
            });

        }

        /**
         * Waits with a 1500 ms timeout, then shows a waiting message and waits with a 5000 ms
         * timeout. On success after the second wait, an empty status with no cursor replaces the
         * waiting message.
         */
        private ClientDeviceInfo waitForDeviceInfo() throws InterruptedException, IOException
        {

            ClientDeviceInfo result = clientDeviceInfo.getResult(INITIAL_DEVICE_WAIT_TIME);
            if (result != null) return result;

            // update the UI to indicate we're waiting for a device.
            postWaitingForDeviceMessage();

            result = clientDeviceInfo.getResult(MAX_DEVICE_WAIT_TIME);
            if (result != null)
            {
                postStatusMessage("",false);
                return result;
            }

            return null;
        }

        private SmbDeviceInfo waitForSmbDeviceInfo() throws InterruptedException, IOException
        {

            SmbDeviceInfo result = smbDeviceInfo.getResult(INITIAL_DEVICE_WAIT_TIME);
            if (result != null) return result;

            // update the UI to indicate we're waiting for a device.
            postWaitingForDeviceMessage();

            result = smbDeviceInfo.getResult(MAX_DEVICE_WAIT_TIME);
            if (result != null)
            {
                postStatusMessage("",false);
                return result;
            }

            return null;
        }


        /**
         * Clears loadTask and then calls maybeStartLoad, so a load requested while this one ran
         * can start now.
         */
        @Override
        protected void onPostExecute()
        {
            loadTask = null;
            maybeStartLoad();
        }

        @Override
        protected void onPostExecuteException(Exception ex)
        {
            if (!this.isCancelled())
            {
                fireErrorMessage(Utility.getExceptionMessage(ex), ex);
            }

            loadTask = null;
            maybeStartLoad();
        }

        /**
         * Partial results from the provider are sorted for searches and posted as non-final, so
         * they never set loadFinished.
         */
        public void onInterimResults(MediaItemList itemList)
        {
            if (this.searchString != null)
            {
                SearchSorter.sort(searchString, itemList);
            }
            postResult(itemList, false);
        }


        public void onDevicesChanged()
        {
        }



        /**
         * Task-side device callback that completes clientDeviceInfo under statusUpdateEvent when
         * the ID matches the captured item.
         */
        public void onUpnpDeviceAdded(String deviceId, ClientDeviceInfo deviceInfo) {
            synchronized (statusUpdateEvent)
            {
                if (mediaItem.getDeviceID().equals(deviceId))
                {
                    clientDeviceInfo.setResult(deviceInfo);
                }
            }
        }


        public void onUpnpDeviceRemoved(String deviceId) {
        }

        @Override
        public void onSmbDeviceAdded(String deviceId,
                SmbDeviceInfo deviceInfo) {
            synchronized (statusUpdateEvent)
            {
                if (mediaItem.getDeviceID().equals(deviceId))
                {
                    smbDeviceInfo.setResult(deviceInfo);
                }
            }
        }

        @Override
        public void onSmbDeviceRemoved(String deviceId) {
        }

        /**
         * Names the restored device in the message when there is one; otherwise a generic
         * connecting message is used.
         */
        private void postWaitingForDeviceMessage()
        {
            String statusMessage;

            String deviceName = dataModel.getRestoredDeviceName();
            if (deviceName != null)
            {
                statusMessage = String.format(getContext().getString(R.string.searching_for_network_device_progress_message_1networkdevicename), deviceName);
            } else {
                statusMessage = getContext().getString(R.string.connecting_to_device_status);
            }

            postStatusMessage(statusMessage, true);
        }
        private void postStatusMessage(final String statusMessage, final boolean showWaitCursor)
        {
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    fireStatusMessage(statusMessage, showWaitCursor);
                }
            });
        }

    };

    /**
     * Appends only the entries past the current size, so it relies on each new result starting
     * with what is already listed. For example, with 10 items listed and 25 received, entries 10
     * to 24 are added; a shorter result adds nothing. The unlock is in finally so an exception
     * cannot leave updates locked.
     */
    private void mergeResults(MediaItemList results)
    {
        mediaItemList.lockUpdates();
        try
        {
            for (int i = mediaItemList.size(); i < results.size(); ++i)
            {
                mediaItemList.add(results.get(i));
            }
        } finally {
            mediaItemList.unlockUpdates();
        }
    }

    /**
     * Null when no load is running; maybeStartLoad and startLoadInner refuse to start a second
     * one.
     */
    AsyncIoTask loadTask;
    private boolean loadFinished; // asynchronous load has been completed.
    private String currentSearchString;

    /** request that the media item list be reloaded, discarding any current contents. */
    private void requestReload()
    {
        requestRefresh();
    }
    /** Reload the mediaItem list contents. */
    public void requestRefresh()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        lastLoadTime = 0;
        loadFinished = false;
        mediaItemList.clear();
        requestLoad();
    }

    /**
     * Starts true, so the first maybeStartLoad with a listener present starts a load.
     */
    protected boolean loadRequested = true;
    private void requestLoad()
    {
        this.loadRequested = true;

        maybeStartLoad();
    }
    /**
     * Runs only when a load was requested, a listener exists and no task is running. A remote item
     * without network is marked disconnected and shows an error, leaving loadRequested set so a
     * reconnect retries. When loadFinished is set, the request is consumed without loading.
     */
    protected void maybeStartLoad()
    {
        if (!loadRequested) return;

        if (listeners.size() == 0) return;
        if (loadTask != null) return;

        if (getMediaItem().isRemoteDevice())
        {
            if (!NetworkWatcher.isNetworkConnected(context))
            {
                setNetworkConnected(false);
                fireErrorMessage(context.getString(R.string.no_network_connection_error), null);
                return;
            }
        }

        loadRequested = false;

        if (loadFinished) return;

        startLoadInner(this.currentSearchString);
    }
    /** Search the current media item list for the search string. */
    public void search(String searchString)
    {
        // Only a changed search string reloads; repeating the same string does nothing.
        if (!Utility.equals(this.currentSearchString, searchString))
        {
            this.currentSearchString = searchString;
            requestReload();
        }
    }
    /**
     * Example: with the last load at 500000 and now at 650000, 620000 <= 650000, so loadFinished
     * is cleared. At 560000 it is kept. A search whose string differs from the current one clears
     * the list. A task starts only if none is running and the contents are not finished.
     */
    private void startLoadInner(String searchString)
    {
        loadRequested = false;
        // deliberately disregard load requests
        // results not likely to have changed in last 2 minutes.
        long now = SystemClock.uptimeMillis();

        if (lastLoadTime + STALE_RESULT_TIMEOUT_MS <= now && this.loadTask == null)
        {
            // we can safely assume the remote contents have changed if it's been that long.
            loadFinished = false;
            // for search, mediaItemList gets cleared more often.
            if (isSearching())
            {
                getMediaItemList().clear();
            }
        }
        lastLoadTime = now;
        if (isSearching())
        {
            if (!Utility.equals(searchString, this.currentSearchString))
            {
                loadFinished = false;
                getMediaItemList().clear();
            }
            this.currentSearchString = searchString;
        }
        if (this.loadTask == null && !loadFinished)
        {
            loadTask = new LoadTask(searchString);
            loadTask.execute();
        }
    }

    /**
     * Cancels a running load and marks a load as requested, so the next startUpdates can restart
     * it. loadFinished is left alone, so completed contents are kept.
     */
    private void suspendLoad()
    {
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
            this.loadRequested = true;
        }
    }

    /**
     * The parent data model's handler. LoadTask posts all of its results and messages through it.
     */
    Handler getHandler()
    {
        return dataModel.getHandler();
    }
    @Override
    public void close()
    {
        PlaylistMediaProvider.removeListener(context, playlistListener);
        stopNetworkWatcher();
        stopUpdates();
    }

}
