/*
 * Checked HTTP exception that carries a numeric status code, with constants for the codes it is
 * thrown with.
 */
package com.daltevo.httpserver;

public class HttpErrorException extends HttpException {

	public static final int FORBIDDEN_ERROR = 403;
	public static final int NOT_FOUND_ERROR = 404;
	public static final int BAD_REQUEST_ERROR = 400;
	public static final int NOT_IMPLEMENTED_ERROR = 501;
	public static final int UNAUTHORIZED_ERROR = 401;
	public static final int BAD_GATEWAY_ERROR = 502;
	public static final int REQUEST_RANGE_NOT_VALID = 416;
	public static final int METHOD_NOT_ALLOWED_ERROR = 405;
	public static final int PRECONDITION_FAILED_ERROR = 412;
	public static final int SERVICE_UNAVAILALBE_ERROR = 503;
	public static final int INTERNAL_SERVER_ERROR = 500;
	private int code;
	private static final long serialVersionUID = 4936443759460899228L;

	/**
	 * The message comes from HttpStatus.codeToMessage. For example, new HttpErrorException(404)
	 * gets the standard phrase for 404, and getCode() returns 404.
	 */
	public HttpErrorException(int errorCode) {
		super(HttpStatus.codeToMessage(errorCode));
		this.code = errorCode;
	}

	/**
	 * The message is free text; the code is kept separately for building the response.
	 */
	public HttpErrorException(int errorCode, String message) {
		super(message);
		this.code = errorCode;
	}

	public int getCode() {
		return code;
	}

}
