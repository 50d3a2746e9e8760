// Stand-in for the Play licensing library's util.Base64 (com.google.android.vending.licensing), which no
// registry serves. Written from its caller (DownloadSubtitlesDataModel).
package com.google.android.vending.licensing.util;

/**
 * Base64 decoding that reports bad input with a checked exception.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
