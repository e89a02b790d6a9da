/*
 * Buffers log lines in memory as quoted CSV rows and appends them on a background thread to a file
 * named from a prefix and the current time, then prunes old files. add filters by level and starts
 * a save once the buffer passes its limit. saveLogFile hands the buffer to a SaveFileThread and
 * starts it; while one is running, further save requests are refused. The thread halves an
 * oversized file, appends, purges, clears its own reference and posts the listener callback
 * through the Handler. The log level, buffer and running thread live in ML and are changed while
 * holding its monitor.
 */
package com.ralrevio.common.log;

import android.os.Handler;
import android.util.Log;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogFileSaver {

    private static final String TAG = "LogFileSaver";

    /**
     * add triggers a save when the buffer already holds more than 2000 entries, that is, on the
     * add that would make the 2002nd.
     */
    private static final int MAX_BUFFER_LENGTH = 2000;

    /**
     * Time of day down to milliseconds, placed in the first column of every row.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and
     * listener callbacks run there.
     */
    private final Handler mHandler = new Handler();

    private final File mFolder;

    private final String mPrefix;

    /**
     * Locale.US keeps the digits in file names independent of the device locale.
     */
    private final SimpleDateFormat mFilenameTimeFormat;

    private final int mMaxFilesToKeep;

    /**
     * Compared against the file size in units of 1,000,000 bytes.
     */
    private final float mMaxFileSizeMb;

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File file);
    }

    LogFileSaver(int logLevel, File folder, String prefix, String filenameTimePattern, int maxFilesToKeep, float maxFileSizeMb) {
        ML.logLevel = logLevel;
        mFolder = folder;
        mPrefix = prefix;
        mFilenameTimeFormat = new SimpleDateFormat(filenameTimePattern, Locale.US);
        mMaxFilesToKeep = maxFilesToKeep;
        mMaxFileSizeMb = maxFileSizeMb;

        // Trims stored files at once, so the folder is within limits before any new file is
        // written.
        purgeOldLogFiles();
    }

    public int getLogLevel() {
        synchronized (ML) {
            return ML.logLevel;
        }
    }

    public synchronized void setLogLevel(int logLevel) {
        Log.i(TAG, "setLogLevel " + logLevel);
        synchronized (ML) {
            ML.logLevel = logLevel;
        }
    }

    //
    // BUFFER LOG REQUESTS
    //

    void add(int level, String tag, String msg) {
        synchronized (ML) {
            // Entries below the current level are dropped; with logLevel 4, a level 3 entry is
            // ignored and a level 4 one is kept.
            if (level >= ML.logLevel) {
                if (ML.buffer.size() > MAX_BUFFER_LENGTH) {
                    // Saving first swaps in an empty buffer, so the entry added next starts the
                    // new batch.
                    saveLogFile(null);
                }

                String time = TIME_FMT.format(new Date(System.currentTimeMillis()));

                // Produces rows such as "10:15:02:123","4","Tag","text", each ending in a newline.
                ML.buffer.add("\"" + time + "\",\"" + level + "\",\"" + tag + "\",\"" + msg + "\"\n");
            }
        }
    }

    //
    // MANAGE STORED LOG FILES
    //

    File[] getAllLogFiles() {
        return getAllLogFiles(mFolder, mPrefix);
    }

    void purgeOldLogFiles() {
        purgeOldLogFiles(mFolder, mPrefix, mMaxFilesToKeep);
    }

    //
    // INTERNAL
    //

    void saveLogFile(SaveLogFileListener listener) {
        // If a save is already running, nothing is swapped: entries stay buffered for the next
        // save and this listener is never called.
        synchronized (ML) {
            if (ML.saveFileThread == null) {
                ML.saveFileThread = new SaveFileThread(ML.buffer, listener);
                // The full list now belongs to the thread, so add keeps filling a new list without
                // waiting for disk I/O.
                ML.buffer = new ArrayList<String>();
                ML.saveFileThread.start();
            } else {
                Log.w(TAG, "saveLogFile cannot run, thread already running");
            }
        }
    }

    private class SaveFileThread extends Thread {

        private final List<String> buffer;

        private final SaveLogFileListener listener;

        public SaveFileThread(List<String> buffer, SaveLogFileListener listener) {
            this.buffer = buffer;
            this.listener = listener;
        }

        @Override
        public void run() {
            long startTime = TimePeriod.upTimeMs();

            // The name comes from the current time and mFilenameTimeFormat; if it matches an
            // existing file, that file is appended to.
            final File file = getLogFile();

            FileWriter fileWriter = null;
            try {
                float sizeMb = file.length() / 1000000;
                if (sizeMb > mMaxFileSizeMb) {
                    // The file is too big, remove half
                    Log.i(TAG, "saveLogFile file size max reached " + sizeMb + "mb, halving " + file);
                    // Shrinks the file before this batch is added, so the new entries are not
                    // among those dropped.
                    half(file);
                    sizeMb = file.length() / 1000000;
                }

                Log.i(TAG, "saveLogFile writing " + buffer.size() + " entries to " + file + " " + sizeMb + "KB");

                // Opened in append mode, so earlier batches in the same file are kept.
                fileWriter = new FileWriter(file, true);
                for (String entry : buffer) {
                    fileWriter.write(entry);
                }
                fileWriter.close();
            } catch (IOException ioe) {
                Log.e(TAG, "saveLogFile (write) " + ioe.getMessage());
                ioe.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "saveLogFile (close) " + ioe.getMessage());
                        ioe.printStackTrace();
                    }
                }
            }

            long timeTook = TimePeriod.upTimeElapsedMs(startTime);

            Log.i(TAG, "saveLogFile took " + timeTook + "ms");

            // Runs before saveFileThread is cleared, so no new save can start while files are
            // being deleted.
            purgeOldLogFiles();

            synchronized (ML) {
                ML.saveFileThread = null;
            }

            if (listener != null) {
                // Posted so the listener runs on the Handler's thread and not on this worker
                // thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSaveLogFileComplete(file);
                    }
                });
            }
        }

        private void half(File file) {
            // Estimates the line count at about 100 bytes per line: a 5,000,000 byte file gives
            // 50,000 lines and 25,000 to delete. Only lines whose index is above linesToDelete are
            // copied.
            long approxLines = file.length() / 100;
            long linesToDelete = approxLines / 2;

            // The kept lines go to a ".tmp" sibling, which then takes the original's place.
            final File newFile = new File(file.getAbsolutePath() + ".tmp");

            BufferedReader reader = null;
            PrintWriter writer = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                writer = new PrintWriter(new FileWriter(newFile));

                String line;
                int linePos = 0;
                int linesKept = 0;
                while ((line = reader.readLine()) != null) {
                    if (linePos > linesToDelete) {
                        writer.println(line);
                        linesKept++;
                    }
                    linePos++;
                }
                Log.i(TAG, "half deleted first " + linesToDelete + " lines, " + linesKept + " lines remain");

            } catch (Exception e) {
                Log.e(TAG, "half " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (writer != null) {
                    writer.close();
                }
            }

            // The swap happens only when both files exist; a failed delete or rename is logged,
            // not thrown.
            if (file.exists() && newFile.exists()) {
                if (file.delete() == false) {
                    Log.e(TAG, "delete FAILED" + file);
                }

                if (newFile.renameTo(file) == false) {
                    Log.e(TAG, "renameTo FAILED" + file + " " + newFile);
                }
            }
        }
    }

    private File getLogFile() {
        final String timestamp = TimeInstant.now().format(mFilenameTimeFormat);
        final String name = mPrefix + "." + timestamp + ".csv";
        return new File(mFolder, name);
    }

    /**
     * Matches names starting with the prefix and ending in ".csv", sorted by path. A null from
     * listFiles, when the folder is missing or cannot be read, yields an empty array.
     */
    static File[] getAllLogFiles(File folder, final String prefix) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(".csv");
            }
        };

        File[] files = folder.listFiles(filter);

        if (files != null) {
            Arrays.sort(files);
            return files;
        } else {
            return new File[0];
        }
    }

    /**
     * Makes two passes: it first deletes files whose modified time is later than now, then lists
     * again and deletes from the front of the sorted list. With 7 files and maxFilesToKeep 5, the
     * first 2 are deleted; when the count is at or below the limit, nothing is.
     */
    static void purgeOldLogFiles(File folder, String prefix, int maxFilesToKeep) {
        long now = System.currentTimeMillis();

        // Delete future dated files
        File[] fileArray = getAllLogFiles(folder, prefix);
        for (File file : fileArray) {
            if (file.lastModified() > now) {
                if (file.delete()) {
                    Log.w(TAG, "purgeOldLogFiles FUTURE delete OK " + file);
                } else {
                    Log.e(TAG, "purgeOldLogFiles FUTURE delete FAILED " + file);
                }
            }
        }

        // Keep latest deleting earliest
        fileArray = getAllLogFiles(folder, prefix);
        int filesToPurge = Math.max(fileArray.length - maxFilesToKeep, 0);
        Log.i(TAG, "purgeOldLogFiles deleting " + filesToPurge + " of " + fileArray.length + " files");
        for (int i = 0; i < filesToPurge; i++) {
            File file = fileArray[i];
            if (file.delete()) {
                Log.i(TAG, "purgeOldLogFiles delete OK " + file);
            } else {
                Log.e(TAG, "purgeOldLogFiles delete FAILED " + file);
            }
        }
    }
    //
    // MUST LOCK
    //

    private final MustLock ML = new MustLock();

    private static class MustLock {
        int logLevel;

        List<String> buffer = new ArrayList<String>();

        /**
         * Non-null from the start of a save until its thread has finished purging; saveLogFile
         * checks it to allow only one save at a time.
         */
        SaveFileThread saveFileThread;
    }
}
