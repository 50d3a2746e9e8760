/*
 * Host-not-found error whose message fills the localized format string with the host name. That
 * name stays available through getHostName.
 */
package com.daltevo.smb;

import android.content.Context;

import com.daltevo.netcaster.R;

public class SmbHostNotFoundException extends SmbException {

    SmbHostNotFoundException(Context context, String hostName) {
        super(String.format(context.getString(R.string.host_not_found_1host), hostName));
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
    private final String hostName;
}
