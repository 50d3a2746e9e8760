package com.daltevo.netplayer.billing;

/**
 * The billing dialog that listeners are asked to show.
 */
public enum DialogState {
	None, TrialExpired, Purchasing, CannotContactServer, PurchasePending
}
