/*
 * Formats variable argument lists into one log line and sends it to the Android log, and also to a
 * shared LogFileSaver once file logging has been started. Each instance holds a tag, an optional
 * prefix provider and a local level. A message is written only when its level passes both the
 * global static level and that local level. The global level, the thread-id flag, the assert flag
 * and the saver are static, so they affect every logger. The file-related static methods only log
 * an error until startLoggingToFile has succeeded.
 */
package com.ralrevio.common.log;

import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.DecimalFormat;

public class Logger {

    /**
     * Tag for the logger's own messages about configuration and file logging, separate from each
     * instance's mTag.
     */
    private static final String TAG = "Logger";

    /**
     * Asked for its prefix each time a message is built, so the bracketed text can change between
     * messages without calling setPrefix again.
     */
    public interface Provider {
        String getLogPrefix();
    }

    /**
     * Wraps a fixed string; a null string still produces a prefix, because StringBuilder appends
     * "null", giving "[null] ".
     */
    private class ProviderInstance implements Provider {
        final String prefix;

        public ProviderInstance(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File f);
    }

    /**
     * Float and Double arguments always print with two decimals, e.g. 3.14159 becomes "3.14" and
     * 2.0 becomes "2.00".
     */
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /**
     * Android levels run VERBOSE 2 through ERROR 6, so the WARN default hides d, i and v until
     * setLogLevel lowers it.
     */
    private static int sSysLogLevel = Log.WARN;
    private static boolean sShowThreadId = true;
    // By default, assertTrue does not crash. Only crash when explicitly requested so.
    private static boolean sThrowOnAssert = false;

    /**
     * Null means file logging is off; startLoggingToFile sets it and stopLoggingToFile clears it.
     */
    @Nullable
    private static LogFileSaver sLogFileSaver = null;

    //----------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------

    public static String buildMsg(@Nullable Provider prefix, @NonNull Object... args) {
        // Example: on thread 12 with prefix "BT" and args ("rssi", 1.5f, null), the result is
        // "[12] [BT] rssi 1.50 null".
        final StringBuilder result = new StringBuilder();

        if (sShowThreadId) {
            result.append("[");
            result.append(Thread.currentThread().getId());
            result.append("] ");
        }

        if (prefix != null) {
            result.append("[");
            result.append(prefix.getLogPrefix());
            result.append("] ");
        }

        for (Object arg : args) {
            if ((arg instanceof Double) || (arg instanceof Float))
                result.append(DF2.format(arg)).append(" ");
            else
                result.append(String.valueOf(arg)).append(" ");
        }

        // Removes the trailing space left after the last argument; with no thread id, no prefix
        // and no args the result is "".
        return result.toString().trim();
    }

    /**
     * @return File or null on failure.
     */
    @Nullable
    private static File getFolder(@NonNull String folderName) {
        // Needs external storage to be mounted, and creates the public folder if it is missing.
        final String state;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            Log.e(TAG, "getFolder getExternalStorageState Exception " + e);
            e.printStackTrace();
            return null;
        }

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            final File folder = Environment.getExternalStoragePublicDirectory(folderName);

            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    Log.e(TAG, "getFolder mkdirs failed " + folder);
                }
            }

            // Existence is checked again instead of trusting mkdirs, so a folder that exists
            // despite a false return still counts as success.
            if (folder.exists()) {
                return folder;
            } else {
                Log.e(TAG, "getFolder folder created but not found " + folder);
                return null;
            }
        } else {
            Log.e(TAG, "getFolder external storage not available " + folderName);
            return null;
        }
    }

    //--------------------------------------------------------------------------
    // Individual Logger::Object stuff
    //--------------------------------------------------------------------------

    private final String mTag; // eg AntManager
    private @Nullable Provider mPrefix;
    /**
     * -1 is below every Android level, so by default only the global level filters; disable()
     * raises it to 999.
     */
    private int mLocalLogLevel = -1;

    @Deprecated
    public Logger(@NonNull Class<?> clazz) {
        mTag = clazz.getSimpleName();
    }

    public Logger(@NonNull String tag) {
        // Spaces become hyphens, e.g. "Ant Manager" is logged as "Ant-Manager".
        mTag = tag.replaceAll(" ", "-");
    }

    public synchronized void d(@NonNull Object... args) {
        // Both levels must allow DEBUG; with the global level at WARN (5) and the local level at
        // -1, DEBUG (3) fails the first test.
        if ((sSysLogLevel <= Log.DEBUG) && (mLocalLogLevel <= Log.DEBUG)) {
            String logMsg = buildMsg(mPrefix, args);
            Log.d(mTag, logMsg);

            // This method locks the instance, while stopLoggingToFile locks the class, so the
            // static field can be cleared between the check and the use; reading it once into a
            // local avoids that.
            LogFileSaver logFileSaver = sLogFileSaver;
            if (logFileSaver != null) {
                logFileSaver.add(Log.DEBUG, mTag, logMsg);
            }
        }
    }

    /**
     * Logs at debug level when the condition holds and at error level otherwise.
     */
    public synchronized void de(boolean debugCondition, @NonNull Object... args) {
        if (debugCondition)
            d(args);
        else
            e(args);
    }

    public static boolean isThrowOnAssert() {
        return sThrowOnAssert;
    }

    public synchronized void we(boolean warnCondition, @NonNull Object... args) {
        if (warnCondition)
            w(args);
        else
            e(args);
    }

    public synchronized void e(@NonNull Object... args) {
        if ((sSysLogLevel <= Log.ERROR) && (mLocalLogLevel <= Log.ERROR)) {
            String logMsg = buildMsg(mPrefix, args);
            Log.e(mTag, logMsg);

            LogFileSaver logFileSaver = sLogFileSaver;
            if (logFileSaver != null) {
                logFileSaver.add(Log.ERROR, mTag, logMsg);
            }
        }
    }

    /**
     * The throwaway exception prints the caller's stack trace even when e() was filtered out by
     * level.
     */
    public synchronized void es(@NonNull Object... args) {
        e(args);

        try {
            throw new Exception("Logger Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized String getTag() {
        return mTag;
    }

    public synchronized void i(@NonNull Object... args) {
        if ((sSysLogLevel <= Log.INFO) && (mLocalLogLevel <= Log.INFO)) {
            String logMsg = buildMsg(mPrefix, args);
            Log.i(mTag, logMsg);

            LogFileSaver logFileSaver = sLogFileSaver;
            if (logFileSaver != null) {
                logFileSaver.add(Log.INFO, mTag, logMsg);
            }
        }
    }

    public synchronized void iw(boolean infoCondition, @NonNull Object... args) {
        if (infoCondition)
            i(args);
        else
            w(args);
    }

    public synchronized void ie(boolean infoCondition, @NonNull Object... args) {
        if (infoCondition)
            i(args);
        else
            e(args);
    }

    /**
     * Returns this so that calls can be chained after construction.
     */
    public synchronized Logger setPrefix(@Nullable Provider prefix) {
        mPrefix = prefix;
        return this;
    }

    /**
     * Replaces any earlier provider with a fixed string.
     */
    public synchronized Logger setPrefix(@Nullable String prefix) {
        mPrefix = new ProviderInstance(prefix);
        return this;
    }

    public synchronized void v(@NonNull Object... args) {
        if (isv()) {
            String logMsg = buildMsg(mPrefix, args);
            Log.v(mTag, logMsg);

            LogFileSaver logFileSaver = sLogFileSaver;
            if (logFileSaver != null) {
                logFileSaver.add(Log.VERBOSE, mTag, logMsg);
            }
        }
    }

    /**
     * Lets callers skip building costly arguments when verbose output would be dropped anyway.
     */
    public synchronized boolean isv() {
        return (sSysLogLevel <= Log.VERBOSE) && (mLocalLogLevel <= Log.VERBOSE);
    }

    public synchronized void ve(boolean verboseCondition, @NonNull Object... args) {
        if (verboseCondition)
            v(args);
        else
            e(args);
    }

    public synchronized void w(@NonNull Object... args) {
        if ((sSysLogLevel <= Log.WARN) && (mLocalLogLevel <= Log.WARN)) {
            String logMsg = buildMsg(mPrefix, args);
            Log.w(mTag, logMsg);

            LogFileSaver logFileSaver = sLogFileSaver;
            if (logFileSaver != null) {
                logFileSaver.add(Log.WARN, mTag, logMsg);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Static stuff, impacts all loggers
    //--------------------------------------------------------------------------

    public static synchronized @Nullable File[] getAllLogFiles() {
        // Returns an empty array rather than null when file logging is off.
        if (sLogFileSaver != null)
            return sLogFileSaver.getAllLogFiles();
        else {
            Log.e(TAG, "getAllLogFiles not logging to file");
            return new File[0];
        }
    }

    public static synchronized int getLogLevel() {
        return sSysLogLevel;
    }

    /**
     * Returns null, not a level, when no saver exists.
     */
    public static @Nullable Integer getLogLevelFile() {
        LogFileSaver logFileSaver = sLogFileSaver;
        if (logFileSaver != null)
            return logFileSaver.getLogLevel();
        else {
            Log.e(TAG, "getLogLevelFile not logging to file");
            return null;
        }
    }

    /**
     * A null listener is allowed; the adapter just drops the callback.
     */
    public static synchronized void saveLogFile(@Nullable final SaveLogFileListener listener) {
        if (sLogFileSaver != null) {
            sLogFileSaver.saveLogFile(
                    new LogFileSaver.SaveLogFileListener() {
                        @Override
                        public void onSaveLogFileComplete(File f) {
                            if (listener != null) {
                                listener.onSaveLogFileComplete(f);
                            }
                        }
                    });
        } else {
            Log.e(TAG, "saveLogFile not logging to file");
        }
    }

    /**
     * Changes the filter for every Logger instance at once.
     */
    public static synchronized void setLogLevel(int logLevel) {
        Log.i(TAG, "setLogLevel " + logLevel);
        sSysLogLevel = logLevel;
    }

    public Logger setLocalLogLevel(int logLevel) {
        Log.i(TAG, "setLocalLogLevel " + logLevel);
        mLocalLogLevel = logLevel;
        return this;
    }

    /**
     * 999 exceeds every Android level, so all five log methods and isv() are off until
     * setLocalLogLevel lowers it.
     */
    public Logger disable() {
        Log.i(TAG, "disable");
        mLocalLogLevel = 999;
        return this;
    }

    public static synchronized void setLogLevelFile(int priority) {
        Log.i(TAG, "setLogLevelFile " + priority);

        if (sLogFileSaver != null)
            sLogFileSaver.setLogLevel(priority);
        else {
            Log.e(TAG, "setLogLevelFile not logging to file");
        }
    }

    public static synchronized void showThreadId(boolean showThreadId) {
        sShowThreadId = showThreadId;
    }

    /**
     * Defaults: a "yyyyMMdd" timestamp in file names, at most 2 files and 10 MB per file.
     */
    public static synchronized void startLoggingToFile(int logLevelFile, @NonNull String directory, @NonNull String fileNamePrefix) {
        String fileNameTimestampFormat = "yyyyMMdd";
        int maxNumFiles = 2;
        float maxFileSizeMB = (float) 10.0;

        startLoggingToFile(logLevelFile, directory, fileNamePrefix, fileNameTimestampFormat,
                maxNumFiles, maxFileSizeMB);
    }

    public static synchronized void startLoggingToFile(int logLevelFile,
                                                       @NonNull String directory,
                                                       @NonNull String fileNamePrefix,
                                                       @NonNull String fileNameTimestampFormat,
                                                       int maxNumFiles,
                                                       float maxFileSizeMB) {
        // A second start is ignored and leaves the existing saver and its settings in place.
        if (sLogFileSaver == null) {
            File folder = getFolder(directory);
            if (folder != null) {
                sLogFileSaver = new LogFileSaver(logLevelFile, folder, fileNamePrefix,
                        fileNameTimestampFormat, maxNumFiles, maxFileSizeMB);
                Log.i(TAG, "startLoggingToFile " + logLevelFile + " " + folder + " " + fileNamePrefix
                        + " " + fileNameTimestampFormat + " " + maxNumFiles);
            } else {
                Log.e(TAG, "startLoggingToFile failed to create folder " + directory);
            }
        } else {
            Log.e(TAG, "startLoggingToFile already logging to file");
        }
    }

    public static synchronized void stopLoggingToFile() {
        if (sLogFileSaver != null) {
            Log.i(TAG, "stopLoggingToFile");
            // The saver is asked to save before the reference is dropped; after this, the file
            // methods report that file logging is off.
            sLogFileSaver.saveLogFile(null);
            sLogFileSaver = null;
        } else {
            Log.e(TAG, "stopLoggingToFile not logging to file");
        }
    }


    //----------------------------------------------------------------------------------
    // assertTrue / assert_
    //----------------------------------------------------------------------------------

    public static synchronized void assertTrue(boolean condition, @NonNull Object... args) {
        // Logs under the tag "ASSERT" whatever the levels are, without a prefix, and throws only
        // when sThrowOnAssert is set.
        if (!condition) {
            String logMsg = buildMsg(null, args);
            Log.e("ASSERT", logMsg);
            if (sThrowOnAssert) {
                AssertionError err = new AssertionError(logMsg);
                throw err;
            }
        }
    }

    /**
     * Always fails, so it either logs or throws depending on sThrowOnAssert.
     */
    public static synchronized void assert_(@NonNull Object... args) {
        assertTrue(false, args);
    }

    public static void setThrowOnAssert(boolean throwOnAssert) {
        Log.i(TAG, "sThrowOnAssert " + throwOnAssert);
        sThrowOnAssert = throwOnAssert;
    }
}
