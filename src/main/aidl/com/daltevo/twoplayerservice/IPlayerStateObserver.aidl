package com.daltevo.twoplayerservice;

import com.daltevo.media.MediaItem;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

interface IPlayerStateObserver {
    void updateProgress(long pos, long length);
    void onReadyStateChanged(boolean ready);
    void updateState(in PlayerState state);
    void onMetadataChanged(in PlayerMetadata metadata);
    void onPlayerError(String message);
    void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume);
    void onOutputDeviceChanged(String deviceID);
    boolean onRequestUserInterface(int interfaceType, in MediaItem item, boolean uac);
    void onUpnpStopCommand();
    void onSubtitleTracksChanged(int activeTrack, in List<SubtitleTrack> tracks);
    void onSubtitleProgress(long startTimeMs, long position, long total);
    void onStartSubtitleConversion();
    void onStopSubtitleConversion();
    void onSubtitleConversionError(String errorMessage);
}
