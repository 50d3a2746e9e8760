/*
 * Wraps a device's UPnP AVTransport:1 service. Each method calls UpnpService.invokeAction with the
 * action name, instance ID and arguments, then casts the returned positional outputs into Java
 * values or small result objects. The constructor passes a bundled description resource, or 0 when
 * downloadScpd is false. TransportState, PositionResult and MediaInfo turn any cast or index
 * failure into UpnpException("Invalid UPNP Response."). getTransportSettings and
 * getCurrentTransportActions cast directly, so their failures surface as runtime exceptions
 * instead.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.common.Utility;
import com.daltevo.netcaster.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpService;

public class UpnpAVTransportService extends UpnpService {

    public UpnpAVTransportService(Context context, ClientDeviceInfo cdi, boolean downloadScpd) throws UpnpException {
        super(context, cdi, "urn:schemas-upnp-org:service:AVTransport:1", downloadScpd ? R.raw.minimal_av_transport_scpd : 0);
    }

    public void setPlayMode(int instanceId, String playMode) throws UpnpException {
        super.invokeAction("SetPlayMode", instanceId, playMode);
    }

    public TransportSettings getTransportSettings(int instanceId) throws UpnpException {
        // Reads the first two outputs as strings. A shorter or mistyped array throws
        // ArrayIndexOutOfBoundsException or ClassCastException, not UpnpException.
        Object ret[] = super.invokeAction("GetTransportSettings", instanceId);
        return new TransportSettings((String) ret[0], (String) ret[1]);
    }

    /**
     * A non-static inner class, so each object keeps a reference to the service that created it.
     */
    public class TransportSettings {
        private String playMode;
        private String reqQualityMode;

        TransportSettings(String playMode, String reqQualityMode) {
            this.playMode = playMode;
            this.reqQualityMode = reqQualityMode;
        }

        public String getPlayMode() {
            return this.playMode;
        }

        public String getReqQualityMode() {
            return this.reqQualityMode;
        }
    }

    public void setAVTransportURI(int instanceId, String currentUri, String currentUriMetadata) throws UpnpException {
        super.invokeAction("SetAVTransportURI", instanceId, currentUri, currentUriMetadata);
    }

    public void setNextAVTransportURI(int instanceId, String nextUri, String nextUriMetadata) throws UpnpException {
        super.invokeAction("SetNextAVTransportURI", instanceId, nextUri, nextUriMetadata);
    }

    public static class TransportState {
        private String currentTransportState;
        private String currentTransportStatus;
        String currentSpeed;

        /**
         * Catching Throwable converts index, cast and similar failures into UpnpException but
         * drops the original cause.
         */
        TransportState(Object ret[]) throws UpnpException {
            try {
                this.currentTransportState = (String) ret[0];
                this.currentTransportStatus = (String) ret[1];
                this.currentSpeed = (String) ret[2];
            } catch (Throwable t) {
                throw new UpnpException("Invalid UPNP Response.");
            }
        }

        public String getCurrentTransportState() {
            return currentTransportState;
        }

        public String getCurrentTransportStatus() {
            return currentTransportStatus;
        }

        public String getCurrentSpeed() {
            return currentSpeed;
        }
    }

    public TransportState getTransportInfo(int instanceId) throws UpnpException {
        Object ret[] = super.invokeAction("GetTransportInfo", instanceId);
        return new TransportState(ret);
    }

    public void stop(int instanceId) throws UpnpException {
        super.invokeAction("Stop", instanceId);
    }

    public void play(int instanceId, String speed) throws UpnpException {
        super.invokeAction("Play", instanceId, speed);
    }

    public void pause(int instanceId) throws UpnpException {
        super.invokeAction("Pause", instanceId);
    }

    public static class PositionResult {
        private int track;
        private long duration;
        private String metadata;
        private String trackUri;
        private long position;

        /**
         * Track must come back as an Integer. Duration and position are converted to milliseconds,
         * and if that conversion throws they stay 0 rather than failing the whole result. Only
         * indexing, casts or a null track raise UpnpException.
         */
        PositionResult(Object ret[]) throws UpnpException {
            try {
                this.track = (Integer) ret[0];
                this.duration = 0;
                try {
                    this.duration = Utility.durationToMilliseconds((String) ret[1]);
                } catch (Exception ex) {
                    //ignore.
                }
                this.metadata = (String) ret[2];
                this.trackUri = (String) ret[3];
                this.position = 0;
                try {
                    this.position = Utility.durationToMilliseconds((String) ret[4]);
                } catch (Exception ex) {
                    //ignore
                }
            } catch (Throwable t) {
                throw new UpnpException("Invalid UPNP Response.");
            }
        }

        public long getDuration() {
            return duration;
        }

        public int getTrack() {
            return track;
        }

        public String getMetadata() {
            return metadata;
        }

        public String getTrackUri() {
            return trackUri;
        }

        public long getPosition() {
            return position;
        }
    }

    public PositionResult getPositionInfo(int instanceId) throws UpnpException {
        Object ret[] = super.invokeAction("GetPositionInfo", instanceId);
        return new PositionResult(ret);
    }

    /**
     * Unit and target are passed through as strings with no format check here.
     */
    public void seek(int instanceId, String unit, String target) throws UpnpException {
        super.invokeAction("Seek", instanceId, unit, target);
    }

    // Returns a bit mask: 4 = Play, 2 = Pause, 1 = Seek.
    public int getCurrentTransportActions(int instanceId) throws UpnpException {
        // Uses substring tests on the returned action list: "Play,Pause,Seek" gives 4|2|1 = 7, and
        // "Play,Stop" gives 4.
        Object ret[] = super.invokeAction("GetCurrentTransportActions", instanceId);
        String allActions = (String) ret[0];
        int actions = 0;
        if (allActions.contains("Play"))
            actions |= 4;
        if (allActions.contains("Pause"))
            actions |= 2;
        if (allActions.contains("Seek"))
            actions |= 1;
        return actions;
    }

    public MediaInfo getMediaInfo(int instanceId) throws UpnpException {
        Object ret[] = super.invokeAction("GetMediaInfo", instanceId);
        return new MediaInfo(ret);
    }

    /**
     * Expects the nine outputs listed below, in that order. Only NrTracks is an Integer; the rest
     * are strings.
     */
    public class MediaInfo {
        /*   intOut NrTracks	,string MediaDuration	,string CurrentURI	,string CurrentURIMetaData	,string NextURI	,string NextURIMetaData
           ,string PlayMedium	,string RecordMedium	,string WriteStatus
        */
        private int NrTracks;
        private String MediaDuration;
        private String CurrentUri;
        private String CurrentUriMetadata;
        private String NextUri;
        private String NextUriMetadata;
        private String PlayMedium;
        private String RecordMedium;
        private String WriteStatus;

        /**
         * Any missing or mistyped output becomes UpnpException, dropping the cause.
         */
        MediaInfo(Object[] ret) throws UpnpException {
            try {
                this.NrTracks = (Integer) ret[0];
                this.MediaDuration = (String) ret[1];
                this.CurrentUri = (String) ret[2];
                this.CurrentUriMetadata = (String) ret[3];
                this.NextUri = (String) ret[4];
                this.NextUriMetadata = (String) ret[5];
                this.PlayMedium = (String) ret[6];
                this.RecordMedium = (String) ret[7];
                this.WriteStatus = (String) ret[8];
            } catch (Throwable ex) {
                throw new UpnpException("Invalid UPNP Response.");
            }
        }

        public int getNrTracks() {
            return NrTracks;
        }

        public String getCurrentUri() {
            return CurrentUri;
        }

        public String getCurrentUriMetadata() {
            return CurrentUriMetadata;
        }

        public String getNextUri() {
            return NextUri;
        }

        public String getNextUriMetadata() {
            return NextUriMetadata;
        }

        public String getPlayMedium() {
            return PlayMedium;
        }

        public String getRecordMedium() {
            return RecordMedium;
        }

        public String getWriteStatus() {
            return WriteStatus;
        }

        public String getMediaDuration() {
            return MediaDuration;
        }
    }

}
