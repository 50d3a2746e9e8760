/*
 * Stand-in for the Play store's billing service behind com.android.billingclient's BillingClient,
 * which is not on this machine. Only tests register it (ShadowBillingClientBuilder). The store here
 * lists the products asked for and holds no purchase: it answers unpaid. Only a test's own call to
 * completePurchase(sku) marks the licence paid, as the store would once a buyer pays.
 */
package com.daltevo.playstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingClient extends BillingClient {
    private static StoreBillingClient latest;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The store account's purchases; ShadowBillingClientBuilder empties them after each test. */
    static final List<JSONObject> purchases = new ArrayList<>();
    private boolean ready;

    StoreBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        latest = this;
    }

    /** The client the app built last. */
    public static StoreBillingClient latest() {
        return latest;
    }

    /** The test's own call: the buyer pays for the product sku in the open purchase flow. */
    public void completePurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "order-" + (purchases.size() + 1))
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseState", 1)
                    .put("purchaseToken", "token-" + (purchases.size() + 1))
                    .put("acknowledged", false);
            purchases.add(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchaseList()));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private List<Purchase> purchaseList() {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : purchases) {
            try {
                list.add(new Purchase(json.toString(), ""));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    private JSONObject find(String token) {
        for (JSONObject json : purchases) {
            if (token.equals(json.optString("purchaseToken")))
                return json;
        }
        return null;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Setup always succeeds at once; the library client binds the store's billing service
        // first and can report failures.
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getConnectionState() {
        // Before startConnection this gives CLOSED, where the library gives DISCONNECTED.
        return ready ? ConnectionState.CONNECTED : ConnectionState.CLOSED;
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Every requested sku gets details with only id, type and title; the library
                // returns only products set up in the store, with prices.
                list.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.getSkuType()).put("title", sku).toString()));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        handler.post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // skuType is ignored, so purchases of every type come back; the library filters by type.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchaseList());
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = purchaseList();
        handler.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    /** Opens the store's purchase flow; it ends when the test calls completePurchase(). */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        // No purchase screen opens; the listener hears only of a test's completePurchase, whereas
        // the library reports each outcome, cancellations included.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        JSONObject json = find(params.getPurchaseToken());
        try {
            if (json != null)
                json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        int code = json != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(code)));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        JSONObject json = find(params.getPurchaseToken());
        purchases.remove(json);
        int code = json != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> l.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported, whatever the library would say.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
