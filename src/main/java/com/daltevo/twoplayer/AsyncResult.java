/*
 * Carries a message with an int level. The three constants and factory methods give negative
 * levels for panel, toast and dialog errors, while the constructor accepts any level.
 */
package com.daltevo.twoplayer;

public class AsyncResult {
	public static final int PANEL_ERROR = -1;
	public static final int TOAST_ERROR = -2;
	public static final int DIALOG_ERROR = -3;
	int level;
	String message;
	public static AsyncResult MakeToastError(String message) {
		return new AsyncResult(TOAST_ERROR,message);
	}
	public static AsyncResult MakeDialogError(String message) {
		return new AsyncResult(DIALOG_ERROR,message);
	}
	public static AsyncResult MakePanelError(String message) {
		return new AsyncResult(PANEL_ERROR,message);
	}
	public AsyncResult(int level, String message) {
		this.level = level;
		this.message = message;
	}
	public int getLevel() {
		return level;
	}
	public String getMessage() {
		return message;
	}
};
