package com.daltevo.mkv.codecs;

import android.content.Context;

import com.daltevo.mkv.io.DataBlock;

/**
 * SSA/ASS subtitle blocks. In Matroska each block holds one dialogue line as
 * "ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text" (the timing comes from
 * the block). The text is written as a WebVTT payload: override tags in braces are dropped, \N
 * and \n become line breaks and \h a non-breaking space.
 */
public class SsaCodec extends SubtitleDecoder {

    private static final int TEXT_FIELD_INDEX = 8;

    public SsaCodec(Context context) {
    }

    @Override
    public String getVttText(DataBlock block, long maxEndMs) {
        String line = bytesToString(block.getData());
        int start = 0;
        for (int field = 0; field < TEXT_FIELD_INDEX; field++) {
            int comma = line.indexOf(',', start);
            if (comma == -1) {
                // Not a Matroska dialogue line: the whole block is the text.
                start = 0;
                break;
            }
            start = comma + 1;
        }
        return convertText(line.substring(start));
    }

    static String convertText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '{') {
                int close = text.indexOf('}', i);
                if (close != -1) {
                    i = close;
                    continue;
                }
            }
            if (c == '\\' && i + 1 < n) {
                char next = text.charAt(i + 1);
                if (next == 'N' || next == 'n') {
                    sb.append('\n');
                    i++;
                    continue;
                }
                if (next == 'h') {
                    sb.append('\u00a0');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return escapeText(sb.toString().trim());
    }
}
