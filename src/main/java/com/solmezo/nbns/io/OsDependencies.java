package com.solmezo.nbns.io;

import android.os.SystemClock;

/**
 * Contains dependencies that cannot run on unit testing VM's.
 */
public class OsDependencies {
    public static long currentTimeMillis()
    {
        return SystemClock.uptimeMillis();
    }
    public static long ttlToMilliseconds(int seconds)
    {
        return seconds * 1000L;
    }
}
