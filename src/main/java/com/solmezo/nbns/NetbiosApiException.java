/*
 * An IOException carrying an ErrorCode, so callers can tell kinds of NetBIOS failure apart while
 * still catching it as an ordinary I/O error.
 */
package com.solmezo.nbns;

import java.io.IOException;

public class NetbiosApiException extends IOException {
	public enum ErrorCode {
		InvalidFormat,
		NotFound,
		ServerError,
		Cancelled,
		NoResponse

	}

	/**
	 * It is set only by the constructors; the two-argument form passes a null cause.
	 */
	private ErrorCode errorCode;

	public NetbiosApiException(String message,ErrorCode errorCode, Throwable innerException) {
		super(message,innerException);
		this.errorCode = errorCode;
	}
	public NetbiosApiException(String message, ErrorCode errorCode){
		this(message,errorCode,null);
	}
	/// <summary>
	/// Gets the error code.
	/// </summary>
	/// <value>
	/// The error code.
	/// </value>
	public ErrorCode getErrorCode() {
        return errorCode;
    }
}
