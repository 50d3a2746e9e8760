package com.daltevo.twoplayerservice;

import com.daltevo.media.MediaResource;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.media.TrackMetadata;

interface IDatasourceListener {
    void onOuputDeviceChanged(String name);
    void onSetDatasource(in TrackMetadata trackMetadata, in MediaResource mediaResource, int position, int state, boolean autoPlay);
    void start();
    void pause();
    void seekTo(int pos);
    void stop();
    void resume(in TrackMetadata trackMetadata, in MediaResource mediaResource, int position, int state, boolean autoPlay);
    void onSubtitleAdded(String deviceId, String nodeId, long cachedSubtitleId);
    void onSubtitleDeleted(long cachedSubtitleId);
    void setSubtitleTrack(in SubtitleTrack track);
}
