/*
 * Drives a networked UPnP/DLNA media renderer behind the IMediaPlayer interface. Public methods
 * run on the thread that owns the Handler: they update local state at once and queue
 * ServiceCommand objects. A single ServiceThread worker drains that queue and makes the
 * AVTransport, RenderingControl and ConnectionManager calls, which can block. When no command
 * arrives within the idle timeout, the worker polls position, transport state and allowed actions,
 * and from them infers end of track, loss of control to another controller, and metadata changes.
 * Every result returns through Handler posts into the outer object, which keeps its own state copy
 * and notifies the StateChangedListener.
 */
package com.daltevo.twoplayerservice.mediaplayers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.didl.Didl;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.didl.DidlResource;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.ServiceUtility;
import com.daltevo.twoplayerservice.UpnpAVTransportService;
import com.daltevo.twoplayerservice.UpnpConnectionManagerService;
import com.daltevo.twoplayerservice.UpnpRenderingControlService;
import com.daltevo.upnp.ChromecastContentServer;
import com.daltevo.upnp.CodedUpnpException;
import com.daltevo.upnp.ContentReservations;
import com.daltevo.upnp.DlnaProtocolInfo;
import com.daltevo.upnp.L16Stream;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.XmlHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

public class UpnpMediaPlayer implements IMediaPlayer, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the player. Every result from the worker is posted here, so outer-object state
     * changes and listener calls happen on that one thread.
     */
    Handler handler = new Handler();
    /**
     * When true, prepare skips the ranked resources and goes straight to the L16 transcoding path,
     * which only tracks whose device ID is "$localDevice$" can take; other tracks then report an
     * unsupported format.
     */
    public static boolean DEBUG_L16_TRANSCODE = false;
    
    /**
     * Identifies the renderer. The worker reads it through getMediaPlayer to build its service
     * clients and to set its device-specific flags.
     */
    private ClientDeviceInfo deviceInfo;    
    /**
     * Worker that makes all renderer requests. It is null before onCreate and after reset or
     * onDestroy; postCommand recreates it on demand unless the player has been released.
     */
    ServiceThread serviceThread;
    private TrackMetadata metadata;
    public String currentUri; // The URI that will cause a play transition.
    private MediaResource resource;
    /**
     * Last position and duration in ms reported by the worker through setPosition; read and
     * written under positionSyncLock.
     */
    private long position;
    private long duration;
    private String localServerAuthority;
    private String localServerBaseAddress;
    /**
     * Value added to SystemClock.uptimeMillis to extrapolate the play position between polls while
     * playing; setPosition keeps it and getCurrentPosition uses it.
     */
    private long playingPositionOffset;
    /**
     * Bit set of the transport actions the renderer last allowed, as the worker reports them;
     * canSeek tests CAN_SEEK_FLAG in it.
     */
    int actionFlags;
    /**
     * True from seekTo until onSeekComplete. While it is set, getCurrentPosition returns the
     * requested position and further seekTo calls are deferred instead of queued.
     */
    private boolean seekOutstanding;
    private boolean isMuted;
    /**
     * The outer copy of the player state, changed on the Handler thread. The worker keeps a
     * separate copy and forwards each change here through setMediaPlayerState.
     */
    private int state;
    boolean canSeek = true;
    /**
     * volume, maxVolume and isMuted mirror the renderer; -1 means no volume has been read yet.
     * volumeUp, volumeDown and setVolume change them before the worker writes the new value out.
     */
    int volume = -1;
    int maxVolume;
    /**
     * Becomes true on the first volume update, so setOnStateChangedListener sends the volume to a
     * listener only once a real value is known.
     */
    boolean hasVolume;
    Context context;
    private SharedPreferences sharedPrefs;
    /**
     * Guarded by timerSync; it tells stopSlideshowTimer whether a tick is pending and tells
     * preference handling whether to reschedule.
     */
    boolean slideShowTimerStarted;
    /**
     * Runs on the Handler after imagePlayerDelay ms and hands the tick to the worker, which
     * reports playback complete so the listener can move to the next image.
     */
    private Runnable slideShowTimer = new Runnable() {
        @Override
        public void run()
        {
            postCommand(new ServiceCommand(MSG_SLIDESHOW_TIMER));
        }
    };

    public Context getContext()
    {
        return context;
    }

    /**
     * Set only by onDestroy. Afterwards postCommand drops commands and startSlideshowTimer does
     * nothing, so the worker cannot be recreated after teardown.
     */
    boolean released;
    
    public UpnpMediaPlayer(Context context, ClientDeviceInfo deviceInfo)
    {
        // Only the application context is stored; ServiceThread derives its own context from this
        // one.
        this.context = context.getApplicationContext();
        this.deviceInfo = deviceInfo;
        setState(INITIALIZING_STATE);
        sharedPrefs = ServiceUtility.getDefaultServicePreferences(context);
        // Registered here so that a change to imagePlayerDelay takes effect while a slideshow is
        // running.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onCreate()
    {
        // Reports connecting at once. The worker reports connecting again, then reports connected
        // or connection failed after it has contacted the renderer.
        setState(SESSION_CONNECTING_STATE);
        startServiceThread();
        // Loads the slideshow delay from preferences before any image can play.
        updateSlideshowTimer(sharedPrefs);
    }

    @Override
    public void onDestroy()
    {
        // Set first so that a postCommand racing with teardown is dropped instead of starting a
        // new worker.
        released = true;
        stopSlideshowTimer();
        if (serviceThread != null)
        {
            // cancel clears the worker's link to this player and interrupts it. The worker then
            // ends through finalStop, and any Runnable it has already posted finds no player and
            // does nothing.
            serviceThread.cancel();
            serviceThread = null;
        }
        setState(SESSION_ENDED_STATE);
    }

    private void startServiceThread()
    {
        // Starts lazily, so after reset the next command gets a fresh worker that reconnects and
        // reloads service descriptions before it handles that command.
        if (serviceThread == null)
        {
            serviceThread = new ServiceThread(this);
            serviceThread.startThread();
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the slideshow delay is watched. A running timer is restarted so that the new delay
        // counts from now and is not added to the old one.
        if (key.equals("imagePlayerDelay"))
        {
            updateSlideshowTimer(sharedPreferences);
            if (slideShowTimerStarted)
            {
                startSlideshowTimer();
            }
        }
    }

    private void updateSlideshowTimer(SharedPreferences sharedPreferences)
    {
        // The preference holds seconds as a string: "45" gives 45000 ms. Any value that fails to
        // parse falls back to 30000 ms.
        String s = sharedPrefs.getString("imagePlayerDelay", "30");
        try
        {
            imagePlayerDelay = Integer.parseInt(s) * 1000;
        }
        catch (Exception e)
        {
            imagePlayerDelay = 30000;
        }
    }

    @Override
    public void setServerAuthority(String serverAuthority)
    {
        // Host authority of the local content server. makeMetadata and writeAlbumArtUri put it
        // into the proxy and artwork URLs sent to the renderer.
        this.localServerAuthority = serverAuthority;
    }

    public String getServerAuthority()
    {
        return localServerAuthority;
    }

    /**
     * Commands are dropped once the player is released. Otherwise they enter the worker's FIFO
     * queue, so the worker handles them in the order they were posted.
     */
    public void postCommand(ServiceCommand command)
    {
        if (released)
            return;
        startServiceThread();
        serviceThread.post(command);
    }

    /**
     * Pairs a MSG_* code with an optional argument whose type depends on the code: Object[] for
     * prepare and next datasource, Long for seek, Boolean for set mute, and null for the rest.
     */
    private static class ServiceCommand
    {
        public ServiceCommand(int command, Object parameter)
        {
            this.command = command;
            this.parameter = parameter;
        }
        
        public ServiceCommand(int command)
        {
            this(command, null);
        }
        
        private int command;
        private Object parameter;
        
        public int getCommand()
        {
            return command;
        }
        public Object getParameter()
        {
            return parameter;
        }
    }

    /**
     * Static nested class, so it reaches the player only through the volatile field. cancel nulls
     * that field; every later getMediaPlayer then throws CancelledException, which unwinds the
     * loop or makes posted callbacks do nothing.
     */
    private static class ServiceThread implements Runnable
    {
        private volatile UpnpMediaPlayer upnpMediaPlayer;
        private Context context;
        public UpnpMediaPlayer getMediaPlayer() throws CancelledException
        {
            // Reads the volatile field once into a local, so the null check and the returned value
            // agree even if cancel runs at the same moment.
            UpnpMediaPlayer upnpMediaPlayer = this.upnpMediaPlayer;
            if (upnpMediaPlayer == null)
                throw new CancelledException();
            return upnpMediaPlayer;
        }

        public ServiceThread(UpnpMediaPlayer mediaPlayer)
        {
            this.upnpMediaPlayer = mediaPlayer;
            this.context = mediaPlayer.getContext().getApplicationContext();
            // The thread is only created here; startThread must be called before commands are
            // handled.
            thread = new Thread(this);
            thread.setName("UpnpMediaPlayer.ServiceThread");
            thread.setPriority(4);
        }
        /**
         * Unbounded queue, so post never blocks the Handler thread. The loop polls it with a
         * timeout, so idle periods become status polls.
         */
        BlockingQueue<ServiceCommand> blockingQueue = new LinkedBlockingQueue<ServiceCommand>();
        private Thread thread;

        /**
         * Worker-side copies of the current URI, position and volume. They are separate from the
         * outer fields with the same names, which belong to the Handler thread.
         */
        String currentUri;
        long position;
        long duration;
        int volume;
        int maxVolume;
        
        public void startThread()
        {
            this.thread.start();
        }

        public void post(ServiceCommand command)
        {
            blockingQueue.add(command);
        }
        
        /**
         * Updates the worker's state and mirrors it to the outer player through the Handler.
         * Setting the same state again does nothing, so repeated polls do not flood the listener.
         */
        private void setMediaPlayerState(final int newState)
        {
            final int oldState = state;
            if (oldState != newState)
            {
                // ignore attempts to set state once the player has reached state 12.
                if (oldState == DISPOSED_STATE)
                    return;
                
                state = newState;

                // Any change other than an image moving into PLAYING cancels the slideshow timer,
                // so pausing, stopping or transitioning never advances the slideshow.
                if (isImagePlaying && newState == PLAYING_STATE)
                    startSlideshowTimer();
                else
                    stopSlideshowTimer();
                try
                {
                    // If the player has been cancelled, getMediaPlayer throws here and the outer
                    // state is left as it was.
                    getMediaPlayer().handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                getMediaPlayer().setState(newState);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                }

            }
        }
        
        public int getMediaPlayerState()
        {
            return state;
        }
        
        private static class CancelledException extends Exception
        {
            private static final long serialVersionUID = 1L;

            public CancelledException()
            {
                super("Cancelled.");
            }
        }
        
        /**
         * Clears the player link before interrupting. When the interrupted poll or sleep ends the
         * loop, getMediaPlayer already fails, so no further callbacks reach the player.
         */
        public void cancel()
        {
            this.cancelled = true;
            upnpMediaPlayer = null;
            if (thread != null)
            {
                thread.interrupt();
            }
        }

        /**
         * Reduces the exception to its message. CancelledException is swallowed because no
         * listener is left to tell.
         */
        private void onError(final Exception ex)
        {
            try
            {
                onError(Utility.getExceptionMessage(ex));
            }
            catch (CancelledException e)
            {
            }
        }
        
        private Handler getHandler() throws CancelledException
        {
            return getMediaPlayer().handler;
        }

        /**
         * Posted to the Handler so the outer callback runs on the owning thread; if the player is
         * cancelled before the Runnable runs, it is dropped.
         */
        private void onFormatNotSupported() throws CancelledException
        {
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().onFormatNotSupported();
                    }
                    catch (CancelledException ex)
                    {
                    }
                }
            });
        }

        /**
         * Same Handler hand-off as onFormatNotSupported, carrying the message string to the outer
         * onError.
         */
        private void onError(final String error) throws CancelledException
        {
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().onError(error);
                    }
                    catch (CancelledException ex)
                    {
                    }
                }
            });
        }
        
        
        /**
         * Idle poll interval: 2000 ms while playing, so position and end-of-track detection stay
         * current, and 4000 ms in every other state.
         */
        private int getTimeout()
        {
            int timeout = 4000;
            if (state == PLAYING_STATE)
            {
                timeout = 2000;
            }
            
            return timeout;
        }

        /**
         * The Runnable reads the worker's isMuted, volume and maxVolume when it runs, not when it
         * is posted, so several quick changes may arrive as the latest values only;
         * onVolumeUpdated ignores values that have not changed.
         */
        private void fireVolumeUpdate() throws CancelledException
        {
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().onVolumeUpdated(isMuted, volume, maxVolume);
                    }
                    catch (CancelledException ex)
                    {
                    }
                }
            });
        }

        @Override
        public void run() 
        {
            // Connection phase. Service descriptions are loaded first, and any exception here
            // reports an error and ends the worker in SESSION_CONNECTION_FAILED_STATE before any
            // command is handled.
            try
            {
                setMediaPlayerState(SESSION_CONNECTING_STATE);
                transportService = new UpnpAVTransportService(context, getMediaPlayer().deviceInfo, false);
                transportService.loadSCPD();
                connectionManagerService = new UpnpConnectionManagerService(
                        context,
                                getMediaPlayer().deviceInfo);
                renderingControlService = new UpnpRenderingControlService(context, getMediaPlayer().deviceInfo, false);
                renderingControlService.loadSCPD();
                // A failure to read the maximum volume aborts the connection. Failures to read
                // volume or mute are only logged, which leaves volume at 0 and mute unchanged.
                int maxVolume = renderingControlService.getMaxVolume();
                int volume = 0;
                try 
                {
                    volume = renderingControlService.getVolume(0, "Master");
                }
                catch (Throwable tr)
                {
                    Log.error("Error fetching device volume.", tr);
                }
                try
                {
                    isMuted = renderingControlService.getMute(0, "Master");
                }
                catch (Throwable tr)
                {
                    Log.error("Error fetching device mute.", tr);
                }
                
                if (Log.isDebugLogLevel())
                    Log.debug("Initial device volume: " + volume + "/" + maxVolume);
                this.volume = volume;
                this.maxVolume = maxVolume;
                fireVolumeUpdate();
                
                setMediaPlayerState(SESSION_CONNECTED_STATE);
            }
            catch (Exception ex)
            {
                onError(ex);
                setMediaPlayerState(SESSION_CONNECTION_FAILED_STATE);
                return;
            }
            
            try
            {
                // The sink protocol info decides resource ranking. If it fails or is empty,
                // supportedMimeTypes stays null and sortResources returns resources in their given
                // order.
                UpnpConnectionManagerService.ProtocolInfoResult protocolInfo = connectionManagerService.getProtocolInfo();
                String[] sinkInfo = protocolInfo.getSink();
                if (sinkInfo != null && sinkInfo.length != 0)
                {
                    supportedMimeTypes = MimeTypeList.createFromProtocolInfo(protocolInfo.getSink());
                }
            }
            catch (Exception e)
            {
                Log.error("Exception ignored", e);
            }
            try
            {
                // Device flags that change later behaviour. isAllegroRomPager skips getMediaInfo
                // and waitForUri and ignores metadata while the duration is unknown;
                // isFritzRepeater changes end-of-track detection. If the player is already gone
                // here, run returns.
                isAllegroRomPager = getMediaPlayer().deviceInfo.isRokuSoundbridge() || getMediaPlayer().deviceInfo.isPhilipsStreamium();
                if (isAllegroRomPager)
                    Log.debug("Detected Allegro RomPager");
                this.isFritzRepeater = getMediaPlayer().deviceInfo.isFritzRepeater();
            }
            catch (Exception e)
            {
                return;
            }

            try
            {
                for (;;)
                {
                    ServiceCommand command = null;
                    int timeout = getTimeout();
                    try
                    {
                        // poll returns null on timeout. An interrupt here, from cancel, stops the
                        // renderer if this player holds focus and ends the thread.
                        command = blockingQueue.poll(timeout, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        finalStop();
                        return;
                    }

                    if (command != null)
                    {
                        // The switch has no default, so unknown codes are ignored. After any
                        // command, continue skips the status poll, so a steady stream of commands
                        // delays polling until the queue stays empty for a full timeout.
                        switch (command.getCommand())
                        {
                        // MSG_QUIT and MSG_RELEASE stop the renderer and return from run directly;
                        // MSG_RESET stops it but keeps the loop running.
                        case MSG_QUIT:
                            stop();
                            return;

                        case MSG_RESET:
                            stop();
                            break;
                            
                        case MSG_PREPARE:
                            prepare(command.getParameter());
                            break;
                            
                        case MSG_START:
                            start();
                            break;
                            
                        case MSG_PAUSE:
                            pause();
                            break;
                            
                        case MSG_STOP:
                            stop();
                            break;
                            
                        // Leaves an image on the renderer untouched; for other media this is a
                        // plain stop.
                        case MSG_STOP_NO_STATUS_CHANGE:
                            if (!isImagePlaying)
                            {
                                stop();
                            }
                            break;
                            
                        case MSG_STOP_IF_HAS_FOCUS:
                            // Only stops when this player still controls the renderer, so playback
                            // started by another controller continues.
                            if (hasFocus)
                            {
                                stop();
                            }
                            break;
                            
                        case MSG_RELEASE:
                            stop();
                            return;
                            
                        case MSG_SEEK:
                            seek(command.getParameter());
                            break;

                        case MSG_SLIDESHOW_TIMER:
                            // A single-image playlist ignores the timer, so a lone picture stays
                            // on screen; otherwise the tick reports playback complete.
                            if (!isSingleImage)
                            {
                                handleSlideshowTimer();
                            }
                            break;

                        case MSG_SET_NEXT_DATASOURCE:
                            setNextDatasource(command.getParameter());
                            break;

                        case MSG_WRITE_CURRENT_VOLUME:
                            writeCurrentVolume();
                            break;
                            
                        case MSG_SET_MUTE:
                            setMute((Boolean)command.getParameter());
                            break;
                            
                        case MSG_TOGGLE_MUTE:
                            toggleMute();
                            break;
                        }
                        continue;
                    }

                    // no command within the timeout: poll the device status.
                    updatePosition();
                    // Order matters: updatePosition sets seenEndOfTrack, and updateTransportState
                    // reads it to choose between complete and stopped when the renderer reports
                    // STOPPED.
                    updateTransportState(true);
                    updateCanSeek();
                }
            }
            catch (CancelledException ex)
            {
                // Cancelled: the renderer is stopped if this player holds focus, then the ended
                // and disposed states are set locally; their posts reach no player.
                finalStop();
            }
            catch (InterruptedException ex)
            {
                Log.warning("UPNP Media player thread interrupted.");
                finalStop();
            }
            catch (Exception ex)
            {
                // Any other exception, such as a failed transport state request, ends the worker
                // after the error is reported.
                Log.error("Transport update failed.", ex);
                onError(ex);
            }

            setMediaPlayerState(SESSION_ENDED_STATE);

            // DISPOSED_STATE is terminal: setMediaPlayerState ignores every later change.
            setMediaPlayerState(DISPOSED_STATE);
        }

        private void toggleMute()
        {
            // Toggles the worker's last known mute flag rather than a fresh reading from the
            // device.
            boolean isMuted = !this.isMuted;
            setMute(isMuted);
        }

        private void setMute(boolean isMuted)
        {
            // The local flag changes and listeners hear of it only after the device call succeeds;
            // on failure both stay as they were.
            if (this.isMuted != isMuted)
            {
                try
                {
                    renderingControlService.setMute(0, "Master", isMuted);
                    this.isMuted = isMuted;
                    fireVolumeUpdate();
                }
                catch (Exception e)
                {
                    Log.debug("Mute failed.", e);
                }
            }
        }

        /**
         * Pushes the outer volume, set by volumeUp, volumeDown or setVolume, to the renderer.
         * Comparing it with the worker's copy skips the write when several requests cancelled each
         * other out. If the renderer is muted and the last volume the worker knew was nonzero, it
         * is unmuted first.
         */
        private void writeCurrentVolume()
        {
            try
            {
                int newVolume = getMediaPlayer().volume;
                if (newVolume != volume)
                {
                    if (volume != 0 && isMuted)
                    {
                        renderingControlService.setMute(0, "Master", false);
                        isMuted = false;
                    }
                    volume = newVolume;
                    renderingControlService.setVolume(0, "Master", volume);
                }
            }
            catch (Exception e)
            {
                Log.error("Exception ignored", e);
            }
        }

        private void handleSlideshowTimer()
        {
            // Reporting PLAYBACK_COMPLETE lets the listener move on to the next item; nothing is
            // sent to the renderer.
            setMediaPlayerState(PLAYBACK_COMPLETE_STATE);
            
        }

        /**
         * Seeks, then polls every 300 ms for up to 10 s until the reported position is within
         * SEEK_THRESHOLD of the target; failures during this wait are ignored. The target is
         * capped at one second before the end: with duration 180000, a request for 179800 becomes
         * 179000.
         */
        private void seek(Object data)
        {
            try
            {
                long newPosition = (Long)data;
                if (newPosition > duration - 1000)
                    newPosition = duration - 1000;
                
                try
                {
                    this.position = newPosition;
                    transportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(newPosition));
                    waitForTransition();
                    
                    long time = SystemClock.uptimeMillis();
                    while (Math.abs(transportService.getPositionInfo(0).getPosition() - newPosition) >= SEEK_THRESHOLD)
                    {
                        Thread.sleep(300);
                        if (SystemClock.uptimeMillis() - time > 10000)
                        {
                            Log.error("Failed to detect seek completion.");
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                }
                
                // Recording the seek time makes isTrackTimeReasonable skip its checks for the next
                // 10 s, and clearing the samples drops readings taken before the jump.
                lastSeekTime = SystemClock.uptimeMillis();
                invalidateReasonablenessTimers();
                updatePosition();
                updateCanSeek();
            }
            catch (Exception ex)
            {
                onError(new UpnpException("Seek failed.", ex));
            }
            try
            {
                // Posted even when the seek failed, so the outer seekOutstanding flag is cleared
                // and any deferred seek can proceed.
                onSeekComplete();
            }
            catch (CancelledException ex)
            {
            }
        }

        private void updateCanSeek()
        {
            // Defaults to CAN_SEEK_FLAG, so a renderer that cannot report its allowed actions
            // stays seekable.
            int flags = CAN_SEEK_FLAG;
            try
            {
                flags = transportService.getCurrentTransportActions(0);
            }
            catch (UpnpException e)
            {
            }

            try
            {
                getMediaPlayer().setActionFlags(flags);
            }
            catch (CancelledException ex)
            {
            }
        }


        /**
         * Sampling state for isTrackTimeReasonable: the first pair marks the start of a run of
         * advancing positions, and the last pair is the previous poll.
         */
        private long firstTrackPosition;
        private long firstTrackTime;
        private long lastTrackPosition;
        private long lastTrackTime;
        boolean isTrackTimeReasonable;        
        /**
         * A seek counts as done once the reported position is within this many ms of the target.
         */
        static final long SEEK_THRESHOLD = 2000;
        /**
         * Largest gap in ms allowed between reported track progress and real elapsed time before
         * the position is distrusted.
         */
        static private final long MAXIMUM_ALLOWED_POSITION_DRIFT = 10000;
        long lastSeekTime;


        private void invalidateReasonablenessTimers()
        {
            // -1 means no sample, so the next readings start a new run.
            firstTrackPosition = -1;
            lastTrackPosition = -1;
        }

        /**
         * Decides whether the renderer's position keeps pace with real time, keeping the last
         * verdict while not playing, for 10 s after a seek, or on zero readings. Example: the
         * position first moves from 60000 at uptime T. A reading of 77000 at T+17000 has advanced
         * 17000 (over 15000) with no drift, so it is trusted. A reading of 62000 at T+14000 has
         * drifted 12000 (over 10000), so it is distrusted and the run restarts.
         */
        private boolean isTrackTimeReasonable(long trackPosition, long trackDuration)
        {
            if (state != PLAYING_STATE)
            {
                /*
                 * Only check if playing. during transition the reported position
                 * could be anything.
                 */
                lastTrackPosition = -1;
                firstTrackPosition = -1;
                return isTrackTimeReasonable;
            }
            
            // ignore spurious results.
            if (trackPosition <= 0 || trackDuration <= 0)
                return isTrackTimeReasonable;
            // give a few seconds before checking anything.
            // seek results may be inaccurate.
            long now = SystemClock.uptimeMillis();
            if (now - lastSeekTime < 10000)
                return isTrackTimeReasonable;
            
            // A run starts at the previous sample once the position moves; a repeated position
            // discards the run.
            if (lastTrackPosition > 0 && lastTrackPosition != trackPosition)
            {
                if (firstTrackPosition <= 0)
                {
                    firstTrackPosition = lastTrackPosition;
                    firstTrackTime = lastTrackTime;
                }
            }
            else
            {
                firstTrackPosition = -1;
            }

            if (firstTrackPosition > 0)
            {
                long trackTimeDifference = trackPosition - firstTrackPosition;
                long realTimeDifference = now - firstTrackTime;
                long timeDifference = Math.abs(trackTimeDifference - realTimeDifference);
                if (timeDifference > MAXIMUM_ALLOWED_POSITION_DRIFT)
                {
                    isTrackTimeReasonable = false;
                    firstTrackPosition = -1;
                }
                else if (trackTimeDifference > MAXIMUM_ALLOWED_POSITION_DRIFT + 5 * 1000)
                {
                    // the track position has followed real time for long enough.
                    isTrackTimeReasonable = true;
                }
            }
            lastTrackPosition = trackPosition;
            lastTrackTime = now;
            return isTrackTimeReasonable;
        }
        
        private void resetIsTrackTimeReasonable()
        {
            // Called when prepare starts and after it succeeds, so a new track starts trusted and
            // drift history from the previous track is dropped.
            isTrackTimeReasonable = true;
            firstTrackPosition = -1;
            lastTrackPosition = -1;
        }

        
        /**
         * Fetches position info, passes it to the outer player for extrapolation, updates
         * seenEndOfTrack, and looks for metadata changes that may mean another controller took
         * over. A UpnpException is only logged, so one failed poll does not end the worker.
         */
        private void updatePosition() throws CancelledException
        {
            try
            {
                UpnpAVTransportService.PositionResult positionInfo = transportService.getPositionInfo(0);
                position = positionInfo.getPosition();
                duration = positionInfo.getDuration();
                getMediaPlayer().setPosition(position, duration);
                if (duration > 0)
                {
                    // When the position does not follow real time, seenEndOfTrack is set without
                    // looking at the remaining time.
                    if (!isTrackTimeReasonable(position, duration))
                    {
                        seenEndOfTrack = true;
                    }
                    else
                    {
                        // The threshold is 1% of the duration but at least 25 s. A 3600000 ms
                        // track gives 36000; a 200000 ms track gives 25000, so position 176000
                        // counts as the end.
                        long timeRemainingThreshold = duration / 100;
                        if (timeRemainingThreshold < 25 * 1000)
                            timeRemainingThreshold = 25 * 1000;
                        // make a stab at detecting "end of track".
                        if (position != 0)
                        {
                            // When isFritzRepeater is set, a position within the threshold of the
                            // halfway point also counts as the end: for 200000 ms that is between
                            // 75000 and 125000. A position of exactly 0 leaves the previous
                            // verdict.
                            if (position + timeRemainingThreshold >= duration ||
                                    isFritzRepeater && position > (duration/2-timeRemainingThreshold) 
                                    && position < (duration/2+timeRemainingThreshold))
                                seenEndOfTrack = true;
                            else
                                seenEndOfTrack = false;
                        }
                    }
                }

                boolean metadataChanged = false;
                String metadata = positionInfo.getMetadata();
                String currentUri = positionInfo.getTrackUri();
                if ("NOT_IMPLEMENTED".equals(positionInfo.getMetadata()))
                {
                    // handle case of a device that doesn't report metadata.
                    seenEndOfTrack = true;
                    // Substituting the DIDL and URI last sent makes updateMetadata treat the track
                    // as ours, so a renderer without metadata does not cost focus.
                    metadata = currentDidlMetadata;
                    currentUri = this.currentUri;
                }
                String currentPlayMedium = "";
                // A change in the raw metadata string, or, when there is none, in the play medium,
                // triggers updateMetadata; unchanged values skip the DIDL parse.
                if (!Utility.compareStrings(lastMetadata , metadata))
                    metadataChanged = true;
                if (Utility.isNullOrEmpty(metadata))
                {
                    try
                    {
                        if (!isAllegroRomPager)
                        {
                            UpnpAVTransportService.MediaInfo mediaInfoResult = transportService.getMediaInfo(0);
                            currentPlayMedium = mediaInfoResult.getPlayMedium();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.error("Exception ignored.", e);
                    }
                    if (!Utility.compareStrings(currentPlayMedium, lastMediaType))
                    {
                        metadataChanged = true;
                    }
                }
                // For isAllegroRomPager devices, a poll without a known duration never triggers
                // metadata handling.
                if (isAllegroRomPager && duration <= 0)
                {
                    metadataChanged = false;
                }
                
                if (metadataChanged)
                {
                    // Stored before handling, so the same values are not handled again on the next
                    // poll.
                    lastMetadata = metadata;
                    lastMediaType = currentPlayMedium;
                    updateMetadata(currentUri, metadata, currentPlayMedium);
                }
            }
            catch (UpnpException ex)
            {
                Log.warning("Upnp position update failed.", ex);
            }
        }

        /**
         * Maps the AVTransport state string to a player state. Strings not listed here leave the
         * player state untouched.
         */
        private void updateTransportState(boolean ignoreStopped) throws UpnpException, CancelledException
        {
            UpnpAVTransportService.TransportState transportInfo;
            
            transportInfo = transportService.getTransportInfo(0);

            String currentTransportState = transportInfo.getCurrentTransportState();
            if ("STOPPED".equals(currentTransportState))
            {
                // While an image is shown, STOPPED from the renderer does not end playback: the
                // state follows imagesPaused unless the player is already STOPPED.
                if (isImagePlaying)
                {
                    if (state != STOPPED_STATE)
                    {
                        if (imagesPaused)
                        {
                            setMediaPlayerState(PAUSED_STATE);
                        }
                        else
                        {
                            setMediaPlayerState(PLAYING_STATE);
                        }
                    }
                }
                else
                {
                    switch (state)
                    {
                    case PLAYING_STATE:
                        // A stop while playing counts as a finished track only if this player
                        // holds focus and the end was seen, or isFritzRepeater is set; otherwise
                        // it is a plain stop and the listener does not advance.
                        if (hasFocus && (seenEndOfTrack | isFritzRepeater))
                        {
                            setMediaPlayerState(PLAYBACK_COMPLETE_STATE); 
                        }
                        else
                        {
                            setMediaPlayerState(STOPPED_STATE);
                        }
                        break;
                    case PAUSED_STATE:
                        setMediaPlayerState(STOPPED_STATE);
                        break;
                    case STOPPED_STATE:
                    case PLAYBACK_COMPLETE_STATE:
                        // leave it stopped.
                        break;

                    case IDLE_STATE:
                        // hold.
                        break;
                        
                    default:
                        // Any other state, such as connecting or preparing, becomes IDLE.
                        setMediaPlayerState(IDLE_STATE);
                        break;
                    }
                }                
            }
            else if ("PLAYING".equals(currentTransportState))
            {
                // For an image, PLAYING with imagesPaused set stays PAUSED, because the picture
                // remains on screen while the transport plays.
                if (imagesPaused)
                {
                    setMediaPlayerState(PAUSED_STATE);
                }
                else
                {
                    setMediaPlayerState(PLAYING_STATE);
                }
            }
            else if ("PAUSED_PLAYBACK".equals(currentTransportState))
            {
                setMediaPlayerState(PAUSED_STATE);
            }
            else if ("PAUSED_RECORDING".equals(currentTransportState))
            {
                setMediaPlayerState(PAUSED_STATE);
            }
            else if ("TRANSITIONING".equals(currentTransportState))
            {
                setMediaPlayerState(TRANSITIONING_STATE);
            }
            else if ("NO_MEDIA_PRESENT".equals(currentTransportState))
            {
                // Media disappearing during playback counts as completion; in any other state it
                // means idle.
                if (state == PLAYING_STATE)
                    setMediaPlayerState(PLAYBACK_COMPLETE_STATE);
                else
                    setMediaPlayerState(IDLE_STATE);
            }
        }
        
        /**
         * DIDL last sent with SetAVTransportURI; updatePosition substitutes it when the renderer
         * reports NOT_IMPLEMENTED metadata.
         */
        private String currentDidlMetadata;
        /**
         * Set when the renderer reports our URI, our node ID or our queued next track; cleared by
         * prepare and when focus is lost.
         */
        public boolean seenOurMetadata; // we've seen our metadata, so losing it means losing focus.
        /**
         * The gapless next track: set when SetNextAVTransportURI succeeds, cleared when the
         * renderer switches to it or when prepare or setNextDatasource replaces it.
         */
        TrackMetadata nextAVTransportMetadata;
        String nextAVTransportURI;
        /**
         * Sorts what the renderer reports into three cases: our queued next track, which is
         * promoted and announced; our current track, which confirms focus; or someone else's,
         * whose DIDL becomes the shown metadata. The finally block runs on every return and drops
         * focus once our track has been seen and the renderer now reports a different URI, or an
         * empty one before the end was seen. If our track ended and no URI is reported, focus is
         * kept.
         */
        private void updateMetadata(final String currentUri, String metadata, String currentPlayMedium) throws CancelledException
        {
            String uri = currentUri;
            // URIs starting with "unknown" are replaced with the single resource URL inside the
            // DIDL, when there is exactly one.
            if (uri != null && uri.startsWith("unknown"))
            {
                uri = parseMetadataForUri(uri, metadata);
            }
            if (nextAVTransportURI != null && nextAVTransportURI.equals(uri))
            {
                this.currentUri = nextAVTransportURI;
                final TrackMetadata trackMetadata = nextAVTransportMetadata;
                nextAVTransportURI = null;
                nextAVTransportMetadata = null;
                seenOurMetadata = true;
                onNextTrackStarted(trackMetadata, this.currentUri);
                return;
            }
            if (Utility.compareStrings(this.currentUri, uri))
            {
                seenOurMetadata = true;
                return;
            }

            try
            {
                DidlItem didlItem = null;
                // Parses only when both metadata and a URI are present; otherwise placeholder
                // metadata is shown.
                if (metadata != null && uri != null && uri.length() != 0)
                {
                    try
                    {
                        ArrayList<DidlObject> items = Didl.parse(metadata).getItems();
                        if (items.size() < 1)
                            return;
                        DidlObject didlObject = items.get(0);
                        if (!(didlObject instanceof DidlItem))
                            return;
                        didlItem = (DidlItem)didlObject;
                    }
                    catch (SAXException e)
                    {
                        Log.error("Invalid track metadata.", e);
                        return;
                    }
                    // On isAllegroRomPager devices, items without a title are ignored.
                    if (isAllegroRomPager)
                    {
                        if (Utility.isNullOrEmpty(didlItem.getTitle()))
                            return;
                    }
                }
                if (didlItem == null)
                {
                    TrackMetadata mediaMetadata = makeEmptyMetadata(currentPlayMedium);
                    setMetadata(mediaMetadata);
                    return;
                }
                String nodeID = didlItem.getID();
                TrackMetadata trackMetadata = getMetadata();
                // Ours if the DIDL lists our URI as a resource or its ID matches our current
                // metadata. Setting uri to ours stops the finally block from dropping focus.
                boolean isOurResource = didlItem.hasResourceForUri(this.currentUri) || 
                        trackMetadata != null && trackMetadata.getNodeID() != null && trackMetadata.getNodeID().equals(nodeID);
                if (isOurResource)
                {
                    uri = this.currentUri;
                    seenOurMetadata = true;
                    return;
                }
                
                trackMetadata = UpnpMediaProvider.getTrackMetadata(getMediaPlayer().deviceInfo, didlItem);
                setMetadata(trackMetadata);
            }
            finally
            {
                if (seenOurMetadata)
                {
                    if ((uri != null && uri.length() != 0 || !seenEndOfTrack) &&
                        !Utility.compareStrings(uri, this.currentUri))
                    {
                        if (seenOurMetadata)
                        {
                            Log.debug("Lost UPNP focus.");
                            // setHasFocus posts setFocus to the outer player, which reports its
                            // state again so that PLAYING is shown as LOST_FOCUS_PLAYING_STATE.
                            setHasFocus(false);
                            seenOurMetadata = false;
                            setMediaPlayerState(state);
                        }
                    }
                }
            }
        }

        
        /**
         * Play-medium strings that get the blank video placeholder in makeEmptyMetadata.
         */
        static private final String[] videoMediaTypes = new String[]
                {
                "VHS", 
                "W-VHS",
                "S-VHS",
                "D-VHS",
                "VHSC",
                "VIDEO8",
                "HI8",
                "VIDEO-CD",
                "DVD-VIDEO",
                }; 
        private boolean isVideoMediaType(String currentPlayMedium)
        {
            for (String s : videoMediaTypes)
            {
                if (Utility.compareStrings(currentPlayMedium, s))
                    return true;
            }
            return false;
        }

        static private final String[] imageMediaTypes = new String[]
                {
                "MD-PICTURE"
                };

        /**
         * Placeholder metadata for renderer content without usable DIDL. A medium of "NONE" gets
         * the blank icon, a listed video medium gets the video placeholder, and anything else gets
         * no artwork.
         */
        private TrackMetadata makeEmptyMetadata(String currentPlayMedium) throws CancelledException
        {
            TrackMetadata mediaMetadata = new TrackMetadata();
            mediaMetadata.setDeviceID(getMediaPlayer().deviceInfo.getDeviceId());
            mediaMetadata.setTitle("");
            mediaMetadata.setAlbum("");
            mediaMetadata.setAlbumArtist("");
            mediaMetadata.setUpnpClass("object.item");
            if ("NONE".equals(currentPlayMedium))                
            {
                mediaMetadata.setIconResource(ResourceIconUrls.IC_BLANK);
                mediaMetadata.setArtworkResource(ResourceIconUrls.IC_BLANK);
                mediaMetadata.setArtworkCacheID(R.drawable.ic_blank_60X60);
            }
            else if (isVideoMediaType(currentPlayMedium))
            {
                mediaMetadata.setIconResource(ResourceIconUrls.BLANK_VIDEO_ICON_URL);
                mediaMetadata.setArtworkResource(ResourceIconUrls.BLANK_VIDEO_ICON_URL);
                mediaMetadata.setArtworkCacheID(R.drawable.ic_video_blank_60X60);
            }
            else
            {
                mediaMetadata.setIconResource(null);
                mediaMetadata.setArtworkResource(null);
                mediaMetadata.setArtworkCacheID(R.drawable.blank);
            }
            return mediaMetadata;
        }

        /**
         * Takes focus before play so later polls treat the renderer as ours. A UpnpException
         * reports STOPPED and then the error; position and allowed actions are refreshed on both
         * paths.
         */
        private void start() throws InterruptedException, CancelledException
        {
            String speed = "1";
            try
            {
                setHasFocus(true);
                transportService.play(0, speed);
                waitForTransition();
                if (isImagePlaying)
                {
                    startSlideshowTimer();
                }
                // An explicit start always clears the image pause, so status polls report PLAYING
                // again.
                imagesPaused = false;                
                setMediaPlayerState(PLAYING_STATE);
            }
            catch (UpnpException ex)
            {
                setMediaPlayerState(STOPPED_STATE);
                onError(ex);
            }
            updatePosition();
            updateCanSeek();
        }

        /**
         * Reports TRANSITIONING before the blocking pause so the outer player sees the change at
         * once, then PAUSED after the renderer leaves TRANSITIONING. For images, imagesPaused
         * keeps later polls reporting PAUSED.
         */
        private void pause() throws InterruptedException, CancelledException
        {
            try
            {
                stopSlideshowTimer();
                if (isImagePlaying)
                {
                    imagesPaused = true;
                }
                setMediaPlayerState(TRANSITIONING_STATE);
                transportService.pause(0);
                waitForTransition();
                setMediaPlayerState(PAUSED_STATE);
            }
            catch (Exception ex)
            {
                onError(ex);
                return;
            }
            updatePosition();
        }

        /**
         * Teardown path after cancel or interrupt. It stops the renderer only if this player holds
         * focus, so playback that another controller started continues.
         */
        private void finalStop()
        {
            try
            {
                if (hasFocus)
                {
                    transportService.stop(0);
                }
                setHasFocus(false);
            }
            catch (UpnpException e)
            {
                Log.error("Exception ignored.", e);
            }
        }
        
        /**
         * Unlike finalStop, stop is sent whether or not this player holds focus. Focus is dropped
         * first, so a later STOPPED poll while playing gives STOPPED, not PLAYBACK_COMPLETE.
         */
        private void stop() throws InterruptedException, CancelledException
        {
            try
            {
                setHasFocus(false);
                if (isImagePlaying)
                {
                    stopSlideshowTimer();
                    imagesPaused = true;
                }
                transportService.stop(0);
                waitForTransition();
            }
            catch (UpnpException e)
            {
                Log.error("Exception ignored.", e);
            }
        }
        
        /**
         * Polls every 100 ms, timeout/100 times (100 polls for 10000), and returns true as soon as
         * a flag bit is set. If the renderer cannot report its actions, it returns true at once so
         * the caller goes ahead.
         */
        public boolean waitForTransportActionEnabled(int flag, int timeout) throws InterruptedException
        {
            for (int wait = 0; wait < timeout; wait += 100)
            {
                try
                {
                    if ((transportService.getCurrentTransportActions(0) & flag) != 0)
                        return true;
                }
                catch (UpnpException e)
                {
                    // this device does not support this, so return true.
                    return true;
                }
                Thread.sleep(100);
            }
            return false;
        }

        private void onNextTrackStarted(final TrackMetadata trackMetadata, final String url) throws CancelledException
        {
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().onNextTrackStarted(trackMetadata, url);
                    }
                    catch (CancelledException e)
                    {
                    }
                }
            });
        }
        
        boolean cancelled;
        private int state;
        private String previousErrorStatus;
        
        boolean hasFocus;
        /**
         * Only changes are forwarded. The Runnable reads ServiceThread.this.hasFocus when it runs,
         * so the outer player gets the latest value.
         */
        private void setHasFocus(boolean hasFocus)
        {
            if (this.hasFocus != hasFocus)
            {
                this.hasFocus = hasFocus;
                try
                {
                    getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                getMediaPlayer().setFocus(ServiceThread.this.hasFocus);
                            }
                            catch (CancelledException ex)
                            {
                            }
                        }
                    });
                }
                catch (CancelledException ex)
                {
                }
            }
        }

        /**
         * Cleared once the renderer's description lacks SetNextAVTransportURI, so later requests
         * return at once.
         */
        boolean supportsSetNextAVTransportUri = true;
        /**
         * Queues a track on the renderer for gapless playback. Any previous queued track is
         * forgotten first, so null metadata only cancels it. Nothing is queued when the current
         * URI is among the candidate URLs. Only the best-ranked resource is used, and a failed
         * call is swallowed, leaving nothing queued.
         */
        void setNextDatasource(Object data) throws CancelledException, InterruptedException
        {
            if (!supportsSetNextAVTransportUri)
                return;
            if (transportService.getAction("SetNextAVTransportURI") == null)
            {
                supportsSetNextAVTransportUri = false;
                return;
            }
            nextAVTransportMetadata = null;
            nextAVTransportURI = null;
            Object dataArray[] = (Object[])data;
            TrackMetadata metadata = (TrackMetadata)dataArray[0];
            if (metadata == null)
                return;
            
            List<MediaResource> sorted = sortResources(metadata.getResources());
            if (currentUri == null)
                return;
            // check to see if the current uri is getting re-set.
            for (int i = 0; i < sorted.size(); i++)
            {
                if (currentUri.equals(sorted.get(i).getUrl()))
                    return;
            }

            MetadataReturn mediaMetadata = makeMetadata(metadata, sorted.get(0), 0);
            String upnpMetadata = mediaMetadata.metadata;
            String uri = mediaMetadata.contentUri;
            try
            {
                transportService.setNextAVTransportURI(0, uri, upnpMetadata);
                nextAVTransportMetadata = metadata;
                nextAVTransportURI = uri;
            }
            catch (Exception e)
            {
            }
        }
        
        /**
         * Loads a track from data [metadata, resource, startPosition, targetState]. Steps: reset
         * drift tracking and note the transport status, take focus, rank resources, wait out any
         * transition, force NORMAL play mode, pre-pause when seeking or not playing, set the URI,
         * wait until the renderer shows it, seek if needed, then play or pause to the target and
         * publish metadata.
         */
        private void prepare(Object data) throws CancelledException, UpnpException
        {
            resetIsTrackTimeReasonable();
            // Records the current status so that throwIfTransitionToErrorState fails only on an
            // error that appears after this point.
            previousErrorStatus = this.transportService.getTransportInfo(0).getCurrentTransportStatus();
            nextAVTransportMetadata = null;
            nextAVTransportURI = null;

            Log.debug("Playback: Preparing");
            setHasFocus(true);
            seenOurMetadata = false;
            setMediaPlayerState(PREPARING_STATE);

            TrackMetadata transportMetadata;
            try
            {
                stopSlideshowTimer();
                Object dataArray[] = (Object[])data;
                transportMetadata = (TrackMetadata)dataArray[0];
                // A single-image playlist makes the worker ignore slideshow ticks.
                this.isSingleImage = transportMetadata.getPlaylistCount() == 1 &&
                    MediaItem.getMediaItemTypeFromUpnpClass(transportMetadata.getUpnpClass()) == MediaItem.IMAGE_ITEM_TYPE;
                int startPosition = (Integer)dataArray[2];
                int targetState = (Integer)dataArray[3];

                List<MediaResource> sorted;
                sorted = sortResources(transportMetadata.getResources());
                if (sorted.size() == 0)
                {
                    onFormatNotSupported();
                    return;
                }

                // wait for the current state to be non-transitioning before setting the uri
                waitForTransition();
                
                try
                {
                    UpnpAVTransportService.TransportSettings transportSettings = transportService.getTransportSettings(0);
                    String playMode = transportSettings.getPlayMode();
                    // Any play mode other than NORMAL, unless it is NOT_IMPLEMENTED, is switched
                    // to NORMAL; failures are only logged.
                    if (!"NORMAL".equals(playMode) && !"NOT_IMPLEMENTED".equals(playMode))
                    {
                        transportService.setPlayMode(0, "NORMAL");
                    }
                }
                catch (Throwable tr)
                {
                    Log.debug("setPlayMode error.", tr);
                }
                Log.debug("Playback: Transition Complete");

                // if the target is a seek or not playing, pause the current media first.
                if ((startPosition != 0 || targetState != PLAYING_STATE))
                {
                    if ("PLAYING".equals(transportService.getTransportInfo(0).getCurrentTransportState()))
                    {
                        Log.debug("Playback: pre-Pausing");
                        try
                        {
                            transportService.pause(0);
                            waitForTransition();
                        }
                        catch (UpnpException e)
                        {
                            // ignore the error. there's still media to be played.
                        }
                        Log.debug("Playback: pre-Pause complete");
                    }
                }

                // With one attempt, only the best-ranked resource is tried. Trace: playCount 0
                // uses sorted.get(0); on failure playCount 1 reaches the fallback, where
                // local-device tracks get one L16 attempt and others report an unsupported format;
                // a second failure ends through triedL16.
                int maxPlayAttempts = 1;
                int playAttemptCount = Math.min(sorted.size(), maxPlayAttempts);
                boolean playSucceeded = false;
                
                boolean triedL16 = false;
                for (int playCount = 0; !playSucceeded; playCount++)
                {
                    MetadataReturn mediaMetadata;
                    mediaMetadata = null;

                    if (playCount < playAttemptCount && !DEBUG_L16_TRANSCODE)
                    {
                        mediaMetadata = makeMetadata(transportMetadata, sorted.get(playCount), playCount);
                    }
                    else
                    {
                        if ("$localDevice$".equals(transportMetadata.getDeviceID()))
                        {
                            // see if we can transcode to L16
                            if (triedL16)
                            {
                                onFormatNotSupported();
                                return;
                            }
                            triedL16 = true;

                            MediaResource resource = makeL16Resource(transportMetadata);
                            if (resource == null)
                            {
                                onFormatNotSupported();
                                return;
                            }
                            playCount = playAttemptCount;
                            // The L16 resource is passed with an index equal to the resource
                            // count, beyond every original resource index.
                            mediaMetadata = makeMetadata(transportMetadata, resource, transportMetadata.getResources().size());
                        }
                        else
                        {
                            onFormatNotSupported();
                            return;                    
                        }
                    }
                    
                    boolean success = false;
                    try
                    {
                        Log.debug("Playback: Resource " + playCount);
                        String upnpMetadata = mediaMetadata.metadata;
                        String uri = mediaMetadata.contentUri;
                        // Set before the call so later status polls recognise the new URI and DIDL
                        // as ours; seenEndOfTrack is cleared for the new track.
                        currentUri = uri;
                        this.currentDidlMetadata = upnpMetadata;
                        seenEndOfTrack = false;
                        try
                        {
                            transportService.setAVTransportURI(0, uri, upnpMetadata);
                            Log.debug("Playback: setAVTransport complete");
                        }
                        catch (CodedUpnpException ex)
                        {
                            // On code 705 the transport is stopped and the URI is set once more.
                            // Other codes are rethrown: ILLEGAL_MIME_TYPE moves on to the next
                            // format, anything else ends prepare as STOPPED with an error.
                            if (ex.getCode() != 705)
                                throw ex;
                            Log.debug("Playback: setAVTransport failed with code 705");
                            try
                            {
                                transportService.stop(0);
                            }
                            catch (Exception ex1)
                            {
                                Log.debug("Stop failed.", ex1);
                            }
                            // retry loading.
                            transportService.setAVTransportURI(0, uri, upnpMetadata);
                            Log.debug("Playback: setAVTransport retry complete");
                        }

                        // A new error status during the transition throws UpnpException, which the
                        // loop treats as a failed format.
                        waitForPlayTransition();
                        Log.debug("Playback: Transition complete.");
                        
                        // Waits up to 20 s for the renderer to show the new URI, so the seek and
                        // play that follow act on the new track.
                        waitForUri(uri);

                        Log.debug("Playback: URI Visible.");

                        if (startPosition > 0)
                        {
                            boolean done = false;
                            try {
                                // Case 1 seeks the loaded track as soon as the renderer allows the
                                // requested action or cannot say. If the action never appears
                                // within 10 s, no seek is made and done is still set.
                                if (waitForTransportActionEnabled(1, 10000))
                                {
                                    Log.debug("Playback: Seeking (case 1).");
                                    transportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(startPosition));
                                    waitForPlayTransition();
                                    Log.debug("Playback: Seek complete");
                                }
                                done = true;
                            }
                            catch (Exception ex)
                            {
                                // invalid seek, proceed.
                                Log.debug("Playback: seek(1) failed.", ex);
                                done = false;
                            }
                            // Case 2, after a failed direct seek: play, wait for PLAYING, wait up
                            // to 10 s for a nonzero duration, pause 300 ms, seek, then pause if
                            // the target state is not playing.
                            if (!done)
                            {
                                try
                                {
                                    transportService.play(0, "1");
                                    Log.debug("Playback: Play complete (seek case 2)");
                                    waitForExplicitPlayTransition();
                                    long time = SystemClock.uptimeMillis();
                                    // wait for the duration to be visible.
                                    while (transportService.getPositionInfo(0).getDuration() == 0)
                                    {
                                        if (SystemClock.uptimeMillis() - time > 10000)
                                        {
                                            break;
                                        }
                                        Thread.sleep(100);
                                    }
                                }
                                catch (CodedUpnpException ex)
                                {
                                    // ILLEGAL_MIME_TYPE is rethrown so the loop tries the next
                                    // format; other coded errors end prepare as STOPPED with an
                                    // error.
                                    if (ex.getCode() == CodedUpnpException.ILLEGAL_MIME_TYPE)
                                    {
                                        Log.debug("Playback: Play (case 2) failed.", ex);
                                        throw ex;
                                    }
                                    Log.debug("Playback: Play (case 2) failed.", ex);
                                    setMediaPlayerState(STOPPED_STATE);
                                    onError(ex);
                                    return;
                                }
                                catch (UpnpException ex)
                                {
                                    throw ex;
                                }

                                Thread.sleep(300);
                                if (waitForTransportActionEnabled(1, 10000))
                                {
                                    transportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(startPosition));
                                    waitForTransition();
                                }
                                if (targetState != PLAYING_STATE)
                                {
                                    transportService.pause(0);
                                    waitForTransition();
                                }
                            }
                        }

                        // For image items the renderer is told to play if it reports STOPPED, and
                        // a failure is only logged.
                        if (transportMetadata.getUpnpClass().startsWith("object.item.image"))
                        {
                            isImagePlaying = true;
                            if (targetState == PAUSED_STATE)
                            {
                                imagesPaused = true;
                                stopSlideshowTimer();
                            }
                            else
                            {
                                imagesPaused = false;
                            }
                            UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                            Log.debug("Image Playback: TransportState: " + transportInfo.getCurrentTransportState());
                            if ("STOPPED".equals(transportInfo.getCurrentTransportState()))                
                            {
                                try
                                {
                                    transportService.play(0, "1");
                                }
                                catch (Throwable tr)
                                {
                                    Log.debug("Image playback play transition failed: ", tr);
                                }
                            }
                        }
                        else
                        {
                            imagesPaused = false;
                            isImagePlaying = false;
                            UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                            Log.debug("Playback: TransportState: " + transportInfo.getCurrentTransportState());
                            // For other media, pause if the renderer already plays but the target
                            // does not, or play if the target plays and the renderer does not.
                            if ("PLAYING".equals(transportInfo.getCurrentTransportState()))
                            {
                                if (targetState != PLAYING_STATE)
                                {
                                    Log.debug("Playback: Pausing");
                                    transportService.pause(0);
                                    waitForTransition();
                                    Log.debug("Playback: Paused");
                                }
                            }
                            else if (targetState == PLAYING_STATE)
                            {
                                Log.debug("Playback: start Playing");
                                transportService.play(0, "1");
                                waitForPlayTransition();
                                Log.debug("Playback: Playing");
                            }
                        }
                        if (imagesPaused)
                        {
                            setMediaPlayerState(PAUSED_STATE);
                        }
                        else
                        {
                            setMediaPlayerState(targetState);
                        }
                        setMetadata(transportMetadata);
                        // Reset again after the seek and play steps so their position jumps do not
                        // count as drift.
                        resetIsTrackTimeReasonable();
                        success = true;
                    }
                    catch (CodedUpnpException ex)
                    {
                        // ILLEGAL_MIME_TYPE and plain UpnpException leave success false, and the
                        // loop moves to the next fallback.
                        if (ex.getCode() == CodedUpnpException.ILLEGAL_MIME_TYPE)
                        {
                            Log.warning("Format not supported. Trying next format.", ex);
                            success = false;
                        }
                        else
                        {
                            Log.warning("Playback failed.", ex);
                            setMetadata(transportMetadata);
                            setMediaPlayerState(STOPPED_STATE);
                            onError(ex);
                            return;
                        }
                    }
                    catch (UpnpException ex)
                    {
                        Log.warning("setAVTransport failed.", ex);
                        success = false;
                    }
                    playSucceeded = success;
                }
            }
            catch (Exception ex)
            {
                // Anything else, including an interrupt or cancellation during a wait, ends
                // prepare as STOPPED with an error; after cancellation these posts reach no
                // player.
                Log.error("Exception ignored", ex);
                setMediaPlayerState(STOPPED_STATE);
                onError(ex);
            }
            
            // Refreshes position and metadata on every path that reaches here; the early returns
            // for an unsupported format skip it.
            updatePosition();
        }

        /**
         * Builds an on-the-fly L16 PCM resource for a local MediaStore audio track. It returns
         * null below API 16, for non-local tracks, for node IDs without the "audio/" prefix, with
         * no resources, with no MediaStore row, or when the stream cannot be opened. Node ID
         * "audio/42" queries external audio row 42; the MIME type comes out like
         * "audio/L16;rate=44100;channels=2".
         */
        private MediaResource makeL16Resource(TrackMetadata transportMetadata) throws CancelledException
        {
            if (Build.VERSION.SDK_INT < 16)
                return null;
            String nodeID = transportMetadata.getNodeID();
            if (!transportMetadata.isLocalDevice())
                return null;
            if (!nodeID.startsWith("audio/"))
                return null;
            if (transportMetadata.getResources() == null || transportMetadata.getResources().size() == 0)
                return null;
            
            MediaResource firstResource = transportMetadata.getResources().get(0);
            
            int index = nodeID.indexOf('/');
            if (index == -1)
                return null;
            long id = Long.parseLong(nodeID.substring(index + 1));
            Context context = getMediaPlayer().getContext();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id),
                    new String[]
                    {
                        MediaStore.Audio.Media.DATA, 
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.DURATION,
                    },
                    null,
                    null,
                    null);
            try
            {
                if (!cursor.moveToNext())
                    return null;
                String filename = cursor.getString(0);
                String mimeType = cursor.getString(1);
                int duration = cursor.getInt(2);

                L16Stream l16Stream = new L16Stream(context);
                try
                {
                    // The stream is opened only to read its sample rate and channel count, and the
                    // finally block closes it.
                    l16Stream.open(filename, mimeType, 0);
                    mimeType = "audio/L16;rate=" + l16Stream.getSampleRate() + ";channels=" + l16Stream.getChannelCount();
                    // The URL is the first resource's URL with format=L16 appended;
                    // addL16FormatParam later carries that flag onto the proxy URL.
                    String uri = Uri.parse(firstResource.getUrl()).buildUpon().appendQueryParameter("format", "L16").build().toString();
                    MediaResource resource = new MediaResource(
                            uri,
                            mimeType,
                            duration,
                            firstResource.getLastModifiedDate());
                    return resource;
                }
                catch (Exception e)
                {
                    Log.error("Failed to transcode file.", e);
                }
                finally
                {
                    l16Stream.close();
                }
            }
            finally
            {
                Utility.safeClose(cursor);
            }
                    
            return null;
        }

        boolean hasSupportedMimeTypes;
        private boolean isAllegroRomPager;
        boolean isImagePlaying;
        private boolean isSingleImage;
        boolean imagesPaused;
        private UpnpRenderingControlService renderingControlService;
        
        /**
         * Support levels, the most significant factor in the score.
         */
        private static final int MAX_FORMAT_FLAG = 10;
        private static final int MAX_SUPPORT_FLAGx = 3;
        private static final int PRI_UNSUPPORTED_FORMAT = 0;
        private static final int PRI_SUPPORTED_FORMAT_NO_SEEK = 1;
        private static final int PRI_TRANSCODED_FORMAT = 2;
        private static final int PRI_ORIGINAL_FORMAT = 3;
        
        /**
         * Format preferences within a support level; higher values rank first. A decodable,
         * seekable original of any type is raised to PRI_SUPPORTED_ORIGINAL_FORMAT.
         */
        private static final int PRI_MP3_FORMAT_TRANSCODING = 2;
        private static final int PRI_FLAC_FORMAT_TRANSCODING = 3;
        private static final int PRI_INEXACT_L16_FORMAT_TRANSCODING = 4;
        private static final int PRI_INEXACT_STEREO_L16_FORMAT_TRANSCODING = 5;
        private static final int PRI_EXACT_L16_FORMAT_TRANSCODING = 6;
        private static final int PRI_EXACT_STEREO_L16_FORMAT_TRANSCODING = 7;
        private static final int PRI_JPG_FORMAT_TRANSCODING_ = 8;
        private static final int PRI_SUPPORTED_ORIGINAL_FORMAT = 9;

        /**
         * Combines, from most to least significant, support level, format preference, height in
         * pixels (0 to 4000) and list position. A seekable decodable original MP3 with height 0
         * and order 2 gets level 3 and q 9: ((3*10+9)*4000+0)*30+2 = 4680002. The same file
         * transcoded and seekable gets level 2 and q 2: (22*4000)*30+2 = 2640002.
         */
        int scoreResource(MediaResource resource, int order)
        {
            int supportLevel = PRI_SUPPORTED_FORMAT_NO_SEEK;
            int audioSupport = PRI_UNSUPPORTED_FORMAT;
            int q;
            boolean transcodable = false;
            boolean decodable = false;
            String mimeType = resource.getMimeType();
            if (mimeType != null)
            {
                // Decodable means listed in the renderer's sink, allowing mp3 and mpeg as aliases.
                // L16 counts as decodable, and is marked transcodable, when the renderer's list
                // supports L16, and any video type counts as decodable.
                decodable = supportedMimeTypes.containsMimeType(mimeType);
                if (!decodable)
                {
                    // audio/mp3 and audio/mpeg are interchangeable.
                    if (mimeType.equals("audio/mp3"))
                    {
                        decodable = supportedMimeTypes.containsMimeType("audio/mpeg");
                    }
                    else if (mimeType.equals("audio/mpeg"))
                    {
                        decodable = supportedMimeTypes.containsMimeType("audio/mp3");
                    }
                }
                if (!decodable)
                {
                    // check to see whether l16 support is enabled.
                    if (mimeType.startsWith("audio/L16"))
                    {
                        if (supportedMimeTypes.isL16Supported())
                        {
                            transcodable = true;
                            decodable = true;
                        }
                    }
                    else if (mimeType.startsWith("video"))
                    {
                        decodable = true;
                    }
                }
            }
            int resolutionLimit = 4000;
            int height = resource.getHeight();
            // A resource above 4000 pixels in either dimension is treated as undecodable and gets
            // no height bonus.
            if (height > resolutionLimit || resource.getWidth() > resolutionLimit)
            {
                decodable = false;
                height = 0;
            }

            if (mimeType != null)
            {
                boolean supportsSeek = true;

                if (mimeType.startsWith("audio/L16"))
                {
                    // L16 that came through isL16Supported ranks as inexact, L16 listed exactly
                    // ranks as exact; stereo ranks above mono in both.
                    if (resource.getChannels() == 2)
                        q = transcodable ? PRI_INEXACT_STEREO_L16_FORMAT_TRANSCODING : PRI_EXACT_STEREO_L16_FORMAT_TRANSCODING;
                    else
                        q = transcodable ? PRI_INEXACT_L16_FORMAT_TRANSCODING : PRI_EXACT_L16_FORMAT_TRANSCODING;
                }
                else if (mimeType.equals("audio/x-flac") || mimeType.equals("audio/flac"))
                {
                    q = PRI_FLAC_FORMAT_TRANSCODING;
                }
                else if (mimeType.equals("audio/mpeg"))
                {
                    q = PRI_MP3_FORMAT_TRANSCODING;
                }
                else if (mimeType.equals("image/jpeg"))
                {
                    q = PRI_JPG_FORMAT_TRANSCODING_;
                }
                else
                {
                    q = PRI_UNSUPPORTED_FORMAT;
                }
                
                // DLNA flags decide seekability: an OP value of 0 marks a resource as not
                // seekable. Resources without flags count as seekable.
                String dlnaProperties = resource.getDlnaFlags();
                if (dlnaProperties != null)
                {
                    protocolInfo.parseDlnaProperties(dlnaProperties);
                    supportsSeek = protocolInfo.getOP() != 0;
                }
                
                // Decodable resources get level 3 when original and seekable, 2 when transcoded
                // and seekable, and otherwise stay at 1; undecodable ones get 0.
                if (decodable)
                {
                    if (!resource.isTranscoded())
                    {
                        if (supportsSeek)
                            supportLevel = PRI_ORIGINAL_FORMAT;
                    }
                    else if (supportsSeek)
                    {
                        supportLevel = PRI_TRANSCODED_FORMAT;
                    }
                    if (supportLevel == PRI_ORIGINAL_FORMAT)
                        q = PRI_SUPPORTED_ORIGINAL_FORMAT;
                }
                else
                {
                    supportLevel = PRI_UNSUPPORTED_FORMAT;
                }
                if (height > resolutionLimit)
                    height = 0;
                else
                    audioSupport = supportLevel;
            }
            else
            {
                q = PRI_UNSUPPORTED_FORMAT;
            }
            
            int score = ((audioSupport * 10 + q) * 4000 + height) * 30 + order;
            return score;
        }
        
        /**
         * Returns resources best first. Without sink info it returns the input list itself. order
         * = count - index makes earlier entries win ties: with three resources the first gets 3
         * and the last 1.
         */
        private List<MediaResource> sortResources(List<MediaResource> resources)
        {
            if (supportedMimeTypes == null)
                return resources;
            
            List<MediaResourceCarrier> sorted = new Vector<MediaResourceCarrier>(resources.size());
            int loopCount = resources.size();
            for (int i = 0; i < resources.size(); i++)
            {
                MediaResource resource = resources.get(i);
                int order = loopCount - i;
                int score = scoreResource(resource, order);
                if (score != 0)
                    sorted.add(new MediaResourceCarrier(score, resource));
            }
            
            Collections.sort(sorted, new Comparator<MediaResourceCarrier>()
            {
                @Override
                public int compare(MediaResourceCarrier lhs, MediaResourceCarrier rhs)
                {
                    if (lhs.score == rhs.score)
                        return 0;
                    // Sorts in descending order; Collections.sort is stable, so equal scores keep
                    // their relative order.
                    return lhs.score < rhs.score ? 1 : -1;
                }
            });
            
            List<MediaResource> ret = new Vector<MediaResource>(sorted.size());
            for (MediaResourceCarrier carrier : sorted)
            {
                ret.add(carrier.resource);
            }
            return ret;
        }

        static private class MediaResourceCarrier
        {
            public MediaResourceCarrier(int score, MediaResource resource)
            {
                this.score = score;
                this.resource = resource;
            }
            int score;
            public MediaResource resource;
        }
        
        MimeTypeList supportedMimeTypes;
        /**
         * The timer lives on the outer player, so these wrappers post to its Handler; they do
         * nothing after cancel.
         */
        private void startSlideshowTimer()
        {
            try
            {
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getMediaPlayer().startSlideshowTimer();
                        }
                        catch (CancelledException ex)
                        {
                        }
                    }
                });
            }
            catch (CancelledException e)
            {
            }
        }

        private void stopSlideshowTimer()
        {

            try
            {
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getMediaPlayer().stopSlideshowTimer();
                        }
                        catch (CancelledException ex)
                        {
                        }
                    }
                });
            }
            catch (CancelledException e)
            {
            }
        }

        private void onSeekComplete()
                throws CancelledException
        {
            // Passes seek completion to the outer player, which clears seekOutstanding and issues
            // any deferred seek.
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().onSeekComplete();
                    }
                    catch (CancelledException ex)
                    {
                    }
                }
            });
        }
        /**
         * seenEndOfTrack is set by updatePosition and cleared by prepare. lastMetadata and
         * lastMediaType start empty, so the first non-empty report counts as a change.
         */
        boolean seenEndOfTrack;
        boolean isFritzRepeater;
        String lastMetadata = "";
        String lastMediaType = "";
        private String lastTransportStatus = "OK";
        
        /**
         * The DIDL-Lite text together with the URL inside its res element, which may be a proxy
         * URL rather than the resource's own URL.
         */
        private static class MetadataReturn
        {
            String metadata;
            String contentUri;
            
            public MetadataReturn(String metadata, String contentUri)
            {
                this.metadata = metadata;
                this.contentUri = contentUri;
            }
        }
        
        /**
         * Kept on the worker so that updateMetadata can match node IDs, then forwarded to the
         * outer listener.
         */
        private void setMetadata(final TrackMetadata metadata) throws CancelledException 
        {
            this.currentMetadata = metadata;
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        getMediaPlayer().setMetadata(metadata);
                    }
                    catch (CancelledException ex)
                    {
                    }
                }
            });
        }
        
        TrackMetadata currentMetadata;
        private TrackMetadata getMetadata()
        {
            return currentMetadata;
        }
        
        boolean isMuted;
        
        private static boolean isHttpUri(String uri)
        {
            // Scheme test by case-sensitive prefix.
            return uri.startsWith("http:") || uri.startsWith("https:");
        }
        
        private static void appendAttribute(StringBuilder builder, String name, String value)
        {
            builder.append(name);
            builder.append("=");
            XmlHelpers.encodeXmlAttribute(builder, value);
        }

        private static String JPEG_TN = "JPEG_TN";
        private static String JPEG_SM = "JPEG_SM";
        private static String PNG_TN = "PNG_TN";
        private static String PNG_SM = "PNG_SM";
        
        private UpnpAVTransportService transportService;
        private UpnpConnectionManagerService connectionManagerService;

        /**
         * Rewrites "audio/x-mp4" to "audio/mp4" in the protocolInfo sent to the renderer; null and
         * other types pass through unchanged.
         */
        private String correctMp4Resource(String mimeType)
        {
            if (mimeType == null || !mimeType.equals("audio/x-mp4"))
                return mimeType;
            return "audio/mp4";
        }
        
        /**
         * A parser for DLNA flags that scoreResource reuses; only the worker thread uses it.
         */
        private DlnaProtocolInfo protocolInfo = new DlnaProtocolInfo();
        
        /**
         * Appends upnp:albumArtURI with a DLNA profile: JPEG_TN or PNG_TN for the Small type, the
         * _SM variant otherwise. Other image types are skipped. With a reservation the proxied
         * artwork URI is written; without one, only an http or https URL is written and any other
         * URL is dropped.
         */
        private void writeAlbumArtUri(StringBuilder metadata, ContentReservations.Reservation reservation,
                ArtworkResource resource) throws CancelledException
        {
            String mimeType = resource.getMimeType();
            if (mimeType == null)
                return;
            String url;
            String profile;
            if ("image/jpeg".equals(mimeType))
            {
                if (resource.getType() == ArtworkResource.Type.Small)
                    profile = JPEG_TN;
                else
                    profile = JPEG_SM;
            }
            else if ("image/png".equals(mimeType))
            {
                if (resource.getType() == ArtworkResource.Type.Small)
                    profile = PNG_TN;
                else
                    profile = PNG_SM;
            }
            else
            {
                return;
            }
            
            if (reservation != null)
            {
                url = reservation.makeArtworkUri(context, getMediaPlayer().getServerAuthority(), resource.getType()).toString();
            }
            else
            {
                url = resource.getUrl();
                if (!isHttpUri(url))
                    return;
            }
            metadata.append("<upnp:albumArtURI");
            metadata.append(" ");
            appendAttribute(metadata, "dlna:profileID", 
                profile
            );
            metadata.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
            metadata.append(">");
            XmlHelpers.encodeXmlText(metadata, url);
            metadata.append("</upnp:albumArtURI>");
        }
        
        /**
         * Builds DIDL-Lite for one resource. Optional elements appear only when their value is
         * non-empty, and originalTrackNumber only when it is nonzero. protocolInfo takes the form
         * "<protocol>:*:<mime>:<flags>" with "*" for missing flags: an http-get audio/mpeg
         * resource without flags gives "http-get:*:audio/mpeg:*".
         */
        private MetadataReturn makeMetadata(TrackMetadata metadata, MediaResource resource, int resourceIndex) throws CancelledException
        {
            // Reservations come from the shared content server and are used for both the proxied
            // media URL and its artwork.
            ContentReservations contentReservations = ChromecastContentServer.getContentReservations();

            StringBuilder builder = new StringBuilder(1024);

            builder.append("<DIDL-Lite");
            builder.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
            builder.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"");
            builder.append(" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
            builder.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
            builder.append(">");
            builder.append("<item ");
            builder.append("id=");
            builder.append(XmlHelpers.encodeXmlAttribute(metadata.getNodeID()));
            builder.append(" restricted=\"1\">\r\n");

            appendElement(builder, "dc:title", metadata.getTitle());

            if (!Utility.isNullOrEmpty(metadata.getAlbumArtist()))
                appendElement(builder, "dc:creator", metadata.getAlbumArtist());

            builder.append("<res");
            if (resource.getDuration() != 0)
            {
                builder.append(" ");
                appendAttribute(builder, "duration", Utility.millisecondsToDuration(resource.getDuration()));
            }
            builder.append(" ");
            String dlnaFlags = resource.getDlnaFlags();
            
            if (dlnaFlags == null)
            {
                dlnaFlags = "*";
            }
            appendAttribute(builder, "protocolInfo", 
                    resource.getDlnaProtocol() + ":*:" + correctMp4Resource(resource.getMimeType()) + ":" + dlnaFlags);
            builder.append(">");
            
            String url = resource.getUrl();
            ContentReservations.Reservation reservation = null;
            if (!isHttpUri(url))
            {
                // proxy the url if it is not an http url (local device, etc)
                reservation = contentReservations.makeReservation(context, metadata);
                // Non-HTTP URLs go through a reservation and a proxy URL for this resource index;
                // a format=L16 parameter on the original URL is carried over.
                url = addL16FormatParam(reservation.makeProxyUrl(getMediaPlayer().getServerAuthority(), resourceIndex),
                        resource.getUrl()).toString();
            }
                        
            XmlHelpers.encodeXmlText(builder, url);
            builder.append("</res>\r\n");
            
            appendElement(builder, "upnp:class", metadata.getUpnpClass());
            if (!Utility.isNullOrEmpty(metadata.getTrackArtist()))
                appendElement(builder, "upnp:artist", "role=\"Performer\"", metadata.getTrackArtist());
            if (!Utility.isNullOrEmpty(metadata.getAlbumArtist()))
                appendElement(builder, "upnp:artist", "role=\"AlbumArtist\"", metadata.getAlbumArtist());
            if (!Utility.isNullOrEmpty(metadata.getComposer()))
                appendElement(builder, "upnp:author", "role=\"Composer\"", metadata.getComposer());
            if (!Utility.isNullOrEmpty(metadata.getAlbum()))
                appendElement(builder, "upnp:album", metadata.getAlbum());
            if (!Utility.isNullOrEmpty(metadata.getDate()))
                appendElement(builder, "dc:date", metadata.getDate());
            if (!Utility.isNullOrEmpty(metadata.getGenre()))
                appendElement(builder, "upnp:genre", metadata.getGenre());
            if (metadata.getOriginalTrackNumber() != 0)
                appendElement(builder, "upnp:originalTrackNumber", String.valueOf(metadata.getOriginalTrackNumber()));
            String upnpClass = metadata.getUpnpClass();
            // Artwork is written only for audio, video and image classes. Built-in placeholder
            // icons are skipped, and the icon is skipped when it equals the artwork, so one image
            // is never listed twice.
            boolean hasArt = upnpClass.startsWith("object.item.audioItem") ||
                    upnpClass.startsWith("object.item.videoItem") ||
                    upnpClass.startsWith("object.item.imageItem");
            if (hasArt)
            {
                ArtworkResource iconResource = metadata.getIconResource();
                ArtworkResource artworkResource = metadata.getArtworkResource();
                if (ResourceIconUrls.isResourceIconUrl(artworkResource))
                    artworkResource = null;
                if (ResourceIconUrls.isResourceIconUrl(iconResource))
                    iconResource = null;
            
                if (artworkResource != null)
                {
                    writeAlbumArtUri(builder, reservation, artworkResource);
                }
                if (iconResource != null && !iconResource.equals(artworkResource))
                {
                    writeAlbumArtUri(builder, reservation, iconResource);
                }
            }    

            builder.append("</item>");
            builder.append("</DIDL-Lite>");
            return new MetadataReturn(builder.toString(), url);
        }
        
        /**
         * Polls every 100 ms until the state is PLAYING, failing after 15 s or when a new
         * ERROR_OCCURRED status appears.
         */
        private void waitForExplicitPlayTransition() throws UpnpException, InterruptedException, CancelledException
        {
            long time = SystemClock.uptimeMillis();
            for (;;)
            {
                UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                throwIfTransitionToErrorState(transportInfo);
                if ("PLAYING".equals(transportInfo.getCurrentTransportState()))
                    break;
                Thread.sleep(100);

                if (SystemClock.uptimeMillis() > time + 15000)
                    throw new UpnpException(context.getString(R.string.device_not_responding_error));
            }
        }

        /**
         * Polls every 100 ms until the state is anything but TRANSITIONING, with the same error
         * check and a 15 s limit.
         */
        private void waitForPlayTransition() throws UpnpException, InterruptedException, CancelledException
        {
            long time = SystemClock.uptimeMillis();
            for (;;)
            {
                UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                throwIfTransitionToErrorState(transportInfo);
                if (!"TRANSITIONING".equals(transportInfo.getCurrentTransportState()))
                    break;
                Thread.sleep(100);

                if (SystemClock.uptimeMillis() > time + 15000)
                    throw new UpnpException(context.getString(R.string.device_not_responding_error));
            }
        }

        /**
         * Same wait without the error check and with a 30 s limit; used around plain play, pause,
         * stop and seek.
         */
        private void waitForTransition() throws UpnpException, InterruptedException
        {
            long time = SystemClock.uptimeMillis();
            for (;;)
            {
                UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                if (!"TRANSITIONING".equals(transportInfo.getCurrentTransportState()))
                    break;
                Thread.sleep(100);

                if (SystemClock.uptimeMillis() > time + 30000)
                    throw new UpnpException(context.getString(R.string.device_not_responding_error));
            }
        }

        /**
         * Throws only on a change into ERROR_OCCURRED from another status, so a renderer already
         * in error when prepare began does not fail every poll. The first call after a null status
         * only records it.
         */
        private void throwIfTransitionToErrorState(UpnpAVTransportService.TransportState state) throws CancelledException, UpnpException
        {
            String currentTransportStatus = state.getCurrentTransportStatus();
            if (previousErrorStatus == null)
                previousErrorStatus = currentTransportStatus;
            // Only bail if the status transitions into ERROR_OCCURRED.
            if ("ERROR_OCCURRED".equals(currentTransportStatus) && !"ERROR_OCCURRED".equals(previousErrorStatus))
            {
                throw new UpnpException(getMediaPlayer().getContext().getString(R.string.format_not_supported_error));
            }
            previousErrorStatus = currentTransportStatus;
        }
        
        boolean isDenonAVR;
        /**
         * Polls every 300 ms for up to 20 s until the renderer's URI equals ours, starts with
         * "unknown", or its metadata is NOT_IMPLEMENTED. The error check is skipped when
         * isDenonAVR is set, and isAllegroRomPager devices skip the wait entirely.
         */
        private void waitForUri(String uri) throws UpnpException, InterruptedException, CancelledException
        {
            long time = SystemClock.uptimeMillis();

            if (isAllegroRomPager)
                return;
            
            for (;;)
            {
                UpnpAVTransportService.MediaInfo mediaInfo = transportService.getMediaInfo(0);
                String currentUri = mediaInfo.getCurrentUri();
                if (uri.equals(currentUri))
                    break;
                if (currentUri != null && currentUri.startsWith("unknown"))
                    break;
                if ("NOT_IMPLEMENTED".equals(mediaInfo.getCurrentUriMetadata()))
                    break;
                if (!isDenonAVR)
                {
                    UpnpAVTransportService.TransportState transportInfo = transportService.getTransportInfo(0);
                    throwIfTransitionToErrorState(transportInfo);
                }

                if (SystemClock.uptimeMillis() > time + 20000)
                    throw new UpnpException(context.getString(R.string.transition_failed_error));
                Thread.sleep(300);
            }
        }
        
        private void waitForPlayingOrStopped() throws UpnpException, InterruptedException, CancelledException
        {
            long time = SystemClock.uptimeMillis();
            boolean needsPlay;
            for (;;)
            {
                UpnpAVTransportService.TransportState transportInfo= transportService.getTransportInfo(0);
                throwIfTransitionToErrorState(transportInfo);
                if ("PLAYING".equals(transportInfo.getCurrentTransportState()))
                {
                    needsPlay = false;
                    break;
                }
                if ("PAUSED".equals(transportInfo.getCurrentTransportState()) || 
                                    "STOPPED".equals(transportInfo.getCurrentTransportState()))
                                {
                    needsPlay = true;
                    break;
                }
                Thread.sleep(100);

                if (SystemClock.uptimeMillis() > time + 30000)
                    throw new UpnpException(context.getString(R.string.transition_failed_error));
            }
            if (needsPlay)
            {
                transportService.play(0, "1");
                waitForTransition();
                time = SystemClock.uptimeMillis();
                for (;;)
                {
                    UpnpAVTransportService.TransportState transportInfo= transportService.getTransportInfo(0);
                    throwIfTransitionToErrorState(transportInfo);
                    if ("PLAYING".equals(transportInfo.getCurrentTransportState()))
                        return;
                    Thread.sleep(100);
                    
                    if (SystemClock.uptimeMillis() > time + 30000)
                        throw new UpnpException(context.getString(R.string.device_not_responding_error));
                }
                    
            }
        }

        }

    /**
     * Slideshow delay in ms, loaded from the imagePlayerDelay preference by updateSlideshowTimer.
     */
    int imagePlayerDelay = 30000;
    @Override
    public void onCancelSubtitleConversion()
    {
    }
    
    /**
     * Recovers the real URL when the reported URI is a placeholder. The input is replaced only
     * when the DIDL has exactly one item with exactly one non-empty resource URL; parse errors
     * return the input unchanged.
     */
    public static String parseMetadataForUri(String currentUri, String metadata) {
        if (!Utility.isNullOrEmpty(metadata)) {
            try {
                Didl didl = Didl.parse(metadata);
                ArrayList<DidlObject> items = didl.getItems();
                if (items.size() == 1) {
                    DidlObject didlObject = items.get(0);
                    if (didlObject instanceof DidlItem) {
                        DidlItem item = (DidlItem) didlObject;
                        ArrayList<DidlResource> resources = item.getResources();
                        if (resources != null && resources.size() == 1) {
                            DidlResource resource = resources.get(0);
                            String uri = resource.getURL();
                            if (!Utility.isNullOrEmpty(uri)) {
                                currentUri = uri;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
        }
        return currentUri;
    }


    
    /**
     * Under timerSync, cancels any pending tick and schedules a new one after imagePlayerDelay, so
     * repeated starts never stack ticks. It does nothing after release.
     */
    protected void startSlideshowTimer()
    {
        synchronized (timerSync)
        {
            if (released)
                return;
            stopSlideshowTimer();
            slideShowTimerStarted = true;
            handler.postDelayed(slideShowTimer, imagePlayerDelay);
        }
    }

    /**
     * Removes the pending tick only if one was started; the flag is cleared either way.
     */
    private void stopSlideshowTimer()
    {
        synchronized (timerSync)
        {
            if (slideShowTimerStarted)
                handler.removeCallbacks(slideShowTimer);
            slideShowTimerStarted = false;
            
        }
    }

    
    /**
     * timerSync guards the slideshow flag. mostRecentSeek and deferredSeekPosition use -1 for none
     * and are changed under positionSyncLock in seekTo.
     */
    private Object timerSync = new Object();
    private Object seekLock = new Object();
    private int mostRecentSeek = -1;
    private int deferredSeekPosition = -1;

    /**
     * Asks the listener to switch to another audio format; when none is available or no listener
     * is set, the player enters ERROR_STATE.
     */
    protected void tryNextFormat()
    {
        boolean nextFormatAvailable = false;
        if (stateChangedListener != null)
            nextFormatAvailable = stateChangedListener.tryNextAudioFormat();
        if (!nextFormatAvailable)
        {
            setState(ERROR_STATE);
        }
    }

    /**
     * The attributes string is written raw after a space; only the element value is escaped by
     * XmlHelpers.
     */
    private static void appendElement(StringBuilder builder,
            String elementName, String attributes, String value)
    {
        builder.append("<");
        builder.append(elementName);
        
        builder.append(" ");
        builder.append(attributes);
        builder.append(">");
        XmlHelpers.encodeXmlText(builder, value);

        builder.append("</");
        builder.append(elementName);
        builder.append(">");
    }

    private static void appendElement(StringBuilder builder,
            String elementName, String value)
    {
        builder.append("<");
        builder.append(elementName);
        builder.append(">");
        XmlHelpers.encodeXmlText(builder, value);

        builder.append("</");
        builder.append(elementName);
        builder.append(">");
    }

    private Object positionSyncLock = new Object();

    /**
     * Stores the state and notifies the listener even when it has not changed, which setFocus
     * relies on to report it again. visibleState keeps the unmapped state for later replay.
     */
    private void setState(int state)
    {
        if (this.state != state)
            this.state = state;
        if (stateChangedListener != null)
        {
            int reportedState = state;
            if (!hasFocus && state == PLAYING_STATE)
            {
                // if we've lost focus, report another state to suppress the advancement of the UI play position.
                reportedState = LOST_FOCUS_PLAYING_STATE;
            }
            visibleState = state;
            stateChangedListener.onStateChanged(reportedState);
        }
    }

    private int visibleState;

    /**
     * Clears the flag first, so seekTo for the deferred position starts a real seek instead of
     * deferring again; the listener is told only when no further seek is waiting.
     */
    protected void onSeekComplete()
    {
        seekOutstanding = false;
        if (deferredSeekPosition != -1)
        {
            seekTo(deferredSeekPosition);
        }
        else if (stateChangedListener != null)
        {
            stateChangedListener.onSeekComplete();
        }
    }

    /**
     * Sends the message first, then enters ERROR_STATE.
     */
    protected void onFormatNotSupported()
    {
        onError(getContext().getString(R.string.format_not_supported_error));
        setState(ERROR_STATE);
    }

    protected void onError(String error)
    {
        if (stateChangedListener != null)
        {
            stateChangedListener.onError(error);
        }
    }

    protected void setMetadata(TrackMetadata metadata)
    {
        if (stateChangedListener != null)
        {
            stateChangedListener.onMetadataChanged(metadata);
        }
    }

    /**
     * Ends the current worker, which stops the renderer if it holds focus and leaves its queued
     * commands unhandled; the next command creates a new worker that reconnects.
     */
    @Override
    public void reset()
    {
        stopSlideshowTimer();
        if (serviceThread != null)
        {
            serviceThread.cancel();
            serviceThread = null;
        }
    }

    @Override
    public void stopIfHasFocus()
    {
        // STOPPED is reported at once, before the worker acts; the TRANSITIONING report before it
        // still reaches the listener.
        stopSlideshowTimer();
        setState(TRANSITIONING_STATE);
        postCommand(new ServiceCommand(MSG_STOP_IF_HAS_FOCUS, null));
        setState(STOPPED_STATE);        
    }
    
    @Override
    public void stop()
    {
        stopSlideshowTimer();
        setState(TRANSITIONING_STATE);
        postCommand(new ServiceCommand(MSG_STOP, null));
        setState(STOPPED_STATE);        
    }

    @Override
    public void stopNoStatusChange()
    {
        // No state change is reported, and the worker skips the stop for images.
        stopSlideshowTimer();
        postCommand(new ServiceCommand(MSG_STOP_NO_STATUS_CHANGE, null));
    }

    @Override
    public void start()
    {
        setState(TRANSITIONING_STATE);
        postCommand(new ServiceCommand(MSG_START, null));
    }

    @Override
    public void setDataSource(Context context,
            TrackMetadata metadata, MediaResource resource,
            int position, int targetState, boolean fromInit)
            throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException
    {
        // Only records and queues the data; the work happens in the worker's prepare. The array
        // order must match the one prepare unpacks.
        setState(TRANSITIONING_STATE);
        stopSlideshowTimer();
        this.metadata = metadata;
        this.resource = resource;
        Object[] data = new Object[]
                {
            metadata,
            resource,
            position,
            targetState
                };
        postCommand(new ServiceCommand(MSG_PREPARE, data));
    }

    // Only interested in the most recent seek request.
    // If there is an outstanding seek request, just update
    // the deferred seek pos.
    // In onSeekComplete, check to see if there is a
    // deferred seek request, and honor that.
    @Override
    public void seekTo(int pos)
    {
        synchronized (positionSyncLock)
        {
            // Example: seekTo(30000) starts a seek; seekTo(40000) and then seekTo(50000) before it
            // completes leave only 50000 deferred, and onSeekComplete issues that one.
            if (!seekOutstanding)
            {
                deferredSeekPosition = -1;
                mostRecentSeek = pos;
                seekOutstanding = true;
            }
            else
            {
                deferredSeekPosition = pos;
                return;
            }
        }

        // Boxed as Long because the worker's seek casts the argument to Long.
        postCommand(new ServiceCommand(MSG_SEEK, (long)pos));
    }

    private boolean isSeekValid(long pos)
    {
        synchronized (seekLock)
        {
            return pos == mostRecentSeek;
        }
    }

    @Override
    public void pause()
    {
        setState(TRANSITIONING_STATE);
        postCommand(new ServiceCommand(MSG_PAUSE, null));
    }

    /**
     * Keeps the extrapolation offset unless a new sample differs by more than 1 s, so the shown
     * position does not jump at each poll. At uptime 1000000, position 60000 gives -940000; a poll
     * at 1002000 reporting 62100 gives -939900, only 100 off, so the offset is kept; a report of
     * 65000 would replace it.
     */
    private void setPosition(long position, long duration)
    {
        long estimatedPlayingPositionOffset = position
                - SystemClock.uptimeMillis();
        synchronized (positionSyncLock)
        {
            long positionDiff = playingPositionOffset
                    - estimatedPlayingPositionOffset;
            if (positionDiff < 0)
                positionDiff = -positionDiff;
            if (positionDiff > 1000)
                playingPositionOffset = estimatedPlayingPositionOffset;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * While playing, the position is uptime plus offset, capped at the duration; otherwise it is
     * the last polled value; during a seek it is the target. Negative values become 0 before the
     * cast to int.
     */
    @Override
    public int getCurrentPosition()
    {
        long pos;
        long now;
        synchronized (positionSyncLock)
        {
            if (seekOutstanding)
            {
                pos = mostRecentSeek;
            }
            else
            {
                if (state == PLAYING_STATE || state == LOST_FOCUS_PLAYING_STATE)
                {
                    now = SystemClock.uptimeMillis();
                    pos = now + playingPositionOffset;
                    if (pos > duration)
                        pos = duration;
                }
                else
                {
                    pos = position;
                }
            }
            if (pos < 0)
                pos = 0;
            return (int)pos;
        }
    }

    @Override
    public int getDuration()
    {
        int d;
        synchronized (positionSyncLock)
        {
            d = (int)duration;
            if (d < 0)
                d = 0;
        }
        return d;
    }

    /**
     * Replays the current visible state, and the volume once it is known, to the new listener.
     */
    @Override
    public void setOnStateChangedListener(StateChangedListener stateChangedListener)
    {
        this.stateChangedListener = stateChangedListener;
        if (this.stateChangedListener != null)
        {
            this.stateChangedListener.onStateChanged(visibleState);
            if (hasVolume)
            {
                this.stateChangedListener
                        .onVolumeChanged(
                                LocalPlayerService.UPNP_STREAM_VOLUME,
                                isMuted, volume, maxVolume);
            }
        }
    }

    StateChangedListener stateChangedListener;

    @Override
    public void setDatasourceListener(IDatasourceListener datasourceListener)
    {
    }

    @Override
    public boolean canSeek()
    {
        return (actionFlags & CAN_SEEK_FLAG) != 0;
    }

    @Override
    public void updateForegroundPlayerPosition(long position, long duration)
    {
    }

    @Override
    public void onSubtitleAdded(String path, String mime, long id)
    {
    }

    @Override
    public void onSubtitleDeleted(long id)
    {
    }

    @Override
    public void setSubtitleTrack(SubtitleTrack track)
    {
    }

    @Override
    public void setForegroundState(int state)
    {
    }

    @Override
    public void setForegroundCanSeek(boolean value)
    {
    }

    public void setActionFlags(int actionFlags)
    {
        this.actionFlags = actionFlags;
    }

    @Override
    public int getVolume()
    {
        return volume;
    }

    @Override
    public int getMaxVolume()
    {
        return maxVolume;
    }

    private void setMaxVolume(int maxVolume)
    {
        this.maxVolume = maxVolume;
    }

    /**
     * Only real changes notify the listener; the first one also sets hasVolume.
     */
    private void onVolumeUpdated(boolean isMuted, int volume, int maxVolume)
    {
        if (this.isMuted != isMuted || this.volume != volume || this.maxVolume != maxVolume)
        {
            hasVolume = true;
            this.volume = volume;
            this.isMuted = isMuted;
            this.maxVolume = maxVolume;
            if (stateChangedListener != null)
            {
                stateChangedListener
                        .onVolumeChanged(
                                LocalPlayerService.UPNP_STREAM_VOLUME,
                                this.isMuted, volume, maxVolume);
            }
        }
    }

    boolean hasFocus;

    /**
     * Runs setState again with the unchanged state so the listener sees PLAYING or
     * LOST_FOCUS_PLAYING_STATE according to the new focus.
     */
    protected void setFocus(boolean hasFocus)
    {
        this.hasFocus = hasFocus;
        setState(state);
    }

    /**
     * Called when the renderer moves to the queued gapless track: takes focus, records the track
     * and URI, then sends both metadata and next-track events.
     */
    protected void onNextTrackStarted(TrackMetadata trackMetadata, String uri)
    {
        setFocus(true);
        if (stateChangedListener != null)
        {
            this.metadata = trackMetadata;
            this.currentUri = uri;
            stateChangedListener.onMetadataChanged(this.metadata);
            stateChangedListener.onNextTrackStarted(this.metadata);
        }
    }

    /**
     * Command codes for ServiceCommand; each must have a matching case in the worker's switch, or
     * it is ignored.
     */
    private static final int MSG_QUIT = 1;
    private static final int MSG_PREPARE = 2;
    private static final int MSG_START = 3;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_RESET = 5;
    private static final int MSG_RELEASE = 6;
    private static final int MSG_STOP = 7;
    private static final int MSG_SEEK = 8;
    private static final int MSG_SLIDESHOW_TIMER = 9;
    private static final int MSG_STOP_NO_STATUS_CHANGE = 10;
    private static final int MSG_SET_NEXT_DATASOURCE = 11;
    private static final int MSG_WRITE_CURRENT_VOLUME = 12;
    private static final int MSG_TOGGLE_MUTE = 13;
    private static final int MSG_SET_MUTE = 14;
    private static final int MSG_STOP_IF_HAS_FOCUS = 15;

    @Override
    public boolean hasFocus()
    {
        return hasFocus;
    }

    @Override
    public void gotoIdleState()
    {
        // Reports IDLE while keeping focus locally; the queued stop leaves images untouched.
        stopNoStatusChange();
        hasFocus = true;
        setState(IDLE_STATE);        
    }

    @Override
    public void joystickChange(float x, float y)
    {

    }

    /**
     * Only audio items are eligible. Null metadata queues a command that clears the worker's
     * pending next track. The return value says whether a track was queued for the worker, not
     * whether the renderer accepted it.
     */
    @Override
    public boolean setNextDatasource(Context context, TrackMetadata metadata, MediaResource resource, boolean tryAll)
    {
        if (metadata == null)
        {
            postCommand(new ServiceCommand(MSG_SET_NEXT_DATASOURCE, new Object[] { null, null }));
            return false;
        }
        
        int type = MediaItem.getMediaItemTypeFromUpnpClass(metadata.getUpnpClass());
        if (type != MediaItem.AUDIO_ITEM_TYPE)
            return false;

        postCommand(new ServiceCommand(MSG_SET_NEXT_DATASOURCE, new Object[] { metadata, metadata.getResources() }));
        return true;
    }

    @Override
    public void volumeUp(Context context)
    {
        // Steps one unit at a time within 0..maxVolume. The listener sees the new value at once,
        // and the worker writes it to the renderer later.
        if (volume < maxVolume)
        {
            boolean isMuted = this.isMuted;
            int newVolume = volume + 1;
            onVolumeUpdated(isMuted, newVolume, maxVolume);
            postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
        }
    }

    @Override
    public void volumeDown(Context context)
    {
        if (volume > 0)
        {
            boolean isMuted = this.isMuted;
            int newVolume = volume - 1;
            onVolumeUpdated(isMuted, newVolume, maxVolume);
            postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
        }
    }

    @Override
    public void setVolume(int volume)
    {
        // onVolumeUpdated has already stored the value; a request equal to the current volume is
        // ignored without a write.
        if (volume == this.volume)
            return;
        onVolumeUpdated(isMuted, volume, maxVolume);
        this.volume = volume;
        postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
    }

    @Override
    public void toggleMute(Context context)
    {
        postCommand(new ServiceCommand(MSG_TOGGLE_MUTE, null));

    }

    @Override
    public void setMute(Context context, boolean mute)
    {
        postCommand(new ServiceCommand(MSG_SET_MUTE, mute));
    }

    /**
     * Appends format=L16 to the proxy URI only when the original URL carries that parameter, so
     * the proxy serves the same L16 stream.
     */
    private static Uri addL16FormatParam(Uri uri, String query)
    {
        String closedCaptionsUrl = Uri.parse(query).getQueryParameter("format");
        boolean enabled = "L16".equals(closedCaptionsUrl);
        if (enabled)
            uri = uri.buildUpon().appendQueryParameter("format", "L16").build();
        return uri;
    }

}
