/*
 * Keeps a newest-first list of sync log entries, each a date, title, summary and the path of a
 * file holding that log's content. The list is saved as one pipe-separated line per entry in an
 * index file. The constructor loads the index, logging any failure, such as a missing file, and
 * starting empty. addLogFile drops the last entry once ten are held, writes the new content to the
 * first unused numbered file, puts the entry at the front and rewrites the index. getLogFiles
 * returns the internal list itself, so changes made through it are what saveSyncLogFiles writes.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.common.Directories;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class SyncLogFiles {
    Context context;
    ArrayList<LogFile> logFiles = new ArrayList<LogFile>();

    private Context getContext() {
        return context;
    }

    public SyncLogFiles(Context context) {
        this.context = context;
        try {
            loadSyncLogFiles();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * The index is a file named "logFiles" inside the "logFiles" internal storage directory.
     */
    private File getFile() {
        File idFilePath = Directories.getInternalStorageDirectory(getContext(), "logFiles");
        return new File(idFilePath, "logFiles");
    }

    /**
     * Tries 1.log to 11.log and returns the first whose full path string matches no entry's
     * fileName. It returns null when all eleven are in use. The match relies on entries storing
     * paths built with File.toString, as addLogFile does.
     */
    private File getLogFileName() {
        File dir = Directories.getInternalStorageDirectory(getContext(), "logFiles");
        for (int i = 1; i < 12; ++i) {
            File f = new File(dir, i + ".log");
            String logFileName = f.toString();
            boolean found = true;
            for (LogFile e : logFiles) {
                if (e.getFileName().equals(logFileName)) {
                    found = false;
                    break;
                }
            }
            if (found)
                return f;
        }
        return null;
    }

    public static class LogFile {
        private long date;
        private String title;
        private String summary;
        private String fileName;

        /**
         * The bar is escaped because split takes a regex. A '|' inside a title or summary shifts
         * the fields. split drops trailing empty strings, so an empty fileName leaves three fields
         * and throws ArrayIndexOutOfBoundsException. A non-numeric date throws
         * NumberFormatException.
         */
        public LogFile(String v) {
            //format: date|title|summary|fileName
            String[] fields = v.split("\\|");
            date = Long.parseLong(fields[0]);
            title = fields[1];
            summary = fields[2];
            fileName = fields[3];
        }

        public LogFile(long date, String title, String summary, String fileName) {
            this.date = date;
            this.title = title;
            this.summary = summary;
            this.fileName = fileName;
        }

        public String toString() {
            //format: date|title|summary|fileName
            return this.date + "|" + this.title + "|" + this.summary + "|" + this.fileName;
        }

        public long getDate() {
            return date;
        }

        public String getFileName() {
            return fileName;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }
    }

    public List<LogFile> getLogFiles() {
        return logFiles;
    }

    public void saveSyncLogFiles() throws IOException {
        //format: date|title|summary|fileName
        File file = getFile();
        // Rewrites the whole index from the in-memory list, newest entry first. safeClose in
        // finally closes the writer even if a write throws.
        file.delete();
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Utility.getUtf8Charset()));
        try {
            for (LogFile logFile : logFiles) {
                w.write(logFile.toString());
                w.write("\n");
            }
        } finally {
            Utility.safeClose(w);
        }
    }

    private void loadSyncLogFiles() throws IOException {
        File file = getFile();
        // FileInputStream throws FileNotFoundException before any index exists; the constructor
        // catches it and the list stays empty.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), Utility.getUtf8Charset()));
        try {
            while (true) {
                String line = r.readLine();
                if (line == null)
                    break;
                try {
                    // A malformed line is logged and skipped, so one bad entry does not discard
                    // the others.
                    logFiles.add(new LogFile(line));
                } catch (Exception ex) {
                    Log.error(ex);
                }
            }
        } finally {
            Utility.safeClose(r);
        }

    }

    private static final int MAX_LOG_FILES = 10;

    public void addLogFile(String title, String summary, String content) throws IOException {
        // New entries go in at index 0, so the last index holds the oldest entry. Its log file is
        // deleted along with the list entry.
        if (logFiles.size() >= MAX_LOG_FILES) {
            int index = logFiles.size() - 1;
            LogFile oldestFile = logFiles.get(index);
            logFiles.remove(index);
            new File(oldestFile.getFileName()).delete();
        }
        File f = getLogFileName();
        // Clears any stale file with the chosen name before writing; the writer buffers 8096
        // chars.
        f.delete();
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Utility.getUtf8Charset()), 8096);
        try {
            w.write(content);
        } finally {
            Utility.safeClose(w);
        }
        // Stores f's path string, which getLogFileName later compares against to find names still
        // in use.
        LogFile logFile = new LogFile(System.currentTimeMillis(), title, summary, f.toString());
        logFiles.add(0, logFile);
        // The index is saved only after the content is written, so if the content write throws,
        // the index file is left unchanged.
        saveSyncLogFiles();
    }
}
