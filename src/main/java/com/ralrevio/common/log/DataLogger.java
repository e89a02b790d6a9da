package com.ralrevio.common.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * The {@link DataLogger} class can be used to record log data to a file.<br>
 * 
 * To use:
 * <ol>
 * <li>Call {@link #register(String, String...)} to create an instance of this class.</li>
 * <li>Call {@link #startAllLoggers(File)} to start all 1 or more loggers that have registered.</li>
 * <li>Call {@link DataLogger#write(Object[])} to write {@link Object}(s) to the log.</li>
 * </ol>
 * 
 */
public class DataLogger {
    /**
     * Records CSV rows into a gzip file per named logger. All registered loggers share one output
     * folder.
     */
    private final Logger L;

    private final String mName;

    private final String[] mColumns;

    private DataLogger(String name, String[] columns) {
        mName = name;
        mColumns = columns;
        L = new Logger("DataLogger-" + mName);
    }

    /**
     * Start ALL loggers created via {@link #register(String, String...)} writing to their own file.
     * @param outputFolder where to store all the data files.
     */
    public static void startAllLoggers(File outputFolder) {
        // The first start fixes the folder. Later calls with another folder only log an error
        // until stopAllLoggers clears it.
        synchronized (sML) {
            if (sML.outputFolder == null) {
                sL.i("startAllLoggers", outputFolder);

                sML.outputFolder = outputFolder;

                for (DataLogger logger : sML.loggerMap.values()) {
                    logger.startLogging(outputFolder);
                }
            } else {
                if (!outputFolder.equals(sML.outputFolder)) {
                    sL.e("startAllLoggers already started at a different folder", sML.outputFolder);
                } else {
                    sL.i("startAllLoggers already started at", outputFolder);
                }
            }
        }
    }

    /**
     * Stop ALL loggers created via {@link #register(String, String...)}.
     */
    public static void stopAllLoggers() {
        sL.i("stopAllLoggers");

        synchronized (sML) {
            for (DataLogger logger : sML.loggerMap.values()) {
                logger.stopLogging();
            }

            // Clearing the folder lets the next startAllLoggers pick a new one.
            sML.outputFolder = null;
        }
    }

    /**
     * Register to create a {@link DataLogger} that will write to it's own file when active. Note: the file will not be created until the
     * logger is started see {@link #startAllLoggers(File)}.
     * 
     * @param name of the {@link DataLogger} to be created.
     * @param columns to log against calls to {@link #write(Object[])}.
     * @return the registered {@link DataLogger}.
     */
    public static DataLogger register(String name, String... columns) {
        DataLogger logger;

        // Create a one off logger name
        int attempt = 1;
        // This lookup runs outside the sML lock. A taken name gets suffixes that add up: "x"
        // becomes "x-1", then "x-1-2", not "x-2".
        while ((logger = sML.loggerMap.get(name)) != null) {
            name += "-" + attempt++;
        }

        logger = new DataLogger(name, columns);

        sL.i("register", name, "as", logger);

        synchronized (sML) {
            sML.loggerMap.put(name, logger);

            // A logger registered after the start begins writing at once into the current folder.
            if (sML.outputFolder != null) {
                logger.startLogging(sML.outputFolder);
            }
        }

        return logger;
    }

    /**
     * Only called from {@link #startAllLoggers(File)} and {@link #register(String, String...)}
     * 
     * @param outputFolder where to store the file.
     */
    private void startLogging(File outputFolder) {
        synchronized (ML) {
            // A repeated start is a no-op, so the file is never reopened and truncated.
            if (ML.writer != null) {
                L.i("startLogging already started");
                return;
            }

            L.i("startLogging");
            // An existing file with this name is overwritten, not appended to.
            File outputFile = new File(outputFolder, mName + ".csv.gz");
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
                ML.writer = new OutputStreamWriter(gzos);
                // Writes the column names as the first row through the normal write path.
                write(mColumns);
            } catch (FileNotFoundException e) {
                L.e("startLogging FileNotFoundException", e);
                e.printStackTrace();
            } catch (IOException e) {
                L.e("startLogging IOException", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only called from {@link #stopAllLoggers()} and {@link #unregister(DataLogger)}
     */
    private void stopLogging() {
        synchronized (ML) {
            if (ML.writer == null) {
                L.i("stopLogging already stopped");
                return;
            }

            L.i("stopLogging");

            try {
                // close() also flushes. Closing is what finishes the gzip trailer, without which
                // the file is not a complete gzip stream.
                ML.writer.flush();
            } catch (IOException e) {
                L.e("stopLogging IOException (flush)", e);
                e.printStackTrace();
            }

            try {
                ML.writer.close();
            } catch (IOException e) {
                L.e("stopLogging IOException (close)", e);
                e.printStackTrace();
            }

            // Nulling the writer makes later write calls silently drop their data.
            ML.writer = null;
        }
    }

    public void write(Object... values) {
        synchronized (ML) {
            // An empty array is rejected because the join below reads the last element.
            if (values.length == 0) {
                L.e("write invalid empty values");
                return;
            }

            if (ML.writer == null) {
                // Not logging to a file.
                return;
            }

            StringBuilder sb = new StringBuilder();
            // Joins the values with commas and no trailing comma. A null value is written as
            // "null".
            for (int ii = 0; ii < values.length - 1; ii++) {
                sb.append(values[ii]);
                sb.append(',');
            }
            sb.append(values[values.length - 1]).append("\n");

            try {
                ML.writer.write(sb.toString());
            } catch (IOException e) {
                L.e("write IOException", e);
                e.printStackTrace();
            }
        }
    }

    public static void unregister(DataLogger logger) {
        sL.i("unregister", logger);

        // Stops outside the sML lock, then removes by name. A stale instance whose name now maps
        // to another logger would remove that other logger.
        logger.stopLogging();

        synchronized (sML) {
            DataLogger removed = sML.loggerMap.remove(logger.mName);
            if (removed == null) {
                sL.e("unregister", logger, "not found");
            }
        }
    }

    @Override
    public String toString() {
        return "DataLogger [" + mName + ", cols=" + Arrays.toString(mColumns) + "]";
    }

//
// MUST LOCK
//

    private final MustLock ML = new MustLock();

    private static class MustLock {
        Writer writer;
    }

//
// STATIC MUST LOCK
//

    private static final Logger sL = new Logger("DataLogger");

    private static final StaticMustLock sML = new StaticMustLock();

    private static class StaticMustLock {
        final Map<String, DataLogger> loggerMap = new HashMap<String, DataLogger>();
        File outputFolder;
    }
}
