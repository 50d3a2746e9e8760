/*
 * Routes log messages at four severity levels to Android logcat and, while capture is on, to a
 * UTF-8 trace text file in the app's external files directory. Each line in that file starts with
 * an uptime stamp and a one-character record type. A single static level gates the info, debug,
 * warning and error calls. The raw I/O tracing methods (input events, requests, replies, HTTP
 * headers) write only to the file and depend only on the writer being open. setCapture(true) opens
 * a fresh trace and raises the level to debug; setCapture(false) closes the trace, zips it and
 * offers it through a share chooser. Each record is written while holding the shared writer's
 * lock, so records from different threads do not interleave.
 */
package com.daltevo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.RequestLine;
import com.daltevo.upnp.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Headers;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class Log {

    /**
     * Tag passed to every android.util.Log call in this class.
     */
    private static final String TAG = "twoPlayer";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Higher numbers are more verbose: a message is emitted when logLevel is at least its level,
     * so DEBUG (3) lets all four through and ERROR (0) lets only errors through.
     */
    public static final int DEBUG_LOG_LEVEL = 3;
    public static final int INFO_LOG_LEVEL = 2;
    public static final int WARNING_LOG_LEVEL = 1;
    public static final int ERROR_LOG_LEVEL = 0;

    public static final boolean LOG_UPNP_REQUESTS = true;
    public static final boolean LOG_UPNP_METHOD_CALLS = false;

    private static int defaultLogLevel = DEBUG_LOG_LEVEL;
    /**
     * Current threshold, checked by every leveled method; setLogLevel, startLogging, stopLogging
     * and stopTracing change it.
     */
    private static int logLevel = defaultLogLevel;
    private static String hexDigits = "0123456789ABCDEF";
    /**
     * Open trace writer, or null when capture is off; the file-only methods test it for null and
     * do nothing then.
     */
    private static Writer logWriter;
    private static boolean isLogInitialized;

    public static boolean isDebugLogLevel() {
        return logLevel >= DEBUG_LOG_LEVEL;
    }

    /**
     * Entry point for capture; isApplication only chooses the subject line of the share message
     * sent when capture stops.
     */
    public static void setCapture(Context context, boolean isApplication, boolean enabled) {
        if (enabled)
            startLogging(context);
        else
            stopLogging(context, isApplication);
    }

    private static void startLogging(Context context) {
        logLevel = DEBUG_LOG_LEVEL;
        // Closing any earlier writer first means a repeated start drops the old stream before its
        // file is deleted below.
        if (logWriter != null) {
            Utility.safeClose(logWriter);
            logWriter = null;
        }

        // The previous trace file is deleted so each capture starts empty.
        File logFile = getTraceFileName(context);
        if (logFile.exists())
            //noinspection ResultOfMethodCallIgnored
            logFile.delete();

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(logFile);
            logWriter = new OutputStreamWriter(os, Charset.forName("UTF8"));
            setLogLevel(DEBUG_LOG_LEVEL);
            Toast.makeText(context, "Trace started.", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Utility.safeClose(os);
        }
        // The header lines go through debug, so they land in the file as 'd' records; a failure
        // reading build or package info is ignored rather than aborting capture.
        try {
            debug("Version:" + Build.VERSION.SDK_INT
                    + " " + Build.DISPLAY
                    + " " + Build.MANUFACTURER
                    + " " + Build.MODEL);

            debug("NetCaster " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing if capture was never started or failed to open. Otherwise it restores the
     * default level and closes the file so all buffered text reaches disk, then hands the file to
     * sendLog.
     */
    private static void stopLogging(Context context, boolean isApplication) {
        if (logWriter != null) {
            setLogLevel(defaultLogLevel);

            Utility.safeClose(logWriter);
            logWriter = null;
            File traceFile = getTraceFileName(context);
            if (traceFile.exists())
                sendLog(context, traceFile, isApplication);
        }
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean getIsDebugLoggingEnabled() {
        return logLevel >= DEBUG_LOG_LEVEL;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Writes one record made of the timestamp, the level code, the message and CRLF. Each record
     * is flushed so the file stays complete if the process dies. Any write error is swallowed, so
     * logging never throws to the caller.
     */
    private static void logWrite(char levelCode, String message) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write(levelCode);
                    logWriter.write(message);
                    logWriter.write("\r\n");
                    logWriter.flush();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void info(String message) {
        if (logLevel >= INFO_LOG_LEVEL) {
            android.util.Log.i(TAG, message);
            logWrite('i', message);
        }
    }

    /**
     * Goes to logcat only, whatever logLevel is, and never to the trace file.
     */
    public static void verbose(String message) {
        android.util.Log.v(TAG, message);
    }

    /**
     * Checking the level before formatting skips the String.format cost when the message would be
     * dropped; Locale.US keeps number formatting the same on every device.
     */
    public static void info(String formatString, Object... args) {
        if (logLevel >= INFO_LOG_LEVEL)
            info(String.format(Locale.US, formatString, args));
    }

    public static void debug(String message) {
        if (logLevel >= DEBUG_LOG_LEVEL) {
            android.util.Log.d(TAG, message);
            logWrite('d', message);
        }
    }

    public static void debug(String formatString, Object... args) {
        if (logLevel >= DEBUG_LOG_LEVEL)
            debug(String.format(Locale.US, formatString, args));
    }

    /**
     * Builds "(OuterClass:msg1/msg2...)" by walking the cause chain and joining every non-null
     * message with '/'; only the outermost class name appears. Example: an IOException "a" is
     * caused by an exception with a null message, which is itself caused by one with message "b";
     * the result is "(java.io.IOException:a/b)".
     */
    private static String getExceptionText(Throwable exception) {
        StringBuilder buffer = new StringBuilder();
        boolean isFirst = true;
        buffer.append("(");
        buffer.append(exception.getClass().getName());
        buffer.append(":");
        Throwable ex = exception;
        while (ex != null) {
            String message = ex.getMessage();
            if (message != null) {
                if (!isFirst)
                    buffer.append('/');
                isFirst = false;
                buffer.append(message);
            }

            // A throwable that reports itself as its own cause ends the walk, so such a chain
            // cannot loop forever.
            if (ex.getCause() == ex)
                break;
            if (ex == ex.getCause())
                ex = null;
            else
                ex = ex.getCause();
        }
        buffer.append(")");
        return buffer.toString();
    }

    public static void debug(Throwable e) {
        if (logLevel >= DEBUG_LOG_LEVEL) {
            debug("Exception: ", e);
        }
    }

    public static void debug(String message, Exception e) {
        debug(message, (Throwable) e);
    }

    /**
     * Logcat gets the full stack trace through the three-argument call, while the file gets only
     * the condensed message chain.
     */
    public static void debug(String message, Throwable e) {
        if (logLevel >= DEBUG_LOG_LEVEL) {
            android.util.Log.d(TAG, message, e);
            logWrite('d', message + " " + getExceptionText(e));
        }
    }

    public static void warning(String message) {
        if (logLevel >= WARNING_LOG_LEVEL) {
            android.util.Log.w(TAG, message);
            logWrite('w', message);
        }
    }

    public static void warning(String formatString, Object... args) {
        if (logLevel >= WARNING_LOG_LEVEL)
            warning(String.format(Locale.US, formatString, args));
    }

    /**
     * Only the condensed text is logged, so no stack trace reaches logcat.
     */
    public static void warning(Throwable e) {
        if (logLevel >= WARNING_LOG_LEVEL)
            warning(getExceptionText(e));
    }

    public static void warning(String message, Throwable e) {
        if (logLevel >= WARNING_LOG_LEVEL)
            warning(message + " " + getExceptionText(e));
    }

    public static void error(String message) {
        if (logLevel >= ERROR_LOG_LEVEL) {
            android.util.Log.e(TAG, message);
            logWrite('e', message);
        }
    }

    public static void error(String formatString, Object... args) {
        if (logLevel >= ERROR_LOG_LEVEL)
            error(String.format(Locale.US, formatString, args));
    }

    public static void error(Throwable e) {
        if (logLevel >= ERROR_LOG_LEVEL)
            error(getExceptionText(e));
    }

    public static void error(String message, Throwable e) {
        if (logLevel >= ERROR_LOG_LEVEL) {
            android.util.Log.e(TAG, message, e);
            logWrite('e', message + " " + getExceptionText(e));
        }
    }

    public static void error(String message, Exception e) {
        if (logLevel >= ERROR_LOG_LEVEL) {
            android.util.Log.e(TAG, message, e);
            logWrite('e', message + " " + getExceptionText(e));
        }
    }

    /**
     * Resolves to a "logFiles" subfolder of the app's external files directory and creates it when
     * missing; the three file-name getters all resolve inside it.
     */
    private static File getTraceDirectory(Context context) {
        File logFileSubDirectory = context.getExternalFilesDir("logFiles");
        //noinspection ResultOfMethodCallIgnored
        logFileSubDirectory.mkdirs();
        return logFileSubDirectory;
    }

    public static File getTraceFileName(Context context) {
        return new File(getTraceDirectory(context), "NetCaster.trace.text");
    }

    public static File getTraceZipFileName(Context context) {
        return new File(getTraceDirectory(context), "NetCaster.trace.zip");
    }

    /**
     * Path in the trace directory; nothing in this class reads or writes it.
     */
    public static File getTraceSemaphoreFileName(Context context) {
        return new File(getTraceDirectory(context), "NetCaster.dev.trace");
    }

    /**
     * Each entry is named after the text following the last '/', so the archive is flat:
     * "/x/y/t.txt" is stored as "t.txt". A failure is rethrown unchecked, and the zip may be partial
     * or absent after it.
     */
    private static void zip(String[] files, String zipFile) {
        byte[] buffer = new byte[BUFFER_SIZE];

        // create a ZipOutputStream to zip the data to
        ZipOutputStream zos = null;
        BufferedInputStream in = null;
        try {
            FileOutputStream fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));

            for (int i = 0; i < files.length; i++) {
                FileInputStream fis = new FileInputStream(files[i]);
                in = new BufferedInputStream(fis, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                zos.putNextEntry(entry);

                int count;
                while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1)
                    zos.write(buffer, 0, count);
                in.close();
            }
            // Closing here finishes the archive, so a write failure surfaces inside the try; the
            // close in finally covers the paths where an exception skipped this one.
            zos.close();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (zos != null)
                    zos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Zips the trace, deletes the text file and opens a share chooser with the zip attached. Any
     * failure, including the unchecked one rethrown by zip, shows a toast instead of propagating.
     */
    private static void sendLog(Context context, File traceFile, boolean isApp) {
        try {
            File traceZipFile = getTraceZipFileName(context);
            // A leftover zip from an earlier bundle is removed before the new one is written.
            if (traceZipFile.exists())
                //noinspection ResultOfMethodCallIgnored
                traceZipFile.delete();

            zip(new String[]{traceFile.toString()}, traceZipFile.toString());
            //noinspection ResultOfMethodCallIgnored
            traceFile.delete();

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            if (isApp)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NetCaster Application Log Bundle");
            else
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NetCaster Service Log Bundle");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(traceZipFile));
            emailIntent.setType("application/zip");
            emailIntent.putExtra(Intent.EXTRA_TITLE, "Send NetCaster Trace Logs");
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service or the
            // application rather than an activity, and starting an activity from such a context
            // requires a new task.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent i = Intent.createChooser(emailIntent, "Send NetCaster Trace Logs...");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(context, "Trace failed." + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes a '>' record built with String.format; unlike logWrite it does not flush, so the text
     * may stay in the writer's buffer until a later flush or close.
     */
    public static void inputEvent(String method, String format, Object... args) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('>');
                    logWriter.write(method);
                    logWriter.write(' ');
                    logWriter.write(String.format(format, args));
                    logWriter.write("\r\n");
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Dumps length bytes starting at offset as one '>' record. Printable ASCII is kept as is.
     * Newline and carriage return become \n and \r, and every other byte, including the backslash,
     * becomes \x plus two hex digits. The whole line is built first and written in one call.
     */
    public static void inputEvent(String direction, byte[] data, int offset, int length) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    StringBuilder buff = new StringBuilder();
                    writeTimeStamp();
                    buff.append('>');
                    buff.append(direction);
                    buff.append(' ');
                    for (int pos = 0; pos < length; pos++) {
                        byte c = data[offset + pos];
                        if (c < ' ' || c >= 0x7F || c == '\\') {
                            if (c == '\n') {
                                buff.append("\\n");
                            } else if (c == '\r') {
                                buff.append("\\r");
                            } else {
                                // For a negative byte such as 0xE9 (-23), c >> 4 is -2 and masking
                                // with 0x0f gives 14, so the output is "\xE9"; the mask makes the
                                // sign extension harmless.
                                buff.append("\\x");
                                buff.append(hexDigits.charAt((c >> 4) & 0x0f));
                                buff.append(hexDigits.charAt(c & 0x0f));
                            }
                        } else {
                            buff.append((char) c);
                        }
                    }
                    buff.append("\r\n");
                    logWriter.write(buff.toString());
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean getIsLogWriterEnabled() {
        return logWriter != null;
    }

    /**
     * Writes "MM:SS.mmm:" from uptime, dropping hours, so the stamp wraps every hour. Example:
     * uptime 3723456 ms gives 456 ms; 3723 s gives 3 seconds; 62 minutes gives 2, written as
     * "02:03.456:". Every caller invokes it under the writer's lock after checking the writer is
     * non-null, since it writes straight to logWriter.
     */
    private static void writeTimeStamp() {
        long now = SystemClock.uptimeMillis();
        int milliseconds = (int) (now % 1000);
        now /= 1000;
        int seconds = (int) (now % 60);
        now /= 60;
        int minutes = (int) (now % 60);
        try {
            // Adding '0' to a single digit yields that digit's character code, and
            // Writer.write(int) writes it as one character.
            logWriter.write((minutes / 10) + '0');
            logWriter.write((minutes % 10) + '0');
            logWriter.write(':');
            logWriter.write((seconds / 10) + '0');
            logWriter.write((seconds % 10) + '0');
            logWriter.write('.');
            logWriter.write((milliseconds / 100) + '0');
            logWriter.write(((milliseconds / 10) % 10) + '0');
            logWriter.write((milliseconds % 10) + '0');
            logWriter.write(":");
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes the trace without zipping or sharing it. It also sets the level to -1, below
     * ERROR_LOG_LEVEL, so info, debug, warning and error all stop emitting. verbose still reaches
     * logcat, and the file-only methods stop because the writer is now null.
     */
    public static void stopTracing() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException ignored) {
            }
            logWriter = null;
        }
        setLogLevel(WARNING_LOG_LEVEL - 1);
    }

    /**
     * Writes an '=' record holding part and message, followed by the lines of data, each indented
     * by one space.
     */
    public static void io(String part, String message, String data) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('=');
                    logWriter.write(part);
                    logWriter.write(' ');
                    logWriter.write(message);
                    logWriter.write('\n');
                    writeLines(" ", data);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Emits each line of data after prefix. BufferedReader splits on \n, \r or \r\n and drops the
     * terminators, so every line is rewritten ending in a single \n. Empty data writes nothing.
     */
    private static void writeLines(String prefix, String data) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(data), BUFFER_SIZE);
        do {
            String line = bufferedReader.readLine();
            if (line == null)
                break;
            logWriter.write(prefix);
            logWriter.write(line);
            logWriter.write('\n');
        } while (true);
    }

    /**
     * Writes an '@' record with verb and URI, then the body lines indented by a space, then a
     * blank line as a separator; the flush after the lock pushes the record to the file.
     */
    public static void ioRequest(String verb, String uri, String postData) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('@');
                    logWriter.write(verb);
                    logWriter.write(' ');
                    logWriter.write(uri);
                    logWriter.write("\r\n");
                    writeLines(" ", postData);
                    logWriter.write("\r\n");
                } catch (IOException ignored) {
                }
            }
            try {
                logWriter.flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same layout as ioRequest but marked '+', with each header written as an indented "name:
     * value" line before the body; null headers are skipped.
     */
    public static void ioReply(String verb, String uri, Header[] headers, String postData) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('+');
                    logWriter.write(verb);
                    logWriter.write(' ');
                    logWriter.write(uri);
                    logWriter.write("\r\n");

                    if (headers != null) {
                        for (Header header : headers) {
                            logWriter.write(" ");
                            logWriter.write(header.getName());
                            logWriter.write(": ");
                            logWriter.write(header.getValue());
                            logWriter.write("\r\n");
                        }
                    }
                    writeLines(" ", postData);
                    logWriter.write("\r\n");
                } catch (IOException ignored) {
                }
            }
            try {
                logWriter.flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Overload for OkHttp Headers, read by index through name(i) and value(i).
     */
    public static void ioReply(String verb, String uri, Headers headers, String postData) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('+');
                    logWriter.write(verb);
                    logWriter.write(' ');
                    logWriter.write(uri);
                    logWriter.write("\r\n");

                    if (headers != null) {
                        for (int i = 0; i < headers.size(); i++) {
                            logWriter.write(" ");
                            logWriter.write(headers.name(i));
                            logWriter.write(": ");
                            logWriter.write(headers.value(i));
                            logWriter.write("\r\n");
                        }
                    }
                    writeLines(" ", postData);
                    logWriter.write("\r\n");
                } catch (IOException ignored) {
                }
            }
            try {
                logWriter.flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes an '@' record in which the HTTP part and the XML part appear as indented lines,
     * separated by a line holding only '+'.
     */
    public static void io(String verb, String uri, String httpData, String xmlData) {
        if (logWriter != null) {
            synchronized (logWriter) {
                try {
                    writeTimeStamp();
                    logWriter.write('@');
                    logWriter.write(verb);
                    logWriter.write(' ');
                    logWriter.write(uri);
                    logWriter.write("\r\n");
                    writeLines(" ", httpData);
                    logWriter.write("+\r\n");
                    writeLines(" ", xmlData);
                } catch (IOException ignored) {
                }
                try {
                    logWriter.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * When capture is on, writes a '<' record with the request line and every header. Without a
     * writer it falls back to a one-line debug message, which reaches logcat only at debug level
     * and leaves out the headers.
     */
    public static void httpRequest(HttpRequest request) {
        RequestLine requestLine = request.getRequestLine();
        if (logWriter != null) {
            try {
                synchronized (logWriter) {
                    writeTimeStamp();
                    logWriter.write('<');
                    logWriter.write("httpRequest ");
                    logWriter.write(requestLine.getMethod());
                    logWriter.write(" ");
                    logWriter.write(requestLine.getUri());
                    logWriter.write(" ");
                    logWriter.write(requestLine.getProtocolVersion().toString());
                    logWriter.write("\r\n");
                    Header[] headers = request.getAllHeaders();
                    for (Header header : headers) {
                        logWriter.write(' ');
                        logWriter.write(header.getName());
                        logWriter.write(": ");
                        logWriter.write(header.getValue());
                        logWriter.write("\r\n");
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            debug("http request: " + requestLine.getMethod() +
                            " " + requestLine.getUri() +
                            " " + requestLine.getProtocolVersion().toString()
            );
        }
    }
}
