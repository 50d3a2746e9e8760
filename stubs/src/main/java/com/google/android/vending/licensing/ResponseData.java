// Stand-in for the Play licensing library's ResponseData (com.google.android.vending.licensing), which
// no registry serves. Written from its caller (DownloadSubtitlesDataModel, which reads only `extra`).
package com.google.android.vending.licensing;

/**
 * A signed licence server response: "fields:extra", where extra is a URL query string
 * (for instance GT=time).
 */
public class ResponseData {
    public String extra;

    /**
     * Splits a response at its first ':'; a response without one has empty extras. Null gives null.
     */
    public static ResponseData parse(String responseData) {
        if (responseData == null)
            return null;
        ResponseData data = new ResponseData();
        int colon = responseData.indexOf(':');
        data.extra = colon < 0 ? "" : responseData.substring(colon + 1);
        return data;
    }
}
