/*
 * Lets a container switch its children's drawing cache on or off.
 */
package com.daltevo.twoplayer.xcontrols;

public interface WorkspaceChild {
  void setWorkspaceChildrenDrawnWithCacheEnabled(boolean value);
}
