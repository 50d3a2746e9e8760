// Stand-in for the Play licensing library's LicenseCheckerCallback (com.google.android.vending.licensing),
// which no registry serves. Written from its caller (MyLicenseChecker).
package com.google.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
