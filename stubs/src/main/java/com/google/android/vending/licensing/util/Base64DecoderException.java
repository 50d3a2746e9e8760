// Stand-in for the Play licensing library's util.Base64DecoderException (com.google.android.vending.licensing),
// which no registry serves. Written from its caller (DownloadSubtitlesDataModel).
package com.google.android.vending.licensing.util;

/**
 * Thrown by Base64.decode for text that is not Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
