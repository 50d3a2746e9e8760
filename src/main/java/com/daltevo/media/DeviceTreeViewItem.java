/*
 * Wraps a ClientDeviceInfo as a tree view container node, taking its label, service URL, icon
 * resource and device ID from the device info, and always reporting the folder icon, content type
 * "container", node ID "0" and no path.
 */
package com.daltevo.media;

import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.TreeViewItem;

public class DeviceTreeViewItem extends TreeViewItem
{
  ClientDeviceInfo deviceInfo;

  public DeviceTreeViewItem(ClientDeviceInfo deviceInfo)
  {
    this.deviceInfo = deviceInfo;
    setText(deviceInfo.getFriendlyName());
  }

  @Override
  public String getServiceUrl()
  {
    return deviceInfo.getUrlBase();
  }

  @Override
  public ArtworkResource getIconUrl()
  {
    return deviceInfo.getIconResource();
  }

  public String getDeviceID()
  {
    return deviceInfo.getDeviceId();
  }

  @Override
  public boolean isContainer()
  {
    return true;
  }

  @Override
  public String getContentType()
  {
    return "container";
  }

  @Override
  public int getIconResourceID()
  {
    return R.drawable.tv_folder;
  }

  @Override
  public String getNodeID()
  {
    // Every device item reports node "0", whichever device it wraps.
    return "0";
  }

  @Override
  public String getPath()
  {
    return null;
  }

}
