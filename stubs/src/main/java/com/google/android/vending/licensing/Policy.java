// Stand-in for the Play licensing library's Policy (com.google.android.vending.licensing), which no
// registry serves. Written from its callers (MyLicenseChecker through LicenseChecker).
package com.google.android.vending.licensing;

/**
 * Decides from the licence server's answers whether the app may be used.
 */
public interface Policy {
    /** The server's answers. */
    int LICENSED = 1;
    int NOT_LICENSED = 2;

    void processServerResponse(int response, String signedData, String signature);

    boolean allowAccess();
}
