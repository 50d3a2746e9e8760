/*
 * Host calls for selecting a screen, checking a lock flag, and setting wallpaper offsets.
 */
package com.daltevo.twoplayer.xcontrols;

import android.os.IBinder;

public interface WorkspaceHost {
  void setScreen(int screen);
  boolean isWorkspaceLocked();
  void setWallpaperOffsets(IBinder windowToken, int screenIndex, int screenCount,
      float xOffset);  
}
