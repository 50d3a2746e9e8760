/*
 * Declares the callbacks a transport source delivers to a screen: changes in connection state,
 * transport info, location, selected device and album artwork, plus errors.
 */
package com.daltevo.twoplayer;

import android.graphics.drawable.Drawable;

import com.daltevo.twoplayer.AVTransportService.TransportInfo;
import com.daltevo.twoplayer.AVTransportService.TransportState;

public interface TransportControlObserver
{
    void onTransportStateChanged(TransportState state);
    void onTransportInfoChanged(TransportInfo info);
    void onLocationChanged(String deviceUrl, String title);
    void onError(Exception exception);
    void onSelectedDeviceChanged(String id);
    void onAlbumArtworkChanged(Drawable art);
}
