/*
 * Runs a logcat child process that writes to a timestamped text file, and starts a new file once
 * the current one passes a size limit. start checks its arguments, launches the process, records
 * it with its settings in sData and restarts a Poller built with 60000. On each poll the file's
 * size is checked: above maxMb, restart stops the session and starts a new one with the same
 * settings and a fresh file name; if the file has disappeared, the session stops. sData is read
 * and written only while holding the class lock, and null means stopped.
 */
package com.ralrevio.common.log;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.threading.Poller;

import java.io.File;
import java.io.IOException;

public class LogcatFileSaver {
    private static final Logger L = new Logger("LogcatFileSaver");

    /**
     * The current session, or null when no logcat process is running.
     */
    private static Data sData;

    private static Poller sPoller = new Poller(60000, "LogcatFileSaver") {
        @Override
        protected void onPoll() {
            synchronized (LogcatFileSaver.class) {
                if (sData != null) {
                    // Stops the session when the file was deleted or is no longer a regular file.
                    if (!sData.file.isFile()) {
                        L.e("onPoll file gone, stopping", sData.file);
                        stop();
                        return;
                    }

                    long length = sData.file.length(); // bytes
                    // Bytes to MB in units of 10^6, so 5,500,000 bytes gives 5.5.
                    double lengthMb = (length / 1e6);

                    if (lengthMb > sData.maxMb) {
                        L.i("onPoll maxFileSize reached, rollover log");
                        // Called while the class lock is held; restart, stop and start take the
                        // same lock again, which Java monitors allow on the same thread.
                        restart();
                    } else {
                        L.i("onPoll", lengthMb, "of", sData.maxMb, "mb");
                    }
                } else {
                    L.e("onPoll unexpected poll while no data");
                    sPoller.stop();
                }
            }
        }
    };

    /**
     * Copies the session's settings, stops it and starts a new one; the new timestamp gives a new
     * file name. Returns false when nothing is running.
     */
    public static boolean restart() {
        Data data;
        synchronized (LogcatFileSaver.class) {
            data = sData;
        }
        if (data == null) {
            L.e("restart cannot restart when stopped");
            return false;
        }
        stop();
        return start(data.folder, data.logFilePrefix, data.maxMb);
    }

    /**
     * @param folder where the log file is created.
     * @param logFilePrefix prefix of the log file name.
     * @param maxMb - when the file gets bigger than this, restart the LogCat process.
     */
    public static boolean start(File folder, String logFilePrefix, int maxMb) {
        if (folder == null)
            throw new IllegalArgumentException("folder is null");

        if (logFilePrefix == null)
            throw new IllegalArgumentException("logFilePrefix is null");

        // A maxMb of 0 is accepted, and then any file longer than zero bytes is rolled over at the
        // next poll.
        if (maxMb < 0)
            throw new IllegalArgumentException("maxMb must be positive");


        if (!folder.isDirectory()) {
            L.e("start folder does not exists", folder);
            return false;
        }

        synchronized (LogcatFileSaver.class) {

            if (sData == null) {
                // Name pattern: prefix, then the date and time to the second, then ".txt".
                String fileName = logFilePrefix + "." + TimeInstant.now().format("yyyyMMdd.HHmmss") + ".txt";
                File file = new File(folder, fileName);

                try {
                    // Pass the path as a single argument so spaces in it are not split into extra arguments
                    Process process = Runtime.getRuntime().exec(
                            new String[] { "logcat", "-v", "threadtime", "-f", file.getAbsolutePath() });

                    if (process != null) {
                        // sData is set only after a successful launch, so a failed start leaves
                        // the saver stopped.
                        sData = new Data(folder, logFilePrefix, maxMb, process, file);
                        // Restarted after sData is set, so the first poll finds a session.
                        sPoller.restart();
                        L.i("start", file);
                        return true;
                    } else {
                        L.e("start Runtime.getRuntime().exec() returned null");
                        return false;
                    }

                } catch (IOException e) {
                    L.e("start IOException", e);
                    e.printStackTrace();
                    return false;
                }
            } else {
                L.e("start already running");
                return false;
            }
        }
    }

    public static void stop() {
        synchronized (LogcatFileSaver.class) {
            if (sData != null) {
                // Ends the logcat process; the file it wrote stays on disk.
                sData.process.destroy();
                sData = null;
                sPoller.stop();
                L.i("stop");

            } else {
                L.e("stop already stopped");
            }
        }
    }

    /**
     * Holds the settings that restart needs, along with the running process and its output file.
     */
    private static class Data {
        final File folder;
        final String logFilePrefix;
        final int maxMb;
        final Process process;
        final File file;

        public Data(File folder, String logFilePrefix, int maxMb, Process process, File file) {
            this.folder = folder;
            this.logFilePrefix = logFilePrefix;
            this.maxMb = maxMb;
            this.process = process;
            this.file = file;
        }

        @Override
        public String toString() {
            return "Data [folder=" + folder + ", logFilePrefix=" + logFilePrefix + ", maxMb=" + maxMb + ", file="
                + file + "]";
        }
    }
}
