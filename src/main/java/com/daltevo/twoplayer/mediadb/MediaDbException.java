package com.daltevo.twoplayer.mediadb;

/**
 * Unchecked exception with a reason and an optional cause, so callers need not declare it.
 */
public class MediaDbException extends RuntimeException
{
	private static final long serialVersionUID = -8348141478645634554L;

	public MediaDbException(String reason, Throwable innerException) {
		super(reason, innerException);
	}

	public MediaDbException(String reason) {
		super(reason);
	}

}
