/*
 * Base for codecs that turn container subtitle blocks into WebVTT text. writeVttCue produces one
 * cue: getVttTime builds the timing line from the block's start and duration, an optional settings
 * string from getExtras follows it, and then comes the payload from getVttText, which each
 * subclass supplies. Subclasses may also override getPreamble, getStartTimeMs and getDurationMs.
 * The static helpers escape markup characters, decode NUL-terminated UTF-8, and render an
 * ExoPlayer Cue's layout fields as WebVTT cue settings.
 */
package com.daltevo.mkv.codecs;

import com.google.android.exoplayer2.text.Cue;
import com.daltevo.mkv.io.DataBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public abstract class SubtitleDecoder {

    /**
     * Replaces every non-overlapping match, scanning left to right; when find is absent the same
     * instance is returned. For example "a&b&" with "&" to "&amp;" gives "a&amp;b&amp;": each
     * match appends the text before it plus the replacement, then resumes just past the match.
     */
    static String replaceText(String cur, String find, String replace) {
        if (cur.indexOf(find) != -1) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < cur.length(); ) {

                int j = cur.indexOf(find, i);
                if (j == -1) {
                    sb.append(cur, i, cur.length());
                    i = cur.length();
                    continue;
                }

                sb.append(cur, i, j);
                sb.append(replace);
                i = j + find.length();
            }

            cur = sb.toString();
        }
        return cur;
    }

    /**
     * "&" must be replaced first; otherwise the "&" inside the "&gt;" and "&lt;" it just produced
     * would be escaped again into "&amp;gt;".
     */
    protected static String escapeText(String str) {
        str = replaceText(str, "&", "&amp;");
        str = replaceText(str, ">", "&gt;");
        str = replaceText(str, "<", "&lt;");
        return str;
    }

    // Decodes UTF-8 text up to the first NUL byte.
    protected static String bytesToString(byte[] buffer) {
        // With no NUL the whole buffer is decoded, and an empty buffer gives an empty string.
        int maxlen = buffer.length;
        for (int ii = 0; ii < buffer.length; ii++) {
            if (buffer[ii] == 0) {
                maxlen = ii;
                break;
            }
        }
        String s = "";
        // If the charset lookup throws, the empty string is returned instead.
        try {
            s = new String(buffer, 0, maxlen, "UTF8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return s;
    }

    private long defaultDuration;

    /**
     * The default header ignores the track's private data; VttCodec overrides this to use that
     * data.
     */
    public String getPreamble(byte[] private_data) {
        return "WEBVTT\n";
    }

    public void setDefaultDuration(long defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public long getDefaultDuration() {
        return defaultDuration;
    }

    public abstract String getVttText(DataBlock block, long maxEndMs);

    public String getVttTime(DataBlock block) {
        return getVttTime(block, Long.MAX_VALUE);
    }

    /**
     * The end is start plus duration, clamped to maxEndMs; e.g. start 1000, duration 5000 and
     * maxEndMs 4000 give "00:00:01.000 --> 00:00:04.000".
     */
    public String getVttTime(DataBlock block, long maxEndMs) {
        StringBuilder res = new StringBuilder(30);
        long startTimeMs = getStartTimeMs(block);
        long endTimeMs = startTimeMs + getDurationMs(block);

        if (endTimeMs > maxEndMs) {
            endTimeMs = maxEndMs;
        }

        appendVttTime(res, startTimeMs);
        res.append(" --> ");
        appendVttTime(res, endTimeMs);

        return res.toString();
    }

    // Formats as hh:mm:ss.mmm
    protected void appendVttTime(StringBuilder res, long timeMs) {
        // Example: 3723456 ms splits into 456 ms, 3 s, 2 min and 1 h, giving "01:02:03.456".
        int ms = (int) (timeMs % 1000);
        timeMs = timeMs / 1000;
        int ss = (int) (timeMs % 60);
        timeMs = timeMs / 60;
        int mm = (int) (timeMs % 60);
        timeMs = timeMs / 60;
        int hh = (int) (timeMs);

        appendDigits(res, hh);
        res.append(':');
        appendDigits(res, mm);
        res.append(':');
        appendDigits(res, ss);
        res.append('.');
        res.append((char) ('0' + ((ms / 100 % 10))));
        res.append((char) ('0' + ((ms / 10 % 10))));
        res.append((char) ('0' + ((ms % 10))));
    }

    /**
     * Writes exactly two characters, the tens and units digits of i, so 7 becomes "07".
     */
    private void appendDigits(StringBuilder str, int i) {
        int c = '0';
        c += ((i / 10 % 10));
        str.append((char) c);
        c = '0';
        c += ((i % 10));
        str.append((char) c);
    }

    /**
     * Subclasses can override this and getDurationMs to change timing; by default both come from
     * the block.
     */
    protected long getStartTimeMs(DataBlock block) {
        return block.getTimeMs();
    }

    protected long getDurationMs(DataBlock block) {
        return block.getDurationMs();
    }

    /**
     * Emits the timing line with optional settings, then the text, then a blank line separating it
     * from the next cue. The timing line uses the one-argument getVttTime, so maxEndMs reaches
     * only getVttText.
     */
    public void writeVttCue(Writer vtt, DataBlock block, long maxEndMs) throws IOException {
        vtt.write(getVttTime(block));
        String segExtras = getExtras(block);
        if (segExtras != null) {
            vtt.write(' ');
            vtt.write(segExtras);
        }
        vtt.write("\n");
        vtt.write(getVttText(block, maxEndMs));
        vtt.write("\n\n");
    }

    /**
     * Null means the timing line gets no settings; a non-null value is written after one space.
     */
    public String getExtras(DataBlock block) {
        return null;
    }

    /**
     * Each helper writes its own leading space, so settings follow the timing in the order line,
     * position, size, align; unset fields write nothing.
     */
    protected static void writeExtras(Writer writer, Cue cue) throws IOException {
        writeLineExtra(writer, cue);

        writePositionExtra(writer, cue);

        writeSizeExtra(writer, cue);

        writeAlign(writer, cue);
    }

    private static void writeSizeExtra(Writer writer, Cue cue) throws IOException {
        if (cue.size != Cue.DIMEN_UNSET) {
            writer.write(" size:");
            // Size is a fraction written as a percent, so 0.5 gives " size:50.0%".
            writer.write(Float.toString(cue.size * 100f));
            writer.write("%");
        }
    }

    private static void writePositionExtra(Writer writer, Cue cue) throws IOException {
        if (cue.position != Cue.DIMEN_UNSET) {
            writer.write(" position:");
            writer.write((cue.position * 100f) + "%");
            // Anchor values other than these three add no suffix.
            switch (cue.positionAnchor) {
                case Cue.ANCHOR_TYPE_START:
                    writer.write(",line-left");
                    break;
                case Cue.ANCHOR_TYPE_MIDDLE:
                    writer.write(",center");
                    break;
                case Cue.ANCHOR_TYPE_END:
                    writer.write(",line-right");
                    break;
            }
        }
    }

    private static void writeAlign(Writer writer, Cue cue) throws IOException {
        if (cue.textAlignment == null) {
            return;
        }
        // ALIGN_NORMAL and any unlisted value both map to start.
        switch (cue.textAlignment) {
            case ALIGN_OPPOSITE:
                writer.write(" align:end");
                break;
            case ALIGN_CENTER:
                writer.write(" align:center");
                break;
            case ALIGN_NORMAL:
            default:
                writer.write(" align:start");
                break;
        }
    }

    private static void writeLineExtra(Writer writer, Cue cue) throws IOException {
        if (cue.lineType == Cue.TYPE_UNSET) {
            return;
        }
        writer.write(" line:");
        writeLinePosition(writer, cue);
        // Without an anchor only the line value is written, e.g. " line:50.0%".
        if (cue.lineAnchor == Cue.TYPE_UNSET) {
            return;
        }
        switch (cue.lineAnchor) {
            case Cue.ANCHOR_TYPE_END:
                writer.write(",end");
                break;
            case Cue.ANCHOR_TYPE_MIDDLE:
                writer.write(",center");
                break;
            case Cue.ANCHOR_TYPE_START:
                writer.write(",start");
                break;
        }
    }

    private static void writeLinePosition(Writer writer, Cue cue) throws IOException {
        // Fraction lines become percents (0.5 gives "50.0%"). Other values are truncated to an
        // int, with one subtracted first when below 1, so 3.0 gives "3", 0.0 gives "-1" and -1.0
        // gives "-2".
        if (cue.lineType == Cue.LINE_TYPE_FRACTION) {
            writer.write((cue.line * 100f) + "%");
        } else if (cue.line < 1f) {
            writer.write(Integer.toString((int) (cue.line - 1f)));
        } else {
            writer.write(Integer.toString((int) cue.line));
        }
    }
}
