/*
 * Declares observer registration, current transport info, and playback commands: play, pause,
 * track skipping and seeking.
 */
package com.daltevo.twoplayer;

import com.daltevo.twoplayer.AVTransportService.TransportInfo;

public interface TransportControls
{
    void observe(TransportControlObserver observer);
    void unobserve(TransportControlObserver observer);
    TransportInfo getTransportInfo();
    void play();
    void pause();
    void previous();
    void next();
    void seek(long position);
}
