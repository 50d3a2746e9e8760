/*
 * A menu tree entry for the local device, built with the local UPnP URL and node "0", whose icon
 * LocalMediaItemProvider picks on each call.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.netcaster.R;

public class LocalDeviceTreeViewItem extends MenuTreeViewItem
{
  Context context;

  public LocalDeviceTreeViewItem(Context context)
  {
    super(context, R.string.local_device_display_name, "local://./upnp", "0");
    // Keeps only the application context, which outlives any Activity passed in.
    this.context = context.getApplicationContext();
  }

  @Override
  protected void onDelayLoadChildren()
  {
    // delay load not needed for this tree view item
  }

  @Override
  public int getIconResourceID()
  {
    return LocalMediaItemProvider.getLocalDeviceIconID(context);
  }
}
