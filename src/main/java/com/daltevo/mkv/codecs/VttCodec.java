/*
 * Passes WebVTT through: the track's private data becomes the header, each block's payload is the
 * cue text, and block addition 1, when present, supplies the settings after the timing.
 */
package com.daltevo.mkv.codecs;

import android.content.Context;

import com.daltevo.mkv.io.BlockMore;
import com.daltevo.mkv.io.DataBlock;

import java.io.UnsupportedEncodingException;

public class VttCodec extends SubtitleDecoder {

    public VttCodec(Context context) {
    }

    @Override
    public String getPreamble(byte[] private_data) {
        // Unlike bytesToString, the whole private data is decoded with no NUL cut; the base header
        // is used only if decoding throws.
        try {
            return new String(private_data, 0, private_data.length, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return super.getPreamble(private_data);
        }
    }

    @Override
    public String getExtras(DataBlock block) {
        if (block.getAdditionById(1) == null) {
            return null;
        }
        // Decoded up to its first NUL, then trailing CR and LF are stripped, e.g. "line:0\r\n"
        // gives "line:0".
        String ext = bytesToString(block.getAdditionById(1));
        int j = ext.length();
        return trimEnd(ext);
    }

    // Strips trailing NUL, CR and LF characters.
    private static String trimEnd(String res) {
        int j ;

        // j walks back over strippable characters, so an all-strippable string yields an empty
        // string.
        for (j = res.length(); j > 0; j--) {
            char c = res.charAt(j - 1);
            if (c == 0 || c == '\n' || c == '\r') {
                continue;
            }
            break;
        }

        if (j == res.length()) {
            return res;
        }

        return res.substring(0, j);
    }

    @Override
    public String getVttText(DataBlock block, long maxEndMs) {
        return bytesToString(block.getData());
    }
}
