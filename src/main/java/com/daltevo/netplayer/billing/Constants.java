/*
 * Holds the license SKU and the SKU list that querySkuDetails requests.
 */
package com.daltevo.netplayer.billing;

public class Constants {

	public static String TWOPLAYER_LICENSE_SKU = "twoplayer_license";

	public static String[] BILLING_SKUS = { TWOPLAYER_LICENSE_SKU };
}
