// Stand-in for the Play licensing library's PreferenceObfuscator (com.google.android.vending.licensing),
// which no registry serves. Written from its callers (MyLicenseChecker, DownloadSubtitlesDataModel).
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * SharedPreferences whose string values pass through an Obfuscator. Writes are collected and
 * stored by commit().
 */
public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    public void putString(String key, String value) {
        if (editor == null)
            editor = preferences.edit();
        editor.putString(key, obfuscator.obfuscate(value, key));
    }

    /**
     * A missing value, or one that cannot be read back, gives defValue.
     */
    public String getString(String key, String defValue) {
        String stored = preferences.getString(key, null);
        if (stored == null)
            return defValue;
        String value = obfuscator.unobfuscate(stored, key);
        return value != null ? value : defValue;
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
