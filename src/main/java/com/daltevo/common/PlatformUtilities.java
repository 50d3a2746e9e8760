/*
 * Picks an IPlatformUtilities implementation by the running SDK level, testing the newest
 * threshold first so each device gets the most specific one.
 */
package com.daltevo.common;

import android.os.Build;

public class PlatformUtilities {
  private PlatformUtilities()
  {
  }

  public static IPlatformUtilities create() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new IcsPlatformUtilities();
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return new HoneycombPlatformUtilities();
    }
    else {
      return new BasePlatformUtilities();
    }
  }
}
