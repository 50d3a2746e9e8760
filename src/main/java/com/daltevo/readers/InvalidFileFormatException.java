/*
 * Exception for content in an unexpected format, carrying a localized message: the default
 * bad-format text or a string resource the caller picks.
 */
package com.daltevo.readers;

import android.content.Context;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.netcaster.R;

public class InvalidFileFormatException extends LocalizedIoException {

	public InvalidFileFormatException(Context context) {
		super(context.getString(R.string.error_bad_file_format));
	}
	
	public InvalidFileFormatException(Context context, int messageId) {
		super(context.getString(messageId));
	}
}
