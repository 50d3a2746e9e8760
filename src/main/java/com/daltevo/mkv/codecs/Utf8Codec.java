/*
 * Treats each block's payload as plain UTF-8 cue text cut at the first NUL, keeping the default
 * WebVTT header and timing.
 */
package com.daltevo.mkv.codecs;

import android.content.Context;

import com.daltevo.mkv.io.DataBlock;

public class Utf8Codec extends SubtitleDecoder {

    public Utf8Codec(Context context) {
    }

    @Override
    public String getVttText(DataBlock block, long maxEndMs) {
        return bytesToString(block.getData());
    }
}
