/*
 * Chooses the IMediaItemProvider for a device ID. The directory overloads delegate the lookup to a
 * NetworkDeviceDirectory, and the overload taking only a context and an item uses the
 * DataModelFragment instance as that directory. The ClientDeviceInfo overload instead builds a new
 * provider by the kind of ID: a playlist ID, the local-device ID, an SMB ID, or otherwise UPnP.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.media.providers.UpnpMediaProvider;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.upnp.UpnpException;

public class MediaProvider
{
  public static IMediaItemProvider getMediaProvider(Context context, NetworkDeviceDirectory networkDirectory, MediaItem item)
  {
    String deviceID = item.getDeviceID();
    
    return getMediaProvider(context, networkDirectory, deviceID);
  }

  public static IMediaItemProvider getMediaProvider(Context context, NetworkDeviceDirectory networkDirectory, String deviceID)
  {
    return networkDirectory.getMediaProvider(deviceID);
  }

  public static IMediaItemProvider getMediaProvider(Context context, String deviceID, final ClientDeviceInfo clientInfo) throws UpnpException
  {
    if (isPlaylistDevice(deviceID))
    {
      return new PlaylistMediaProvider(context);
    }
    else if ("$localDevice$".equals(deviceID))
    {
      return new LocalMediaItemProvider();
    }
    else if (SmbMediaItemProvider.isSmbDeviceId(deviceID))
    {
      return new SmbMediaItemProvider(context, deviceID);
    }
    else
    {
      return new UpnpMediaProvider(context, clientInfo);
    }
  }

  public static IMediaItemProvider getMediaProvider(Context context, MediaItem item)
  {
    DataModelFragment dataModel = DataModelFragment.getInstance(context);
    
    return getMediaProvider(context, dataModel, item);
  }

  /**
   * deviceID must be non-null, since equals is called on it.
   */
  public static boolean isPlaylistDevice(String deviceID)
  {
    return deviceID.equals(PlaylistMediaProvider.PLAYLIST_PROVIDER_DEVICE_ID);
  }
}
