/*
 * Static helpers for Android file I/O: finding app and public storage folders, reading and writing
 * whole files or lines, and copying, moving, deleting and measuring files and folders. Methods
 * report outcomes through the nested Result enum or a null or sentinel return instead of throwing,
 * and every failure is also logged through the shared logger. copy(InputStream, File) is the core
 * byte copier: copyFile, readBytes(InputStream) and the fallback path of move all go through it,
 * and it closes the stream it is given. listFilesRecursive drives both age-based deletion methods
 * through listener callbacks. The class keeps no mutable state, so the methods can be called in
 * any order.
 */
package com.ralrevio.common.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helper methods for file io.
 */
public class FileHelper {

    /**
     * Single logger used by every method; failures are logged here in addition to being reported
     * through return values.
     */
    private static final Logger L = new Logger("FileHelper");

    //
    // ALL
    //

    public static void deleteFilesOlderThan(File folder, TimePeriod age) {
        // A non-directory argument is only logged; nothing is deleted.
        if (!folder.isDirectory()) {
            L.e("deleteFilesOlderThan not a dir", folder);
            return;
        }

        // Only regular files are deleted; onDir ignores directories, so emptied folders stay in
        // place.
        listFilesRecursive(folder, new FileHelper.ListFilesRecursiveListener() {
            @Override
            public void onDir(File dir) {
            }

            @Override
            public void onFile(File file) {
                TimeInstant lastModifiedAt = TimeInstant.fromMs(file.lastModified());
                String lastModified = lastModifiedAt.format("yyyyMMdd.HHmm");

                String reason = null;
                // A last-modified time in the future counts as invalid and is deleted regardless
                // of age.
                if (lastModifiedAt.isInFuture()) {
                    reason = "FUTURE";
                } else {
                    TimePeriod oldness = lastModifiedAt.getAge();
                    // Deletion needs compare to report the file's age as larger than the limit, so
                    // a file whose age is not larger is kept.
                    if (oldness.compare(age) > 0) {
                        reason = "OLD";
                    }
                }

                if (reason != null) {
                    // A failed delete is only logged, and the walk continues with the next file.
                    if (file.delete()) {
                        L.i("deleteFilesOlderThan DELETE OK ", file, "last mod", lastModified, reason);
                    } else {
                        L.e("deleteFilesOlderThan DELETE NOK", file, "last mod", lastModified, reason);
                    }
                } else {
                    L.v("deleteFilesOlderThan LEAVING   ", file, "last mod", lastModified);
                }
            }
        });
    }

    //
    // FOLDERS
    //

    public static File getExternalStorageFile(String folderType, String fileName) {
        // The returned handle points into the public folder but is not created or checked; null
        // whenever the folder itself is unavailable.
        File folder = getExternalStorageFolder(folderType);
        if (folder != null) {
            return new File(folder, fileName);
        }
        return null;
    }

    public static File getExternalStorageFolder(String type) {
        // Defaults to creating the folder when it is missing.
        return getExternalStorageFolder(type, true);
    }

    public static File getInternalStorageFolder(Context context, String name) {
        // The name is resolved under the app's private files directory.
        File folder = new File(context.getFilesDir(), name);
        // A plain file occupying the path yields null instead of a folder.
        if (folder.isFile()) {
            L.e("getPrivateFolder exists as file", folder);
            return null;

        } else if (folder.exists()) {
            return folder;

        } else if (folder.mkdirs()) {
            return folder;

        } else {
            L.e("getPrivateFolder failed to create folder", folder);
            return null;
        }
    }

    public static File getExternalStorageFolder(String type, boolean create) {
        String extStorageState;
        try {
            // Any exception from the state query is logged and turned into a null result.
            extStorageState = Environment.getExternalStorageState();
        } catch (Exception e) {
            L.e("getExternalStorageFolder getExternalStorageState Exception", e);
            e.printStackTrace();
            return null;
        }

        // Only the read/write mounted state is accepted; read-only or absent media give null.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // DIRECTORY_MUSIC, DIRECTORY_PODCASTS, DIRECTORY_RINGTONES, DIRECTORY_ALARMS, DIRECTORY_NOTIFICATIONS, DIRECTORY_PICTURES, or DIRECTORY_MOVIES.
            File folder = Environment.getExternalStoragePublicDirectory(type);
            // With create false, a folder that does not exist is still returned, so callers must
            // check exists() themselves.
            if (!folder.exists() && create) {
                if (!folder.mkdirs()) {
                    L.e("getExternalStorageFolder folder.mkdirs() FAILED");
                    return null;
                }
            }
            return folder;

        } else {
            L.e("getExternalStorageFolder external storage not available");
            return null;
        }
    }

    public static File[] getStackTraceFiles(Context context) {
        // Only files directly inside the files directory whose names end in "stacktrace" are
        // returned; the result is an empty array, never null, on failure.
        File filesDir = context.getFilesDir();
        if ((filesDir == null) || !filesDir.isDirectory()) {
            L.e("getStackTraceFiles not a dir", filesDir);
            return new File[]{};
        }
        File[] files = filesDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return (filename != null) && filename.endsWith("stacktrace");
            }
        });
        // listFiles returns null when the directory cannot be read.
        if (files == null) {
            L.e("getStackTraceFiles listFiles returned null");
            files = new File[]{};
        }
        return files;
    }

    //
    // READ
    //

    public static byte[] readBytes(File file) {
        FileInputStream is = null;
        byte[] data = null;
        try {
            is = new FileInputStream(file);

            // The buffer is sized from file.length() cast to int before any byte is read.
            data = new byte[(int) file.length()];

            // A -1 result is turned into an IOException so that it takes the shared logging path.
            // Because data is already assigned, a read failure still returns the allocated buffer;
            // null comes back only when the file cannot be opened.
            if (is.read(data) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }

        } catch (FileNotFoundException e) {
            L.e("readBytes", file, e.getMessage());
            e.printStackTrace();

        } catch (IOException e) {
            L.e("readBytes", file, e.getMessage());
            e.printStackTrace();

        } finally {
            // Errors while closing are ignored.
            if (is != null) {
                try {
                    is.close();

                } catch (IOException e) {
                }
            }
        }

        return data;
    }

    /**
     * Note that inputStream will be closed.
     */
    public static byte[] readBytes(InputStream inputStream) {
        // The stream is first spooled into a temporary file and then read back by readBytes(File),
        // so temporary storage must hold the whole stream.
        byte[] data = null;
        File temp = null;

        try {
            temp = File.createTempFile("FileHelper", ".tmp");
            // copy closes inputStream on every path, whether it succeeds or fails.
            Result copyResult = copy(inputStream, temp);
            if (copyResult.success()) {
                data = FileHelper.readBytes(temp);
                return data;
            }
        } catch (IOException e) {
            L.e("readBytes", e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the data, so the temporary file
            // never outlives the call unless delete fails.
            if ((temp != null) && !temp.delete()) {
                L.w("readBytes failed to delete temp file", temp);
            }
        }

        // Null here means the temporary file could not be created or the copy failed.
        return data;
    }

    /**
     * Receives each line without its terminator, with a zero-based line number.
     */
    public interface LineListener {
        void onLineRead(int lineNumber, String line);
    }

    public static Result readLines(File file, LineListener lisenter) {
        try {
            // The stream opened here is closed by the stream overload when it closes its reader.
            return readLines(new FileInputStream(file), lisenter);

        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        }
    }

    public static Result readLines(InputStream inputStream, LineListener lineListener) {
        Result result;
        BufferedReader br = null;

        try {
            // Bytes are decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            int lineNumber = 0;
            while ((line = br.readLine()) != null) {
                // Lines are delivered in file order, numbered 0, 1, 2 and so on; a last line
                // without a trailing newline is still delivered.
                lineListener.onLineRead(lineNumber, line);
                lineNumber++;
            }

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("readLines IOException", e);
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            // Closing the reader also closes the wrapped input stream.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    L.w("readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Appends to the caller's list without clearing it, so earlier entries stay, and lines read
     * before an error remain in the list.
     */
    public static Result readLines(File file, final List<String> lines) {
        return readLines(file, new LineListener() {
            @Override
            public void onLineRead(int lineNumber, String line) {
                lines.add(line);
            }
        });
    }

    //
    // WRITE
    //

    public interface LineWriter {
        /**
         * Called with 0, 1, 2 and so on until it returns null, which ends the file.
         */
        String getLine(int lineNumber);
    }

    public static Result writeLines(File file, LineWriter lineWriter) {
        L.i("writeLines", file);
        Result result;
        OutputStream os = null;
        try {
            // FileOutputStream creates or truncates the file; missing parent directories cause
            // FILE_NOT_FOUND.
            os = new BufferedOutputStream(new FileOutputStream(file));

            int lineNumber = 0;
            String line;
            // The post-increment passes 0 on the first call. Example: non-null for 0 and 1, null
            // for 2, so exactly two lines are written.
            while ((line = lineWriter.getLine(lineNumber++)) != null) {
                // Every line, including the last, ends in "\n" and is encoded with the platform
                // default charset.
                os.write((line + "\n").getBytes());
            }

            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            if (os != null) {
                try {
                    // Closing flushes the buffer, so buffered bytes reach the file only here; a
                    // failure at this point is logged while the result stays SUCCESS.
                    os.close();
                } catch (IOException e) {
                    L.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static Result writeLines(File file, List<String> lines) {
        L.i("writeLines", file, "array with length", lines.size());

        Result result;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            for (String line : lines) {
                // A null element is concatenated as the text "null", and each line gets a trailing
                // "\n".
                os.write((line + "\n").getBytes());
            }
            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    L.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static Result writeLinesToExternalStorageFile(String type, String fileName, List<String> lines) {
        L.i("writeLinesToExternalStorageFile", type, fileName, "array with length", lines.size());

        File file = getExternalStorageFile(type, fileName);
        // A null file, meaning the public folder is unavailable, is reported as FILE_NOT_FOUND.
        if (file != null) {
            return FileHelper.writeLines(file, lines);
        }
        return Result.FILE_NOT_FOUND;
    }

    public static Result writeLinesToExternalStorageFile(String type, String fileName, String content) {
        L.i("writeLinesToExternalStorageFile", type, fileName, "string with length", content.length());
        List<String> lines = new ArrayList<>();
        // The whole content becomes one list entry, so it is written as is with a single "\n"
        // appended; any embedded newlines are kept.
        lines.add(content);
        return writeLinesToExternalStorageFile(type, fileName, lines);
    }

    public static Result writeString(File file, String content) {
        List<String> lines = new ArrayList<>();
        // Same single-entry approach: the file holds the content followed by "\n".
        lines.add(content);
        return writeLines(file, lines);
    }

    //
    // DELETE
    //

    /**
     * Recursively delete everything in dir.
     * <br>
     * <b>DANGEROUS!!!!!!!</b>
     */
    @SuppressWarnings("ConstantConditions")
    public static int deleteFolder(File dir) {
        // Counts every file and directory actually deleted, including dir itself. Example: dir
        // holding two files and one empty subfolder gives 2 + 1 + 1 = 4.
        int count = 0;
        File contents[] = dir.listFiles();
        // A null listing, for a plain file or an unreadable directory, skips the loop; the final
        // delete still runs, so a plain file passed in is deleted and counted.
        if (contents != null) {
            for (File f : contents) {
                if (f.isDirectory()) {
                    count += deleteFolder(f);

                } else {
                    if (f.delete()) {
                        count++;
                    } else {
                        L.e("deleteFolder delete failed", f);
                    }
                }
            }
        }
        // dir is deleted last because File.delete fails on a directory that still has entries.
        if (dir.delete()) {
            count++;
        } else {
            L.e("deleteFolder delete failed", dir);
        }
        return count;
    }

    //
    // COPY
    //

    public static Result copy(File src, File dst) {
        L.i("copy", src, dst);
        Result result;
        // A missing source is not a directory, so it goes to copyFile and ends as FILE_NOT_FOUND.
        if (src.isDirectory()) {
            result = copyDirectory(src, dst);
        } else {
            result = copyFile(src, dst);
        }
        return result;
    }

    public static Result copyDirectory(File src, File dst) {
        L.i("copyDirectory", src, dst);
        if (!src.isDirectory()) {
            L.e("copyDirectory failed src is not directory", src);
            return Result.FILE_NOT_FOUND;
        }
        // mkdir needs dst's parent to exist already; an existing dst is reused and its files are
        // overwritten.
        if (!dst.exists()) {
            if (!dst.mkdir()) {
                L.e("copyDirectory failed to create dst direction", dst);
                return Result.IO_ERROR;
            }
        }
        for (String s : src.list()) {
            Result result = copy(new File(src, s), new File(dst, s));
            // Stops at the first failing entry and returns its result, leaving a partial copy
            // behind.
            if (result != Result.SUCCESS) {
                L.e("copyDirectory failed to copy src", src);
                return result;
            }
        }
        return Result.SUCCESS;
    }

    public static Result copyFile(File src, File dst) {
        L.i("copyFile", src, dst);
        Result result;
        try {
            InputStream inputStream = new FileInputStream(src);
            // Ownership of the stream passes to copy, which closes it.
            return copy(inputStream, dst); // Will close inputStream

        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;
        }
        return result;
    }

    public static Result copy(InputStream inputStream, File dst) {
        L.i("copy inputStream", dst);
        byte[] buf = new byte[1024];
        int len;
        Result result;
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // Copies in chunks of up to 1024 bytes until read signals the end of the stream.
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            result = Result.SUCCESS;

        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            L.e("copyFile IOException", e);
            e.printStackTrace();
            result = Result.IO_ERROR;

        } finally {
            try {
                // The input stream is closed on every path, so callers must not use it afterwards.
                inputStream.close();
            } catch (IOException e) {
                L.e("copyFile IOException (close in)", e);
                e.printStackTrace();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failure to close the output is logged, but the result already set is
                    // returned unchanged.
                    L.i("copyFile IOException (close out)", e);
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and an IOException is only logged as a warning.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                L.w(ex.getMessage(), ex);
            }
        }
    }

    public static void listFilesRecursive(File dir, ListFilesRecursiveListener listener) {
        if (!dir.isDirectory()) {
            L.e("listFilesRecursive not a directory", dir);
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Directories are reported before their contents are visited (pre-order).
                listener.onDir(file);
                // Rechecked after the callback, so a listener that deletes the directory prevents
                // the descent into it.
                if (file.isDirectory()) {
                    listFilesRecursive(file, listener);
                }
            } else if (file.isFile()) {
                listener.onFile(file);
            }
        }
    }

    public interface ListFilesRecursiveListener {
        void onFile(File file);

        void onDir(File dir);
    }

    public static Result move(File src, File dst) {
        Result result;
        // Only regular files can be moved; directories give FILE_NOT_FOUND.
        if (!src.isFile()) {
            L.e("move src not a file", src);
            return Result.FILE_NOT_FOUND;
        }
        // An existing destination is never overwritten.
        if (dst.exists()) {
            L.e("move dest exists", dst);
            return Result.IO_ERROR;
        }
        // Renaming is tried first; if it fails, the file is copied and the source deleted. A
        // failed source delete is only logged, so SUCCESS can leave both files in place.
        if (src.renameTo(dst)) {
            result = Result.SUCCESS;
        } else {
            result = copy(src, dst);
            if (result.success()) {
                if (!src.delete()) {
                    L.e("move failed to delete src", src);
                }
            }
        }
        return result;
    }

    public static long getAvailableBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Space usable by the app is available blocks times block size. Example: 1000 blocks
            // of 4096 bytes give 4,096,000; -1 is returned if StatFs throws.
            long availableBytes = (availableBlocks * blockSize);
            return availableBytes;

        } catch (Exception e) {
            L.e("getAvailableBytes Exception", e);
            e.printStackTrace();
            return -1;
        }
    }

    public static String getReadableFileSize(File file) {
        return getReadableSize(getFileSize(file));
    }

    public static long getFileSize(File file) {
        // Returns 0 for a null or missing file and length() for a plain file.
        long size = 0;
        if ((file != null) && file.exists()) {
            if (!file.isDirectory()) {
                return file.length();
            }
            List<File> dirs = new LinkedList<>();
            dirs.add(file);
            // Breadth-first walk using the list as a queue; each child's length() is added,
            // directories included, and subdirectories are queued for later.
            while (!dirs.isEmpty()) {
                File dir = dirs.remove(0);
                if (!dir.exists()) {
                    continue;
                }
                File[] listFiles = dir.listFiles();
                if ((listFiles == null) || (listFiles.length == 0)) {
                    continue;
                }
                for (File child : listFiles) {
                    size += child.length();
                    if (child.isDirectory())
                        dirs.add(child);
                }
            }
        }
        return size;
    }

    public static String getReadableSize(long size) {
        // Zero and negative sizes, including the -1 from getAvailableBytes, print as "0 B".
        if (size <= 0)
            return "0 B";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is the floor of the base-1024 logarithm. Example: 1536 gives about 1.058, so
        // 1, then 1536 / 1024 = 1.5, printed "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,###.#").format(size / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups];
    }

    public static void deleteOldFiles(File dir, final TimePeriod maxAge) {
        // Same age rules as deleteFilesOlderThan, but a null dir is also accepted and only logged.
        if ((dir == null) || !dir.isDirectory()) {
            L.e("deleteOldFiles FS error", dir);
            return;
        }
        listFilesRecursive(dir, new FileHelper.ListFilesRecursiveListener() {

            @Override
            public void onDir(File f) {
                // do nothing
            }

            @Override
            public void onFile(File f) {
                long lastModifiedMs = f.lastModified();
                TimeInstant lastModifiedAt = TimeInstant.fromMs(lastModifiedMs);
                String lastModified = lastModifiedAt.format("yyyyMMdd.HHmm");

                String deleteTag = null;
                if (lastModifiedAt.isInFuture()) {
                    deleteTag = "FUTURE";
                } else {
                    TimePeriod oldness = lastModifiedAt.getAge();
                    // As above, a file is deleted only when compare reports its age as larger than
                    // maxAge.
                    if (oldness.compare(maxAge) > 0) {
                        deleteTag = "OLD";
                    }
                }

                if (deleteTag != null) {
                    if (f.delete()) {
                        L.i("deleteOldFiles DELETE OK ", f, "last mod", lastModified, deleteTag);
                    } else {
                        L.e("deleteOldFiles DELETE NOK", f, "last mod", lastModified, deleteTag);
                    }
                } else {
                    L.v("deleteOldFiles LEAVING   ", f, "last mod", lastModified);
                }
            }
        });
    }

    /**
     * Outcome of the read, write, copy and move methods; success() is true only for SUCCESS.
     */
    public enum Result {
        FILE_NOT_FOUND, IO_ERROR, SUCCESS;

        public boolean success() {
            return this == SUCCESS;
        }
    }
}
