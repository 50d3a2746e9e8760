/*
 * Declares one method, clearStatusMessage, for implementing types; it defines no behavior.
 */
package com.daltevo.twoplayer;

public interface PanelWithStatusMessage {
	public void clearStatusMessage();
}
