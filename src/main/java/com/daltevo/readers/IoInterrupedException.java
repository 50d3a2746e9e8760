/*
 * Exception whose message is the fixed localized interrupted-I/O text from resources.
 */
package com.daltevo.readers;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.netcaster.R;

public class IoInterrupedException extends LocalizedIoException {

	public IoInterrupedException(Context context) {
		super(context.getString(R.string.io_interrupted));
	}
}
