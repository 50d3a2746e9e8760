/*
 * Static helpers shared across an Android app: dp-to-pixel sizing, turning exception cause chains
 * into text, parsing and formatting H:MM:SS durations and date strings, escaping file names,
 * URL-encoded list joining and splitting, language display names, equality checks, and two dialog
 * fragments. Most methods are independent and keep no state. The date methods share three static
 * SimpleDateFormat instances, isGoogleTv caches its first answer in two static fields, and loader
 * ids come from one static counter. The dialog fragments take every setting from an argument
 * Bundle filled by their static show methods and build the dialog from it in onCreateDialog. Each
 * passes a single result back to its owning fragment or activity, and a per-instance flag stops
 * later cancel or dismiss callbacks from delivering a second one.
 */
package com.daltevo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.TouchDelegate;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.daltevo.netcaster.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static except the private getFileExtension(String) and fileToString near the
 * end, which need an instance of this class to be called.
 */
public class Utility {

    /**
     * Set to true once isGoogleTv has filled isGoogleTV; until then isGoogleTV carries no meaning,
     * so the pair must be written together as that method does.
     */
    private static boolean hasGoogleTVResult = false;
    private static boolean isGoogleTV;
    /**
     * Digit table indexed by a 4-bit value from 0 to 15; makeSafeFileName picks characters from it
     * with shifts and masks, so it must keep exactly sixteen uppercase entries in this order.
     */
    private static String hex = "0123456789ABCDEF";

    // Characters that are escaped when building a file name.
    private static String unsafeChars = "\\/&><:|%*={}'\".";

    /**
     * Full date-time with a numeric zone offset, tried first for any value that contains 'T'. All
     * three formats use the default locale and time zone and are shared by every date method in
     * this class.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Same layout without an offset; used only when the offset form fails to parse, so such values
     * are read in the device's default time zone.
     */
    private static SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Date-only layout; parsed values land on local midnight, and timeToUpnpDate emits this form
     * for times at local midnight.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Last id handed out; it is pre-incremented, so the first getUniqueLoaderId call returns 101.
     */
    private static int loaderId = 100;

    /**
     * Converts both dp values with the display density and rounds to the nearest pixel by adding
     * 0.5 before truncating. At density 1.5, 48 dp gives 72.0 and so 72 px, while 45 dp gives
     * 67.5, plus 0.5 is 68.0, so 68 px.
     */
    public static Size getSizeDp(Context context, int widthDp, int heightDp) {

        Resources r = context.getResources();
        int widthPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, r.getDisplayMetrics()) + .5f);
        int heightPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, r.getDisplayMetrics()) + .5f);

        return new Size(widthPx, heightPx);

    }


    /**
     * Square or undefined orientations report false, as only ORIENTATION_LANDSCAPE matches.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The answer is computed on the first call and then reused for the life of the process, so
     * later calls ignore their context. Devices below API level 11 (HONEYCOMB) always report
     * false, even when the feature is present.
     */
    public static boolean isGoogleTv(Context context) {
        if (!hasGoogleTVResult) {
            isGoogleTV = context.getPackageManager().hasSystemFeature("com.google.android.tv");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                isGoogleTV = false;
            }

            hasGoogleTVResult = true;
        }
        return isGoogleTV;
    }

    /**
     * Returns false for every context, which makes useLocalStorage return true for every context.
     */
    public static boolean isOuyaDevice(Context context) {
        return false;
    }

    public static boolean useLocalStorage(Context context) {
        return !isOuyaDevice(context);
    }

    /**
     * Opens the preferences file named after the package with the _preferences suffix, the same
     * file the platform's default preferences use, in multi-process mode so values written by
     * another process are re-read.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * A String argument binds to this overload rather than the CharSequence one below; both treat
     * null and zero length as empty.
     */
    public static boolean isNullOrEmpty(String v) {
        return v == null || v.length() == 0;
    }

    /**
     * Puts the caller's text, one space, then the default two-message summary of the cause chain.
     */
    public static String getExceptionMessage(String message, Throwable ex) {
        return message + " " + Utility.getExceptionMessage(ex);
    }

    public static String getExceptionMessage(Throwable ex) {
        return getExceptionMessage(ex, 2);
    }

    /**
     * Walks ex and its causes, appending each message found (localized first, then plain) with a
     * blank line between them, and stops after maxDepth messages. Throwables without a message are
     * skipped and not counted. When no message is found, the exception class is named instead.
     * Example with maxDepth 2: IOException("read failed") caused by a throwable with no message,
     * caused by SocketException("reset"), gives "read failed \n\nreset". ex must not be null, as
     * its class is read in the fallback.
     */
    public static String getExceptionMessage(Throwable ex, int maxDepth) {
        StringBuilder message = new StringBuilder();
        Throwable cause = ex;
        int depth = 0;
        while (cause != null) {
            String newMessage = cause.getLocalizedMessage();
            if (newMessage == null) newMessage = cause.getLocalizedMessage();
            if (newMessage == null) newMessage = cause.getMessage();

            if (newMessage != null) {
                if (depth != 0) message.append(" \n\n");
                message.append(newMessage);
                depth++;
                if (depth >= maxDepth)
                    break;
            }
            // Stops when a throwable reports itself as its own cause, which would otherwise loop
            // forever on the same object.
            if (cause == cause.getCause())
                break;
            cause = cause.getCause();
        }
        // depth counts the messages appended, so zero means the whole chain had no text.
        return depth == 0 ? String.format("Unexpected error (%s).", ex.getClass().getName()) : message.toString();
    }

    public static String getSingleLineExceptionMessage(Throwable ex) {
        return getSingleLineExceptionMessage(ex, 3);
    }

    /**
     * Same walk as getExceptionMessage, but messages are joined with a single space so the result
     * fits on one line, and the default depth is three messages. Example: messages "timeout" and
     * "connect failed" give "timeout connect failed".
     */
    public static String getSingleLineExceptionMessage(Throwable ex, int maxDepth) {
        StringBuilder message = new StringBuilder();
        Throwable cause = ex;
        int depth = 0;
        while (cause != null) {
            String newMessage = cause.getLocalizedMessage();
            if (newMessage == null) newMessage = cause.getMessage();
            if (newMessage != null) {
                if (depth != 0) message.append(" ");
                message.append(newMessage);
                depth++;
                if (depth >= maxDepth)
                    break;
            }
            if (cause == cause.getCause())
                break;
            cause = cause.getCause();
        }
        return depth == 0 ? String.format("Unexpected error (%s).", ex.getClass().getName()) : message.toString();
    }

    /**
     * The same reference, including both null, is equal and a single null is unequal; otherwise
     * CharSequence.equals decides, so a String and a StringBuilder holding the same text compare
     * unequal.
     */
    public static boolean compareStrings(CharSequence s1, CharSequence s2) {
        if (s1 == s2)
            return true;
        if (s1 == null || s2 == null)
            return false;

        return s1.equals(s2);
    }

    // NOTE: the input stream is not closed!
    public static String StreamToString(InputStream is) throws IOException {
        // Reads UTF-8 text line by line and ends every line, the last one included, with CRLF
        // whatever terminator the input used, so "a\nb" becomes "a\r\nb\r\n". Closing the stream
        // stays with the caller.
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192);
        StringBuilder b = new StringBuilder();
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            b.append(line);
            b.append("\r\n");
        }
        return b.toString();
    }

    /**
     * Parses [[H:]M:]S with an optional fraction into milliseconds, or returns -1 for null, empty
     * or malformed text. The first field must end with ':' or '.', so "45" alone yields -1 while
     * "45.0" or "0:45" is accepted. Example: "1:02:03.5" gives hours 1, minutes 2, seconds 3 and
     * 500 ms, so (3600 + 120 + 3) * 1000 + 500 = 3723500.
     */
    public static long durationToMilliseconds(String duration) {
        if (duration == null || duration.length() == 0) {
            return -1;
        }

        java.io.StringReader r = new java.io.StringReader(duration);
        int milliseconds = 0;
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        try {
            int c;

            // Reads the first number into seconds; its meaning is settled later by how many colons
            // follow.
            while (true) {
                c = r.read();
                if (c == ':' || c == '.')
                    break;
                if (c < '0' || c > '9')
                    return -1;
                seconds = seconds * 10 + (c - '0');
            }
            // A colon means the first number was minutes, so it moves over and the next field is
            // read as seconds.
            if (c == ':') {
                minutes = seconds;
                seconds = 0;
                while (true) {
                    c = r.read();
                    if (c == ':' || c == '.' || c == -1)
                        break;
                    if (c < '0' || c > '9')
                        return -1;
                    seconds = seconds * 10 + (c - '0');
                }
                // A second colon shifts again: minutes become hours and the third field becomes
                // seconds.
                if (c == ':') {
                    hours = minutes;
                    minutes = seconds;
                    seconds = 0;
                    while (true) {
                        c = r.read();
                        if (c == '.' || c == -1)
                            break;
                        if (c < '0' || c > '9')
                            return -1;
                        seconds = seconds * 10 + (c - '0');
                    }
                }
            }

            // Up to three fraction digits add 100, 10 and 1 ms in turn, so ".5" adds 500 and ".25"
            // adds 250; a non-digit ends the fraction early.
            int d = 1000;
            if (c == '.') {
                for (int x = 0; x < 3; x++) {
                    c = r.read();
                    if (c < '0' || c > '9')
                        break;
                    d /= 10;
                    milliseconds = milliseconds + d * (c - '0');
                }
                // Everything left after the fraction, of any kind, is read and dropped, so digits
                // past the third and other trailing text are ignored once a '.' was seen.
                while (r.read() != -1)
                    ;
            }
            // Without a '.', any leftover character fails the parse; after the drain above, this
            // read always sees the end.
            c = r.read();
            if (c != -1)
                return -1;
        } catch (Throwable ex) {
            return -1;
        }

        // hours * 3600L widens the sum to long before the multiply by 1000.
        return ((hours * 3600L) + (minutes * 60) + seconds) * 1000 + milliseconds;
    }

    /**
     * Parses H:M:S with an optional fraction into whole seconds and returns 0 on malformed text.
     * Both colons are required, so "1:30" and "90" return 0. Non-digits inside the seconds field
     * are skipped, not rejected. Any nonzero fraction rounds up one second, so "1:02:03.250" gives
     * (60 + 2) * 60 + 4 = 3724. duration must not be null, since the StringReader is built before
     * the try.
     */
    static int durationToSeconds(String duration) {
        java.io.StringReader r = new java.io.StringReader(duration);
        int milliseconds = 0;
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        try {
            int c;

            // Hours are read first; the nested loops read minutes after the first colon and
            // seconds after the second, then break out of every level.
            while (true) {
                c = r.read();
                if (c == ':') {
                    minutes = 0;
                    while (true) {
                        c = r.read();
                        if (c == ':') {
                            seconds = 0;
                            while (true) {
                                c = r.read();
                                if (c == -1 || c == '.')
                                    break;
                                if (c >= '0' && c <= '9')
                                    seconds = seconds * 10 + (c - '0');
                            }

                            int d = 1000;
                            if (c == '.') {
                                milliseconds = 0;
                                for (int x = 0; x < 3; x++) {
                                    c = r.read();
                                    if (c < '0' || c > '9')
                                        break;
                                    d /= 10;
                                    milliseconds = milliseconds + d * (c - '0');
                                }
                            }
                            break;
                        }
                        if (c < '0' || c > '9')
                            return 0;
                        minutes = minutes * 10 + (c - '0');
                    }
                    break;
                }
                if (c < '0' || c > '9')
                    return 0;
                hours = hours * 10 + (c - '0');
            }
        } catch (Throwable ex) {
            return 0;
        }
        // round milliseconds
        if (milliseconds != 0)
            seconds++;
        // Hours and minutes are folded into seconds; this arithmetic is int, unlike the long used
        // by durationToMilliseconds.
        return ((hours * 60) + minutes) * 60 + seconds;
    }

    /**
     * Formats as H:MM:SS.mmm with unpadded, unbounded hours, and gives an empty string for
     * negative input. Example: 3723500 ms gives 3723 s and 500 ms, so s = 3, M = 2, H = 1 and the
     * text "1:02:03.500".
     */
    public static String millisecondsToDuration(long duration) {
        if (duration < 0)
            return "";
        int seconds = (int) (duration / 1000);
        int milliseconds = (int) (duration % 1000);
        StringBuilder b = new StringBuilder(9);
        int s = seconds % 60;
        int m = seconds / 60;
        int M = m % 60;
        int H = m / 60;
        // Each padded digit is built as a char offset from '0', which only holds for non-negative
        // values, hence the check above.
        b.append(H).append(':').append((char) (M / 10 + '0')).append((char) (M % 10 + '0')).append(':').append((char) (s / 10 + '0')).append((char) (s % 10 + '0')).append('.').append((char) ((milliseconds / 100) + '0')).append((char) ((milliseconds / 10) % 10 + '0')).append((char) (milliseconds % 10 + '0'));
        return b.toString();
    }

    /**
     * Same layout without the fraction: 3723 gives "1:02:03" and 59 gives "0:00:59".
     */
    public static String secondsToDuration(int seconds) {
        StringBuilder b = new StringBuilder(9);
        int s = seconds % 60;
        int m = seconds / 60;
        int M = m % 60;
        int H = m / 60;
        b.append(H).append(':').append((char) (M / 10 + '0')).append((char) (M % 10 + '0')).append(':').append((char) (s / 10 + '0')).append((char) (s % 10 + '0'));
        return b.toString();
    }

    /**
     * Rounds to the nearest second (500 ms or more rounds up) and drops the hours field when it is
     * zero, leaving minutes unpadded. Examples: 59500 ms rounds to 60 s and shows "1:00"; 3723500
     * ms rounds to 3724 s and shows "1:02:04".
     */
    public static String millisecondsToDisplayDuration(long duration) {
        StringBuilder b = new StringBuilder(9);
        int seconds = (int) (duration / 1000);
        if ((int) (duration % 1000) >= 500)
            seconds++;
        int s = seconds % 60;
        int m = seconds / 60;
        int M = m % 60;
        int H = m / 60;
        if (H != 0) {
            b.append(H);
            b.append(':');
            b.append((char) (M / 10 + '0'));
            b.append((char) (M % 10 + '0'));
        } else {
            b.append(M);
        }
        b.append(':').append((char) (s / 10 + '0')).append((char) (s % 10 + '0'));
        return b.toString();
    }

    /**
     * Same display rules as millisecondsToDisplayDuration, without rounding: 125 gives "2:05" and
     * 3725 gives "1:02:05".
     */
    public static String secondsToDisplayDuration(long seconds) {
        StringBuilder b = new StringBuilder(9);
        int s = (int) (seconds % 60);
        long m = seconds / 60;
        int M = (int) (m % 60);
        int H = (int) (m / 60);
        if (H != 0) {
            b.append(H);
            b.append(':');
            b.append((char) (M / 10 + '0'));
            b.append((char) (M % 10 + '0'));
        } else {
            b.append(M);
        }
        b.append(':').append((char) (s / 10 + '0')).append((char) (s % 10 + '0'));
        return b.toString();
    }

    /**
     * Returns the first address that is not loopback, in interface and address enumeration order;
     * it may be IPv6 or link-local. Returns null when every address is loopback or the interfaces
     * cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress a = enumIpAddr.nextElement();
                    if (!a.isLoopbackAddress()) {
                        return a.getHostAddress().toString();
                    }

                }
            }
        } catch (SocketException ex) {
            Log.error("Error finding local IP address.", ex);
        }
        return null;
    }

    /**
     * Builds names from the current uptime in milliseconds plus an offset, so base 5000 with
     * ".tmp" tries 5000.tmp, 5001.tmp and so on. createNewFile only succeeds when the file did not
     * exist, so two callers never get the same file. A failure of any kind counts as a used
     * attempt, and after the attempt with offset 100, 101 tries in all, it throws.
     */
    public static File getTempFile(Context context, String suffix) throws IOException {
        File tempDir = Utility.getTemporaryDirectory(context);
        long nameBase = SystemClock.uptimeMillis();
        for (int x = 0; ; x++) {
            File file = new File(tempDir, (nameBase + x) + suffix);
            try {
                if (file.createNewFile())
                    return file;
            } catch (IOException ex) {
                // just ignore
            }
            if (x >= 100)
                throw new IOException("Can't create temp file.");
        }
    }

    /**
     * Encodes the text as UTF-8 and copies exactly limit() bytes out of the buffer, since its
     * backing array can be longer than the encoded data. Absolute get(x) reads leave the buffer
     * position untouched.
     */
    public static byte[] StringToBytes(String value) {
        Charset encoding = null;
        try {
            encoding = Charset.forName("UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException("Can't get UTF-8 encoding.");
        }
        ByteBuffer buffer = encoding.encode(value);
        byte[] bytes = new byte[buffer.limit()];
        for (int x = 0; x < buffer.limit(); x++)
            bytes[x] = buffer.get(x);
        return bytes;
    }

    /**
     * Uses a fixed directory below the external storage root when that storage is mounted,
     * creating it if needed, and otherwise falls back to the app's internal files directory.
     */
    public static File getTemporaryDirectory(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File baseDir = Environment.getExternalStorageDirectory();
            File directory = new File(baseDir, "/Android/data/com.daltevo.twoplayer/files");
            directory.mkdirs();
            return directory;
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Returns the index of the first entry equal to value, or -1. The length comparison is a cheap
     * filter before equals. value must not be null, nor any entry reached before a match.
     */
    public static int getStringIndex(String value, String[] list) {
        int valueLength = value.length();
        for (int x = 0; x < list.length; x++) {
            String s = list[x];
            if (s.length() == valueLength)
                if (s.equals(value))
                    return x;
        }
        return -1;
    }

    /**
     * Removes trailing NUL characters but always keeps the first character: "ab\0\0" becomes "ab"
     * and "\0\0\0" becomes "\0". A string with no trailing NUL, as well as null or empty input, is
     * returned as is.
     */
    public static String trimZeros(String s) {
        if (s != null && s.length() != 0) {
            int l = s.length();
            if (s.charAt(l - 1) != '\0')
                return s;
            for (;l > 1;--l) {
                if (s.charAt(l - 1) != '\0')
                    break;
            }
            s = s.substring(0, l);
        }
        return s;
    }

    /**
     * Gets a string from a raw resource. This only works with text resources.
     */
    public static String getStringFromRawResource(Context context, int resourceId) {
        // Any IOException while reading gives an empty string, and the resource stream is closed
        // in every case.
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            return getStringFromStream(in);
        } catch (IOException ex) {
            return "";
        } finally {
            safeClose(in);
        }
    }

    /**
     * Gets a string from a stream. This only works with UTF-8 text.
     */
    public static String getStringFromStream(InputStream in) throws IOException {
        in = new BufferedInputStream(in);
        // Decodes the whole stream in 4096-char chunks until read returns -1; neither wrapper is
        // closed, so closing the stream stays with the caller.
        Reader r = new InputStreamReader(in, Charset.forName("UTF-8"));

        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];

        while (true) {
            int count = r.read(buffer);
            if (count == -1)
                break;
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    /**
     * Determines if a character must be escaped in a file name.
     */
    private static boolean isUnsafe(char ch) {
        // Characters above 128 are always escaped; the rest are escaped only if they appear in
        // unsafeChars.
        if (ch > 128)
            return true;

        return unsafeChars.indexOf(ch) != -1;
    }

    /**
     * Null or empty input becomes "default". Each unsafe character becomes '_' plus its code in
     * uppercase hex, two digits below 128 and four above. Example: "a/b.txt" becomes
     * "a_2Fb_2Etxt", and 'é' (code 0xE9) becomes "_00E9".
     */
    public static String makeSafeFileName(String value) {
        if (value == null || value.length() == 0) {
            value = "default";
        } else {
            StringBuilder b = new StringBuilder();
            for (int x = 0; x < value.length(); x++) {
                char ch = value.charAt(x);
                if (Utility.isUnsafe(ch)) {
                    b.append("_");
                    if (ch < 128) {
                        b.append(hex.charAt((ch >> 4) & 0xf));
                        b.append(hex.charAt((ch >> 0) & 0xf));
                    } else {
                        b.append(hex.charAt((ch >> 12) & 0xf));
                        b.append(hex.charAt((ch >> 8) & 0xf));
                        b.append(hex.charAt((ch >> 4) & 0xf));
                        b.append(hex.charAt((ch >> 0) & 0xf));
                    }
                } else {
                    b.append(ch);
                }
            }
            value = b.toString();
        }
        return value;
    }

    /**
     * Null is ignored and an IOException from close is swallowed; unchecked exceptions still
     * propagate.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                // just ignore
            }
        }
    }

    /**
     * Reads the arguments as alternating key and value, so ("a", "1", "b", "2") maps a to 1 and b
     * to 2. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
     * keeps its last value.
     */
    public static HashMap<String, String> makeDictionary(String... keyValuePairs) {
        HashMap<String, String> map = new HashMap<String, String>(keyValuePairs.length / 2);
        for (int x = 0; x < keyValuePairs.length; x += 2)
            map.put(keyValuePairs[x], keyValuePairs[x + 1]);
        return map;
    }

    /**
     * Null or unparseable text returns null instead of a Point.
     */
    public static Point parseResolution(String resolution) {
        if (resolution == null)
            return null;
        Point result = new Point();
        if (parseResolution(resolution, result))
            return result;
        return null;
    }

    /**
     * Splits on lowercase 'x' and needs exactly two integer parts: "1920x1080" sets x to 1920 and
     * y to 1080, while "1920X1080", "1x2x3" and "1920x" return false. result is written only after
     * both numbers parse, so it is left unchanged on failure.
     */
    public static boolean parseResolution(String resolution, Point result) {
        if (resolution == null)
            return false;
        String[] parts = resolution.split("x");
        if (parts == null || parts.length != 2)
            return false;
        try {
            int width = Integer.parseInt(parts[0]);
            int height = Integer.parseInt(parts[1]);
            result.x = width;
            result.y = height;
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Emits the date-only form when the local time reads 00:00, ignoring seconds, and the offset
     * form otherwise, so 00:00:30 still prints as a bare date.
     */
    public static String timeToUpnpDate(long time) {
        Date date = new Date(time);
        if (date.getHours() == 0 && date.getMinutes() == 0)
            return dateFormat.format(date);
        return dateTimeFormat.format(date);
    }

    /**
     * Values containing 'T' are parsed with the offset format, then without it in the default time
     * zone; other values are parsed as a bare date at local midnight. A failure in the last format
     * tried is thrown as ParseException.
     */
    public static long upnpDateToMilliseconds(String value) throws ParseException {
        Date date;
        if (value.contains("T")) {
            try {
                date = dateTimeFormat.parse(value);
            } catch (ParseException ex) {
                date = localDateTimeFormat.parse(value);
            }
        } else {
            date = dateFormat.parse(value);
        }
        return date.getTime();
    }

    /**
     * Parses like upnpDateToMilliseconds and returns the year as text; Date.getYear counts from
     * 1900, hence the addition. Empty or unparseable input gives an empty string.
     */
    public static String upnpDateToYear(String value) {
        if (isNullOrEmpty(value))
            return "";
        try {
            int year;
            if (value.contains("T")) {
                Date date;
                try {
                    date = dateTimeFormat.parse(value);
                } catch (ParseException ex) {
                    date = localDateTimeFormat.parse(value);
                }
                year = date.getYear();
            } else {
                year = dateFormat.parse(value).getYear();
            }
            year += 1900;
            if (year != 0)
                return Integer.toString(year);
        } catch (ParseException ex) {
            // fall through
        }
        return "";
    }

    /**
     * Values with a time part are shown as a numeric date plus time, and date-only values as a
     * numeric date, both in the device locale; text that fails to parse is returned unchanged.
     */
    public static String upnpDateToLocaleDate(Context context, String value) {
        if (isNullOrEmpty(value))
            return "";
        try {
            if (value.contains("T")) {
                Date date;
                try {
                    date = dateTimeFormat.parse(value);
                } catch (ParseException ex) {
                    date = localDateTimeFormat.parse(value);
                }
                return DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            }
            return DateUtils.formatDateTime(context, dateFormat.parse(value).getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE);
        } catch (ParseException ex) {
            return value;
        }
    }

    /**
     * Formats an epoch-millisecond time for display with the numeric date and time flags in the
     * device locale.
     */
    public static String timeToLocaleTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Accepts any CharSequence, such as a StringBuilder; null or zero length counts as empty.
     */
    public static boolean isNullOrEmpty(CharSequence v) {
        if (v == null)
            return true;
        return v.length() == 0;
    }

    /**
     * Writes a presence flag and then, only for non-null text, the writeUTF encoding;
     * readNullableUTF reads the same layout, so both sides must use this pair. writeUTF rejects
     * text whose encoding exceeds 65535 bytes with UTFDataFormatException.
     */
    public static void writeNullableUTF8(DataOutputStream stream, String s) throws IOException {
        if (s == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            stream.writeUTF(s);
        }
    }

    /**
     * A false flag means null, and no string follows it.
     */
    public static String readNullableUTF(DataInputStream stream) throws IOException {
        if (!stream.readBoolean())
            return null;
        return stream.readUTF();
    }

    /**
     * Skips null entries, URL-encodes the rest as UTF-8 and joins them, so a separator inside a
     * value is escaped: ("a,b", null, "c") with ',' gives "a%2Cb,c". Empty strings are kept as
     * empty fields. Returns null when no entry was appended.
     */
    public static String join(char separator, String... list) {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (int x = 0; x < list.length; x++) {
            if (list[x] == null)
                continue;
            if (!first)
                b.append(separator);
            first = false;
            try {
                b.append(URLEncoder.encode(list[x], "UTF8"));
            } catch (UnsupportedEncodingException ex) {
                // UTF8 is a requirement of Android so we can't get unsupported encoding exceptions.
            }
        }
        if (first)
            return null;
        return b.toString();
    }

    /**
     * Joins every element URL-encoded, with no null skipping, so elements must not be null; an
     * empty list gives "".
     */
    public static String join(List<String> list, char separator) {
        StringBuilder b = new StringBuilder();
        for (int x = 0; x < list.size(); x++) {
            if (x != 0)
                b.append(separator);
            try {
                b.append(URLEncoder.encode(list.get(x), "UTF8"));
            } catch (UnsupportedEncodingException ex) {
                // UTF8 is a requirement of Android so we can't get unsupported encoding exceptions.
            }
        }
        return b.toString();
    }

    /**
     * Cuts value at each separator and URL-decodes each piece, so "a%2Cb,c" gives ["a,b", "c"].
     * Empty fields are kept: "a," gives ["a", ""] and "" gives [""]. When the separator is a
     * character URLEncoder escapes, such as ',', splitting the output of join(List, char) returns
     * the original entries.
     */
    public static List<String> split(String value, char separator) {
        List<String> list = new ArrayList<String>();
        boolean isDone = false;
        // x is set to the separator position at the bottom of the loop, and the loop's x++ then
        // steps past it to the next field.
        for (int x = 0; !isDone; x++) {
            int end = x;
            while (end < value.length() && value.charAt(end) != separator)
                end++;
            String s = value.substring(x, end);
            try {
                s = URLDecoder.decode(s, "UTF8");
            } catch (UnsupportedEncodingException e) {
                // UTF8 is a requirement of Android so we can't get unsupported encoding exceptions.
            }
            list.add(s);

            if (end >= value.length())
                isDone = true;
            x = end;
        }
        return list;
    }

    public static String formatFileSize(Context context, long size) {
        return formatFileSize(context, Locale.getDefault(), size);
    }

    public static String formatFileSize(Context context, Locale locale, long size) {
        // Unit choice and number formatting come from Formatter.formatFileSize with the given
        // context.
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Uses decimal units starting at Kb: 500 bytes shows "0.5 Kb", 1500000 shows "1.5 Mb" and
     * 2500000000 shows "2.50 Gb". String.format uses the default locale, so the decimal separator
     * can be a comma.
     */
    public static String formatDisplayBytes(Context context, long bytes) {
        if (bytes < 1000 * 1000)
            return String.format("%.1f Kb", bytes / 1000.0);
        else if (bytes < 1000 * 1000 * 1000)
            return String.format("%.1f Mb", bytes / (1000.0 * 1000));
        else
            return String.format("%.2f Gb", bytes / (1000.0 * 1000 * 1000));
    }

    /**
     * Each entry pairs two three-letter codes for one language with the two-letter code that
     * getLanguageDisplayName passes to Locale; a lookup takes the first entry that matches either
     * three-letter code.
     */
    private static LanguageFixup[] languageCodeFixups = {
        new LanguageFixup("alb", "sqi", "sq"), // albanian
        new LanguageFixup("arm", "hye", "hy"), // armenian
        new LanguageFixup("baq", "eus", "eu"), // basque
        new LanguageFixup("bur", "mya", "my"), // myanmar
        new LanguageFixup("chi", "zho", "zh"), // chinese
        new LanguageFixup("scr", "hrv", "hr"), // croatian
        new LanguageFixup("cze", "ces", "cs"), // czech
        new LanguageFixup("dut", "nld", "nl"), // Dutch
        new LanguageFixup("fre", "fra", "fr"), // french
        new LanguageFixup("geo", "kat", "ka"), // Georgian
        new LanguageFixup("ger", "deu", "de"), // german
        new LanguageFixup("gre", "ell", "el"), // Greek
        new LanguageFixup("ice", "isl", "is"), // Icelandic
        new LanguageFixup("mac", "mkd", "mk"), // Macedonian
        new LanguageFixup("may", "msa", "ms"), // Malay
        new LanguageFixup("mao", "mri", "mi"), // Maori
        new LanguageFixup("per", "fas", "fa"), // Farsi
        new LanguageFixup("rum", "ron", "ro"), // Romanian
        new LanguageFixup("scc", "srp", "sr"), // Serbian
        new LanguageFixup("slo", "slk", "sk"), // Slovak
        new LanguageFixup("tib", "bod", "bo"), // tibetan
        new LanguageFixup("wel", "cym", "cy"), // welsh
    };

    /**
     * Not changed after construction; the two-argument constructor leaves the alternate code null,
     * so only the main code can match.
     */
    private static class LanguageFixup {
        private String lang3Code;
        private String lang3AlternateCode;
        private String lang2Code;

        public LanguageFixup(String lang3Code, String lang3AlternateCode, String lang2Code) {
            this.lang3Code = lang3Code;
            this.lang3AlternateCode = lang3AlternateCode;
            this.lang2Code = lang2Code;
        }

        public LanguageFixup(String lang3Code, String lang2Code) {
            this.lang3Code = lang3Code;
            this.lang3AlternateCode = null;
            this.lang2Code = lang2Code;
        }

        public String getLang3Code() {
            return lang3Code;
        }

        public String getLang3AlternateCode() {
            return lang3AlternateCode;
        }

        public String getLang2Code() {
            return lang2Code;
        }

        /**
         * Exact, case-sensitive match against either three-letter code; a null argument never
         * matches.
         */
        public boolean isMatch(String code) {
            boolean ret = false;
            if (lang3Code != null)
                ret = lang3Code.equals(code);
            if (lang3AlternateCode != null)
                ret |= lang3AlternateCode.equals(code);
            return ret;
        }
    }

    /**
     * Replaces a three-letter code found in the table with its two-letter code before building the
     * Locale, then asks for the language name in the default locale; for example "ger" becomes
     * "de" and shows as "German" under an English default locale. Matching is case-sensitive, so
     * "GER" goes to Locale unchanged. An empty display name makes it return the code it looked up.
     */
    public static String getLanguageDisplayName(Context context, String lang) {
        for (int x = 0; x < languageCodeFixups.length; x++) {
            if (languageCodeFixups[x].isMatch(lang)) {
                lang = languageCodeFixups[x].getLang2Code();
                break;
            }
        }
        Locale displayLocale = Locale.getDefault();
        Locale loc = new Locale(lang);
        String displayName = loc.getDisplayLanguage(displayLocale);
        if (isNullOrEmpty(displayName))
            return lang;
        return displayName;
    }

    /**
     * Exact, case-sensitive comparison against the list, so null or "IMAGE/PNG" gives false.
     */
    private static String[] supportedMimeTypes = new String[]{"image/jpeg", "image/png", "image/bmp", "image/x-windows-bmp", "image/gif", "image/webp", "image/jpg"};
    public static boolean isSupportedImageMimeType(String mimeType) {
        for (int x = 0; x < supportedMimeTypes.length; x++)
            if (supportedMimeTypes[x].equals(mimeType))
                return true;
        return false;
    }

    /**
     * Compares the calling thread's Looper with the main one; a thread without a Looper has none
     * and so fails the check.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Not called on main thread.");
    }

    /**
     * Replaces the text from the last '.' of the name with newExt, which must include its own dot:
     * "a.mp3" with ".wav" gives "a.wav", "a.tar.gz" with ".zip" gives "a.tar.zip", and a name
     * without a dot gets newExt appended. The parent directory is kept.
     */
    public static File setFileExtension(File file, String newExt) {
        String fileName = file.getName();
        File dir = file.getParentFile();

        int dotIndex = fileName.lastIndexOf('.');
        String newName;
        if (dotIndex != -1)
            newName = fileName.substring(0, dotIndex) + newExt;
        else
            newName = fileName + newExt;
        return new File(dir, newName);
    }

    /**
     * Returns the text from the last '.' of the name, dot included, lowercased in the default
     * locale: "Song.MP3" gives ".mp3" and "README" gives "". The private String overload, by
     * contrast, drops the dot and keeps the case.
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        String ext;
        if (dotIndex == -1)
            ext = "";
        else
            ext = fileName.substring(dotIndex).toLowerCase();
        return ext;
    }

    /**
     * Takes the run of digits at the end as the port when a ':' precedes it, so "server:8080"
     * gives host "server" and port 8080; without such a suffix the port is 0. At least one
     * character is kept for the host. A port too large for int becomes "Invalid port number.", and
     * InetSocketAddress itself rejects ports above 65535 and tries to resolve the host name, which
     * can block.
     */
    public static InetSocketAddress parseInetSocketAddress(String address) throws IllegalArgumentException {
        int index = address.length();
        while (index > 1 && Character.isDigit(address.charAt(index - 1)))
            index--;

        int port = 0;
        if (index > 1 && address.charAt(index - 1) == ':') {
            String portString = address.substring(index);
            address = address.substring(0, index - 1);

            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid port number.");
            }
        }
        return new InetSocketAddress(address, port);
    }

    /**
     * Shows a message with an OK button. When fatalError is set, OK or cancel also finishes the
     * hosting activity. With a request code other than -1, the first outcome is reported through
     * AlertDialogResult to the parent fragment, or to the activity when there is no parent
     * fragment.
     */
    public static class AlertDialogFragment extends DialogFragment {

        /**
         * Set by the first fireRequestCode call; it lives only in this instance and is not saved,
         * so a recreated fragment starts with it false.
         */
        private boolean requestCodeSent;

        /**
         * Implemented by the parent fragment or activity that asks for a completion callback;
         * result is RESULT_OK or RESULT_CANCELED.
         */
        public interface AlertDialogResult {
            public void onAlertDialogResult(int requestCode, int result);
        }

        /**
         * Passes -1 as the request code, so no result callback is made; the dialog is added under
         * the tag "ErrorDialog".
         */
        public static void show(FragmentManager manager, String message, boolean fatalError) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("fatalError", fatalError);
            arguments.putInt("title", R.string.app_name);
            arguments.putString("message", message);
            arguments.putInt("completionRequestCode", -1);
            fragment.setArguments(arguments);
            fragment.show(manager, "ErrorDialog");
        }

        /**
         * Show an alert dialog.
         *
         * @param manager               Fragment manager.
         * @param message               Dialog message text.
         * @param completionRequestCode Request code passed to onAlertDialogResult when the dialog completes, or -1 if no result is desired.
         */
        public static void show(FragmentManager manager, String message, int completionRequestCode) {
            // Always non-fatal, so the activity is never finished from a dialog shown this way.
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("fatalError", false);
            arguments.putInt("title", R.string.app_name);
            arguments.putString("message", message);
            arguments.putInt("completionRequestCode", completionRequestCode);
            arguments.putBoolean("fatalError", false);
            fragment.setArguments(arguments);

            fragment.show(manager, "ErrorDialog");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int version = Build.VERSION.SDK_INT;
            // Settings are read back from the argument Bundle, which the fragment manager keeps
            // across recreation, rather than from fields.
            int titleId = getArguments().getInt("title");
            final String message = getArguments().getString("message");
            final boolean fatalError = getArguments().getBoolean("fatalError");
            final int completionRequestCode = getArguments().getInt("completionRequestCode");

            Context context;
            // Wraps the activity in the dialog style so the platform AlertDialog picks up the
            // app's theme.
            context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);

            // OK reports RESULT_OK, and both cancel and dismiss report RESULT_CANCELED; since
            // dismissal also follows a button press, the one-shot flag in fireRequestCode makes
            // the first outcome the only one delivered.
            return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // getActivity is null once the fragment is detached, and then the finish
                        // is skipped.
                        if (fatalError) {
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.finish();
                        }
                        fireRequestCode(completionRequestCode, Activity.RESULT_OK);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fatalError) {
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.finish();
                        }
                        fireRequestCode(completionRequestCode, Activity.RESULT_CANCELED);
                    }
                })
                .setOnDismissListener(dialog -> fireRequestCode(completionRequestCode, Activity.RESULT_CANCELED))
                .create();
        }

        /**
         * A fragment-level cancel, such as back or a touch outside, repeats the fatal-error finish
         * and reports RESULT_CANCELED. The request code defaults to -1 when the argument is
         * missing, so a subclass that stores other keys gets no callback here.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (getArguments().getBoolean("fatalError")) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.finish();
            }
            fireRequestCode(getArguments().getInt("completionRequestCode", -1), Activity.RESULT_CANCELED);
        }

        /**
         * Marks the result as sent before checking the code, so after the first call every later
         * call returns at once, even when the code is -1. A parent fragment, when present, must
         * implement AlertDialogResult; the activity is not tried as a fallback, and a receiver
         * without the interface throws IllegalArgumentException.
         */
        private void fireRequestCode(int completionRequestCode, int result) {
            if (requestCodeSent)
                return;
            requestCodeSent = true;
            if (completionRequestCode != -1) {
                AlertDialogResult resultObject;
                Fragment targetFragment = getParentFragment();
                if (targetFragment != null) {
                    if (!(targetFragment instanceof AlertDialogResult))
                        throw new IllegalArgumentException("Parent fragment must implement AlertDialogResult");
                    resultObject = (AlertDialogResult)targetFragment;
                } else {
                    if (!(getActivity() instanceof AlertDialogResult))
                        throw new IllegalArgumentException("Parent activity must implement AlertDialogResull");
                    resultObject = (AlertDialogResult)getActivity();
                }
                resultObject.onAlertDialogResult(completionRequestCode, result);
            }
        }
    }

    /**
     * Yes/cancel prompt that reports to its target fragment's onActivityResult instead of
     * AlertDialogResult. It stores its settings under its own keys, so the inherited onCancel
     * finds no fatalError flag and request code -1 and delivers nothing; results come only from
     * fireActivityResult.
     */
    public static class YesCancelDialogFragment extends AlertDialogFragment {
        private static final String OK_BUTTON_KEY = "com.daltevo.ok";
        private static final String PROMPT_KEY = "com.daltevo.prompt";
        private static final String REQUEST_CODE_KEY = "com.daltevo.request";

        /**
         * Copied from the arguments in onCreateDialog, which runs before any button or dismiss
         * callback can fire.
         */
        private int requestCode;

        /**
         * The prompt is resolved to text at this point, so fragment must be attached with a
         * context. The dialog is shown through the fragment's own manager under the tag
         * "YesNoDialog", with fragment as its target.
         */
        public static void show(Fragment fragment, int promptId, int okButtonId, int requestCode) {
            AlertDialogFragment dialog = new YesCancelDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(OK_BUTTON_KEY, okButtonId);
            arguments.putInt(REQUEST_CODE_KEY, requestCode);
            arguments.putString(PROMPT_KEY, fragment.getContext().getString(promptId));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(fragment, requestCode);
            dialog.show(fragment.getFragmentManager(), "YesNoDialog");
        }

        /**
         * One-shot guard, separate from the base class flag because this class reports through
         * onActivityResult.
         */
        private boolean isResultFired;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Falls back to the standard OK label when no button id was stored.
            int okButtonId = getArguments().getInt(OK_BUTTON_KEY, R.string.alert_dialog_ok);
            String prompt = getArguments().getString(PROMPT_KEY);
            requestCode = getArguments().getInt(REQUEST_CODE_KEY);

            // Material builder on a themed wrapper context; the target fragment receives RESULT_OK
            // from the positive button and RESULT_CANCELED from the negative button or a
            // dismissal.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.MaterialDialogTheme);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(wrapper);
            builder
                .setPositiveButton(okButtonId, (dialog, which) -> fireActivityResult(Activity.RESULT_OK))
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> fireActivityResult(Activity.RESULT_CANCELED))
                .setMessage(prompt)
                .setOnDismissListener(dialog -> fireActivityResult(Activity.RESULT_CANCELED));
            return builder.create();
        }

        /**
         * Dismissal through the fragment also reports RESULT_CANCELED; after a button press the
         * guard has already fired, so the button's result stands.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            fireActivityResult(Activity.RESULT_CANCELED);
        }

        /**
         * Calls the target's onActivityResult with no data Intent, at most once per instance.
         */
        private void fireActivityResult(int resultCode) {
            if (!isResultFired) {
                isResultFired = true;
                getTargetFragment().onActivityResult(requestCode, resultCode, null);
            }
        }
    }

    /**
     * Maps null to "" and returns any other value as is.
     */
    public static String NonNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Pre-increments the shared counter, so ids run 101, 102 and so on for the life of the
     * process.
     */
    public static int getUniqueLoaderId() {
        return ++loaderId;
    }

    /**
     * True when any bit of flag is set in value: hasFlag(0b0100, 0b0110) is true, and a zero flag
     * always gives false.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * dpSize is multiplied by density, so it acts as dp: 10 at density 2.0 adds 20 px on each
     * side.
     */
    public static void expandTouchArea(View v, int dpSize) {
        // The parent must be a View, as it is cast and then receives the TouchDelegate. Setting
        // the delegate replaces any the parent already had, so only one child per parent can be
        // expanded this way.
        final View innerView = v;
        final int extraPadding = (int) (dpSize * innerView.getContext().getResources().getDisplayMetrics().density);
        final View outerView = (View) innerView.getParent();
        // Posted to the parent so the hit rectangle is read after layout has given the view its
        // bounds; the rectangle is computed once and does not follow later layout changes.
        outerView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                innerView.getHitRect(rect);
                rect.top -= extraPadding;
                rect.left -= extraPadding;
                rect.right += extraPadding;
                rect.bottom += extraPadding;
                outerView.setTouchDelegate(new TouchDelegate(rect, innerView));
            }
        });
    }

    /**
     * Joins non-empty values with separator, without encoding; null and empty values are skipped
     * without leaving a gap, so ", " with "a", null, "", "b" gives "a, b". With nothing to join it
     * returns "" rather than null.
     */
    public static String makeStringList(String separator, String...values) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int x = 0; x < values.length; x++) {
            String value = values[x];
            if (isNullOrEmpty(value))
                continue;
            if (!first)
                builder.append(separator);
            first = false;
            builder.append(value);
        }
        return builder.toString();
    }

    public static String commaSeperatedList(String... values) {
        return makeStringList(", ", values);
    }

    /**
     * Picks the format string by count from a string array and clamps large counts to the last
     * entry: with entries for 0, 1 and many, count 5 uses index 2. The count is the only format
     * argument, and a negative count indexes out of range and throws.
     */
    public static String formatCountString(Context context, int resourceId, int count) {
        String[] formats = context.getResources().getStringArray(resourceId);
        String format = formats[count >= formats.length ? formats.length - 1 : count];
        return String.format(format, count);
    }

    /**
     * Same choice of format, with count as the first argument and args after it, so a format such
     * as "%1$d files in %2$s" can use both.
     */
    public static String formatCountString(Context context, int arrayResourceId, int count, Object... args) {
        String[] formats = context.getResources().getStringArray(arrayResourceId);
        String format = formats[count >= formats.length ? formats.length - 1 : count];
        Object[] objects = new Object[1 + args.length];
        objects[0] = count;
        for (int x = 0; x < args.length; x++)
            objects[x + 1] = args[x];
        return String.format(format, objects);
    }

    /**
     * Turns the exception into the two-message summary from getExceptionMessage and shows it as a
     * non-fatal error.
     */
    public static void showErrorDialog(FragmentManager manager, Throwable ex) {
        showErrorDialog(manager, Utility.getExceptionMessage(ex));
    }

    public static void showErrorDialog(FragmentManager manager, String message) {
        showErrorDialog(manager, message, false);
    }

    /**
     * All error dialog overloads end here; no request code is passed, so none of them produce a
     * result callback.
     */
    public static void showErrorDialog(FragmentManager manager, String message, boolean isFatal) {
        AlertDialogFragment.show(manager, message, isFatal);
    }

    /**
     * Compares thread objects directly, giving the same answer as assertMainThread without
     * depending on the caller's Looper.
     */
    public static void ensureMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
            throw new RuntimeException("Not called on main thread.");
    }

    public static Charset getUtf8Charset() {
        return Charset.forName("UTF-8");
    }

    /**
     * Same outcome as equals(String[], String[]): the same reference or both null is equal;
     * otherwise lengths and then each element pair are compared, and null elements are allowed.
     */
    public static boolean compareStringArray(String[] a, String[] b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int x = 0; x < a.length; x++)
            if (!compareStrings(a[x], b[x]))
                return false;
        return true;
    }

    /**
     * Reads the last sticky battery broadcast by registering a null receiver, which returns the
     * intent without registering anything. A missing intent or a device without a battery counts
     * as plugged in; otherwise only AC or USB counts, so wireless charging or a missing plugged
     * extra (-1) gives false.
     */
    public static boolean isPluggedIn(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null)
            return true;

        boolean pluggedIn = true;
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
            pluggedIn = true;
        } else {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            pluggedIn = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
        }

        return pluggedIn;
    }

    /**
     * Rewrites two MIME types to their other spellings; anything else, null included, comes back
     * as passed.
     */
    public static String fixMimeType(String mimeType) {
        if (Utility.equals(mimeType, "audio/flac"))
            return "audio/x-flac";
        if (Utility.equals(mimeType, "audio/x-mp4"))
            return "audio/mp4";
        return mimeType;
    }

    /**
     * For a default country other than "us", looks for a country-prefixed copy of the asset in the
     * same folder, so "docs/help.html" with country "de" becomes "docs/de-help.html". The
     * candidate is opened and closed only to test that it exists; if it cannot be opened, the
     * original path is returned.
     */
    public static String getLocalizedAssetName(Context context, String path) {
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        if (!"us".equals(country)) {
            String dirOnly, fileOnly;
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash != -1) {
                dirOnly = path.substring(0, lastSlash);
                fileOnly = path.substring(lastSlash + 1);
            } else {
                dirOnly = null;
                fileOnly = path;
            }
            String localFileOnly = country + "-" + fileOnly;
            String localPath;
            if (dirOnly != null)
                localPath = dirOnly + "/" + localFileOnly;
            else
                localPath = localFileOnly;

            try {
                context.getAssets().open(localPath).close();
                return localPath;
            } catch (IOException ex) {
                return path;
            }
        }
        return path;
    }

    /**
     * Null-safe element comparison through equals(Object, Object), since there is no String
     * overload.
     */
    public static boolean equals(String[] a, String[] b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int x = 0; x < a.length; x++)
            if (!equals(a[x], b[x]))
                return false;
        return true;
    }

    /**
     * Element-wise comparison in which null equals only null.
     */
    public static boolean equals(int[] a, int[] b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int x = 0; x < a.length; x++)
            if (a[x] != b[x])
                return false;
        return true;
    }

    /**
     * Same rules as the int[] overload, for long values.
     */
    public static boolean equals(long[] a, long[] b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int x = 0; x < a.length; x++)
            if (a[x] != b[x])
                return false;
        return true;
    }

    /**
     * Null equals only null; otherwise a.equals(b) decides.
     */
    public static boolean equals(Object a, Object b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        return a.equals(b);
    }

    /**
     * Returns the text after the last '.', without the dot and with case kept, and only when that
     * dot comes after the last slash or backslash: "a/b.TXT" gives "TXT", "dir.v2/file" and
     * "file." give "", and ".bashrc" gives "bashrc".
     */
    private String getFileExtension(String path) {
        String extension = "";
        int i = path.lastIndexOf('.');
        if (i > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
            extension = path.substring(i+1);
        }
        return extension;
    }

    /**
     * Reads the whole file in 4096-char chunks with the default charset; try-with-resources closes
     * the reader even when a read throws.
     */
    public String fileToString(File file) throws IOException {
        try (FileReader reader = new FileReader(file)) {
            StringBuilder builder = new StringBuilder();
            char[] chars = new char[4096];
            while (true) {
                int readCount = reader.read(chars, 0, chars.length);
                if (readCount != -1)
                    builder.append(chars, 0, readCount);
                else
                    break;
            }
            return builder.toString();
        }
    }
}
