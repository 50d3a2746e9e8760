// Stand-in for the Play licensing library's util.URIQueryDecoder (com.google.android.vending.licensing),
// which no registry serves. Written from its caller (DownloadSubtitlesDataModel).
package com.google.android.vending.licensing.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Puts the name=value pairs of a URI's query into a map, URL-decoded. A pair that cannot be
 * decoded is skipped.
 */
public class URIQueryDecoder {
    public static void DecodeQuery(URI uri, Map<String, String> params) {
        String query = uri.getRawQuery();
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // skipped
            }
        }
    }
}
