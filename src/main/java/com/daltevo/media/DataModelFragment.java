/*
 * Acts as the long-lived data model between the UI and two bound services: a player service and a
 * UPnP/network service. On the first attach it binds both services and registers callback stubs.
 * Those stubs post each incoming call onto the Handler's thread, where the latest player, volume,
 * metadata, subtitle and network state is cached and fanned out to registered observers; each new
 * observer is first sent that cached state. UI actions edit the local now-playing playlist and
 * then push the whole queue to the player through synchPlaybackList. Local handles for UPnP
 * subscriptions and network observers let callers register before the service connects, and
 * onDestroy unsubscribes, unlinks the death recipients and unbinds.
 */
package com.daltevo.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.daltevo.common.Log;
import com.daltevo.common.ToastEx;
import com.daltevo.common.Utility;
import com.daltevo.lifecycle.IObservableActivity;
import com.daltevo.lifecycle.IViewModel;
import com.daltevo.lifecycle.ViewModel;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbPath;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.INetCasterService;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.NetworkWatcher;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;
import com.daltevo.upnp.UpnpException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Also serves as the delete-task listener for deleteFiles and as the NetworkDeviceDirectory handed
 * to media providers, so provider lookup and device-online checks go through the device lists held
 * here.
 */
public class DataModelFragment extends ViewModel implements DeleteFilesTask.MediaItemDeletedListener, NetworkDeviceDirectory {

    public static final String sFRAGMENT_TAG_NAME = "ServiceLifetimeFragment";
    /**
     * Integer division gives 33 ms between auto-seek preview ticks, roughly 30 updates per second.
     */
    private static final int AUTOSEEK_INTERVAL = 1000 / 30;
    /**
     * Milliseconds of holding before auto-seek reaches full range. getAutoSeekPosition caps the
     * elapsed time at this value, so after 10 s the preview offset can equal the whole track
     * length.
     */
    private static final float AUTO_SEEK_FULL_SCALE_TIME = 10.f * 1000.f;
    private static DataModelFragment instance;
    /**
     * Fraction of stick travel near zero that addDeadZone maps to 0 before rescaling the rest.
     */
    private static final float DEAD_ZONE_PADDING = 0.1f;
    /**
     * Passed to ViewModel.createInstance so the shared registry can build this model under its
     * class name the first time it is requested.
     */
    private static ViewModel.Factory factory = new ViewModel.Factory() {
        @Override
        public IViewModel createInstance() {
            return new DataModelFragment();
        }
    };

    /**
     * Shared by all instances; each constructor call sets its strength to PRIMARY, so title ties
     * compare on base letters and ignore case and accent differences.
     */
    private static Collator localeCollator = Collator.getInstance();

    /**
     * Orders album tracks: nulls first, then by ascending track number, then by title through the
     * collator. Example: track 2 sorts before track 10 because the comparison is numeric, and two
     * items both numbered 0 are ordered by title.
     */
    private static Comparator<MediaItem> trackComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem o1, MediaItem o2) {
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                }
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            int track1 = o1.getTrackNumber();
            int track2 = o2.getTrackNumber();
            if (track1 < track2) {
                return -1;
            }
            if (track1 > track2) {
                return 1;
            }
            //noinspection ConstantConditions
            return localeCollator.compare(o1.getTitle(), o2.getTitle());
        }
    };
    private AvailableDevices availableContentDevices;
    Context context;
    private IUpnpDeviceSubscriptionCallback mediaRouterSubscriptionCallback;
    IBinder upnpServiceBinder;
    /**
     * Set from bindService's return value; startUpnpService checks it to avoid a second bind, and
     * stopUpnpService checks and clears it before unbinding.
     */
    boolean upnpServiceConnected;
    private IBinder playerServiceBinder;
    private boolean playerServiceConnected;
    INetCasterService netcasterService;
    private List<SubtitleTrack> subtitleTracks;
    private int activeSubtitleTrack;
    /**
     * Together with the next two fields, holds the last subtitle conversion progress so a newly
     * added progress observer can be sent it at once. A total of 0 means no conversion is in
     * progress.
     */
    private long lastSubtitleTotal;
    private long lastSubtitlePosition;
    private long lastSubtitleStartTimeMs;

    /**
     * A null value counts as local output in isLocalOutputDevice and as non-UPnP in
     * isUpnpOutputDevice.
     */
    private ClientDeviceInfo currentOutputDevice;
    private boolean isMuted;
    private int volume;
    private int volumeType;
    private int maxVolume;
    /**
     * Last position and length reported by the player. They keep updating while auto-seeking and
     * are sent to observers whenever the preview is cancelled.
     */
    private long playerPositionMs;
    private long playerLengthMs;
    private String outputDeviceID;
    private boolean playBarExpanded = true;
    public TargetDeviceSubscriptionCallback mediaRouterTargetDeviceSubscriptionCallback;
    private TargetDeviceSubscriptionCallback upnpTargetDeviceSubscriptionCallback;

    /**
     * Every access is inside synchronized blocks on the list itself, because binder callbacks and
     * UI calls can both reach it.
     */
    private final ArrayList<UpnpSubscriptionHolder> upnpSubscriptions;
    private final ArrayList<NetworkStatusObserverHolder> networkStatusObservers;
    private ArrayList<AvailableDevices.DeviceListObserver> targetDeviceObservers = new ArrayList<>();
    /**
     * Current list of playback targets, built from the device-added and device-removed callbacks
     * and replayed to each new target-device observer.
     */
    ArrayList<ClientDeviceInfo> targetDevices = new ArrayList<>();
    private PlayerMetadata playerMetadata;
    RootTreeViewItem rootTreeViewItem;
    /**
     * Runs on a binder thread when the UPnP service process dies. It posts to the handler and
     * notifies a snapshot array of observers, so observers that remove themselves during the
     * callback do not disturb the loop.
     */
    IBinder.DeathRecipient upnpServiceDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.error("NetCasterService binder died.");
            handler.post(new Runnable() {
                public void run() {
                    IPlayerObserver[] myPlayerObservers = new IPlayerObserver[playerObservers.size()];
                    myPlayerObservers = playerObservers.toArray(myPlayerObservers);
                    for (IPlayerObserver observer : myPlayerObservers) {
                        observer.onServiceBinderDied();
                    }
                }
            });
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs this model.
     * Every callback from the services is posted here before it touches the cached state.
     */
    private Handler handler = new Handler();
    private final List<SubtitleTrackProvider.SubtitleProgressCallback> subtitleProgressObservers = new ArrayList<>();
    private ArrayList<SubtitleTrackChangedListener> subtitleTrackChangedListeners = new ArrayList<>();
    /**
     * -1 means no player-state observer is registered with the service; stopPlayerService removes
     * the registration only when the value differs from -1.
     */
    private int playerStateObserverHandle = -1;

    /**
     * Pre-incremented before use, so local UPnP subscription handles start at 1.
     */
    private int nextUpnpSubscriptionHandle;
    private int networkStatusObserverHandle = -1;
    private int nextNetworkStatusObserverHandle;
    private boolean hasAttached;
    private boolean isRemoteSessionConnecting;
    private boolean isRemoteSessionConnected;
    private boolean playerReady;
    private int supportedAudioFormats;
    private String serverAddress;
    private int mediaRouterTargetDeviceSubscriptionHandle;
    private int upnpTargetDeviceSubscriptionHandle;
    private PlayerStateObserver playerStateObserver = new PlayerStateObserver();
    /**
     * Binder-side stub that receives player events. Each method except onRequestUserInterface
     * captures its arguments and posts the matching private handler to the handler thread, so the
     * cached fields are only written there.
     */
    public class PlayerStateObserver extends IPlayerStateObserver.Stub {

        @Override
        public void updateProgress(final long pos, final long length) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayerProgress(pos, length);
                }
            });
        }

        @Override
        public void onReadyStateChanged(final boolean ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setPlayerReady(ready);
                }
            });
        }

        @Override
        public void updateState(final PlayerState state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPlayerStateChanged(state);
                }
            });
        }

        @Override
        public void onMetadataChanged(final PlayerMetadata metadata) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onMetadataChanged(metadata);
                }
            });
        }

        @Override
        public void onPlayerError(final String myMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onPlayerError(myMessage);
                }
            });
        }

        @Override
        public void onVolumeChanged(final int volumeType, final boolean mute, final int volume, final int maxVolume) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onVolumeChanged(volumeType, mute, volume, maxVolume);
                }
            });
        }

        @Override
        public void onOutputDeviceChanged(final String deviceID) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onOutputDeviceChanged(deviceID);
                }
            });
        }

        @Override
        public boolean onRequestUserInterface(int interfaceType, MediaItem item, boolean uac) {
            // Not posted, because the service needs the boolean reply. It therefore runs on the
            // binder thread and walks the request handlers under their lock.
            return DataModelFragment.this.onRequestUserInteface(interfaceType, item, uac);
        }

        @Override
        public void onUpnpStopCommand() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onUpnpStopCommand();
                }
            });
        }

        @Override
        public void onSubtitleTracksChanged(final int activeTrack, final List<SubtitleTrack> tracks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onSubtitleTracksChanged(activeTrack, tracks);
                }
            });
        }

        @Override
        public void onSubtitleProgress(final long startTimeMs, final long position, final long total) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onSubtitleProgress(startTimeMs, position, total);
                }
            });
        }

        @Override
        public void onStartSubtitleConversion() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onStartSubtitleConversion();
                }
            });
        }

        @Override
        public void onStopSubtitleConversion() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onStopSubtitleConversion();
                }
            });
        }

        @Override
        public void onSubtitleConversionError(final String errorMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataModelFragment.this.onSubtitleConversionError(errorMessage);
                }
            });
        }
    }

    /**
     * Works the same way as the UPnP death recipient but fires for the player service binder;
     * observers receive the same onServiceBinderDied call for either service.
     */
    private IBinder.DeathRecipient playerServiceDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.error("PlayerService binder died.");
            handler.post(new Runnable() {
                public void run() {
                    IPlayerObserver[] observers = new IPlayerObserver[playerObservers.size()];
                    observers = playerObservers.toArray(observers);
                    for (IPlayerObserver observer : observers) {
                        observer.onServiceBinderDied();
                    }
                }
            });
        }
    };
    /**
     * Drives the UPnP side after bindService. On connect it hands the service to the
     * content-device list, subscribes to AVTransport devices and media route discovery as playback
     * targets, registers the network observer, and then registers any subscriptions that callers
     * queued while the service was absent.
     */
    ServiceConnection upnpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // linkToDeath throws RemoteException if the binder is already dead. In that case
                // the binder is not stored, and stopUpnpService has nothing to unlink.
                service.linkToDeath(upnpServiceDeathRecipient, 0);
                upnpServiceBinder = service;
            } catch (RemoteException dontCare) {
            }
            netcasterService = INetCasterService.Stub.asInterface(service);
            try {
                availableContentDevices.setUpnpService(netcasterService);
                upnpTargetDeviceSubscriptionCallback = new TargetDeviceSubscriptionCallback();
                upnpTargetDeviceSubscriptionHandle = netcasterService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:AVTransport:1", upnpTargetDeviceSubscriptionCallback);
                mediaRouterTargetDeviceSubscriptionCallback = new TargetDeviceSubscriptionCallback();
                mediaRouterTargetDeviceSubscriptionHandle = netcasterService.subscribeToMediaRouteDiscovery(new TargetDeviceSubscriptionCallback());
            } catch (RemoteException e) {
                Log.error("Failed to create device subscription.", e);
            }
            try {
                networkStatusObserverHandle = netcasterService.addNetworkStatusObserver(networkStatusObserver);
            } catch (RemoteException dontCare) {
            }
            // Holders added through subscribeToUpnpNotification before the connection have a
            // remote handle of 0. Here each one is registered remotely and receives its remote
            // handle.
            synchronized (upnpSubscriptions) {
                for (int x = 0; x < upnpSubscriptions.size(); ++x) {
                    UpnpSubscriptionHolder holder = upnpSubscriptions.get(x);
                    try {
                        holder.remoteHandle = netcasterService.subscribeToUpnpNotification(holder.deviceClass, holder.callback);
                    } catch (RemoteException dontCare) {
                    }
                }
            }
        }

        // Resets the target subscription handles to 0 so stopUpnpService will not try to
        // unsubscribe them. It also drops every local network observer and UPnP subscription, so
        // callers must subscribe again after a reconnect.
        public void onServiceDisconnected(ComponentName className) {
            availableContentDevices.setUpnpService(null);
            upnpTargetDeviceSubscriptionHandle = 0;
            mediaRouterTargetDeviceSubscriptionHandle = 0;
            upnpTargetDeviceSubscriptionCallback = null;
            mediaRouterTargetDeviceSubscriptionCallback = null;
            synchronized (networkStatusObservers) {
                networkStatusObservers.clear();
            }
            synchronized (upnpSubscriptions) {
                upnpSubscriptions.clear();
            }
            netcasterService = null;
        }
    };
    /**
     * Tried in order by onPlayerError and onDeleteFilesError; the first handler that returns true
     * stops the chain.
     */
    ArrayList<OnErrorHandler> errorHandlerList = new ArrayList<>();
    private ArrayList<SessionStateListener> sessionStateListeners = new ArrayList<>();
    private NowPlayingMediaItemDataModel currentPlaylist;
    private long currentPositionInMs;
    private int currentTrack;
    /**
     * Auto-seek state: direction sign, the position the preview started from, and the uptime when
     * that preview segment began. getAutoSeekPosition reads all three.
     */
    int autoSeekDirection;
    long autoSeekStartPosition;
    long autoSeekStartTime;
    private MediaItemsDataModel itemsModel;
    boolean m_isAutoSeeking;
    /**
     * Last value given to setAutoSeekState: 0 means stopped, a positive value seeks forward, a
     * negative value seeks backward.
     */
    private int m_AutoSeekState;
    private PlayerState playerState = new PlayerState();
    IPlayerService playerService;
    private boolean playerAttached;
    /**
     * Ends the five-second window opened by setVolume, after which the volume reported by the
     * service is shown again. It fires only once a maxVolume has been reported.
     */
    private Runnable volumeTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mUseLocalVolume = false;
            if (maxVolume != 0) {
                fireVolumeChanged();
            }
        }
    };
    /**
     * Volume the user just requested. fireVolumeChanged reports this value instead of the service
     * volume while mUseLocalVolume is set, so a slider does not jump back while the service
     * catches up.
     */
    private int mLocalVolume;
    private boolean mUseLocalVolume;

    /**
     * Only the two lists guarded by synchronized blocks are created here. Services and models are
     * set up in onAttach, because they need a context.
     */
    public DataModelFragment() {
        localeCollator.setStrength(Collator.PRIMARY);
        upnpSubscriptions = new ArrayList<>();
        networkStatusObservers = new ArrayList<>();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the shared instance registered under this class name, creating it through factory if
     * needed; the retainInstance argument is not consulted.
     */
    public static DataModelFragment createInstance(IObservableActivity activity, boolean retainInstance) {
        return (DataModelFragment) ViewModel.createInstance(activity, DataModelFragment.class.getName(), factory);
    }

    /**
     * Returns null when no instance has been created yet, so callers must create one first through
     * createInstance.
     */
    public static DataModelFragment getInstance(Context context) {
        DataModelFragment instance = (DataModelFragment) ViewModel.getInstance(DataModelFragment.class.getName());
        if (instance == null) {
            return null;
        }

        return instance;
    }

    /**
     * Lazily builds the root tree if onAttach has not already done so.
     */
    public RootTreeViewItem getRootTreeViewItem() {
        if (rootTreeViewItem == null) {
            rootTreeViewItem = new RootTreeViewItem(context);
        }
        return rootTreeViewItem;
    }

    @Override
    public boolean isDeviceOnline(String deviceId) {
        return availableContentDevices.isDeviceOnline(deviceId);
    }

    /**
     * Ends a remote session by switching output back to the local device with restart set.
     */
    public void stopSession() {
        setOutputDevice(ClientDeviceInfo.getLocalDeviceInfo(getContext()), true);
    }

    public void setSubtitleTrack(SubtitleTrack track) {
        if (playerService != null) {
            try {
                playerService.setSubtitleTrack(track);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Implemented by UI components that can show dialogs the player service asks for.
     * onRequestUserInteface asks each handler in order until one returns true.
     */
    public static interface IUserInterfaceRequestHandler {
        boolean onRequestUserInterface(int interfaceType, MediaItem item, boolean uac);

        void onUpnpStopCommand();
    }

    private final ArrayList<IUserInterfaceRequestHandler> userInterfaceRequestHandlers = new ArrayList();

    private RepeatMode repeatMode = RepeatMode.NoRepeat;

    /**
     * Only marks the play bar as expanded; the UI reads the flag through isPlayBarExpanded.
     */
    public void showCastExpandedController(){
        setPlaybarExpanded(true);
    }

    public void cancelSubtitleConversion() {
        if (playerService != null) {
            try {
                playerService.cancelSubtitleConversion();
            } catch (RemoteException e) {
            }
        }
    }

    public void onSubtitleDownloaded(PlayerMetadata metadata, String extension, String subtitle) {
        if (playerService != null) {
            try {
                playerService.onSubtitleDownloaded(metadata, extension, subtitle);
            } catch (RemoteException e) {
            }
        }
    }


    public void removeCachedSubtitle(long cachedSubtitleId) {
        if (playerService != null) {
            try {
                playerService.removeCachedSubtitle(cachedSubtitleId);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Does nothing until metadata has arrived, because the import is keyed by the current item's
     * device and node IDs.
     */
    public void importSubtitle(Uri uri) {
        if(playerMetadata != null){
            if (playerService != null) {
                try {
                    playerService.importSubtitleUri(playerMetadata.getDeviceID(), playerMetadata.getNodeID(), uri.toString());
                } catch (RemoteException e) {
                }
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Player observer callbacks, all called on the handler thread. addPlayerObserver sends the
     * current output device, ready flag, metadata, volume, progress and state straight away, so
     * observers need not query them first.
     */
    public interface IPlayerObserver {
        public void onMetadataChanged(PlayerMetadata metadata);

        public void onPlayerStateChanged(boolean isReady);

        public void onVolumeChanged(int volumeType, boolean isMuted, int currentVolume, int maxVolume);

        public void onOutputDeviceChanged(String deviceID);

        public void onServiceBinderDied();

        public void updatePlayerState(PlayerState state);

        public void updateProgress(long pos, long length);

        void onMediaItemRequested(MediaItem item);

        public void autoSeekStateChanged(boolean isAutoSeeking);

        void onDownloadComplete();

        void onMediaItemDeleted(MediaItem item, boolean isPlaylistItem);
    }

    /**
     * Empty implementation, so observers can override only the callbacks they need.
     */
    public static class PlayerObserver implements IPlayerObserver {

        @Override
        public void onMetadataChanged(PlayerMetadata metadata) {
        }

        @Override
        public void onPlayerStateChanged(boolean isReady) {
        }

        @Override
        public void onVolumeChanged(int volumeType, boolean isMuted, int currentVolume, int maxVolume) {
        }

        @Override
        public void onOutputDeviceChanged(String deviceID) {
        }

        @Override
        public void onServiceBinderDied() {
        }

        @Override
        public void updatePlayerState(PlayerState state) {
        }

        @Override
        public void updateProgress(long pos, long length) {
        }

        @Override
        public void onMediaItemRequested(MediaItem item) {
        }

        @Override
        public void autoSeekStateChanged(boolean isAutoSeeking) {
        }

        @Override
        public void onDownloadComplete() {
        }

        @Override
        public void onMediaItemDeleted(MediaItem item, boolean isPlaylistItem) {
        }
    }

    private ArrayList<IPlayerObserver> playerObservers = new ArrayList<>();

    public void setPlaybarExpanded(boolean isPlaybarExpanded){
        this.playBarExpanded = isPlaybarExpanded;
    }

    public boolean isPlayBarExpanded(){
        return playBarExpanded;
    }

    public void setAlbumViewMediaItem(MediaItem item) {
        itemsModel.setAlbumViewMediaItem(item);
    }

    public MediaItem getAlbumViewMediaItem() {
        return itemsModel.getAlbumViewMediaItem();
    }

    /**
     * Picks a provider from the device ID: SMB devices, the fixed local-device ID, the playlist
     * provider ID, then known UPnP content directories. It returns null if none match or if the
     * UPnP provider cannot be built.
     */
    @Override
    public IMediaItemProvider getMediaProvider(String deviceID) {
        if (SmbMediaItemProvider.isSmbDeviceId(deviceID)) {
            return new SmbMediaItemProvider(getContext(), deviceID);
        }

        if ("$localDevice$".equals(deviceID)) {
            return new LocalMediaItemProvider();
        }

        if (PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID.equals(deviceID)) {
            return new PlaylistMediaProvider(getContext());
        }

        ClientDeviceInfo ccde = getContentDirectoryDeviceInfo(deviceID);
        if (ccde != null) {
            try {
                return new UpnpMediaProvider(getContext(), ccde);
            } catch (UpnpException e) {
            }
        }
        return null;
    }

    public List<ClientDeviceInfo> getContentDirectoryDevices() {
        return availableContentDevices.getDevices();
    }

    /**
     * May be called from any thread; observers are notified on the handler thread from a snapshot
     * array.
     */
    public void onDownloadComplete(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                IPlayerObserver[] myPlayerObservers = new IPlayerObserver[playerObservers.size()];
                myPlayerObservers = playerObservers.toArray(myPlayerObservers);
                for (IPlayerObserver observer : myPlayerObservers) {
                    observer.onDownloadComplete();
                }
            }
        });
    }

    public NowPlayingMediaItemDataModel getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The context argument is not used; the recognizer view is passed through so the toast can be
     * placed.
     */
    public void toggleShuffleMode(Context context, View recognizer) {
        setShuffleMode(isShuffleMode() ? false : true, recognizer);
    }

    /**
     * Applies the edits to the now-playing model, then resends the whole queue at the edits'
     * now-playing index without overriding the player state, so playback continues.
     */
    public void applyNowPlayingEdits(List<MediaItem> nowPlaying, MediaItemList edits) {
        getMediaItemsDataModel().getNowPlayingItems().applyEdits(nowPlaying, edits);
        synchPlaybackList(edits.getNowPlaying(), false);
    }

    /**
     * Searches the now-playing list for the first item with the same ID and restarts playback at
     * that index. If no item matches, nothing is sent.
     */
    public void playNowPlayingItemNow(MediaItem mediaItem) {
        MediaItemList l = getMediaItemsDataModel().getNowPlayingItems().getMediaItemList();
        for (int x = 0; x < l.size(); ++x) {
            if (l.get(x).getID() == mediaItem.getID()) {
                synchPlaybackList(x, true);
                break;
            }
        }
    }

    public List<ClientDeviceInfo> getTargetDevices() {
        return targetDevices;
    }

    public void addContentDirectoryDeviceObserver(AvailableDevices.DeviceListObserver observer) {
        availableContentDevices.addDeviceObserver(observer);
    }

    /**
     * The new observer immediately receives an add event for every current target device, so it
     * needs no separate query.
     */
    public void addTargetDeviceObserver(AvailableDevices.DeviceListObserver observer) {
        targetDeviceObservers.add(observer);
        for (ClientDeviceInfo device : targetDevices) {
            observer.onUpnpDeviceAdded(device.getDeviceId(), device);
        }
    }

    public ClientDeviceInfo getContentDirectoryDeviceInfo(String deviceID) {
        return availableContentDevices.getContentDirectoryDeviceInfo(deviceID);
    }

    public void removeContentDirectoryDeviceObserver(AvailableDevices.DeviceListObserver observer) {
        availableContentDevices.removeObserver(observer);
    }

    public void removeTargetDeviceObserver(AvailableDevices.DeviceListObserver observer) {
        targetDeviceObservers.remove(observer);
    }

    /**
     * Adds the device to the target list, then notifies device-list observers and then session
     * listeners.
     */
    public void addTargetDevice(ClientDeviceInfo deviceInfo) {
        AvailableDevices.addSortedUpnpDevice(targetDevices, deviceInfo);
        String deviceId = deviceInfo.getDeviceId();
        for (AvailableDevices.DeviceListObserver observer : targetDeviceObservers) {
            observer.onUpnpDeviceAdded(deviceId, deviceInfo);
        }
        for (SessionStateListener listener : sessionStateListeners) {
            listener.onRouteAdded(deviceInfo);
        }
    }

    /**
     * Looks up the device by ID and does nothing if it is absent. Otherwise the removal reaches
     * device-list observers by ID and session listeners with the removed object.
     */
    public void removeTargetDevice(String deviceID) {
        ClientDeviceInfo device = null;
        for (int x = 0; x < targetDevices.size(); ++x) {
            ClientDeviceInfo candidate = targetDevices.get(x);
            if (candidate.getDeviceId().equals(deviceID)) {
                device = candidate;
                break;
            }
        }
        if (device != null) {
            targetDevices.remove(device);
            for (AvailableDevices.DeviceListObserver observer : targetDeviceObservers) {
                observer.onUpnpDeviceRemoved(deviceID);
            }
            for (SessionStateListener listener : sessionStateListeners) {
                listener.onRouteRemoved(device);
            }
        }
    }

    public AvailableDevices getAvailableContentDevices() {
        return availableContentDevices;
    }

    /**
     * Ignored while the UPnP service is not connected; path and UUID are sent as strings.
     */
    public void addSmbServer(SmbPath path, UUID uuid) {
        if (netcasterService != null) {
            try {
                netcasterService.addSmbServer(path.toString(), uuid.toString());
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The media item's node ID serves as the server path, and its device ID is converted back to
     * the SMB UUID.
     */
    public void removeSmbLocation(MediaItem mediaItem) {
        if (netcasterService != null) {
            try {
                netcasterService.removeSmbServer(mediaItem.getNodeID(), SmbMediaItemProvider.getUuidFromDeviceId(mediaItem.getDeviceID()).toString());
            } catch (RemoteException e) {
            }
        }
    }

    public IPlayerService getPlayerService() {
        return playerService;
    }

    /**
     * Receives target-device discovery events on a binder thread and posts them to the handler, so
     * targetDevices and its observers are only touched on that thread.
     */
    private class TargetDeviceSubscriptionCallback extends IUpnpDeviceSubscriptionCallback.Stub {
        public void onDeviceAdded(final ClientDeviceInfo deviceInfo) {
            handler.post(new Runnable() {
                public void run() {
                    addTargetDevice(deviceInfo);
                }
            });
        }

        public void onDeviceRemoved(final String myDeviceID) {
            handler.post(new Runnable() {
                public void run() {
                    removeTargetDevice(myDeviceID);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only the first attach initialises state. The application context is kept rather than the
     * caller's, the data models and the local output device are set up, and then both services are
     * started.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!hasAttached) {
            hasAttached = true;
            this.context = context.getApplicationContext();
            if (availableContentDevices == null) {
                availableContentDevices = new AvailableDevices(this.context);
            }
            itemsModel = new MediaItemsDataModel(this);
            currentPlaylist = itemsModel.getNowPlayingItems();
            rootTreeViewItem = new RootTreeViewItem(this.context);
            currentOutputDevice = ClientDeviceInfo.getLocalDeviceInfo(this.context);
            startServices();
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * The UPnP service is bound before the player service; the two bindings do not depend on each
     * other.
     */
    private void startServices() {
        startUpnpService();
        startPlayerService();
    }

    private void stopServices() {
        stopUpnpService();
        stopPlayerService();
    }

    public void addUserInterfaceRequestHandler(IUserInterfaceRequestHandler handler) {
        synchronized (userInterfaceRequestHandlers) {
            userInterfaceRequestHandlers.add(handler);
        }
    }

    public void removeUserInterfaceRequestHandler(IUserInterfaceRequestHandler handler) {
        synchronized (userInterfaceRequestHandlers) {
            userInterfaceRequestHandlers.remove(handler);
        }
    }

    /**
     * The observer is added under the list lock and then sent the full cached state, outside the
     * lock and on the caller's thread.
     */
    public void addPlayerObserver(IPlayerObserver observer) {
        synchronized (playerObservers) {
            playerObservers.add(observer);
        }
        observer.onOutputDeviceChanged(outputDeviceID);
        observer.onPlayerStateChanged(playerReady);
        if (playerMetadata != null) {
            observer.onMetadataChanged(playerMetadata);
        }
        observer.onVolumeChanged(volumeType, isMuted, volume, maxVolume);
        observer.updateProgress(playerPositionMs, playerLengthMs);
        observer.updatePlayerState(playerState);
    }

    public void removePlayerObserver(IPlayerObserver observer) {
        synchronized (playerObservers) {
            playerObservers.remove(observer);
        }
    }

    /**
     * Observers are notified only when the ready flag actually changes.
     */
    private void setPlayerReady(boolean ready) {
        if (playerReady != ready) {
            playerReady = ready;
            for (IPlayerObserver observer : playerObservers) {
                observer.onPlayerStateChanged(playerReady);
            }
        }
    }

    private void onUpnpStopCommand() {
        synchronized (userInterfaceRequestHandlers) {
            for (IUserInterfaceRequestHandler item : userInterfaceRequestHandlers) {
                item.onUpnpStopCommand();
            }
        }
    }

    /**
     * Asks handlers in registration order and stops at the first that takes the request; false
     * means no UI handled it.
     */
    private boolean onRequestUserInteface(int interfaceType, MediaItem item, boolean uac) {
        synchronized (userInterfaceRequestHandlers) {
            for (IUserInterfaceRequestHandler handler : userInterfaceRequestHandlers) {
                if (handler.onRequestUserInterface(interfaceType, item, uac)) {
                    return true;
                }
            }
            return false;
        }
    }

    private void onMediaItemRequested(MediaItem item) {
        for (IPlayerObserver observer : playerObservers) {
            observer.onMediaItemRequested(item);
        }
    }

    private void onMetadataChanged(PlayerMetadata metadata) {
        playerMetadata = metadata;
        for (IPlayerObserver observer : playerObservers) {
            observer.onMetadataChanged(playerMetadata);
        }
    }

    public PlayerMetadata getPlayerMetadata() {
        return playerMetadata;
    }

    /**
     * Updates the playlist's current track before replacing the cached state. It adopts the
     * player's repeat mode, stops any auto-seek preview the new state cannot support, notifies
     * observers, and then turns the raw session state into the connecting and connected flags.
     */
    private void onPlayerStateChanged(PlayerState state) {
        udpateCurrentTrack(state);
        playerState = state;
        repeatMode = playerState.getRepeatMode();
        if (!playerState.canSeek()) {
            cancelAutoSeekTimer();
        }
        for (IPlayerObserver observer : playerObservers) {
            observer.updatePlayerState(playerState);
        }
        // Raw media player state values reported by the player service.
        switch (state.getMediaPlayerState()) {
            case IMediaPlayer.SESSION_CONNECTING_STATE:
                setRemoteSessionConnected(false);
                setRemoteSessionConnecting(true);
                break;
            case IMediaPlayer.SESSION_CONNECTION_FAILED_STATE:
                setRemoteSessionConnecting(false);
                setRemoteSessionConnected(false);
                break;
            case IMediaPlayer.SESSION_ENDED_STATE:
                setRemoteSessionConnecting(false);
                setRemoteSessionConnected(false);
                break;
            // A connected session counts as a remote session only when output is not the local
            // device.
            case IMediaPlayer.SESSION_CONNECTED_STATE:
                setRemoteSessionConnecting(false);
                setRemoteSessionConnected(!isLocalOutputDevice());
                break;
        }
    }

    /**
     * If no handler returns true, the message is dropped without any UI.
     */
    public void onPlayerError(String myMessage) {
        for (OnErrorHandler handler : errorHandlerList) {
            if (handler.showPlayerError(myMessage)) {
                break;
            }
        }
    }


    /**
     * Caches the service-reported values so later observers receive them in addPlayerObserver.
     */
    protected void onVolumeChanged(int volumeType, boolean isMuted, int currentVolume, int maxVolume) {
        this.volumeType = volumeType;
        this.isMuted = isMuted;
        this.volume = currentVolume;
        this.maxVolume = maxVolume;
        fireVolumeChanged();
    }

    /**
     * While the local-volume window opened by setVolume is active, the requested level replaces
     * the reported level; volume type, mute state and maximum still come from the service.
     */
    private void fireVolumeChanged() {
        int currentVolume = volume;
        if (mUseLocalVolume) {
            currentVolume = mLocalVolume;
        }
        for (IPlayerObserver observer : playerObservers) {
            observer.onVolumeChanged(volumeType, isMuted, currentVolume, maxVolume);
        }
    }

    /**
     * Notifies a snapshot taken under the list lock, so observers may add or remove observers
     * during the callback.
     */
    protected void onOutputDeviceChanged(String deviceID) {
        outputDeviceID = deviceID;
        IPlayerObserver[] myObservers;
        synchronized (playerObservers) {
            myObservers = new IPlayerObserver[playerObservers.size()];
            myObservers = playerObservers.toArray(myObservers);
        }
        for (IPlayerObserver observer : myObservers) {
            observer.onOutputDeviceChanged(deviceID);
        }
    }

    private static Intent createServiceIntent(Context context) {
        return new Intent(context, LocalPlayerService.class);
    }

    /**
     * The service is started as well as bound, so it is not destroyed just because this model
     * unbinds. The bind result is recorded so a second call is skipped.
     */
    private void startPlayerService() {
        if (null != context && !playerServiceConnected) {
            Intent startIntent = createServiceIntent(context);
            context.startService(startIntent);
            Intent bindIntent = createServiceIntent(context);
            playerServiceConnected = context.bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Order matters: the state observer is removed first, then the reference is released and the
     * binder unlinked, and only then is the service unbound. Handles and references are cleared
     * even if the remote calls fail.
     */
    private void stopPlayerService() {
        if (playerStateObserverHandle != -1) {
            try {
                if(playerService != null) {
                    playerService.removePlayerStateObserver(playerStateObserverHandle);
                }
            } catch (Exception e) {}
            playerStateObserverHandle = -1;
        }
        if (playerService != null) {
            setPlayerAttached(false);
            try {
                playerService.releaseReference();
                playerService = null;
            } catch (RemoteException e) {
            }
        }
        if (playerServiceBinder != null) {
            try {
                playerServiceBinder.unlinkToDeath(playerServiceDeathRecipient, 0);
                playerServiceBinder = null;
            } catch (Exception e) {}
        }
        context.unbindService(playerServiceConnection);
    }

    /**
     * On connect it takes a reference and pushes the shuffle mode, attached flag and audio formats
     * that were set while the service was absent. It then registers a fresh state observer whose
     * handle stopPlayerService later uses.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                service.linkToDeath(playerServiceDeathRecipient, 0);
                playerServiceBinder = service;
            } catch (RemoteException e) {
            }
            playerService = IPlayerService.Stub.asInterface(service);
            try {
                playerService.addReference();
                playerService.setShuffleMode(isShuffleMode());
            } catch (RemoteException e) {
            }
            try {
                if (playerAttached) {
                    playerService.setPlayerAttached(true);
                }
                // 0 means no formats have been set, so nothing is sent.
                if (supportedAudioFormats != 0) {
                    playerService.setSupportedAudioFormats(supportedAudioFormats);
                }
                playerStateObserver = new PlayerStateObserver();
                playerStateObserverHandle = playerService.addPlayerStateObserver(playerStateObserver);
            } catch (RemoteException e) {
                Log.error("Failed to create device subscription.", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            playerStateObserverHandle = -1;
            playerStateObserver = null;
        }
    };

    /**
     * Resets the browse tree to just the local device before binding; remote devices are added as
     * discovery reports them.
     */
    private void startUpnpService() {
        if (null != context && !upnpServiceConnected) {
            if (rootTreeViewItem != null) {
                rootTreeViewItem.clear();
                rootTreeViewItem.addChild(new LocalDeviceTreeViewItem(context));

            }
            Intent bindIntent = NetCasterService.createIntent(context);
            // BIND_IMPORTANT raises the bound service's priority along with this client, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            upnpServiceConnected = context.bindService(bindIntent, upnpServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Undoes onServiceConnected: it detaches the device list, cancels both target subscriptions,
     * every registered UPnP subscription and the network observer, then unlinks the death
     * recipient and unbinds. Local subscription holders are kept with remote handle 0.
     */
    private void stopUpnpService() {
        if (upnpServiceConnected) {
            if (netcasterService != null) {
                availableContentDevices.setUpnpService(null);
                if (upnpTargetDeviceSubscriptionHandle != 0) {
                    try {
                        netcasterService.unsubscribeFromUpnpNotification(upnpTargetDeviceSubscriptionHandle);
                    } catch (RemoteException e) {
                    }
                    upnpTargetDeviceSubscriptionHandle = 0;
                    upnpTargetDeviceSubscriptionCallback = null;
                }
                if (mediaRouterTargetDeviceSubscriptionHandle != 0) {
                    try {
                        netcasterService.unsubscribeFromMediaRouteDiscovery(mediaRouterTargetDeviceSubscriptionHandle);
                    } catch (RemoteException e) {
                    }
                    mediaRouterTargetDeviceSubscriptionCallback = null;
                    mediaRouterTargetDeviceSubscriptionHandle = 0;
                }
                synchronized (upnpSubscriptions) {
                    for (UpnpSubscriptionHolder holder : upnpSubscriptions) {
                        if (holder.remoteHandle != 0) {
                            try {
                                netcasterService.unsubscribeFromUpnpNotification(holder.remoteHandle);
                            } catch (RemoteException e) {
                            }
                            holder.remoteHandle = 0;
                        }
                    }
                }
                if (networkStatusObserverHandle != -1) {
                    try {
                        netcasterService.removeNetworkStatusObserver(networkStatusObserverHandle);
                    } catch (RemoteException e) {
                    }
                    networkStatusObserverHandle = -1;
                }
            }
            if (upnpServiceBinder != null) {
                try {
                    upnpServiceBinder.unlinkToDeath(upnpServiceDeathRecipient, 0);
                    upnpServiceBinder = null;
                } catch (Exception e) {}
            }
            context.unbindService(upnpServiceConnection);
            upnpServiceConnected = false;
        }
    }

    /**
     * Cleanup runs only if onAttach set things up; the Chromecast data-source listener is cleared
     * before the services are stopped.
     */
    @Override
    public void onDestroy() {
        if (hasAttached) {
            if (playerService != null) {
                try {
                    playerService.setChromecastDatasourceListener(null);
                } catch (RemoteException e) {
                }
            }
            stopServices();
        }
        stopRepeatingKey();
        super.onDestroy();
    }

    public void play() {
        if (playerService != null) {
            try {
                playerService.play();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Stored even without a service, so the connection callback can send it later; the service is
     * told only when the value changes.
     */
    public void setPlayerAttached(boolean attached) {
        if (playerAttached != attached) {
            playerAttached = attached;
            if (playerService != null) {
                try {
                    playerService.setPlayerAttached(attached);
                } catch (RemoteException e) {
                }
            }
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Shuffle is a property of the local now-playing playlist, which is then mirrored to the
     * service.
     */
    public boolean isShuffleMode() {
        return currentPlaylist.isShuffle();
    }

    /**
     * The local playlist is reshuffled and resent first, then the service flag is set, and a toast
     * reports the new mode.
     */
    public void setShuffleMode(boolean shuffleMode, View recognizer) {
        if (isShuffleMode() != shuffleMode) {
            currentPlaylist.setShuffle(shuffleMode);
            synchPlaybackList(currentPlaylist.getNowPlaying(), false);
            if (null != playerService) {
                try {
                    playerService.setShuffleMode(shuffleMode);
                } catch (Exception e) {
                }
            }
            ToastEx.makeText(getContext(), isShuffleMode() ? R.string.shuffle : R.string.shuffle_disabled, Toast.LENGTH_SHORT, recognizer).show();
        }
    }

    /**
     * Throws while the stored mode is UpnpControl, so callers must check first; nextRepeatMode
     * does so from the player state. The new mode is stored even with no player service, but the
     * playlist, the service and the queue are only updated when one is bound.
     */
    private void setRepeatMode(RepeatMode mode) {
        if (repeatMode == RepeatMode.UpnpControl) {
            throw new IllegalArgumentException();
        }
        if (repeatMode != mode) {
            repeatMode = mode;
            int nowPlaying = currentPlaylist.getNowPlaying();
            if (playerService != null) {
                try {
                    currentPlaylist.setRepeatMode(repeatMode);
                    playerService.setRepeatMode(repeatMode);
                    synchPlaybackList(nowPlaying, false);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Reads the mode from the player state rather than the cached field, leaves UpnpControl
     * untouched, and toasts only for the three known modes.
     */
    public void nextRepeatMode(Context context, View recognizer) {
        if (playerService != null && playerState != null) {
            RepeatMode curVal = playerState.getRepeatMode();
            if (curVal == RepeatMode.UpnpControl) {
                return;
            }
            RepeatMode newVal = curVal.nextValue();
            setRepeatMode(newVal);
            String text;
            switch (newVal) {
                case NoRepeat:
                    text = context.getString(R.string.no_looping_playback_mode);
                    break;
                case RepeatAll:
                    text = context.getString(R.string.loop_playback_mode);
                    break;
                case RepeatTrack:
                    text = context.getString(R.string.loop_track_playback_mode);
                    break;
                default:
                    return;
            }
            ToastEx.makeText(context, text, Toast.LENGTH_SHORT, recognizer).show();
        }
    }

    /**
     * currentPositionInMs records the requested position before the remote call.
     */
    public void seek(long position) {
        if (playerService != null) {
            try {
                currentPositionInMs = position;
                playerService.seek(position);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Pause wins when both actions are allowed; if neither is allowed, nothing happens.
     */
    public void togglePause() {
        if (playerService != null && playerState != null) {
            if (playerState.canPause()) {
                pause();
            } else if (playerState.canPlay()) {
                play();
            }
        }
    }

    public void pause() {
        if (playerService != null) {
            try {
                playerService.pause();
            } catch (RemoteException e) {
            }
        }
    }

    public void nextTrack() {
        if (playerService != null) {
            try {
                playerService.nextTrack();
            } catch (RemoteException e) {
            }
        }
    }

    public void previousTrack() {
        if (playerService != null) {
            try {
                playerService.previousTrack();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * 0 means no format information and is not forwarded; any other value goes to whichever
     * services are connected, and the player service receives it again when it connects.
     */
    public void setSupportedAudioFormats(int formats) {
        supportedAudioFormats = formats;
        if (supportedAudioFormats != 0) {
            if (playerService != null) {
                try {
                    playerService.setSupportedAudioFormats(formats);
                } catch (RemoteException e) {
                }
            }
            if (netcasterService != null) {
                try {
                    netcasterService.setSupportedAudioFormats(formats);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * After stopping, the local playlist is emptied and the empty queue is sent at position 0, so
     * the service and the UI agree.
     */
    public void stop() {
        if (playerService != null) {
            try {
                playerService.stop();
                clearPlaylist();
                synchPlaybackList(0, false);
            } catch (RemoteException e) {
                Log.error(e);
            }
        }
    }

    private void clearPlaylist() {
        currentPlaylist.clear();
    }

    public void stopIfHasFocus() {
        if (playerService != null) {
            try {
                playerService.stopIfHasFocus();
                clearPlaylist();
                synchPlaybackList(0, false);
            } catch (RemoteException e) {
                Log.error(e);
            }
        }
    }

    public boolean isLocalOutputDevice() {
        return currentOutputDevice == null || currentOutputDevice.isLocalDevice();
    }

    /**
     * UPnP output is detected from the output device ID.
     */
    public boolean isUpnpOutputDevice() {
        return currentOutputDevice == null ? false : UpnpMediaProvider.isUpnpDevice(currentOutputDevice.getDeviceId());
    }

    /**
     * The device is stored before the service call. A null device ends in a RuntimeException after
     * both the store and the service call.
     */
    public void setOutputDevice(ClientDeviceInfo deviceInfo, boolean restart) {
        currentOutputDevice = deviceInfo;
        if (playerService != null) {
            try {
                playerService.setDevice(deviceInfo, restart);
            } catch (RemoteException e) {
            }
        }
        if (currentOutputDevice == null) {
            throw new RuntimeException("Uh oh.");
        }
    }

    public ClientDeviceInfo getOutputDevice() {
        return currentOutputDevice;
    }

    /**
     * Volume changes are shown at once and held for 5000 ms; each call removes the pending reset
     * and posts it again, so a drag keeps the window open until 5 s after the last change.
     */
    public void setVolume(int volume) {
        if (playerService != null) {
            try {
                playerService.setVolume(volume);
                mLocalVolume = volume;
                mUseLocalVolume = true;
                handler.removeCallbacks(volumeTimerRunnable);
                handler.postDelayed(volumeTimerRunnable, 5000);
                if (maxVolume != 0) {
                    fireVolumeChanged();
                }
            } catch (RemoteException e) {
            }
        }
    }

    public void toggleMute() {
        if (playerService != null) {
            try {
                playerService.toggleMute();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Keeps the local playlist's now-playing index in step with the position the player reports.
     */
    private void udpateCurrentTrack(PlayerState playerState) {
        currentTrack = playerState.getPlaylistPosition();
        currentPlaylist.setNowPlaying(currentTrack, !playerState.isPlaying());
    }

    public void setPlaylistPlayPosition(int position) {
        synchPlaybackList(position, true);
    }

    /**
     * The move's target index depends on whether the chosen row lies before the current track.
     * currentTrack is read back from the playlist afterwards because the move can shift it, and
     * the queue is resent without interrupting playback.
     */
    public void playPlaylistItemNext(int position) {
        if (position < currentTrack) {
            currentPlaylist.moveItem(currentTrack, position);
        } else {
            currentPlaylist.moveItem(currentTrack + 1, position);
        }
        currentTrack = currentPlaylist.getNowPlaying();
        synchPlaybackList(currentTrack, false);
    }

    /**
     * Indexes outside 0 to size minus 1 are ignored.
     */
    public void seekToTrack(int position) {
        if (position >= 0 && position < currentPlaylist.size()) {
            synchPlaybackList(position, true);
        }

    }

    /**
     * Jumps count tracks from the current one (negative goes back), stopping at either end of
     * the queue.
     */
    public void skipTrack(int count) {
        int size = currentPlaylist.size();
        if (size == 0)
            return;
        // Example: with 5 items, current track 3 and count 4, min(4, 7) gives 4; with count -10,
        // max(0, -7) gives 0.
        seekToTrack(Math.max(0, Math.min(size - 1, currentTrack + count)));
    }

    /**
     * Starts playback at offset 0.
     */
    private void synchPlaybackList(int playPosition, boolean overridePlayerState) {
        synchPlaybackList(playPosition, 0, overridePlayerState);
    }

    /**
     * Sends a full copy of the playlist with the play index, the start offset in ms and the
     * override flag; with no player service, nothing is sent.
     */
    private void synchPlaybackList(int playPosition, long startPosition, boolean overridePlayerState) {
        if (playerService != null) {
            MediaItem[] list = new MediaItem[currentPlaylist.size()];
            list = currentPlaylist.toArray(list);
            try {
                playerService.updateTrackQueue(list, playPosition, startPosition, overridePlayerState);
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    public static MediaItemList sortAlbumTracks(MediaItemList mediaItemList) {
        MediaItemList newList = new MediaItemList(mediaItemList);
        newList.sort(trackComparator);
        return newList;
    }

    /**
     * Containers are expanded in the background and an empty result is ignored; single items are
     * wrapped in a one-item list.
     */
    public void playNext(MediaItem mediaItem) {
        if (mediaItem.isContainer()) {
            new AlbumItemsRequester(mediaItem) {
                protected void onRequestComplete(MediaItem item, MediaItemList list) {
                    if (list.size() == 0) {
                        return;
                    }
                    playNext(list);
                }
            }.execute();
        } else {
            MediaItemList list = new MediaItemList();
            list.add(mediaItem);
            playNext(list);
        }
    }

    private void playNext(MediaItemList list) {
        currentPlaylist.playNext(list);
        currentTrack = currentPlaylist.getNowPlaying();
        synchPlaybackList(currentTrack, false);
    }

    public void playNow(MediaItem mediaItem) {
        if (mediaItem.isContainer()) {
            new AlbumItemsRequester(mediaItem) {
                protected void onRequestComplete(MediaItem item, MediaItemList list) {
                    if (list.size() == 0) {
                        return;
                    }
                    // -1 lets the playlist choose its start item, and playNow reports the first
                    // item as requested.
                    playNow(list, -1);
                }
            }.execute();
        } else {
            MediaItemList list = new MediaItemList();
            list.add(mediaItem);
            playNow(list, 0);
        }
    }

    /**
     * The queue is replaced and playback restarts from index 0 with override. Observers are told
     * of the chosen item, or of the first item when itemNum is negative.
     */
    public void playNow(MediaItemList list, int itemNum) {
        if (list.size() == 0) {
            return;
        }
        currentPlaylist.playNow(list, itemNum);
        currentTrack = 0;
        synchPlaybackList(currentTrack, true);
        onMediaItemRequested(list.get(itemNum < 0 ? 0 : itemNum));
    }

    /**
     * Plays one item from offset ms, replacing the queue; a null item is ignored.
     */
    public void playNow(MediaItem item, long offset) {
        if (item != null) {
            currentPlaylist.playNow(item);
            currentTrack = 0;
            synchPlaybackList(currentTrack, offset, true);
            onMediaItemRequested(item);
        }
    }

    public void addToQueue(MediaItem mediaItem) {
        if (mediaItem.isContainer()) {
            new AlbumItemsRequester(mediaItem) {
                protected void onRequestComplete(MediaItem item, MediaItemList list) {
                    if (list.size() == 0) {
                        return;
                    }
                    addToQueue(list);
                }
            }.execute();
        } else {
            MediaItemList list = new MediaItemList();
            list.add(mediaItem);
            addToQueue(list);
        }
    }

    /**
     * Empty lists are ignored. The items are appended, and the queue is resent at the current
     * track so playback goes on.
     */
    public void addToQueue(MediaItemList list) {
        if (list.size() == 0) {
            return;
        }
        currentPlaylist.addToQueue(list);
        currentTrack = currentPlaylist.getNowPlaying();
        synchPlaybackList(currentTrack, false);
    }

    /**
     * With an empty queue this becomes playNow at position; otherwise the items are inserted after
     * the current track and the queue is resent without moving the current track index.
     */
    public void playNext(MediaItemList list, int position) {
        if (currentPlaylist.size() == 0) {
            playNow(list, position);
        } else {
            currentPlaylist.playNext(list);
            synchPlaybackList(currentTrack, false);
        }
    }

    /**
     * Only the type of the first queued item decides; an empty queue allows nothing.
     */
    public boolean canAddImageToQueue() {
        boolean result = false;
        if (currentPlaylist.size() == 0) {
            return false;
        }
        // 3 is the image item type
        if (currentPlaylist.get(0).getItemType() == MediaItem.IMAGE_ITEM_TYPE) {
            result = true;
        }
        return result;
    }

    public boolean canAddVideoToQueue() {
        boolean result = false;
        if (currentPlaylist.size() == 0) {
            return false;
        }
        // 2 is the video item type
        if (currentPlaylist.get(0).getItemType() == MediaItem.VIDEO_ITEM_TYPE) {
            result = true;
        }
        return result;
    }

    public boolean canAddAudioToQueue() {
        boolean result = false;
        if (currentPlaylist.size() == 0) {
            return false;
        }
        // 1 is the audio item type
        if (currentPlaylist.get(0).getItemType() == MediaItem.AUDIO_ITEM_TYPE) {
            result = true;
        }
        return result;
    }

    /**
     * Example without repeat: 10 items with now-playing index 3 leaves 7. RepeatAll counts the
     * whole queue, and RepeatTrack counts 1 if the queue has any item.
     */
    public int getSongsRemaingInQueue() {
        switch (getRepeatMode()) {
            case RepeatAll:
                return currentPlaylist.size();
            case RepeatTrack:
                return currentPlaylist.size() > 0 ? 1 : 0;
            default:
                return currentPlaylist.size() - currentPlaylist.getNowPlaying();
        }
    }

    public int getQueueSize() {
        return currentPlaylist.size();
    }

    public IForegroundPlayerServices getForegroundPlayerServices() {
        if (playerService != null) {
            try {
                return playerService.getForegroundPlayerServices();
            } catch (RemoteException e) {
                Log.error("getForegroundPlayerServices error.", e);
            }
        }
        return null;
    }

    /**
     * Returns 0 without a service or item; remote failures propagate to the caller.
     */
    public long getSavedVideoPosition(MediaItem item) throws RemoteException {
        if (item == null) {
            return 0;
        }
        if (playerService != null) {
            return playerService.getSavedVideoPostion(item.getDeviceID(), item.getNodeID(), item.getTitle());
        }
        return 0;
    }

    /**
     * Links a local handle given to callers with the remote handle from the service; a remote
     * handle of 0 means not currently registered.
     */
    private class UpnpSubscriptionHolder {
        int localHandle;
        int remoteHandle;
        IUpnpDeviceSubscriptionCallback callback;
        String deviceClass;
    }

    /**
     * Always returns a new local handle, even if the service is absent or the remote call fails;
     * in that case the holder waits for onServiceConnected to register it.
     */
    public int subscribeToUpnpNotification(String deviceClass, IUpnpDeviceSubscriptionCallback callback) {
        synchronized (upnpSubscriptions) {
            UpnpSubscriptionHolder holder = new UpnpSubscriptionHolder();
            holder.localHandle = ++nextUpnpSubscriptionHandle;
            holder.callback = callback;
            holder.deviceClass = deviceClass;
            if (netcasterService != null) {
                try {
                    holder.remoteHandle = netcasterService.subscribeToUpnpNotification(holder.deviceClass, holder.callback);
                } catch (RemoteException dontCare) {
                }
            }
            upnpSubscriptions.add(holder);
            return holder.localHandle;
        }
    }

    /**
     * Unknown handles are ignored; the remote subscription is cancelled only if one exists and the
     * service is connected.
     */
    public void unsubscribeFromUpnpNotification(int handle) {
        synchronized (upnpSubscriptions) {
            UpnpSubscriptionHolder holder = null;
            for (int x = 0; x < upnpSubscriptions.size(); ++x) {
                UpnpSubscriptionHolder candidate = upnpSubscriptions.get(x);
                if (candidate.localHandle == handle) {
                    holder = candidate;
                    upnpSubscriptions.remove(x);
                    break;
                }
            }
            if (holder != null) {
                if (holder.remoteHandle != 0 && netcasterService != null) {
                    try {
                        netcasterService.unsubscribeFromUpnpNotification(holder.remoteHandle);
                    } catch (RemoteException dontCare) {
                    }
                    holder.remoteHandle = 0;
                }
            }
        }
    }

    private class NetworkStatusObserverHolder {
        public int localHandle;
        public INetworkStatusObserver observer;
    }

    /**
     * Single stub registered with the service. It caches the latest network values and forwards
     * each event to local observers, so observers added later can be sent the current state.
     */
    private class MyNetworkStatusObserver extends INetworkStatusObserver.Stub {
        private boolean hasState;
        private String lastNetworkId;
        private int lastNetworkStatus;
        private String[] lastWebServerAddresses;
        private boolean lastMediaServerStarted;

        /**
         * Sends nothing until a network status event has been received, because hasState is set
         * only there.
         */
        void updateObserver(INetworkStatusObserver observer) {
            if (hasState) {
                try {
                    observer.onNetworkStatusChanged(lastNetworkId, lastNetworkStatus);
                    observer.onWebServerAddressChanged(lastWebServerAddresses);
                    observer.onMediaServerStarted(lastMediaServerStarted);
                } catch (RemoteException e) {
                }
            }
        }

        public void onNetworkStatusChanged(String networkId, int networkStatus) throws RemoteException {
            hasState = true;
            lastNetworkId = networkId;
            lastNetworkStatus = networkStatus;
            // While any transitioning bit is set, the content-device connected flag keeps its
            // value. Otherwise it becomes true if either the Wi-Fi bit or the Ethernet bit is set.
            boolean transitioning = (networkStatus & NetworkWatcher.TRANSITIONING_FLAGS) != 0;
            if (!transitioning) {
                boolean wifiConnected = (networkStatus & NetworkWatcher.WIFI_CONNECTED) != 0;
                boolean ethernetConnected = (networkStatus & NetworkWatcher.ETHERNET_CONNECTED) != 0;
                availableContentDevices.setConnected(wifiConnected || ethernetConnected);
            }
            // A RemoteException from any observer leaves this loop and propagates to the caller,
            // so later observers are not reached for that event.
            synchronized (networkStatusObservers) {
                for (int x = 0; x < networkStatusObservers.size(); ++x) {
                    NetworkStatusObserverHolder holder = networkStatusObservers.get(x);
                    holder.observer.onNetworkStatusChanged(networkId, networkStatus);
                }
            }
        }

        public void onWebServerAddressChanged(String[] webServerAddresses) throws RemoteException {
            lastWebServerAddresses = webServerAddresses;
            synchronized (networkStatusObservers) {
                for (int x = 0; x < networkStatusObservers.size(); ++x) {
                    NetworkStatusObserverHolder holder = networkStatusObservers.get(x);
                    holder.observer.onWebServerAddressChanged(webServerAddresses);
                }
            }
        }

        public void onMediaServerStarted(boolean started) throws RemoteException {
            lastMediaServerStarted = started;
            synchronized (networkStatusObservers) {
                for (int x = 0; x < networkStatusObservers.size(); ++x) {
                    NetworkStatusObserverHolder holder = networkStatusObservers.get(x);
                    holder.observer.onMediaServerStarted(started);
                }
            }
        }
    }

    private MyNetworkStatusObserver networkStatusObserver = new MyNetworkStatusObserver();


    /**
     * Handles start at 1, and the cached network state is sent to the new observer inside the lock
     * before its handle is returned.
     */
    public int addNetworkStatusObserver(INetworkStatusObserver observer) {
        synchronized (networkStatusObservers) {
            NetworkStatusObserverHolder holder = new NetworkStatusObserverHolder();
            holder.localHandle = ++nextNetworkStatusObserverHandle;
            holder.observer = observer;
            networkStatusObservers.add(holder);
            networkStatusObserver.updateObserver(observer);
            return holder.localHandle;
        }
    }

    /**
     * Unknown handles are ignored.
     */
    public void removeNetworkStatusObserver(int handle) {
        synchronized (networkStatusObservers) {
            for (int x = 0; x < networkStatusObservers.size(); ++x) {
                NetworkStatusObserverHolder holder = networkStatusObservers.get(x);
                if (holder.localHandle == handle) {
                    networkStatusObservers.remove(x);
                    break;
                }
            }
        }
    }

    public void onForegroundUpnpError(int handle, String errorMessage) {
        if (playerService != null) {
            try {
                playerService.onForegroundUpnpError(handle, errorMessage);
            } catch (RemoteException dontCare) {
            }
        }
    }

    public interface SubtitleTrackChangedListener {
        public void onSubtitleTracksChanged(long id, List<SubtitleTrack> tracks);
    }

    /**
     * Progress is replayed only while a conversion is in progress, meaning the last total is
     * non-zero.
     */
    public void addSubtitleProgressObserver(SubtitleTrackProvider.SubtitleProgressCallback observer) {
        synchronized (subtitleProgressObservers) {
            subtitleProgressObservers.add(observer);
            if (lastSubtitleTotal != 0) {
                observer.onSubtitleProgress(lastSubtitleStartTimeMs, lastSubtitlePosition, lastSubtitleTotal);
            }
        }
    }

    public void removeSubtitleProgressObserver(SubtitleTrackProvider.SubtitleProgressCallback observer) {
        synchronized (subtitleProgressObservers) {
            subtitleProgressObservers.remove(observer);
        }
    }

    /**
     * Clearing the total stops later observers from receiving stale progress.
     */
    private void onSubtitleConversionError(String errorMessage) {
        lastSubtitleTotal = 0;
        for (SubtitleTrackProvider.SubtitleProgressCallback callback : subtitleProgressObservers) {
            callback.onSubtitleConversionError(errorMessage);
        }
    }

    private void onStopSubtitleConversion() {
        lastSubtitleTotal = 0;
        synchronized (subtitleProgressObservers) {
            for (SubtitleTrackProvider.SubtitleProgressCallback callback : subtitleProgressObservers) {
                callback.onStopSubtitleConversion();
            }
        }
    }

    private void onStartSubtitleConversion() {
        synchronized (subtitleProgressObservers) {
            for (SubtitleTrackProvider.SubtitleProgressCallback callback : subtitleProgressObservers) {
                callback.onStartSubtitleConversion();
            }
        }
    }

    /**
     * Posts once more to the handler, so the cache update and callbacks run one message later than
     * the other subtitle events.
     */
    private void onSubtitleProgress(final long startTimeMs, final long position, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lastSubtitleStartTimeMs = startTimeMs;
                lastSubtitlePosition = position;
                lastSubtitleTotal = total;
                synchronized (subtitleProgressObservers) {
                    for (SubtitleTrackProvider.SubtitleProgressCallback callback : subtitleProgressObservers) {
                        callback.onSubtitleProgress(startTimeMs, position, total);
                    }
                }
            }
        });
    }

    public int getActiveSubtitleTrack() {
        return activeSubtitleTrack;
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }

    public void addOnSubtitleTrackChangedListener(SubtitleTrackChangedListener listener) {
        subtitleTrackChangedListeners.add(listener);
    }

    public void removeOnSubtitleTrackChangedListener(SubtitleTrackChangedListener listener) {
        subtitleTrackChangedListeners.remove(listener);
    }

    /**
     * A null list is replaced with an empty one, so getSubtitleTracks and listeners never see null
     * after the first event.
     */
    public void onSubtitleTracksChanged(int activeTrack, List<SubtitleTrack> tracks) {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        activeSubtitleTrack = activeTrack;
        subtitleTracks = tracks;
        for (SubtitleTrackChangedListener listener : subtitleTrackChangedListeners) {
            listener.onSubtitleTracksChanged(activeTrack, tracks);
        }
    }

    public void deleteMediaItem(MediaItem mediaItem) {
        MediaItemList list = new MediaItemList();
        list.add(mediaItem);
        deleteFiles(list);
    }

    /**
     * Runs a DeleteFilesTask with this model as listener; results come back through
     * onMediaItemDeleted and onDeleteFilesError.
     */
    public void deleteFiles(MediaItemList items) {
        DeleteFilesTask task = new DeleteFilesTask(getContext(), items);
        task.setOnMediaItemDeletedListener(this);
        task.start();
    }

    /**
     * May be called from the task's thread; observers are notified on the handler thread from a
     * snapshot.
     */
    @Override
    public void onMediaItemDeleted(final MediaItem item, final boolean isPlaylistItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IPlayerObserver[] myPlayerObservers = new IPlayerObserver[playerObservers.size()];
                myPlayerObservers = playerObservers.toArray(myPlayerObservers);
                for (IPlayerObserver observer : myPlayerObservers) {
                    observer.onMediaItemDeleted(item, isPlaylistItem);
                }
            }
        });
    }

    @Override
    public void onDeleteFilesComplete(int deleteCount) {
    }

    /**
     * The first error handler that returns true handles the error; otherwise a long toast shows
     * the exception's message.
     */
    @Override
    public void onDeleteFilesError(final Exception exception, final String filePath, final MediaItemList list, final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnErrorHandler handler : errorHandlerList) {
                    if (handler.onDeleteFilesError(exception, filePath, list, index)) {
                        return;
                    }
                }
                Toast.makeText(context, Utility.getExceptionMessage(exception), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void volumeUp() {
        if (null != playerService) {
            try {
                playerService.volumeUp();
            } catch (RemoteException e) {
            }
        }
    }

    public void volumeDown() {
        if (null != playerService) {
            try {
                playerService.volumeDown();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Both volume keys stop any repeat. The key-up is consumed only when a player service exists
     * and output is remote, so the system volume does not react.
     */
    public boolean handleKeyUpEvent(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                stopRepeatingKey();
                if (playerService != null) {
                    if (!isLocalOutputDevice()) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Media keys are consumed even when no service is bound. Volume keys are consumed only for
     * UPnP output, so other output lets the system handle them.
     */
    public boolean handleKeyDownEvent(int keyCode) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (playerService != null) {
                        playerService.nextTrack();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_BUTTON_L1:
                    if (playerService != null) {
                        playerService.previousTrack();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (playerService != null) {
                        playerService.play();
                    }
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    if (playerService != null) {
                        togglePause();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_BUTTON_X:
                    if (playerService != null) {
                        nextRepeatMode(getContext(), null);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (playerService != null) {
                        playerService.stop();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (playerService != null) {
                        playerService.pause();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (playerService != null && isUpnpOutputDevice()) {
                        volumeUp();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (playerService != null && isUpnpOutputDevice()) {
                        volumeDown();
                        return true;
                    }
                    break;
                default:
                    return false;
            }
            return false;
        } catch (RemoteException e) {
            return true;
        }
    }

    public static interface OnErrorHandler {
        boolean showPlayerError(String text);

        boolean onDeleteFilesError(Exception e, String filePath, MediaItemList list, int index);
    }

    public interface SessionStateListener {
        public void onRouteAdded(ClientDeviceInfo device);

        public void onRouteRemoved(ClientDeviceInfo device);

        void onSessionStateChanged();
    }

    /**
     * Lists a container's children on a background thread and delivers the result, or the error,
     * on the handler thread; subclasses supply onRequestComplete.
     */
    private abstract class AlbumItemsRequester {
        private final MediaItem mMediaItem;
        private MediaItemList result;
        private Exception mBackgroundException;

        public AlbumItemsRequester(MediaItem mediaItem) {
            mMediaItem = mediaItem;
        }

        public void execute() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // AsyncTask.execute runs the work on AsyncTask's serial executor. Any
                        // exception, including one from finding the provider, is posted to
                        // onError.
                        final MediaItemList result = MediaProvider.getMediaProvider(getContext().getApplicationContext(), DataModelFragment.this, mMediaItem).getMediaItemList(getContext(), mMediaItem, 0);
                        // Audio albums, including favourite audio albums, are sorted by track
                        // number, then title; other containers keep provider order.
                        final MediaItemList sortedResult = (mMediaItem.isAudioAlbumOrFavoritesAudioAlbum()) ? sortAlbumTracks(result) : result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRequestComplete(mMediaItem, sortedResult);
                            }
                        });
                    } catch (final Exception callbackException) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError(callbackException);
                            }
                        });
                    }
                }
            });
        }

        /**
         * By default the exception's message goes through the player error handlers.
         */
        protected void onError(Exception callbackException) {
            onPlayerError(callbackException.getMessage());
        }

        protected abstract void onRequestComplete(MediaItem item, MediaItemList list);
    }

    public void stopRepeatingKey() {
        handler.removeCallbacks(repeatingKeyRunnable);
    }

    int repeatedKey;
    private int REPEAT_KEY_DELAY = 330;
    /**
     * Repeats the held key every 330 ms by posting itself again; stopRepeatingKey breaks the
     * chain.
     */
    private Runnable repeatingKeyRunnable = new Runnable() {
        @Override
        public void run() {
            onRepeatingKey(repeatedKey);
            handler.postDelayed(repeatingKeyRunnable, REPEAT_KEY_DELAY);
        }
    };

    /**
     * Acts on the key at once and schedules the first repeat after the delay; earlier pending
     * repeats are removed first.
     */
    private void startRepeatingKey(int keyCode) {
        repeatedKey = keyCode;
        handler.removeCallbacks(repeatingKeyRunnable);
        handler.postDelayed(repeatingKeyRunnable, REPEAT_KEY_DELAY);
        onRepeatingKey(keyCode);
    }

    public String getRestoredDeviceName() {
        return null;
    }

    public boolean handleGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean isRestoringRemoteItem() {
        return false;
    }

    public void setRestoringRemoteItem(boolean restoring) {
    }

    private float mLastStickX;
    private float mLastStickY;

    /**
     * Only the horizontal axis is used. Float.compare gives a negative, zero or positive value,
     * which setAutoSeekState treats as reverse, stop or forward.
     */
    private void onJoystickChange(float stickX, float stickY) {
        if (playerService != null && playerState.canSeek()) {
            setAutoSeekState(Float.compare(stickX, 0));
        }
    }

    /**
     * Example: 0.05 gives 0, 0.55 gives (0.55 - 0.1) / 0.9 = 0.5, and -1 gives -1, so the output
     * still spans -1 to 1.
     */
    private float addDeadZone(float val) {
        if (val < 0) {
            if (val > -DEAD_ZONE_PADDING) {
                return 0;
            }
            val += DEAD_ZONE_PADDING;
            val /= 1 - DEAD_ZONE_PADDING;
        } else {
            if (val < DEAD_ZONE_PADDING) {
                return 0;
            }
            val -= DEAD_ZONE_PADDING;
            val /= 1 - DEAD_ZONE_PADDING;
        }
        return val;
    }

    /**
     * Only the volume keys repeat; other key codes are ignored.
     */
    private void onRepeatingKey(int keyCode) {
        if (playerService != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    try {
                        playerService.volumeUp();
                    } catch (RemoteException e) {
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    try {
                        playerService.volumeDown();
                    } catch (RemoteException e) {
                    }
                    break;
            }
        }
    }

    /**
     * Acts only when the state changes. Stopping commits the previewed position with a seek, and a
     * new non-zero direction either starts a preview or changes its direction.
     */
    public void setAutoSeekState(int state) {
        //1 is forward
        //-1 is reverse
        //0 to stop.
        if (m_AutoSeekState != state) {
            m_AutoSeekState = state;
            if (m_AutoSeekState == 0) {
                stopAutoSeekTimer();
            } else {
                startAutoSeekTimer(m_AutoSeekState);
            }
        }
    }

    /**
     * While the player can seek, it sends the projected position to observers every tick; once
     * seeking is no longer possible, it cancels the preview and restores the real position.
     */
    private Runnable autoSeekTimerHandler = new Runnable() {
        public void run() {
            if (playerState.canSeek()) {
                for (IPlayerObserver observer : playerObservers) {
                    observer.updateProgress(getAutoSeekPosition(), playerLengthMs);
                }
                handler.postDelayed(autoSeekTimerHandler, AUTOSEEK_INTERVAL);
            } else {
                cancelAutoSeekTimer();
            }
        }
    };

    public boolean isAutoSeeking() {
        return m_isAutoSeeking;
    }

    /**
     * Observers are notified only when the flag changes.
     */
    private void setIsAutoSeeking(boolean isAutoSeeking) {
        if (m_isAutoSeeking != isAutoSeeking) {
            m_isAutoSeeking = isAutoSeeking;
            for (IPlayerObserver observer : playerObservers) {
                observer.autoSeekStateChanged(m_isAutoSeeking);
            }
        }
    }

    public void setForegroundPosition(long pos, int length) {
        updatePlayerProgress(pos, length);
    }

    /**
     * Always caches the values, but withholds them from observers while auto-seeking so the
     * preview position is not overwritten.
     */
    private void updatePlayerProgress(long pos, long length) {
        playerPositionMs = pos;
        playerLengthMs = length;
        if (!isAutoSeeking()) {
            for (IPlayerObserver observer : playerObservers) {
                observer.updateProgress(pos, length);
            }
        }
    }

    public long getPlayerPositionMs() {
        return playerPositionMs;
    }

    public long getPlayerLengthMs() {
        return playerLengthMs;
    }

    /**
     * Discards the preview without seeking and sends observers the last real position again.
     */
    public void cancelAutoSeekTimer() {
        handler.removeCallbacks(autoSeekTimerHandler);
        setIsAutoSeeking(false);
        for (IPlayerObserver observer : playerObservers) {
            observer.updateProgress(playerPositionMs, playerLengthMs);
        }
    }

    /**
     * If a preview was running, the projected position is sent as a real seek before the flag
     * clears.
     */
    private void stopAutoSeekTimer() {
        handler.removeCallbacks(autoSeekTimerHandler);
        if (isAutoSeeking()) {
            seek(getAutoSeekPosition());
            setIsAutoSeeking(false);
        }
    }

    /**
     * Squares the capped time ratio, so the preview starts slowly and speeds up. Example: after 5
     * s with a 200000 ms track, 0.5 squared gives an offset of 50000 ms; the result is clamped to
     * 0 to the track length.
     */
    private long getAutoSeekPosition() {
        long currentTime = SystemClock.uptimeMillis();
        double t = currentTime - autoSeekStartTime;
        if (t > AUTO_SEEK_FULL_SCALE_TIME) {
            t = AUTO_SEEK_FULL_SCALE_TIME;
        }
        t /= AUTO_SEEK_FULL_SCALE_TIME;
        t *= t;
        long offset = (long) (t * playerLengthMs);
        long result = autoSeekDirection > 0 ? autoSeekStartPosition + offset : autoSeekStartPosition - offset;
        if (result < 0) {
            result = 0;
        }
        if (result > playerLengthMs) {
            result = playerLengthMs;
        }
        return result;
    }

    /**
     * A fresh preview starts from the player's position. A running preview is rebased at its
     * current projected position with a new start time, so a change of direction continues from
     * where the preview is rather than jumping.
     */
    private void startAutoSeekTimer(int direction) {
        if (!isAutoSeeking()) {
            autoSeekDirection = 0;
        }
        if (playerState.canSeek()) {
            if (!isAutoSeeking()) {
                autoSeekDirection = direction;
                autoSeekStartPosition = playerPositionMs;
                autoSeekStartTime = SystemClock.uptimeMillis();
                handler.postDelayed(autoSeekTimerHandler, AUTOSEEK_INTERVAL);
                setIsAutoSeeking(true);
            } else {
                autoSeekDirection = direction;
                autoSeekStartPosition = getAutoSeekPosition();
                autoSeekStartTime = SystemClock.uptimeMillis();
            }
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void addErrorHandler(OnErrorHandler handler) {
        errorHandlerList.add(handler);
    }

    public void removeErrorHandler(OnErrorHandler handler) {
        errorHandlerList.remove(handler);
    }

    public void removeSessionStateListener(SessionStateListener listener) {
        sessionStateListeners.remove(listener);
    }

    public void addSessionStateListener(SessionStateListener listener) {
        sessionStateListeners.add(listener);
    }

    /**
     * Listeners are notified only on change; a state update that changes both session flags
     * notifies them twice.
     */
    private void setRemoteSessionConnected(boolean isConnected) {
        if (isRemoteSessionConnected != isConnected) {
            isRemoteSessionConnected = isConnected;
            fireSessionStateChanged();
        }
    }

    private void fireSessionStateChanged() {
        for (SessionStateListener listener : sessionStateListeners) {
            listener.onSessionStateChanged();
        }
    }

    public boolean isRemoteSessionConnected() {
        return isRemoteSessionConnected;
    }

    private void setRemoteSessionConnecting(boolean isConnecting) {
        if (isConnecting != isRemoteSessionConnecting) {
            isRemoteSessionConnecting = isConnecting;
            fireSessionStateChanged();
        }

    }

    public boolean isRemoteSessionConnecting() {
        return isRemoteSessionConnecting;
    }

    public MediaItemsDataModel getMediaItemsDataModel() {
        return itemsModel;
    }
}
