// Stand-in for the Play licensing library's LicenseChecker (com.google.android.vending.licensing), which
// no registry serves, and for the Play store's licence server behind it, which is not here.
// Written from its caller (MyLicenseChecker). The stand-in server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the licence server about this app, hands the answer to the policy and reports the policy's
 * decision to the callback on the main thread (the callers show dialogs from it). The server here
 * answers NOT_LICENSED, with no signed data, every time.
 */
public class LicenseChecker {
    private final Policy policy;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (destroyed)
            return;
        int response = queryServer();
        policy.processServerResponse(response, null, null);
        boolean allowed = policy.allowAccess();
        mainHandler.post(() -> {
            if (allowed) {
                callback.allow(response);
            } else {
                callback.dontAllow(response);
            }
        });
    }

    /** The licence server stand-in: it refuses. */
    private int queryServer() {
        return Policy.NOT_LICENSED;
    }

    public synchronized void onDestroy() {
        destroyed = true;
    }
}
