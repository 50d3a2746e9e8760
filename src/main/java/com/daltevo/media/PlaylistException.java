/*
 * Checked exception for playlist failures; the Context overloads read the message from a string
 * resource ID, and the others take text directly.
 */
package com.daltevo.media;

import android.content.Context;

public class PlaylistException extends Exception {

	private static final long serialVersionUID = 6477298855917567943L;
	
	public PlaylistException(Context context, int resId) {
		super(context.getString(resId));
	}

	public PlaylistException(Context context, int resId, Throwable e) {
		super(context.getString(resId), e);
	}

	public PlaylistException(String message) {
		super(message);
	}

	public PlaylistException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
