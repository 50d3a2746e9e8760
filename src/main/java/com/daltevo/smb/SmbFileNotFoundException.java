/*
 * Not-found error that uses the localized file-not-found message and keeps the missing SmbPath for
 * callers to inspect.
 */
package com.daltevo.smb;

import android.content.Context;

import com.daltevo.netcaster.R;

public class SmbFileNotFoundException extends SmbException {
    SmbFileNotFoundException(Context context, SmbPath path) {
        super(context.getString(R.string.error_file_not_found));
        this.path = path;
    }

    private final SmbPath path;
    public SmbPath getPath() { return this.path;}


}
