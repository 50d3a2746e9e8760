/*
 * Builds an ExoPlayer user-agent string from the app context and a fixed product name.
 */
package com.daltevo.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

public class ExoUtils {
    public static String getUserAgent(Context context) {
        return Util.getUserAgent(context, "com.daltevo.NetPlayer");
    }
}
