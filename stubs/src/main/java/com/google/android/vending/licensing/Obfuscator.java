// Stand-in for the Play licensing library's Obfuscator (com.google.android.vending.licensing), which
// no registry serves. Written from its callers (MyLicenseChecker, DownloadSubtitlesDataModel).
package com.google.android.vending.licensing;

/**
 * Turns values into a form kept in preferences and back. unobfuscate returns null for a value it
 * cannot read back (written with another key, or altered).
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key);
}
