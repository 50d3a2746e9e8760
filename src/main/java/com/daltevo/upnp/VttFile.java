/*
 * Reads WebVTT subtitle files cue by cue, checks them, measures their length, and converts SRT
 * subtitles to WebVTT. A VttFile wraps one UTF-8 reader whose header line is checked and used up
 * in the constructor. After that, read() scans for a timing line containing "-->", gathers the
 * lines after it through readBlock, and has VttSubtitle parse the timings into milliseconds.
 * getDuration and validateVtt call read() until it returns null. The static SRT path picks an
 * input charset from a byte order mark or a full UTF-8 scan, then rewrites index and timing lines
 * into the dotted WebVTT form. TextState, VttColor and processCommand track style switches from
 * backslash codes and map a colour to the nearest of eight named colours.
 */
package com.daltevo.upnp;

import android.util.Log;

import com.daltevo.common.StringReader;
import com.daltevo.common.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Owns one BufferedReader for its whole life, so callers must close it, which try-with-resources
 * does in getDuration and validateVtt.
 */
public class VttFile implements Closeable
{
    // The replacement character generated for bad UTF-8.
    private static final char REPLACEMENT_CHARACTER = 0xFFFD;

    // Non-breaking space.
    private static final char NBSP_CHAR = 0xA0;
    
    /**
     * Extends IOException so format errors pass through methods that only declare IOException,
     * such as the constructor and read().
     */
    private static class FileFormatException extends IOException
    {
        FileFormatException(String message)
        {
            super(message);
        }
    }

    /**
     * Thrown by validateVtt when cue text holds U+FFFD, which the UTF-8 InputStreamReader puts in
     * place of bytes it cannot decode.
     */
    public static class CharSetException extends Exception
    {
    }
    
    
    /**
     * One parsed cue: start and end times in milliseconds and its text, with lines joined by CRLF.
     */
    public static class VttSubtitle
    {
        private long start;
        private long end;
        private String text;

        VttSubtitle(long start, long end, String text)
        {
            this.start = start;
            this.end = end;
            this.text = text;
        }

        /**
         * Parsing stops after the end timestamp, so cue settings after it are ignored; for example
         * "00:01.500 --> 00:02.250 align:start" gives start 1500 and end 2250.
         */
        VttSubtitle(String line, String text) throws FileFormatException
        {
            StringReader reader = new StringReader(line);
            start = readTimeStamp(reader);
            readArrow(reader);
            end = readTimeStamp(reader);
            this.text = text;
        }

        private void readArrow(StringReader reader) throws FileFormatException
        {
            skipWhitespace(reader);
            readString(reader, "-->");
        }

        /**
         * Each character must match in order, and the first mismatch throws; nothing is pushed
         * back.
         */
        private void readString(StringReader reader, String s) throws FileFormatException
        {
            for (int i = 0; i < s.length(); i++)
                if (reader.read() != s.charAt(i))
                    throwFileFormatException();
        }

        private void skipWhitespace(StringReader reader)
        {
            while (reader.peek() == ' ' || reader.peek() == '\t')
                reader.read();
        }

        /**
         * Accepts both hh:mm:ss and mm:ss; in the short form the fields are shifted down and hours
         * become 0. Fraction digits weigh 100, 10 and 1, so "01:02.5" gives m=1, s=2, ms=500,
         * which is 62500.
         */
        private long readTimeStamp(StringReader reader) throws FileFormatException
        {
            skipWhitespace(reader);
            int h, m, s, ms;
            h = readNumber(reader);
            if (reader.read() != ':')
                throwFileFormatException();
            m = readNumber(reader);
            // Whether a second colon follows the middle number decides between the two- and
            // three-field forms.
            if (reader.peek() == ':')
            {
                reader.read();
                s = readNumber(reader);
            }
            else
            {
                s = m;
                m = h;
                h = 0;
            }
            ms = 0;
            if (reader.peek() == '.')
            {
                reader.read();
                // A dot needs at least one digit after it; any digits beyond the third are left
                // unread.
                if (!isDigit(reader.peek()))
                    throwFileFormatException();
                ms += (reader.read() - '0') * 100;
                if (isDigit(reader.peek()))
                {
                    ms += (reader.read() - '0') * 10;
                    if (isDigit(reader.peek()))
                        ms += (reader.read() - '0');
                }
            }
            return ms + s * 1000 + m * 60 * 1000 + h * 60 * 60 * 1000;
        }

        private static void throwFileFormatException() throws FileFormatException
        {
            throw new FileFormatException("Invalid file format.");
        }

        public long getStart()
        {
            return start;
        }

        public long getEnd()
        {
            return end;
        }

        public String getText()
        {
            return text;
        }

        private static boolean isDigit(int digit)
        {
            return digit >= '0' && digit <= '9';
        }
    }

    /**
     * Shared by read and readBlock, so reading a cue's text moves the same stream past those
     * lines.
     */
    private BufferedReader reader;

    /**
     * Returns the largest end time of any parsed cue, in milliseconds, so the cues do not need to
     * be in order; a file with no parseable cues gives 0.
     */
    public static long getDuration(File file) throws IOException
    {
        long duration = 0;
        try (VttFile vttFile = new VttFile(file))
        {
            while (true)
            {
                VttSubtitle s = vttFile.read();
                if (s == null)
                    break;
                if (s.getEnd() > duration)
                    duration = s.getEnd();
            }
        }
        return duration;
    }
    
    /**
     * The first line must start with "WEBVTT" once an optional U+FEFF is removed. On failure the
     * reader is closed here, because the caller never gets an object it could close;
     * FileFormatException lands in the same catch because it is an IOException.
     */
    public VttFile(File file) throws IOException
    {
        reader = new BufferedReader(
                new InputStreamReader(
                                new BufferedInputStream(new FileInputStream(file)), StandardCharsets.UTF_8));
        try
        {
            String line = reader.readLine();
            if (line == null)
                throwFormatException();
            // A UTF-8 byte order mark decodes to U+FEFF, and readLine keeps it at the start of the
            // first line.
            if (line.startsWith("\uFEFF"))
                line = line.substring(1);
            if (!line.startsWith("WEBVTT"))
                throwFormatException();
        }
        catch (IOException e)
        {
            Utility.safeClose(reader);
            throw e;
        }
    }

    /**
     * Passes only if at least one cue parses and no cue text contains U+FFFD; header and timing
     * lines are not checked for that character.
     */
    public static void validateVtt(File file) throws CharSetException, IOException
    {
        boolean found = false;
        try (VttFile vttFile = new VttFile(file))
        {
            while (true)
            {
                VttSubtitle s = vttFile.read();
                if (s == null)
                    break;
                found = true;
                if (containsIllegalCharacter(s.getText()))
                    throw new CharSetException();
            }
            // Thrown inside the try block, so the file is closed before the exception leaves.
            if (!found)
                throw new FileFormatException("Invalid file format.");
        }
    }

    private static boolean containsIllegalCharacter(String s)
    {
        return s.indexOf(REPLACEMENT_CHARACTER) != -1;
    }

    private void throwFormatException() throws FileFormatException
    {
        throw new FileFormatException("Invalid file format.");
    }

    /**
     * Returns the next cue, or null at end of file. Lines without "-->" (blank lines, cue
     * identifiers) are skipped. An overlong line found while scanning for a timing line is outside
     * the try, so it ends reading with FileFormatException.
     */
    public VttSubtitle read() throws IOException
    {
        while (true)
        {
            String line = reader.readLine();
            if (line == null)
                return null;
            if (line.length() >= 1000) // Reject overlong lines.
                throwFormatException();
            if (!line.contains("-->"))
                continue;
            try
            {
                // The text block is read before the timing is parsed, so a bad timing line still
                // uses up its text lines and they are not scanned again as candidate timing lines.
                String text = readBlock();
                return new VttSubtitle(line, text);
            }
            catch (Exception e)
            {
                // Any exception from readBlock or the timing parse, including an overlong text
                // line, is logged, and scanning continues with the next cue.
                Log.e("VttFile", "Error parsing subtitle timestamp: " + line);
            }
        }
    }

    /**
     * Style flags plus a changed marker; each setter sets the marker only when it really changes a
     * value, and resetChanged clears it.
     */
    private static class TextState
    {
        private boolean changed;
        
        public boolean isChanged()
        {
            return changed;
        }
        
        void resetChanged()
        {
            changed = false;
        }

        private boolean underline;
        public boolean isUnderline()
        {
            return underline;
        }

        public void setUnderline(boolean underline)
        {
            if (this.underline != underline)
            {
                this.underline = underline;
                changed = true;
            }
        }

        private boolean bold;

        public boolean isBold()
        {
            return bold;
        }

        public void setBold(boolean bold)
        {
            if (this.bold != bold)
            {
                this.bold = bold;
                changed = true;
            }
        }

        private boolean italic;

        public boolean isItalic()
        {
            return italic;
        }

        public void setItalic(boolean italic)
        {
            if (this.italic != italic)
            {
                this.italic = italic;
                changed = true;
            }
        }

        private boolean hasColor;

        public boolean hasColor()
        {
            return hasColor;
        }

        public void setHasColor(boolean hasColor)
        {
            if (this.hasColor != hasColor)
            {
                changed = true;
                this.hasColor = hasColor;
            }
        }

        private int color;

        public int getColor()
        {
            return color;
        }

        /**
         * Zero is ignored, which is also readColor's failure value; any real colour that differs
         * from the current one also turns on hasColor.
         */
        public void setColor(int color)
        {
            if (color == 0)
                return;
            if (this.color != color)
            {
                setHasColor(true);
                this.color = color;
                changed = true;
            }
        }

        private boolean hasBgColor;

        public boolean hasBgColor()
        {
            return hasBgColor;
        }

        public void setHasBgColor(boolean hasBgColor)
        {
            if (hasBgColor != this.hasBgColor)
            {
                this.hasBgColor = hasBgColor;
                changed = true;
            }
        }

        private int bgColor;

        public int getBgColor()
        {
            return bgColor;
        }

        public void setBgColor(int bgColor)
        {
            // A background of 0 turns hasBgColor off, unlike setColor, which ignores 0.
            if (this.bgColor != bgColor)
            {
                setHasBgColor(bgColor != 0);
                this.bgColor = bgColor;
                changed = true;
            }
        }

        /**
         * Appends the appropriate tags to the output text string to close the
         * last style.
         */
        public void closeState(StringBuilder buf)
        {
            // Italic is closed before bold, the reverse of openState's order, so the tags nest as
            // <b><i>...</i></b>; underline and colour emit no tags.
            if (italic)
                buf.append("</i>");
            if (bold)
                buf.append("</b>");
        }

        public void openState(StringBuilder buf)
        {
            if (bold)
                buf.append("<b>");
            if (italic)
                buf.append("<i>");
        }

        /**
         * The alpha byte is masked off, then the palette entry with the smallest distance wins; on
         * a tie the earlier entry stays. The palette is never empty and every distance is below
         * Integer.MAX_VALUE, so bestMatch is always set.
         */
        private String closestVttColorName(int color)
        {
            color = color & 0xFFFFFF;
            int l2Best = Integer.MAX_VALUE;
            VttColor bestMatch = null;
            for (int i = 0; i < vttColors.length; i++)
            {
                VttColor c = vttColors[i];
                int d2 = c.distance(color);
                if (d2 < l2Best)
                {
                    bestMatch = c;
                    l2Best = d2;
                }
            }
            return bestMatch.name;
        }

        /**
         * Copies the style and foreground colour fields but leaves the background fields and the
         * changed marker as they were.
         */
        public void copyFrom(TextState state)
        {
            bold = state.bold;
            italic = state.italic;
            underline = state.underline;
            color = state.color;
            hasColor = state.hasColor;
        }

    }

    /**
     * A palette entry with its colour packed as 0xRRGGBB.
     */
    private static class VttColor
    {
        private VttColor(String name, int r, int g, int b)
        {
            this.color = (r << 16) + (g << 8) + b;
            this.name = name;
        }

        private static int r(int color)
        {
            return (color >> 16) & 255;
        }

        private static int g(int color)
        {
            return (color >> 8) & 255;
        }

        private static int b(int color)
        {
            return color & 255;
        }

        public final int	color;
        public final String	name;

        /**
         * Scales the input so its brightest channel becomes 255 before taking the squared
         * distance, so hue counts rather than brightness. For example, 0x400000 scales to pure
         * red, distance 0 from "red", and a grey 0x404040 scales to white. Black has l = 0, so
         * every channel stays 0 and it matches "black".
         */
        public int distance(int c)
        {
            int l = Math.max(r(c), Math.max(g(c), b(c)));
            int dr = r(color) - saturate(r(c), l);
            int dg = g(color) - saturate(g(c), l);
            int db = b(color) - saturate(b(c), l);
            return dr * dr + dg * dg + db * db;
        }

        private static int saturate(int r, int l)
        {
            if (l == 0)
                return 0;
            return (r * 255) / l;
        }

    }

    /**
     * Searched in this order, so for equal distances the earlier name is chosen.
     */
    private static VttColor[] vttColors = new VttColor[]
        {
            new VttColor("white", 255, 255, 255),
            new VttColor("lime", 0, 255, 0),
            new VttColor("cyan", 0, 255, 255),
            new VttColor("red", 255, 0, 0),
            new VttColor("yellow", 255, 255, 0),
            new VttColor("magenta", 255, 0, 255),
            new VttColor("blue", 0, 0, 255),
            new VttColor("black", 0, 0, 0)
        };

    /**
     * Scans for backslash codes. The code name is its leading digits followed by letters, and its
     * argument is read right after it; other characters and unknown codes are skipped. For example
     * "\b1\c&H0000FF&" sets bold and colour 0xFFFF0000, which is red.
     */
    private static void processCommand(String command, TextState state)
    {
        StringReader reader = new StringReader(command);
        StringBuilder buf = new StringBuilder();
        while (true)
        {
            int c = reader.read();
            if (c == -1)
                break;
            if (c != '\\')
                continue;
            buf.setLength(0);
            while (isDigit(reader.peek()))
                buf.append((char)reader.read());
            while (Character.isAlphabetic(reader.peek()))
                buf.append((char)reader.read());
            String cmd = buf.toString();
            switch (cmd)
            {
                case "b":
                    state.setBold(readInt(reader) != 0);
                    break;
                case "i":
                    state.setItalic(readInt(reader) != 0);
                    break;
                case "u":
                    state.setUnderline(readInt(reader) != 0);
                    break;
                case "s":
                    // The size argument is read only to step past it.
                    readInt(reader);
                break;
                case "c":
                case "1c":
                    state.setColor(readColor(reader));
                    break;
                case "2c":
                    state.setBgColor(readColor(reader));
                    break;
                case "3c":
                    // The outline colour is read to step past it and then dropped.
                    readColor(reader);
                    // outline color
                break;
            }
        }
    }

    /**
     * Reads "&H" then hex digits until '&' or the end, in blue-green-red order; it returns 0 if
     * the "&H" prefix is missing.
     */
    private static int readColor(StringReader reader)
    {
       if (reader.read() != '&')
            return 0;
        if (reader.read() != 'H')
            return 0;
        int rgb = 0;
        while (true)
        {
            int c = reader.read();
            if (c == -1 || c == '&')
                break;
            rgb = rgb * 16 + fromHex(c);
        }

        // Swaps the red and blue bytes and sets alpha to 0xFF, so &H0000FF& becomes 0xFFFF0000.
        // Any colour read this way is non-zero, even black.
        rgb = (rgb & 0xFF00)
                        | (((rgb >> 16) & 0xFF))
                        | ((rgb & 0xFF) << 16)
                        | (0xFF << 24);
        return rgb;
    }

    /**
     * Returns the value of a hex digit, or 0 if it isn't one.
     */
    private static int fromHex(int hex)
    {
        // '0' fails this test but still maps to 0 through the final return.
        if (hex > '0' && hex <= '9')
            return hex - '0';
        if (hex >= 'a' && hex <= 'f')
            return hex - 'a' + 10;
        if (hex >= 'A' && hex <= 'F')
            return hex - 'A' + 10;
        return 0;
    }

    /**
     * With no digits this returns 0, so a bare "\b" turns bold off.
     */
    private static int readInt(StringReader reader)
    {
        int val = 0;
        while (isDigit(reader.peek()))
            val = val * 10 + reader.read() - '0';
        return val;
    }

    /**
     * Collects lines up to a blank line or end of file, joined by CRLF with no trailing separator;
     * a timing line followed directly by a blank line gives empty text.
     */
    private String readBlock() throws IOException
    {
        StringBuilder buf = new StringBuilder();
        String line;
        while (true)
        {
            line = reader.readLine();
            if (line != null && line.length() >= 1000)
                throwFormatException();
            if (line == null || line.length() == 0)
                break;
            if (buf.length() != 0)
            {
                buf.append("\r\n");
            }
            buf.append(line);
        }
        return buf.toString();
    }

    @Override
    public void close() throws IOException
    {
        if (reader != null)
        {
            reader.close();
        }
    }

    /*
     * UTF-16BE, big-endian : FE FF
     * UTF-16LE, little-endian : FF FE
     * UTF-8 : EF BB BF
     */
    public static void convertSrtToVtt(File srcFile, File desFile) throws IOException
    {
        // The input charset is fixed from the source bytes before any output is written; the
        // output is always UTF-8.
        Charset charset = detectSrcCharset(srcFile);
        FileInputStream in = new FileInputStream(srcFile);
        try
        {
            InputStreamReader reader = new InputStreamReader(in, charset);
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(desFile), StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(writer);
            try
            {
                try
                {
                    convertSrtToVtt(reader, bw);
                }
                catch (IOException e)
                {
                    Utility.safeClose(bw);
                    desFile.delete();
                }
                bw.flush();
            }
            finally
            {
                Utility.safeClose(bw);
            }
        }
        catch (IOException e)
        {
            // Closes the input, deletes any partial destination file, and rethrows.
            Utility.safeClose(in);
            desFile.delete();
            throw e;
        }
        finally
        {
            Utility.safeClose(in);
        }
    }

    /**
     * Detect whether the srt file is Unicode (either utf8, utf16be or
     * utf16le). If not, assume iso-8859-1.
     */
    private static Charset detectSrcCharset(File srcFile) throws IOException
    {
        // The byte order mark is checked first (three bytes for UTF-8, two for UTF-16). Without
        // one, the whole file is decoded as UTF-8 and any U+FFFD switches to ISO-8859-1. An empty
        // file has no mark and nothing to scan, so it counts as UTF-8.
        try (FileInputStream fs = new FileInputStream(srcFile))
        {
            int b1, b2, b3;
            b1 = fs.read();
            b2 = fs.read();
            b3 = fs.read();
            // utf-8
            if (b1 == 0xEF && b2 == 0xBB && b3 == 0xBF)
            {
                return StandardCharsets.UTF_8;
            }
            // utf-16be
            else if (b1 == 0xFE && b2 == 0xFF)
            {
                return StandardCharsets.UTF_16BE;
            }
            // utf-16le
            else if (b1 == 0xFF && b2 == 0xFE)
            {
                return StandardCharsets.UTF_16LE;
            }
            
            // Scan entire file for bad or missing unicode
            try (FileInputStream fi = new FileInputStream(srcFile))
            {
                Reader r = new BufferedReader(new InputStreamReader(fi, StandardCharsets.UTF_8));
                int i;
                while ((i = r.read()) != -1)
                {
                    if (i == REPLACEMENT_CHARACTER)
                    {
                        return StandardCharsets.ISO_8859_1;
                    }
                }
                return StandardCharsets.UTF_8;
            }
        }
    }

    // Convert srt
    public static void convertSrtToVtt(Reader srtReader, Writer vttWriter) throws IOException
    {
        // Writes the header, then for each cue finds a line that parses as an integer, requires
        // the next line to hold "-->", renumbers from 1, rewrites the timings, and copies the text
        // lines up to a blank line.
        BufferedReader reader = new BufferedReader(srtReader);

        // Add header
        vttWriter.write("WEBVTT\r\n\r\n");
        int i = 1;
        while (true)
        {
            String line = reader.readLine();
            if (line == null)
                break;
            // Readers opened with UTF-16BE or UTF-16LE, or with UTF-8 on a marked file, keep
            // U+FEFF at the start of the first line, and this removes it.
            if (line.startsWith("\uFEFF")) // BOM
                line = line.substring(1);
            if (line.length() == 0)
                continue;
            // Trimming lets an index with surrounding spaces, such as " 12 ", still parse.
            line = trimSrtLine(line).trim();
            boolean isNumber = true;
            try
            {
                // Any int passes, including negative values; text that overflows int counts as not
                // a number.
                Integer.parseInt(line);
            }
            catch (NumberFormatException e)
            {
                isNumber = false;
            }
            if (!isNumber) // Index
                continue;
            String timeLine = reader.readLine();
            if (timeLine == null)
                break;
            // A line without the arrow is dropped and the search for the next index resumes on the
            // following line.
            if (!timeLine.contains("-->")) // time line
                continue;
            line = timeLine;

            // Count starting at 1
            vttWriter.write(Integer.toString(i++));
            vttWriter.write('\n');

            // A malformed timing line throws FileFormatException and stops the whole conversion.
            line = srtToVttTimeStamp(line);
            vttWriter.write(line);
            vttWriter.write('\n');

            // assume character encoding, srt doesn't say
            StringBuilder text = new StringBuilder();
            while (true)
            {
                line = reader.readLine();
                line = trimSrtLine(line);
                if (line == null || line.length() == 0)
                    break;
                text.append(line);
                text.append('\n');
            }
            // Each text line already ends in '\n', so this extra newline writes the blank line
            // that separates cues.
            vttWriter.write(convertSrtText(text.toString()));
            vttWriter.write('\n');

            // End of file inside a text block ends the conversion after that cue has been written.
            if (line == null)
                break;
        }
    }

    private static String trimSrtLine(String line)
    {
        if (line != null && line.endsWith("\r"))
            line = line.substring(0, line.length() - 1);
        return line;
    }

    private static String convertSrtText(String string)
    {
        return string;
    }

    /**
     * Only spaces are skipped around the arrow, and anything after the end time, such as SRT
     * position values, is dropped.
     */
    private static String srtToVttTimeStamp(String line) throws FileFormatException
    {
        // Convert 00:00:36,208 --> 00:00:40,756
        // To 00:00:36.208 --> 00:00:40.756
        // srt is assumed to be without style tags for now
        StringReader reader = new StringReader(line);
        long start = readSrtTime(reader);
        skipWhitespace(reader);
        skipRequired(reader, "-->");
        skipWhitespace(reader);
        long end = readSrtTime(reader);
        return msToVttTime(start) + " --> " + msToVttTime(end);
    }

    /**
     * Hours are at least two digits and can grow longer; for example 3723004 gives ms=4, s=3, m=2,
     * h=1, which is "01:02:03.004".
     */
    private static String msToVttTime(long time) throws FileFormatException
    {
        if (time < 0)
            throw new FileFormatException("Invalid timestamp.");
        int ms = (int)(time % 1000);
        time /= 1000;
        int s = (int)(time % 60);
        time /= 60;
        int m = (int)(time % 60);
        time /= 60;
        int h = (int)time;
        StringBuilder buf = new StringBuilder();
        if (h < 10)
            buf.append('0');
        buf.append(Integer.toString(h));
        buf.append(':');
        appendTwoDigits(buf, m);
        buf.append(':');
        appendTwoDigits(buf, s);
        buf.append('.');
        buf.append((char)((ms / 100) % 10 + '0'));
        buf.append((char)((ms / 10) % 10 + '0'));
        buf.append((char)((ms) % 10 + '0'));
        return buf.toString();
    }

    private static void appendTwoDigits(StringBuilder buf, int value)
    {
        buf.append((char)((value / 10) % 10 + '0'));
        buf.append((char)((value) % 10 + '0'));
    }

    private static void skipRequired(StringReader reader, String string) throws FileFormatException
    {
        // The first character that does not match throws; at least the whole arrow must be
        // present.
        for (int i = 0; i < string.length(); i++)
            if (string.charAt(i) != reader.read())
                throw new FileFormatException("Expecting " + string);
    }

    /**
     * Skips spaces only, unlike VttSubtitle's version, which also skips tabs.
     */
    private static void skipWhitespace(StringReader reader)
    {
        while (reader.peek() == ' ')
            reader.read();
    }

    /**
     * Each colon shifts the fields up one place (seconds to minutes to hours). Comma digits weigh
     * 100, 10 and 1; later digits are read with weight 0. "1:05,5" gives m=1, s=5, ms=500, which
     * is 65500. The sum is done in long arithmetic.
     */
    private static long readSrtTime(StringReader reader) throws FileFormatException
    {
        int h = 0, m = 0, s, ms = 0;
        s = readNumber(reader);
        while (reader.peek() == ':')
        {
            reader.read();
            h = m;
            m = s;
            s = readNumber(reader);
        }
        if (reader.peek() == ',')
        {
            int scale = 100;
            reader.read();
            while (isDigit(reader.peek()))
            {
                ms += readDigit(reader) * scale;
                scale /= 10;
            }
        }
        return ms + (s + (m + h * 60L) * 60L) * 1000L;
    }

    private static int readDigit(StringReader reader) throws FileFormatException
    {
        if (!isDigit(reader.peek()))
            throw new FileFormatException("Expecting a digit.");
        return reader.read() - '0';
    }

    /**
     * At least one digit is required; an empty field throws FileFormatException.
     */
    private static int readNumber(StringReader reader) throws FileFormatException
    {
        boolean found = false;
        int number = 0;
        while (isDigit(reader.peek()))
        {
            number = number * 10 + reader.read() - '0';
            found = true;
        }
        if (!found)
            throw new FileFormatException("Invalid file format. Expecting number.");
        return number;
    }

    /**
     * Takes an int so it can test the values from peek and read directly.
     */
    private static boolean isDigit(int digit)
    {
        return digit >= '0' && digit <= '9';
    }

}
