/*
 * The activity lets the user browse a chosen media source, level by level, and send tracks, albums
 * or whole containers to a playback output, a playlist or a copy service. Each browse level is a
 * MediaList in listStack, shown by the Workspace child at the same index. Picking a container
 * queries the content directory at the next level and pushes the result, and back pops a level.
 * Choosing an input device closes the old directory connection and opens a new one. The first page
 * then comes from retained or saved lists, or else from a root query, while transport callbacks
 * refresh the status view.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;
import com.daltevo.twoplayer.UpnpMedia.AlbumMediaItem;
import com.daltevo.twoplayer.UpnpMedia.ContainerMediaItem;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.localmedia.LocalMediaProvider;
import com.daltevo.twoplayer.xcontrols.Workspace;
import com.daltevo.twoplayer.xcontrols.WorkspaceHost;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class PlayerMain extends ActivityWithServices {

    UpnpDevice device;

    IContentDirectory contentDirectory;

    /**
     * Callbacks through which the Workspace asks whether swiping may start and reports page
     * changes back to the activity.
     */
    private WorkspaceHost workspaceHost = new WorkspaceHost() {

        // Only the topmost child is examined; swiping is refused while that panel shows a flip
        // view other than 0 or is fast scrolling, so a flipped or scrolling top level cannot be
        // swiped away.
        @Override
        public boolean isWorkspaceLocked() {
            if (viewWorkspace.getChildCount() != 0) {
                View topView = viewWorkspace.getChildAt(viewWorkspace.getChildCount() - 1);
                if (topView instanceof IFlippablePanel) {
                    IFlippablePanel panel = (IFlippablePanel)topView;
                    if (panel.getCurrentFlipView() > 0)
                        return true;
                    if (panel.isFastScrolling())
                        return true;
                }
            }

            return false;
        }

        // Trims every level above the given screen, one from the end at a time. With 4 children
        // and screen 1, indexes 3 and then 2 are removed, leaving 2. The list index is used as the
        // view index, so this relies on listStack and the Workspace children having the same
        // length; each removed panel is disconnected from the transport service before its view is
        // dropped.
        @Override
        public void setScreen(int screen) {
            while (viewWorkspace.getChildCount() > screen + 1) {
                int ix = listStack.size() - 1;
                listStack.remove(ix);
                View v = viewWorkspace.getChildAt(ix);
                disconnectPanel(v);
                viewWorkspace.removeViewAt(ix);
            }
        }

        // Forwards the page position to the activity's wallpaper offset handling; the window token
        // is not used.
        @Override
        public void setWallpaperOffsets(IBinder wPage, int xPage, int xPages, float yPage) {
            PlayerMain.this.setTwoPlayerWallpaperOffsets(xPage, xPages, yPage);
        }
    };

    /**
     * Command codes for the long-click menus; each menu keeps a commands vector parallel to its
     * prompts, so the tapped row index maps back to one of these codes.
     */
    static final int PLAY_IMMEDIATELY_CMD = 0;

    static final int QUEUE_CMD = 1;

    static final int ADD_TO_MOST_RECENT_PLAYLIST_CMD = 2;

    static final int ADD_TO_PLAYLIST_CMD = 3;

    static final int DOWNLOAD_CMD = 4;

    /**
     * Shares the copy-service branch with DOWNLOAD_CMD and only changes the "operation" extra to
     * "sync".
     */
    static final int SYNC_CMD = 5;

    /**
     * Request codes for startActivityForResult, compared in onActivityResult; they are a separate
     * set of values from the menu commands above, so sharing the value 5 with SYNC_CMD does not
     * collide.
     */
    static final int ALBUM_TO_PLAYLIST_ACTION = 5;

    static final int TRACK_TO_PLAYLIST_ACTION = 6;

    /**
     * Shared status line for Wi-Fi, scanning and connection messages written by
     * updateStatusMessage.
     */
    StatusView statusView;

    /**
     * Gives anonymous inner classes a short way to reach the activity as a Context.
     */
    Context getContext() {
        return this;
    }

    /**
     * Overridable flag handed to every new MediaPanel; this class always answers false.
     */
    protected boolean getIsVideoPlayer() {
        return false;
    }

    /**
     * Order matters here: preferences are read before the input selector is prepared so the last
     * source can be preselected, the views are looked up only after setContentView, and the
     * services are bound last because their connection callbacks touch those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vibrator =
                (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Loads the last input device id, which prepareInputDeviceSelector below passes to the
        // selector as its default.
        restorePreferences();

        // Retained non-configuration data (a rotation) takes priority; the saved Bundle is read
        // only when none exists, which is the case after the process was killed in the background.
        // Reading the Bundle can replace the id loaded from preferences.
        if (!restoreNonConfigurationInstance()) {
            if (savedInstanceState != null) {
                Log.debug("Reading saved instance state.");
                restoreSavedIntanceState(savedInstanceState);
            }
            Log.debug("Saved instance state read complete.");
        }

        loadAnimations();

        // Subclasses may swap the layout through getLayout, but it must still contain every view
        // id looked up below.
        setContentView(getLayout());

        outputDeviceSelector = (OutputDeviceSelector)findViewById(R.id.outputDeviceSelector);
        viewWorkspace = (Workspace)findViewById(R.id.mediaWorkspace);
        // The host must be attached before any panel is pushed, because the Workspace calls back
        // into it while paging.
        viewWorkspace.setWorkspaceHost(workspaceHost);
        statusView = (StatusView)findViewById(R.id.statusView);

        // Both selectors need the views found above; the input selector may immediately preselect
        // the stored default device.
        prepareInputDeviceSelector();
        prepareOutputDeviceSelector();

        // Binding is asynchronous; the browser, transport and playlist services arrive later
        // through the base class's connection callbacks.
        bindToBrowserService();
        bindToAVTransportService();
        bindToPlaylistService();
    }

    /**
     * Layout resource id used by onCreate; subclasses can override it.
     */
    protected int getLayout() {
        return R.layout.main;
    }

    /**
     * Stores the selected input device each time the activity stops, so the next launch can
     * preselect it.
     */
    @Override
    protected void onStop() {
        savePreferences();
        super.onStop();
    }

    /**
     * Teardown: the selected device is marked inactive, panels stop observing the transport
     * service, the three services and the directory connection are released, and observers of
     * every browsed list are detached.
     */
    @Override
    public void onDestroy() {
        if (device != null) {
            device.setIsActive(false);
        }

        disconnectPanels();

        unbindFromPlaylistService();
        unbindFromAVTransportService();
        unbindFromContentDirectory();
        unbindFromBrowserService();
        detachListObservers();

        super.onDestroy();
    }

    /**
     * Detaches observers from every list still on the stack so none keeps calling into this
     * activity after destroy.
     */
    private void detachListObservers() {
        for (MediaList list : listStack) {
            list.detachObservers();
        }
    }

    /**
     * Null ids become empty strings before reaching the lists, so each MediaList compares against
     * "" rather than null.
     */
    public void setCurrentlyPlayingItem(String deviceID, String itemID) {
        updateCurrentlyPlayingItem(
                deviceID == null ? "" : deviceID,
                itemID == null ? "" : itemID);
    }

    /**
     * Updates the playing-item marker on every level of the stack; the currentlyPlayingDevice and
     * currentlyPlayingItem fields are not changed here.
     */
    private void updateCurrentlyPlayingItem(String deviceID, String itemID) {
        for (MediaList list : listStack) {
            list.setCurrentlyPlayingItem(deviceID, itemID);
        }
    }

    /**
     * Runs before a configuration change. If earlier retained data has not been applied yet,
     * because the source never reconnected, that same data is handed on so it survives a second
     * rotation; otherwise the selected device id, the listStack object itself and the top panel's
     * flip state are packaged. Returns null when the views were never built.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationInstanceData data;

        if (restoredNonConfigurationInstanceData != null) {
            data = restoredNonConfigurationInstanceData;
        }
        else if (viewWorkspace != null && listStack != null) {
            data = new NonConfigurationInstanceData();
            data.deviceID = selectedDeviceID;
            data.listStack = listStack;

            // Records whether the top panel shows a flip view other than 0, so
            // deferredRestoreNonConfigurationInstance can flip it back after the rotation.
            if (viewWorkspace.getChildCount() != 0) {
                View topView = viewWorkspace.getChildAt(viewWorkspace.getChildCount() - 1);
                if (topView instanceof IFlippablePanel) {
                    IFlippablePanel panel = (IFlippablePanel)topView;
                    if (panel.getCurrentFlipView() != 0)
                        data.isFlippedView = true;
                }
            }
        }
        else {
            data = null;
        }

        return data;
    }

    /**
     * Applies retained data only once the directory for the same device has connected, then
     * discards the data on every path except the first, so it is used at most once. Ready lists
     * are pushed in order without animation; the first list whose query had not finished is
     * queried again at its level. With three lists where list 2 is not ready, levels 0 and 1 are
     * pushed and then executeDeviceQuery(2, ...) is issued. Returns true when the stack was
     * rebuilt from the retained data.
     */
    private boolean deferredRestoreNonConfigurationInstance(IContentDirectory contentDirectory) {
        boolean result;

        // Nothing was retained, so the caller falls back to the saved Bundle or to a root query.
        if (restoredNonConfigurationInstanceData == null)
            result = false;

        else if (Utility.compareStrings(
                contentDirectory.getDeviceUniqueName(),
                restoredNonConfigurationInstanceData.deviceID)) {
            Vector<MediaList> listStack = restoredNonConfigurationInstanceData.listStack;

            // An empty retained stack is discarded and reported as false so that the root is
            // queried instead.
            if (listStack.size() == 0) {
                restoredNonConfigurationInstanceData = null;
                result = false;
            }
            else {
                int i;

                for (i = 0; i < listStack.size(); i++) {
                    MediaList item = listStack.get(i);

                    // A list whose query had not completed when the activity was torn down is not
                    // pushed; it is queried afresh below.
                    if (!item.getIsReady())
                        break;

                    item.setContentDirectory(this.contentDirectory);
                    // Pointing the list at the current directory matters because the old
                    // connection was closed in onDestroy.
                    pushMediaList(i, item, false, 0);
                }

                // When the loop stopped early, i is the index of the unfinished list; querying it
                // at that level replaces anything above it.
                if (i < listStack.size()) {
                    MediaList item = listStack.get(i);
                    executeDeviceQuery(i, item.getQuery(), item.getParent());
                }
                else if (restoredNonConfigurationInstanceData.isFlippedView) {
                    // The flipped view is only restored when every list was ready, since otherwise
                    // the top panel is still waiting for its query.
                    View v = viewWorkspace.getChildAt(viewWorkspace.getChildCount() - 1);
                    if (v instanceof IFlippablePanel) {
                        IFlippablePanel flippableView = (IFlippablePanel)v;
                        flippableView.flipToView(1, false, true);
                    }
                }

                restoredNonConfigurationInstanceData = null;

                // Shows the deepest restored level rather than the root.
                if (viewWorkspace.getChildCount() != 0)
                    viewWorkspace.setScreen(viewWorkspace.getChildCount() - 1);

                result = true;
            }
        }
        else {
            // The retained stack belongs to another device, so it is dropped to avoid showing
            // another server's lists.
            restoredNonConfigurationInstanceData = null;
            result = false;
        }

        return result;
    }

    /**
     * Only stores the retained object; it is applied later, in
     * deferredRestoreNonConfigurationInstance, once the content directory connection is ready.
     */
    private boolean restoreNonConfigurationInstance() {
        Object lastConfig = getLastNonConfigurationInstance();
        boolean result;

        if (lastConfig == null)
            result = false;
        else {
            restoredNonConfigurationInstanceData = (NonConfigurationInstanceData)lastConfig;
            result = true;
        }

        return result;
    }

    /*
     * restores state for an activity that was killed while in the background,
     * where the non-configuration instance data is not retained but the saved
     * instance state is.
     */
    private void restoreSavedIntanceState(Bundle savedInstanceState) {
        // Keys match the ones written in onSaveInstanceState; this id overrides the value just
        // read from preferences.
        defaultInputDeviceID = savedInstanceState.getString("selectedInputDeviceID");
        pendingLongClickItem = savedInstanceState.getBundle("pendingLongClickItem");
        // Kept until the matching content directory connects; restoreSavedMediaList consumes it.
        savedMediaListState = savedInstanceState.getBundle("MediaLists");
    }

    /**
     * Errors while saving are shown in a dialog rather than thrown, so a failure to save the lists
     * does not interrupt the state save.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        try {
            // in the expected scenario, all of this data is restored from
            // the non-instance data, not the saved instance data.
            savedInstanceState.putString("selectedInputDeviceID", defaultInputDeviceID);
            Bundle bundle = new Bundle();
            // The lists go into a nested Bundle so that their numbered keys cannot collide with
            // the top-level keys.
            saveSavedMediaList(bundle);
            savedInstanceState.putBundle("MediaLists", bundle);

            // The pending long-click track is written only when one exists;
            // restoreSavedIntanceState then reads back null when it is absent.
            if (pendingLongClickItem != null) {
                savedInstanceState.putBundle("pendingLongClickItem", pendingLongClickItem);
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Writes the device id plus one Bundle per level under "MediaList0", "MediaList1" and so on,
     * in stack order. An empty stack or a missing device writes nothing, so the restore side finds
     * no "idDevice" and falls back to a root query. Any Throwable is rethrown as a checked
     * Exception that the caller reports.
     */
    private void saveSavedMediaList(Bundle savedInstanceState) throws Exception {
        try {
            if (listStack.size() == 0 || device == null)
                return;

            savedInstanceState.putString("idDevice", device.getDeviceUniqueName());

            for (int i = 0; i < listStack.size(); i++)
            {
                Bundle listBundle = new Bundle();

                MediaList list = listStack.get(i);
                list.saveInstanceState(listBundle);

                // Locale.US keeps the digits ASCII in every locale, so these keys match the ones
                // rebuilt in restoreSavedMediaList.
                String key = String.format(Locale.US, "MediaList%d", i);
                savedInstanceState.putBundle(key, listBundle);

                // The Workspace child at the same index shows this list; only MediaPanel levels
                // record a scroll offset, and AlbumPanel levels restore with offset 0.
                View contentView = getFlipperView(i);
                if (contentView instanceof MediaPanel) {
                    listBundle.putInt("scrollOffset",
                            ((MediaPanel)contentView).getSavedScrollPosition());
                }
            }
        }
        catch (Throwable e){
            throw new Exception("Unexpected error saving media list.", e);
        }
    }

    /**
     * Retained rotation data is tried first; otherwise the saved Bundle is used when its device id
     * equals the connected directory's name. Lists are rebuilt from consecutive keys and pushed
     * with their saved scroll offsets, then each is queried again. A false result tells the caller
     * to query the root.
     */
    private boolean restoreSavedMediaList(IContentDirectory provider){
        boolean result;

        if (deferredRestoreNonConfigurationInstance(provider)) {
            savedMediaListState = null;
            result = true;
        }
        else if (savedMediaListState == null)
            result = false;
        else {
            String targetDevice = savedMediaListState.getString("idDevice");
            // A missing id or another device means the saved lists do not belong to this source,
            // so they are discarded.
            if ((targetDevice == null) || (!targetDevice.equals(provider.getDeviceUniqueName()))) {
                savedMediaListState = null;
                result = false;
            }
            else {
                try {
                    int viewIndex = 0;
                    Vector<MediaList> mediaLists = new Vector<MediaList>();

                    // Stops at the first missing index: with keys MediaList0 to MediaList2 saved,
                    // three lists are pushed and the loop ends when MediaList3 is absent.
                    for (;;) {
                        String mediaKey = String.format(Locale.US, "MediaList%d", viewIndex);
                        Bundle savedState = savedMediaListState.getBundle(mediaKey);

                        if (savedState == null) {
                            break;
                        }

                        // Defaults to 0 for AlbumPanel levels, which never write a scroll offset.
                        int scrollPos = savedState.getInt("scrollOffset", 0);
                        MediaList mediaList = MediaList.createFromSavedInstanceState(provider, savedState);
                        mediaLists.add(mediaList);
                        // Pushed without animation, so rebuilding several levels does not play
                        // several slide transitions.
                        pushMediaList(viewIndex, mediaList, false, scrollPos);
                        viewIndex++;
                    }

                    // requery each restored media list, deepest first
                    for (int i = mediaLists.size() - 1; i >= 0; i--) {
                        MediaList list = mediaLists.get(i);
                        list = contentDirectory.ExecuteQuery(
                                getMediaType(),
                                i,
                                list,
                                list.getQuery());
                    }

                    result = true;
                }
                catch (Exception e) {
                    // Reported and returned as false, so the connection callback falls back to a
                    // root query; lists pushed before the failure stay on the stack until that
                    // query replaces level 0.
                    onError(new Exception("Failed to restore saved instance state.", e));
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Uses this activity's private preferences; the value is null when nothing was ever saved.
     */
    private void restorePreferences() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        defaultInputDeviceID = preferences.getString("selectedInputDeviceID", null);
    }

    private void savePreferences() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // A null id is never written, so a session without a selection keeps the previously stored
        // device.
        if (defaultInputDeviceID != null)
            editor.putString("selectedInputDeviceID", defaultInputDeviceID);

        // commit writes synchronously, so the value is stored before onStop returns.
        editor.commit();
    }

    /**
     * Tells the transport service to exit, when one is bound, and then lets the default back
     * handling finish the activity.
     */
    private void quitApplication() {
        if (getTransportService() != null)
            getTransportService().doExit();

        super.onBackPressed();
    }

    /**
     * Back first unflips or pops a browse level; only at the root, with no flip to undo, does it
     * ask before quitting.
     */
    @Override
    public void onBackPressed() {
        if (!popLevel()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means the back key cannot dismiss this prompt; the user must
            // pick Yes or No.
            builder.setMessage("Do you want to quit?")
                    .setTitle("2Player")
                    .setCancelable(false);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitApplication();
                }
            });
            // No does nothing and the dialog closes, leaving the browser as it was.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Network changes only alter the status text; device discovery is driven by the browser
     * service itself.
     */
    @Override
    protected void onWifiChanged(UpnpBrowserService browserService) {
        updateStatusMessage();
    }

    /**
     * Needs both the transport and browser services, otherwise it returns without a change. Local
     * source to local output needs no network and clears the status. Otherwise the first matching
     * case wins: no SSID, then SSID without an address, then a disconnected input or transport
     * (scanning text only while getServiceState returns 2), then connecting. For SSID "Home" with
     * address 0 the text is "Waiting for Home to connect.".
     */
    private void updateStatusMessage() {
        if (getTransportService() == null || getBrowserService() == null)
            return;

        AVTransportService transportService = getTransportService();

        if ("uri:LocalDevice".equals(defaultInputDeviceID) &&
                "uri:LocalDevice".equals(transportService.getCurrentDeviceID()))
            clearStatusMessage();
        else {
            UpnpBrowserService browserService = getBrowserService();

            if (browserService.getCurrentSSID().length() == 0)
                setStatusMessage("Wi-Fi not connected.", false);
            else if (browserService.getCurrentWifiAddress() == 0)
                setStatusMessage(String.format(
                        "Waiting for %s to connect.",
                        browserService.getCurrentSSID()), true);
            else if (getInputState() == INPUT_DISCONNECTED) {
                if (browserService.getServiceState() == 2)
                    setStatusMessage("Scanning network...", true);
                else
                    clearStatusMessage();
            }
            else if (transportService.getTransportState() == AVTransportService.TransportState.Disconnected) {
                if (browserService.getServiceState() == 2)
                    setStatusMessage("Scanning network...", true);
                else
                    clearStatusMessage();
            }
            else if (transportService.getTransportState() == AVTransportService.TransportState.Connecting)
                setStatusMessage("Connecting...", true);
            else
                clearStatusMessage();
        }
    }

    /**
     * Clears every panel's own status line first, so the message appears only once, in the shared
     * status view.
     */
    private void setStatusMessage(String message, boolean showProgress) {
        for (int i = 0; i < viewWorkspace.getChildCount(); i++) {
            View v = viewWorkspace.getChildAt(i);
            if (v instanceof PanelWithStatusMessage) {
                PanelWithStatusMessage panel = (PanelWithStatusMessage)v;
                panel.clearStatusMessage();
            }
        }

        statusView.setStatus(message, showProgress, true);
    }

    private void clearStatusMessage() {
        statusView.clearStatus();
    }

    /**
     * Device watching starts only once the browser service is connected, since the watch calls go
     * through it.
     */
    @Override
    protected void onBrowserConnected(UpnpBrowserService browserService) {
        watchForUpnpServices();
    }

    /**
     * Stops both observers when the browser service goes away so neither list receives callbacks
     * afterwards.
     */
    @Override
    protected void onBrowserDisconnected(UpnpBrowserService browserService) {
        unwatchUpnpServices();
    }

    /**
     * Insertion keeps the list sorted by display name, ignoring case; a new device goes before the
     * first name that sorts after it, so equal names keep their arrival order. Adding "beta" to
     * [Alpha, Gamma] inserts at index 1.
     */
    private void addSortedDevice(
            ObservableList<UpnpDevice> devices,
            UpnpDevice device) {
        String deviceName = device.getDisplayName();
        int ix;
        for (ix = 0; ix < devices.size(); ix++) {
            if (deviceName.compareToIgnoreCase(devices.get(ix).getDisplayName()) < 0)
                break;
        }
        devices.add(ix, device);
    }

    /**
     * Devices offering a ContentDirectory service become input sources; a removed device is
     * dropped from the list the input selector shows.
     */
    UpnpDeviceObserver watchInputDevices = new UpnpDeviceObserver() {
        @Override
        public void DeviceAdded(UpnpDevice device) {
            addSortedDevice(inputDevices, device);
        }

        @Override
        public void DeviceRemoved(UpnpDevice device) {
            inputDevices.remove(device);
        }
    };

    /**
     * Devices offering an AVTransport service are collected into outputDevices in the same sorted
     * way.
     */
    UpnpDeviceObserver watchOutputDevices = new UpnpDeviceObserver() {
        @Override
        public void DeviceAdded(UpnpDevice device) {
            addSortedDevice(outputDevices, device);
        }

        @Override
        public void DeviceRemoved(UpnpDevice device) {
            outputDevices.remove(device);
        }
    };

    /**
     * True only after watch succeeded, so unwatchUpnpServices never unregisters observers that
     * were not registered.
     */
    boolean watching = false;

    /**
     * Content directory servers feed the input list and AV transport renderers feed the output
     * list.
     */
    private void watchForUpnpServices() {
        if (mBrowserService != null) {
            mBrowserService.watch("urn:schemas-upnp-org:service:ContentDirectory:1",
                    watchInputDevices);

            mBrowserService.watch("urn:schemas-upnp-org:service:AVTransport:1",
                    watchOutputDevices);

            watching = true;
        }
    }

    private void unwatchUpnpServices() {
        // The flag is reset even when the service is already gone, so a later reconnection watches
        // again.
        if (mBrowserService != null && watching) {
            mBrowserService.unwatch(watchInputDevices);
            mBrowserService.unwatch(watchOutputDevices);
        }
        watching = false;
    }

    private ObservableList<UpnpDevice> outputDevices;

    OutputDeviceSelector outputDeviceSelector;

    /**
     * Selecting an output only refreshes the status text; opening the device dialog starts a
     * network scan so the list is fresh.
     */
    private void prepareOutputDeviceSelector() {
        outputDevices = new ObservableList<UpnpDevice>();

        outputDeviceSelector.setOnDeviceSelectedListener(new DeviceSelector.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(String deviceID) {
                updateStatusMessage();
            }
        });

        outputDeviceSelector.setShowDialogListener(new DeviceSelector.ShowDialogListener() {
            @Override
            public void onShowDialog() {
                if (getBrowserService() != null)
                    getBrowserService().scanForDevices();
            }
        });
    }

    /**
     * The same list object is handed to the input selector, so devices added by watchInputDevices
     * appear there.
     */
    private ObservableList<UpnpDevice> inputDevices;

    /**
     * Sets up the input selector: a selection goes to onInputDeviceSelected, which reconnects the
     * content directory.
     */
    private void prepareInputDeviceSelector() {
        inputDevices = new ObservableList<UpnpDevice>();

        DeviceSelector inputSelector = (DeviceSelector)findViewById(R.id.selectInputSpinner);
        inputSelector.setDevicePrompt("Select a music source...");
        inputSelector.setOnDeviceSelectedListener(new DeviceSelector.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(String deviceID) {
                onInputDeviceSelected(deviceID);
            }
        });
        inputSelector.setDevices(inputDevices);
        inputSelector.setPromptId(R.string.select_input_device_prompt);

        // The field is nulled around setDefaultDevice and then set back, so whatever the selector
        // does to defaultInputDeviceID during that call, the stored id is what remains afterwards.
        if (defaultInputDeviceID != null) {
            String previousDefault = defaultInputDeviceID;
            defaultInputDeviceID = null;
            inputSelector.setDefaultDevice(previousDefault);
            defaultInputDeviceID = previousDefault;
        }
    }

    Animation slideInLeftAnimation;

    Animation slideOutLeftAnimation;

    Animation slideInRightAnimation;

    Animation slideOutRightAnimation;

    /**
     * The slide animations are loaded once per activity instance from resources.
     */
    private void loadAnimations() {
        slideInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideOutLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    }

    /**
     * Child i shows listStack element i; the host callbacks and setScreen rely on that alignment.
     */
    Workspace viewWorkspace;

    private View getFlipperView(int index) {
        return viewWorkspace.getChildAt(index);
    }

    /**
     * Browse levels, root at index 0; a push at level n drops every list above n before adding the
     * new one.
     */
    Vector<MediaList> listStack = new Vector<MediaList>();

    /**
     * Initial currently-playing marker given to each newly pushed list; empty strings mean nothing
     * is playing.
     */
    private String currentlyPlayingItem = "";

    private String currentlyPlayingDevice = "";

    boolean mIsBound = true;

    /**
     * Returns true when back was consumed. A top panel showing flip view 1 is flipped back to 0
     * first, with animation. Otherwise the top view is popped when there is more than one level;
     * at the root the result is false, so onBackPressed offers to quit. Only the view is popped
     * here; listStack is not changed by this method.
     */
    private boolean popLevel() {
        boolean result;

        if (listStack.size() >= 1) {
            View topView = viewWorkspace.getChildAt(listStack.size() - 1);
            if (topView instanceof IFlippablePanel) {
                IFlippablePanel flippablePanel = (IFlippablePanel)topView;
                if (flippablePanel.getCurrentFlipView() == 1) {
                    flippablePanel.flipToView(0, true, false);
                    return true;
                }
            }
        }

        if (listStack.size() > 1) {
            // Ad timers are then enabled for the index of the popped level, which is still
            // listStack.size() - 1.
            viewWorkspace.popChild(listStack.size() - 1);
            enableAdTimers(listStack.size() - 1);
            result = true;
        }
        else
            result = false;

        return result;
    }

    /**
     * Ordinary push from a user action: animated, and starting at scroll position 0.
     */
    private void pushMediaList(int level, MediaList list) {
        pushMediaList(level, list, true, 0);
    }

    /**
     * Pushes a list at the given level and builds its panel. Pushing the same list already at that
     * level only refreshes its playing marker. A level past the end is clamped to an append (size
     * 2, level 5 becomes level 2); a lower level truncates the stack first. The panel type follows
     * the media class: "error" gives a retry panel, album and playlist containers give an
     * AlbumPanel, anything else gives a MediaPanel.
     */
    private void pushMediaList(
            int level,
            MediaList list,
            boolean animate,
            int deferredScrollPosition) {
        // Marked before any other work, so a list is marked even when it is already on the stack.
        list.setCurrentlyPlayingItem(currentlyPlayingDevice, currentlyPlayingItem);
        if (level < listStack.size() && listStack.get(level) == list) {
            // not really a push
        }
        else {
            if (level >= listStack.size()) {
                // add back stack level
                level = listStack.size();
                listStack.add(list);
            }
            else {
                // Truncating drops the deeper lists, so the stack again matches the views, which
                // are trimmed below.
                listStack.setSize(level);
                listStack.add(list);
            }

            View newView;
            if (list.getMediaClass().equals("error")) {
                // Final copies for the retry listener, which repeats this exact query at this
                // level with the same parent.
                final int myLevel = level;
                final String myQuery = list.getQuery();
                MediaErrorPanel errorView = new MediaErrorPanel(getContext(), level, list);
                newView = errorView;
                final MediaList myList = list;
                errorView.setOnRetryListener(new MediaErrorPanel.OnRetryListener() {
                    @Override
                    public void onRetry(int level, String queryString) {
                        // The callback's own arguments are ignored; the captured level, query and
                        // parent are used instead.
                        executeDeviceQuery(myLevel, myQuery, myList.getParent());
                    }
                });
            } else if (
                    list.getMediaClass().startsWith("object.container.album") ||
                    list.getMediaClass().startsWith("object.container.playlistContainer"))
            {
                // Album and playlist panels play a whole list from the chosen track and have their
                // own long-click handling for the album header.
                AlbumPanel albumPanel = new AlbumPanel(this);
                albumPanel.setOnAlbumMediaItemSelected(new AlbumPanel.AlbumMediaItemSelectedListener() {
                    @Override
                    public boolean onAlbumMediaItemSelected(int level, MediaList list, MediaObject item) {
                        // A 50 ms vibration acknowledges the tap when the user has enabled it.
                        if (isVibratorEnabled())
                            vibrator.vibrate(50);
                        return albumMediaItemSelected(level,list, item);
                    }

                    @Override
                    public boolean onAlbumMediaItemLongClick(int level, MediaList mediaList, TrackMediaItem item) {
                        handleMediaItemLongClick(item);
                        return true;
                    }

                    @Override
                    public boolean onAlbumLongClick(int level, MediaList mediaList) {
                        return handleMediaListLongClick(mediaList);
                    }
                });
                albumPanel.setAVTransportService(getAVTransportService());
                albumPanel.setMediaList(level, contentDirectory, list);
                newView = albumPanel;
            }
            else {
                // Generic panels receive the ad flag and the video flag at construction.
                final MediaPanel mediaPanel = new MediaPanel(
                        getContext(),
                        areAdsEnabled(),
                        getIsVideoPlayer());
                mediaPanel.setAVTransportService(getAVTransportService());
                newView = mediaPanel;
                mediaPanel.setMediaList(contentDirectory, level, list);
                // Applied once the panel has content, letting a restored level return to its saved
                // offset.
                mediaPanel.setDeferredScrollPosition(deferredScrollPosition);
                final MediaList myList = list;
                mediaPanel.setOnMediaItemSelectedListener(new MediaPanel.MediaListItemSelectedListener() {
                    @Override
                    public boolean onMediaItemSelected(int level, MediaObject item, MediaList list) {
                        if (isVibratorEnabled())
                            vibrator.vibrate(50);
                        // Tracks play the list from that item, while containers and albums open
                        // the next level through mediaItemSelected.
                        return item instanceof TrackMediaItem
                                ? playlistMediaItemSelected(level, myList, item)
                                : mediaItemSelected(level, item);
                    }

                    @Override
                    public boolean onMediaItemLongClick(int level, MediaObject trackMediaItem, MediaList mediaList) {
                        return handleMediaItemLongClick(trackMediaItem);
                    }

                    @Override
                    public boolean onMediaListLongClick(int level, MediaList mediaList) {
                        return handleMediaListLongClick(mediaList);
                    }
                });
            }

            // Deeper panels stop observing the transport service before their views are removed,
            // so removed panels get no more transport callbacks.
            if (viewWorkspace.getChildCount() > level) {
                for (int i = level; i < viewWorkspace.getChildCount(); i++) {
                    View v = viewWorkspace.getChildAt(i);
                    if (v instanceof IFlippablePanel) {
                        IFlippablePanel panel  =(IFlippablePanel)v;
                        panel.setAVTransportService(null);
                    }
                }

                viewWorkspace.removeViews(level, viewWorkspace.getChildCount() - level);
            }

            // The new view takes the index of its list, keeping the Workspace children aligned
            // with listStack.
            viewWorkspace.pushView(level, newView);
            enableAdTimers(level);
        }
    }

    /**
     * Only the MediaPanel at the given level runs its ad timer; every other MediaPanel has its
     * timer turned off.
     */
    private void enableAdTimers(int level) {
        for (int i = 0; i < viewWorkspace.getChildCount(); i++) {
            View v = viewWorkspace.getChildAt(i);
            if (v instanceof MediaPanel) {
                MediaPanel mediaPanel = (MediaPanel)v;
                mediaPanel.enableAdTimer(i == level);
            }
    }
    }

    /**
     * Constant true here; it is only read when a MediaPanel is built.
     */
    private boolean areAdsEnabled() {
        return true;
    }

    /**
     * Long-click menu for a whole list. Lists without audio return false, so the click is not
     * consumed. Rows appear in this order: play, queue, Download (remote sources only), "Add to"
     * the last playlist (when the playlist service has one), and add to playlist. A remote source
     * with last playlist "Mix" gives five rows with commands [0, 1, 4, 2, 3].
     */
    protected boolean handleMediaListLongClick(MediaList mediaList) {
        boolean result;

        if (!mediaList.hasAudio())
            result = false;
        else {
            final MediaList myMediaList = mediaList;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Vector<String> prompts = new Vector<String>();
            final Vector<Integer> commands = new Vector<Integer>();

            if (mediaList.isAlbum())
                prompts.add("Play album immediately");
            else
                prompts.add("Play tracks immediately");

            commands.add(PLAY_IMMEDIATELY_CMD);

            if (mediaList.isAlbum())
                prompts.add("Queue album");
            else
                prompts.add("Queue tracks");
            commands.add(QUEUE_CMD);

            // Download is not offered for the local source, since its files are already on the
            // device.
            if (!contentDirectory.getDeviceUniqueName().equals("uri:LocalDevice")) {
                prompts.add("Download");
                commands.add(DOWNLOAD_CMD);
            }

            if (getPlaylistService() != null && getPlaylistService().getLastPlaylist() != null) {
                prompts.add("Add to " + getPlaylistService().getLastPlaylist());
                commands.add(ADD_TO_MOST_RECENT_PLAYLIST_CMD);
            }

            if (mediaList.isAlbum())
                prompts.add("Add album to playlist...");
            else
                prompts.add("Add tracks to playlist...");
            commands.add(ADD_TO_PLAYLIST_CMD);

            String[] stringPrompts = new String[prompts.size()];
            String[] promptItems = prompts.toArray(stringPrompts);

            builder.setTitle("Select an action");
            builder.setItems(promptItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row; the parallel commands vector turns it into a
                    // command code regardless of which optional rows were added.
                    int intValue = commands.get(which);

                    switch (intValue) {
                        case PLAY_IMMEDIATELY_CMD:
                            if (getTransportService() != null)
                                getTransportService().playAlbum(myMediaList, true);
                            break;

                        case QUEUE_CMD:
                            // Queueing an empty list is skipped; playing immediately does not
                            // check the size.
                            if (getTransportService() != null && myMediaList.size() != 0)
                                getTransportService().playAlbum(myMediaList, false);
                            break;

                        case ADD_TO_MOST_RECENT_PLAYLIST_CMD:
                            PlaylistService playlistService = getPlaylistService();

                            try {
                                // The null check calls getPlaylistService again, but the add uses
                                // the service fetched before the try.
                                if (getPlaylistService() != null)
                                    playlistService.addToPlaylist(playlistService.getLastPlaylist(), myMediaList);
                            }
                            catch (Exception e) {
                                onError(e);
                            }
                            break;

                        case ADD_TO_PLAYLIST_CMD:
                            doSelectAlbumPlaylistTarget(myMediaList);
                            break;

                        case DOWNLOAD_CMD:
                        case SYNC_CMD:
                            {
                                // The copy service gets the operation, "list" as the download
                                // type, the source device and the list's query as the node.
                                Intent intent = new Intent(getTopmostContext(), CopyService.class);
                                intent.putExtra("operation", intValue == DOWNLOAD_CMD ? "download" : "sync");
                                intent.putExtra("downloadType", "list");
                                intent.putExtra("device", contentDirectory.getDeviceUniqueName());
                                intent.putExtra("node", myMediaList.getQuery());
                                startService(intent);
                            }
                            break;

                        default:
                            break;
                    }
                }
            });

            AlertDialog dlg = builder.create();
            dlg.show();
            result = true;
        }
        return result;
    }

    /**
     * Tracks get the track menu; everything else goes to the container menu, which returns false
     * for non-container classes.
     */
    protected boolean handleMediaItemLongClick(MediaObject item) {
        return item instanceof TrackMediaItem
                ? handleTrackMediaItemLongClick(item)
                : handleContainerMediaItemLongClick(item);
    }

    /**
     * Menu for a container row inside a list. Items whose class does not start with
     * "object.container" return false. Play and queue browse the container recursively, since its
     * tracks are not loaded yet. Download comes last here: a local source with no last playlist
     * gives three rows, commands [0, 1, 3].
     */
    private boolean handleContainerMediaItemLongClick(MediaObject item) {
        boolean result;

        if (item.getMediaClass().startsWith("object.container")) {
            final MediaObject myMediaItem = item;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Vector<String> prompts = new Vector<String>();
            final Vector<Integer> commands = new Vector<Integer>();

            // Album wording is used for "object.container.album" classes; other containers say
            // "contents".
            boolean isAlbum = item.getMediaClass().startsWith("object.container.album");

            if (isAlbum) {
                prompts.add("Play album now");
            } else {
                prompts.add("Play contents now");
            }

            commands.add(PLAY_IMMEDIATELY_CMD);

            if (isAlbum) {
                prompts.add("Queue album");
            } else {
                prompts.add("Queue contents");
            }

            commands.add(QUEUE_CMD);

            if (getPlaylistService() != null && getPlaylistService().getLastPlaylist() != null) {
                prompts.add("Add to " + getPlaylistService().getLastPlaylist());
                commands.add(ADD_TO_MOST_RECENT_PLAYLIST_CMD);
            }

            prompts.add("Add to playlist...");
            commands.add(ADD_TO_PLAYLIST_CMD);

            if (!contentDirectory.getDeviceUniqueName().equals("uri:LocalDevice")) {
                prompts.add("Download");
                commands.add(DOWNLOAD_CMD);
            }

            String[] stringPrompts = new String[prompts.size()];
            String[] promptItems = prompts.toArray(stringPrompts);

            builder.setTitle("Select an action");
            builder.setItems(promptItems, new DialogInterface.OnClickListener() {
		        // This field is set when the listener is created, so "Add to" uses the playlist
		        // service that was bound when the menu was built, not when the row is tapped.
		        PlaylistService playlistService = getPlaylistService();
		
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int intValue = commands.get(which);

                    switch (intValue) {
                        case PLAY_IMMEDIATELY_CMD:
                            // Both play and queue are only started when a transport service is
                            // bound; otherwise the tap does nothing.
                            if (getTransportService() != null) {
                                processRecursiveMenuOperation(
                                        intValue,
                                        myMediaItem);
                            }
                            break;

                        case QUEUE_CMD:
                            if (getTransportService() != null) {
                                processRecursiveMenuOperation(
                                        intValue,
                                        myMediaItem);
                            }
                            break;

                        case ADD_TO_MOST_RECENT_PLAYLIST_CMD:
                            try {
                                if (getPlaylistService() != null)
                                    recursiveAddToPlaylist(
                                            playlistService.getLastPlaylist(),
                                            myMediaItem);
                            }
                            catch (Exception e) {
                                onError(e);
                            }
                            break;

                        case ADD_TO_PLAYLIST_CMD:
                            doSelectPlaylistTarget(myMediaItem);
                            break;

                        case DOWNLOAD_CMD:
                            {
                                Intent intent = new Intent(getTopmostContext(), CopyService.class);
                                intent.putExtra("operation", intValue == DOWNLOAD_CMD ? "download" : "sync");
                                intent.putExtra("device", contentDirectory.getDeviceUniqueName());
                                intent.putExtra("downloadType", "list");
                                // Unlike the list menu, the node sent to the copy service is the
                                // item's ID rather than a query.
                                intent.putExtra("node", myMediaItem.getID());
                                startService(intent);
                            }
                            break;

                        default:
                            break;
                    }
                }

            });

            AlertDialog dlg = builder.create();
            dlg.show();
            result = true;
        }
        else
            result = false;

        return result;
    }

    /**
     * Recursively browses everything under the item for audio items with the listed metadata, and
     * each batch is appended to the playlist by RecursivePlaylistProcessor. Nothing happens
     * without a connected directory.
     */
    protected void recursiveAddToPlaylist(
            String playlist,
            MediaObject mediaItem) {
        if (contentDirectory != null) {
            String metadataFilter =
                    "dc:creator,upnp:artist,upnp:album,upnp:originalTrackNumber,dc:date,upnp:albumArtURI,duration,upnp:genre,upnp:artist@role";

            contentDirectory.beginBrowseRecursive(
                    getMediaType(),
                    mediaItem.getID(),
                    metadataFilter,
                    "object.item.audio",
                    new RecursivePlaylistProcessor(getPlaylistService(), playlist));
        }
    }

    /**
     * Recursive browse for play or queue; the item class depends on getMediaType, with 0 selecting
     * audio and any other value video. Each received batch goes to the transport service through
     * RecursiveMenuProcessor.
     */
    protected void processRecursiveMenuOperation(
            int whichCommand,
            MediaObject mediaItem) {
        if (contentDirectory != null) {
            String metadataFilter =
                    "dc:creator,upnp:artist,upnp:album,upnp:originalTrackNumber,dc:date,upnp:albumArtURI,duration,upnp:genre,upnp:artist@role";
            contentDirectory.beginBrowseRecursive(
                    getMediaType(),
                    mediaItem.getID(),
                    metadataFilter,
                    getMediaType() == 0
                            ? "object.item.audio"
                            : "object.item.video",
                    new RecursiveMenuProcessor(getTransportService(), whichCommand));
        }
    }

    /**
     * Track long-click menu; it always consumes the click. Rows: play, queue, "Add to" the last
     * playlist when there is one, add to playlist, and Download for remote sources only.
     */
    private boolean handleTrackMediaItemLongClick(MediaObject item) {
        final TrackMediaItem myMediaItem = (TrackMediaItem)item;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Vector<String> prompts = new Vector<String>();
        final Vector<Integer> commands = new Vector<Integer>();

        prompts.add("Play track now");
        commands.add(PLAY_IMMEDIATELY_CMD);
        prompts.add("Queue track");
        commands.add(QUEUE_CMD);

        // The last playlist is looked up when the menu is built, so the row text shows its name.
        if (getPlaylistService() != null && getPlaylistService().getLastPlaylist() != null) {
            prompts.add("Add to " + getPlaylistService().getLastPlaylist());
            commands.add(ADD_TO_MOST_RECENT_PLAYLIST_CMD);
        }

        prompts.add("Add track to playlist...");
        commands.add(ADD_TO_PLAYLIST_CMD);

        if (!contentDirectory.getDeviceUniqueName().equals("uri:LocalDevice")) {
            prompts.add("Download");
            commands.add(DOWNLOAD_CMD);
        }

        String[] stringPrompts = new String[prompts.size()];
        String[] promptItems = prompts.toArray(stringPrompts);

        builder.setTitle("Select an action");
        builder.setItems(promptItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int intValue = commands.get(which);
                switch (intValue) {
                    case PLAY_IMMEDIATELY_CMD:
                        if (getTransportService() != null)
                            getTransportService().playTrack(
                                    myMediaItem,
                                    true);
                        break;

                    case QUEUE_CMD:
                        if (getTransportService() != null)
                            getTransportService().playTrack(
                                    myMediaItem,
                                    false);
                        break;

                    case ADD_TO_MOST_RECENT_PLAYLIST_CMD:
                        PlaylistService playlistService = getPlaylistService();

                        try {
                            if (getPlaylistService() != null)
                                playlistService.addToPlaylist(playlistService.getLastPlaylist(), myMediaItem);
                        }
                        catch (Exception e) {
                            onError(e);
                        }
                        break;

                    case ADD_TO_PLAYLIST_CMD:
                        doSelectPlaylistTarget(myMediaItem);
                        break;

                    case DOWNLOAD_CMD:
                    case SYNC_CMD:
                        {
                            Intent intent = new Intent(getTopmostContext(), CopyService.class);
                            intent.putExtra("operation", intValue == DOWNLOAD_CMD ? "download" : "sync");
                            intent.putExtra("downloadType", "track");
                            intent.putExtra("device", contentDirectory.getDeviceUniqueName());
                            intent.putExtra("node", myMediaItem.getID());
                            startService(intent);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();

        return true;
    }

    /**
     * Index 0 is always "New playlist..." and the rest are existing playlist names, so a tapped
     * index is read back from promptItems. getPlaylists is called directly, so the playlist
     * service must be bound here.
     */
    protected void doSelectAlbumPlaylistTarget(MediaList mediaList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final MediaList myMediaList = mediaList;

        Vector<String> prompts = new Vector<String>();

        prompts.add("New playlist...");

        for (String list : getPlaylistService().getPlaylists())
            prompts.add(list);

        String[] stringPrompts = new String[prompts.size()];
        final String[] promptItems = prompts.toArray(stringPrompts);

        builder.setTitle("Select an action");
        builder.setItems(promptItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 asks for a new playlist name; the list is then added in onActivityResult
                // under ALBUM_TO_PLAYLIST_ACTION.
                if (which == 0)
                    doAddToCustomPlaylistMenu(myMediaList);
                else {
                    String playlist = promptItems[which];

                    try {
                        getPlaylistService().addToPlaylist(playlist, myMediaList);
                    }
                    catch (Exception e) {
                        onError(e);
                    }
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Same layout as the album target menu, but tracks are added directly while any other item is
     * browsed recursively so its contents are added.
     */
    protected void doSelectPlaylistTarget(MediaObject mediaItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final MediaObject myMediaItem = mediaItem;

        Vector<String> prompts = new Vector<String>();

        prompts.add("New playlist...");

        for (String list : getPlaylistService().getPlaylists())
            prompts.add(list);

        String[] stringPrompts = new String[prompts.size()];
        final String[] promptItems = prompts.toArray(stringPrompts);

        builder.setTitle("Select an action");
        builder.setItems(promptItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    doAddToCustomPlaylistMenu(myMediaItem);
                else {
                    String playlist = promptItems[which];

                    try {
                        if (getPlaylistService() != null) {
                            if (myMediaItem instanceof TrackMediaItem)
                                getPlaylistService().addToPlaylist(playlist, (TrackMediaItem) myMediaItem);
                            else
                                recursiveAddToPlaylist(playlist, myMediaItem);
                        }
                    }
                    catch (Exception e) {
                        onError(e);
                    }
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Holds the item while the name prompt is open; onActivityResult reads it for
     * TRACK_TO_PLAYLIST_ACTION.
     */
    MediaObject mediaObjectToPlaylistList;
    /**
     * The overload is chosen by the argument's static type: a MediaObject uses the TRACK request
     * code, and a MediaList, below, uses the ALBUM request code.
     */
    protected void doAddToCustomPlaylistMenu(MediaObject myMediaItem) {
        Intent intent = new Intent(getTopmostContext(), PlaylistNamePromptActivity.class);
        intent.putExtra("title", "Playlist name");
        mediaObjectToPlaylistList = myMediaItem;
        startActivityForResult(intent, TRACK_TO_PLAYLIST_ACTION);
    }

    /**
     * Holds the list while the name prompt is open; onActivityResult reads it for
     * ALBUM_TO_PLAYLIST_ACTION.
     */
    MediaList albumToPlaylistList;
    protected void doAddToCustomPlaylistMenu(MediaList myMediaList) {
        Intent intent = new Intent(getTopmostContext(), PlaylistNamePromptActivity.class);
        intent.putExtra("title", "Playlist name");
        albumToPlaylistList = myMediaList;
        startActivityForResult(intent, ALBUM_TO_PLAYLIST_ACTION);
    }

    /**
     * Dialog ids and request codes: 1, 2 and 3 are dialog ids for showDialog, 4 is the name-prompt
     * request code, and 0 and 1 are row indexes in the track long-click dialog.
     */
    private static final int TRACK_LONGCLICK_DLG = 1;
    private static final int SELECT_PLAYLIST_DLG = 2;
    private static final int SELECT_NEW_PLAYLIST_ACTION = 3;
    private static final int PLAYLIST_NAME_ACTION = 4;
    private static final int ADD_TO_QUEUE_ACTION = 0;
    private static final int ADD_TO_PLAYLIST_ACTION = 1;

    /**
     * Builds the activity-managed dialogs by id; an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Two fixed rows, whose indexes match ADD_TO_QUEUE_ACTION and ADD_TO_PLAYLIST_ACTION
            // in onTrackItemLongClickAction.
            case TRACK_LONGCLICK_DLG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Select an action");
                builder.setItems(
                        new CharSequence[]{"Add to queue", "Add to playlist..."},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onTrackItemLongClickAction(which);
                            }
                        });

                result = builder.create();
            }
            break;

            // Custom dialog with the dark dialog theme; its buttons only close it, with OK
            // dismissing and Cancel cancelling.
            case SELECT_NEW_PLAYLIST_ACTION: {
                Dialog playlistDialog = new Dialog(this, R.style.Theme_Dark_DialogFix);
                playlistDialog.setTitle("Add to playlist");

                playlistDialog.setContentView(R.layout.playlist_prompt_dlg);
                Button okButton = (Button) playlistDialog.findViewById(R.id.okButton);
                Button cancelButton = (Button) playlistDialog.findViewById(R.id.cancelButton);

                okButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        playlistDialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        playlistDialog.cancel();
                    }
                });
                result = playlistDialog;
            }
            break;

            // Built from the playlists that exist when it is created; onTrackItemLongClickAction
            // removes it before each show so the names are current.
            case SELECT_PLAYLIST_DLG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Select a playlist");

                String[] items = getPlaylistService().getPlaylists();
                // One extra slot holds "New playlist...", which goes last here, unlike the other
                // playlist menus.
                CharSequence[] dlgItems = new CharSequence[items.length + 1];

                for (int i = 0; i < items.length; i++)
                    dlgItems[i] = items[i];

                dlgItems[dlgItems.length - 1] = "New playlist...";

                builder.setItems(dlgItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With playlists [A, B] the rows are [A, B, New playlist...], so index 2
                        // passes null and opens the name prompt.
                        if (which == dlgItems.length - 1)
                            onSelectPlaylistDlg(null);
                        else
                            onSelectPlaylistDlg(dlgItems[which].toString());
                    }
                });

                result = builder.create();
            }
            break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * null means the user chose a new playlist, so the name prompt is opened; otherwise the
     * pending track is added to the named playlist and then forgotten.
     */
    protected void onSelectPlaylistDlg(String playlistName) {
        if (playlistName == null) {
            Intent intent = new Intent(getTopmostContext(), PlaylistNamePromptActivity.class);
            // Empty initial text; the chosen name comes back in onActivityResult under
            // PLAYLIST_NAME_ACTION.
            intent.putExtra("value", "");
            intent.putExtra("title", "Playlist name");
            startActivityForResult(intent, PLAYLIST_NAME_ACTION);
        } else {
            try {
                getPlaylistService().addToPlaylist(playlistName, pendingLongClickItem);
                pendingLongClickItem = null;
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    /**
     * Every case requires RESULT_OK and a non-empty "value" extra holding the playlist name; add
     * failures are shown in a dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLAYLIST_NAME_ACTION:
                if (resultCode == RESULT_OK) {
                    try {
                        String value = data.getStringExtra("value");
                        if (value != null && value.length() > 0) {
                            getPlaylistService().addToPlaylist(value, pendingLongClickItem);
                        }
                    } catch (Exception e) {
                        onError(e);
                    }
                }
                break;

            case ALBUM_TO_PLAYLIST_ACTION:
                if (resultCode == RESULT_OK) {
                    try {
                        String value = data.getStringExtra("value");
                        if (value != null && value.length() > 0 &&
                                albumToPlaylistList != null) {
                            getPlaylistService().addToPlaylist(value, albumToPlaylistList);
                        }
                    }
                    catch (Exception e) {
                        onError(e);
                    }
                }
                break;

            // The prompt was opened for a single item; tracks are added directly and containers
            // are browsed recursively.
            case TRACK_TO_PLAYLIST_ACTION:
                if (resultCode == RESULT_OK) {
                    try {
                        String value = data.getStringExtra("value");
                        if (value != null && value.length() > 0 &&
                                mediaObjectToPlaylistList != null) {
                            if (mediaObjectToPlaylistList instanceof TrackMediaItem)
                                getPlaylistService().addToPlaylist(value, (TrackMediaItem) mediaObjectToPlaylistList);
                            else
                                recursiveAddToPlaylist(value, mediaObjectToPlaylistList);
                        }
                    }
                    catch (Exception e) {
                        onError(e);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * null is ignored; an empty name reopens the new-playlist dialog; any other name receives the
     * pending track.
     */
    protected void onNewPlaylist(String text) {
        if (text != null) {
            if (text.length() == 0)
                showDialog(SELECT_NEW_PLAYLIST_ACTION);
            else {
                try {
                    getPlaylistService().addToPlaylist(text, pendingLongClickItem);
                } catch (Exception e) {
                    onError(e);
                }
            }
        }
    }

    /**
     * Bundle describing the track chosen by a long-click, kept across the name prompt and through
     * saved instance state; TrackMediaItem can be rebuilt from it.
     */
    Bundle pendingLongClickItem;

    /**
     * action is a row index from the track long-click dialog; nothing happens when no track is
     * pending.
     */
    protected void onTrackItemLongClickAction(int action) {
        if (pendingLongClickItem != null) {
            switch (action) {
                case ADD_TO_QUEUE_ACTION:
                    // Queueing needs a bound transport service; without one the user sees an error
                    // instead.
                    if (transportService == null) {
                        onError(new Exception("No output device selected."));
                    } else {
                        TrackMediaItem item = new TrackMediaItem(this, pendingLongClickItem);
                        transportService.addToQueue(item);
                    }
                    break;

                case ADD_TO_PLAYLIST_ACTION:

                    // Removing first forces onCreateDialog to rebuild the list, so playlists
                    // created since the last show appear.
                    removeDialog(SELECT_PLAYLIST_DLG);

                    showDialog(SELECT_PLAYLIST_DLG);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Containers and albums open level + 1 with the item as the new list's parent, and return
     * true. Tracks need a connected output, and only that case returns false. A track whose
     * resource list is empty first fetches its "res" metadata and plays when that completes. Any
     * other object is accepted without action.
     */
    private boolean mediaItemSelected(
            int level,
            MediaObject mediaObject) {
        boolean result;

        if (mediaObject instanceof ContainerMediaItem) {
            ContainerMediaItem container = (ContainerMediaItem) mediaObject;

            executeDeviceQuery(level + 1, container.getQuery(), mediaObject);
            result = true;
        }
        else if ( mediaObject instanceof AlbumMediaItem) {
            AlbumMediaItem container = (AlbumMediaItem) mediaObject;
            executeDeviceQuery(level + 1, container.getQuery(), mediaObject);
            result = true;
        }
        else {
            if (mediaObject instanceof TrackMediaItem) {
                if (!getIsOutputDeviceSelected()) {
                    onError(new Exception("No target device selected."));
                    return false;
                }

                // No bound transport service: the tap is consumed without playing.
                if (getAVTransportService() == null)
                    return true;

                final TrackMediaItem ti = (TrackMediaItem) mediaObject;

                // With no resources there is nothing to play yet; the fetch finishes
                // asynchronously and plays the track in its callback.
                if (ti.getResources().size() == 0) {
                    contentDirectory.beginUpdateMetadata(ti, "res",
                            new UpnpContentDirectory.EndGetTrackMetadata() {

                                @Override
                                public void onEndGetTrackMetadata() {
                                    getAVTransportService().playTrack(ti, true);
                                }

                                @Override
                                public void onError(Throwable error) {
                                    PlayerMain.this.onError(new Exception("Can't play the selected item.", error));
                                }
                            });
                } else
                    getAVTransportService().playTrack(
                            (TrackMediaItem) mediaObject,
                            true);
            }
            result = true;
        }
        return result;
    }

    /**
     * Tap on a track in a generic list: fails with an error when no output is connected, otherwise
     * plays the list from that item.
     */
    private boolean playlistMediaItemSelected(
            int level,
            MediaList mediaList,
            MediaObject item) {
        boolean result;

        if (!getIsOutputDeviceSelected()) {
            onError(new Exception("No target device selected."));
            result = false;
        } else
            result = playListItem(level, mediaList, item);
        return result;
    }

    /**
     * Overridable; plays the whole list starting at the chosen item, which must be a
     * TrackMediaItem because of the cast.
     */
    protected boolean playListItem(
            int level,
            MediaList mediaList,
            MediaObject item) {
        boolean result;
        if (getAVTransportService() == null)
            result = false;
        else {
            getAVTransportService().playAlbum(mediaList, (TrackMediaItem)item);
            result = true;
        }
        return result;
    }

    /**
     * Album panel tap: needs a connected output and a bound transport service, and only tracks
     * play; other items return false.
     */
    private boolean albumMediaItemSelected(
            int level,
            MediaList mediaList,
            MediaObject item) {
        boolean result;
        if (!getIsOutputDeviceSelected()) {
            onError(new Exception("No target device selected."));
            result = false;
        }
        else if (getAVTransportService() == null || !(item instanceof TrackMediaItem))
            result = false;
        else {
            getAVTransportService().playAlbum(mediaList, (TrackMediaItem)item);
            result = true;
        }
        return result;
    }

    /**
     * Disconnects each panel before removing every view, then empties the stack, leaving both
     * empty together.
     */
    private void clearFlipperContent() {
        for (int i = 0; i < viewWorkspace.getChildCount(); i++) {
            disconnectPanel(viewWorkspace.getChildAt(i));
        }
        viewWorkspace.removeAllViews();
        listStack.removeAllElements();
    }

    /**
     * Linear search of discovered sources by unique name; null for a null id or an unknown one.
     */
    private UpnpDevice getInputDeviceFromDeviceId(String deviceID) {
        if (deviceID == null)
            return null;

        Iterator<UpnpDevice> iterator = inputDevices.iterator();
        while (iterator.hasNext()) {
            UpnpDevice inputDevice = iterator.next();
            if (inputDevice.getDeviceUniqueName().equals(deviceID))
                return inputDevice;
        }

        return null;
    }

    /**
     * Root query id "2" for a server that the Utility check identifies as a Galaxy Tab server, "1"
     * otherwise.
     */
    private String getDefaultDeviceQuery(UpnpDevice device) {
        return Utility.IsGalaxyTabServer(device) ? "2" : "1";
    }

    /**
     * Reselecting the current id does nothing. Otherwise the old directory is closed, the old
     * device deactivated, input marked disconnected and all levels cleared, then a discovered
     * device or the local provider is connected. When the connection is ready, saved lists are
     * restored or level 0 is queried from the root; an id matching neither only refreshes the
     * status.
     */
    private void onInputDeviceSelected(String deviceID) {
        if (Utility.compareStrings(selectedDeviceID, deviceID))
            return;

        // Closed before the new id is recorded, so callbacks from the old connection are
        // unsubscribed before levels are rebuilt.
        unbindFromContentDirectory();
        selectedDeviceID = deviceID;
        UpnpDevice device = getInputDeviceFromDeviceId(deviceID);

        try {
            if (this.device != null)
                this.device.setIsActive(false);
            this.device = null;

            // Going through setInputState refreshes the status text while the new source connects.
            setInputState(INPUT_DISCONNECTED);

            if (contentDirectory != null) {
                contentDirectory.Unsubscribe();
                contentDirectory = null;
            }

            // Old levels belong to the previous source, so they are removed before any new list
            // arrives.
            clearFlipperContent();

            this.device = device;

            if (device != null) {
                device.setIsActive(true);
                // Remembered so savePreferences and onSaveInstanceState store the new source.
                defaultInputDeviceID = device.getDeviceUniqueName();

                createContentDirectoryConnection(device, new Runnable() {
                    @Override
                    public void run() {
                        // The directory may have been closed again before initialization finished,
                        // so the null check avoids querying a dead connection.
                        if (contentDirectory != null &&
                                !restoreSavedMediaList(contentDirectory))
                            executeDeviceQuery(0, contentDirectory.getRootQuery(getMediaType()), null);
                    }
                });
            }
            else if ("uri:LocalDevice".equals(deviceID)) {
                defaultInputDeviceID = deviceID;

                createLocalContentDirectoryConnection(new Runnable() {
                    @Override
                    public void run() {
                        // Input is marked connected before restoring, so the status text is
                        // already updated; the later set in the connection callback then changes
                        // nothing.
                        setInputState(INPUT_CONNECTED);
                        if (!restoreSavedMediaList(contentDirectory))
                            executeDeviceQuery(0, contentDirectory.getRootQuery(getMediaType()), null);
                    }
                });
            }
            else
                updateStatusMessage();
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Retained across a configuration change: the selected device id, the live list stack, and
     * whether the top panel was flipped.
     */
    private static class NonConfigurationInstanceData {

        String deviceID;

        public Vector<MediaList> listStack;

        public boolean isFlippedView;
    }

    /**
     * Appends each batch of a recursive browse to one playlist.
     */
    private static class RecursivePlaylistProcessor implements IContentDirectory.RecursiveBrowseListener {

        PlaylistService playlistService;

        String playlist;

        public RecursivePlaylistProcessor(PlaylistService playlistService, String playlist) {
            this.playlistService = playlistService;
            this.playlist = playlist;
        }

        @Override
        public void onQueryComplete() {
        }

        /**
         * Returns false after a failed add; the error is shown through the playlist service, and a
         * failure while showing it is swallowed.
         */
        @Override
        public boolean onItemsReceived(MediaList parsedList) {
            boolean result;

            try {
                playlistService.addToPlaylist(playlist, parsedList);
                result = true;
            } catch (Exception e) {
                try {
                    ErrorDialog.show(playlistService, e);
                } catch (Throwable e2) {
                }
                result = false;
            }

            return result;
        }

        /**
         * Browse errors are shown through the playlist service.
         */
        @Override
        public void onError(Exception e) {
            ErrorDialog.show(playlistService, e);
        }

    }

    /**
     * Created fresh for each play or queue command, so its first-batch flag starts true for every
     * browse.
     */
    private static class RecursiveMenuProcessor implements IContentDirectory.RecursiveBrowseListener {
        AVTransportService transportService;

        int whichCommand;

        public RecursiveMenuProcessor(AVTransportService transportService, int whichCommand) {
            this.transportService = transportService;
            this.whichCommand = whichCommand;
        }

        /**
         * Cleared after the first batch, whatever the command, so a later batch never starts
         * playback.
         */
        boolean firstCallback = true;

        @Override
        public void onQueryComplete() {
        }

        @Override
        public boolean onItemsReceived(MediaList parsedList) {
            // only the first batch starts playback immediately; later batches are queued
            switch (whichCommand) {
                case PlayerMain.PLAY_IMMEDIATELY_CMD:
                case PlayerMain.QUEUE_CMD:
                    boolean doImmediatePlayback =
                            firstCallback && whichCommand == PlayerMain.PLAY_IMMEDIATELY_CMD;
                    if (transportService != null) {
                        transportService.playAlbum(parsedList, doImmediatePlayback);
                    }
                    break;

                default:
                    break;
            }

            firstCallback = false;

            return true;
        }

        /**
         * Browse errors go through the transport service; any failure while showing the dialog is
         * swallowed.
         */
        @Override
        public void onError(Exception e) {
            try {
                ErrorDialog.show(transportService, e);
            } catch (Throwable e2) {
            }
        }

    }

    /**
     * Last chosen input device id; read from preferences or saved state, and written back in
     * onStop and onSaveInstanceState.
     */
    String defaultInputDeviceID;

    /**
     * Set in onCreate from retained data and cleared once deferredRestoreNonConfigurationInstance
     * has examined it.
     */
    NonConfigurationInstanceData restoredNonConfigurationInstanceData;

    /**
     * Saved lists from a killed process, applied when the matching device connects.
     */
    Bundle savedMediaListState;

    /**
     * Id last passed to onInputDeviceSelected, used to skip reconnecting to the same source and
     * retained across rotation.
     */
    private String selectedDeviceID;

    Vibrator vibrator;

    /**
     * Connection state of the input source; updateStatusMessage only distinguishes
     * INPUT_DISCONNECTED from the other two values.
     */
    private int inputState;
    private final int INPUT_DISCONNECTED = 0;
    private final int INPUT_CONNECTING = 1;
    private final int INPUT_CONNECTED = 2;

    /**
     * Creates a list for the query with its parent and runs it at the given level, or builds the
     * bundled menu locally, then pushes the result, which drops any deeper levels. A null list
     * from ExecuteQuery pushes nothing, and nothing happens without a directory. Any Throwable is
     * shown in a dialog.
     */
    private void executeDeviceQuery(
            final int level,
            final String query,
            final MediaObject parentItem) {
        try {
            if (contentDirectory != null) {
                // The parent lets a retry panel, and restored lists, repeat the query with the
                // same parent item.
                MediaList list = new MediaList(contentDirectory, getMediaType(), query);
                list.setParent(parentItem);

                if (Utility.isMicrosoftMediaPlayer(contentDirectory) &&
                        query.equals("1") &&
                        UseSimplifiedMenus()) {
                    // use the bundled simplified menu for the Windows Media
                    // Player root instead of querying the server
                    CreateSimplifiedMenu(list);
                    list.setIsReady(true);
                }
                else
                list = contentDirectory.ExecuteQuery(getMediaType(), level, list, query);

                if (list != null)
                    pushMediaList(level, list);
            }
        } catch (Throwable e) {
            // Errors, including the unchecked one from CreateSimplifiedMenu, end up in a dialog
            // instead of escaping to the caller.
            ErrorDialog.show(this, e);
        }
    }

    /**
     * Fills the list by parsing a bundled raw resource as a browse result.
     */
    private void CreateSimplifiedMenu(MediaList list) {
        InputStream stream = getResources().openRawResource(R.raw.simplified_didl_menu);
        try {
            list.parseBrowseResult(contentDirectory, stream);
        } catch (Exception e) {
            // Parse failures become unchecked, and executeDeviceQuery catches them.
            throw new RuntimeException("Failed to create database.", e);
        } finally {
            // The stream is closed on every path; close errors are ignored.
            try { stream.close(); } catch (Exception e2) {}
        }
    }

    /**
     * Defaults to true when the preference was never set.
     */
    private boolean UseSimplifiedMenus() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("PREF_NATIVE_WINDOWS_MENUS", true);
    }

    /**
     * 0 in this class; subclasses override it, and 0 selects audio items in
     * processRecursiveMenuOperation.
     */
    protected int getMediaType() {
        return 0;
    }

    /**
     * Replaces the current directory reference and subscribes to its notifications; only errors
     * cause action.
     */
    private void bindToContentDirectory(IContentDirectory directory) {
        contentDirectory = directory;

        if (contentDirectory != null) {
            contentDirectory.Subscribe(new UpnpContentDirectory.Notifications() {

                @Override
                public void onStatusChange() {
                }

                // A list reported as failed is pushed at its level like any result; pushMediaList
                // then picks the panel from that list's media class.
                @Override
                public void onError(final int level, final MediaList list) {
                    pushMediaList(level, list);
                }

                @Override
                public void onQueryComplete(
                        final int level,
                        final MediaList list) {
                }

            });
        }
    }

    /**
     * Unsubscribes before resetting and closing, so the old connection cannot send more
     * notifications, then clears the field.
     */
    private void unbindFromContentDirectory() {
        if (contentDirectory != null) {
            contentDirectory.Unsubscribe();
            contentDirectory.resetConnection();

            if (contentDirectory != null) {
                contentDirectory.close();
                contentDirectory = null;
            }
        }
    }

    /**
     * Connects the on-device media provider. State goes to connecting before initialization. On
     * success the completion runs and the state becomes connected; an initialization or completion
     * error sets disconnected and shows a dialog. A constructor failure closes any directory and
     * shows the error.
     */
    private void createLocalContentDirectoryConnection(
            final Runnable onComplete) {
        final Runnable myOnComplete = onComplete;

        try {
            LocalMediaProvider localContentDirectory = new LocalMediaProvider(this, this.getContentResolver());

            setInputState(INPUT_CONNECTING);
            bindToContentDirectory(localContentDirectory);

            contentDirectory.beginInitialize(new UpnpContentDirectory.EndInitializeListener() {

                @Override
                public void onEndInitialize(Exception error) {
                    try {
                        if (error != null)
                            throw error;
                        // Runs before the state is set to connected, opposite to the UPnP path,
                        // which the local completion makes up for by setting connected itself.
                        myOnComplete.run();
                        setInputState(INPUT_CONNECTED);
                    } catch (Exception e) {
                        setInputState(INPUT_DISCONNECTED);
                        errorDialog(e);
                    }
                }
            });
        } catch (Exception e) {
            // The input state is not changed here.
            unbindFromContentDirectory();
            errorDialog(e);
        }
    }

    /**
     * The status is refreshed only when the value actually changes.
     */
    private void setInputState(int value) {
        if (this.inputState != value) {
            this.inputState = value;
            updateStatusMessage();
        }
    }

    private int getInputState() {
        return inputState;
    }

    /**
     * Wraps a discovered device in a UPnP content directory and initializes it asynchronously; the
     * completion runs after the state is set to connected, and any failure marks the input
     * disconnected and shows a dialog.
     */
    private void createContentDirectoryConnection(UpnpDevice device, final Runnable onComplete) {
        try {
            setInputState(INPUT_CONNECTING);

            bindToContentDirectory(new UpnpContentDirectory(device));

            final Runnable myOnComplete = onComplete;
            contentDirectory.beginInitialize(new UpnpContentDirectory.EndInitializeListener() {

                @Override
                public void onEndInitialize(Exception error) {
                    try {
                        if (error != null)
                            throw error;
                        setInputState(INPUT_CONNECTED);
                        myOnComplete.run();
                    }
                    catch (Exception e) {
                        setInputState(INPUT_DISCONNECTED);
                        errorDialog(e);
                    }
                }
            });
        } catch (Exception e) {
            // A failure before initialization could start closes the half-made connection and
            // resets the state.
            unbindFromContentDirectory();
            setInputState(INPUT_DISCONNECTED);
            errorDialog(e);
        }
    }

    /**
     * Both error helpers show a dialog with the activity as its context.
     */
    private void errorDialog(Exception e) {
        ErrorDialog.show(getContext(), e);
    }

    private void onError(Exception e) {
        ErrorDialog.show(getContext(), e);
    }

    /**
     * Detaches one panel from the transport service and releases its resources; views that are not
     * flippable panels are left alone.
     */
    private void disconnectPanel(View v) {
        if (v instanceof IFlippablePanel) {
            IFlippablePanel fv = (IFlippablePanel) v;

            // unregister this view as an observer of the avtransport service
            fv.setAVTransportService(null);
            fv.cleanUp();
        }
    }

    /**
     * Same cleanup for every child, but the views stay in the Workspace.
     */
    private void disconnectPanels() {
        for (int i = 0; i < viewWorkspace.getChildCount(); i++) {
            View v = viewWorkspace.getChildAt(i);
            if (v instanceof IFlippablePanel) {
                IFlippablePanel fv = (IFlippablePanel) v;

                // unregister this view as an observer of the avtransport service
                fv.setAVTransportService(null);
                fv.cleanUp();
            }
        }
    }

    /**
     * An output counts as selected only when a transport service is bound and its transport info
     * reports a connection.
     */
    private boolean getIsOutputDeviceSelected() {
        return transportService == null ? false : transportService.getTransportInfo().isConnected;
    }

    /**
     * Registers the observer and gives the service to the output selector and to every existing
     * panel, since panels built before the connection may have no service.
     */
    @Override
    protected void onTransportServiceConnected(AVTransportService service) {
        transportService = service;
        service.observe(transportObserver);
        outputDeviceSelector.setAVTransportService(service);

        for (int i = 0; i < viewWorkspace.getChildCount(); i++) {
            View v = viewWorkspace.getChildAt(i);
            if (v instanceof IFlippablePanel) {
                IFlippablePanel fv = (IFlippablePanel) v;
                fv.setAVTransportService(service);
            }
        }
    }

    @Override
    protected void onTransportServiceDisconnected(AVTransportService service) {
        // Panels are detached before the observer is removed and the field cleared, so none keeps
        // a stale service.
        disconnectPanels();
        outputDeviceSelector.setAVTransportService(null);
        service.unobserve(transportObserver);
        transportService = null;
    }

    AVTransportService transportService;

    /**
     * Relays transport events to the status text and to the playing markers on every level.
     */
    private TransportControlObserver transportObserver = new TransportControlObserver() {
        // Starts false, so the first info reporting a connection refreshes the status; after that
        // only changes do.
        boolean wasConnected;

        @Override
        public void onTransportStateChanged(AVTransportService.TransportState state) {
            updateStatusMessage();
        }

        @Override
        public void onSelectedDeviceChanged(String selectedDevice) {
            updateStatusMessage();
        }

        @Override
        public void onError(Exception error) {
        }

        @Override
        public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
            setCurrentlyPlayingItem(
                    transportInfo.currentSourceDevice,
                    transportInfo.currentItemID);

            if ( wasConnected != transportInfo.isConnected) {
                wasConnected = transportInfo.isConnected;
                updateStatusMessage();
            }

            // Hook for subclasses, called after the markers and status are updated.
            PlayerMain.this.onTransportInfoChanged(transportInfo);
        }

        @Override
        public void onLocationChanged(String location, String name) {
        }

        @Override
        public void onAlbumArtworkChanged(Drawable albumArtwork) {
        }

    };

    /**
     * Empty in this class; subclasses override it to react to transport info.
     */
    public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
    }

}
