package com.daltevo.media;

import android.content.Context;

import com.daltevo.netcaster.R;

/**
 * Thrown if a Media Item Provider can't find the specified device.
 */
public class DeviceNotFoundException extends Exception {
    /**
     * The message is the localized device-not-found string from the given context.
     */
    public DeviceNotFoundException(Context context) {
        super(context.getString(R.string.device_not_found_error));
    }
}
