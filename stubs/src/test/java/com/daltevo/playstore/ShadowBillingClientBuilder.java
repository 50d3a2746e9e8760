/*
 * Stand-in registration: under a test that names this shadow in @Config(shadows=...),
 * BillingClient.newBuilder(...).build() gives the Play store stand-in StoreBillingClient instead of
 * the client that would bind the store's billing service (not on this machine).
 */
package com.daltevo.playstore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StoreBillingClient(listener);
    }

    @Resetter
    public static void reset() {
        StoreBillingClient.purchases.clear();
    }
}
