package com.daltevo.netcaster;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltevo.twoplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "twoplayertrial";
  public static final int VERSION_CODE = 300017;
  public static final String VERSION_NAME = "3.0.17";
}
