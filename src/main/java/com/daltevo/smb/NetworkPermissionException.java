/*
 * An SmbException whose message is the localized permission-denied string, with the original
 * failure kept as its cause.
 */
package com.daltevo.smb;

import android.content.Context;

import com.daltevo.netcaster.R;

public class NetworkPermissionException extends SmbException {
    public NetworkPermissionException(Context context, Throwable cause) {
        super(context.getString(R.string.permission_denied_error),cause);
    }
}
