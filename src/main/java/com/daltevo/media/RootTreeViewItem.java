/*
 * Serves as the root of a device tree: it starts with the local device at index 0, and addDevice
 * inserts each further device after it in case-insensitive name order.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.TreeViewItem;

public class RootTreeViewItem extends TreeViewItem {
  public RootTreeViewItem(Context context) {
    super();
    addDevice(ClientDeviceInfo.getLocalDeviceInfo(context));
  }

  public void addDevice(ClientDeviceInfo info) {
    TreeViewItem newItem = new DeviceTreeViewItem(info);
    String name = newItem.getText();

    // Scans from index 1 past every name that compares equal or lower, so ties go after existing
    // entries. With Alpha and Delta present, beta lands between them at index 2.
    int idx = 0;
    if (this.getChildCount() != 0) {
      TreeViewItem []devices = this.getChildren();
      // The local device is first in the list
      for (idx = 1; idx < this.getChildCount() &&
              name.compareToIgnoreCase(((DeviceTreeViewItem)devices[idx]).getText()) >= 0; idx++) {
      }
    }

    addChild(newItem, idx);
  }

  /**
   * Removes only the first match after index 0; an unknown ID changes nothing.
   */
  public void removeDevice(String deviceId) {
    TreeViewItem []devices = this.getChildren();
    // The local device is first in the list and can not be removed.
    for (int idx = 1; idx < devices.length; idx++) {
      if (((DeviceTreeViewItem)devices[idx]).getDeviceID().equals(deviceId)) {
        removeChild(idx);
        return;
      }
    }
  }

  @Override
  protected void onDelayLoadChildren() {
  }

  @Override
  public String getServiceUrl() {
    return null;
  }

  @Override
  public String getNodeID() {
    return null;
  }

  @Override
  public String getPath() {
    return "/";
  }

  @Override
  public String getContentType() {
    return "container";
  }

  @Override
  public int getIconResourceID() {
    return R.mipmap.ic_launcher;
  }

  @Override
  public boolean isContainer() {
    return true;
  }
}
