/*
 * Static file helpers for the app's storage folder: create folders and files, and read a file's
 * size or text. Failures come back as null, false or 0 rather than as exceptions.
 */
package com.qualario.jetblackpro.utils.sdcard;

import com.qualario.jetblackpro.configs.Key;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files and folders of the app's storage.
 */
public class FileManager {

    /**
     * The folder downloaded session media and progress files are kept in.
     */
    public static String documentsDirectory() {
        return Key.FOLDER_ROOT_PATH;
    }

    /**
     * Creates the folder if needed and an empty file in it, replacing any file of that name.
     * Null when the file cannot be created.
     */
    public static File forceCreateNewFile(File folder, String name) {
        // The result of mkdirs is ignored. If the folder cannot be made, createNewFile below
        // throws, and the catch turns that into null.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            // An existing file that cannot be deleted also yields null rather than the old file.
            if (file.exists() && !file.delete()) {
                return null;
            }
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the folder (and any missing parent) was created.
     */
    public static boolean createNewFolder(String parent, String name) {
        // mkdirs returns false when the folder already exists, so false does not always mean the
        // folder is missing.
        return new File(parent, name).mkdirs();
    }

    /**
     * False when the file exists already or cannot be created.
     */
    public static boolean createNewFile(String path) {
        try {
            return new File(path).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Size in bytes, 0 when there is no such file.
     */
    public static long getFileSize(String path) {
        // File.length also gives 0 for a missing file, so an empty file and a missing one look the
        // same.
        return new File(path).length();
    }

    /**
     * The whole file as UTF-8 text, null when it cannot be read.
     */
    public static String read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The whole file is loaded into memory as one string.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
