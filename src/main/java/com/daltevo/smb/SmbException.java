/*
 * Base SMB error with a user-facing message, built either from a ready string or by resolving an
 * Android string resource through a Context. Each form can optionally wrap a cause.
 */
package com.daltevo.smb;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;

public class SmbException extends LocalizedIoException {
    public SmbException(String message) {
        super(message);
    }

    public SmbException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbException(Context context, int messageResourceId) {
        super(context.getString(messageResourceId));
    }

    public SmbException(Context context, int messageResourceId, Throwable cause) {
        super(context.getString(messageResourceId),cause);
    }
}
