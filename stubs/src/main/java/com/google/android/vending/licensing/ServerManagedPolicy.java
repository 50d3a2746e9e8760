// Stand-in for the Play licensing library's ServerManagedPolicy (com.google.android.vending.licensing),
// which no registry serves. Written from its callers (MyLicenseChecker, DownloadSubtitlesDataModel,
// which reads this class's preferences file by name).
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last answer of the licence server in obfuscated preferences and allows use only after
 * a LICENSED answer. Signed data that comes with an answer goes to onDataReceived.
 */
public class ServerManagedPolicy implements Policy {
    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    protected PreferenceObfuscator mPreferences;
    private int lastResponse;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        try {
            lastResponse = Integer.parseInt(
                    mPreferences.getString(PREF_LAST_RESPONSE, String.valueOf(NOT_LICENSED)));
        } catch (NumberFormatException e) {
            lastResponse = NOT_LICENSED;
        }
    }

    @Override
    public void processServerResponse(int response, String signedData, String signature) {
        lastResponse = response;
        mPreferences.putString(PREF_LAST_RESPONSE, String.valueOf(response));
        mPreferences.commit();
        if (signedData != null) {
            onDataReceived(response, signedData, signature);
        }
    }

    /**
     * Called with the server's signed response data; subclasses keep it.
     */
    public void onDataReceived(int responseCode, String data, String signature) {
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
