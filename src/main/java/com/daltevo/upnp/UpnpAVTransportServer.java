/*
 * Implements the UPnP AVTransport service on top of a player service reached through
 * IPlayerService. SOAP actions enter handleSoapRequest, are checked, update a TransportState
 * mirror under its lock, and send player commands by posting runnables to a Handler. Player
 * callbacks return through the IPlayerStateObserver stub into updateState, updateProgress and
 * onMetadataChanged, which map player states onto transport states and publish them as LastChange
 * events through notifyChanged. A URI set by SetAVTransportURI opens a transition that lasts until
 * onAVTransportStateChange sees the player settle; Play, Pause, Stop and Seek that arrive
 * meanwhile are stored as a target state or seek and applied then. upnpHasFocus separates playback
 * started here from playback started elsewhere; for the latter, commands are forwarded unchanged
 * and state is copied from the player's playlist.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.common.Utility;
import com.daltevo.didl.Didl;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.SAXException;

public class UpnpAVTransportServer extends UpnpHostedService {

    /**
     * Bit flags for the six transport actions. A mask built from them indexes
     * sTransportActionsFromMask, so the bit order must match the order of names in
     * makeTransportActions.
     */
    private final static int CAN_PLAY_FLAG		= 0x01;
    private final static int CAN_PAUSE_FLAG		= 0x02;
    private final static int CAN_SEEK_FLAG		= 0x04;
    private final static int CAN_PREVIOUS_FLAG	= 0x08;
    private final static int CAN_NEXT_FLAG		= 0x10;
    private final static int CAN_STOP_FLAG		= 0x20;

    private static String[] transportActions = {};
    /**
     * Filled once when the class loads, with one action-list string for each of the 64 masks the
     * six flags can form.
     */
    private static String[] sTransportActionsFromMask = makeTransportActions();

    /**
     * Created in the constructor without an explicit Looper, so every posted player command runs
     * on the thread that built this object; SOAP handling only posts and never calls the player
     * directly.
     */
    Handler handler;

    /**
     * Last PlayerState delivered to updateState. updateProgress reads it to decide whether to hold
     * position updates, and onMetadataChanged reads it for the track number.
     */
    PlayerState mPlayerState;

    /**
     * True while the player's current track is the URI set through SetAVTransportURI;
     * onMetadataChanged sets it by comparing URIs. When false, commands go straight to the player
     * and the reported state is copied from the player's playlist.
     */
    private boolean upnpHasFocus;

    private MediaResource mNextMediaResource;
    private String mNextMetadata;
    /**
     * Resource and metadata from the last accepted SetAVTransportURI. The posted setAVTransport
     * runnable reads these fields when it runs, not when it is posted.
     */
    private MediaResource mMediaResource;
    private String mMetadata;

    /**
     * Latest values from updateProgress, kept even while publication is held so that
     * onMetadataChanged can republish the duration.
     */
    private long lastPositionMs;
    private long lastTrackLengthMs;

    private IPlayerService playerService;
    private boolean mEnabled;
    private boolean playerReady;

    /**
     * Handle returned by addPlayerStateObserver; zero means there is no registration to remove.
     */
    private int playerStateObserverHandle;

    private int foregroundUpnpError;
    private String foregroundUpnpMessage;

    private Object syncLock;
    /**
     * True from the moment a new URI is handed to the player until onAVTransportStateChange sees
     * it reach a paused, playing or error state. While it is true, Play, Pause, Stop and Seek only
     * record targets.
     */
    private boolean avTransportTransitionInProgress;
    private boolean avRequestOutstanding;
    private int preparedTargetState;
    private boolean avTransportSeekOutstanding;
    /**
     * Seek position in milliseconds, waiting for the transition to end. Only values above zero are
     * applied, and -1 marks it as consumed.
     */
    private long avTransportTargetSeek;
    /**
     * Transport state the transition should end in. SetAVTransportURI writes it, commands arriving
     * during the transition overwrite it, and completeAVTransportRequest applies it.
     */
    private int avTransportTargetState;

    TransportState state;

    /**
     * The base class receives the service description resource and the names of the state
     * variables this service lists. TransportState is then built on the base's event state, so
     * every setter feeds LastChange.
     */
    public UpnpAVTransportServer(Context context)
    {
        super(context, R.raw.av_transport_scpd,  new String[] {
                "TransportState",
                "TransportStatus",
                "PlaybackStorageMedium",
                "RecordStorageMedium",
                "PossiblePlaybackStorageMedia",
                "PossibleRecordStorageMedia",
                "CurrentPlayMode",
                "TransportPlaySpeed",
                "RecordMediumWriteStatus",
                "CurrentRecordQualityMode",
                "PossibleRecordQualityModes",
                "NumberOfTracks",
                "CurrentTrack",
                "CurrentTrackDuration",
                "CurrentMediaDuration",
                "CurrentTrackMetaData",
                "AVTransportURIMetaData",
                "CurrentTrackURI",
                "AVTransportURI",
                "NextAVTransportURI",
                "CurrentTransportActions"});
        handler = new Handler();
        syncLock = new Object();
        // Must follow the base constructor, because getEventState comes from it; TransportState's
        // constructor writes its initial values into that event state at once.
        state = new TransportState(getEventState());
    }

    /**
     * InstanceID is the first input argument of every action handled here. Only instance 0 exists,
     * and any other value raises INVALID_INSTANCE_ID before the action has any effect.
     */
    private void validateInstanceID(Object[] inputArguments) throws CodedUpnpException	{
        if ((Integer)inputArguments[0] != 0)
            throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_INSTANCE_ID);
    }

    /**
     * Dispatches on the SOAP action name and returns the output values as an array, in the order
     * they are added. Every action first waits for the player service, so while none is set,
     * queries fail with ACTION_FAILED after the wait as well. Queries copy from state under its
     * lock, so one reply never mixes values from before and after a concurrent update. A
     * RemoteException from any command becomes ACTION_FAILED.
     */
    @Override
    protected Object[] handleSoapRequest(String requestName,
                                         UpnpSoapRequest soapRequest) throws CodedUpnpException, InterruptedException {
        final boolean enabled = mEnabled;
        waitForPlayerService();
        String soapAction = soapRequest.getSoapAction();
        ArrayList<Object> results = new ArrayList<Object>();
        Object[] inputArguments = soapRequest.getInputArguments();


        try
        {
            if (soapAction.equals("SetAVTransportURI"))
            {
                validateInstanceID(inputArguments);
                // The storage medium is set to NETWORK before the URI is checked, so it stays set
                // even when the checks then throw.
                state.setPlaybackStorageMedium("NETWORK");
                onSetAVTransportURI((Integer)inputArguments[0], (String)inputArguments[1], (String)inputArguments[2]);
            }
            else if (soapAction.equals("SetNextAVTransportURI"))
            {
                validateInstanceID(inputArguments);
                onSetNextAVTransportURI((Integer)inputArguments[0], (String)inputArguments[1], (String)inputArguments[2]);
            }
            else if (soapAction.equals("GetMediaInfo"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    // The nine values added next are the MediaInfo outputs; durations are kept in
                    // milliseconds and converted to duration strings here.
                    results.ensureCapacity(9);
                    results.add(state.getNumberOfTracks());
                    results.add(Utility.millisecondsToDuration(state.getCurrentMediaDuration()));
                    results.add(state.getAVTransportURI());
                    results.add(state.getAVTransportURIMetaData());
                    results.add(state.getNextAVTransportURI());
                    results.add(state.getNextAVTransportURIMetaData());
                    results.add(state.getPlaybackStorageMedium());
                    results.add(state.getRecordStorageMedium());
                    results.add(state.getRecordMediumWriteStatus());
                }
            }
            else if (soapAction.equals("GetTransportInfo"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    results.ensureCapacity(3);
                    results.add(state.getTransportStateString());
                    results.add(state.getTransportStatus());
                    results.add(state.getTransportPlaySpeed());
                }
            }
            else if (soapAction.equals("GetPositionInfo"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    results.ensureCapacity(8);
                    results.add(state.getCurrentTrack());
                    results.add(Utility.millisecondsToDuration(state.getCurrentTrackDuration()));
                    results.add(state.getCurrentTrackMetaData());
                    results.add(state.getCurrentTrackURI());
                    // Only the relative time moves. Absolute time and both counters keep the
                    // values set in TransportState's constructor: "NOT_IMPLEMENTED" and -1.
                    results.add(Utility.millisecondsToDuration(state.getRelativeTimePosition()));
                    results.add(state.getAbsoluteTimePosition());
                    results.add(state.getRelativeCounterPosition());
                    results.add(state.getAbsoluteCounterPosition());
                }
            }
            else if (soapAction.equals("GetDeviceCapabilities"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    results.ensureCapacity(3);
                    results.add(state.getPossiblePlaybackStorageMedia());
                    results.add(state.getPossibleRecordStorageMedia());
                    results.add(state.getPossibleRecordQualityModes());
                }
            }
            else if (soapAction.equals("GetTransportSettings"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    results.ensureCapacity(2);
                    results.add(state.getCurrentPlayMode());
                    results.add(state.getCurrentRecordQualityMode());
                }
            }
            else if (soapAction.equals("GetCurrentTransportActions"))
            {
                validateInstanceID(inputArguments);
                synchronized (state)
                {
                    results.ensureCapacity(1);
                    results.add(state.getCurrentTransportActions());
                }
            }
            else if (soapAction.equals("Stop"))
            {
                validateInstanceID(inputArguments);
                onStopCommand();
            }
            else if (soapAction.equals("Play"))
            {
                validateInstanceID(inputArguments);
                onPlay((String)inputArguments[1]);
            }
            else if (soapAction.equals("Pause"))
            {
                validateInstanceID(inputArguments);
                onPause();
            }
            else if (soapAction.equals("Seek"))
            {
                validateInstanceID(inputArguments);
                onSeek((String)inputArguments[1], (String)inputArguments[2]);
            }
            else if (soapAction.equals("Next"))
            {
                validateInstanceID(inputArguments);
                onNext();
            }
            else if (soapAction.equals("Previous"))
            {
                validateInstanceID(inputArguments);
                onPrevious();
            }
            else if (soapAction.equals("SetPlayMode"))
            {
                // The instance is checked, and otherwise the request succeeds with no outputs and
                // no state change.
                validateInstanceID(inputArguments);
                // TODO: no current support for this operation
            }
            else
            {
                // Any action name not matched above gets OPTIONAL_ACTION_NOT_IMPLEMENTED.
                throw new CodedUpnpException(getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED);
            }
        }
        catch (RemoteException e)
        {
            // A lost connection to the player service turns into ACTION_FAILED with a fixed
            // message.
            throw new CodedUpnpException(CodedUpnpException.ACTION_FAILED, "Player service disconnected.");
        }

        return results.toArray();

    }

    /**
     * Marks the status OK, publishes it, and posts previousTrack to the handler thread. The SOAP
     * reply goes back before the player acts, and a RemoteException there is dropped.
     */
    private void onPrevious() throws CodedUpnpException, InterruptedException	{
        synchronized(syncLock) {
            synchronized (state) {
                state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
            }
            state.notifyChanged();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (playerService != null)
                        try {

                            playerService.previousTrack();
                        } catch (RemoteException e) {

                        }
                }

            });
        }
    }

    /**
     * Works like onPrevious, except the player is told only when this service lacks focus. With
     * focus, only the OK status is published.
     */
    private void onNext() throws CodedUpnpException, InterruptedException {
        synchronized(syncLock) {

            synchronized (state) {
                state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
            }
            state.notifyChanged();
            if (upnpHasFocus == false) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (playerService != null)
                            try {

                                playerService.nextTrack();
                            } catch (RemoteException e) {

                            }
                    }

                });
            }
        }
    }

    /**
     * Posts the seek to the handler thread. The player service is read when the runnable runs, so
     * a service cleared in between is skipped without error.
     */
    private void foregroundSeek(final long positionMs) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (playerService != null)
                    try {

                        playerService.seek(positionMs);
                    } catch (RemoteException e) {

                    }
            }

        });
    }

    /**
     * Both units are accepted and parsed the same way, as a duration turned into milliseconds; a
     * negative result is refused as ILLEGAL_SEEK_TARGET.
     */
    private void onSeek(String unit, String target) throws CodedUpnpException, InterruptedException {
        if ("ABS_TIME".equals(unit) == false) {
            if ("REL_TIME".equals(unit) == false) {
                throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
            }
        }
        long position = Utility.durationToMilliseconds(target);
        if (position < 0) {
            throw new CodedUpnpException(getContext(), CodedUpnpException.ILLEGAL_SEEK_TARGET); // Illegal Seek Target; Returned in reaction to a Seek attempted to a position that is not in the current media.
        }
        // During a transition the position is only stored. onAVTransportStateChange applies it
        // once the player reports paused or playing, and a later seek replaces an earlier one that
        // has not yet been applied.
        synchronized (state) {
            if (this.avTransportTransitionInProgress) {
                avTransportTargetSeek = position;
                return;
            }
        }

        // Without focus the seek goes straight to the player, whatever state this service reports.
        if (upnpHasFocus == false) {
            foregroundSeek(position);
        }
        else {
            synchronized (state) {
                int transportState = state.getTransportState();
                // TRANSITIONING has no case here, so a seek in that state outside a tracked
                // transition returns success without reaching the player.
                switch (transportState) {
                    case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
                    case TransportState.TRANSPORT_STATE_STOPPED:
                        throw new CodedUpnpException(getContext(), CodedUpnpException.TRANSITION_NOT_AVAILABLE); // "Transition not available"
                    case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
                    case TransportState.TRANSPORT_STATE_PLAYING:
                    case TransportState.TRANSPORT_STATE_PAUSED:
                        foregroundSeek(position);
                        break;
                }
            }
        }

    }

    private void foregroundPause() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (playerService != null)
                    try {

                        playerService.pause();
                    } catch (RemoteException e) {

                    }
            }

        });
    }

    /**
     * Without a player service Pause fails with TRANSITION_NOT_AVAILABLE. Without focus it is
     * forwarded to the player with no state check.
     */
    private void onPause() throws RemoteException, CodedUpnpException	{
        if (playerService == null)
            throw new CodedUpnpException(getContext(), CodedUpnpException.TRANSITION_NOT_AVAILABLE); // "Transition not available": Returned in reaction to a request such as Play, but the transport cannot perform this action currently.
        if (upnpHasFocus == false) {
            foregroundPause();
            return;
        }

        try {
            synchronized (state) {
                if (this.avTransportTransitionInProgress) {
                    // after the transition, pause will be applied.
                    avTransportTargetState = TransportState.TRANSPORT_STATE_PAUSED;
                    return;
                }
                int transportState = state.getTransportState();
                switch (transportState) {
                    case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
                    case TransportState.TRANSPORT_STATE_STOPPED:
                        throw new CodedUpnpException(getContext(), CodedUpnpException.TRANSITION_NOT_AVAILABLE); // "Transition not available": Returned in reaction to a request such as Play, but the transport cannot perform this action currently.

                    // Ready content becomes PAUSED in the reported state only; nothing is posted
                    // to the player.
                    case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
                        state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PAUSED);
                        break;

                    case TransportState.TRANSPORT_STATE_PAUSED:
                        // already paused;
                        break;

                    // The reported state changes to PAUSED before the posted pause runs, so a
                    // GetTransportInfo right after the reply already sees PAUSED_PLAYBACK.
                    case TransportState.TRANSPORT_STATE_PLAYING:
                        state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PAUSED);
                        state.setTransportStatus("OK");
                        foregroundPause();
                        break;

                }
            }
        }
        finally {
            // Runs on every exit, including the throw, so any change already made is sent as an
            // event.
            state.notifyChanged();
        }

    }

    private void foregroundStop() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (playerService != null)
                    try {

                        playerService.stop();
                    } catch (RemoteException e) {

                    }
            }

        });
    }

    /**
     * Returns success with no effect when there is no player service or no focus. With focus the
     * reported state becomes STOPPED_WITH_CONTENT_READY, which is published as "STOPPED" but keeps
     * Play and Seek in the action list, and the player is sent upnpStopCommand.
     */
    private void onStopCommand() throws CodedUpnpException {
        if (playerService == null)
            return;
        if (upnpHasFocus == false) {
            return;
        }
        try {
            synchronized (state) {
                // During a transition both the target and the reported state become
                // ready-but-stopped at once, and the player still receives upnpStopCommand below.
                if (this.avTransportTransitionInProgress) {
                    avTransportTargetState = TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY;
                    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
                }
                else {
                    switch (state.getTransportState()) {
                        // A playing track is paused rather than stopped. Handler posts run in
                        // order, so the player sees this pause before the upnpStopCommand posted
                        // below.
                        case TransportState.TRANSPORT_STATE_PLAYING:
                            foregroundPause();
                            state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
                            break;

                        case TransportState.TRANSPORT_STATE_PAUSED:
                            state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
                            break;
                    }
                }
                // Posted for every Stop that has focus, whatever state the transport was in,
                // including NO_MEDIA_PRESENT.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (playerService != null)
                            try {

                                playerService.upnpStopCommand();
                            } catch (RemoteException e) {

                            }
                    }

                });
            }
        }
        finally {
            state.notifyChanged();
        }
    }

    private void foregroundPlay() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (playerService != null)
                    try {

                        playerService.play();
                    } catch (RemoteException e) {

                    }
            }

        });
    }

    /**
     * Without a player service Play succeeds with no effect. Without focus it is forwarded
     * regardless of speed. With focus only speed "1" is accepted, and the status is set to OK
     * before the state is examined.
     */
    private void onPlay(String speed) throws CodedUpnpException, RemoteException {
        if (playerService == null)
            return;
        if (upnpHasFocus == false) {
            foregroundPlay();
            return;
        }
        try {
            synchronized (state) {
                if (!"1".equals(speed)) {
                    throw new CodedUpnpException(getContext(), CodedUpnpException.PLAY_SPEED_NOT_SUPPORTED);
                }
                state.setTransportStatus("OK");
                // During a transition both the target and the reported state become PLAYING at
                // once, so controllers see PLAYING before the player has actually started.
                if (this.avTransportTransitionInProgress) {
                    // after the transition, play will be applied.
                    avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
                    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
                    return;
                }
                int transportState = state.getTransportState();
                switch (transportState) {
                    // No content, or plain STOPPED, refuses Play with TRANSITION_NOT_AVAILABLE.
                    case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
                    case TransportState.TRANSPORT_STATE_STOPPED:
                        if (!this.avTransportTransitionInProgress)
                            throw new CodedUpnpException(getContext(), CodedUpnpException.TRANSITION_NOT_AVAILABLE); // "Transition not available": Returned in reaction to a request such as Play, but the transport cannot perform this action currently.
                        avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
                        state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
                        break;

                    case TransportState.TRANSPORT_STATE_PLAYING:
                        // already playing;
                        break;

                    // Ready or paused content is resumed by posting play, and PLAYING is reported
                    // right away with the playing action list.
                    case TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
                    case TransportState.TRANSPORT_STATE_PAUSED:
                        foregroundPlay();
                        state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_PLAYING);
                        break;

                }
            }
        }
        finally {
            state.notifyChanged();
        }

    }

    /**
     * Polls every 100 ms, up to 30 times, so it waits about 3 seconds in all before failing with
     * ACTION_FAILED. It returns at once when the service is already set. An interrupt during the
     * sleep is swallowed, and polling goes on.
     */
    private void waitForPlayerService() throws CodedUpnpException {
        final int pollIntervalMs = 100;
        for (int i = 0; i < 30; i++) {
            if (playerService != null)
                return;

            try {
                Thread.sleep(pollIntervalMs);
            }
            catch (InterruptedException e) {
            }
        }
        throw new CodedUpnpException(CodedUpnpException.ACTION_FAILED, "Player service not started.");

    }

    /**
     * Checks the request before changing anything. The metadata must parse as DIDL holding exactly
     * one object, that object must be an item, and a HEAD request to the URI must yield a content
     * type the player accepts. A failure in these checks leaves the transport unchanged. After
     * them, the state is reset to a single track at position zero and a transition is started.
     */
    private void onSetAVTransportURI(Integer instanceID, String currentURI, String metadata) throws CodedUpnpException  {
        waitForPlayerService();

        DidlItem item;
        try {
            Didl didl = Didl.parse(metadata);
            ArrayList<DidlObject> objects = didl.getItems();
            if (objects.size() != 1) {
                throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
            }
            DidlObject didlObject = objects.get(0);
            if (!(didlObject instanceof DidlItem)) {
                throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
            }
            item = (DidlItem)didlObject;

        }
        catch (SAXException e) {
            throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
        }
        // The HEAD request is synchronous, so the SOAP thread blocks here until the server answers
        // or the HTTP client gives up.
        MediaResource mediaResource = getMediaResource(currentURI, item);
        if (mediaResource == null)
            throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);			// metadata cannot be parsed
        if (!isMimeTypeSupported(mediaResource.getMimeType()))
            throw new CodedUpnpException(getContext(), CodedUpnpException.ILLEGAL_MIME_TYPE);			// mime-type is not supported.
        this.currentAVTransportItem = item;

        synchronized (state) {

            // A new URI that arrives during a hand-off is refused with 701 before anything of it
            // is applied, and the transport is left STOPPED.
            if (state.getTransportState() == TransportState.TRANSPORT_STATE_TRANSITIONING) {
                state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED);
                throw new CodedUpnpException(getContext(), CodedUpnpException.TRANSITION_NOT_AVAILABLE); // "Transition not available": Returned in reaction to a request such as Play, but the transport cannot perform this action currently.
            }

            // If an earlier request is still pending, the player is reset and the transport is
            // reported as NO_MEDIA_PRESENT. The switch below then treats it like an empty
            // transport and reports the new content as ready.
            if (this.avRequestOutstanding) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final IPlayerService ps = playerService;
                        if (ps != null)
                            try	{
                                ps.reset();
                            }
                            catch (RemoteException e) {
                            }
                    }
                });
                state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
            }

            mMediaResource = mediaResource;
            mMetadata = metadata;


            // Focus is claimed immediately; onMetadataChanged keeps it or drops it once the player
            // reports its current track URI.
            upnpHasFocus = true;
            state.setAVTransportURI(currentURI);
            state.setAVTransportURIMetaData(metadata);

            state.setCurrentTrackURI(currentURI);
            state.setCurrentTrackMetadata(metadata);

            // A new current URI discards any queued next URI and its metadata.
            state.setNextAVTransportURI("");
            state.setNextAVTransportURIMetaData("");
            state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
            state.setCurrentPlayMode("NORMAL");
            state.setTransportPlaySpeed("1");

            state.setNumberOfTracks(1);
            state.setCurrentTrack(1);
            // The cached progress is cleared so that the previous track's position and length are
            // not republished for this one.
            lastTrackLengthMs = 0;
            lastPositionMs = 0;
            state.setCurrentTrackDuration(0);
            state.setCurrentMediaDuration(0);
            state.setRelativeTimePosition(0);

            // For example, if a track is PLAYING when a new URI arrives, the target becomes
            // PLAYING and TRANSITIONING is reported with no actions. When the player later reports
            // paused, onAVTransportStateChange posts play and completeAVTransportRequest reports
            // PLAYING. From a stopped or empty transport, the new track is reported ready at once.
            int transportState = state.getTransportState();
            switch (transportState) {
                case TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT:
                case TransportState.TRANSPORT_STATE_STOPPED:
                    // the new track waits, stopped, until it is played.
                    avTransportTargetState = TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY;
                    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY);
                    break;

                case TransportState.TRANSPORT_STATE_PLAYING:
                    // interrupting another track.
                    // remain playing afterwards.
                    avTransportTargetState = TransportState.TRANSPORT_STATE_PLAYING;
                    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_TRANSITIONING);
                    break;

                case TransportState.TRANSPORT_STATE_PAUSED:
                    avTransportTargetState = TransportState.TRANSPORT_STATE_PAUSED;
                    state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_TRANSITIONING);
                    break;
            }
        }
        // The reset state is published before the player is told, so subscribers see the new URI
        // before any player-driven change.
        state.notifyChanged();
        synchronized(state) {
            // The transition flag is set here for every branch above, including the stopped case
            // that already reported ready content; it is cleared only when a player state arrives
            // in onAVTransportStateChange, or by an error.
            avRequestOutstanding = false;
            this.avTransportTransitionInProgress = true;
            // resume state handed to the player service along with the new resource.
            final int myResumeState = this.avTransportTargetState == TransportState.TRANSPORT_STATE_PLAYING ? 7 : 8;
            // The player service and resource fields are read inside the runnable. If the service
            // is gone by then, the resource is never handed over, and nothing here clears the
            // transition flag.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        final IPlayerService ps = playerService;
                        if (ps != null)
                            ps.setAVTransport(mMediaResource, mMetadata, myResumeState);
                    } catch (RemoteException e) {

                    }
                }

            });
        }
    }

    /**
     * Asks the player service first. Any exception, including one from a missing service, counts
     * as unsupported. A type the service refuses is still accepted when it starts with "video", so
     * "video/x-unknown" passes while "audio/x-unknown" is refused.
     */
    private boolean isMimeTypeSupported(String mime) {
        boolean ret;
        try	{
            ret = playerService.isSupportedMimeType(mime);
        }
        catch (Exception ex) {
            ret = false;
        }
        if (!ret) {
            if (mime != null && mime.startsWith("video"))
                ret = true;
        }
        return ret;
    }

    /**
     * Refused as not implemented below API level 16 (JELLY_BEAN). Applies the same metadata and
     * content-type checks as SetAVTransportURI, then changes only the next URI and its metadata
     * and passes the resource to the player with setNextAVTransportURI. The current track, the
     * transport state and any transition are left untouched.
     */
    private void onSetNextAVTransportURI(int instanceID, String nextURI, String metadata) throws CodedUpnpException, InterruptedException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            throw new CodedUpnpException(getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED);
        waitForPlayerService();

        DidlItem item;

        try {
            Didl didl = Didl.parse(metadata);
            ArrayList<DidlObject> objects = didl.getItems();
            if (objects.size() != 1) {
                throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
            }
            DidlObject didlObject = objects.get(0);
            if (!(didlObject instanceof DidlItem)) {
                throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
            }
            item = (DidlItem)didlObject;
        }
        catch (SAXException e) {
            throw new CodedUpnpException(getContext(), CodedUpnpException.BAD_METADATA);		// metadata cannot be parsed
        }

        // getMediaResource either returns a resource or throws, so the MIME check can use its
        // result directly.
        final MediaResource mediaResource = getMediaResource(nextURI, item);
        if (!isMimeTypeSupported(mediaResource.getMimeType()))
            throw new CodedUpnpException(getContext(), CodedUpnpException.ILLEGAL_MIME_TYPE);			// mime-type is not supported.

        this.currentAVTransportItem = item;
        synchronized (state) {

            mNextMediaResource = mediaResource;
            mNextMetadata = metadata;

            state.setNextAVTransportURI(nextURI);
            state.setNextAVTransportURIMetaData(metadata);
        }
        state.notifyChanged();
        synchronized (state) {
            // The runnable uses the final locals captured here, not the fields, so a later
            // SetNextAVTransportURI cannot change what this call sends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try	{
                        playerService.setNextAVTransportURI(mediaResource, metadata);
                    }
                    catch (RemoteException e) {

                    }
                }
            });
        }
    }

    /**
     * Returns false when no transition is open, so that updateState applies its usual mapping.
     * While a transition is open, it steers the player toward avTransportTargetState. An error
     * ends the transition through onAVTransportError. A paused or playing player gets any pending
     * seek plus a play or pause as needed, and the transition is then closed. Any other player
     * state returns true without closing, so updateState ignores it. An exception anywhere also
     * ends the transition as an error.
     */
    private boolean onAVTransportStateChange(PlayerState ps) {
        try {
            if (!this.avTransportTransitionInProgress)
                return false;

            // media player states as reported by PlayerState
            final int state = ps.getMediaPlayerState();
            boolean ret;
            switch (state) {

                case IMediaPlayer.ERROR_STATE:
                    onAVTransportError();
                    ret = true;
                    break;

                case IMediaPlayer.PAUSED_STATE:
                case IMediaPlayer.LOST_FOCUS_STATE:
                case IMediaPlayer.LOST_FOCUS_PLAYING_STATE:

                    // For a PLAYING target, the posted runnable seeks first and then plays, both
                    // on the handler thread; the seek fields are read and cleared inside the
                    // runnable.
                    if (avTransportTargetState == TransportState.TRANSPORT_STATE_PLAYING) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try	{
                                    if (avTransportTargetSeek > 0) {
                                        avTransportSeekOutstanding = true;
                                        long position = avTransportTargetSeek;
                                        avTransportTargetSeek = -1;
                                        playerService.seek(position);
                                    }
                                    playerService.play();
                                }
                                catch (Exception ex) {

                                }
                            }

                        });
                    }
                    else if (avTransportTargetSeek > 0) {
                        // Otherwise the pending seek is taken and cleared now, on the callback
                        // thread, and only the seek call is posted.
                        avTransportSeekOutstanding = true;
                        final long position = avTransportTargetSeek;
                        avTransportTargetSeek = -1;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (playerService == null)
                                    return;
                                try	{
                                    playerService.seek(position);
                                }
                                catch (RemoteException e) {

                                }
                            }

                        });
                    }

                    // The reported state becomes the target immediately, before the posted play or
                    // seek has run.
                    ret = completeAVTransportRequest(ps);
                    break;

                case IMediaPlayer.PLAYING_STATE:

                    // the player is playing; pause it unless the transport should end up playing.
                    if (avTransportTargetState != TransportState.TRANSPORT_STATE_PLAYING) {
                        // The pause is posted ahead of the pending seek, so the seek reaches a
                        // player that has already been asked to pause.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    playerService.pause();

                                    if (avTransportTargetSeek > 0) {
                                        avTransportSeekOutstanding = true;
                                        long position = avTransportTargetSeek;
                                        avTransportTargetSeek = -1;
                                        playerService.seek(position);
                                    }
                                }
                                catch (Exception ex) {

                                }
                            }

                        });
                    }
                    else if (avTransportTargetSeek > 0) {
                        avTransportSeekOutstanding = true;
                        final long position = avTransportTargetSeek;
                        avTransportTargetSeek = -1;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (playerService == null)
                                    return;
                                try {
                                    playerService.seek(position);
                                }
                                catch (RemoteException e) {
                                }
                            }

                        });
                    }
                    ret = completeAVTransportRequest(ps);
                    break;

                // Interim player states, such as preparing, keep the transition open. Returning
                // true still stops updateState from mapping them onto the transport.
                default:
                    ret = true;
            }
            this.state.notifyChanged();
            return ret;
        }
        catch (Exception ex) {
            // Any exception while steering the player resets the transition as an error and hands
            // the state to updateState's normal mapping.
            onAVTransportError();
            return false;
        }
    }

    /**
     * Resets every transition field and reports NO_MEDIA_PRESENT with ERROR_OCCURRED and an empty
     * action list. Only the current track URI and its metadata are cleared; the transport URI and
     * its metadata stay as they were.
     */
    private void onAVTransportError() {
        synchronized(state) {
            state.setTransportStateAndActions(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
            state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
            this.avTransportSeekOutstanding = false;
            this.avTransportTransitionInProgress = false;
            avTransportTargetSeek = -1;
            avRequestOutstanding = false;
            avTransportTargetState = 0;
            state.setCurrentTrackURI("");
            state.setCurrentTrackMetadata("");
        }
        state.notifyChanged();
    }

    /**
     * Applies the target state together with its action list, closes the transition, and always
     * returns true. The PlayerState argument is not read.
     */
    private boolean completeAVTransportRequest(PlayerState ps) throws RemoteException {
        state.setTransportStateAndActions(avTransportTargetState);
        this.avTransportTransitionInProgress = false;
        return true;
    }

    /**
     * Keeps the text before the first colon and trims it. " video/mp4 " becomes "video/mp4", and a
     * value without a colon is only trimmed.
     */
    private static String stripMediaType(String mediaType) {
        int index = mediaType.indexOf(':');
        if (index != -1) {
            mediaType = mediaType.substring(0, index);
        }
        mediaType = mediaType.trim();

        return mediaType;
    }

    /**
     * Sends a synchronous HEAD request and builds a MediaResource from the reply; only status 200
     * with a Content-Type header succeeds. A missing Content-Type is BAD_METADATA, and every other
     * failure, including any other status, is RESOURCE_NOT_FOUND.
     */
    private MediaResource getMediaResource(String currentURI, DidlItem item) throws CodedUpnpException {
        Request req;
        final OkHttpClient client = OkHttpClientInstance.getInstance();
        Response response = null;
        Request.Builder r = new Request.Builder();
        r.url(currentURI);
        r.head();


        r.addHeader("User-Agent", OkHttpClientInstance.getUserAgentString(getContext()));
        // Asks the server for DLNA content features. The reply header ContentFeatures.DLNA.ORG, if
        // present, becomes the resource's DLNA flags.
        r.addHeader("GetContentFeatures.DLNA.ORG", "1");
        r.addHeader("Connection", "close");

        try {
            req = r.build();

            Call call = client.newCall(req);

            response = call.execute();
            int statusCode = response.code();
            switch (statusCode) {
                case HttpStatus.SC_OK: {
                    String contentType = response.header("Content-Type");
                    if (contentType == null)
                        throw new CodedUpnpException(CodedUpnpException.BAD_METADATA, "Can't get metadata or mime-type.");
                    contentType = stripMediaType(contentType);

                    String dlnaFlags = response.header("ContentFeatures.DLNA.ORG");

                    MediaResource mediaResource = new MediaResource(currentURI, contentType, 0, -1);
                    if (dlnaFlags != null)
                        mediaResource.setDlnaFlags(dlnaFlags);
                    return mediaResource;
                }
                // 403 and 404 take the same path as any other status. The attached exception
                // carries the actual code, for example "HTTP Error: 404".
                case HttpStatus.SC_FORBIDDEN:	// forbidden
                case HttpStatus.SC_NOT_FOUND:	// not found
                default:
                    throw new CodedUpnpException(getContext(), CodedUpnpException.RESOURCE_NOT_FOUND, new Exception("HTTP Error: " + statusCode));
            }
        }
        catch (CodedUpnpException e)	{
            // Rethrown unchanged, so the generic catch below does not wrap it a second time.
            throw e;
        }
        catch (SocketTimeoutException e) {
            // A timeout gets the localized timeout message instead of the exception itself.
            throw new CodedUpnpException(CodedUpnpException.RESOURCE_NOT_FOUND, getContext().getString(R.string.upnp_request_timed_out_error));
        }
        catch (Exception e) {
            throw new CodedUpnpException(getContext(), CodedUpnpException.RESOURCE_NOT_FOUND, e);
        }

    }


    /**
     * Appends each string, preceded by a comma whenever the builder already holds text. From an
     * empty builder, {"a", "b"} gives "a,b"; from a builder holding "x", it gives "x,a,b".
     */
    private static void appendTypes(StringBuilder sb, String[] s) {
        for (int i = 0; i < s.length; i++) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(s[i]);
        }
    }

    /**
     * Swaps the player service: the observer is removed from the old service, then registered with
     * the new one, and the new handle is kept for the next swap. Passing null detaches and leaves
     * mEnabled false. A RemoteException on either side is ignored.
     */
    void setPlayerService(IPlayerService playerService) {
        if (this.playerService != null) {
            this.mEnabled = false;
            if (playerStateObserverHandle != 0) {
                try	{
                    this.playerService.removePlayerStateObserver(playerStateObserverHandle);
                }
                catch (RemoteException e) {

                }
                playerStateObserverHandle = 0;
            }
        }
        this.playerService = playerService;
        if (this.playerService != null) {
            this.mEnabled = true;

            try {
                playerStateObserverHandle = this.playerService.addPlayerStateObserver(playerStateObserver);
            }
            catch (RemoteException e) {

            }
        }
    }

    /**
     * A player that is not ready clears the transport to NO_MEDIA_PRESENT; becoming ready changes
     * nothing here.
     */
    public void onReadyStateChanged(boolean ready) throws RemoteException {
        playerReady = ready;
        if (playerReady == false)
            enterNoMediaState();
    }

    /**
     * Caches the reported position and length and copies changed values into the transport, unless
     * the player is preparing, prepared or transitioning. Track and media duration always get the
     * same value, since the transport reports a single track. A value equal to the cached one is
     * not sent again.
     */
    public void updateProgress(long positionMs, long trackMs) throws RemoteException {
        synchronized (state) {
            final PlayerState ps = this.mPlayerState;
            boolean hold = false;
            if (ps != null) {
                int playerState = ps.getMediaPlayerState();
                // Progress reported in these three player states is cached but not published.
                hold = playerState == IMediaPlayer.PREPARING_STATE || playerState == IMediaPlayer.PREPARED_STATE || playerState == IMediaPlayer.TRANSITIONING_STATE;
            }

            if (positionMs != this.lastPositionMs) {
                this.lastPositionMs = positionMs;
                if (!hold)
                    state.setRelativeTimePosition(this.lastPositionMs);
            }
            if (this.lastTrackLengthMs != trackMs) {
                this.lastTrackLengthMs = trackMs;
                if (!hold) {
                    state.setCurrentTrackDuration(this.lastTrackLengthMs);
                    state.setCurrentMediaDuration(this.lastTrackLengthMs);
                }
            }
        }
        // Called on every progress report, whether or not anything was set.
        state.notifyChanged();
    }


    /**
     * Decides focus from the player's current track URI. If that URI equals the queued next URI,
     * the next URI is first promoted to the transport URI. A current track equal to the transport
     * URI then keeps focus; any other track drops focus and is reported as "file:local" with no
     * metadata. For example, with transport URI A and next URI B, a report of B makes B the
     * transport URI and keeps focus, while a report of C drops focus. A null or empty track URI
     * leaves focus and URIs unchanged.
     */
    protected void onMetadataChanged(PlayerMetadata metadata) {
        synchronized (state) {
            if (mPlayerState != null)
                state.setCurrentTrack(mPlayerState.getPlaylistPosition() + 1); // upnp tracks are 1 based

            String currentTrackURI = metadata.getCurrentTrackURI();
            String avTransportURI = state.getAVTransportURI();
            String nextAVTransportURI = state.getNextAVTransportURI();
            if (!Utility.isNullOrEmpty(currentTrackURI)) {
                if (!Utility.isNullOrEmpty(nextAVTransportURI)) {
                    if (Utility.compareStrings(nextAVTransportURI, currentTrackURI)) {
                        // the next track is now playing; it becomes the current one.
                        state.setAVTransportURI(nextAVTransportURI);
                        state.setAVTransportURIMetaData(state.getNextAVTransportURIMetaData());
                        state.setNextAVTransportURI("");
                        state.setNextAVTransportURIMetaData("");
                        avTransportURI = state.getAVTransportURI();
                        nextAVTransportURI = state.getNextAVTransportURI();
                    }
                }

                if (avTransportURI.equals(currentTrackURI)) {
                    upnpHasFocus = true;
                    state.setCurrentTrackURI(currentTrackURI);
                    state.setCurrentTrackMetadata(state.getAVTransportURIMetaData());
                }
                else {
                    upnpHasFocus = false;
                    state.setCurrentTrackURI("file:local");
                    state.setCurrentTrackMetadata("");
                    state.setAVTransportURI("file:local");
                    state.setAVTransportURIMetaData("");
                    state.setNextAVTransportURI("");
                    state.setNextAVTransportURIMetaData("");

                }

            }

            // The duration is republished from the cached length on every metadata change, whether
            // or not progress was being held.
            state.setCurrentTrackDuration(lastTrackLengthMs);
            state.setCurrentMediaDuration(lastTrackLengthMs);

        }
        state.notifyChanged();
    }

    /**
     * Builds the action list for every mask from 0 to 63: bit i selects the i-th name, and names
     * are joined in bit order with ", ". Mask 0x26 (pause, seek, stop) gives "Pause, Seek,
     * X_DLNA_SeekTime, Stop", and mask 0 gives "". The seek entry itself holds two action names.
     */
    private static String[] makeTransportActions()	{
        String[] transportActions = new String[64];

        String[] transportActionStrings = {
                "Play",
                "Pause",
                "Seek, X_DLNA_SeekTime",
                "Previous",
                "Next",
                "Stop",
        };

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < transportActions.length; i++) {
            sb.setLength(0);
            int ss = i;
            int ii = 0;
            boolean first = true;
            // Each pass shifts one bit out and advances ii, keeping bit i paired with name i. The
            // loop ends when no set bits remain, so at most six names are read.
            while (ss != 0) {
                if ((ss & 1) != 0) {
                    if (first)
                        first = false;
                    else
                        sb.append(", ");
                    sb.append(transportActionStrings[ii]);
                }
                ss >>= 1;
                ii++;
            }

            transportActions[i] = sb.toString();
        }

        return transportActions;
    }

    /**
     * Records the PlayerState and lets an open transition consume it; otherwise it maps the player
     * state onto the transport. With focus, only the state and status change, and the action list
     * from the last setTransportStateAndActions stays. Without focus, the track count, track
     * number and action list come from the player's playlist and capability flags.
     */
    public void updateState(PlayerState ps) throws RemoteException {

        synchronized(state) {
            this.mPlayerState = ps;

            // When the transition handler consumes the state it has already published it, so this
            // early return skips only the trailing notify.
            if (onAVTransportStateChange(ps))	{
                return;
            }
            else if (upnpHasFocus) {
                // Re-entering a lock already held is allowed in Java. Player states with no case
                // below, such as preparing, leave the reported state as it was.
                synchronized (state) {
                    // media player states as reported by PlayerState
                    switch (ps.getMediaPlayerState()) {
                        case IMediaPlayer.IDLE_STATE:
                        case IMediaPlayer.STOPPED_STATE:
                        case IMediaPlayer.PLAYBACK_COMPLETE_STATE:
                            state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
                            state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                            break;

                        case IMediaPlayer.ERROR_STATE:
                            state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
                            state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
                            break;

                        case IMediaPlayer.PLAYING_STATE:
                            state.setTransportState(TransportState.TRANSPORT_STATE_PLAYING);
                            state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                            break;

                        case IMediaPlayer.PAUSED_STATE:
                        case IMediaPlayer.LOST_FOCUS_STATE:
                        case IMediaPlayer.LOST_FOCUS_PLAYING_STATE:
                            state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
                            state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                            break;

                        case IMediaPlayer.TRANSITIONING_STATE:
                            state.setTransportState(TransportState.TRANSPORT_STATE_TRANSITIONING);
                            state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);
                            break;
                    }
                }
                state.notifyChanged();
            }
            else {

                // Without focus, an idle or stopped player with an empty playlist is reported as
                // NO_MEDIA_PRESENT, and with items as STOPPED.
                switch (ps.getMediaPlayerState()) {
                    case IMediaPlayer.IDLE_STATE:
                    case IMediaPlayer.STOPPED_STATE:
                    case IMediaPlayer.PLAYBACK_COMPLETE_STATE:
                        if (ps.getPlaylistItems() == 0)
                            state.setTransportState(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);
                        else
                            state.setTransportState(TransportState.TRANSPORT_STATE_STOPPED);
                        break;

                    case IMediaPlayer.PREPARING_STATE:
                    case IMediaPlayer.PREPARED_STATE:
                    case IMediaPlayer.TRANSITIONING_STATE:
                        // Loading a new track discards the cached length, so that track's duration
                        // is published fresh by the next progress report.
                        lastTrackLengthMs = 0;
                        state.setCurrentTrackDuration(0);
                        state.setCurrentMediaDuration(0);
                        state.setTransportState(TransportState.TRANSPORT_STATE_TRANSITIONING);
                        break;

                    case IMediaPlayer.PLAYING_STATE:
                        state.setTransportState(TransportState.TRANSPORT_STATE_PLAYING);
                        break;

                    case IMediaPlayer.PAUSED_STATE:
                    case IMediaPlayer.LOST_FOCUS_STATE:
                    case IMediaPlayer.LOST_FOCUS_PLAYING_STATE:
                        state.setTransportState(TransportState.TRANSPORT_STATE_PAUSED);
                        break;

                }

                // Without focus, the status follows the player's error flag on every update, so a
                // later clean update clears ERROR_OCCURRED.
                if (ps.isError())
                    state.setTransportStatus(TransportState.TRANSPORT_STATUS_ERROR_OCCURRED);
                else
                    state.setTransportStatus(TransportState.TRANSPORT_STATUS_OK);

                int playlistItems = ps.getPlaylistItems();
                if (playlistItems == 0) {
                    state.setNumberOfTracks(0);
                    state.setCurrentTrack(0);

                }
                else {
                    // For example, position 2 in a playlist of 5 reports NumberOfTracks 5 and
                    // CurrentTrack 3.
                    state.setNumberOfTracks(playlistItems);
                    state.setCurrentTrack(ps.getPlaylistPosition() + 1); // upnp tracks are 1 based

                }

                // For example, a player that can play and go to the next track gives mask 0x11,
                // which selects "Play, Next".
                int mask = 0;
                if (ps.canPlay())
                    mask |= CAN_PLAY_FLAG;
                if (ps.canPause())
                    mask |= CAN_PAUSE_FLAG;
                if (ps.canSeek())
                    mask |= CAN_SEEK_FLAG;
                if (ps.canPrevious())
                    mask |= CAN_PREVIOUS_FLAG;
                if (ps.canNext())
                    mask |= CAN_NEXT_FLAG;
                if (ps.canStop())
                    mask |= CAN_STOP_FLAG;
                state.setCurrentTransportActions(sTransportActionsFromMask[mask]);
            }
        }
        state.notifyChanged();
    }

    /**
     * Clears the URIs, metadata, counts, durations and actions, and reports NO_MEDIA_PRESENT. The
     * transport status, focus and any open transition are left alone.
     */
    private void enterNoMediaState() {
        synchronized(state) {
            state.setTransportState(TransportState.TRANSPORT_STATE_NO_MEDIA_PRESENT);

            state.setCurrentTrackURI("");
            state.setCurrentTrackMetadata("");

            state.setAVTransportURI("");
            state.setAVTransportURIMetaData("");

            state.setNumberOfTracks(0);
            state.setCurrentTrack(0);
            state.setCurrentMediaDuration(0);
            state.setCurrentTrackDuration(0);
            state.setCurrentTransportActions("");

            state.setNextAVTransportURI("");
            state.setNextAVTransportURIMetaData("");
        }
        state.notifyChanged();
    }

    public void onOutputDeviceChanged(String localName) throws RemoteException {
        // Any device name other than "$localDevice$" clears the transport to NO_MEDIA_PRESENT.
        if (!"$localDevice$".equals(localName))
            enterNoMediaState();
    }

    /**
     * Last DIDL item accepted by SetAVTransportURI or SetNextAVTransportURI.
     */
    DidlItem currentAVTransportItem;

    /**
     * Observer registered with the player service by setPlayerService. Each callback forwards to
     * the method of the same name in this class, and the subtitle callbacks do nothing.
     */
    private final IPlayerStateObserver playerStateObserver = new IPlayerStateObserver.Stub() {

        @Override
        public void updateState(PlayerState ps) throws RemoteException {
            UpnpAVTransportServer.this.updateState(ps);

        }

        @Override
        public void updateProgress(long positionMs, long trackMs) throws RemoteException {
            UpnpAVTransportServer.this.updateProgress(positionMs, trackMs);
        }



        @Override
        public void onVolumeChanged(final int volumeType, final boolean mute, final int volume, final int maxVolume) throws RemoteException {
            UpnpAVTransportServer.this.onVolumeChanged(volumeType, mute, volume, maxVolume);
        }



        @Override
        public void onUpnpStopCommand() throws RemoteException {
            UpnpAVTransportServer.this.onUpnpStopCommand();
        }


        @Override
        public boolean onRequestUserInterface(int playlistPosition,
                                              MediaItem mediaItem, boolean canRemovePlaylistItems)
                throws RemoteException {
            return UpnpAVTransportServer.this.onRequestUserInterface(playlistPosition, mediaItem, canRemovePlaylistItems);
        }

        @Override
        public void onReadyStateChanged(boolean ready) throws RemoteException {
            UpnpAVTransportServer.this.onReadyStateChanged(ready);
        }

        @Override
        public void onPlayerError(String message) throws RemoteException {
            UpnpAVTransportServer.this.onPlayerError(message);
        }



        @Override
        public void onOutputDeviceChanged(String localName) throws RemoteException {
            UpnpAVTransportServer.this.onOutputDeviceChanged(localName);
        }

        @Override
        public void onMetadataChanged(PlayerMetadata metadata)
                throws RemoteException {
            UpnpAVTransportServer.this.onMetadataChanged(metadata);
        }

        @Override
        public void onStartSubtitleConversion() throws RemoteException {

        }

        @Override
        public void onStopSubtitleConversion() throws RemoteException {

        }

        @Override
        public void onSubtitleProgress(long outputLengthSoFar,
                                       long totalInputProcessed, long totalInputLength)
                throws RemoteException {

        }



        @Override
        public void onSubtitleConversionError(String errorMessage)
                throws RemoteException {

        }



        @Override
        public void onSubtitleTracksChanged(int selectedTrack,
                                            List<SubtitleTrack> tracks) throws RemoteException {
        }


    };

    @Override
    public String getServiceUri() {

        // Service type URN of AVTransport version 1.
        return "urn:schemas-upnp-org:service:AVTransport:1";
    }


    public void onPlayerError(String errorMessage) throws RemoteException {

    }



    public boolean onRequestUserInterface(int playlistPosition,
                                          MediaItem mediaItem, boolean canRemovePlaylistItems)
            throws RemoteException {

        // Always declines, returning false.
        return false;
    }

    public void onUpnpStopCommand() throws RemoteException {

    }



    public void onVolumeChanged(int volumeType, boolean mute,
                                int volume, int maxVolume) throws RemoteException {

    }

    /**
     * Holds the AVTransport state variables. Most setters also give the new value to
     * UpnpEventState as a LastChange entry, and notifyChanged asks it to send them. Callers change
     * several values while holding this object's lock and call notifyChanged after releasing it.
     */
    @SuppressWarnings("unused")
    private static class TransportState {
        private UpnpEventState eventState;
        public final static String TRANSPORT_STATUS_OK = "OK";
        public final static String TRANSPORT_STATUS_ERROR_OCCURRED = "ERROR_OCCURRED";

        /**
         * These codes index transportStateToString, so they must stay 1 to 6 in this order.
         */
        private final static int TRANSPORT_STATE_NO_MEDIA_PRESENT = 1;
        private final static int TRANSPORT_STATE_STOPPED = 2;
        private final static int TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY = 3;
        private final static int TRANSPORT_STATE_PLAYING = 4;
        private final static int TRANSPORT_STATE_PAUSED = 5;
        private final static int TRANSPORT_STATE_TRANSITIONING = 6;

        public final static String TRACK_DURATION_ZERO = "0:00:00.000";

        /**
         * STOPPED_WITH_CONTENT_READY is published as plain "STOPPED"; controllers can tell it
         * apart only by the action list. Index 0 matches none of the codes.
         */
        private final static String[] transportStateToString = {
                "",
                "NO_MEDIA_PRESENT",
                "STOPPED",
                "STOPPED",
                "PLAYING",
                "PAUSED_PLAYBACK",
                "TRANSITIONING",
        };

        private String LastChange;
        private int TransportState;
        private String TransportStatus;
        private String PlaybackStorageMedium;
        private String RecordStorageMedium;
        private String PossiblePlaybackStorageMedia;
        private String PossibleRecordStorageMedia;
        private String CurrentPlayMode;
        private String TransportPlaySpeed;
        private String RecordMediumWriteStatus;
        private String CurrentRecordQualityMode;
        private String PossibleRecordQualityModes;
        /**
         * The start values differ from anything the constructor sets, so setCurrentTrack's change
         * check lets the constructor's first call through and records it.
         */
        private int NumberOfTracks = -1;
        private int CurrentTrack = -2;
        private long CurrentTrackDuration;
        private long CurrentMediaDuration;
        private String CurrentTrackMetaData;
        private String CurrentTrackURI;
        private String AVTransportURI;
        private String AVTransportURIMetaData;
        private String NextAVTransportURI;
        private String NextAVTransportURIMetaData;
        private long RelativeTimePosition;
        private String AbsoluteTimePosition;
        private int RelativeCounterPosition;
        private int AbsoluteCounterPosition;
        private String CurrentTransportActions;

        public String getCurrentTrackURI() {
            return CurrentTrackURI;
        }
        public void setCurrentTrackURI(String currentTrackURI) {
            // The check compares String references, so only passing the very same object again
            // skips the event; an equal string built elsewhere is sent again.
            if (currentTrackURI != this.CurrentTrackURI) {
                this.CurrentTrackURI = currentTrackURI;
                eventState.setLastChangeValue("CurrentTrackURI", currentTrackURI);
            }
        }
        public String getAVTransportURI() {
            return AVTransportURI;
        }
        public void setAVTransportURI(String aVTransportURI) {
            eventState.setLastChangeValue("AVTransportURI", aVTransportURI);
            AVTransportURI = aVTransportURI;
        }
        public String getAVTransportURIMetaData() {
            return AVTransportURIMetaData;
        }
        public void setAVTransportURIMetaData(
                String aVTransportURIMetaData) {
            eventState.setLastChangeValue("AVTransportURIMetaData", aVTransportURIMetaData);
            AVTransportURIMetaData = aVTransportURIMetaData;
        }
        public String getNextAVTransportURI() {
            return NextAVTransportURI;
        }
        public void setNextAVTransportURI(String nextAVTransportURI) {
            eventState.setLastChangeValue("NextAVTransportURI", nextAVTransportURI);
            NextAVTransportURI = nextAVTransportURI;
        }
        public String getNextAVTransportURIMetaData() {
            return NextAVTransportURIMetaData;
        }
        public void setNextAVTransportURIMetaData(
                String nextAVTransportURIMetaData) {
            // Unlike the next URI itself, its metadata is not sent as a LastChange value.
            NextAVTransportURIMetaData = nextAVTransportURIMetaData;
        }
        public long getRelativeTimePosition() {
            return RelativeTimePosition;
        }
        public void setRelativeTimePosition(long relativeTimePosition) {
            // Not evented; controllers read the position with GetPositionInfo.
            RelativeTimePosition = relativeTimePosition;
        }
        public String getAbsoluteTimePosition() {
            return AbsoluteTimePosition;
        }
        public void setAbsoluteTimePosition(String absoluteTimePosition) {
            AbsoluteTimePosition = absoluteTimePosition;
        }
        public int getRelativeCounterPosition() {
            return RelativeCounterPosition;
        }
        public void setRelativeCounterPosition(int relativeCounterPosition) {
            RelativeCounterPosition = relativeCounterPosition;
        }
        public int getAbsoluteCounterPosition() {
            return AbsoluteCounterPosition;
        }
        public void setAbsoluteCounterPosition(int absoluteCounterPosition) {
            AbsoluteCounterPosition = absoluteCounterPosition;
        }
        public String getCurrentTransportActions() {
            return CurrentTransportActions;
        }
        public void setCurrentTransportActions(String currentTransportActions) {
            eventState.setLastChangeValue("CurrentTransportActions", currentTransportActions);
            CurrentTransportActions = currentTransportActions;
        }

        public String getLastChange() {
            return LastChange;
        }
        public void setLastChange(String lastChange) {
            LastChange = lastChange;
        }
        public int getTransportState() {
            return TransportState;
        }
        public String getTransportStateString() {
            // Maps the numeric state through transportStateToString, so code 3 reads back as
            // "STOPPED".
            return transportStateToString[TransportState];
        }
        public void setTransportState(int transportState) {
            eventState.setLastChangeValue("TransportState", transportStateToString[transportState]);
            TransportState = transportState;
        }
        /**
         * Sets the state and derives the action list. Ready content gives mask 0x05, "Play, Seek,
         * X_DLNA_SeekTime"; playing gives 0x26, "Pause, Seek, X_DLNA_SeekTime, Stop"; paused gives
         * 0x25, "Play, Seek, X_DLNA_SeekTime, Stop".
         */
        public void setTransportStateAndActions(int transportState) {
            setTransportState(transportState);
            // actions available in the new state; none for the other states.
            int mask = 0;
            switch (transportState) {

                case TRANSPORT_STATE_STOPPED_WITH_CONTENT_READY:
                    mask |= CAN_PLAY_FLAG | CAN_SEEK_FLAG;
                    break;

                case TRANSPORT_STATE_PLAYING:
                    mask |= CAN_PAUSE_FLAG | CAN_SEEK_FLAG | CAN_STOP_FLAG;
                    break;

                case TRANSPORT_STATE_PAUSED:
                    mask |= CAN_PLAY_FLAG | CAN_SEEK_FLAG | CAN_STOP_FLAG;
                    break;
            }

            setCurrentTransportActions(sTransportActionsFromMask[mask]);
        }

        public String getTransportStatus() {
            return TransportStatus;
        }
        public void setTransportStatus(String transportStatus) {
            eventState.setLastChangeValue("TransportStatus", transportStatus);
            TransportStatus = transportStatus;
        }
        public String getPlaybackStorageMedium() {
            return PlaybackStorageMedium;
        }
        public void setPlaybackStorageMedium(String playbackStorageMedium) {
            eventState.setLastChangeValue("PlaybackStorageMedium", playbackStorageMedium);
            PlaybackStorageMedium = playbackStorageMedium;
        }
        public String getRecordStorageMedium() {
            return RecordStorageMedium;
        }
        public void setRecordStorageMedium(String recordStorageMedium) {
            eventState.setLastChangeValue("RecordStorageMedium", recordStorageMedium);
            RecordStorageMedium = recordStorageMedium;
        }
        public String getPossiblePlaybackStorageMedia() {
            return PossiblePlaybackStorageMedia;
        }
        public void setPossiblePlaybackStorageMedia(
                String possiblePlaybackStorageMedia) {
            eventState.setLastChangeValue("PossiblePlaybackStorageMedia", possiblePlaybackStorageMedia);
            PossiblePlaybackStorageMedia = possiblePlaybackStorageMedia;
        }
        public String getPossibleRecordStorageMedia() {
            return PossibleRecordStorageMedia;
        }
        public void setPossibleRecordStorageMedia(String possibleRecordStorageMedia) {
            eventState.setLastChangeValue("PossibleRecordStorageMedia", possibleRecordStorageMedia);
            PossibleRecordStorageMedia = possibleRecordStorageMedia;
        }
        public String getCurrentPlayMode() {
            return CurrentPlayMode;
        }
        public void setCurrentPlayMode(String currentPlayMode) {
            eventState.setLastChangeValue("CurrentPlayMode", currentPlayMode);
            CurrentPlayMode = currentPlayMode;
        }
        public String getTransportPlaySpeed() {
            return TransportPlaySpeed;
        }
        public void setTransportPlaySpeed(String transportPlaySpeed) {
            eventState.setLastChangeValue("TransportPlaySpeed", transportPlaySpeed);
            TransportPlaySpeed = transportPlaySpeed;
        }
        public String getRecordMediumWriteStatus() {
            return RecordMediumWriteStatus;
        }
        public void setRecordMediumWriteStatus(String recordMediumWriteStatus) {
            eventState.setLastChangeValue("RecordMediumWriteStatus", recordMediumWriteStatus);
            RecordMediumWriteStatus = recordMediumWriteStatus;
        }
        public String getCurrentRecordQualityMode() {
            return CurrentRecordQualityMode;
        }
        public void setCurrentRecordQualityMode(String currentRecordQualityMode) {
            eventState.setLastChangeValue("CurrentRecordQualityMode", currentRecordQualityMode);
            CurrentRecordQualityMode = currentRecordQualityMode;
        }
        public String getPossibleRecordQualityModes() {
            return PossibleRecordQualityModes;
        }
        public void setPossibleRecordQualityModes(
                String possibleRecordQualityModes) {
            eventState.setLastChangeValue("PossibleRecordQualityModes", possibleRecordQualityModes);
            PossibleRecordQualityModes = possibleRecordQualityModes;
        }
        public int getNumberOfTracks() {
            return NumberOfTracks;
        }
        public void setNumberOfTracks(int numberOfTracks) {
            eventState.setLastChangeValue("NumberOfTracks", numberOfTracks);
            NumberOfTracks = numberOfTracks;
        }
        public int getCurrentTrack() {
            return CurrentTrack;
        }
        public void setCurrentTrack(int currentTrack) {
            // The event is sent only when the track number actually changes.
            if (CurrentTrack != currentTrack) {
                eventState.setLastChangeValue("CurrentTrack", currentTrack);
                CurrentTrack = currentTrack;
            }
        }
        public long getCurrentTrackDuration() {
            return CurrentTrackDuration;
        }
        public void setCurrentTrackDuration(long currentTrackDleration) {
            // The event carries the duration string while the field keeps milliseconds;
            // GetMediaInfo and GetPositionInfo convert again when they reply.
            String dur = Utility.millisecondsToDuration(currentTrackDleration);
            eventState.setLastChangeValue("CurrentTrackDuration", dur);
            CurrentTrackDuration = currentTrackDleration;
        }
        public long getCurrentMediaDuration() {
            return CurrentMediaDuration;
        }
        public void setCurrentMediaDuration(long currentMediaDuration) {
            String dur = Utility.millisecondsToDuration(currentMediaDuration);
            eventState.setLastChangeValue("CurrentMediaDuration", dur);
            CurrentMediaDuration = currentMediaDuration;
        }
        public String getCurrentTrackMetaData() {
            return CurrentTrackMetaData;
        }
        public void setCurrentTrackMetadata(String currentTrackMetadata) {
            // The same reference comparison as for the track URI. A null value is stored as null
            // but sent as "".
            if (currentTrackMetadata != this.CurrentTrackMetaData) {
                eventState.setLastChangeValue("CurrentTrackMetaData", currentTrackMetadata == null ? "" : currentTrackMetadata);
                CurrentTrackMetaData = currentTrackMetadata;
            }
        }
        public void notifyChanged() {
            this.eventState.notifyChanged();

        }
        /**
         * The namespace is set before any setter runs, so every initial value is recorded under
         * it. The setters then seed each variable, for example NO_MEDIA_PRESENT with status OK,
         * one track with current track 0, zero durations and empty URIs.
         */
        public TransportState(UpnpEventState eventState) {
            eventState.setLastChangeEventNamespace("urn:schemas-upnp-org:metadata-1-0/AVT/");
            this.eventState = eventState;
            setTransportState(TRANSPORT_STATE_NO_MEDIA_PRESENT);
            setTransportStatus(TRANSPORT_STATUS_OK);
            setPlaybackStorageMedium("NETWORK");
            setRecordStorageMedium("NOT_IMPLEMENTED");
            setPossiblePlaybackStorageMedia("NONE,NETWORK,UNKNOWN");
            setPossibleRecordStorageMedia("NOT_IMPLEMENTED");
            setCurrentPlayMode("NORMAL");
            setTransportPlaySpeed("1");
            setRecordMediumWriteStatus("NOT_IMPLEMENTED");
            setCurrentRecordQualityMode("NOT_IMPLEMENTED");
            setPossibleRecordQualityModes("NOT_IMPLEMENTED");
            setNumberOfTracks(1);
            setCurrentTrack(0);
            setCurrentTrackDuration(0);
            setCurrentMediaDuration(0);

            setCurrentTrackURI("");
            setCurrentTrackMetadata("");
            setAVTransportURI("");
            setAVTransportURIMetaData("");
            setNextAVTransportURI("");
            setNextAVTransportURIMetaData("");


            setRelativeTimePosition(0);
            setAbsoluteTimePosition("NOT_IMPLEMENTED");
            setRelativeCounterPosition(-1);
            setAbsoluteCounterPosition(-1);

            setCurrentTransportActions("");
        }
    }
}
